/*
 * ProfileFetcher's parsing of the profile parts, its one notification and its ten-second failure.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives a ProfileFetcher by hand. Recorder.sent takes its request, part() builds the replies, and
 * shown() reads the Form the fetcher opens. Only replies of kind 2010 are taken. Each part fills
 * its slot, and the screen opens once, after the fifth part or after a part with status 20. A
 * fetcher that gets no reply fails about ten seconds after its request.
 */
public class ProfileFetcherTest {

    @BeforeClass
    public static void start() throws Exception {
        App.start();
    }

    /** A part: its id and status, then numbers (Integer, 2 bytes), bytes (Byte) and texts. */
    private static ResponsePacket part(int id, int status, Object... items) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        Bytes.writeShort(b, id, false);
        Bytes.writeByte(b, status);
        for (Object item : items) {
            if (item instanceof String) {
                // The length counts the terminating zero that follows the text.
                Bytes.writeShort(b, Bytes.wrap((String) item, true).length + 1, false);
                Bytes.writeBytes(b, Bytes.wrap((String) item, true));
                Bytes.writeByte(b, 0);
            } else if (item instanceof Byte) {
                Bytes.writeByte(b, (Byte) item);
            } else {
                // Any other item must be an Integer, written as two bytes.
                Bytes.writeShort(b, (Integer) item, false);
            }
        }
        // Kind 2010 is what the fetcher accepts; the same bytes under 2011 are refused.
        return new ResponsePacket(2010, 0, b.toByteArray());
    }

    private static Map<String, String> shown(String title) throws Exception {
        App.until(() -> Handler.display.getCurrent() instanceof Form && title.equals(Handler.display.getCurrent().getTitle()));
        Form form = (Form) Handler.display.getCurrent();
        Map<String, String> shown = new HashMap<String, String>();
        for (int i = 0; i < form.size(); i++) {
            // Labels become keys, so a field the fetcher left out has no key at all.
            shown.put(((StringItem) form.get(i)).getLabel(), ((StringItem) form.get(i)).getText());
        }
        return shown;
    }

    @Test
    public void partsFillTheSlotsAndFiveOfThemShowTheProfileOnce() throws Exception {
        ProfileFetcher fetcher = new ProfileFetcher("555", "555");
        byte[] request = Recorder.sent(fetcher).get(0).encode();
        // The request carries 2000 at 24 and 1202 at 28, both in their low 16 bits, and the uin
        // 555 at 30.
        assertEquals(2000, Bytes.readUInt(request, 24, false) & 0xFFFF);
        assertEquals(1202, Bytes.readUInt(request, 28, false) & 0xFFFF);
        assertEquals(555, Bytes.readUInt(request, 30, false));
        assertFalse(fetcher.handlePacket(new ResponsePacket(2011, 0, part(200, 10).getPayload())));
        // The first text, "ann", becomes the contact's nick; "Ann" and the empty third text are
        // joined by a space into the name "Ann ".
        assertTrue(fetcher.handlePacket(part(200, 10, "ann", "Ann", "", "a@b", "", "", "", "", "", "")));
        // An age of 0 and a year of 0 keep both Age and Birthday off the screen.
        assertTrue(fetcher.handlePacket(part(220, 10, 0, (byte) 1, "", 0, (byte) 7, (byte) 20)));
        // A count of 3, then number and text pairs; the blank interest is dropped, so "chess, tea"
        // remains.
        assertTrue(fetcher.handlePacket(part(240, 10, (byte) 3, 1, "chess", 2, " ", 3, "tea")));
        assertTrue(fetcher.handlePacket(part(230, 10, "hi")));
        assertFalse(fetcher.isDone());
        // A repeated id 230 still counts as the fifth part, and its text "again" replaces "hi" in
        // Notes.
        assertTrue(fetcher.handlePacket(part(230, 10, "again")));
        assertTrue(fetcher.isDone());
        Map<String, String> shown = shown("555");
        assertEquals("Ann ", shown.get("Name"));
        assertEquals("chess, tea", shown.get("Interests"));
        assertEquals("again", shown.get("Notes"));
        assertFalse(shown.containsKey("Age") || shown.containsKey("Birthday"));
        assertEquals("ann", ProfileStore.find("555").get(1));
        Object screen = Handler.display.getCurrent();
        // A part that comes after the fetcher is done must not open the screen again; 200 ms gives
        // it time to do so if it would.
        fetcher.handlePacket(part(250, 10));
        Thread.sleep(200);
        assertSame(screen, Handler.display.getCurrent());
    }

    @Test
    public void anErrorStatusEndsAtOnceAndABirthdayReadsDayMonthYear() throws Exception {
        // When the second argument differs from the uin, no contact 556 is stored, as the last
        // check shows.
        ProfileFetcher fetcher = new ProfileFetcher("556", "other");
        Recorder.sent(fetcher);
        // Day 20, month 7 and year 1990 show as "20.7.1990", and 36 shows as the Age.
        fetcher.handlePacket(part(220, 10, 36, (byte) 2, "", 1990, (byte) 7, (byte) 20));
        // A count of 200 with no pairs that follow adds no Interests item.
        fetcher.handlePacket(part(240, 10, (byte) 200));
        // Status 20 ends the fetch after four parts.
        fetcher.handlePacket(part(250, 20));
        assertTrue(fetcher.isDone());
        Map<String, String> shown = shown("556");
        assertEquals("20.7.1990", shown.get("Birthday"));
        assertEquals("36", shown.get("Age"));
        assertFalse(shown.containsKey("Interests") || shown.containsKey("Name"));
        assertEquals(null, ProfileStore.find("556"));
    }

    @Test
    public void withoutAnAnswerItFailsAfterTenSeconds() throws Exception {
        ProfileFetcher fetcher = new ProfileFetcher("557", "557");
        Recorder.sent(fetcher);
        // Still not failed at 9.5 s, failed at 10.2 s, which brackets the ten-second limit.
        Thread.sleep(9500);
        assertFalse(fetcher.isFailed());
        Thread.sleep(700);
        assertTrue(fetcher.isFailed());
    }
}
