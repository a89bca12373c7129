/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves. It holds only the
 * members that the game calls. It is a plain stand-in: it keeps settings, but renders nothing.
 */
package javax.microedition.m3g;

public class Material {

    public static final int AMBIENT = 1024;
    public static final int DIFFUSE = 2048;
    public static final int EMISSIVE = 4096;
    public static final int SPECULAR = 8192;

    private final int[] colors = new int[4];
    private float shininess;

    public void setColor(int target, int argb) {
        for (int i = 0; i < 4; i++) {
            if ((target & (AMBIENT << i)) != 0) {
                colors[i] = argb;
            }
        }
    }

    public void setShininess(float shininess) {
        this.shininess = shininess;
    }
}
