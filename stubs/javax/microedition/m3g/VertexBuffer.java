/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves. It holds only the
 * members that the game calls: it keeps the positions handed to it, and renders nothing.
 */
package javax.microedition.m3g;

public class VertexBuffer {

    private VertexArray positions;
    private float positionScale = 1.0f;
    private float[] positionBias;

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        positionScale = scale;
        positionBias = bias;
    }

    public void setNormals(VertexArray normals) {
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
    }

    public VertexArray getPositions(float[] scaleBias) {
        if (scaleBias != null) {
            scaleBias[0] = positionScale;
            for (int i = 0; i < 3; i++) {
                scaleBias[i + 1] = positionBias == null ? 0 : positionBias[i];
            }
        }
        return positions;
    }
}
