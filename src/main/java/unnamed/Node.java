/*
 * A node of the tree: its object, whether it is expanded, its depth as a row, and its children
 * (null until the first one).
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class Node {
    public final Object value;
    public boolean expanded;
    public int depth;
    public Vector children;

    public Node(Object value) {
        this.value = value;
    }

    public final int childCount() {
        return children == null ? 0 : children.size();
    }

    public final Node childAt(int index) {
        return (Node) children.elementAt(index);
    }

    public final int indexOf(Node node) {
        return TreeView.indexInParent(this, node);
    }

    public final void add(Node node) {
        insert(node, childCount());
    }

    public final void insert(Node node, int index) {
        if (children == null) {
            children = new Vector();
        }
        children.insertElementAt(node, index);
    }

    public final void removeAt(int index) {
        children.removeElementAt(index);
    }

    /** Adds a node for each contact of the store. */
    public final void attach(ProfileStore store) {
        for (Enumeration e = store.contacts.elements(); e.hasMoreElements();) {
            add(new Node(e.nextElement()));
        }
    }

    public final void clear() {
        children = null;
    }

    /** Expanded with children to show. */
    public final boolean isOpen() {
        return expanded && childCount() != 0;
    }
}
