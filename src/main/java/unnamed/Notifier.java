/*
 * Tells the screens what happened: 6 a profile has come (its data array), 7 the traffic count
 * changed. post does it later on the screens' own thread. For the tabs: alerts for what comes in,
 * the header line of the selected entry, and leaving a tab.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class Notifier {
    private static final String[] LABELS = new String[24];
    static String header = "";
    static int headerColor = 0xFFFFFF;

    static {
        LABELS[1] = "Nick";
        LABELS[2] = "Name";
        LABELS[3] = "E-mail";
        LABELS[4] = "City";
        LABELS[10] = "Age";
        LABELS[11] = "Gender";
        LABELS[12] = "Homepage";
        LABELS[13] = "Birthday";
        LABELS[22] = "Notes";
        LABELS[23] = "Interests";
    }

    public static void notify(int what, Object data) {
        if (what == 6) {
            String[] slots = (String[]) data;
            Form form = new Form(slots[0]);
            for (int i = 1; i < LABELS.length; i++) {
                if (slots[i] != null && slots[i].length() != 0) {
                    form.append(new StringItem(LABELS[i], slots[i]));
                }
            }
            Handler.showBack(form);
        } else if (what == 7) {
            Stats.meter.setDirty(false);
            TreeView view = ProfileStore.getInstance().view;
            view.setTitle((Handler.uin == null ? "" : Handler.uin + ": ") + Stats.total + " B");
            view.invalidate();
        }
    }

    public static void post(final int what, final Object data) {
        Handler.display.callSerially(new Runnable() {
            public void run() {
                Notifier.notify(what, data);
            }
        });
    }

    /** Lights the screen for what comes in. */
    public static void touch() {
        Handler.display.flashBacklight(500);
    }

    /** Setting 60: 0 none, 1 sound and vibration, 2 also a pop-up. */
    public static int alertMode() {
        return Config.getValue(60);
    }

    public static void alert(int mode, String text, PacketReader from) {
        if (mode > 0) {
            AlertType.INFO.playSound(Handler.display);
            Handler.display.vibrate(300);
        }
        if (mode > 1) {
            Handler.display.setCurrent(new Alert(from.get(1), text, null, AlertType.INFO),
                    Handler.display.getCurrent());
        }
    }

    public static void showHeader(boolean local, String time, String sender, int color) {
        header = time + " " + sender;
        headerColor = color;
        if (TabRegistry.current != null) {
            TabRegistry.current.repaint();
        }
    }

    /** Back to the contact list. */
    public static void leave(Session session) {
        TabRegistry.current = null;
        Handler.display.setCurrent(ProfileStore.getInstance().view);
    }
}
