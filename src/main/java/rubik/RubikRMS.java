/*
 * Keeps the game's settings, progress and best times in static fields and stores them in the
 * "rubik" record store, one text record per value, each written as a numeric key, a '|' and the
 * value. init builds the single instance, and its constructor loads the store. saveValues writes
 * nothing until that load has run to the end. Getters and setters change only the static fields,
 * so a change reaches the store on the next saveValues. A checksum of the progress is stored with
 * it, and on load a mismatch wipes progress, best times and the verified name.
 */
package rubik;

import java.io.UnsupportedEncodingException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class RubikRMS {

    /**
     * Levels per cube size; each row of records holds one time per level, indexed by level minus
     * one.
     */
    public static final int MAX_LEVELS = 18;
    public static final int MAX_CUBE = 4;
    /**
     * Checksum from computeHash; loaded from key 11 and compared with a fresh computation once
     * loading ends.
     */
    private static int hash;
    // settings
    private static int cubesize;
    private static int rotMethod;
    private static int menuindex;
    private static int numrunnings;
    private static int numplayings;
    private static int randomid;
    private static String username;
    private static String veriname;
    /**
     * Becomes true only at the end of a constructor run that did not return early; saveValues does
     * nothing while it is false.
     */
    private static boolean bootup = false;
    private static RubikRMS rms = null;
    private static int passedlevel[] = new int[MAX_CUBE - 1];
    // best times per cube size and level; a negative value marks a submitted record
    private static int records[][] = new int[MAX_CUBE - 1][MAX_LEVELS];

    private RubikRMS() {
        RecordStore rs = null;
        RecordEnumeration re = null;
        // Defaults come first, so any key missing from the store keeps them.
        numrunnings = 0;
        numplayings = 0;
        cubesize = 3;
        rotMethod = 1;
        menuindex = 3;
        randomid = 0;
        username = "";
        veriname = "";
        int size, level;
        for (size = 0; size < MAX_CUBE - 1; size++) {
            passedlevel[size] = 0;
            for (level = 0; level < MAX_LEVELS; level++) {
                records[size][level] = 0;
            }
        }
        // This is computed over the zeroed values and is 0. A store without a key 11 record keeps
        // its progress only if the loaded values also hash to 0.
        hash = computeHash();

        try {
            try {
                rs = RecordStore.openRecordStore("rubik", true);
            } catch (Exception ex) {
                // Returning here skips the hash check and leaves bootup false; the finally block
                // still closes whatever was opened.
                return;
            }
            try {
                re = rs.enumerateRecords(null, null, false);
            } catch (Exception ex) {
                return;
            }
            // The enumeration has no comparator, so records can arrive in any order; each carries
            // its own key, so the order does not matter.
            while (re.hasNextElement()) {
                byte[] raw;
                try {
                    raw = re.nextRecord();
                } catch (Exception ex) {
                    return;
                }
                String pref;
                try {
                    pref = new String(raw, "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    pref = new String(raw);
                }

                // Splits at the first '|' only, so a name value may itself contain '|': "10|a|b"
                // gives key 10 and value "a|b".
                int index = pref.indexOf("|");

                String name = pref.substring(0, index);
                String value = pref.substring(index + 1);

                int nameVal = Integer.valueOf(name).intValue();

                switch (nameVal) {
                    case 1:
                        cubesize = Integer.valueOf(value).intValue();
                        // A cube size outside 2 to MAX_CUBE falls back to 3.
                        if (cubesize < 2 || cubesize > MAX_CUBE) {
                            cubesize = 3;
                        }
                        break;
                    case 2:
                        rotMethod = Integer.valueOf(value).intValue();
                        // Only 1 and 2 are accepted; anything else becomes 2, not the constructor
                        // default of 1.
                        if (rotMethod < 1 || rotMethod > 2) {
                            rotMethod = 2;
                        }
                        break;
                    case 3:
                        menuindex = Integer.valueOf(value).intValue();
                        break;
                    case 4:
                        passedlevel[0] = Integer.valueOf(value).intValue();
                        break;
                    case 5:
                        passedlevel[1] = Integer.valueOf(value).intValue();
                        break;
                    case 6:
                        passedlevel[2] = Integer.valueOf(value).intValue();
                        break;
                    case 7:
                        // Keys 7 to 9 hold the space-separated times for cube sizes 2 to 4.
                        recoverRecords(0, value);
                        break;
                    case 8:
                        recoverRecords(1, value);
                        break;
                    case 9:
                        recoverRecords(2, value);
                        break;
                    case 10:
                        username = value;
                        break;
                    case 11:
                        hash = Integer.valueOf(value).intValue();
                        break;
                    case 12:
                        veriname = value;
                        break;
                    case 13:
                        numrunnings = Integer.valueOf(value).intValue();
                        break;
                    case 14:
                        randomid = Integer.valueOf(value).intValue();
                        break;
                    case 15:
                        numplayings = Integer.valueOf(value).intValue();
                        break;
                }
            }
        } finally {
            if (re != null) {
                re.destroy();
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
            if (veriname == null) {
                veriname = "";
            }
            if (username == null) {
                username = "";
            }
        }
        // A missing or zero id becomes the low 32 bits of the current time, then is made
        // non-negative; saveValues stores it under key 14.
        if (randomid == 0) {
            randomid = (int) System.currentTimeMillis();
        }
        if (randomid < 0) {
            randomid = -randomid;
        }
        // On a mismatch the verified name, passed levels and times reset, while settings,
        // counters, id and user name stay. Example: stored 6 with passedlevel {3,0,0} recomputes
        // 3*3 = 9, so the progress is cleared.
        if (hash != computeHash()) {
            veriname = "";
            for (size = 0; size < MAX_CUBE - 1; size++) {
                passedlevel[size] = 0;
                for (level = 0; level < MAX_LEVELS; level++) {
                    records[size][level] = 0;
                }
            }
        }
        bootup = true;
    }

    /**
     * Reads up to MAX_LEVELS integers from a list in which every number, including the last, ends
     * in a space. For "12 -5 " it reads 12 into level 1 and -5 into level 2, finds no further
     * space and stops, leaving later levels at 0.
     */
    private void recoverRecords(int index, String value) {
        int i;
        int begin = 0;
        int end = 0;
        String tmp;
        for (i = 0; i < MAX_LEVELS; i++) {
            end = value.indexOf(" ", begin + 1);
            if (end < 0) {
                break;
            }
            tmp = value.substring(i > 0 ? begin + 1 : begin, end);
            records[index][i] = Integer.valueOf(tmp).intValue();
            begin = end;
        }
    }

    /**
     * Deletes every record, then adds keys 1 to 15 in order. It returns false if loading did not
     * finish or any store call fails; a failure after the deletions leaves only the records added
     * so far.
     */
    public static boolean saveValues() {
        if (!bootup) {
            return false;
        }
        RecordStore rs = null;
        RecordEnumeration re = null;
        numrunnings++;
        // Recomputed so that the checksum written under key 11 matches the progress written beside
        // it and passes the next load.
        hash = computeHash();
        try {
            try {
                rs = RecordStore.openRecordStore("rubik", true);
            } catch (Exception ex) {
                return false;
            }

            try {
                re = rs.enumerateRecords(null, null, false);
            } catch (Exception ex) {
                return false;
            }

            int id;
            int i;

            // Clearing first means each key appears once; with duplicates the loader would apply
            // all of them, and the last one read would win.
            while (re.hasNextElement()) {
                try {
                    id = re.nextRecordId();
                    rs.deleteRecord(id);
                } catch (Exception ex) {
                    return false;
                }
            }

            if (!saveString((new StringBuffer("1|")).append(cubesize).toString(), rs)) {
                return false;
            }

            if (!saveString((new StringBuffer("2|")).append(rotMethod).toString(), rs)) {
                return false;
            }

            if (!saveString((new StringBuffer("3|")).append(menuindex).toString(), rs)) {
                return false;
            }

            if (!saveString((new StringBuffer("4|")).append(passedlevel[0]).toString(), rs)) {
                return false;
            }

            if (!saveString((new StringBuffer("5|")).append(passedlevel[1]).toString(), rs)) {
                return false;
            }

            if (!saveString((new StringBuffer("6|")).append(passedlevel[2]).toString(), rs)) {
                return false;
            }
            // Every value is followed by a space, including the last; recoverRecords needs it to
            // find the end of the final number.
            String pref = "7|";
            for (i = 0; i < MAX_LEVELS; i++) {
                pref = (new StringBuffer(String.valueOf(pref))).append(records[0][i]).append(" ").toString();
            }

            if (!saveString(pref, rs)) {
                return false;
            }
            String pref1 = "8|";
            for (i = 0; i < MAX_LEVELS; i++) {
                pref1 = (new StringBuffer(String.valueOf(pref1))).append(records[1][i]).append(" ").toString();
            }

            if (!saveString(pref1, rs)) {
                return false;
            }
            String pref2 = "9|";
            for (i = 0; i < MAX_LEVELS; i++) {
                pref2 = (new StringBuffer(String.valueOf(pref2))).append(records[2][i]).append(" ").toString();
            }

            if (!saveString(pref2, rs)) {
                return false;
            }

            if (!saveString((new StringBuffer("10|")).append(username).toString(), rs)) {
                return false;
            }

            if (!saveString((new StringBuffer("11|")).append(hash).toString(), rs)) {
                return false;
            }

            if (!saveString((new StringBuffer("12|")).append(veriname).toString(), rs)) {
                return false;
            }

            if (!saveString((new StringBuffer("13|")).append(numrunnings).toString(), rs)) {
                return false;
            }

            if (!saveString((new StringBuffer("14|")).append(randomid).toString(), rs)) {
                return false;
            }

            if (!saveString((new StringBuffer("15|")).append(numplayings).toString(), rs)) {
                return false;
            }

            return true;
        } finally {
            if (re != null) {
                re.destroy();
            }

            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    private static boolean saveString(String s, RecordStore rs) {
        byte[] raw;
        try {
            raw = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            raw = s.getBytes();
        }
        try {
            rs.addRecord(raw, 0, raw.length);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * A weighted sum, reduced modulo 227. Passed levels weigh 3, 5 and 7. The time at row i and
     * level index j weighs i*i + 3*j. Each name character weighs its position, so the first adds
     * nothing. Example: passedlevel {2,1,0}, no times and an empty name give 3*2 + 5*1 = 11.
     * Submitted times are negative and can make the sum negative, which stays negative after %.
     */
    private static int computeHash() {
        final int MODULO = 227;

        int ret = 0;
        int i;
        int j;
        for (i = 0; i < 3; i++) {
            ret += (2 * i + 3) * passedlevel[i];
        }

        for (i = 0; i < 3; i++) {
            for (j = 0; j < MAX_LEVELS; j++) {
                ret += (i * i + 3 * j) * records[i][j];
            }

        }
        int length = veriname == null ? 0 : veriname.length();

        for (i = 0; i < length; i++) {
            ret += i * veriname.charAt(i);
        }

        ret %= MODULO;
        return ret;
    }

    public static void init() {
        rms = new RubikRMS();
    }

    public static RubikRMS getInstance() {
        return rms;
    }

    public static int getNumRunnings() {
        return numrunnings;
    }

    public static int getNumPlayings() {
        return numplayings;
    }

    public static void setNumPlayings(int num) {
        numplayings = num;
    }

    public static int getId() {
        return randomid;
    }

    public static int getCubesize() {
        return cubesize;
    }

    public static void setCubesize(int c) {
        cubesize = c;
    }

    public static int getRotMethod() {
        return rotMethod;
    }

    public static void setRotMethod(int s) {
        rotMethod = s;
    }

    public static int getMenuindex() {
        return menuindex;
    }

    public static void setMenuindex(int m) {
        menuindex = m;
    }

    /**
     * Takes a cube size, not an index: sizes 2 to MAX_CUBE map to entries 0 onward, and any other
     * size reads as 0.
     */
    public static int getPassedlevel(int s) {
        if (s > 1 && s <= MAX_CUBE) {
            return passedlevel[s - 2];
        } else {
            return 0;
        }
    }

    /**
     * Writes the entry for the current cubesize, so a change of size must come before it.
     */
    public static void setPassedlevel(int p) {
        if (cubesize > 1 && cubesize <= MAX_CUBE) {
            passedlevel[cubesize - 2] = p;
        }
    }

    /**
     * Returns the magnitude, so a submitted (negative) time reads as before; 0 means no time, or a
     * size or level out of range.
     */
    public static int getRecord(int size, int level) {
        if (size > 1 && size <= MAX_CUBE && level > 0 && level <= MAX_LEVELS) {
            int rec = records[size - 2][level - 1];
            return rec > 0 ? rec : -rec;
        } else {
            return 0;
        }
    }

    /**
     * Only positive entries flip sign, so a second call keeps the mark and an empty level (0) is
     * never marked.
     */
    public static void setSubmitted(int size, int level) {
        if (size > 1 && level > 0 && size <= MAX_CUBE && level <= MAX_LEVELS && records[size - 2][level - 1] > 0) {
            records[size - 2][level - 1] *= -1;
        }
    }

    public static boolean isSubmitted(int size, int level) {
        if (size > 1 && size <= MAX_CUBE && level > 0 && level <= MAX_LEVELS) {

            if (records[size - 2][level - 1] < 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Works on the current cube size. A higher level raises the passed level. The time replaces
     * the record when none exists or when it is below the stored magnitude, and it is stored
     * positive, so an improved time loses its submitted mark. Example: stored -500 and time 450
     * give 450, no longer submitted; time 520 leaves -500.
     */
    public static void setRecord(int level, int time) {
        if (level > getPassedlevel(cubesize)) {
            setPassedlevel(level);
        }
        int rec = getRecord(cubesize, level);
        if ((time < rec || rec == 0) && cubesize > 1 && cubesize <= MAX_CUBE
                && level > 0 && level <= MAX_LEVELS) {
            records[cubesize - 2][level - 1] = time;
        }
    }

    public static void setName(String newname) {
        username = newname;
    }

    public static String getName() {
        return username;
    }

    public static void setVeri(String newveri) {
        veriname = newveri;
    }

    public static String getVeri() {
        return veriname;
    }
}
