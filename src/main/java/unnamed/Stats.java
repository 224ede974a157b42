/*
 * Counts the bytes of the traffic; meter is dirty while the count has changed since it was last
 * shown.
 */
package unnamed;

public final class Stats {
    public static final Stats meter = new Stats();
    public static long total;
    private boolean dirty;

    public static synchronized void addBytes(int count) {
        total += count;
        meter.dirty = true;
    }

    public final boolean isDirty() {
        return dirty;
    }

    public final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
