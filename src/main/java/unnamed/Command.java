/*
 * Something said between two users: sent (with the contact as reader) or received (from
 * originator). code is the message type: 0 plain, 1000-1004 requests that go as mode 2 and arrive
 * as a Reply. Commands the app makes itself (source other than 0) raise no alert.
 */
package unnamed;

public abstract class Command {
    public final long messageId;
    public final String originator;
    public final String destination;
    public final int source;
    public boolean encrypted;
    public PacketReader reader;
    public long time = System.currentTimeMillis();
    public int code;

    public Command(long messageId, String originator, String destination, int source) {
        this.messageId = messageId;
        this.originator = originator;
        this.destination = destination;
        this.source = source;
    }

    public final PacketReader getReader() {
        return reader;
    }

    public final boolean isQuiet() {
        return source != 0;
    }
}
