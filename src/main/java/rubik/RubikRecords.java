package rubik;

/**
 * SKELETON: to be written.
 */
public class RubikRecords {

    private static RubikRecords records = null;

    public static void init(RubikWorld w) {
        records = new RubikRecords();
    }

    public static RubikRecords getInstance() {
        return records;
    }

    public void setSMSC(String smsc) {
    }

    public boolean submitRecord(int size, int level, int time) {
        return false;
    }

    public boolean isDirty() {
        return true;
    }

    public void downloadRecords() {
    }

    public void abortNetworkTransaction() {
    }

    public int getTime(int s, int level, int i) {
        return -1;
    }

    public String getName(int s, int level, int i) {
        return "";
    }

    public String getCountry(int s, int level, int i) {
        return "";
    }
}
