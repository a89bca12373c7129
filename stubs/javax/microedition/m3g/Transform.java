/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves. It holds only the
 * members that the game calls. The matrix arithmetic is real, since the game computes its state
 * (tile positions, camera position and flights) with it.
 */
package javax.microedition.m3g;

/**
 * A 4x4 matrix, kept row-major. The post operations multiply on the right: M = M * A.
 */
public class Transform {

    private final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void postMultiply(Transform transform) {
        multiply(transform.m);
    }

    /**
     * Rotates by angle degrees about the axis (ax, ay, az), which need not be of unit length.
     */
    public void postRotate(float angle, float ax, float ay, float az) {
        double len = Math.sqrt(ax * ax + ay * ay + az * az);
        if (angle == 0 || len == 0) {
            return;
        }
        double x = ax / len, y = ay / len, z = az / len;
        double rad = Math.toRadians(angle);
        double c = Math.cos(rad), s = Math.sin(rad), t = 1 - c;
        multiply(new float[] {
            (float) (t * x * x + c), (float) (t * x * y - s * z), (float) (t * x * z + s * y), 0,
            (float) (t * x * y + s * z), (float) (t * y * y + c), (float) (t * y * z - s * x), 0,
            (float) (t * x * z - s * y), (float) (t * y * z + s * x), (float) (t * z * z + c), 0,
            0, 0, 0, 1 });
    }

    public void postTranslate(float tx, float ty, float tz) {
        multiply(new float[] { 1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1 });
    }

    /**
     * Writes x, y, z and w of each transformed vertex into out. A vertex's w is 1 when w is true,
     * else 0; a missing z is 0.
     */
    public void transform(VertexArray in, float[] out, boolean w) {
        int n = in.getVertexCount();
        for (int v = 0; v < n; v++) {
            float[] p = { in.component(v, 0), in.component(v, 1), in.component(v, 2), w ? 1 : 0 };
            for (int r = 0; r < 4; r++) {
                out[4 * v + r] = m[4 * r] * p[0] + m[4 * r + 1] * p[1] + m[4 * r + 2] * p[2]
                        + m[4 * r + 3] * p[3];
            }
        }
    }

    private void multiply(float[] a) {
        float[] r = new float[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += m[4 * i + k] * a[4 * k + j];
                }
                r[4 * i + j] = sum;
            }
        }
        System.arraycopy(r, 0, m, 0, 16);
    }
}
