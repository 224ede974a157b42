/*
 * A link that keeps what is sent instead of sending it, for tests that read the bytes.
 */
package unnamed;

import java.util.Vector;

final class Recorder extends Channel {
    final Vector<Message> sent = new Vector<Message>();
    String address;

    public void connect(String address) {
        this.address = address;
    }

    public void disconnect() {
    }

    public void send(Message message) {
        sent.add(message);
    }

    public int getLocalPort() {
        return 4242;
    }

    public byte[] getLocalAddress() {
        return new byte[] {127, 0, 0, 1};
    }

    /** Runs the task's request on a recorder in place of the link and gives what it sent. */
    static Vector<Message> sent(Task task) {
        Channel link = Handler.connection;
        Recorder recorder = new Recorder();
        Handler.connection = recorder;
        try {
            task.sendRequest();
        } finally {
            Handler.connection = link;
        }
        return recorder.sent;
    }

    /** The text a tab shows, its pieces joined; read under the lock that TabRegistry writes entries with. */
    static String text(Session session) {
        StringBuilder text = new StringBuilder();
        synchronized (TabRegistry.class) {
            for (Object line : session.view.lines) {
                for (Object piece : (Vector<?>) line) {
                    text.append(((Object[]) piece)[0]);
                }
                text.append('\n');
            }
        }
        return text.toString();
    }
}
