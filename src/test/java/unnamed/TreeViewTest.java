/*
 * The TreeView control's public calls, and the selection kept across edits.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests TreeView against a fixed tree that is rebuilt before each test, with App started once for
 * the whole class. The tests check which nodes count as rows and how far a row is indented. They
 * also check that selecting a hidden node expands its ancestors and that edits keep the focused
 * node. The last test checks that attaching fills a node from the profile store and that reloading
 * empties the tree.
 */
public class TreeViewTest {
    private TreeView tree;
    private Node a;
    private Node b;
    private Node c;
    private Node d;

    @BeforeClass
    public static void start() throws Exception {
        App.start();
    }

    /** a > b > c, and d, all collapsed. */
    @Before
    public void build() {
        tree = new TreeView();
        a = tree.addChild(null, "a");
        b = tree.addChild(a, "b");
        c = tree.addChild(b, "c");
        d = tree.addChild(null, "d");
    }

    @Test
    public void onlyChildrenOfExpandedNodesAreRowsIndentedByDepth() {
        // With everything collapsed only the top-level a and d are rows; expanding a adds b but
        // not c, because b stays collapsed.
        assertEquals(2, tree.countRows());
        tree.setExpanded(a, true);
        assertEquals(3, tree.countRows());
        RowMetrics row = new RowMetrics();
        tree.layoutRow(1, row);
        assertEquals("b (1)", row.text);
        // b is at depth 1, so its indent is one levelIndent plus three quarters of a line height.
        assertEquals(tree.levelIndent + 3 * tree.lineHeight() / 4, row.indent);
        tree.setExpanded(a, false);
        assertEquals(2, tree.countRows());
    }

    @Test
    public void selectingAHiddenNodeExpandsItsAncestors() {
        tree.setSelectedNode(c);
        assertTrue(a.expanded && b.expanded);
        // Rows are now a, b, c, d, so c sits at index 2.
        assertEquals(2, tree.selectedIndex());
        assertSame(c, tree.getFocusedNode());
        assertTrue(tree.onActivate());
        assertSame(c, tree.getFocusedNode());
    }

    @Test
    public void editsKeepTheSelectedNode() {
        tree.setSelectedNode(d);
        // The new node shifts d's row down, yet focus must stay on d.
        tree.insertNode(null, new Node("first"), 0);
        assertSame(d, tree.getFocusedNode());
        tree.setExpanded(a, true);
        tree.setSelectedNode(d);
        assertTrue(tree.removeNode(b));
        // c went out with its parent b, so removing it again gives false.
        assertFalse(tree.removeNode(c));
        assertSame(d, tree.getFocusedNode());
        assertEquals(-1, a.indexOf(b));
        // Index 0 at the top level is the node "first" inserted above.
        tree.removeChildAt(null, 0);
        assertSame(d, tree.getFocusedNode());
        assertEquals(-1, TreeView.indexInParent(d, a));
    }

    @Test
    public void attachAddsTheContactsAndReloadEmptiesTheTree() {
        tree.pasteSource = ProfileStore.getInstance();
        ProfileStore.get("attached");
        tree.setExpanded(d, true);
        tree.attachNode(d);
        assertEquals(ProfileStore.getInstance().contacts.size(), d.childCount());
        // d is expanded first, so its attached children count as rows after the two top-level rows
        // a and d.
        assertEquals(2 + d.childCount(), tree.countRows());
        tree.reload();
        assertEquals(0, tree.countRows());
        assertEquals(0, tree.root.childCount());
    }
}
