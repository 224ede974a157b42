/*
 * Wraps message text in a Command. One constructor takes an originator and encryption flag with
 * source 0, the other a PacketReader and source with no originator; isValid always returns true.
 */
package unnamed;

public final class TextPacket
        extends Command {
    public String text;

    public TextPacket(String destination, String originator, long messageId, String text, boolean encrypted) {
        super(messageId, originator, destination , 0);
        this.text = text;
        this.encrypted = encrypted;
    }

    public TextPacket(String destination, PacketReader reader, int source, long messageId, String text) {
        super(messageId, null, destination, source);
        this.reader = reader;
        this.text = text;
    }

    public final String getText() {
        return text;
    }

    public final boolean isValid() {
        return true;
    }

}
