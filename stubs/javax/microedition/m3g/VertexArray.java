/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves. It holds only the
 * members that the game calls. Vertex data is kept for real, because Transform.transform reads it
 * back to compute game state.
 */
package javax.microedition.m3g;

public class VertexArray {

    private final int numVertices;
    private final int numComponents;
    private final int[] values;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        this.numVertices = numVertices;
        this.numComponents = numComponents;
        values = new int[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
        for (int i = 0; i < numVertices * numComponents; i++) {
            this.values[firstVertex * numComponents + i] = values[i];
        }
    }

    public void get(int firstVertex, int numVertices, byte[] values) {
        for (int i = 0; i < numVertices * numComponents; i++) {
            values[i] = (byte) this.values[firstVertex * numComponents + i];
        }
    }

    public int getVertexCount() {
        return numVertices;
    }

    /** Component c of vertex v; 0 for a component beyond the array's count. */
    float component(int v, int c) {
        return c < numComponents ? values[v * numComponents + c] : 0;
    }
}
