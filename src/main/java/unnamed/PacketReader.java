/*
 * A contact: its uin, nick, values by number (79 the status, -1 unknown or offline; 76 the
 * protocol version) and flags (1 and 2 capabilities, 16 has a tab, 64/128/256 unread text, reply,
 * notice, 512 a request).
 */
package unnamed;

public final class PacketReader {
    private final String uin;
    private String nick;
    final int[] values = new int[128];
    private int flags;
    Node node;

    public PacketReader(String uin) {
        this.uin = uin;
        values[79] = -1;
    }

    /** 0 the uin, 1 the name: the nick, or the uin while there is none. */
    public final String get(int index) {
        return index == 0 || nick == null || nick.length() == 0 ? uin : nick;
    }

    public final String getPayload(int index) {
        return get(index);
    }

    public final int getValue(int key) {
        return values[key];
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public final void setFlag(int flag, boolean on) {
        flags = on ? flags | flag : flags & ~flag;
    }

    /** Shows the contact's changes in the contact list and its tab. */
    public final void refresh() {
        ProfileStore.getInstance().place(this);
        TabRegistry.setPending(this);
        TabRegistry.redraw(this);
    }

    public final void setNick(String nick) {
        this.nick = nick;
        TabRegistry.setTitle(uin, get(1));
        refresh();
    }
}
