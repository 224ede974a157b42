/*
 * The chat tabs: what dispatch writes for each kind of command, the history replay, and the tab
 * commands (titles, switching, closing).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Calls TabRegistry directly with contacts from ProfileStore.get and reads each tab as text with
 * Recorder.text. Before each test, every tab is closed and Notifier.leave is called, so tab titles
 * and counts start from nothing. Dispatch writes a header line in brackets before each entry, sets
 * contact flags and stores texts. A new tab replays the last five stored texts. closeSessions mode
 * 1 closes the named tab, and mode 2 keeps only the named one.
 */
public class TabRegistryTest {

    @BeforeClass
    public static void start() throws Exception {
        App.start();
    }

    @Before
    public void closeAll() {
        // Mode 3 with no uin closes every tab.
        TabRegistry.closeSessions(null, 3);
        Notifier.leave(null);
    }

    private static String tab(PacketReader contact) {
        // Tabs are keyed by the contact's uin, get(0).
        return Recorder.text(TabRegistry.getSession(contact.get(0)));
    }

    @Test
    public void aTextToAHiddenTabIsUnreadAndStored() {
        PacketReader contact = ProfileStore.get("t1");
        int stored = Store.count("t1");
        // A text to a contact with no open tab sets flags 64 and 16, adds one stored entry and
        // ends the tab with the header line, then "hello ".
        TabRegistry.dispatch(contact, new TextPacket("me", "t1", 1, "hello", false));
        assertTrue(contact.hasFlag(64) && contact.hasFlag(16));
        assertEquals(stored + 1, Store.count("t1"));
        assertTrue(tab(contact).endsWith("t1]\nhello \n"));
        assertEquals(1, TabRegistry.getSession("t1").items().size());
    }

    @Test
    public void noticesWriteTheirTexts() {
        PacketReader contact = ProfileStore.get("t2");
        contact.setFlag(2, true);
        // Notices of kind 2 keep flag 2 unless their flag is true, which clears flags 2 and 512;
        // kinds 3 and 9 set 256 and 512.
        TabRegistry.dispatch(contact, new Notice("t2", 1, 1, false, "s1", null));
        TabRegistry.dispatch(contact, new Notice("t2", 1, 2, false, "s2", "why"));
        TabRegistry.dispatch(contact, new Notice("t2", 1, 2, false, "s3", null));
        assertTrue(contact.hasFlag(2));
        TabRegistry.dispatch(contact, new Notice("t2", 1, 2, true, "s4", null));
        assertFalse(contact.hasFlag(2) || contact.hasFlag(512));
        TabRegistry.dispatch(contact, new Notice("t2", 1, 3, false, "s5", "please"));
        TabRegistry.dispatch(contact, new Notice("t2", 1, 9, false, "s6", null));
        assertTrue(contact.hasFlag(256) && contact.hasFlag(512));
        // The regex removes the bracketed header lines, so only the written texts are compared.
        assertTrue(tab(contact).replaceAll("\\[[^]]*\\]\n", "").equals(
                "U4s1 \n50s2. F2: why \n50s3. _2 \nZ0s4. \ns5b4please \n"));
    }

    @Test
    public void aNewTabReplaysTheLastFiveStoredTexts() {
        // Seven stored texts, old0 to old6; the new tab replays only the last five, old2 to old6,
        // before the reply's header.
        for (int i = 0; i < 7; i++) {
            Store.save("t3", "old" + i, (byte) 0, "t3", 0);
        }
        PacketReader contact = ProfileStore.get("t3");
        TabRegistry.dispatch(contact, new Reply("t3", 1, "answer", 1000));
        String tab = tab(contact);
        assertFalse(tab.contains("old1"));
        // A reply ends with its code, "(1000)", and sets flag 128.
        assertTrue(tab.contains("old2") && tab.contains("old6 \n[") && tab.endsWith("answer \n(1000) \n"));
        assertTrue(contact.hasFlag(128));
    }

    @Test
    public void tabsAreNumberedSwitchedAndClosed() throws Exception {
        PacketReader[] contacts = {ProfileStore.get("u1"), ProfileStore.get("u2"), ProfileStore.get("u3")};
        for (int i = 0; i < 3; i++) {
            // Each tab's title is the name passed here; the colour is the one Notifier takes up
            // when the tab is made current.
            TabRegistry.appendMessage(contacts[i], "U" + (i + 1), 1, "hi", 0x3070D0);
        }
        // With more than one tab, the title adds the tab's place and the tab count.
        assertEquals("U2 (2/3)", TabRegistry.getSession("u2").view.getTitle());
        assertTrue(TabRegistry.activate(contacts[0]));
        assertEquals("C1", Notifier.header.substring(Notifier.header.indexOf(' ') + 1));
        assertEquals(0x3070D0, Notifier.headerColor);
        Session first = TabRegistry.getCurrent();
        // Three forward switches over three tabs wrap round to the first.
        TabRegistry.switchSession(first, true);
        TabRegistry.switchSession(TabRegistry.getCurrent(), true);
        TabRegistry.switchSession(TabRegistry.getCurrent(), true);
        assertSame(first, TabRegistry.getCurrent());
        TabRegistry.switchSession(first, false);
        assertFalse(first == TabRegistry.getCurrent());
        // Closing u1 clears its flag 16 and renumbers the rest, so u3 becomes 2/2.
        TabRegistry.closeSessions("u1", 1);
        assertFalse(TabRegistry.hasSession("u1") || contacts[0].hasFlag(16));
        assertEquals("U3 (2/2)", TabRegistry.getSession("u3").view.getTitle());
        TabRegistry.closeSessions("u3", 2);
        // Mode 2 closed u2 and kept u3.
        assertTrue(TabRegistry.hasSession("u3") && !TabRegistry.hasSession("u2"));
        // With a single tab left, the title has no count.
        assertEquals("U3", TabRegistry.getSession("u3").view.getTitle());
        TabRegistry.closeSessions("u3", 3);
        assertFalse(TabRegistry.hasSession("u3") || contacts[2].hasFlag(16));
    }
}
