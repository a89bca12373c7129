/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves. It holds only the
 * members that the game calls. It is a plain stand-in: it keeps no settings and renders nothing.
 */
package javax.microedition.m3g;

public class Material {

    public static final int AMBIENT = 1024;
    public static final int DIFFUSE = 2048;
    public static final int EMISSIVE = 4096;
    public static final int SPECULAR = 8192;

    public void setColor(int target, int argb) {
    }

    public void setShininess(float shininess) {
    }
}
