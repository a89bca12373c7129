package rubik;

/** SKELETON */
public class RubikAutomat {
    public RubikAutomat(RubikWorld w) {}
    public void doWork() {}
    public void abortWork() {}
    public void assignFlyingTask(float[] to, float dist, int steps, boolean abortable) {}
    public void assignRotationTask(int axis, int quarterTurns, int layer, int speed, boolean wait) {}
    public void assignRotationDigitTask(int key1, int key2, int speed, boolean wait) {}
    public void assignDigitTask(int key) {}
    public void assignLabelTask(String s) {}
    public void assignWaitTask(int ms) {}
    public void assignCallbackTask(RubikAutomatCallback cb, int sig) {}
    public void assignRandomTask() {}
}
