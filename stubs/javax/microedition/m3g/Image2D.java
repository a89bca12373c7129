/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves. It holds only the
 * members that the game calls. It is a plain stand-in: it keeps settings, but renders nothing.
 */
package javax.microedition.m3g;

public class Image2D {

    public static final int ALPHA = 96;
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;
    private final Object image;

    public Image2D(int format, Object image) {
        this.format = format;
        this.image = image;
    }
}
