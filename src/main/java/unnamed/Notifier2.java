/*
 * The tabs' side of the screens: alerts for what comes in, the header line of the selected entry,
 * and leaving a tab.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public final class Notifier2 {
    static String header = "";
    static int headerColor = 0xFFFFFF;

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
