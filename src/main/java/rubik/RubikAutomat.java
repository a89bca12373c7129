package rubik;

import java.util.Vector;

/**
 * Runs a queue of scripted tasks (camera flights, layer turns, digits, labels, pauses and
 * callbacks) in order, on a thread of its own. Tasks are queued with the assign methods and run
 * after doWork.
 */
public class RubikAutomat implements Runnable {

    private static final int TASK_FLYING = 0;
    private static final int TASK_ROTATION = 1;
    private static final int TASK_ROTATION_DIGIT = 2;
    private static final int TASK_DIGIT = 3;
    private static final int TASK_LABEL = 4;
    private static final int TASK_WAIT = 5;
    private static final int TASK_CALLBACK = 6;
    private static final int TASK_RANDOM = 7;

    /**
     * Steps of each random flight leg, as in the scramble's random flights.
     */
    private static final int RANDOM_STEPS = 10;

    /**
     * Polling period while a task waits for the cube or the camera.
     */
    private static final int POLL = 20;

    private RubikWorld world;

    private Vector tasks = new Vector();

    private Thread mThread = null;

    /**
     * Raised by abortWork, so that the running task sees that its sequence has ended.
     */
    private volatile int generation = 0;

    public RubikAutomat(RubikWorld w) {
        world = w;
    }

    /**
     * One queued task; the fields used depend on its type.
     */
    private static class Task {
        int type;
        int a, b, c, d;
        boolean wait;
        float dist;
        float[] matrix;
        String label;
        RubikAutomatCallback callback;

        Task(int type, int a, int b, int c, int d, boolean wait) {
            this.type = type;
            this.a = a;
            this.b = b;
            this.c = c;
            this.d = d;
            this.wait = wait;
        }
    }

    /**
     * Flies the camera to the given orientation and distance, then waits until the flight ends.
     */
    public void assignFlyingTask(float[] to, float dist, int steps, boolean abortable) {
        Task t = new Task(TASK_FLYING, steps, 0, 0, 0, abortable);
        t.matrix = new float[16];
        for (int i = 0; i < 16; i++) {
            t.matrix[i] = to[i];
        }
        t.dist = dist;
        add(t);
    }

    /**
     * Turns a layer as soon as the cube can take it; with wait, the next task starts only once
     * the cube has no turns left.
     */
    public void assignRotationTask(int axis, int quarterTurns, int layer, int speed, boolean wait) {
        add(new Task(TASK_ROTATION, axis, quarterTurns, layer, speed, wait));
    }

    /**
     * Turns the layer that the key pair picks, as the player's keys would.
     */
    public void assignRotationDigitTask(int key1, int key2, int speed, boolean wait) {
        add(new Task(TASK_ROTATION_DIGIT, key1, key2, speed, 0, wait));
    }

    /**
     * Shows the digit of the key, or hides all digits for 0.
     */
    public void assignDigitTask(int key) {
        add(new Task(TASK_DIGIT, key, 0, 0, 0, false));
    }

    public void assignLabelTask(String s) {
        Task t = new Task(TASK_LABEL, 0, 0, 0, 0, false);
        t.label = s;
        add(t);
    }

    public void assignWaitTask(int ms) {
        add(new Task(TASK_WAIT, ms, 0, 0, 0, false));
    }

    public void assignCallbackTask(RubikAutomatCallback cb, int sig) {
        Task t = new Task(TASK_CALLBACK, sig, 0, 0, 0, false);
        t.callback = cb;
        add(t);
    }

    /**
     * Starts random camera flights, which go on after the task has ended.
     */
    public void assignRandomTask() {
        add(new Task(TASK_RANDOM, 0, 0, 0, 0, false));
    }

    private synchronized void add(Task t) {
        tasks.addElement(t);
    }

    /**
     * Runs the queued tasks, unless they are already running.
     */
    public synchronized void doWork() {
        if (mThread == null) {
            mThread = new Thread(this);
            mThread.start();
        }
    }

    /**
     * Drops the queue and ends the running sequence. Turns under way end at their next quarter
     * turn, so the cube stays whole.
     */
    public void abortWork() {
        boolean running;
        synchronized (this) {
            tasks.removeAllElements();
            generation++;
            running = mThread != null;
        }
        if (running && world.getCube() != null) {
            world.getCube().abortRotation();
        }
    }

    public void run() {
        while (true) {
            Task t;
            int gen;
            synchronized (this) {
                if (tasks.isEmpty()) {
                    mThread = null;
                    return;
                }
                t = (Task) tasks.elementAt(0);
                tasks.removeElementAt(0);
                gen = generation;
            }
            execute(t, gen);
        }
    }

    private void execute(Task t, int gen) {
        RubikCube cube;
        switch (t.type) {
        case TASK_FLYING:
            world.flyTo(t.matrix, t.dist, t.a, t.wait);
            while (world.getFly().isFlying() && !pause(gen, POLL)) {
            }
            break;
        case TASK_ROTATION:
            while (!(cube = world.getCube()).readyToSchedule(t.a, t.c)) {
                if (pause(gen, POLL)) {
                    return;
                }
            }
            cube.scheduleRotation(t.a, t.b, t.c, t.d);
            waitForCube(t.wait, gen);
            break;
        case TASK_ROTATION_DIGIT:
            while (!(cube = world.getCube()).readyToScheduleDigit(t.a, t.b)) {
                if (pause(gen, POLL)) {
                    return;
                }
            }
            cube.scheduleRotation(t.a, t.b, t.c);
            waitForCube(t.wait, gen);
            break;
        case TASK_DIGIT:
            world.showDigit(t.a);
            break;
        case TASK_LABEL:
            RubikMenu.setUpperLabel(t.label);
            break;
        case TASK_WAIT:
            pause(gen, t.a);
            break;
        case TASK_CALLBACK:
            t.callback.callbackFunc(t.a);
            break;
        case TASK_RANDOM:
            world.flyRandom(RANDOM_STEPS);
            break;
        }
        RubikWorld.setRepaint(true);
    }

    private void waitForCube(boolean wait, int gen) {
        RubikWorld.setRepaint(true);
        while (wait && world.getCube().numRotations() > 0 && !pause(gen, POLL)) {
        }
    }

    /**
     * Sleeps for ms, in short naps.
     * @return True if the sequence was aborted meanwhile.
     */
    private boolean pause(int gen, int ms) {
        long end = System.currentTimeMillis() + ms;
        while (gen == generation && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(Math.min(POLL, Math.max(1, end - System.currentTimeMillis())));
            } catch (InterruptedException e) {
            }
        }
        return gen != generation;
    }
}
