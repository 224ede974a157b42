/*
 * The channel 1 greeting: a 4-byte code, 1 from the server and 1 in the app's answer.
 */
package unnamed;

public final class InitPacket extends Message {
    private final int code;

    public InitPacket() {
        this(1);
    }

    public InitPacket(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }

    public final byte[] encode() {
        return frame(1, code);
    }
}
