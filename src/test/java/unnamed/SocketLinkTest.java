/*
 * The link: frames queued with their header, Envelope ids numbered from 2, and its failures.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sets up a loopback server socket, connects a real SocketLink to it and plays the far end.
 * Through that socket it checks the bytes queued for sending, the frames placed in inbox and the
 * alerts raised on failure. reported() waits for an alert's exact text and then puts the list back
 * on screen. That way the next wait cannot match an alert that is already showing.
 */
public class SocketLinkTest {

    @BeforeClass
    public static void start() throws Exception {
        App.start();
    }

    private static void reported(String text) throws Exception {
        App.until(() -> Handler.display.getCurrent() instanceof Alert
                && ((Alert) Handler.display.getCurrent()).getString().equals(text));
        Handler.display.setCurrent(ProfileStore.getInstance().view);
    }

    @Test
    public void framesAreQueuedWithTheirHeaderAndAHangUpIsReported() throws Exception {
        // Port 0 takes a free port, and a backlog of 1 is enough for the single link.
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            SocketLink link = new SocketLink();
            link.connect("127.0.0.1:" + server.getLocalPort());
            try (Socket peer = server.accept()) {
                DataInputStream in = new DataInputStream(peer.getInputStream());
                link.send(new Envelope("1", 2000, new byte[0], new byte[0]));
                link.send(new Envelope("1", 2000, new byte[0], new byte[0]));
                for (int id = 2; id < 4; id++) {
                    // An Envelope with empty arrays makes a 28-byte frame; byte 26 carries its id,
                    // 2 for the first send and 3 for the next.
                    byte[] frame = new byte[6 + 10 + 4 + 8];
                    in.readFully(frame);
                    assertEquals(id, frame[26]);
                }
                byte[] frame = new StatusPacket(7).encode();
                peer.getOutputStream().write(frame);
                App.until(() -> link.inbox != null && link.inbox.size() == 1);
                // An incoming frame is kept whole, header included, in inbox.
                assertArrayEquals(frame, (byte[]) link.inbox.get(0));
            }
            // The peer socket closes at the end of the try, and the link reports that with "error
            // 120.4".
            reported("error 120.4");
            link.disconnect();
            try {
                // Sending after disconnect throws code 123 instead of queuing.
                link.send(new StatusPacket(3));
                fail();
            } catch (NetException e) {
                assertEquals(123, e.code);
            }
        }
    }

    @Test
    public void aLinkDisconnectedWhilePollingStaysClosed() throws Exception {
        // Option 64 sits in Config's private table; reflection sets it to "1" for this test, and
        // the finally puts the earlier value back.
        Field field = Config.class.getDeclaredField("values");
        field.setAccessible(true);
        Hashtable values = (Hashtable) field.get(null);
        Object polling = values.put(64, "1");
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            SocketLink link = new SocketLink();
            link.connect("127.0.0.1:" + server.getLocalPort());
            try (Socket peer = server.accept()) {
                // Waiting for inbox and 100 ms more lets the reader thread start polling before
                // disconnect is called.
                App.until(() -> link.inbox != null);
                Thread.sleep(100);
                link.disconnect();
                // The join is capped at two seconds, so a thread that never ends still lets the
                // check of closed run.
                link.thread.join(2000);
                assertTrue(link.closed);
            }
        } finally {
            values.put(64, polling);
        }
    }

    @Test
    public void aFrameNotStartingWith0x2AIsReportedAs124() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            SocketLink link = new SocketLink();
            link.connect("127.0.0.1:" + server.getLocalPort());
            try (Socket peer = server.accept()) {
                OutputStream out = peer.getOutputStream();
                // A first byte of 0x2B instead of 0x2A is reported as "error 124.0".
                out.write(new byte[] {0x2B, 1, 0, 0, 0, 0});
                reported("error 124.0");
            }
            link.disconnect();
        }
    }
}
