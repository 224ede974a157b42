/*
 * A channel 2 packet: type, subtype, flags and id, then the payload. Extra bytes, when there are
 * any, follow the header behind flag 0x8000 and their 2-byte length.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public class Packet extends Message {
    private final int type;
    private final int subtype;
    private final long id;
    private final byte[] extra;
    private final byte[] payload;

    public Packet(int type, int subtype, long id, byte[] extra, byte[] payload) {
        this.type = type;
        this.subtype = subtype;
        this.id = id;
        this.extra = extra;
        this.payload = payload;
    }

    public final int getType() {
        return type;
    }

    public final int getSubtype() {
        return subtype;
    }

    public final byte[] getPayload() {
        return payload;
    }

    public final byte[] encode() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Bytes.writeShort(body, type, true);
        Bytes.writeShort(body, subtype, true);
        Bytes.writeShort(body, extra.length == 0 ? 0 : 0x8000, true);
        Bytes.writeInt(body, (int) id, true);
        if (extra.length != 0) {
            Bytes.writeShort(body, extra.length, true);
            Bytes.writeBytes(body, extra);
        }
        Bytes.writeBytes(body, payload);
        return frame(2, body.toByteArray());
    }
}
