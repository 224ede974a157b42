/*
 * An entry of a tab: its time, color (-1 the default) and whether it came from the contact's side
 * rather than from the user ("C1").
 */
package unnamed;

public final class Item {
    public final long time;
    public final int color;
    private final boolean local;

    public Item(long time, int color, boolean local) {
        this.time = time;
        this.color = color;
        this.local = local;
    }

    public final boolean isLocal() {
        return local;
    }
}
