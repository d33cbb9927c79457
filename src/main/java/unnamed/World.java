package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The map and the camera. The base tiles are drawn into ScrollingTileLayer's wrapping buffer; the
 * map objects (Tile) and the entities in view are drawn over it in depth order.
 */
public class World extends ScrollingTileLayer {
    /**
     * One instance holds the current map; load swaps its contents in place.
     */
    private static World instance;

    /**
     * Bytes, so tile sizes stay within 1..127; every pixel conversion in this class uses them.
     */
    public static byte tileWidth = 16;
    public static byte tileHeight = 16;
    // The map's packed frame sheet, its image index and its images: Allocation reads them once and
    // releases them.
    public static byte[] frameData;
    public static byte[] imageData;
    public static byte[] pngBuffer;
    // 0 until the buffer holds the current map; clearing the caches sets it back to 0.
    public static int loadState;
    public static boolean showAllNames;

    public int currentTile;
    public String mapName = "";
    public byte mapWidth;
    public byte mapHeight;
    // Bit 0x1 forbids fighting other players.
    public int worldFlags;
    // One bit a tile, row-major: bit i % 8 of byte i / 8.
    public byte[] collisionFlags = new byte[0];
    public byte[] mirrorFlags = new byte[0];
    private short[] tiles = new short[0];
    private byte[] elevation = new byte[0];
    private Vector objects = new Vector();
    // Each portal: column, row, the map it leads to and the column, row to walk to there.
    private int[][] portals = new int[0][];
    private String[] portalNames = new String[0];
    public Vector visibleList = new Vector();
    // The goal of the player's path, drawn on the ground while he walks there.
    private SpriteLayer marker;
    public int viewX;
    public int viewY;
    // Non-zero redraws the whole buffer on every scroll instead of only the exposed strips.
    public int scrollMode;
    /**
     * Set by requestRedraw; when false, paintArea paints only the strips that scrolled into the
     * buffer.
     */
    private boolean redrawAll;
    private int fromX;
    private int fromY;
    /**
     * The map position saved by the last requestRedraw; the next call hands it on to fromX, fromY.
     */
    private int heldX;
    private int heldY;

    private World() {
        super(GameScreen.screenWidth, GameScreen.screenHeight, 32, 32);
    }

    public static World getInstance() {
        if (instance == null) {
            instance = new World();
        }
        return instance;
    }

    /**
     * Reads a map message: int map id, UTF name, byte width and byte height in tiles, int flags,
     * width * height shorts (the base frame of each tile, -1 for none), the collision bits and the
     * mirror bits ((width * height + 7) / 8 bytes each), width * height elevation bytes, a short
     * object count with short frame, byte column, byte row each, three blocks of int length
     * plus bytes (length 0 keeps the current sheet): the packed frame sheet, its image index and
     * its images, and a byte portal count with byte column, byte row, int target map, byte column,
     * byte row (where to walk on the target map) and UTF target map name each.
     */
    public synchronized void load(DataInputStream in) throws IOException {
        // Everything is read into locals before the map's fields are assigned. A stream that ends
        // early throws and leaves the old map in place, apart from the three blocks.
        int id = in.readInt();
        String name = in.readUTF();
        // Signed bytes, so a map is at most 127 tiles a side.
        byte w = in.readByte();
        byte h = in.readByte();
        int flags = in.readInt();
        // A 20 by 15 map gives 300 tiles, so each bit layer is (300 + 7) / 8 = 38 bytes.
        int tileCount = w * h;
        short[] frames = new short[tileCount];
        for (int i = 0; i < tileCount; i++)
            frames[i] = in.readShort();
        byte[] collision = new byte[(tileCount + 7) / 8];
        in.readFully(collision);
        byte[] mirror = new byte[collision.length];
        in.readFully(mirror);
        byte[] heights = new byte[tileCount];
        in.readFully(heights);
        Vector list = new Vector();
        // A zero or negative count reads no objects.
        for (int i = in.readShort(); i > 0; i--) {
            Tile tile = new Tile();
            tile.tileData = in.readShort();
            tile.tileCol = in.readByte();
            tile.tileRow = in.readByte();
            list.addElement(tile);
        }
        frameData = readBlock(in);
        imageData = readBlock(in);
        pngBuffer = readBlock(in);
        // The count is a signed byte, so a map has at most 127 portals.
        int[][] gates = new int[in.readByte()][];
        String[] gateNames = new String[gates.length];
        for (int i = 0; i < gates.length; i++) {
            gates[i] = new int[] {in.readByte(), in.readByte(), in.readInt(), in.readByte(), in.readByte()};
            gateNames[i] = in.readUTF();
        }
        if (Resources.creatureList != null)
            Resources.resetState(false);
        // The minimap draws while there are markers; the first is the player's (refreshPosition).
        if (Resources.markers.size() == 0)
            Resources.markers.addElement(new Value[] {new IntValue(0), new IntValue(0), new IntValue(0), new IntValue(-1)});
        // Runs after the three blocks are stored in the static fields it reads.
        Allocation.loadFrameData();

        currentTile = id;
        mapName = name;
        mapWidth = w;
        mapHeight = h;
        worldFlags = flags;
        tiles = frames;
        collisionFlags = collision;
        mirrorFlags = mirror;
        elevation = heights;
        objects = list;
        portals = gates;
        portalNames = gateNames;
        // Never smaller than the buffer. A 20-tile map is 320 pixels wide; if the buffer is wider,
        // the buffer width is used.
        levelWidth = Math.max(w * tileWidth, bufferWidth);
        levelHeight = Math.max(h * tileHeight, bufferHeight);
        if (tileCount > 0)
            GraphicsUtil.createBitmapImage(collision, w, h, 0);
        visibleList.removeAllElements();
        // The next paint then passes true to scrollTo, so the buffer is rebuilt for the new map.
        loadState = 0;
    }

    /**
     * A zero or negative length reads no bytes and yields null.
     */
    private static byte[] readBlock(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length <= 0)
            return null;
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    /**
     * Synchronized with load, so a frame never mixes the fields of two maps.
     */
    public synchronized void paint(Graphics g) {
        scrollTo(viewX, viewY, loadState == 0);
        loadState = 1;
        offsetX = viewX;
        offsetY = viewY;
        paint(g, 0, 0);
        // paintPart leaves the clip on the last strip it drew; without this reset the marker and
        // sprites would be cut to that strip.
        g.setClip(0, 0, viewWidth, viewHeight);
        paintMarker(g);
        // Rebuilt every frame. Objects use a two-tile margin here; entities were already filtered
        // by updateEntity with a one-tile margin.
        Vector list = new Vector();
        for (int i = 0; i < objects.size(); i++) {
            Tile tile = (Tile) objects.elementAt(i);
            if (isInView(tile.tileCol, tile.tileRow, 2, 2))
                insert(list, tile);
        }
        for (int i = 0; i < visibleList.size(); i++)
            insert(list, (Sprite2) visibleList.elementAt(i));
        for (int i = 0; i < list.size(); i++)
            ((Sprite2) list.elementAt(i)).paint(g);
    }

    private void paintMarker(Graphics g) {
        Castle player = Resources.player;
        if (player == null || player.path == null || player.path.size() == 0)
            return;
        GameEvent goal = (GameEvent) player.path.lastElement();
        // The marker is rebuilt only when the goal tile changes, so its animation restarts only
        // for a new goal.
        if (marker == null || marker.tileCol != goal.x || marker.tileRow != goal.y) {
            marker = new SpriteLayer();
            marker.tileCol = (byte) goal.x;
            marker.tileRow = (byte) goal.y;
            SpriteLayer.sprite.start(999000);
        }
        marker.paint(g);
    }

    /**
     * Linear insertion: the sprite goes before the first element it is not behind. Each frame
     * costs O(n²) over the objects in view.
     */
    private static void insert(Vector list, Sprite2 sprite) {
        int i = 0;
        while (i < list.size() && sprite.isBehind((Sprite2) list.elementAt(i)))
            i++;
        list.insertElementAt(sprite, i);
    }

    /**
     * fromX, fromY become the position saved by the previous call, not the current one. The
     * exposed strips are measured against that earlier redraw.
     */
    public void requestRedraw(boolean force, int mode) {
        redrawAll = force || mode != 0;
        fromX = heldX;
        fromY = heldY;
        heldX = mapX;
        heldY = mapY;
    }

    protected void drawSegment(Graphics graphics, int region, int sx, int sy, int width, int height,
            int tileOffsetX, int tileOffsetY, int zLayer, boolean clipEdges, int worldOffsetX, int worldOffsetY,
            int offsetToLevelX, int offsetToLevelY) {
        // Split at the buffer's wrap origin, so that each part holds one run of world pixels.
        int[] xs = {sx, Math.max(sx, Math.min(mapX % bufferWidth, sx + width)), sx + width};
        int[] ys = {sy, Math.max(sy, Math.min(mapY % bufferHeight, sy + height)), sy + height};
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 2; j++)
                paintArea(graphics, xs[i], ys[j], xs[i + 1] - xs[i], ys[j + 1] - ys[j]);
    }

    private void paintArea(Graphics g, int bx, int by, int w, int h) {
        // Maps a buffer x to its world x in mapX .. mapX + bufferWidth. Adding bufferWidth keeps
        // Java's % from going negative. With mapX 250, buffer 240, bx 0: 250 + (0 - 10 + 240) %
        // 240 = 480.
        int wx = mapX + (bx - mapX % bufferWidth + bufferWidth) % bufferWidth;
        int wy = mapY + (by - mapY % bufferHeight + bufferHeight) % bufferHeight;
        if (redrawAll) {
            paintPart(g, bx - wx, by - wy, wx, wy, wx + w, wy + h);
            return;
        }
        // Only the columns and the rows that came into the window since the last redraw.
        int x0 = mapX > fromX ? Math.max(fromX + bufferWidth, mapX) : mapX;
        int x1 = mapX > fromX ? mapX + bufferWidth : Math.min(fromX, mapX + bufferWidth);
        int y0 = mapY > fromY ? Math.max(fromY + bufferHeight, mapY) : mapY;
        int y1 = mapY > fromY ? mapY + bufferHeight : Math.min(fromY, mapY + bufferHeight);
        // The column strip and the row strip are painted separately, so the corner where they meet
        // is drawn twice.
        paintPart(g, bx - wx, by - wy, Math.max(x0, wx), wy, Math.min(x1, wx + w), wy + h);
        paintPart(g, bx - wx, by - wy, wx, Math.max(y0, wy), wx + w, Math.min(y1, wy + h));
    }

    // Paints the world pixels x0..x1, y0..y1 at their buffer place, shifted by dx, dy.
    private void paintPart(Graphics g, int dx, int dy, int x0, int y0, int x1, int y1) {
        if (x0 >= x1 || y0 >= y1)
            return;
        g.setClip(x0 + dx, y0 + dy, x1 - x0, y1 - y0);
        // This fill shows where the window runs past the map's last row or column, since the loops
        // stop at mapWidth and mapHeight.
        g.setColor(0x596673);
        g.fillRect(x0 + dx, y0 + dy, x1 - x0, y1 - y0);
        // Starting at y0 / tileHeight also takes in a tile that begins above y0; the clip trims
        // it.
        for (int row = y0 / tileHeight; row * tileHeight < y1 && row < mapHeight; row++) {
            for (int col = x0 / tileWidth; col * tileWidth < x1 && col < mapWidth; col++) {
                int i = col + row * mapWidth;
                int x = col * tileWidth + dx;
                int y = row * tileHeight + dy;
                if (Allocation.frames != null && tiles[i] >= 0) {
                    // Frames other than water and blocked ones hang from the tile's bottom centre.
                    if ((Allocation.getFrameFlags(tiles[i]) & (Tile.FLAG_WATER | Tile.FLAG_BLOCKED)) == 0) {
                        x += tileWidth >> 1;
                        y += tileHeight;
                    }
                    Allocation.drawFrame(g, tiles[i], x, y, isSet(mirrorFlags, i) ? Tile.FLIP_X : 0);
                } else {
                    // Without a frame sheet the ground and the walls are plain colours.
                    g.setColor(isSet(collisionFlags, i) ? 0x404040 : 0x6b8e3a);
                    g.fillRect(x, y, tileWidth, tileHeight);
                }
            }
        }
    }

    /**
     * i must lie below bits.length * 8. Callers bound it by mapWidth * mapHeight.
     */
    private static boolean isSet(byte[] bits, int i) {
        return (bits[i / 8] & Tile.BIT_TABLE[i % 8]) != 0;
    }

    /**
     * Moves the camera so that the pixel point x, y is in the middle of the view, kept inside the
     * map; only when follow is set, so that others' moves do not drag it.
     */
    public void centerOn(int x, int y, boolean follow) {
        // Without follow the camera is left where it is.
        if (!follow)
            return;
        // The max with 0 comes last, so a map narrower than the view is pinned to 0. Example:
        // 320-pixel map, 240-pixel view, x 300: min(180, 80) = 80.
        int vx = Math.max(0, Math.min(x - (viewWidth >> 1), mapWidth * tileWidth - viewWidth));
        int vy = Math.max(0, Math.min(y - (viewHeight >> 1), mapHeight * tileHeight - viewHeight));
        // Visibility is rechecked only when the camera crosses a tile boundary, not on every pixel
        // step.
        boolean moved = vx / tileWidth != viewX / tileWidth || vy / tileHeight != viewY / tileHeight;
        viewX = vx;
        viewY = vy;
        if (moved) {
            Castle player = Resources.player;
            if (player != null) {
                updateEntity(player, false);
                updateEntity(player.getLinkedUnit(), false);
            }
            refreshAll(Resources.creatureList);
            refreshAll(Resources.unitList);
        }
    }

    private void refreshAll(Vector list) {
        // A null list is skipped.
        for (int i = 0; list != null && i < list.size(); i++) {
            Entity entity = (Entity) list.elementAt(i);
            updateEntity(entity, false);
            if (entity instanceof Unit)
                updateEntity(((Unit) entity).getLinkedUnit(), false);
        }
    }

    /**
     * Puts the entity in the scene (visibleList) when it is visible and near the view, and takes it
     * out otherwise or when remove is set.
     */
    public void updateEntity(Entity entity, boolean remove) {
        if (entity == null)
            return;
        // A second add is refused, so each entity is in visibleList at most once.
        if (!remove && entity.isVisible() && isInView(entity.tileCol, entity.tileRow, 1, 1)) {
            if (!visibleList.contains(entity))
                visibleList.addElement(entity);
        } else {
            visibleList.removeElement(entity);
        }
    }

    /**
     * True when the tile, widened by the margins in tiles, overlaps the view.
     */
    public boolean isInView(int col, int row, int marginX, int marginY) {
        // x is the tile's left edge, so the left bound allows one extra tile. With margin 1 and
        // 16-pixel tiles, x may range from -32 up to viewWidth + 16, exclusive.
        int x = col * tileWidth - viewX;
        int y = row * tileHeight - viewY;
        return x >= -(marginX + 1) * tileWidth && x < viewWidth + marginX * tileWidth
                && y >= -(marginY + 1) * tileHeight && y < viewHeight + marginY * tileHeight;
    }

    /**
     * Tiles outside the map are blocked. The map carries one collision layer for every move type.
     */
    public boolean isBlocked(int layer, int x, int y) {
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight)
            return true;
        return isSet(collisionFlags, x + y * mapWidth);
    }

    /**
     * Outside the map the height is 0.
     */
    public int getTileHeight(int col, int row) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight)
            return 0;
        return elevation[col + row * mapWidth];
    }

    /**
     * The tile's top-left pixel.
     */
    public GameEvent getCellPoint(int col, int row) {
        return new GameEvent(col * tileWidth, row * tileHeight);
    }

    /**
     * The pixel point where an entity stands on the tile: its middle.
     */
    public GameEvent getCellCenter(int col, int row) {
        return new GameEvent(col * tileWidth + (tileWidth >> 1), row * tileHeight + (tileHeight >> 1));
    }

    public int toScreenX(int x) {
        return x - viewX;
    }

    public int toScreenY(int y) {
        return y - viewY;
    }

    /**
     * A square test, not a circle: with range 1 the diagonal neighbours count as in range.
     */
    public static boolean isInRange(int x, int y, int targetX, int targetY, int range) {
        return Math.abs(x - targetX) <= range && Math.abs(y - targetY) <= range;
    }

    public static boolean canReach(Entity target, Entity source, int range) {
        return target != null && source != null
                && isInRange(source.tileCol, source.tileRow, target.tileCol, target.tileRow, range);
    }

    /**
     * The player interacts with the entity at once when it is within reach; otherwise action 1
     * walks him there along a path and interacts on arrival.
     */
    public static void dispatch(Entity target, Value[] args) {
        Castle player = Resources.player;
        if (player == null || target == null)
            return;
        if (canReach(target, player, player.getMoveRange()))
            Dispatcher.getInstance().dispatch(target);
        else
            player.setAction(1, target, args);
    }

    /**
     * Selects the being in the scene nearest to the player (the ring, the target bar and the
     * being menus follow it); false when none is there.
     */
    public boolean selectNearest() {
        Castle player = Resources.player;
        Entity best = null;
        // Manhattan distance. On a tie the earlier entry in visibleList wins. With no player
        // nothing is selected and false is returned.
        for (int i = 0; player != null && i < visibleList.size(); i++) {
            Entity entity = (Entity) visibleList.elementAt(i);
            if (entity != player && (best == null || distance(entity, player) < distance(best, player)))
                best = entity;
        }
        if (best == null)
            return false;
        Resources.selected = best;
        Entity.setSelected(best);
        return true;
    }

    private static int distance(Entity a, Entity b) {
        return Math.abs(a.tileCol - b.tileCol) + Math.abs(a.tileRow - b.tileRow);
    }

    /**
     * Uses a skill or item row on the player himself, as the automatic potions do.
     */
    public static void applyToSlot(Castle castle, Value[] row) {
        // When performMove returns true the row is not executed here and no move event is sent.
        if (!castle.canAfford(row, !GameLogic.autoUsing) || GameLogic.performMove(castle, castle, row))
            return;
        GameLogic.executeAction(castle, castle, row);
        // A byte in row[3] sends kind 1, anything else kind 2.
        GameLogic.sendMoveEvent(row[3] instanceof ByteValue ? 1 : 2, castle, castle, row[1].getIntValue(),
                row[2].getIntValue(), castle.pixelX, castle.pixelY);
    }

    /**
     * Gives the portal map this map's cells on its 64-column grid: sheet tile 1 for open ground, 2
     * for a wall, and tile 8 over each portal.
     */
    public void fillPortalMap(MapView view) {
        // The stride is always 64 whatever mapWidth is. Columns past mapWidth count as walls,
        // because isBlocked blocks them.
        view.baseTiles = new byte[64 * mapHeight];
        view.overTiles = new byte[64 * mapHeight];
        for (int i = 0; i < view.baseTiles.length; i++)
            view.baseTiles[i] = (byte) (isBlocked(0, i % 64, i / 64) ? 2 : 1);
        for (int i = 0; i < portals.length; i++)
            view.overTiles[portals[i][0] + portals[i][1] * 64] = 8;
    }

    /**
     * The portal map's cell labels, "column_row_choices": walk to the portal, or go through it
     * to its map.
     */
    public void addPortalLabels(Vector labels) {
        for (int i = 0; i < portals.length; i++)
            labels.addElement(portals[i][0] + "_" + portals[i][1] + "_" + GameStrings.actionLabels[79] + "@"
                    + GameStrings.uiLabels[11] + " " + portalNames[i]);
    }

    /**
     * The player walks to the portal at col, row, or with enter on through it to the place on its
     * map (a route: 1145); the portal map closes.
     */
    public void goToPortal(int col, int row, boolean enter) {
        // There is no break, so every portal at col, row sends its own request.
        for (int i = 0; i < portals.length; i++) {
            int[] p = portals[i];
            if (p[0] == col && p[1] == row && Resources.player != null)
                Resources.player.requestMove(enter ? p[2] : currentTile, enter ? p[3] : col, enter ? p[4] : row, 98);
        }
    }

    /**
     * The server's messages about the player's place and the beings of the map; [0] is the id:
     * 101 the player's place: byte column, byte row, byte facing;
     * 102 an NPC or a monster: byte type (4 or 8), int sprite, then its values (Creature's, [0] id);
     * 103 another player: int sprite, byte column, byte row, then its values (Unit's, [0] id);
     * 104 a pet: int owner id, int sprite, then its values (Ally's, [0] id);
     * 105 a being walks: int id, byte column, byte row; 106 a being leaves: int id;
     * 1145 a route: int map, byte column, byte row, byte flag (1: the portal to the next map) each;
     * 1147 an NPC's name: int id, string name.
     */
    public static void receive(ValueTable table) {
        Castle player = Resources.player;
        switch (((Value) table.values.elementAt(0)).getIntValue()) {
            case 101:
                // Returns before the loading state is cleared, unlike 1145 and 1147, which clear
                // it first.
                if (player == null)
                    return;
                Unit.placeUnit(player, table.getByte(1), table.getByte(2), table.getByte(3));
                if (player.linkedUnit != null)
                    player.linkedUnit.setTarget(player);
                GameScreen.setLoadingState(false, false);
                player.startNextAction();
                break;
            case 102:
                // Id from value 3, sprite from value 2; items start at 3, so items[0] is the id.
                Creature creature = Resources.getOrCreateCreature(table.getInt(3), table.getInt(2));
                creature.items = rest(table, 3);
                creature.entityType = table.getByte(1);
                // Type 8 gets state 0, any other type state 1.
                creature.setStateValue(creature.entityType == 8 ? 0 : 1);
                creature.onStateChanged();
                creature.reset();
                break;
            case 103:
                Unit unit = Resources.getOrCreateUnit(table.getInt(4), "", 0, table.getByte(2), table.getByte(3),
                        table.getInt(1), 0, 0);
                unit.items = rest(table, 4);
                unit.placeAt(table.getByte(2), table.getByte(3));
                break;
            case 104:
                Unit owner = Resources.findUnitById(table.getInt(1));
                // The pet is built even when its owner is unknown; it is then linked to nothing
                // and dropped.
                Ally pet = new Ally(table.getInt(3), 0, table.getInt(2), 0);
                pet.items = rest(table, 3);
                if (owner != null)
                    Resources.linkAlly(owner, pet, true);
                break;
            case 105:
                // Creatures are searched before units for the same id.
                Entity being = Resources.findCreatureById(table.getInt(1));
                if (being == null)
                    being = Resources.findUnitById(table.getInt(1));
                if (being != null)
                    being.planPath(table.getByte(2), table.getByte(3), (byte) -1);
                break;
            case 106:
                // The id may belong to either list, so both removals are tried.
                Resources.removeCreature(table.getInt(1), null);
                Resources.removeUnit(table.getInt(1), null);
                break;
            case 1145:
                GameScreen.setLoadingState(false, false);
                if (player == null)
                    return;
                player.mapRoute = new Vector();
                // Routes are taken in groups of four values from index 1, and a short tail is
                // dropped. With 9 values, indices 1-4 and 5-8 become two routes.
                for (int i = 1; i + 4 <= table.values.size(); i += 4)
                    player.mapRoute.addElement(GraphicsUtil.sliceValuesFromVector(4, i, table.values));
                player.startNextAction();
                break;
            case 1147:
                GameScreen.setLoadingState(false, false);
                Creature named = Resources.findCreatureById(table.getInt(1));
                if (named != null)
                    named.setName(table.getString(2));
                break;
        }
    }

    /**
     * A start past the end gives an empty Vector.
     */
    private static Vector rest(ValueTable table, int from) {
        Vector values = new Vector();
        for (int i = from; i < table.values.size(); i++)
            values.addElement(table.values.elementAt(i));
        return values;
    }
}
