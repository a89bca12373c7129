/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves. It holds only the
 * members that the game calls. It is a plain stand-in: it keeps settings, but renders nothing.
 */
package javax.microedition.m3g;

public class Appearance {

    private Material material;
    private PolygonMode polygonMode;
    private Texture2D texture;

    public void setMaterial(Material material) {
        this.material = material;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public void setTexture(int index, Texture2D texture) {
        this.texture = texture;
    }
}
