/*
 * A tab's screen: its title and the header of the selected entry, then the lines of text, each a row of pieces
 * in their own font and color. Up and down select the entries; the selected one is shaded and
 * kept in view, the newest lines at the bottom.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChatView extends Canvas {
    private final Session session;
    final Vector lines = new Vector();
    private Vector line;
    private int selected = -1;
    int mode;

    ChatView(Session session) {
        this.session = session;
    }

    public final int selectedIndex() {
        return selected;
    }

    public final int lineCount() {
        return lines.size();
    }

    /** The color to draw a header in; dim halves it. */
    public final int formatColor(int rgb, boolean dim) {
        return dim ? rgb >> 1 & 0x7F7F7F : rgb;
    }

    /** Adds a piece to the current line; item is the entry it belongs to, -1 none. */
    public final void addText(String text, Font style, int color, int item) {
        if (line == null) {
            lines.addElement(line = new Vector());
        }
        line.addElement(new Object[] {text, style, new Integer(color), new Integer(item)});
    }

    public final void newLine(int item) {
        if (line == null) {
            addText("", Session.style(false), 0, item);
        }
        line = null;
    }

    final void select(int index) {
        selected = index;
        if (index != -1) {
            TabRegistry.updateTitle(session.profile.get(0), session.profile.get(1));
        }
        repaint();
    }

    protected final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == UP && selected > 0) {
            select(selected - 1);
        } else if (action == DOWN && selected < session.items().size() - 1) {
            select(selected + 1);
        }
    }

    protected final void paint(Graphics g) {
        int width = getWidth(), height = getHeight();
        Font font = Session.style(false);
        int top = 2 * font.getHeight() + 2;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        // the last line of the selected entry, or the last line, is drawn at the bottom
        int last = lines.size() - 1;
        while (selected != -1 && last > 0 && item((Vector) lines.elementAt(last)) > selected) {
            last--;
        }
        for (int i = last, y = height; i >= 0 && y > top; i--) {
            Vector pieces = (Vector) lines.elementAt(i);
            y -= lineHeight(pieces);
            if (item(pieces) == selected && selected != -1) {
                g.setColor(0xE0E8F0);
                g.fillRect(0, y, width, lineHeight(pieces));
            }
            for (int p = 0, x = 2; p < pieces.size(); p++) {
                Object[] piece = (Object[]) pieces.elementAt(p);
                Font style = (Font) piece[1];
                g.setFont(style);
                g.setColor(((Integer) piece[2]).intValue());
                g.drawString((String) piece[0], x, y, Graphics.TOP | Graphics.LEFT);
                x += style.stringWidth((String) piece[0]);
            }
        }
        g.setColor(0x404040);
        g.fillRect(0, 0, width, top);
        g.setColor(Notifier.headerColor);
        g.setFont(font);
        g.drawString((mode != 0 ? "* " : "") + Notifier.header, 2, top / 2, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawString(getTitle(), 2, 1, Graphics.TOP | Graphics.LEFT);
    }

    private static int item(Vector pieces) {
        return ((Integer) ((Object[]) pieces.elementAt(0))[3]).intValue();
    }

    private static int lineHeight(Vector pieces) {
        int h = 0;
        for (int p = 0; p < pieces.size(); p++) {
            h = Math.max(h, ((Font) ((Object[]) pieces.elementAt(p))[1]).getHeight());
        }
        return h;
    }
}
