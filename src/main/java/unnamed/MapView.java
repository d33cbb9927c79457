/*
 * Shows a tile map of portal cells with a blinking selection box. loadMap gets the tile arrays and
 * labels from World, collects every cell whose overlay tile is 8 or 59 as a portal, and loads the
 * tile sheet. drawMap eases the view toward the cursor and draws only the visible tiles.
 * moveSelection jumps the cursor to the nearest portal in a direction and opens a menu built from
 * that cell's label, and onEvent passes the chosen option to World. releaseMap drops all state and
 * the singleton.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapView implements Callback {

    /**
     * The cursor is {column, row} in cells. pixelX and pixelY are the cursor times 10.
     */
    private int[] cursor = null;
    private int pixelX;
    private int pixelY;
    private Vector mapLabels = null;
    private Vector portals = null;
    private Image tileImage = null;
    /**
     * Row-major grids 64 cells wide. A tile value n of 1 or more selects sheet cell ((n - 1) % 13,
     * (n - 1) / 13), and an overlay value of 0 draws nothing.
     */
    public byte[] baseTiles = new byte[0];
    public byte[] overTiles = new byte[0];
    private final short tileWidth = 10;
    private final short tileHeight = 10;
    private final short mapColumns = 64;
    private final short tilesPerRow = 13;
    /**
     * Worked out once per instance from the screen size at construction, with one extra row and
     * column for partly shown tiles.
     */
    private final int visibleRows
        = (GameScreen.screenHeight / this.tileWidth + 1);
    private final int visibleCols
        = (GameScreen.screenWidth / this.tileHeight + 1);
    private int viewX;
    private int viewY = 0;
    private byte animFrame = 0;
    private static MapView instance;

    private MapView() {
    }

    public static MapView getInstance() {
        if (instance == null) {
            instance = new MapView();
        }

        return instance;
    }

    public void loadMap() {
        World.getInstance().fillPortalMap(this);
        if (this.overTiles == null) {
            return;
        }

        this.mapLabels = new Vector();
        World.getInstance().addPortalLabels(this.mapLabels);
        this.portals = new Vector();

        int i;
        for (i = 0; i < this.overTiles.length; ++i) {
            if (this.overTiles[i] == 8 || this.overTiles[i] == 59) {
                // A flat index becomes {index % 64, index / 64}, so index 130 is {2, 2}.
                this.portals.addElement(new int[]{i % this.mapColumns, i / this.mapColumns});
            }
        }

        // The cursor is placed on the first portal only when none is set yet, so a reload keeps
        // the current selection.
        if (this.cursor == null && this.portals.size() > 0) {
            this.moveCursorTo((int[])this.portals.elementAt(0));
        }

        try {
            this.tileImage = Image.createImage("/1.png");
        } catch (Exception e) {
        }
    }

    public void drawMap(Graphics g) {
        if (this.isNotReady()) {
            return;
        }

        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        int[] offset = this.computeViewOffset();
        int dx = offset[0] - this.viewX;
        int dy = offset[1] - this.viewY;
        // The view moves about a third of the way to its target each frame, so it eases in. The dx
        // % 3 term makes sure a gap of 1 or 2 pixels still closes.
        this.viewX += dx / 3 + dx % 3;
        this.viewY += dy / 3 + dy % 3;
        int firstRow = Math.max(this.viewY / this.tileWidth, 0);
        int firstCol = Math.max(this.viewX / this.tileHeight, 0);
        int start = firstRow * this.mapColumns + firstCol;
        // This index range also takes in cells from columns outside the view. The test below skips
        // them.
        int end = Math.min((firstRow + this.visibleRows) * this.mapColumns + firstCol + this.visibleCols, this.baseTiles.length);

        for(int i = start; i < end; ++i) {
            int row = i / this.mapColumns;
            int col = i % this.mapColumns;
            if (row >= firstRow && row <= firstRow + this.visibleRows && col >= firstCol && col <= firstCol + this.visibleCols) {
                int drawX = col * this.tileWidth - this.viewX;
                int drawY = row * this.tileHeight - this.viewY;
                g.setClip(drawX, drawY, this.tileWidth, this.tileHeight);
                // Shifting the whole sheet left and up puts one 10x10 cell in the clip. Example:
                // tile 15 picks sheet column 1, row 1, so the sheet is drawn at drawX - 10, drawY
                // - 10.
                g.drawImage(this.tileImage, drawX - (this.baseTiles[i] - 1) % this.tilesPerRow * this.tileWidth, drawY - (this.baseTiles[i] - 1) / this.tilesPerRow * this.tileHeight, 0);
                if (this.overTiles[i] != 0) {
                    g.drawImage(this.tileImage, drawX - (this.overTiles[i] - 1) % this.tilesPerRow * this.tileWidth, drawY - (this.overTiles[i] - 1) / this.tilesPerRow * this.tileHeight, 0);
                }
            }
        }

        // The box color steps through the palette one entry per frame. The 14x14 box sits 2 pixels
        // out from the 10x10 cell.
        ++this.animFrame;
        this.animFrame = (byte)(this.animFrame % GameStrings.colorPalette.length);
        g.setColor(GameStrings.colorPalette[this.animFrame]);
        g.setClip(this.pixelX - this.viewX - 5, this.pixelY - this.viewY - 5, 20, 20);
        g.drawRect(this.pixelX - this.viewX - 2, this.pixelY - this.viewY
            - 2, 14, 14);
    }

    /**
     * Only -1 to -4 are accepted. -1 searches toward smaller rows, -2 toward larger rows, -3
     * toward smaller columns and -4 toward larger columns: sign is -1 or 1 and other is the axis
     * compared. A portal whose forward step is at least its sideways offset goes in ahead. A
     * portal further to the side goes in side, which is tried only if ahead is empty.
     */
    public void moveSelection(int dir) {
        if (dir > -1 || dir < -4) {
            return;
        }

        if (this.isNotReady()) {
            return;
        }

        int sign = dir % 2 * 2 + 1;
        int axis = Math.abs((dir + 1) / 2);
        int other = (axis + 1) % 2;
        Vector ahead = new Vector();
        Vector side  = new Vector();

        for(int i = 0; i < this.portals.size(); ++i) {
            int[] cell = (int[])this.portals.elementAt(i);
            int forward = (cell[other] - this.cursor[other]) * sign;
            if (forward > 0) {
                if (forward >= Math.abs(cell[axis]
                        - this.cursor[axis])) {
                    if (!this.cursor.equals(cell)) {
                        ahead.addElement(cell);
                    }
                } else {
                    side.addElement(cell);
                }
            }
        }

        if (this.selectNearest(ahead) == -1) {
            this.selectNearest(side);
        }
    }

    /**
     * Picks the smallest Manhattan distance. On a tie, the smaller |dx - dy| wins, and an equal
     * value lets the later candidate win. On success it moves the cursor and opens the cell menu.
     * It returns the chosen index, or -1 if the list is empty.
     */
    private int selectNearest(Vector candidates) {
        int best = -1;
        int bestDist = 999;
        int bestSide = 999;

        for(int i = 0; i < candidates.size(); ++i) {
            int[] cell = (int[])candidates.elementAt(i);
            int dx = Math.abs(cell[0] - this.cursor[0]);
            int dy = Math.abs(cell[1] - this.cursor[1]);
            int dist = dx + dy;
            if (dist <= bestDist && (dist != bestDist
                    || Math.abs(dx - dy) <= bestSide)) {
                bestSide = Math.abs(dx - dy);
                bestDist = dist;
                best = i;
            }
        }

        if (best != -1) {
            this.moveCursorTo((int[])candidates.elementAt(best));
            this.enterCurrentCell();
        }

        return best;
    }

    /**
     * Centers the view on the cursor, then clamps it to the map. Example: a 640-pixel-wide map on
     * a 176 screen limits x to 0 to 464, so pixelX 630 gives 464 and pixelX 20 gives 0.
     */
    private int[] computeViewOffset() {
        int mapWidth = this.mapColumns * this.tileHeight;
        int mapHeight = this.tileWidth * (this.baseTiles.length / this.mapColumns);
        int x = Math.min(Math.max(this.pixelX - GameScreen.screenWidth
            / 2, 0), Math.max(mapWidth - GameScreen.screenWidth, 0));
        int y = Math.min(Math.max(this.pixelY - GameScreen.screenHeight
            / 2, 0), Math.max(mapHeight - GameScreen.screenHeight, 0));
        return new int[]{x, y};
    }

    /**
     * A label is split on "@" into menu options. A cell with no label closes menus instead.
     */
    private void enterCurrentCell() {
        if (this.isNotReady()) {
            return;
        }

        String label = this.findCellLabel(this.cursor[0],
            this.cursor[1]);
        if (label != null) {
            this.showCellMenu(GraphicsUtil.split(label, "@"));
        } else {
            MenuManager.getInstance().closeMenus(0);
        }
    }

    /**
     * Labels have the form x_y_text. The first match returns the third part, and entries that do
     * not parse are skipped.
     */
    private String findCellLabel(int x, int y) {
        for(int i = 0; i < this.mapLabels.size(); ++i) {
            String[] parts
                = GraphicsUtil.split((String)this.mapLabels
                    .elementAt(i), "_");

            try {
                if (Integer.parseInt(parts[0]) == x
                    && Integer.parseInt(parts[1]) == y) {
                    return parts[2];
                }
            } catch (Exception e) {
            }
        }

        return null;
    }

    private void moveCursorTo(int[] cell) {
        this.setCursor(cell[0], cell[1]);
    }

    /**
     * Creates the cursor array on first use. There is no range check against the map.
     */
    public void setCursor(int x, int y) {
        if (this.cursor == null) {
            this.cursor = new int[2];
        }

        this.cursor[0] = x;
        this.cursor[1] = y;
        this.pixelX = this.cursor[0] * this.tileWidth;
        this.pixelY = this.cursor[1] * this.tileHeight;
    }

    /**
     * Makes this view the handler of screen 98 so the menu's choice reaches onEvent.
     */
    private void showCellMenu(String[] options) {
        Scene screen = ScreenManager.findScreenById(98);
        if (screen != null)
            screen.handler = this;
        MenuManager.getInstance()
            .showChoices(0, 0, 0, options);
    }

    /**
     * A choice of the cell menu: its first entry walks to the portal, the other goes through it.
     */
    public void onEvent(int action, Widget source) {
        if (action != Dispatcher.MENU_CODE || this.isNotReady())
            return;
        // The choice is judged by comparing the selected text with label 79, not by its position.
        boolean enter = !Dispatcher.getInstance().getSelectedText(0).equals(GameStrings.actionLabels[79]);
        Dispatcher.closeAll();
        World.getInstance().goToPortal(this.cursor[0], this.cursor[1], enter);
    }

    public void onMessage(String title, String text, int type) {
    }

    public void onData(java.io.DataInputStream stream) {
    }

    public void onStatus(String message) {
    }

    /**
     * Every method that reads map state checks this first. A missing image, label list, cursor or
     * an empty portal list turns drawing and selection into no-ops.
     */
    private boolean isNotReady() {
        return this.portals == null
            || this.portals.size() == 0 || this.baseTiles == null
            || this.overTiles == null || this.tileImage == null
            || this.mapLabels == null || this.cursor == null;
    }

    /**
     * Clearing the singleton makes the next getInstance build a fresh view, with visibleRows and
     * visibleCols recomputed for the current screen.
     */
    public void releaseMap() {
        if (this.portals != null) {
            this.portals.removeAllElements();
        }

        this.portals = null;
        this.baseTiles = null;
        this.overTiles = null;
        this.tileImage = null;
        this.mapLabels = null;
        this.cursor = null;
        instance = null;
    }
}
