/*
 * Tests World loading, drawing, camera limits, walking, path finding, server messages about
 * beings, and routes to another map. map() writes bytes in World's map format, and start() passes
 * them to LoginScreen.enter inside a login message. That Network's packets stay in its
 * SocketSession's sendQueue, where sent() decodes their command ids. Entities are advanced by
 * calling update directly, not by a game loop. Each test calls start first, which sets up the
 * phone, resets GameState and logs in again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class WorldTest {

    /** A map in World's format: a wall on the border and on the given cells, one portal at 18,7. */
    static byte[] map(int id, int[] walls) throws Exception {
        // The 20x15 default keeps cell (18,7) of the portal inside the map.
        return map(id, walls, 20, 15);
    }

    /**
     * Fields in read order: id, name, width and height bytes, a zero int, and a -1 short per cell.
     * Then come the wall bitmask, zero filler of the bitmask's length plus one byte per cell, a
     * zero short and three zero ints. Last is the single portal record at 18,7 with 101, 4, 4 and
     * "Rừng".
     */
    static byte[] map(int id, int[] walls, int w, int h) throws Exception {
        int n = w * h;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(id);
        out.writeUTF("Thôn");
        out.writeByte(w);
        out.writeByte(h);
        out.writeInt(0);
        for (int i = 0; i < n; i++)
            out.writeShort(-1);
        // One bit per cell, cell i at bit i % 8 of byte i / 8. For 20x15, 300 cells take 38 bytes,
        // and wall (10,7) is cell 150, byte 18, bit 6. Border cells are set first.
        byte[] bits = new byte[(n + 7) / 8];
        for (int i = 0; i < n; i++)
            if (i % w == 0 || i / w == 0 || i % w == w - 1 || i / w == h - 1)
                bits[i / 8] |= 1 << (i % 8);
        for (int i = 0; i < walls.length; i += 2)
            bits[(walls[i] + walls[i + 1] * w) / 8] |= 1 << ((walls[i] + walls[i + 1] * w) % 8);
        out.write(bits);
        // Zero bytes, one per bitmask byte plus one per cell.
        out.write(new byte[bits.length + n]);
        out.writeShort(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeByte(1);
        out.writeByte(18);
        out.writeByte(7);
        out.writeInt(101);
        out.writeByte(4);
        out.writeByte(4);
        out.writeUTF("Rừng");
        return bytes.toByteArray();
    }

    /**
     * Logs in through a message holding the start cell, the map bytes and the name "me", then
     * returns the player made from it. The session points at a local address, and its packets are
     * only read back from sendQueue.
     */
    static Castle start(int id, int[] walls, int col, int row) throws Exception {
        Phone.setUp();
        GameState.reset();
        Network.session = new Network(new SocketSession("socket://127.0.0.1:1"));
        LoginScreen.enter((short) 0, message(new Object[] {new IntValue(1001), new ByteValue((byte) col),
                new ByteValue((byte) row), new IntValue(110000), map(id, walls), new IntValue(0), new IntValue(0),
                new IntValue(1), new IntValue(0), new StringValue("me")}));
        return Resources.player;
    }

    /** The command ids sent since the last call. */
    static Vector sent() {
        Vector ids = new Vector();
        Vector queue = Network.session.socket.sendQueue;
        for (int i = 0; i < queue.size(); i++) {
            byte[] p = (byte[]) queue.elementAt(i);
            // The command id is bytes 5 and 6, each XORed with byte 2, as a big-endian short.
            // Example: p[2]=0x10, p[5]=0x14, p[6]=0x69 gives 0x04, 0x79, which is 0x0479 = 1145.
            ids.addElement(new Integer((short) (((p[5] ^ p[2]) & 0xff) << 8 | ((p[6] ^ p[2]) & 0xff))));
        }
        // Emptying the queue makes each call report only packets sent since the previous call.
        queue.removeAllElements();
        return ids;
    }

    /**
     * Wraps values in the order a received message is read.
     */
    static ValueTable message(Object[] values) {
        ValueTable t = new ValueTable();
        for (int i = 0; i < values.length; i++)
            t.values.addElement(values[i]);
        return t;
    }

    /**
     * Sends message 102 for a being of the given type, id, cell, wander radius and level, then
     * returns the creature it produced.
     */
    static Creature creature(int type, int id, int col, int row, int radius, int level) {
        World.receive(message(new Object[] {new IntValue(102), new ByteValue((byte) type), new IntValue(310000),
                new IntValue(id), new ByteValue((byte) col), new ByteValue((byte) row), new IntValue(radius),
                new IntValue(0), new IntValue(100), new IntValue(50), new IntValue(5), new IntValue(1),
                new IntValue(0), new ByteValue((byte) level), new StringValue(""), new IntValue(0), new IntValue(0),
                new ByteValue((byte) 0), new IntValue(0)}));
        return Resources.findCreatureById(id);
    }

    /**
     * One call to update is one frame.
     */
    static void run(Entity entity, int frames) {
        for (int i = 0; i < frames; i++)
            entity.update();
    }

    @Test
    public void mapMessageLoadsDrawsAndScrolls() throws Exception {
        Castle player = start(1, new int[] {10, 7}, 2, 2);
        World world = World.getInstance();
        assertEquals("Thôn", world.mapName);
        assertEquals(20, world.mapWidth);
        assertTrue(world.isBlocked(0, 10, 7));
        assertTrue(world.isBlocked(0, 0, 3));
        // Column 25 lies past the 20-column width and counts as blocked, like the border cell 0,3.
        assertTrue(world.isBlocked(0, 25, 3));
        assertFalse(world.isBlocked(0, 9, 7));
        // Cells are 16 px: 10*16 = 160 and 7*16 = 112.
        assertEquals(160, world.getCellPoint(10, 7).x);
        assertEquals(112, world.getCellPoint(10, 7).y);
        assertTrue(world.visibleList.contains(player));
        Image screen = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        world.paint(screen.getGraphics());
        int before = world.mapX;
        // Moving the player near the far corner makes the next paint move the buffer's mapX.
        player.placeAt(17, 12);
        world.paint(screen.getGraphics());
        assertTrue("the buffer scrolls with the camera", world.mapX > before);
        MapView.getInstance().loadMap();
        // Both tile arrays use a row stride of 64; the portal cell 18,7 gets 8 and the wall 10,7
        // gets 2.
        assertEquals(8, MapView.getInstance().overTiles[18 + 7 * 64]);
        assertEquals(2, MapView.getInstance().baseTiles[10 + 7 * 64]);
    }

    @Test
    public void cameraStaysInsideTheMap() throws Exception {
        start(1, new int[0], 2, 2);
        World world = World.getInstance();
        world.centerOn(0, 0, true);
        assertEquals(0, world.viewX);
        assertEquals(0, world.viewY);
        world.centerOn(5000, 5000, true);
        // The camera is clamped to the map: 20*16 minus the view width is the largest viewX.
        assertEquals(20 * 16 - World.viewWidth, world.viewX);
        assertEquals(15 * 16 - World.viewHeight, world.viewY);
        world.centerOn(0, 0, false);
        // With false, the camera does not jump at once, so viewX keeps its far value after this
        // call.
        assertEquals(20 * 16 - World.viewWidth, world.viewX);
    }

    @Test
    public void theBufferStopsAtTheMapsFarEdges() throws Exception {
        start(1, new int[0], 2, 2);
        World world = World.getInstance();
        world.load(Network.toStream(map(1, new int[0], 40, 40)));
        Image screen = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        // The buffer's last position is the level size minus the buffer size, on each axis.
        int lastX = ScrollingTileLayer.levelWidth - world.bufferWidth;
        int lastY = ScrollingTileLayer.levelHeight - world.bufferHeight;
        // from a little before the buffer's last place, one step to the map's far corner
        world.centerOn(lastX - 20 + World.viewWidth / 2, lastY - 20 + World.viewHeight / 2, true);
        world.paint(screen.getGraphics());
        world.centerOn(5000, 5000, true);
        world.paint(screen.getGraphics());
        assertEquals(lastX, world.mapX);
        assertEquals(lastY, world.mapY);
    }

    @Test
    public void arrowKeysWalkUntilAWallAndAPathGoesAroundIt() throws Exception {
        // A wall in column 10 from row 3 to row 11; rows 2 and 12 stay open.
        int[] wall = new int[18];
        for (int i = 0; i < 9; i++) {
            wall[2 * i] = 10;
            wall[2 * i + 1] = 3 + i;
        }
        Castle player = start(1, wall, 7, 7);
        for (int i = 0; i < 20; i++)
            player.moveByKey(GameStrings.keyCodeMap[3]);
        assertEquals("the wall stops him", 9, player.tileCol);
        assertEquals(7, player.tileRow);
        // The planned path must go around the wall's ends, and every step is checked to be an open
        // cell.
        assertTrue(player.planMove(1, 12, 7));
        for (int i = 0; i < player.path.size(); i++) {
            GameEvent step = (GameEvent) player.path.elementAt(i);
            assertFalse(World.getInstance().isBlocked(0, step.x, step.y));
        }
        // 400 frames let him finish the path, after which path is null.
        run(player, 400);
        assertEquals(12, player.tileCol);
        assertEquals(7, player.tileRow);
        assertNull(player.path);
    }

    @Test
    public void anOpenPathGoesDiagonally() throws Exception {
        Castle player = start(1, new int[0], 3, 3);
        // With nothing in the way, each step goes diagonally: 3,3 to 6,6 takes 3 steps.
        assertTrue(player.planMove(1, 6, 6));
        assertEquals(3, player.path.size());
        run(player, 200);
        assertEquals(6, player.tileCol);
        assertEquals(6, player.tileRow);
    }

    @Test
    public void aBlockedStepSlidesAroundTheCorner() throws Exception {
        // A single wall cell at 10,7, right in front of the player at 9,7.
        Castle player = start(1, new int[] {10, 7}, 9, 7);
        for (int i = 0; i < 30; i++)
            player.moveByKey(GameStrings.keyCodeMap[3]);
        assertTrue("he got past the wall", player.tileCol > 10);
    }

    @Test
    public void pathFinderFailsWhenTheGoalIsEnclosed() throws Exception {
        // Eight walls ring cell 12,7, so the search, capped at 4096, returns null.
        Castle player = start(1, new int[] {11, 6, 12, 6, 13, 6, 11, 7, 13, 7, 11, 8, 12, 8, 13, 8}, 3, 7);
        assertNull(PathFinder.getInstance().findPath((byte) 0, new GameEvent(3, 7), new GameEvent(12, 7), 4096));
        Creature npc = creature(4, 9001, 12, 7, 0, 1);
        // Clears earlier packets so the count below covers only the dispatch.
        sent();
        World.dispatch(npc, null);
        run(player, 5);
        assertEquals("an unreachable being is never talked to", 0, sent().size());
        assertEquals(0, player.action);
        assertEquals(3, player.tileCol);
    }

    @Test
    public void aRouteRunsItsWaypointsToAnotherMap() throws Exception {
        Castle player = start(1, new int[0], 5, 7);
        new GameMidlet();
        MapView.getInstance().releaseMap();
        MapView.getInstance().loadMap();
        // the portal's menu entry "Vào Rừng": the route to its map
        MapView.getInstance().onEvent(Dispatcher.MENU_CODE, null);
        // 1145 is the route request for the portal's map.
        assertTrue(sent().contains(new Integer(1145)));
        // The reply gives one waypoint, the portal at 18,7, then map 101 and target cell 4,4.
        World.receive(message(new Object[] {new IntValue(1145), new IntValue(1), new ByteValue((byte) 18),
                new ByteValue((byte) 7), new ByteValue((byte) 1), new IntValue(101), new ByteValue((byte) 4),
                new ByteValue((byte) 4), new ByteValue((byte) 0)}));
        assertEquals(1, player.mapRoute.size());
        run(player, 200);
        assertEquals(18, player.tileCol);
        assertTrue("the portal is asked for", sent().contains(new Integer(1145)));
        // The new map is loaded before message 101 places the player at 2,7 on it, ending the
        // route.
        World.getInstance().load(Network.toStream(map(101, new int[0])));
        World.receive(message(new Object[] {new IntValue(101), new ByteValue((byte) 2), new ByteValue((byte) 7),
                new ByteValue((byte) 0)}));
        assertEquals(101, World.getInstance().currentTile);
        assertEquals(0, player.mapRoute.size());
        // On map 101, he then walks on to the route's target cell 4,4.
        run(player, 200);
        assertEquals(4, player.tileCol);
        assertEquals(4, player.tileRow);
    }

    @Test
    public void aBeingChosenAtThePortalIsWalkedToWhileTheGuideShows() throws Exception {
        Castle player = start(1, new int[0], 5, 7);
        new GameMidlet();
        MapView.getInstance().releaseMap();
        MapView.getInstance().loadMap();
        MapView.getInstance().onEvent(Dispatcher.MENU_CODE, null);
        World.receive(message(new Object[] {new IntValue(1145), new IntValue(1), new ByteValue((byte) 18),
                new ByteValue((byte) 7), new ByteValue((byte) 1), new IntValue(101), new ByteValue((byte) 4),
                new ByteValue((byte) 4), new ByteValue((byte) 0)}));
        run(player, 200);
        assertEquals(18, player.tileCol);
        assertTrue(GameScreen2.getInstance().isGuideShown());
        // Choosing the creature at 12,7 while the guide shows turns the player back from the
        // portal at 18.
        World.dispatch(creature(4, 9001, 12, 7, 0, 1), null);
        run(player, 100);
        assertTrue(player.tileCol < 15);
    }

    @Test
    public void beingsComeFromTheServerAndTheNpcIsTalkedTo() throws Exception {
        Castle player = start(1, new int[0], 3, 5);
        Creature npc = creature(4, 9001, 7, 5, 0, 1);
        // Message 103 adds unit 8001 at 3,13, and message 104 links unit 8101 to it.
        World.receive(message(new Object[] {new IntValue(103), new IntValue(110000), new ByteValue((byte) 3),
                new ByteValue((byte) 13), new IntValue(8001)}));
        World.receive(message(new Object[] {new IntValue(104), new IntValue(8001), new IntValue(210000),
                new IntValue(8101)}));
        Unit other = Resources.findUnitById(8001);
        assertTrue(Resources.creatureList.contains(npc));
        assertTrue(World.getInstance().visibleList.contains(npc));
        assertTrue(World.getInstance().visibleList.contains(other));
        assertEquals(8101, other.getLinkedUnit().getId());
        assertTrue("the pet stands beside its owner", Math.abs(other.getLinkedUnit().tileRow - 13) <= 3);
        sent();
        // The NPC at 7,5 is the nearest being to the player at 3,5.
        assertTrue(World.getInstance().selectNearest());
        assertSame(npc, Entity.getSelected());
        GameScreen2.getInstance().interactWithTarget();
        run(player, 100);
        // He walks to within two columns of the NPC and then sends talk request 2032.
        assertTrue(Math.abs(player.tileCol - 7) <= 2);
        assertTrue(player.tileCol > 3);
        assertTrue("the talk request is sent", sent().contains(new Integer(2032)));
    }

    @Test
    public void onlyLevel200MonstersWander() throws Exception {
        start(1, new int[0], 3, 3);
        // Both have wander radius 3; only the level differs, 200 against 5.
        Creature wolf = creature(8, 9002, 10, 8, 3, 200);
        Creature guard = creature(8, 9003, 5, 8, 3, 5);
        boolean wandered = false;
        // Frames run for up to 600 steps until the wolf plans a path; its goal stays within 3
        // cells of 10,8.
        for (int i = 0; i < 600 && !wandered; i++) {
            run(wolf, 1);
            run(guard, 1);
            wandered = wolf.path != null;
        }
        assertTrue(wandered);
        GameEvent goal = (GameEvent) wolf.path.lastElement();
        assertTrue(Math.abs(goal.x - 10) <= 3 && Math.abs(goal.y - 8) <= 3);
        assertNull(guard.path);
        assertEquals(5, guard.tileCol);
    }

    @Test
    public void anNpcNameIsAskedOnce() throws Exception {
        start(1, new int[0], 3, 3);
        Creature npc = creature(4, 9001, 8, 5, 0, 1);
        sent();
        // While the name is unknown, getName returns "", and two calls send only one request.
        assertEquals("", npc.getName());
        assertEquals("", npc.getName());
        assertEquals(1, sent().size());
        // Reply 1147 carries the id and name, which getName then returns.
        World.receive(message(new Object[] {new IntValue(1147), new IntValue(9001), new StringValue("Trưởng thôn")}));
        assertEquals("Trưởng thôn", npc.getName());
        assertNotNull(((Entity) npc).name);
    }
}
