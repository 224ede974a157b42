/*
 * Tells the screens what happened: 6 a profile has come (its data array), 7 the traffic count
 * changed. post does it later on the screens' own thread.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class Notifier {
    private static final String[] LABELS = new String[24];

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
}
