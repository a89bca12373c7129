/*
 * Counts elapsed time in 100 ms units on its own thread and reports each count to
 * RubikMenu.setTime. start begins counting from a given value; stop ends the loop and returns the
 * count.
 */
package rubik;

public class RubikTimer implements Runnable {

    private static boolean mRunning;
    private int runningTime;
    private long startTime;
    private static volatile Thread mTimerThrd = null;
    private static RubikTimer timer = null;

    private RubikTimer() {
        mRunning = false;
    }

    public static void init() {
        timer = new RubikTimer();
    }

    public static RubikTimer getInstance() {
        return timer;
    }

    public synchronized boolean start(int time) {
        if (mRunning || time < 0) {
            return false;
        } else {
            mRunning = true;
            mTimerThrd = new Thread(this);
            mTimerThrd.start();
            runningTime = time;
            // Moving the start back 100 ms per unit keeps the wall-clock resync going from time:
            // start(0) reaches 20 after 20 ticks of 97 ms and is resynced to 1940/100 = 19.
            startTime = System.currentTimeMillis() - 100 * time;
            return true;
        }
    }

    public int stop() {
        if (mRunning) {
            // A tick already sleeping still adds one and reports it before the loop sees the flag.
            mRunning = false;
            return runningTime;
        } else {
            return -1;
        }
    }

    public void run() {
        while (mRunning) {
            try {
                Thread.sleep(97);
            } catch (InterruptedException e) {
            }
            // After a stop and a new start within this sleep, the new thread counts alone.
            if (mTimerThrd != Thread.currentThread()) {
                return;
            }
            runningTime++;
            // resynchronise with the wall clock every 20 ticks
            if (runningTime % 20 == 0) {
                runningTime = (int) (System.currentTimeMillis() - startTime) / 100;
            }
            RubikMenu.setTime(runningTime);
        }
        // Clears the shared reference only if no later start has replaced this thread.
        synchronized (this) {
            if (mTimerThrd == Thread.currentThread()) {
                mTimerThrd = null;
            }
        }
    }
}
