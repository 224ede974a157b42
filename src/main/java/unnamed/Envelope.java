/*
 * A request in a (21,2) packet: field 1 holds the sender's uin, the command and the id (all low
 * byte first), then the data. SocketLink.send numbers id.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class Envelope extends Message {
    public int id;
    private final String uin;
    private final int command;
    private final byte[] extra;
    private final byte[] data;

    public Envelope(String uin, int command, byte[] extra, byte[] data) {
        this.uin = uin;
        this.command = command;
        this.extra = extra;
        this.data = data;
    }

    public final byte[] encode() {
        byte[] head = new byte[8];
        Bytes.writeInt(head, 0, uin == null ? 0 : Long.parseLong(uin), false);
        Bytes.writeShort(head, 4, command, false);
        Bytes.writeShort(head, 6, id, false);
        ByteArrayOutputStream field = new ByteArrayOutputStream();
        Bytes.writeBytes(field, head);
        Bytes.writeBytes(field, data);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        Bytes.writeTlv(payload, 1, field.toByteArray());
        return new Packet(21, 2, id, extra, payload.toByteArray()).encode();
    }
}
