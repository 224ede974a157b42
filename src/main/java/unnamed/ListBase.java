/*
 * A scrolling list of rows on a Canvas. The subclass counts, lays out and paints the rows; this
 * class keeps the selection and the scroll position, moves with up and down, and on fire calls
 * onActivate, then the command listener with fireCommand. The title is drawn as the first line. The list is locked while it paints: a
 * selection made meanwhile is applied by restoreSelection afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class ListBase extends Canvas {
    private int selected = -1;
    private int top;
    private volatile boolean locked;
    private CommandListener listener;
    public Command fireCommand;

    protected ListBase(String title) {
        setTitle(title);
    }

    protected abstract int countRows();

    protected abstract void layoutRow(int rowIndex, RowMetrics cons);

    protected abstract boolean onActivate();

    protected abstract void restoreSelection();

    public final int lineHeight() {
        return Font.getDefaultFont().getHeight() + 2;
    }

    public final int selectedIndex() {
        return selected;
    }

    public final void select(int index) {
        selected = index;
        updateLayout();
        invalidate();
    }

    public final boolean isLocked() {
        return locked;
    }

    public final void invalidate() {
        repaint();
    }

    /** Keeps the selection among the rows and scrolled into view. */
    public final void updateLayout() {
        int rows = countRows(), visible = Math.max(1, getHeight() / lineHeight() - 1);
        if (selected >= rows) {
            selected = rows - 1;
        }
        if (selected >= 0 && selected < top) {
            top = selected;
        } else if (selected >= top + visible) {
            top = selected - visible + 1;
        }
    }

    public final void resetScroll() {
        top = 0;
    }

    /** The node of the selected row; the argument is the command type that asks (OK is 4). */
    public final Node findItem(int commandType) {
        RowMetrics cons = new RowMetrics();
        layoutRow(selected, cons);
        return cons.node;
    }

    /** Fills a selected row and draws the row's text at its indent. */
    protected void paintRow(Graphics g, int index, int x, int y, int cw, int w, int h) {
        RowMetrics cons = new RowMetrics();
        layoutRow(index, cons);
        if (index == selected) {
            g.setColor(0xC0D8FF);
            g.fillRect(x, y, cw, h);
        }
        g.setColor(cons.color);
        g.drawString(cons.text, x + cons.indent + 2, y + 1, Graphics.TOP | Graphics.LEFT);
    }

    protected final void paint(Graphics g) {
        int h = lineHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x404040);
        g.fillRect(0, 0, getWidth(), h);
        g.setColor(0xFFFFFF);
        g.drawString(getTitle() == null ? "" : getTitle(), 2, 1, Graphics.TOP | Graphics.LEFT);
        locked = true;
        try {
            for (int i = top, y = h, rows = countRows(); i < rows && y < getHeight(); i++, y += h) {
                paintRow(g, i, 0, y, getWidth(), y + h, h);
            }
        } finally {
            locked = false;
        }
        restoreSelection();
    }

    public void setCommandListener(CommandListener listener) {
        super.setCommandListener(listener);
        this.listener = listener;
    }

    protected final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == UP && selected > 0) {
            select(selected - 1);
        } else if (action == DOWN && selected < countRows() - 1) {
            select(selected + 1);
        } else if (action == FIRE && onActivate() && listener != null && fireCommand != null) {
            listener.commandAction(fireCommand, this);
        }
    }
}
