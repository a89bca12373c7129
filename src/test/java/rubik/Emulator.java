package rubik;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet headless in MicroEmulator, with a file record store under a temporary home.
 */
final class Emulator {

    private static Rubik midlet;

    private Emulator() {
    }

    static {
        try {
            System.setProperty("user.home", Files.createTempDirectory("rubik-home").toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the MIDlet with the given JAD and an empty record store, and waits for the main
     * menu.
     */
    static Rubik start(String jadPath) {
        stop();
        if (MIDletBridge.getMicroEmulator() != null) {
            MIDletBridge.getRecordStoreManager().deleteStores();
        }
        return restart(jadPath);
    }

    /**
     * Starts the MIDlet again with the record store it had, and waits for the main menu.
     */
    static Rubik restart(String jadPath) {
        stop();
        Headless.main(new String[] {"--appclassloader", "system", "--logCallLocation", "false",
            "--rms", "file", "rubik.Rubik", "--propertiesjad", jadPath});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Rubik
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof RubikWorld
                && world().getState() == RubikWorld.STATE_MAIN);
        midlet = (Rubik) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    static RubikWorld world() {
        return (RubikWorld) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /**
     * Presses and releases a key on the current displayable, and returns once the MIDlet has
     * handled both: key events and serial calls share one queue.
     */
    static void key(int code) {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        da.keyPressed(code);
        da.keyReleased(code);
        CountDownLatch handled = new CountDownLatch(1);
        Display.getDisplay(m).callSerially(handled::countDown);
        waitFor(() -> handled.getCount() == 0 || MIDletBridge.getMIDletContext(m) == null);
    }

    static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 60000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Ends the running MIDlet, unless it has ended, as the menu's Exit does, so that the next
     * start is fresh.
     */
    static void stop() {
        if (midlet != null && MIDletBridge.getMIDletContext(midlet) != null) {
            midlet.destroyApp(true);
            ((MIDlet) midlet).notifyDestroyed();
        }
        midlet = null;
    }

    /**
     * Writes a JAD like Rubik.jad with the given score server address.
     */
    static String jad(String recordsUrl) {
        try {
            String text = new String(Files.readAllBytes(new File("Rubik.jad").toPath()), StandardCharsets.UTF_8)
                    .replaceAll("Rubik-Records-URL: .*", "Rubik-Records-URL: " + recordsUrl);
            File f = File.createTempFile("rubik", ".jad");
            Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
            return f.getPath();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
