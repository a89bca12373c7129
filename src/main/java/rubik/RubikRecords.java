package rubik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Online high scores. Submits the player's best times to the score server and downloads the six
 * best times of every cube size and level, each on a thread of its own, and shows the outcome by
 * changing the world's state. The server's address is the JAD property Rubik-Records-URL.
 * <p>
 * The protocol is plain UTF-8 text. "POST submit" takes a form with name, id, size, level, time
 * (in tenths of a second) and, when known, smsc; it answers 200 when the time is accepted and 409
 * when the name belongs to another id. "GET download" answers one line per entry, "size TAB level
 * TAB time TAB name TAB country", with each size and level's entries fastest first.
 */
public class RubikRecords {

    private static final int SIZES = RubikRMS.MAX_CUBE - 1;
    private static final int LEVELS = RubikRMS.MAX_LEVELS;
    private static final int RANKS = 6;

    // Outcomes of a transfer.
    private static final int DONE = 0;
    private static final int FAILED = 1;
    private static final int TAKEN = 2;
    private static final int NO_PERMISSION = 3;

    /**
     * How long, in ms, a result waits for the menu to show the progress screen it belongs to.
     * The menu sets that screen right after starting the transfer, so a result can arrive first.
     */
    private static final int WAIT_FOR_MENU = 3000;

    private static final String HEX = "0123456789ABCDEF";

    private static RubikRecords records = null;

    private RubikWorld world;
    private String url;
    private String smsc = null;
    private boolean dirty = true;

    // The downloaded lists, indexed by cube size minus 2, level minus 1 and rank.
    private int times[][][] = emptyTimes();
    private String names[][][] = new String[SIZES][LEVELS][RANKS];
    private String countries[][][] = new String[SIZES][LEVELS][RANKS];

    /**
     * Number of the transfer whose result counts. Each start and each abort raises it, so the
     * result of an older transfer is dropped.
     */
    private int transaction = 0;

    /**
     * Connection of the transfer that counts, closed by an abort.
     */
    private HttpConnection connection = null;

    private RubikRecords(RubikWorld w, String u) {
        world = w;
        url = u;
        if (url != null && !url.endsWith("/")) {
            url = url + "/";
        }
    }

    /**
     * Must run before getInstance, which returns null until then.
     * @param u The score server's base address, such as "http://127.0.0.1:8765/", or null.
     */
    public static void init(RubikWorld w, String u) {
        records = new RubikRecords(w, u);
    }

    public static RubikRecords getInstance() {
        return records;
    }

    /**
     * Keeps the platform's SMSC, which each later submission sends along.
     */
    public void setSMSC(String s) {
        smsc = s;
    }

    /**
     * Starts sending the time of the given cube size and level under the player's name. Returns
     * false, and sends nothing, when no name is set.
     * @param time The time in tenths of a second.
     */
    public boolean submitRecord(int size, int level, int time) {
        String name = RubikRMS.getName();
        if (name == null || name.length() == 0) {
            return false;
        }
        StringBuffer form = new StringBuffer("name=").append(encode(name))
                .append("&id=").append(RubikRMS.getId())
                .append("&size=").append(size)
                .append("&level=").append(level)
                .append("&time=").append(time);
        if (smsc != null) {
            form.append("&smsc=").append(encode(smsc));
        }
        start(new Transfer(RubikWorld.STATE_SUBM, name, size, level, form.toString()));
        return true;
    }

    /**
     * True until a download has succeeded, and again after each accepted submission.
     */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Starts fetching the best times of all cube sizes and levels.
     */
    public void downloadRecords() {
        start(new Transfer(RubikWorld.STATE_DOWN, null, 0, 0, null));
    }

    /**
     * Drops the running transfer's result. The state stays as the caller set it.
     */
    public void abortNetworkTransaction() {
        HttpConnection c;
        synchronized (this) {
            transaction++;
            c = connection;
            connection = null;
        }
        close(c);
    }

    /**
     * @param s Cube size minus 2.
     * @param level 0 to 17 for "Level 1" to "Level 18".
     * @param i Rank, 0 to 5.
     * @return The time in tenths of a second, or -1 where there is no entry.
     */
    public int getTime(int s, int level, int i) {
        if (s < 0 || s >= SIZES || level < 0 || level >= LEVELS || i < 0 || i >= RANKS) {
            return -1;
        }
        return times[s][level][i];
    }

    /**
     * Takes the same arguments as getTime, and gives "" where there is no entry.
     */
    public String getName(int s, int level, int i) {
        return getTime(s, level, i) < 0 ? "" : names[s][level][i];
    }

    /**
     * Takes the same arguments as getTime, and gives "" where there is no entry or no country.
     */
    public String getCountry(int s, int level, int i) {
        return getTime(s, level, i) < 0 ? "" : countries[s][level][i];
    }

    private void start(Transfer t) {
        synchronized (this) {
            transaction++;
            t.number = transaction;
            connection = null;
        }
        new Thread(t).start();
    }

    /**
     * Shows a transfer's outcome, once the menu shows the transfer's progress screen. The result
     * is dropped if an abort or a newer transfer came first, or if that screen does not come.
     */
    private void deliver(Transfer t) {
        long deadline = System.currentTimeMillis() + WAIT_FOR_MENU;
        while (true) {
            synchronized (this) {
                if (t.number != transaction) {
                    return;
                }
                if (world.getState() == t.waitState) {
                    connection = null;
                    apply(t);
                    RubikWorld.setRepaint(true);
                    return;
                }
            }
            if (System.currentTimeMillis() > deadline) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
    }

    private void apply(Transfer t) {
        boolean submit = t.waitState == RubikWorld.STATE_SUBM;
        switch (t.outcome) {
            case DONE:
                if (submit) {
                    RubikRMS.setVeri(t.name);
                    RubikRMS.setSubmitted(t.size, t.level);
                    RubikRMS.saveValues();
                    dirty = true;
                    world.setState(RubikWorld.STATE_COMD);
                } else {
                    times = t.newTimes;
                    names = t.newNames;
                    countries = t.newCountries;
                    dirty = false;
                    world.getMenu().downloadReady();
                }
                break;
            case TAKEN:
                world.setState(RubikWorld.STATE_EXIS);
                break;
            default:
                // Ok on the error screen leads back to the level list or the main menu.
                world.getMenu().comeBackTo(submit ? RubikWorld.STATE_COMD : RubikWorld.STATE_MAIN);
                world.setState(t.outcome == NO_PERMISSION ? RubikWorld.STATE_SECU : RubikWorld.STATE_FAIL);
                break;
        }
    }

    /**
     * One submission (with a form) or download (without), run on its own thread.
     */
    private class Transfer implements Runnable {

        int number;
        int waitState;
        String name;
        int size;
        int level;
        String form;
        int outcome = FAILED;
        int newTimes[][][];
        String newNames[][][];
        String newCountries[][][];

        Transfer(int waitState, String name, int size, int level, String form) {
            this.waitState = waitState;
            this.name = name;
            this.size = size;
            this.level = level;
            this.form = form;
        }

        public void run() {
            HttpConnection c = null;
            try {
                if (url == null) {
                    throw new IOException("No server address");
                }
                c = (HttpConnection) Connector.open(url + (form != null ? "submit" : "download"));
                synchronized (RubikRecords.this) {
                    if (number == transaction) {
                        connection = c;
                    }
                }
                if (form != null) {
                    byte[] raw = form.getBytes();
                    c.setRequestMethod(HttpConnection.POST);
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    c.setRequestProperty("Content-Length", String.valueOf(raw.length));
                    OutputStream out = c.openOutputStream();
                    try {
                        out.write(raw);
                    } finally {
                        out.close();
                    }
                }
                int code = c.getResponseCode();
                if (code == HttpConnection.HTTP_OK) {
                    if (form == null) {
                        parse(read(c));
                    }
                    outcome = DONE;
                } else if (code == 409 && form != null) {
                    outcome = TAKEN;
                }
            } catch (SecurityException e) {
                outcome = NO_PERMISSION;
            } catch (Exception e) {
                // No server, a broken connection, a bad address or a malformed answer.
                outcome = FAILED;
            } finally {
                close(c);
            }
            deliver(this);
        }

        private void parse(String text) {
            int counts[][] = new int[SIZES][LEVELS];
            newTimes = emptyTimes();
            newNames = new String[SIZES][LEVELS][RANKS];
            newCountries = new String[SIZES][LEVELS][RANKS];
            String field[] = new String[5];
            int begin = 0;
            while (begin < text.length()) {
                int end = text.indexOf('\n', begin);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(begin, end);
                begin = end + 1;
                if (line.trim().length() == 0) {
                    continue;
                }
                int from = 0;
                for (int f = 0; f < 5; f++) {
                    int to = f < 4 ? line.indexOf('\t', from) : line.length();
                    if (to < 0) {
                        throw new IllegalArgumentException("Malformed line");
                    }
                    field[f] = line.substring(from, to);
                    from = to + 1;
                }
                int s = Integer.parseInt(field[0]) - 2;
                int l = Integer.parseInt(field[1]) - 1;
                int time = Integer.parseInt(field[2]);
                if (s >= 0 && s < SIZES && l >= 0 && l < LEVELS && time >= 0 && counts[s][l] < RANKS) {
                    int i = counts[s][l]++;
                    newTimes[s][l][i] = time;
                    newNames[s][l][i] = field[3];
                    newCountries[s][l][i] = field[4].trim();
                }
            }
        }
    }

    private static int[][][] emptyTimes() {
        int t[][][] = new int[SIZES][LEVELS][RANKS];
        for (int s = 0; s < SIZES; s++) {
            for (int l = 0; l < LEVELS; l++) {
                for (int i = 0; i < RANKS; i++) {
                    t[s][l][i] = -1;
                }
            }
        }
        return t;
    }

    private static String read(HttpConnection c) throws IOException {
        InputStream in = c.openInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buf[] = new byte[512];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            byte raw[] = out.toByteArray();
            try {
                return new String(raw, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return new String(raw);
            }
        } finally {
            in.close();
        }
    }

    private static void close(HttpConnection c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Percent-encodes the UTF-8 bytes of s for a form, keeping letters, digits and "-_.*".
     */
    private static String encode(String s) {
        byte raw[];
        try {
            raw = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            raw = s.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < raw.length; i++) {
            int b = raw[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '*') {
                sb.append((char) b);
            } else {
                sb.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
            }
        }
        return sb.toString();
    }
}
