/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves. It holds only the
 * members that the game calls. It is a plain stand-in for a renderer: it keeps the bound lcdui
 * Graphics, clear fills the viewport with the background colour, and render draws nothing.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {

    public static final int ANTIALIAS = 2;
    public static final int DITHER = 4;
    public static final int TRUE_COLOR = 8;

    private static Graphics3D instance;

    private Graphics target;
    private int viewX, viewY, viewWidth, viewHeight;

    protected Graphics3D() {
    }

    public static synchronized Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = (Graphics) target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    public void clear(Background background) {
        target.setColor(background == null ? 0 : background.getColor());
        target.fillRect(viewX, viewY, viewWidth, viewHeight);
    }

    public void resetLights() {
    }

    public int addLight(Light light, Transform transform) {
        return 0;
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance,
            Transform transform) {
    }
}
