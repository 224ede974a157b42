/*
 * A chat tab: its title, contact (profile), entries (items) and the view that shows them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class Session {
    public final ChatView view;
    public PacketReader profile;
    public String title;
    private final Vector items = new Vector();

    public Session(String title, PacketReader profile) {
        this.title = title;
        this.profile = profile;
        this.view = new ChatView(this);
        view.setTitle(title);
        Handler.addTabCommands(view);
    }

    /** Bold for what was received. */
    public static Font style(boolean received) {
        return Font.getFont(Font.FACE_SYSTEM, received ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public final boolean isVisible() {
        return view.isShown();
    }

    public final void repaint() {
        view.repaint();
    }

    /** Selects the newest entry. */
    public final void update() {
        view.select(items.size() - 1);
    }

    public final void flush() {
        view.serviceRepaints();
    }

    public final Vector items() {
        return items;
    }

    /**
     * Writes an entry: a "[time sender]" line, bold for texts, then the text and, when there
     * is one, the detail in grey.
     */
    public final void append(String sender, String text, String detail, long time, boolean bold, boolean quiet, int color) {
        int item = items.size();
        items.addElement(new Item(time, color, !Strings.get("C1").equals(sender)));
        view.addText("[" + Bytes.formatTime(false, time) + " " + sender + "]", style(bold), 0, item);
        view.newLine(item);
        Painter.appendText(view, text, Font.STYLE_PLAIN, color == -1 ? 0 : color, item);
        view.newLine(item);
        if (detail != null && detail.length() != 0) {
            Painter.appendText(view, detail, Font.STYLE_PLAIN, 8421504, item);
            view.newLine(item);
        }
    }

    /** Shows the tab and clears the contact's unread flags. */
    public final void activate() {
        TabRegistry.current = this;
        profile.setFlag(64 | 128 | 256, false);
        profile.refresh();
        Handler.display.setCurrent(view);
        update();
    }

    /** A mode other than 0 marks the header (the contact is typing). */
    public final void setMode(int mode) {
        view.mode = mode;
        view.repaint();
    }
}
