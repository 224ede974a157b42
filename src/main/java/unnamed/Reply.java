/*
 * A received mode 2 message whose code is a request (1000-1004); detail names the code.
 */
package unnamed;

public final class Reply extends Command {
    public String text;
    public String detail;

    public Reply(String originator, long messageId, String text, int code) {
        super(messageId, originator, null, 0);
        this.text = text;
        this.code = code;
        this.detail = "(" + code + ")";
    }
}
