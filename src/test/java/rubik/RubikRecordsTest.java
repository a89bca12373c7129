package rubik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import scores.ScoreServer;

/**
 * Online high scores through the running MIDlet, against the score-server stand-in or against
 * no server at all.
 */
class RubikRecordsTest {

    private static HttpServer server;
    private static String url;

    @BeforeAll
    static void startServer() throws IOException {
        server = ScoreServer.start(0);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stopAll() {
        Emulator.stop();
        server.stop(0);
    }

    @Test
    void submitsAfterTheNameBoxThenDownloadsTheOwnEntry() {
        RubikWorld w = start(url);
        int s = RubikRMS.getCubesize() - 2;
        RubikRMS.setName("");
        // A new best time, so level 1 is passed and not yet submitted, whatever ran before.
        RubikRMS.setRecord(1, 1);
        // A game of another size turns the cube, while the list stays on the record's tab.
        assertTrue(w.setCubesize(s + 2 == 4 ? 3 : 4));
        // "Submit" in the level list without a name asks for one first.
        w.setState(RubikWorld.STATE_COMD);
        Emulator.key(w.getKeyCode(Canvas.DOWN));
        press(w, w.getMenu().getPlatformSoftkeyLeftCode(), RubikWorld.STATE_NAME);
        Emulator.key(fire(w));
        TextBox box = nameBox();
        box.setString("Tester");
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(new Command("Ok", Command.OK, 0), box);
        Emulator.waitFor(() -> w.getState() == RubikWorld.STATE_COMD);
        assertTrue(RubikRMS.isSubmitted(s + 2, 1));
        // High Scores asks to download, then lists the entry as the player's own.
        RubikRMS.setMenuindex(2);
        w.setState(RubikWorld.STATE_MAIN);
        press(w, fire(w), RubikWorld.STATE_RECD);
        press(w, fire(w), RubikWorld.STATE_RECO);
        RubikRecords rec = RubikRecords.getInstance();
        assertFalse(rec.isDirty());
        assertEquals(1, rec.getTime(s, 0, 0));
        assertEquals("Tester", rec.getName(s, 0, 0));
        assertEquals(RubikRMS.getVeri(), rec.getName(s, 0, 0));
        assertEquals("", rec.getCountry(s, 0, 0));
        assertTrue(rec.getTime(s, 0, 1) < 0);
    }

    @Test
    void aNameHeldByAnotherIdIsTaken() throws Exception {
        String jad = Emulator.jad(url);
        Emulator.start(jad);
        // The name is stored before the MIDlet starts.
        RubikRMS.setName("Taken");
        Emulator.restart(jad);
        RubikWorld w = Emulator.world();
        HttpURLConnection c = (HttpURLConnection) new URL(url + "submit").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            String form = "name=Taken&id=" + (RubikRMS.getId() + 1) + "&size=3&level=2&time=900";
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        submit(w, 2);
        Emulator.waitFor(() -> w.getState() == RubikWorld.STATE_EXIS);
        // Ok leads back to the name box, which starts from the refused name.
        Emulator.key(fire(w));
        assertEquals("Taken", nameBox().getString());
    }

    @Test
    void withoutAServerTransfersFailAndOkComesBack() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        RubikWorld w = start("http://127.0.0.1:" + port + "/");
        RubikRMS.setMenuindex(2);
        press(w, fire(w), RubikWorld.STATE_RECD);
        press(w, fire(w), RubikWorld.STATE_FAIL);
        press(w, fire(w), RubikWorld.STATE_MAIN);
        RubikRMS.setName("Nobody");
        submit(w, 3);
        Emulator.waitFor(() -> w.getState() == RubikWorld.STATE_FAIL);
        press(w, fire(w), RubikWorld.STATE_COMD);
    }

    @Test
    void anEmptyNameSendsNothingAndAbortDropsTheTransfer() throws Exception {
        // A server that takes connections but never answers.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            RubikWorld w = start("http://127.0.0.1:" + silent.getLocalPort() + "/");
            RubikRMS.setName("");
            assertFalse(RubikRecords.getInstance().submitRecord(3, 4, 800));
            silent.setSoTimeout(500);
            assertThrows(SocketTimeoutException.class, silent::accept);
            RubikRMS.setMenuindex(2);
            press(w, fire(w), RubikWorld.STATE_RECD);
            press(w, fire(w), RubikWorld.STATE_DOWN);
            press(w, w.getMenu().getPlatformSoftkeyRightCode(), RubikWorld.STATE_MAIN);
            silent.close();
            Thread.sleep(500);
            assertEquals(RubikWorld.STATE_MAIN, w.getState());
            assertTrue(RubikRecords.getInstance().isDirty());
        }
    }

    private static RubikWorld start(String recordsUrl) {
        Emulator.start(Emulator.jad(recordsUrl));
        return Emulator.world();
    }

    /**
     * Submits as the menu does: the transfer starts, then the menu shows "Submitting...", here
     * late enough that the result has arrived first.
     */
    private static void submit(RubikWorld w, int level) throws InterruptedException {
        assertTrue(RubikRecords.getInstance().submitRecord(3, level, 500));
        Thread.sleep(300);
        w.setState(RubikWorld.STATE_SUBM);
    }

    /**
     * Presses a key and waits for the state it leads to; key events arrive asynchronously.
     */
    private static void press(RubikWorld w, int key, int state) {
        Emulator.key(key);
        Emulator.waitFor(() -> w.getState() == state);
    }

    private static int fire(RubikWorld w) {
        return w.getKeyCode(Canvas.FIRE);
    }

    private static TextBox nameBox() {
        Emulator.waitFor(() -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof TextBox);
        return (TextBox) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }
}
