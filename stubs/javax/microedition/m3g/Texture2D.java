/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves. It holds only the
 * members that the game calls. It is a plain stand-in: it keeps settings, but renders nothing.
 */
package javax.microedition.m3g;

public class Texture2D {

    private final Image2D image;

    public Texture2D(Image2D image) {
        this.image = image;
    }
}
