/*
 * Starts the chat server's stand-in (stubs/) and the app (headless, in this JVM) once for all
 * tests, signs the app up through its screens, and plays a second user over a plain socket.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.TextField;

/**
 * Test harness that starts the server from stubs/ChatServer.java on a free port and the app
 * headless in this JVM, then drives the app through Handler's static fields and screens. A reader
 * thread collects the server's output, and the sign-up codes it prints are handed out in order by
 * code, which both signUp and Peer call. until polls a condition for at most 15 seconds and
 * underlies every wait here. Peer speaks the framed protocol over a plain socket, encoding and
 * decoding with the app's own Message classes.
 */
final class App {
    interface Check {
        boolean ok() throws Exception;
    }

    static int port;
    private static Process server;
    private static final List<String> codes = new ArrayList<String>();
    private static int codesTaken;

    static synchronized void start() throws Exception {
        // The server field doubles as the started flag, so only the first call starts anything.
        if (server != null) {
            return;
        }
        port = freePort();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ChatServer.java", "" + port)
                .redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        final List<String> started = new ArrayList<String>();
        // Each output line goes into started; a line beginning "code for" also gives its last word
        // to codes, under the lock that code takes from the test thread.
        new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; started.add(line)) {
                    if (line.startsWith("code for")) {
                        synchronized (codes) {
                            codes.add(line.substring(line.lastIndexOf(' ') + 1));
                        }
                    }
                }
            } catch (IOException e) {
            }
        }).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Any line of server output is taken to mean the server is up.
        until(() -> !started.isEmpty());
        System.setProperty("unnamed.253", "" + port);
        // With the system class loader the app shares this JVM's classes, so the tests see the
        // same Handler and ProfileStore statics.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.Client"});
        until(() -> Handler.display != null && Handler.display.getCurrent() != null);
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void until(Check check) throws Exception {
        // Polls every 50 ms; an exception from the check ends the wait at once.
        for (long end = System.currentTimeMillis() + 15000; !check.ok(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }

    /** The captcha code the server made next. */
    static String code() throws Exception {
        // codesTaken counts codes already handed out: with three codes collected and codesTaken 1,
        // this returns the second code and leaves codesTaken at 2.
        until(() -> {
            synchronized (codes) {
                return codes.size() > codesTaken;
            }
        });
        synchronized (codes) {
            return codes.get(codesTaken++);
        }
    }

    /** Signs up on the app's screens, typing the code the server made plus wrong; Save keeps it. */
    static void signUp(String password, String wrong) throws Exception {
        Handler.listener.commandAction(Handler.SIGN_UP, ProfileStore.getInstance().view);
        ((TextField) Handler.signUp.get(0)).setString(password);
        Handler.listener.commandAction(Handler.OK, Handler.signUp);
        // An empty password stops after OK, without waiting for the captcha screen.
        if (password.length() == 0) {
            return;
        }
        until(() -> Handler.captcha != null && Handler.display.getCurrent() == Handler.captcha);
        ((TextField) Handler.captcha.get(1)).setString(code() + wrong);
        Handler.listener.commandAction(Handler.OK, Handler.captcha);
        // A non-empty wrong suffix makes the code wrong, so no success screen is awaited;
        // otherwise the wait is for a screen titled with digits only.
        if (wrong.length() == 0) {
            until(() -> Handler.display.getCurrent().getTitle() != null
                    && Handler.display.getCurrent().getTitle().matches("\\d+"));
            Handler.listener.commandAction(Handler.ACTIONS[0], Handler.display.getCurrent());
        }
    }

    /** A second user on a plain socket, signed up and online with capabilities 1 and 2. */
    static final class Peer {
        final Socket socket;
        final DataInputStream in;
        final String uin;

        Peer() throws Exception {
            socket = new Socket("127.0.0.1", port);
            // A missing reply fails the read after 15 seconds instead of blocking the test.
            socket.setSoTimeout(15000);
            in = new DataInputStream(socket.getInputStream());
            read();
            send(new InitPacket());
            send(new Packet(23, 12, 12, new byte[0], new byte[8]));
            read();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            Bytes.writeTlv(b, 1, Bytes.wrap("pw"));
            Bytes.writeTlv(b, 2, Bytes.wrap(code()));
            send(new Packet(23, 4, 4, new byte[0], b.toByteArray()));
            uin = "" + Bytes.readUInt(((Packet) read()).getPayload(), 46, false);
            read();
            b.reset();
            // 32 bytes: the first 16 come from capabilityGuid, then bytes 16 to 31 are overwritten
            // with unicodeGuid.
            byte[] caps = Arrays.copyOf(Handler.capabilityGuid, 32);
            System.arraycopy(Handler.unicodeGuid, 0, caps, 16, 16);
            Bytes.writeTlv(b, 5, caps);
            Bytes.writeTlv(b, 12, new byte[] {0, 9});
            send(new Packet(2, 4, 0, new byte[0], b.toByteArray()));
        }

        void send(Message message) throws IOException {
            socket.getOutputStream().write(message.encode());
        }

        Message read() throws IOException {
            byte[] frame = new byte[6];
            in.readFully(frame);
            // The body length at bytes 4 and 5 is read unsigned: 0x0104 gives a 260-byte body and
            // a 266-byte frame.
            frame = Arrays.copyOf(frame, 6 + (Bytes.readShort(frame, 4) & 0xFFFF));
            in.readFully(frame, 6, frame.length - 6);
            return Handler.decode(frame);
        }

        /** The payload of the next (4,7) or (3,x) of that subtype. */
        byte[] next(int type, int subtype) throws IOException {
            // Skips every other message; with none matching, the socket timeout ends the loop with
            // an exception.
            for (Message m; ; ) {
                if ((m = read()) instanceof Packet && ((Packet) m).getType() == type
                        && ((Packet) m).getSubtype() == subtype) {
                    return ((Packet) m).getPayload();
                }
            }
        }

        /** Sends a (4,6) to the uin: cookie, message channel, uin, then the fields. */
        void message(String to, int channel, byte[] fields) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            Bytes.writeBytes(b, new byte[8]);
            Bytes.writeShort(b, channel, true);
            // The uin goes out as one length byte followed by its bytes.
            Bytes.writeByte(b, to.length());
            Bytes.writeBytes(b, Bytes.wrap(to));
            Bytes.writeBytes(b, fields);
            send(new Packet(4, 6, 0, new byte[0], b.toByteArray()));
        }
    }
}
