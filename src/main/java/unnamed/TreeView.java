/*
 * Shows a Node hierarchy as a flat list on top of ListBase. Visible nodes are listed depth-first,
 * including children only of open nodes, and each row records its depth for indentation. Mutators
 * set dirty and invalidate; ensureRows rebuilds the list lazily before counting, layout or
 * painting. Structural edits capture the focused node first and reselect it afterwards. While
 * ListBase is locked, the selection waits in pendingSelection until restoreSelection applies it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TreeView extends ListBase {

   /**
    * The root is never a row itself; its children sit at depth 0.
    */
   public Node root = new Node(null);

   private Vector rows;
   private boolean dirty = false;

   /**
    * The number of pixels each depth level indents a row.
    */
   public int levelIndent = 6;
   public boolean showHandles = true;

   // when set, activating a branch toggles it instead of selecting
   private boolean suspended = true;

   /**
    * Three quarters of this width is reserved beside rows that have children, for the expand
    * handle.
    */
   private int indentWidth;

   public ProfileStore pasteSource;
   /**
    * The node to reselect after an edit, or after the list unlocks.
    */
   private Node pendingSelection;

   public TreeView() {
      super(null);
      this.root.expanded = true;
      this.indentWidth = lineHeight();
      this.pendingSelection = null;
      this.suspended = false;
   }   
   
   /**
    * Requires rows to be built; callers run ensureRows first.
    */
   private Node nodeAt(int index) {
      return (Node) this.rows.elementAt(index);
   }

   private void ensureRows() {
      if (this.dirty || this.rows == null) {
         this.rebuildRows();
      }
   }

   /**
    * Does not rebuild rows, so rows must already exist; returns null when the selection is out of
    * range.
    */
   public final Node getFocusedNode() {
      if (selectedIndex() >= 0 &&
         selectedIndex() < this.rows.size()) {
         return nodeAt(selectedIndex());
      } 

      return null;  
   }    

   /**
    * When the node is not a visible row, it expands every ancestor, rebuilds and calls itself once
    * more; a node outside the tree changes nothing.
    */
   public final void setSelectedNode(Node node) {
      if (isLocked()) {
         // applied later, see applySelection()
         this.pendingSelection = node;
         return;
      } 

      this.ensureRows();
      if (getFocusedNode() == node) return;

      for (int i = 0, iA = this.rows.size(); i < iA; i++) {
         if (nodeAt(i) == node) {
            select(i);
            return;
         }
      }

      // the node is hidden: expand its ancestors, then select it
      Vector ancestors = new Vector();
      this.collectAncestors(ancestors, this.root, node);
      int count = ancestors.size();

      if (count != 0) {
         for (int i = 0; i < count; i++) {
            ((Node) ancestors.elementAt(i)).expanded = true;
         }

         this.rebuildRows();
         // The rebuilt rows now contain the node, so this recursive call selects it from the row
         // search.
         setSelectedNode(node);
         this.dirty = true;
         this.invalidate();
      }
   }

   // collects the ancestors of target below parent, nearest first
   private boolean collectAncestors(Vector ancestors,
      Node parent, Node target) {

      // Searches depth-first and adds each enclosing child on the way back. For root>A>B>C with
      // target C, ancestors ends as [B, A]; the root itself is never added.
      final int count = parent.childCount();
      Node child;

      for (int i = 0; i < count; i++) {

         if ((child = parent.childAt(
            i)) == target) {
            return true;
         } else if (
            collectAncestors(
               ancestors, child, target)) {
            ancestors.addElement(child);
            return true;
         }
      }

      return false;
   }

   /**
    * Returns false when nothing is focused. In suspended mode it only toggles a branch and returns
    * false; otherwise it selects the node from findItem(4) and returns true.
    */
   protected final boolean onActivate() {

      final Node node;
      if ((node = getFocusedNode()) == null) {
         return false;
      } else if (this.suspended) {

         if (node.childCount() != 0) {
            node.expanded = !node.expanded;
            this.rebuildRows();
            this.invalidate();
         }

         return false;
      }

      setSelectedNode(findItem(4));
      return true;
   }

   protected final int countRows() {
      this.ensureRows();
      return this.rows.size();
   }

   /**
    * Clears dirty first, reuses the Vector and adds the root's children at depth 0, then updates
    * the layout for the new row count.
    */
   private void rebuildRows() {
      this.dirty = false;

      if (this.rows == null) {
         this.rows = new Vector();
      }

      this.rows.removeAllElements();

      int count = this.root.childCount();

      for (int i = 0; i < count; i++) {
         this.addRow(this.root.childAt(i), 0);
      }

      this.updateLayout();
   }

   /**
    * Adds rows in preorder, so a node's open subtree follows it directly, each level one deeper.
    */
   private void addRow(Node node, int indent) {

      this.rows.addElement(node);
      node.depth = indent;

      if (node.isOpen()) {
         int count = node.childCount();
         for (int i = 0; i < count; i++) {
            this.addRow(node.childAt(i), indent + 1);
         }
      }
   }

   /**
    * For example, depth 2 with levelIndent 6 gives an indent of 12, plus 9 when indentWidth is 12
    * and the node has children.
    */
   protected final void layoutRow(
      int rowIndex, RowMetrics cons) {

      this.ensureRows();
      final Node node = this.nodeAt(
         rowIndex);

      ProfileStore.layout(node, cons);
      cons.indent = node.depth * this.levelIndent;

      // leave room for the expand handle
      if (showHandles &&
         node.childCount() != 0) {

         cons.indent += 3 * indentWidth / 4;
      }
   }

   // indent is by levels (depth * levelIndent)
   protected final void paintRow(Graphics g,
      int index, int x, int y, int cw, int w, int h) {

      this.ensureRows();
      super.paintRow(g, index, x, y, cw, w, h);

      if (showHandles) {

         final Node node;
         node = this.nodeAt(index);

         x += (node.depth * this.levelIndent);
         // handle size: two thirds of the row, at least 7
         int side = w - y;
         // side starts as twice (w - y). For example, w - y = 15 gives 30 / 3 = 10, made odd to 9,
         // while w - y = 9 gives 6, which is raised to 7.
         if ((side <<= 1) / 3 < 7) {
            side = 7;
         } else {
            side /= 3;
         }

         // make it odd so the handle has a centre line
         if (side % 2 == 0) {
            side -= 1;
         }

         if (node.childCount() != 0) {

            // cw is reused as the handle's top edge, which centres it between y and w.
            cw = (y + w - side) / 2;
            final int c = g.getColor();

            g.setColor(0x808080);

            g.drawRect(x, cw, side - 1, side - 1);
            final int ox = (x + side / 2), oy = (cw + side / 2);
            // horizontal bar of the handle
            g.drawLine(x + 2, oy, x + side - 3, oy);

            // vertical bar turns it into a plus while collapsed
            if (!node.isOpen()) {
               g.drawLine(ox, cw + 2, ox, cw + side - 3);
            }

            // Restores the caller's color so the following rows draw unchanged.
            g.setColor(c);
         }
      }
   }

   /**
    * A null parent means the root; the new node is returned so callers can nest more nodes under
    * it.
    */
   public final Node addChild(Node node, Object object) {

      if (node == null) {
         node = this.root;
      }

      final Node child = new Node(object);

      node.add(child);

      this.dirty = true;
      this.invalidate();
      return child;
   }

   // returns the parent of target below parent, or null
   private Node findParent(Node parent,
      Node target) {

      // Checks the direct children first and then recurses; it returns the first parent found, and
      // null when the target is absent or is the root.
      if (parent.indexOf(target) != - 1) {
         return parent;
      } else {
         Node result;
         final int count = parent.childCount();

         for (int i = 0; i < count; i++) {
            if ((result = this.findParent(parent.childAt(
               i), target)) != null) {
               return result;
            }
         }
      }

      return null;
   }

   /**
    * Returns false when the node is not in the tree; otherwise it removes the node with its
    * subtree and restores the captured selection.
    */
   public final boolean removeNode(Node node) {

      this.captureSelection();
      int index;

      Node parent = null;
      if ((parent = this.findParent(this.root, node)) == null) {
         return false;
      } else if ((index = parent.indexOf(node)) == - 1) {
         return false;
      }

      parent.removeAt(index);
      this.updateLayout();
      this.dirty = true;

      this.invalidate();
      this.applySelection();

      return true;
   }

   /**
    * Attaches pasteSource under the parent; rows need rebuilding only when the parent is open,
    * because a closed parent's children are not rows.
    */
   public final void attachNode(Node parent) {

      this.captureSelection();

      if (parent == null) {
         parent = this.root;
      }

      parent.attach(this.pasteSource);

      if (parent.isOpen()) {
         this.dirty = true;
         this.invalidate();
      }

      this.applySelection();
   }

   public final void insertNode(Node node, Node child, int position) {

      if (node == null) {
         node = this.root;
      }

      this.captureSelection();
      node.insert(child, position);

      if (node.isOpen()) {
         this.dirty = true;
         this.invalidate();
      }

      this.applySelection();
   }

   public final void removeChildAt(Node parent, int index) {

      if (parent == null) {
         parent = this.root;
      }

      this.captureSelection();
      // The index must be valid for the parent's child Vector, or the removal throws.
      parent.children.removeElementAt(index);

      if (parent.isOpen()) {
         this.dirty = true;
         this.invalidate();
      }

      this.applySelection();
   }

   public static int indexInParent(Node parent,
      Node node) {

      // A node that never had children has a null Vector, which gives -1 instead of an exception.
      if (parent.children == null)
         return - 1;
      return parent.children.indexOf(
         node);
   }

   public final void setExpanded(Node node, boolean expanded) {

      // No change means no rebuild or repaint.
      if (node.expanded == expanded) {
         return;
      }

      node.expanded = expanded;

      this.dirty = true;
      this.invalidate();
   }

   /**
    * Empties the tree, rebuilds the now empty rows and scrolls back to the top.
    */
   public final void reload() {

      this.root.clear();
      this.rebuildRows();

      this.updateLayout();
      this.resetScroll();
      this.invalidate();
   }

   private void captureSelection() {
      this.pendingSelection = this.getFocusedNode();
   }

   protected final void restoreSelection() {
      this.applySelection();
   }

   /**
    * While locked, pendingSelection is kept for restoreSelection; otherwise it is applied and then
    * cleared.
    */
   private void applySelection() {
      if (isLocked()) {
         return;
      } else {
         this.setSelectedNode(this.pendingSelection);
         this.pendingSelection = null;
      }
   }
}
