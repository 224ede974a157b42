/*
 * Runs the program's side of the link and its screens. Its thread takes the frames that the
 * link queues in inbox, decodes them into messages and offers each to the running tasks; what no
 * task takes is passed on: presence (3,11)/(3,12) to the contacts, messages (4,7) as a
 * TextPacket, Reply or Notice to TabRegistry.dispatch. Tasks start with sendRequest and end when
 * done or failed. The command listener serves the contact list, the tabs and the forms.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static, so the Handler that Client runs on its own thread and the listener instance
 * share the same queues, screens and compose state.
 */
public final class Handler implements Runnable, CommandListener {
    public static Display display;
    /**
     * Set by Client before the thread starts; run reads its inbox on every pass, so it must not be
     * null by then.
     */
    public static Channel connection;
    /** Announced as capability 1: mode 2 messages are understood. */
    public static final byte[] capabilityGuid = Bytes.wrap("unnamed mode 2  ");
    /** Announced as capability 2: unicode texts are understood. */
    static final byte[] unicodeGuid = Bytes.wrap("unnamed unicode ");
    /** The client's id as text, at the end of each mode 2 text. */
    public static final byte[] clientInfo = Bytes.wrap("{756E6E61-6D65-6400-0000-000000000001}");
    /** The user's uin once signed up. */
    static String uin;

    /**
     * The loop waits on this for at most a second when nothing is pending; run(Task) notifies it,
     * and monitor() hands it out to other code.
     */
    private static final Object monitor = new Object();
    /**
     * Tasks waiting for sendRequest, taken first in first out by the loop; Vector's own locking
     * covers adds from the command thread.
     */
    private static final Vector queued = new Vector();
    /**
     * Tasks whose request went out, offered each decoded message in start order until one returns
     * true; fail, check and handle remove them.
     */
    private static final Vector running = new Vector();
    /**
     * The one listener for every screen; commandAction tells screens apart by type, by identity
     * with signUp and captcha, and by command.
     */
    static final Handler listener = new Handler();
    private static final int OWN_COLOR = 0x3070D0;
    static final Command SIGN_UP = new Command("Sign up", Command.SCREEN, 1);
    static final Command CHAT = new Command("Chat", Command.ITEM, 1);
    static final Command WRITE = new Command("Write", Command.SCREEN, 2);
    static final Command PROFILE = new Command("Profile", Command.SCREEN, 3);
    static final Command EXIT = new Command("Exit", Command.EXIT, 9);
    static final Command NEXT = new Command("Next", Command.SCREEN, 3);
    static final Command PREVIOUS = new Command("Previous", Command.SCREEN, 4);
    static final Command CLOSE = new Command("Close", Command.SCREEN, 5);
    static final Command CLOSE_OTHERS = new Command("Close others", Command.SCREEN, 6);
    static final Command CLOSE_ALL = new Command("Close all", Command.SCREEN, 7);
    static final Command BACK = new Command("Back", Command.BACK, 8);
    static final Command OK = new Command("OK", Command.OK, 1);
    static final Command SEND = new Command("Send", Command.OK, 1);
    static final Command ASK = new Command("Ask", Command.SCREEN, 2);
    /**
     * Put on the result form of a finished progress task; commands are compared by identity, so
     * this OK is told apart from OK above.
     */
    static final Command[] ACTIONS = {new Command("Save", Command.OK, 1),
            new Command("OK", Command.SCREEN, 2), new Command("Back", Command.BACK, 3)};

    private static MIDlet midlet;
    static Form signUp;
    static Form captcha;
    private static Form progress;
    private static Gauge gauge;
    private static Task finished;
    /**
     * Kept from the sign-up form so the captcha reply can send it in field 1.
     */
    private static String password;
    /**
     * The contact a compose box sends to; composeFrom is where its Back returns. Being static,
     * only the latest box's values are kept.
     */
    private static PacketReader target;
    private static Displayable composeFrom;

    public static Object monitor() {
        return monitor;
    }

    /** Shows the contact list with its commands. */
    public static void show(MIDlet owner) {
        midlet = owner;
        display = Display.getDisplay(owner);
        TreeView list = ProfileStore.getInstance().view;
        Command[] commands = {CHAT, WRITE, PROFILE, SIGN_UP, EXIT};
        for (int i = 0; i < commands.length; i++) {
            list.addCommand(commands[i]);
        }
        list.fireCommand = CHAT;
        list.setCommandListener(listener);
        display.setCurrent(list);
    }

    static void addTabCommands(Displayable tab) {
        Command[] commands = {WRITE, NEXT, PREVIOUS, CLOSE, CLOSE_OTHERS, CLOSE_ALL, BACK};
        for (int i = 0; i < commands.length; i++) {
            tab.addCommand(commands[i]);
        }
        tab.setCommandListener(listener);
    }

    /** Shows a screen whose Back returns to the contact list. */
    static void showBack(Displayable screen) {
        screen.addCommand(BACK);
        screen.setCommandListener(listener);
        display.setCurrent(screen);
    }

    public static void run(Task task) {
        queued.addElement(task);
        // The add comes before the lock and the loop tests queued while holding it, so a notify
        // either finds the loop waiting or the task already visible to its test.
        synchronized (monitor) {
            monitor.notify();
        }
    }

    /**
     * Takes a failure of the link while a task with a progress screen runs: the task ends and the
     * failure is shown. A missing link (123) is left to send, which throws it.
     */
    public static boolean handle(NetException e) {
        // With code 123 the loop body never runs and the result is false; otherwise only the first
        // running task with progress is ended and reported.
        for (int i = 0; i < running.size() && e.code != 123; i++) {
            Task task = (Task) running.elementAt(i);
            if (task.progress) {
                running.removeElement(task);
                NetException.report(e);
                return true;
            }
        }
        return false;
    }

    public static void showCaptchaPrompt() {
        captcha = new Form("Code");
        if (Config.captcha != null) {
            captcha.append(Config.captcha);
        }
        // The text field is the last item whether or not an image came first; commandAction reads
        // it at size() - 1.
        captcha.append(new TextField(null, "", 16, TextField.ANY));
        captcha.addCommand(OK);
        captcha.setCommandListener(listener);
        display.setCurrent(captcha);
    }

    /** Signed in: announces status, version and capabilities, then shows the contact list. */
    public static void onLoginFinished() {
        ByteArrayOutputStream caps = new ByteArrayOutputStream();
        // Each GUID is 16 bytes, laid end to end in field 5, the layout has() scans in contacts'
        // capabilities.
        if (Config.isEnabled(1)) {
            Bytes.writeBytes(caps, capabilityGuid);
        }
        if (Config.isEnabled(2)) {
            Bytes.writeBytes(caps, unicodeGuid);
        }
        byte[] version = new byte[2];
        // Setting 76 goes in field 12 as two bytes high first; route reads the same field of each
        // contact into its value 76.
        Bytes.writeShort(version, 0, Config.getValue(76));
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        Bytes.writeTlv(info, 5, caps.toByteArray());
        Bytes.writeTlv(info, 12, version);
        connection.send(new Packet(2, 4, 0, new byte[0], info.toByteArray()));
        Notifier.notify(7, null);
        display.setCurrent(ProfileStore.getInstance().view);
    }

    public void run() {
        while (true) {
            synchronized (monitor) {
                // Waits only when neither tasks nor frames are pending, and at most one second, so
                // the final check pass runs at least that often.
                if (queued.isEmpty() && (connection.inbox == null || connection.inbox.isEmpty())) {
                    try {
                        monitor.wait(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
            while (!queued.isEmpty()) {
                Task task = (Task) queued.elementAt(0);
                queued.removeElementAt(0);
                running.addElement(task);
                if (task.progress) {
                    // The progress form and gauge exist before sendRequest, so check has a gauge
                    // to set when replies arrive.
                    progress = new Form(null);
                    progress.append(gauge = new Gauge(null, false, 100, 0));
                    display.setCurrent(progress);
                }
                try {
                    task.sendRequest();
                } catch (RuntimeException e) {
                    fail(task, e);
                }
            }
            Vector inbox = connection.inbox;
            while (inbox != null && !inbox.isEmpty()) {
                Message message = decode((byte[]) inbox.elementAt(0));
                inbox.removeElementAt(0);
                boolean handled = false;
                // A snapshot, since fail and check remove tasks from running while this loop walks
                // it.
                Object[] tasks = new Object[running.size()];
                running.copyInto(tasks);
                for (int i = 0; i < tasks.length && !handled; i++) {
                    try {
                        handled = ((Task) tasks[i]).handlePacket(message);
                    } catch (RuntimeException e) {
                        // A task that throws counts as having taken the message, so it is not
                        // routed as well.
                        handled = true;
                        fail((Task) tasks[i], e);
                    }
                    // Each task offered the message is checked at once; tasks after the one that
                    // took it wait for the check pass at the end.
                    check((Task) tasks[i]);
                }
                try {
                    if (!handled) {
                        // Only messages no task took reach route; its errors are printed and the
                        // loop goes on.
                        route(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Object[] tasks = new Object[running.size()];
            running.copyInto(tasks);
            for (int i = 0; i < tasks.length; i++) {
                check((Task) tasks[i]);
            }
        }
    }

    private static void fail(Task task, RuntimeException e) {
        running.removeElement(task);
        if (e instanceof NetException && !task.silent) {
            NetException.report((NetException) e);
        } else {
            e.printStackTrace();
        }
    }

    /** Shows a task's progress; ends it when it failed or is done. */
    private static void check(Task task) {
        // A task already ended in this pass, for example by fail, is skipped.
        if (!running.contains(task)) {
            return;
        }
        if (task.progress) {
            // The gauge is the one of the latest progress form, shared by all progress tasks.
            gauge.setValue(task.getProgress());
        }
        if (task.isFailed()) {
            running.removeElement(task);
            System.out.println("task failed");
            if (!task.silent) {
                display.setCurrent(new Alert(null, "Failed", null, AlertType.ERROR), ProfileStore.getInstance().view);
            }
        } else if (task.isDone()) {
            running.removeElement(task);
            if (task.progress) {
                finished = task;
                // A finished progress task is cast to LoginTask, so progress is for LoginTask
                // only; its uin becomes the user's uin and the result form's title.
                uin = ((LoginTask) task).uin;
                Form result = new Form(uin);
                result.append(uin);
                for (int i = 0; i < ACTIONS.length; i++) {
                    result.addCommand(ACTIONS[i]);
                }
                result.setCommandListener(listener);
                display.setCurrent(result);
            }
        }
    }

    /** Decodes a queued frame: channel 1 greeting, 2 packet, 4 status. */
    static Message decode(byte[] frame) {
        // A frame has a 6-byte header whose second byte is the channel; the rest is the body.
        byte[] body = copy(frame, 6);
        if (frame[1] == 1) {
            return new InitPacket((int) Bytes.readUInt(body, 0, true));
        } else if (frame[1] == 4) {
            return new StatusPacket((int) Bytes.readUInt(body, 0, true));
        }
        int type = Bytes.readIntAt(body, 0), subtype = Bytes.readIntAt(body, 2);
        long id = Bytes.readUInt(body, 6, true);
        // Bit 0x8000 of the flags at 4 marks an extra block whose length is at 10: with length 6
        // the data start at 12 + 6 = 18, without the bit at 10.
        int start = (Bytes.readIntAt(body, 4) & 0x8000) == 0 ? 10 : 12 + Bytes.readIntAt(body, 10);
        if (type == 21 && subtype == 3) {
            byte[] field = Bytes.readField(body, start);
            // Four bytes read low first at 4, cut to 16 bits, give the two command bytes Envelope
            // wrote and leave out its id; the data follow at 8.
            return new ResponsePacket((int) Bytes.readUInt(field, 4, false) & 0xFFFF, id, copy(field, 8));
        }
        return new Packet(type, subtype, id, new byte[0], copy(body, start));
    }

    private static byte[] copy(byte[] b, int from) {
        byte[] rest = new byte[b.length - from];
        System.arraycopy(b, from, rest, 0, rest.length);
        return rest;
    }

    /** The value of the first field of the type from off on, or null. */
    private static byte[] field(byte[] b, int off, int type) {
        // Each step skips 4 header bytes plus the length, so a field of length 4 at 0 puts the
        // next at 8; fewer than 4 bytes left ends the walk.
        for (; off + 4 <= b.length; off += 4 + Bytes.readIntAt(b, off + 2)) {
            if (Bytes.readIntAt(b, off) == type) {
                return Bytes.readField(b, off);
            }
        }
        return null;
    }

    private static void route(Message message) throws Exception {
        if (!(message instanceof Packet)) {
            return;
        }
        Packet packet = (Packet) message;
        byte[] b = packet.getPayload();
        if (packet.getType() == 3 && (packet.getSubtype() == 11 || packet.getSubtype() == 12)) {
            // The payload starts with the uin's length in one byte, then the uin; the fields begin
            // right after it.
            PacketReader contact = ProfileStore.get(new String(b, 1, b[0]));
            contact.values[79] = packet.getSubtype() == 12 ? -1
                    : (int) Bytes.readUInt(field(b, 1 + b[0], 6), 0, true);
            if (packet.getSubtype() == 11) {
                byte[] caps = field(b, 1 + b[0], 5);
                // Field 12 carries the two-byte version that onLoginFinished sends, and flags 1
                // and 2 mirror settings 1 and 2 on the user's side.
                contact.values[76] = Bytes.readIntAt(field(b, 1 + b[0], 12), 0);
                contact.setFlag(1, has(caps, capabilityGuid));
                contact.setFlag(2, has(caps, unicodeGuid));
            }
            contact.refresh();
        } else if (packet.getType() == 4 && packet.getSubtype() == 7) {
            receive(b);
        }
    }

    private static boolean has(byte[] caps, byte[] guid) {
        // Only whole 16-byte blocks are compared; a shorter trailing block is ignored.
        for (int i = 0; i + 16 <= caps.length; i += 16) {
            int j = 0;
            while (j < 16 && caps[i + j] == guid[j]) {
                j++;
            }
            if (j == 16) {
                return true;
            }
        }
        return false;
    }

    /**
     * A (4,7): cookie, message channel, the sender's uin, then its fields. Channel 1 and 2 carry
     * texts as mode 1 and mode 2 write them, a mode 2 code 1000-1004 makes a Reply; channel 4
     * carries a Notice: type, accepted, subject and an optional detail.
     */
    private static void receive(byte[] b) throws Exception {
        // Only the first four of the eight bytes before the channel become the cookie.
        long cookie = Bytes.readUInt(b, 0, true);
        int channel = Bytes.readIntAt(b, 8);
        String from = new String(b, 11, b[10]);
        int off = 11 + b[10];
        unnamed.Command command = null;
        if (channel == 1) {
            byte[] body = field(b, off, 2);
            // The first inner field is skipped by its length at 2; the text field's length at at+2
            // counts 4 bytes before the text at at+8. A first length of 1 and a text length of 14
            // give at 5 and 10 bytes decoded from 13.
            int at = 4 + Bytes.readIntAt(body, 2);
            // Charset number 2 means two bytes a character, any other value one byte.
            String charset = Bytes.readIntAt(body, at + 4) == 2 ? "UTF-16BE" : "ISO-8859-1";
            command = new TextPacket(uin, from, cookie, Bytes.decode(body, at + 8, Bytes.readIntAt(body, at + 2) - 4, charset), false);
        } else if (channel == 2) {
            byte[] v = field(field(b, off, 5), 26, 0x2711);
            int code = (int) Bytes.readUInt(v, 45, false) & 0xFFFF;
            // The code is the two bytes at 45 and the length the two at 51, both low first; the
            // last text byte is dropped, so a length of 6 decodes 5 bytes.
            String text = Bytes.decode(v, 53, ((int) Bytes.readUInt(v, 51, false) & 0xFFFF) - 1, "UTF-8");
            command = code >= 1000 && code <= 1004 ? new Reply(from, cookie, text, code)
                    : new TextPacket(uin, from, cookie, text, false);
        } else if (channel == 4) {
            DataInputStream in = Bytes.stream(field(b, off, 5));
            int type = in.readByte();
            boolean accepted = in.readByte() != 0;
            String subject = Bytes.readString(in);
            // The detail is read only when bytes remain after the subject.
            command = new Notice(from, cookie, type, accepted, subject, in.available() > 0 ? Bytes.readString(in) : null);
        }
        if (command != null) {
            PacketReader contact = ProfileStore.get(from);
            TabRegistry.dispatch(contact, command);
            contact.refresh();
        }
    }

    private static void compose(PacketReader contact, Displayable from) {
        target = contact;
        composeFrom = from;
        TextBox box = new TextBox(contact.get(1), "", 1000, TextField.ANY);
        box.addCommand(SEND);
        box.addCommand(ASK);
        box.addCommand(BACK);
        box.setCommandListener(listener);
        display.setCurrent(box);
    }

    private static TextField field(Form form, int index) {
        return (TextField) form.get(index);
    }

    public void commandAction(Command c, Displayable d) {
        // The contact comes from the list's focus on every call, whatever screen sent the command;
        // a focused node holding no PacketReader gives a node but no contact.
        Node node = ProfileStore.getInstance().view.getFocusedNode();
        PacketReader contact = node != null && node.value instanceof PacketReader ? (PacketReader) node.value : null;
        Session tab = TabRegistry.getCurrent();
        // Screens are matched before commands, so Back on a compose box, tab or sign-up form is
        // handled in its own branch, not the last one.
        if (d instanceof TextBox) {
            // Send and Ask both send; Ask sets code 1000, which makes the message a request.
            if (c != BACK) {
                String text = ((TextBox) d).getString();
                TextPacket packet = new TextPacket(target.get(0), target, 1, System.currentTimeMillis(), text);
                packet.code = c == ASK ? 1000 : 0;
                // The send is queued as a task while the line is added to the tab at once, before
                // it goes out.
                run(new LoginRequest(packet));
                TabRegistry.appendMessage(target, target.get(1), packet.messageId, text, OWN_COLOR);
                TabRegistry.activate(target);
            } else {
                display.setCurrent(composeFrom);
            }
        } else if (d instanceof ChatView) {
            String key = tab.profile.get(0);
            if (c == WRITE) {
                compose(tab.profile, d);
            } else if (c == NEXT || c == PREVIOUS) {
                TabRegistry.switchSession(tab, c == NEXT);
            } else if (c == CLOSE_OTHERS) {
                // CLOSE_OTHERS alone skips Notifier.leave; Close, Close all and Back pass 1, 3 and
                // 0.
                TabRegistry.closeSessions(key, 2);
            } else {
                TabRegistry.closeSessions(key, c == CLOSE ? 1 : c == CLOSE_ALL ? 3 : 0);
                Notifier.leave(tab);
            }
        } else if (d == signUp) {
            if (c == OK) {
                password = field(signUp, 0).getString();
                // The old link is closed and its thread joined before the new LoginTask is queued;
                // the join holds the command thread meanwhile.
                if (connection.thread != null) {
                    connection.disconnect();
                    try {
                        connection.thread.join();
                    } catch (InterruptedException e) {
                    }
                }
                // Fields 1 and 2 are host and port, in the order the sign-up form adds them.
                run(new LoginTask(password, field(signUp, 1).getString(), field(signUp, 2).getString()));
            } else {
                display.setCurrent(ProfileStore.getInstance().view);
            }
        } else if (d == captcha) {
            // Password as UTF-8 in field 1, code as one byte a character in field 2; the reply
            // goes straight on the link with id 4 while the progress form shows again.
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            Bytes.writeTlv(request, 1, Bytes.wrap(password, true));
            Bytes.writeTlv(request, 2, Bytes.wrap(field(captcha, captcha.size() - 1).getString()));
            display.setCurrent(progress);
            connection.send(new Packet(23, 4, 4L, new byte[0], request.toByteArray()));
        } else if (c == ACTIONS[0] || c == ACTIONS[1] || c == ACTIONS[2]) {
            finished.dispatchAction(c == ACTIONS[0] ? 1 : c == ACTIONS[1] ? 2 : 3);
        } else if (c == SIGN_UP) {
            signUp = new Form("Sign up");
            signUp.append(new TextField("Password", "", 32, TextField.PASSWORD));
            signUp.append(new TextField("Host", Config.get(252), 64, TextField.ANY));
            signUp.append(new TextField("Port", Config.get(253), 5, TextField.NUMERIC));
            signUp.addCommand(OK);
            signUp.addCommand(BACK);
            signUp.setCommandListener(listener);
            display.setCurrent(signUp);
        } else if (c == CHAT && node != null && contact == null) {
            ProfileStore.getInstance().view.setExpanded(node, !node.expanded);
        } else if (c == CHAT && contact != null && !TabRegistry.activate(contact) || c == WRITE && contact != null) {
            compose(contact, d);
        } else if (c == PROFILE && contact != null) {
            run(new ProfileFetcher(contact.get(0), contact.get(0)));
        } else if (c == EXIT) {
            connection.disconnect();
            midlet.notifyDestroyed();
        } else if (c == BACK) {
            display.setCurrent(ProfileStore.getInstance().view);
        }
    }
}
