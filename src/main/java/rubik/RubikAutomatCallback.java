package rubik;

/**
 * Receives the signal of a callback task queued on a RubikAutomat.
 */
public interface RubikAutomatCallback {

    public void callbackFunc(int sig);
}
