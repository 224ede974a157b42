/*
 * A channel 4 status with a 4-byte code; code 3 ends the sign-up and is sent back as its
 * acknowledgement.
 */
package unnamed;

public final class StatusPacket extends Message {
    private final int code;

    public StatusPacket(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }

    public final byte[] encode() {
        return frame(4, code);
    }
}
