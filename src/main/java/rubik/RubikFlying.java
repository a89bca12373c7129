package rubik;

import java.util.Random;

import javax.microedition.m3g.Transform;

/**
 * Flies the camera around the cube. The camera transform is always R * translate(0, 0, d): a
 * rotation R of the view and the distance d from the cube centre along the camera's own z. A
 * flight turns R from one orientation to another along the shortest arc (a spherical
 * interpolation of quaternions), eased in and out, while d moves linearly.
 */
public class RubikFlying {

    private RubikWorld world;

    private boolean flying;

    private boolean abortable;

    /**
     * True while random flights chain one after the other.
     */
    private boolean random;

    /**
     * Start and target orientations as quaternions (w, x, y, z).
     */
    private float[] fromQuat = new float[4];

    private float[] toQuat = new float[4];

    /**
     * Target matrix, row-major; only its 3x3 rotation part is used.
     */
    private float[] toMat = new float[16];

    private float fromDist, toDist;

    private int step, steps;

    private float[] mat = new float[16];

    private Transform result = new Transform();

    private Transform tmp = new Transform();

    private Random rnd = new Random();

    public RubikFlying(RubikWorld w) {
        world = w;
    }

    public synchronized boolean isFlying() {
        return flying;
    }

    /**
     * @return The abortable flag of the running flight, true when there is none.
     */
    public synchronized boolean isAbortable() {
        return !flying || abortable;
    }

    /**
     * Starts a flight. Both matrices are copied, so the caller may reuse its arrays.
     * @param from Current camera matrix, row-major.
     * @param fromDist Current camera distance.
     * @param to Target camera matrix, row-major; its translation is ignored.
     * @param toDist Target camera distance.
     * @param steps Number of frames the flight takes.
     * @param abortable Whether the soft keys act during the flight.
     */
    public synchronized void startFlying(float[] from, float fromDist, float[] to, float toDist,
            int steps, boolean abortable) {
        random = false;
        start(from, fromDist, to, toDist, steps, abortable);
    }

    /**
     * Chains flights at a constant distance to random orientations, until abortFlying or a new
     * startFlying.
     * @param from Current camera matrix, row-major.
     * @param dist Camera distance kept during the flights.
     * @param steps Number of frames each flight takes.
     */
    public synchronized void startRandomFlying(float[] from, float dist, int steps) {
        random = true;
        startRandomLeg(from, dist, steps);
    }

    public synchronized void abortFlying() {
        flying = false;
        random = false;
    }

    /**
     * Advances the running flight by one frame and keeps the world's camera distance in step.
     * @return The camera transform for this frame.
     */
    public synchronized Transform computeFlying() {
        float d;
        if (!flying) {
            return result;
        }
        step++;
        if (step >= steps) {
            // The last step lands exactly on the target.
            for (int i = 0; i < 11; i++) {
                mat[i] = toMat[i];
            }
            d = toDist;
            flying = false;
        } else {
            float t = (float) step / steps;
            t = t * t * (3 - 2 * t);
            quatToMatrix(slerp(fromQuat, toQuat, t), mat);
            d = fromDist + (toDist - fromDist) * t;
        }
        mat[3] = mat[2] * d;
        mat[7] = mat[6] * d;
        mat[11] = mat[10] * d;
        mat[12] = mat[13] = mat[14] = 0;
        mat[15] = 1;
        result.set(mat);
        world.setCamDist(d);
        if (!flying && random) {
            startRandomLeg(mat, d, steps);
        }
        return result;
    }

    private void start(float[] from, float fromDist, float[] to, float toDist, int steps,
            boolean abortable) {
        matrixToQuat(from, fromQuat);
        matrixToQuat(to, toQuat);
        for (int i = 0; i < 16; i++) {
            toMat[i] = to[i];
        }
        this.fromDist = fromDist;
        this.toDist = toDist;
        this.steps = steps;
        this.abortable = abortable;
        step = 0;
        flying = true;
    }

    private void startRandomLeg(float[] from, float dist, int steps) {
        tmp.setIdentity();
        tmp.postRotate(rnd.nextFloat() * 360, 0, 1, 0);
        tmp.postRotate(rnd.nextFloat() * 360, 1, 0, 0);
        tmp.postRotate(rnd.nextFloat() * 360, 0, 0, 1);
        float[] to = new float[16];
        tmp.get(to);
        start(from, dist, to, dist, steps, true);
    }

    /**
     * Spherical interpolation along the shorter arc.
     */
    private static float[] slerp(float[] a, float[] b, float t) {
        float dot = a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3];
        float sign = 1;
        if (dot < 0) {
            dot = -dot;
            sign = -1;
        }
        float wa = 1 - t, wb = t;
        if (dot < 0.9995f) {
            double angle = Math.acos(dot);
            double sin = Math.sin(angle);
            wa = (float) (Math.sin((1 - t) * angle) / sin);
            wb = (float) (Math.sin(t * angle) / sin);
        }
        float[] q = new float[4];
        float len = 0;
        for (int i = 0; i < 4; i++) {
            q[i] = wa * a[i] + sign * wb * b[i];
            len += q[i] * q[i];
        }
        len = (float) Math.sqrt(len);
        for (int i = 0; i < 4; i++) {
            q[i] /= len;
        }
        return q;
    }

    private static void matrixToQuat(float[] m, float[] q) {
        float trace = m[0] + m[5] + m[10];
        if (trace > 0) {
            float s = (float) Math.sqrt(trace + 1) * 2;
            q[0] = s / 4;
            q[1] = (m[9] - m[6]) / s;
            q[2] = (m[2] - m[8]) / s;
            q[3] = (m[4] - m[1]) / s;
        } else if (m[0] > m[5] && m[0] > m[10]) {
            float s = (float) Math.sqrt(1 + m[0] - m[5] - m[10]) * 2;
            q[0] = (m[9] - m[6]) / s;
            q[1] = s / 4;
            q[2] = (m[1] + m[4]) / s;
            q[3] = (m[2] + m[8]) / s;
        } else if (m[5] > m[10]) {
            float s = (float) Math.sqrt(1 + m[5] - m[0] - m[10]) * 2;
            q[0] = (m[2] - m[8]) / s;
            q[1] = (m[1] + m[4]) / s;
            q[2] = s / 4;
            q[3] = (m[6] + m[9]) / s;
        } else {
            float s = (float) Math.sqrt(1 + m[10] - m[0] - m[5]) * 2;
            q[0] = (m[4] - m[1]) / s;
            q[1] = (m[2] + m[8]) / s;
            q[2] = (m[6] + m[9]) / s;
            q[3] = s / 4;
        }
    }

    /**
     * Writes the rotation of q into the 3x3 part of the row-major m.
     */
    private static void quatToMatrix(float[] q, float[] m) {
        float w = q[0], x = q[1], y = q[2], z = q[3];
        m[0] = 1 - 2 * (y * y + z * z);
        m[1] = 2 * (x * y - w * z);
        m[2] = 2 * (x * z + w * y);
        m[4] = 2 * (x * y + w * z);
        m[5] = 1 - 2 * (x * x + z * z);
        m[6] = 2 * (y * z - w * x);
        m[8] = 2 * (x * z - w * y);
        m[9] = 2 * (y * z + w * x);
        m[10] = 1 - 2 * (x * x + y * y);
    }
}
