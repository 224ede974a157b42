/*
 * LoginTask's steps and error paths, on a link that records what is sent.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives a LoginTask step by step on a link swapped into Handler.connection and puts the old link
 * back after each test. A task connects and sends in sendRequest. It then accepts its messages
 * only in order: an InitPacket (progress 25), a packet 23/13 (50), a 23/5 result (75) and a
 * StatusPacket 3 (100, done). A message that arrives out of turn returns false and changes
 * nothing. The error paths end with isFailed true and a NetException code.
 */
public class LoginTaskTest {
    /**
     * JUnit makes a new instance for each test, so this captures the link that is current before
     * the test swaps it.
     */
    private final Channel link = Handler.connection;
    private final Recorder recorder = new Recorder();

    @BeforeClass
    public static void start() throws Exception {
        App.start();
    }

    @After
    public void restore() {
        Handler.connection = link;
    }

    private LoginTask awaitingResult() {
        Handler.connection = recorder;
        LoginTask task = new LoginTask("pw", "host", "1");
        task.sendRequest();
        task.handlePacket(new InitPacket());
        // After these two steps the task waits only for the 23/5 result.
        task.handlePacket(new Packet(23, 13, 0, new byte[0], new byte[0]));
        return task;
    }

    @Test
    public void anEmptyPasswordFailsAtOnceWithNothingSent() {
        Handler.connection = recorder;
        LoginTask task = new LoginTask("", "host", "1");
        task.sendRequest();
        assertTrue(task.isFailed());
        // A null address shows that connect was never called.
        assertEquals(null, recorder.address);
        assertTrue(recorder.sent.isEmpty());
    }

    @Test
    public void aPortWhereNothingListensFailsWith120Or121() throws Exception {
        Handler.connection = new SocketLink();
        // App.freePort gives a port with no listener; whether 120 or 121 comes back depends on how
        // the connect fails.
        LoginTask task = new LoginTask("pw", "127.0.0.1", "" + App.freePort());
        try {
            task.sendRequest();
            fail();
        } catch (NetException e) {
            assertTrue(e.code == 120 || e.code == 121);
        }
        assertTrue(task.isFailed());
    }

    @Test
    public void eachStepTakesOnlyItsMessageAndAdvancesTheProgress() {
        Handler.connection = recorder;
        LoginTask task = new LoginTask("pw", "host", "1");
        task.sendRequest();
        assertEquals("host:1", recorder.address);
        assertFalse(task.handlePacket(new StatusPacket(3)));
        assertTrue(task.handlePacket(new InitPacket()));
        assertEquals(25, task.getProgress());
        // Taking the InitPacket makes the task send its second message, of subtype 12.
        assertEquals(12, ((Packet) recorder.sent.get(1)).getSubtype());
        assertFalse(task.handlePacket(new Packet(23, 5, 0, new byte[0], new byte[0])));
        assertTrue(task.handlePacket(new Packet(23, 13, 0, new byte[0], new byte[0])));
        assertEquals(50, task.getProgress());
        // The smallest result the task accepts: 1 at 0, 0x2D00 at 10 and the new uin 200042 at 46.
        byte[] result = new byte[50];
        Bytes.writeShort(result, 0, 1);
        Bytes.writeShort(result, 10, 0x2D00);
        Bytes.writeInt(result, 46, 200042, false);
        assertTrue(task.handlePacket(new Packet(23, 5, 0, new byte[0], result)));
        assertEquals(75, task.getProgress());
        assertTrue(task.handlePacket(new StatusPacket(3)));
        assertTrue(task.isDone());
        assertEquals(100, task.getProgress());
        assertEquals("200042", task.uin);
        // The final step also sends a StatusPacket of code 3, which is the last thing recorded.
        assertEquals(3, ((StatusPacket) recorder.sent.lastElement()).getCode());
    }

    @Test
    public void aResultWithoutItsFieldsFailsWith232() {
        // A result carrying only its first short, 0 or 1, without the fields at 10 and 46, fails
        // with 232 and passes that short on as the detail.
        for (int detail = 0; detail < 2; detail++) {
            LoginTask task = awaitingResult();
            byte[] result = new byte[50];
            Bytes.writeShort(result, 0, detail);
            try {
                task.handlePacket(new Packet(23, 5, 0, new byte[0], result));
                fail();
            } catch (NetException e) {
                assertEquals(232, e.code);
                assertEquals(detail, e.detail);
            }
            assertTrue(task.isFailed());
        }
    }
}
