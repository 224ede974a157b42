/*
 * A (21,3) packet: the answer to an Envelope. command is the answer's command (2010 for a 2000
 * request); the payload starts at the part that follows the envelope header.
 */
package unnamed;

public final class ResponsePacket extends Packet {
    public int command;

    public ResponsePacket(int command, long id, byte[] payload) {
        super(21, 3, id, new byte[0], payload);
        this.command = command;
    }
}
