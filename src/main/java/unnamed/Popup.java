/*
 * Draws a notice box whose text is wrapped once, on construction, to the screen width less 24;
 * paint sizes a panel from the wrapped line count and centres it vertically.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A notice box with a title and wrapped text, centred above the load bar.
 */
public class Popup {
    public String title;
    private Vector lines;

    public Popup(String title, String text) {
        this.title = title;
        lines = TimedPanel.wrap(text, GameScreen.screenWidth - 24);
    }

    public void paint(Graphics g) {
        int lineHeight = GameStrings.fontHeight;
        int w = GameScreen.screenWidth - 8;
        int titleHeight = title != null && title.length() > 0 ? 24 : 0;
        int h = titleHeight + lines.size() * lineHeight + 12;
        int x = 4;
        // Centres the box in the height above the bottom 20 pixels, e.g. screen 320 and box 100
        // gives (320 - 20 - 100) >> 1 = 100.
        int y = (GameScreen.screenHeight - 20 - h) >> 1;
        GraphicsUtil.resetClip(g);
        GraphicsUtil.drawPanel(g, x, y, w, h, false);
        GraphicsUtil.drawTitleBar(g, title, x, y, w, 0, 0);
        for (int i = 0; i < lines.size(); i++) {
            GraphicsUtil.drawText(g, (String) lines.elementAt(i), x + 8, y + titleHeight + 6 + i * lineHeight, 16777215);
        }
    }
}
