/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves. It holds only the
 * members that the game calls. It is a plain stand-in: it keeps no settings and renders nothing.
 */
package javax.microedition.m3g;

public class Appearance {

    public void setMaterial(Material material) {
    }

    public void setPolygonMode(PolygonMode polygonMode) {
    }

    public void setTexture(int index, Texture2D texture) {
    }
}
