/*
 * A failure with a code (120-124 the link, 230-232 the sign-up) and a detail. Failures of the
 * link (codes below 200) are fatal to the task they happen in.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public final class NetException extends RuntimeException {
    public final int code;
    public final int detail;
    public final boolean fatal;

    public NetException(int code, int detail, byte b) {
        super("error " + code + "." + detail);
        this.code = code;
        this.detail = detail;
        this.fatal = code < 200;
    }

    /** Shows the failure to the user, over the contact list. */
    public static void report(NetException e) {
        System.out.println(e.getMessage());
        Handler.display.setCurrent(new Alert(null, e.getMessage(), null, AlertType.ERROR),
                ProfileStore.getInstance().view);
    }
}
