/*
 * Lays text into a tab's view: a word that would pass the view's width starts a new line, and so
 * does each line end of the text.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class Painter {

    public static void appendText(ChatView view, String text, int style, int color, int item) {
        Font font = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL);
        int x = 0;
        for (int start = 0, end; start <= text.length(); start = end + 1) {
            end = start;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                end++;
            }
            String word = text.substring(start, end) + " ";
            if (x > 0 && x + font.stringWidth(word) > view.getWidth() - 4) {
                view.newLine(item);
                x = 0;
            }
            view.addText(word, font, color, item);
            x += font.stringWidth(word);
            if (end < text.length() && text.charAt(end) == '\n') {
                view.newLine(item);
                x = 0;
            }
        }
    }
}
