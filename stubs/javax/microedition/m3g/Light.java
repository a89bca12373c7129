/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves. It holds only the
 * members that the game calls. It is a plain stand-in: it keeps no settings and renders nothing.
 */
package javax.microedition.m3g;

public class Light {

    public void setColor(int color) {
    }

    public void setIntensity(float intensity) {
    }
}
