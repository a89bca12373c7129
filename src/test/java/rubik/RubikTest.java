package rubik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;

/**
 * The start, the main menu and Exit, through the MIDlet as the emulator runs it.
 */
class RubikTest {

    @Test
    void startsToMainMenuAndExitKeepsSettings() {
        Rubik midlet = Emulator.start("Rubik.jad");
        RubikWorld world = Emulator.world();
        // The intro zooms in straight on the front face.
        assertTrue(world.faceIsVisible(0) && !world.faceIsVisible(3) && !world.faceIsVisible(4));
        int index = RubikRMS.getMenuindex();
        Emulator.key(world.getKeyCode(Canvas.DOWN));
        int moved = index % 4 + 1;
        Emulator.waitFor(() -> RubikRMS.getMenuindex() == moved);
        Emulator.key(world.getMenu().getPlatformSoftkeyRightCode());
        Emulator.waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
        RubikRMS.setMenuindex(0);
        Emulator.restart("Rubik.jad");
        assertEquals(moved, RubikRMS.getMenuindex());
    }
}
