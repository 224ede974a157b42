/*
 * The contact list: every contact by uin, shown in a TreeView under two groups, online and
 * offline, as PacketReader.refresh places them.
 */
package unnamed;

import java.util.Hashtable;

public final class ProfileStore {
    private static ProfileStore instance;
    final Hashtable contacts = new Hashtable();
    public final TreeView view = new TreeView();
    private final Node online;
    private final Node offline;

    private ProfileStore() {
        online = view.addChild(null, "Online");
        offline = view.addChild(null, "Offline");
        view.setExpanded(online, true);
        view.setExpanded(offline, true);
        view.pasteSource = this;
    }

    public static synchronized ProfileStore getInstance() {
        if (instance == null) {
            instance = new ProfileStore();
        }
        return instance;
    }

    public final boolean isForeground() {
        return view.isShown();
    }

    public static PacketReader find(String uin) {
        return (PacketReader) getInstance().contacts.get(uin);
    }

    /** The contact, made and listed on first use. */
    public static synchronized PacketReader get(String uin) {
        PacketReader contact = find(uin);
        if (contact == null) {
            contact = new PacketReader(uin);
            getInstance().contacts.put(uin, contact);
            contact.refresh();
        }
        return contact;
    }

    /** Moves the contact's node into the group of its status, or repaints it where it is. */
    final synchronized void place(PacketReader contact) {
        Node group = contact.getValue(79) == -1 ? offline : online;
        if (contact.node == null) {
            contact.node = new Node(contact);
        } else if (group.indexOf(contact.node) != -1) {
            view.invalidate();
            return;
        } else {
            view.removeNode(contact.node);
        }
        view.insertNode(group, contact.node, group.childCount());
    }

    /** A contact shows its name, red while unread, else green online and grey offline. */
    public static void layout(Node node, RowMetrics cons) {
        cons.node = node;
        if (node.value instanceof PacketReader) {
            PacketReader contact = (PacketReader) node.value;
            cons.text = contact.get(1);
            cons.color = contact.hasFlag(64 | 128 | 256 | 512) ? 0xC00000
                    : contact.getValue(79) == -1 ? 0x808080 : 0x008000;
        } else {
            cons.text = node.value + " (" + node.childCount() + ")";
            cons.color = 0;
        }
    }
}
