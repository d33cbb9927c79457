/*
 * Shows a speech bubble whose text is wrapped once, in the constructor, to half the screen width.
 * The bubble's width is taken from the widest wrapped line and its height from the line count, and
 * paint draws each line in white. The static wrap is shared with Popup.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A speech bubble shown for duration ms: the text is wrapped to half the screen width.
 */
public class TimedPanel extends Widget {
    public int duration;
    private Vector lines;

    public TimedPanel(String text, int duration) {
        super(0, 0, 0, -1);
        this.duration = duration;
        lines = wrap(text, GameScreen.screenWidth >> 1);
        int widest = 0;
        for (int i = 0; i < lines.size(); i++) {
            widest = Math.max(widest, font.stringWidth((String) lines.elementAt(i)));
        }
        width = widest + 4;
        height = lines.size() * GameStrings.fontHeight + 2;
        setVisible(true);
    }

    /**
     * Breaks text at spaces (or inside a word longer than a line) into lines at most maxWidth
     * wide.
     */
    public static Vector wrap(String text, int maxWidth) {
        Vector result = new Vector();
        String line = "";
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            start = end + 1;
            String joined = line.length() == 0 ? word : line + " " + word;
            if (font.stringWidth(joined) <= maxWidth) {
                line = joined;
                continue;
            }
            if (line.length() > 0) {
                result.addElement(line);
            }
            // A word too wide even on its own is cut into chunks: cut shrinks from one below the
            // word's length until the prefix fits, but never below 1, so each pass shortens the
            // word; what remains starts the next line.
            while (word.length() > 1 && font.stringWidth(word) > maxWidth) {
                int cut = word.length() - 1;
                while (cut > 1 && font.stringWidth(word.substring(0, cut)) > maxWidth) {
                    cut--;
                }
                result.addElement(word.substring(0, cut));
                word = word.substring(cut);
            }
            line = word;
        }
        // An empty text still gives one empty line, so callers always get at least one row.
        if (line.length() > 0 || result.size() == 0) {
            result.addElement(line);
        }
        return result;
    }

    public void paint(Graphics g) {
        for (int i = 0; i < lines.size(); i++) {
            GraphicsUtil.drawText(g, (String) lines.elementAt(i), x + 2, y + 1 + i * GameStrings.fontHeight, 16777215);
        }
    }
}
