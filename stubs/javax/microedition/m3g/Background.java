/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves. It holds only the
 * members that the game calls. It is a plain stand-in: it keeps settings, but renders nothing.
 */
package javax.microedition.m3g;

public class Background {

    private int color;

    public void setColor(int color) {
        this.color = color;
    }

    int getColor() {
        return color;
    }
}
