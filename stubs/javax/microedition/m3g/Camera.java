/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves. It holds only the
 * members that the game calls. It is a plain stand-in: it keeps settings, but renders nothing.
 */
package javax.microedition.m3g;

public class Camera {

    private float fovy, aspectRatio, near, far;

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
