package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The overlay over all screens: the labels of the two soft keys at the bottom, hidden while a
 * toast (screen 50) is up, and the header line under the minimap (cachedPath, the route being
 * walked). trashList and trashExtra hold the discarded entries that Resources lists.
 */
public class Hud2 {
    private static Hud2 instance;
    public static Vector trashList;
    public static Vector trashExtra;
    public boolean visible = true;
    public String cachedPath;
    private String leftLabel = "";
    private String rightLabel = "";

    public static Hud2 getInstance() {
        if (instance == null) {
            instance = new Hud2();
        }
        return instance;
    }

    /**
     * Runs each frame before the top screen takes its keys. The game screen draws its own bar,
     * and a toast hides the overlay until it closes.
     */
    public void refresh() {
        // Shows the overlay again once no toast is open. Nothing here hides it.
        if (!visible && ScreenManager.findScreenById(50) == null) {
            visible = true;
        }
        int top = ScreenManager.getTopScreenType();
        // Screen types 3 and 0 get no labels. Type 2 keeps only the left label.
        if (top == 3 || top == 0) {
            leftLabel = "";
            rightLabel = "";
        } else {
            leftLabel = GameStrings.actionLabels[6];
            rightLabel = top == 2 ? "" : GameStrings.actionLabels[1];
        }
    }

    public void paint(Graphics g) {
        if (!visible) {
            return;
        }
        GraphicsUtil.resetClip(g);
        // The labels sit one pixel above a line of text at the bottom edge.
        int y = GameScreen.screenHeight - GameStrings.fontHeight - 1;
        if (leftLabel.length() > 0) {
            GraphicsUtil.drawShadowText(g, leftLabel, 2, y, 16777215, 0);
        }
        if (rightLabel.length() > 0) {
            // Right-aligned with a 2-pixel margin.
            GraphicsUtil.drawShadowText(g, rightLabel, GameScreen.screenWidth - 2
                    - GameStrings.baseFont.stringWidth(rightLabel), y, 16777215, 0);
        }
    }

    /**
     * Draws the header line at y across width; returns the y below it, or -1 when there is none.
     */
    public int draw(Graphics g, int width, int y) {
        if (cachedPath == null || cachedPath.length() == 0) {
            return -1;
        }
        GraphicsUtil.drawTiledBar(g, 0, y, width, GameStrings.fontHeight, width, 0);
        GraphicsUtil.drawShadowText(g, cachedPath, (width - GameStrings.baseFont.stringWidth(cachedPath)) >> 1, y,
                GameStrings.colorPalette[6], 0);
        // Resets the clip so that later drawing is not cut to the bar.
        GraphicsUtil.resetClip(g);
        return y + GameStrings.fontHeight;
    }

    public void reset() {
        cachedPath = null;
        trashList = null;
        trashExtra = null;
        visible = true;
    }
}
