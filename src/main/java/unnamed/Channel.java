/*
 * A link to the server. The reader thread queues each received frame in inbox; Handler takes
 * them from there.
 */
package unnamed;

import java.util.Vector;

public abstract class Channel {
    public volatile boolean closed = true;
    public Thread thread;
    public Vector inbox;

    public abstract void connect(String address);

    public abstract void disconnect();

    public abstract void send(Message message);

    public abstract int getLocalPort();

    public abstract byte[] getLocalAddress();

    /** Acknowledges the server's status 3. */
    public final void sendAck() {
        send(new StatusPacket(3));
    }
}
