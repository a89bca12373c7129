package rubik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Training, levels, Speedtest and the tutorial, played with the phone's keys in the emulator.
 */
class RubikPlayTest {

    private RubikWorld world;

    @BeforeEach
    void start() {
        Emulator.start("Rubik.jad");
        world = Emulator.world();
    }

    private void action(int gameAction) {
        Emulator.key(world.getKeyCode(gameAction));
    }

    private void softkey(boolean left) {
        RubikMenu menu = world.getMenu();
        Emulator.key(left ? menu.getPlatformSoftkeyLeftCode() : menu.getPlatformSoftkeyRightCode());
    }

    /** Opens a main menu item: 1 Play, 3 Speedtest, 4 Help. */
    private void open(int item, int state) {
        RubikRMS.setMenuindex(item);
        action(Canvas.FIRE);
        Emulator.waitFor(() -> world.getState() == state);
    }

    /** Waits for the state, the camera and the cube to come to rest. */
    private void settle(int state) {
        Emulator.waitFor(() -> world.getState() == state && !world.getFly().isFlying()
                && world.getCube().numRotations() == 0);
    }

    /**
     * Turns a layer, at a speed that takes more than one frame, so that the world sees the turn
     * running before it ends, as with the player's turns.
     */
    private void turn(RubikCube cube, int axis, int quarters, int layer) {
        cube.scheduleRotation(axis, quarters, layer, 45);
        RubikWorld.setRepaint(true);
        Emulator.waitFor(() -> cube.numRotations() == 0);
    }

    /** A field of the menu that it keeps to itself: a flag or a dialog size. */
    private Object menuField(String name) {
        try {
            Field f = RubikMenu.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(world.getMenu());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The menu's solved flag: the world sets it after a turn, and Solve reads it. */
    private boolean menuSolved() {
        return (Boolean) menuField("isSolved");
    }

    /** Faces 0 (front), 3 (right) and 4 (top) in view: the three-quarter view. */
    private void assertView(boolean threeQuarter) {
        assertTrue(world.faceIsVisible(0));
        assertEquals(threeQuarter, world.faceIsVisible(3));
        assertEquals(threeQuarter, world.faceIsVisible(4));
    }

    @Test
    void trainingTurnsSolvesAndFliesBack() {
        open(1, RubikWorld.STATE_COMD);
        action(Canvas.FIRE);
        settle(RubikWorld.STATE_FREE);
        assertView(true);
        Emulator.key(Canvas.KEY_NUM1);
        Emulator.key(Canvas.KEY_NUM2);
        Emulator.waitFor(() -> !menuSolved());
        softkey(true);
        Emulator.waitFor(() -> world.getCube().isSolved());
        softkey(false);
        settle(RubikWorld.STATE_COMD);
        assertView(false);
        // Face alignment: an arrow flies to the next face view.
        RubikRMS.setRotMethod(2);
        action(Canvas.FIRE);
        settle(RubikWorld.STATE_FREE);
        assertEquals(RubikCube.FRONT, world.getFrontFace());
        action(Canvas.LEFT);
        Emulator.waitFor(() -> world.getFrontFace() != RubikCube.FRONT);
        settle(RubikWorld.STATE_FREE);
        assertEquals(RubikCube.RIGHT, world.getFrontFace());
    }

    @Test
    void aTapOnTheRightEdgeOfTheTabsPicksTheLastTab() {
        open(1, RubikWorld.STATE_COMD);
        RubikMenu menu = world.getMenu();
        int x = menu.getScrWidth() / 2 + (Integer) menuField("dialogX") / 2;
        int y = (menu.getScrHeight() - (Integer) menuField("dialogY1")) / 2;
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        da.pointerPressed(x, y);
        da.pointerReleased(x, y);
        action(Canvas.FIRE);
        settle(RubikWorld.STATE_FREE);
        assertEquals(4, RubikRMS.getCubesize());
    }

    @Test
    void aQuickPauseAndResumeKeepsOneClock() throws InterruptedException {
        long begin = System.currentTimeMillis();
        world.getMenu().startTimer(0);
        world.hideNotify();
        world.showNotify();
        Thread.sleep(600);
        int tenths = world.getMenu().stopTimer();
        // Each tenth takes at least one 97 ms sleep of the clock's thread.
        assertTrue(tenths * 97 <= System.currentTimeMillis() - begin);
    }

    @Test
    void levelScramblesThenSolvingStoresTheTime() throws InterruptedException {
        open(1, RubikWorld.STATE_COMD);
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        Emulator.waitFor(() -> world.getState() == RubikWorld.STATE_SCRA);
        settle(RubikWorld.STATE_READ);
        RubikCube cube = world.getCube();
        assertFalse(cube.isSolved());
        action(Canvas.FIRE);
        Emulator.waitFor(() -> world.getState() == RubikWorld.STATE_COMP);
        Thread.sleep(300);
        // Level 1 is one turn: try each turn, and undo those that do not solve the cube.
        for (int turn = 0; turn < 27 && !cube.isSolved(); turn++) {
            int axis = turn / 9, quarters = turn % 3 + 1, layer = turn / 3 % 3 + 1;
            turn(cube, axis, quarters, layer);
            if (!cube.isSolved()) {
                turn(cube, axis, -quarters, layer);
            }
        }
        settle(RubikWorld.STATE_NEWR);
        softkey(false);
        Emulator.waitFor(() -> world.getState() == RubikWorld.STATE_COMD);
        assertEquals(1, RubikRMS.getPassedlevel(3));
        assertTrue(RubikRMS.getRecord(3, 1) > 0);
    }

    @Test
    void backStopsAScrambleWithTheCubeWhole() throws InterruptedException {
        RubikRMS.setPassedlevel(17);
        open(1, RubikWorld.STATE_COMD);
        action(Canvas.UP);
        action(Canvas.FIRE);
        Emulator.waitFor(() -> world.getCube().numRotations() > 0);
        softkey(false);
        settle(RubikWorld.STATE_COMD);
        Thread.sleep(1000);
        assertEquals(RubikWorld.STATE_COMD, world.getState());
        assertEquals(0, world.getCube().numRotations());
    }

    @Test
    void speedtestShowsTheAverage() {
        open(3, RubikWorld.STATE_SPEE);
        settle(RubikWorld.STATE_SPEF);
        assertTrue(world.getAverageFPS() > 0);
    }

    @Test
    void tutorialUndoesItsMovesAndReturnsToHelp() {
        open(4, RubikWorld.STATE_HELD);
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        Emulator.waitFor(() -> world.getState() == RubikWorld.STATE_HELP);
        Emulator.waitFor(() -> !world.getCube().isSolved());
        settle(RubikWorld.STATE_HELD);
        assertTrue(world.getCube().isSolved());
    }
}
