/*
 * A received channel 4 message: type 1 added, 2 authorization accepted or rejected, 3 a request,
 * with its subject and an optional detail.
 */
package unnamed;

public final class Notice extends Command {
    public int type;
    public String subject;
    public String detail;
    public boolean accepted;

    public Notice(String originator, long messageId, int type, boolean accepted, String subject, String detail) {
        super(messageId, originator, null, 0);
        this.type = type;
        this.accepted = accepted;
        this.subject = subject;
        this.detail = detail;
    }
}
