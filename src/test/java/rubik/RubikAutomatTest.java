/*
 * Checks, in the running emulator's world, that a camera flight ends exactly on its target and
 * that the automat runs queued rotation and callback tasks in order and stops on abort. The
 * emulator starts once for the class, so all tests share one cube and each ends with it solved;
 * signals is fresh for each test instance.
 */
package rubik;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import javax.microedition.m3g.Transform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules that the scripted sequences rest on: flights, queued turns and aborts.
 */
class RubikAutomatTest {

    private static RubikWorld world;

    private final Vector<Integer> signals = new Vector<>();

    @BeforeAll
    static void start() {
        Emulator.start("Rubik.jad");
        world = Emulator.world();
    }

    @Test
    void flightEndsExactlyAtItsTargetAndDistance() {
        Transform t = new Transform();
        t.postRotate(75, 1, 2, 3);
        float[] to = new float[16];
        t.get(to);
        // Index 3 is the target's x translation in the row-major matrix; the expected result
        // ignores it, so only the target's rotation and the distance 12 decide the end pose.
        to[3] = 99;
        RubikFlying fly = new RubikFlying(world);
        fly.startFlying(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 30, 0, 0, 0, 1}, 30, to, 12, 5, false);
        // Written after the start, so the flight must not read the caller's array again.
        to[0] = 0;
        assertFalse(fly.isAbortable());
        for (int i = 0; i < 5; i++) {
            assertTrue(fly.isFlying());
            fly.computeFlying().get(to);
        }
        assertFalse(fly.isFlying());
        assertTrue(fly.isAbortable());
        t.postTranslate(0, 0, 12);
        float[] expected = new float[16];
        t.get(expected);
        assertArrayEquals(expected, to, 1e-5f);
    }

    @Test
    void queuedTurnsOfOneLayerWaitForTheCube() {
        RubikAutomat auto = new RubikAutomat(world);
        // A turn of no quarters turns nothing and leaves the cube free for the next.
        auto.assignRotationTask(0, 0, 1, 30, true);
        for (int i = 0; i < 4; i++) {
            // Four quarter turns of one layer make a full turn, so the cube ends solved only if
            // each one ran in full.
            auto.assignRotationTask(0, 1, 1, 30, false);
        }
        auto.assignCallbackTask(signals::add, 1);
        auto.doWork();
        Emulator.waitFor(() -> signals.contains(1) && world.getCube().numRotations() == 0);
        assertTrue(world.getCube().isSolved());
    }

    @Test
    void abortWorkStopsTheSequenceAtTheNextQuarterTurn() {
        RubikAutomat auto = new RubikAutomat(world);
        auto.assignRotationTask(1, -3, 2, 2, true);
        auto.assignCallbackTask(signals::add, 1);
        auto.doWork();
        // The slow turn is under way: its first quarter takes 45 frames.
        Emulator.waitFor(() -> world.getCube().numRotations() > 0);
        auto.abortWork();
        Emulator.waitFor(() -> world.getCube().numRotations() == 0);
        // The abort let one quarter of the -3 finish, so one quarter the other way restores the
        // cube; signal 1 was dropped with the rest of its sequence.
        auto.assignRotationTask(1, 1, 2, 30, true);
        auto.assignCallbackTask(signals::add, 2);
        auto.doWork();
        Emulator.waitFor(() -> signals.contains(2));
        assertEquals(1, signals.size());
        assertTrue(world.getCube().isSolved());
    }
}
