/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves. It holds only the
 * members that the game calls. It is a plain stand-in: it keeps no settings and renders nothing.
 */
package javax.microedition.m3g;

public class Camera {

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    }
}
