/*
 * LoginRequest's choice of mode 1 or mode 2 and the bytes of each layout. Option 162 is on in the
 * tests (pom.xml).
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs each command through a LoginRequest on a Recorder, so the payload bytes can be read without
 * a link. The contact helper sets value 79, value 76 and a flag mask. Which mode a text is sent in
 * depends on these three and on the text's code, and the mode is read at offset 4. Option 162
 * being on is what lets mode 2 be chosen at all.
 */
public class LoginRequestTest {

    @BeforeClass
    public static void start() throws Exception {
        App.start();
    }

    /**
     * status goes to value 79, version to value 76; flags is one mask handed to setFlag, so 1 | 2
     * turns on both flags.
     */
    private static PacketReader contact(int status, int version, int flags) {
        PacketReader contact = new PacketReader("123");
        contact.values[79] = status;
        contact.values[76] = version;
        contact.setFlag(flags, true);
        return contact;
    }

    private static byte[] sent(Command command) {
        // Only the first recorded message is kept, and only its payload is compared.
        return ((Packet) Recorder.sent(new LoginRequest(command)).get(0)).getPayload();
    }

    private static byte[] text(PacketReader contact, int code) {
        // "hé" has one non-ASCII character, so the one-byte body (0xE9) and the unicode body (0,
        // 0xE9) can be told apart.
        TextPacket text = new TextPacket("123", contact, 1, 1, "hé");
        text.code = code;
        return sent(text);
    }

    private static long mode(byte[] payload) {
        return Bytes.readUInt(payload, 4, true);
    }

    @Test
    public void mode1WritesOneByteOrUnicodeTextThenEmptyFields6And3() {
        // The contact has flag 1 and version 9, but with status -1 the text still goes in mode 1.
        byte[] offline = text(contact(-1, 9, 1 | 2), 0);
        assertEquals(1, mode(offline));
        // Channel 1 sits at offset 8 and the uin's length at 10, which puts the text field at 14
        // for the uin "123".
        assertEquals(1, Bytes.readIntAt(offline, 8));
        assertEquals("123", new String(offline, 11, offline[10]));
        byte[] body = Bytes.readField(offline, 14);
        assertArrayEquals(new byte[] {5, 1, 0, 1, 1, 1, 1, 0, 6, 0, 0, 0, 0, 'h', (byte) 0xE9}, body);
        // The 4-byte header of the field at 14 plus its body end at 18 + body.length; what follows
        // must be only fields 6 and 3, both empty.
        assertArrayEquals(new byte[] {0, 6, 0, 0, 0, 3, 0, 0}, java.util.Arrays.copyOfRange(offline, 18 + body.length, offline.length));
        // A contact without flag 1 gets the two-byte body, 'h' as 0, 'h' and é as 0, 0xE9.
        byte[] unicode = Bytes.readField(text(contact(0, 9, 2), 0), 14);
        assertArrayEquals(new byte[] {5, 1, 0, 2, 1, 6, 1, 1, 0, 8, 0, 2, 0, 0, 0, 'h', 0, (byte) 0xE9}, unicode);
    }

    @Test
    public void mode2NeedsCapability1AndAVersionOtherThan4Or38UnlessTheCodeIsARequest() {
        // Version 38 forces mode 1 even with flag 1, while code 1002 forces mode 2 even for an
        // offline contact without flag 1.
        assertEquals(2, mode(text(contact(0, 9, 1), 0)));
        assertEquals(1, mode(text(contact(0, 38, 1), 0)));
        assertEquals(2, mode(text(contact(-1, 9, 0), 1002)));
    }

    @Test
    public void mode2TextLayout() {
        byte[] p = text(contact(0, 9, 1), 1000);
        byte[] utf8 = Bytes.wrap("hé", true);
        assertEquals(163 + 3 + utf8.length, p.length);
        assertEquals(144 + utf8.length, Bytes.readIntAt(p, 16));
        // v is the part from byte 58 up to the four trailing bytes of field 3.
        byte[] v = java.util.Arrays.copyOfRange(p, 18 + 40, p.length - 4);
        assertEquals(0x2711, Bytes.readIntAt(p, 18 + 36));
        assertArrayEquals(new byte[] {(byte) 0xFE, (byte) 0xFF, 14, 0, (byte) 0xFE, (byte) 0xFF}, java.util.Arrays.copyOfRange(v, 27, 33));
        // Code 1000 is 0x03E8, written low byte first as E8 03.
        assertArrayEquals(new byte[] {(byte) 0xE8, 3}, java.util.Arrays.copyOfRange(v, 45, 47));
        // v[51] holds the text's length plus one, and the UTF-8 text starts at 53.
        assertEquals(utf8.length + 1, v[51]);
        assertEquals("hé", Bytes.decode(v, 53, utf8.length, "UTF-8"));
        assertArrayEquals(Handler.clientInfo, java.util.Arrays.copyOfRange(v, v.length - 38, v.length));
        assertArrayEquals(new byte[] {0, 3, 0, 0}, java.util.Arrays.copyOfRange(p, p.length - 4, p.length));
    }

    @Test
    public void aFileRequestGoesAsMode2WithTheLinksAddressAndPort() {
        byte[] p = sent(new BinaryRequest(contact(0, 9, 1), 1, "a.txt", "notes", 77));
        // The length grows with the uin, the file name and the description.
        assertEquals(192 + 3 + 5 + 5 + 1, p.length);
        assertArrayEquals(new byte[] {0, 3, 0, 4, 127, 0, 0, 1, 0, 5, 0, 2, 16, (byte) 0x92, 0x27, 0x11},
                java.util.Arrays.copyOfRange(p, 18 + 36, 18 + 52));
        assertEquals("File", new String(p, 18 + 54 + 78, 4));
        // The size 77 is read 12 bytes from the end, in the other byte order from the mode at
        // offset 4.
        assertEquals(77, Bytes.readUInt(p, p.length - 12, false));
    }
}
