/*
 * Settings by number, read from /config.txt, overridden by system properties "unnamed.NUMBER",
 * then by what was saved in the record store (254 the user's uin, 255 the password).
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Config {
    /**
     * Keys are Integer setting numbers and values the raw text; later sources overwrite earlier
     * ones, so the record store wins over system properties, which win over /config.txt.
     */
    private static final Hashtable values = new Hashtable();
    public static Image captcha;

    static {
        load(Config.class.getResourceAsStream("/config.txt"));
        // Only numbers already present in /config.txt are looked up as system properties; putting
        // over an existing key leaves the set of keys being enumerated unchanged.
        for (Enumeration e = values.keys(); e.hasMoreElements();) {
            Integer key = (Integer) e.nextElement();
            String value = System.getProperty("unnamed." + key);
            if (value != null) {
                values.put(key, value);
            }
        }
        try {
            // Record 1 holds the lines written by save, so reading it back restores only 254 and
            // 255; any failure of the store is printed and the other settings stay.
            RecordStore rs = RecordStore.openRecordStore("config", true);
            if (rs.getNumRecords() > 0) {
                load(new ByteArrayInputStream(rs.getRecord(1)));
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads number=value lines; lines starting with # are skipped. */
    private static void load(InputStream in) {
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            for (int c; (c = in.read()) != -1;) {
                text.write(c);
            }
            in.close();
            // The added newline lets a last line without one still be read, and trim also drops
            // the CR of CR LF line ends.
            String all = text.toString() + "\n";
            for (int start = 0, end; (end = all.indexOf('\n', start)) != -1; start = end + 1) {
                String line = all.substring(start, end).trim();
                int eq = line.indexOf('=');
                if (eq > 0 && !line.startsWith("#")) {
                    // The key must be a number: other text throws, and the catch then skips the
                    // rest of the input. Only the first = splits, so a value may contain =.
                    values.put(Integer.valueOf(line.substring(0, eq)), line.substring(eq + 1));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String get(int key) {
        return (String) values.get(new Integer(key));
    }

    public static int getValue(int key) {
        String value = get(key);
        // A missing key gives 0; a value that is not a number throws.
        return value == null ? 0 : Integer.parseInt(value);
    }

    public static boolean isEnabled(int key) {
        // Only a value of exactly 1 counts, so 0, 2 and a missing key all read as off.
        return getValue(key) == 1;
    }

    public static void setCaptcha(Image image) {
        captcha = image;
    }

    /** Keeps uin and password, also in the record store for the next start. */
    public static void save(String uin, String password) {
        values.put(new Integer(254), uin);
        values.put(new Integer(255), password);
        byte[] record = ("254=" + uin + "\n255=" + password).getBytes();
        try {
            RecordStore rs = RecordStore.openRecordStore("config", true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, record, 0, record.length);
            } else {
                rs.addRecord(record, 0, record.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
