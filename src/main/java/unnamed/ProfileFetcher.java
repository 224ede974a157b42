/*
 * Fetches one profile in parts. sendRequest sends a single request for the id in data[0] and
 * starts a timer. handlePacket then parses every ResponsePacket with command 2010 into fixed slots
 * of the shared data array, chosen by the packet's leading id. Once five parts have arrived or an
 * error status is seen, the array is passed to Notifier exactly once. isFailed is a plain
 * ten-second timeout, and the synchronized methods share one lock so counts and flags read
 * consistently.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Date;

public final class ProfileFetcher extends Task {
    private boolean enabled;
    private String uin;
    private Date startTime;
    private String[] data;
    private int receivedParts;
    private boolean finished;
    private boolean hasError = false;

    public ProfileFetcher(String originator, String uin) {
        super(false, true);
        this.enabled = true;
        this.receivedParts = 0;
        // 41 slots; slot 0 is the requested id and the reply parts fill the other used slots.
        this.data = new String[0x29];
        this.uin = uin;
        this.finished = false;
        this.data[0] = originator;
    }

    protected final void sendRequest() {
        byte[] data = new byte[6];
        Bytes.writeShort(data, 0, 1202, false);
        // The local array shadows the field, so this.data[0] is the id; it must parse as a long or
        // NumberFormatException is thrown before anything is sent.
        Bytes.writeInt(data, 2, Long.parseLong(this.data[0]), false);
        Envelope envelope = new Envelope(Config.get(254), 2000, new byte[0], data);
        Handler.connection.send(envelope);
        // isFailed reads startTime, so it must not be called before this method runs.
        startTime = new Date();
    }


    protected final synchronized boolean handlePacket(Message msg) {
        boolean handled = false;
        if (msg instanceof ResponsePacket) {
            ResponsePacket responsePacket = (ResponsePacket) msg;

            if (responsePacket.command == 2010) {
                DataInputStream in = Bytes.stream(responsePacket.getPayload());

                try {
                    // Each part starts with a varint id and a status byte; the status is consulted
                    // only for id 250.
                    int id = Bytes.readVarInt(in);
                    byte status = in.readByte();

                    switch (id) {
                        case 230:
                            data[22] = Bytes.readString(in);
                            receivedParts++;
                            handled = true;
                            break;
                        case 220:
                            int age = Bytes.readVarInt(in);
                            // Age 0 and year 0 become empty strings; otherwise data[13] joins day,
                            // month and year with dots, so values 1, 7 and 1990 give "1.7.1990".
                            data[10] = (age != 0 ? Integer.toString(age) : "");
                            data[11] = Bytes.byteToString(in.readByte());
                            data[12] = Bytes.readString(in);
                            int year = Bytes.readVarInt(in);
                            byte month = in.readByte();
                            byte day = in.readByte();
                            data[13] = (year != 0 ?
                                    day + "."
                                            + month + "."
                                            + year
                                    : "");
                            receivedParts++;
                            handled = true;
                            break;
                        case 200:
                            data[1] = Bytes.readString(in);
                            String first = data[36] = Bytes.readString(in);
                            String last = data[37] = Bytes.readString(in);
                            // Set only when a name part is non-empty; first "Ann" with an empty
                            // last gives "Ann " with a trailing space.
                            if ((first.length() != 0) || (last.length() != 0)) {
                                data[2] = (first + ' ' + last);
                            }
                            data[3] = Bytes.readString(in);
                            data[4] = Bytes.readString(in);
                            data[5] = Bytes.readString(in);
                            data[6] = Bytes.readString(in);
                            data[7] = Bytes.readString(in);
                            data[8] = Bytes.readString(in);
                            data[9] = Bytes.readString(in);
                            receivedParts++;
                            handled = true;
                            break;
                        case 210:
                            for(int i = 14; i <= 18; i++) {
                                data[i] = Bytes.readString(in);
                            }
                            // One string and one varint between slots 18 and 19 are read only to
                            // skip them.
                            Bytes.readString(in);
                            Bytes.readVarInt(in);
                            data[19] = Bytes.readString(in);
                            data[20] = Bytes.readString(in);
                            data[21] = Bytes.readString(in);
                            receivedParts++;
                            handled = true;
                            break;
                        case 240:
                            StringBuffer sb = new StringBuffer();
                            // count is a signed byte, so a value above 127 reads as negative and
                            // yields no entries; blank tags are dropped and the rest joined with
                            // ", ".
                            byte count = in.readByte();
                            for (int i = 0; i < count; i++) {
                                Bytes.readVarInt(in);
                                String tag;
                                if ((tag = Bytes.readString(in)).trim().length() != 0) {
                                    if (sb.length() != 0) {
                                        sb.append(", ");
                                    }
                                    sb.append(tag);
                                }
                            }
                            data[23] = sb.toString();
                            receivedParts++;
                            handled = true;
                            break;
                        case 250:
                            // Any status other than 10 makes isDone true however many parts
                            // arrived.
                            if (status != 10) {
                                hasError = true;
                            }
                            receivedParts++;
                            handled = true;
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Duplicate parts also count toward five; finished keeps later packets from
                // notifying again.
                if (isDone() && !finished && enabled) {
                    Notifier.notify(6, data);
                    if (data[0].equals(uin)) {
                        ProfileStore.get(data[0]).setNick(data[1]);
                    }
                    finished = true;
                }
            }
        }
        return handled;
    }

    public final synchronized boolean isDone() {
        return receivedParts >= 5 || hasError;
    }

    public final synchronized boolean isFailed() {
        return startTime.getTime() + 10000L < System.currentTimeMillis();
    }
}
