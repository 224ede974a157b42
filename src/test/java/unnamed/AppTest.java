/*
 * The jobs end to end: the app in this JVM, the chat server's stand-in, and a second user.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class AppTest {
    /**
     * Created once, after the sign-up, so its uin is already in this user's contact list when any
     * test runs.
     */
    static App.Peer peer;

    @BeforeClass
    public static void start() throws Exception {
        App.start();
        if (Handler.uin == null) {
            App.signUp("secret", "");
        }
        peer = new App.Peer();
        // Later tests take this contact's value 79 of 0 and its flags as given, so setup waits
        // until the contact list has caught up.
        App.until(() -> ProfileStore.find(peer.uin) != null && ProfileStore.find(peer.uin).getValue(79) == 0);
    }

    @Test
    public void signUpGivesANewUinThatSaveKeeps() throws Exception {
        String first = Handler.uin;
        // A second sign-up must replace the uin held in Handler.uin and the one saved as Config
        // key 254.
        App.signUp("other", "");
        assertNotEquals(first, Handler.uin);
        assertEquals(Handler.uin, Config.get(254));
        App.until(() -> Handler.display.getCurrent() == ProfileStore.getInstance().view);
        // After the new sign-up the list is rebuilt, so wait for the peer to come back with value
        // 79 at 0; the tests that follow then find it as before, whatever order they run in.
        App.until(() -> ProfileStore.find(peer.uin).getValue(79) == 0);
    }

    @Test
    public void aWrongCodeFailsWith230() throws Exception {
        // The code "0" makes the sign-up fail with the alert text "error 230.0"; the sign-up after
        // it restores a working session for the other tests.
        App.signUp("secret", "0");
        App.until(() -> Handler.display.getCurrent() instanceof Alert
                && ((Alert) Handler.display.getCurrent()).getString().equals("error 230.0"));
        App.signUp("secret", "");
    }

    @Test
    public void usersOnlineAndGoneMoveBetweenTheGroups() throws Exception {
        PacketReader contact = ProfileStore.find(peer.uin);
        // The peer's contact carries flags 1 and 2 and value 76 of 9, which decide the layout its
        // texts are sent in.
        assertTrue(contact.hasFlag(1) && contact.hasFlag(2));
        assertEquals(9, contact.getValue(76));
        App.Peer other = new App.Peer();
        // Child 0 of the list root receives a contact whose value 79 is 0; child 1 receives it
        // once the value drops to -1.
        Node online = ProfileStore.getInstance().view.root.childAt(0);
        App.until(() -> ProfileStore.find(other.uin) != null && online.indexOf(ProfileStore.find(other.uin).node) != -1);
        assertEquals(0, ProfileStore.find(other.uin).getValue(79));
        // Closing the second peer's socket is what moves its node from child 0 to child 1.
        other.socket.close();
        App.until(() -> ProfileStore.getInstance().view.root.childAt(1).indexOf(ProfileStore.find(other.uin).node) != -1);
        assertEquals(-1, ProfileStore.find(other.uin).getValue(79));
    }

    @Test
    public void aTextWrittenOnTheListReachesTheOtherUserAndComesBack() throws Exception {
        PacketReader contact = ProfileStore.find(peer.uin);
        onList(contact, Handler.WRITE);
        App.until(() -> Handler.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) Handler.display.getCurrent();
        // Mixed scripts check that non-ASCII characters survive both the send and the return trip.
        box.setString("Grüße, привет");
        Handler.listener.commandAction(Handler.SEND, box);
        // Waits for the next message the peer gets under 4 and 7; byte 10 holds the uin's length
        // and the uin starts at byte 11.
        byte[] received = peer.next(4, 7);
        // mode 2 (option 162 is on in the tests, the contact has capability 1) on message channel 2
        assertEquals(2, Bytes.readIntAt(received, 8));
        assertEquals(Handler.uin, new String(received, 11, received[10]));
        assertTrue(Recorder.text(TabRegistry.getSession(peer.uin)).contains("Grüße, привет"));
        int stored = Store.count(peer.uin);
        // Sends back, as if from this user, the bytes after the uin on channel 2, so the app takes
        // them as a received text and its store grows by one.
        peer.message(Handler.uin, 2, java.util.Arrays.copyOfRange(received, 11 + received[10], received.length));
        App.until(() -> Store.count(peer.uin) == stored + 1);
        // The entry at index stored is the one just added.
        assertEquals("Grüße, привет", Store.load(peer.uin, stored).text);
    }

    @Test
    public void aFileRequestCarriesTheLinksAddressAndPort() throws Exception {
        PacketReader contact = ProfileStore.find(peer.uin);
        // Goes through Handler.run and the real link, so the port in the request must be that
        // link's own local port.
        Handler.run(new LoginRequest(new BinaryRequest(contact, 7, "notes.txt", "my notes", 1234)));
        byte[] received = peer.next(4, 7);
        // Skips 11 bytes, the uin's length, then 4 and 36 more bytes; for a six-digit uin the
        // field therefore starts at 57.
        int at = 11 + received[10] + 4 + 36;
        assertEquals(3, Bytes.readIntAt(received, at));
        // Bytes at+4 and at+7 are the first and last bytes of the local address, and the port
        // follows at at+12.
        assertEquals(127, received[at + 4]);
        assertEquals(1, received[at + 7]);
        assertEquals(Handler.connection.getLocalPort(), Bytes.readIntAt(received, at + 12));
    }

    @Test
    public void textsRepliesAndNoticesFromTheOtherUserGoToItsTab() throws Exception {
        // A reader for this user's own uin, with value 79 at 0 and flag 2, lets the peer build
        // texts aimed at this user the way the app builds them for a contact.
        PacketReader me = new PacketReader(Handler.uin);
        me.values[79] = 0;
        me.setFlag(2, true);
        int stored = Store.count(peer.uin);
        // Recorder.sent encodes the message without sending it; the peer then pushes those bytes
        // to the app as its own.
        peer.send(Recorder.sent(new LoginRequest(new TextPacket(Handler.uin, me, 1, 1, "ünïcode"))).get(0));
        App.until(() -> Store.count(peer.uin) == stored + 1);
        assertEquals("ünïcode", Store.load(peer.uin, stored).text);
        PacketReader contact = ProfileStore.find(peer.uin);
        Notifier.leave(null);
        TextPacket ask = new TextPacket(Handler.uin, me, 1, 2, "away?");
        // With code 1001 the text lands in the tab followed by "(1001)", and the contact gets flag
        // 128.
        ask.code = 1001;
        peer.send(Recorder.sent(new LoginRequest(ask)).get(0));
        App.until(() -> contact.hasFlag(128));
        ByteArrayOutputStream notice = new ByteArrayOutputStream();
        // A field 5 on channel 4 sets flag 256, clears flag 2 and writes "Z0you." in the tab, as
        // the waits below check.
        Bytes.writeTlv(notice, 5, new byte[] {2, 1, 4, 0, 'y', 'o', 'u', 0});
        peer.message(Handler.uin, 4, notice.toByteArray());
        App.until(() -> contact.hasFlag(256) && Recorder.text(TabRegistry.getSession(peer.uin)).contains("Z0you."));
        assertTrue(!contact.hasFlag(2) && Recorder.text(TabRegistry.getSession(peer.uin)).contains("away? \n(1001)"));
    }

    @Test
    public void aProfileFromTheServersTableFillsTheScreenAndTheNick() throws Exception {
        PacketReader contact = ProfileStore.get("100001");
        assertEquals("Alice|Alice Smith|14.3.1990|Music, Hiking, Chess", profile(contact));
        // Loading the profile also sets the contact's nick, read back as get(1).
        assertEquals("Alice", contact.get(1));
        // Bob's name ends in a space, so only the start of his line is compared.
        assertTrue(profile(ProfileStore.get("100002")).startsWith("Bob|Bob |"));
        assertEquals("", profile(ProfileStore.get("999")));
    }

    /** Selects the contact in the list and gives the list the command. */
    private static void onList(PacketReader contact, Command command) throws Exception {
        ProfileStore.getInstance().view.setSelectedNode(contact.node);
        // a selection made while the list paints is applied after the paint
        App.until(() -> ProfileStore.getInstance().view.getFocusedNode() == contact.node);
        // Gives the command with the list as its screen, just as a key press on the list would.
        Handler.listener.commandAction(command, ProfileStore.getInstance().view);
    }

    /** Name, nick, birthday and interests from the profile screen, which shows nothing else for an unknown uin. */
    private static String profile(PacketReader contact) throws Exception {
        onList(contact, Handler.PROFILE);
        // The profile screen is a Form titled with the contact's uin, get(0); waiting on the title
        // keeps an earlier Form from matching.
        App.until(() -> Handler.display.getCurrent() instanceof Form
                && Handler.display.getCurrent().getTitle().equals(contact.get(0)));
        Form form = (Form) Handler.display.getCurrent();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            String label = ((StringItem) form.get(i)).getLabel();
            // Only these four labels are kept, joined by "|", so other items cannot change the
            // result; with none present the result is "".
            if (label.equals("Name") || label.equals("Nick") || label.equals("Birthday") || label.equals("Interests")) {
                text.append(text.length() == 0 ? "" : "|").append(((StringItem) form.get(i)).getText());
            }
        }
        // Going back and waiting for the list lets the next onList select a node at once.
        Handler.listener.commandAction(Handler.BACK, form);
        App.until(() -> Handler.display.getCurrent() == ProfileStore.getInstance().view);
        return text.toString();
    }
}
