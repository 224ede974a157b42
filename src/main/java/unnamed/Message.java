/*
 * Something sent or received on the link. encode gives the bytes that go out; the framed kinds
 * write a frame: 0x2A, the channel, a 2-byte sequence, the 2-byte body length, then the body.
 */
package unnamed;

public abstract class Message {

    public abstract byte[] encode();

    protected static byte[] frame(int channel, byte[] body) {
        byte[] frame = new byte[6 + body.length];
        Bytes.writeByte(frame, 0, 0x2A);
        Bytes.writeByte(frame, 1, channel);
        Bytes.writeShort(frame, 4, body.length);
        System.arraycopy(body, 0, frame, 6, body.length);
        return frame;
    }

    /** A frame whose body is a 4-byte code. */
    protected static byte[] frame(int channel, int code) {
        byte[] body = new byte[4];
        Bytes.writeInt(body, 0, code);
        return frame(channel, body);
    }
}
