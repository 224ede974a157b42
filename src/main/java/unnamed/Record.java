/*
 * A stored history entry; direction 0 is received.
 */
package unnamed;

public final class Record {
    public String date;
    public String sender;
    public String text;
    public byte direction;
}
