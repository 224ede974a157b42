/*
 * The history of each contact, one record store a contact, one record an entry.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps each contact's history in a record store named "h" followed by the given key, one record
 * per entry, written by save and read back by count and load. A record holds the text as UTF, the
 * direction byte, the sender as UTF and the time as a long, and load reads them in that same
 * order. Each method opens the store, creating it when missing, and on success closes it again;
 * failures are printed or turned into 0 or null, never thrown.
 */
public final class Store {

    public static void save(String cs, String text, byte direction, String sender, long time) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(text);
            out.writeByte(direction);
            out.writeUTF(sender);
            out.writeLong(time);
            RecordStore rs = RecordStore.openRecordStore("h" + cs, true);
            rs.addRecord(bytes.toByteArray(), 0, bytes.size());
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int count(String cs) {
        try {
            RecordStore rs = RecordStore.openRecordStore("h" + cs, true);
            int count = rs.getNumRecords();
            rs.closeRecordStore();
            return count;
        } catch (Exception e) {
            // A store that can't be opened or counted reads as an empty history.
            return 0;
        }
    }

    /** The index-th entry, from 0, or null when it can't be read. */
    public static Record load(String cs, int index) {
        try {
            RecordStore rs = RecordStore.openRecordStore("h" + cs, true);
            // Record ids start at 1, so entry index 4 is record id 5.
            DataInputStream in = Bytes.stream(rs.getRecord(index + 1));
            rs.closeRecordStore();
            Record record = new Record();
            record.text = in.readUTF();
            record.direction = in.readByte();
            record.sender = in.readUTF();
            record.date = Bytes.formatTime(true, in.readLong());
            return record;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
