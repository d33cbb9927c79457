/*
 * These tests drive the game through its inputs and check what comes out. Server messages are
 * encoded as tagged values and fed to Network.session.onData, and key presses go through
 * ScreenManager.layout. Outgoing traffic is caught by a session whose send only collects payloads.
 * find and command decode those payloads back into ints for the assertions. setUp resets the
 * shared static state, loads an empty 20 by 15 map, makes the player and a monster one tile apart,
 * and binds skills, so each test starts from the same scene.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Skills and combat, the HUD, death and auto-hunt, driven by server messages through the router
 * and by keys through the screen stack.
 */
public class GamePlayTest {
    /**
     * The player's id, used as his stats id in stats() and compared with the id fields of sent
     * payloads.
     */
    private static final int ID = 7;
    /**
     * Filled in send order by the overridden send; find scans it from the end, so the newest
     * matching payload wins.
     */
    private final Vector sent = new Vector();
    private Castle player;
    private Creature monster;

    @Before
    public void setUp() throws Exception {
        // The screens, resources and queues are static singletons that outlive a test, so each one
        // is reset here.
        Phone.setUp();
        GameState.reset();
        Resources.cooldownList.removeAllElements();
        Castle.messages.removeAllElements();
        Castle.autoCount = 0;
        // Overriding send keeps payloads in memory, so the tests can inspect exactly what the
        // client would have sent.
        Network.session = new Network(new SocketSession("")) {
            public void send(byte[] payload) {
                sent.addElement(payload);
            }
        };
        // World.load calls Resources.resetState when a creature list exists, so the map is loaded
        // before the player and the monster are set up.
        World.getInstance().load(new DataInputStream(new ByteArrayInputStream(mapBytes(20, 15))));
        player = new Castle(5, 5, (byte) 0, 110000, 0, ID, 0, "an");
        Resources.player = player;
        // HP 100 of 100 and MP 50 of 50, enough for the 10 MP attack skill.
        stats(100, 50, 0);
        ScreenManager.pushScreen(3, (byte) 2, GameScreen2.getInstance());
        // one attack skill (101, MP 10, range 3, group 1), one cast skill (102, 1 s), a potion
        receive(new Object[] { s(202), 2 }, skill(101, 1, 0), skill(102, 2, 1000));
        // Three seven-value slot entries naming 101, 102 and 801; key 49 then uses 101 and key 50
        // uses 102.
        receive(new Object[] { s(208), b(0), 9000001, 28, 0, 101, 0, 0, 0, 9000002, 29, 0, 102, 0, 0, 0,
                8000001, 30, 0, 801, 0, 0, 0 });
        // The potion row starts as a skill row: index 3 becomes item 801, index 8 becomes 50 and
        // the range at index 12 becomes 0.
        Object[] potion = skill(901, 3, 0);
        potion[3] = 801;
        potion[8] = 50;
        potion[12] = 0;
        receive(new Object[] { s(209), 1, 60, 801, "Bình máu", 5 }, potion);
        monster = new Creature(501);
        monster.entityType = 8;
        monster.setStateValue(0);
        // The row is passed through values() so it holds Value objects as a network read would;
        // index 10, here 1, is what autoHunt raises to level 200.
        monster.items = values(new Object[] { 501, b(6), b(5), 0, 0, 100, 0, 100, 0, 0, b(1), "Sói", 0, 0, b(0), 0 });
        // Column 6, row 5 is one tile from the player at 5, 5, inside the skills' range 3.
        monster.placeAt(6, 5);
        Resources.creatureList.addElement(monster);
        Entity.setSelected(monster);
        // Setup traffic is dropped so find only sees what the test itself causes.
        sent.removeAllElements();
    }

    @Test
    public void slotKeyCastsTheSkillAndTheResultHitsTheMonster() throws Exception {
        // 49 is the phone's key 1, the first slot.
        press(49);
        // use[4] is the target id and use[6] the skill id, counting the command id as use[0].
        int[] use = find(1041);
        assertEquals(501, use[4]);
        assertEquals(101, use[6]);
        // the server's answer: 25 damage (HP 75), then the skill group's 5 s cooldown
        receive(new Object[] { s(200), 1, b(5), 501, 30221, -25, 75, 0, ID, 370, 1, 5000, 0 });
        receive(new Object[] { s(203), 101001, ID, 501, 103001, 0 });
        assertEquals(75, monster.getHealth());
        Value[] row = Resources.findRowByKey(101, Resources.equipList);
        assertEquals(5000, row[13].getIntValue());
        sent.removeAllElements();
        // The second press falls inside the 5 s cooldown, so nothing is sent and a message
        // explains why.
        press(49);
        assertEquals(null, find(1041));
        assertTrue(Castle.messages.lastElement().toString().startsWith("Cần hồi phục"));
        // the cooldown ends: the slot's ready flash plays once, then the slot is clear again
        ((NumericValue) row[22]).value -= 6000;
        // Key 0 is no key: one layout pass that only runs the per-frame updates.
        press(0);
        TextItem slot = (TextItem) GameScreen2.getInstance().findWidget(3028);
        assertNotNull(slot.getAnimation());
        Graphics g = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight).getGraphics();
        // Two paints play the one-shot flash to its end, after which the slot drops its animation.
        slot.paint(g);
        slot.paint(g);
        assertEquals(null, slot.getAnimation());
        press(49);
        assertNotNull(find(1041));
    }

    @Test
    public void checksRefuseWithTheirMessages() throws Exception {
        // Each check is tried in turn: no target, then a target 10 tiles away against range 3,
        // then MP 5 against a cost of 10.
        Entity.setSelected(null);
        press(49);
        assertEquals(GameStrings.messages[18], Castle.messages.lastElement());
        monster.placeAt(15, 5);
        Entity.setSelected(monster);
        press(49);
        assertEquals(GameStrings.messages[15], Castle.messages.lastElement());
        monster.placeAt(6, 5);
        stats(100, 5, 0);
        press(49);
        assertEquals(GameStrings.uiLabels[70] + GameStrings.messages[72], Castle.messages.lastElement());
        assertEquals(null, find(1041));
    }

    @Test
    public void anArrowKeyCancelsTheCast() throws Exception {
        // Skill 102 has a 1000 ms cast, so pressing it starts an effect instead of sending at
        // once.
        press(50);
        assertTrue(GameLogic.effectStart > 0);
        // An arrow as move code during the cast stops it, sends 1415 and clears effectStart.
        GameScreen2.getInstance().layout(GameStrings.keyCodeMap[2], 0, 0, 0);
        assertNotNull(find(1415));
        assertEquals(0, GameLogic.effectStart);
    }

    @Test
    public void lowHealthDrinksThePotion() throws Exception {
        // Message 213 names the potion 801 for automatic use.
        receive(new Object[] { s(213), 0, "Bình máu", 801, 2, 0, "", 0, 0 });
        // 70 damage leaves 30 of 100, low enough that the next update drinks the potion: use[6] is
        // 901, its row's id.
        receive(new Object[] { s(200), 2, b(5), ID, 220, -70, 30, 0 });
        receive(new Object[] { s(203), 0, 501, ID, 200033, 0 });
        assertEquals(30, player.getHealth());
        int[] use = find(1041);
        assertEquals(2, use[1]);
        assertEquals(901, use[6]);
    }

    @Test
    public void hudPaintsTheStatsAndTheTarget() throws Exception {
        stats(64, 50, 0);
        receive(new Object[] { s(210), ID, "an", s(3), 100, 64, 1, 50, 50, 9, "bé", s(2), 80, 40, 2, 10, 20 });
        receive(new Object[] { s(211), 1 });
        receive(new Object[] { s(212), "Chào mừng" });
        // toastPopup is private, so its height is read by reflection to compare before and after
        // the repeated notice.
        java.lang.reflect.Field field = GameScreen2.class.getDeclaredField("toastPopup");
        field.setAccessible(true);
        int toastHeight = ((PagedTextItem) field.get(null)).getContentHeight();
        // a re-login sends the notice again: it replaces the first one
        receive(new Object[] { s(212), "Chào mừng" });
        assertEquals(toastHeight, ((PagedTextItem) field.get(null)).getContentHeight());
        Image image = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        Graphics g = image.getGraphics();
        GameScreen2.getInstance().paint(g);
        // A second paint covers any state the first paint sets up.
        GameScreen2.getInstance().paint(g);
        // the values paintHud, paintParty, paintInfo and paintTopBar read
        assertEquals(64, player.getIntValue(10));
        assertEquals(100, player.getIntValue(11));
        assertEquals(12, player.getLevel());
        assertEquals(30, player.getIntValue(18));
        assertEquals(1, ActionHandler.getMode());
        assertEquals(2, GameState.party.size());
        assertEquals(1, CommandHandler.getInstance().getUnreadCount());
        assertEquals(100, Entity.getSelected().getHealth());
    }

    @Test
    public void deathShowsTheReviveChoicesAndAChoiceSends1049() throws Exception {
        // HP 0 with flag 32 is what isDead reads as dead here.
        stats(0, 50, 32);
        receive(new Object[] { s(206), "Bạn đã chết!", "Về thành hồi sinh", "Hồi sinh tại chỗ" });
        GameScreen2 screen = GameScreen2.getInstance();
        assertTrue(player.isDead(false));
        assertTrue(screen.findWidget(3010).isVisible() && screen.findWidget(3012).isVisible());
        assertEquals(3012, screen.getFocusId());
        // FIRE on the focused choice 3012 sends 1049 with 0 and the player's id.
        screen.layout(0, GameStrings.keyCodeMap[6], 0, 0);
        int[] revive = find(1049);
        assertEquals(0, revive[2]);
        assertEquals(ID, revive[3]);
        // Stats with HP back to 100 hide the revive choices.
        stats(100, 50, 0);
        assertFalse(screen.findWidget(3012).isVisible());
    }

    @Test
    public void theReviveCountdownClosesAtZeroOnceTheRespawnTimerIsSet() throws Exception {
        // Byte 0 leaves the respawn timer unset, so the countdown can reach 0 but not close.
        receive(new Object[] { s(215), b(0) });
        receive(new Object[] { s(214), 1, b(7) });
        Graphics g = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight).getGraphics();
        // a second each: 1 to 0, then 0 waits for the respawn timer
        for (int i = 0; i < 3; i++) {
            // 1001 ms is just over one second, so each paint counts exactly one tick: 1 to 0, then
            // 0 twice.
            GameScreen2.messageStartTime -= 1001;
            GameScreen2.getInstance().paint(g);
        }
        assertEquals(0, GameScreen2.messageOverlay.getValue());
        receive(new Object[] { s(215), b(1) });
        GameScreen2.messageStartTime -= 1001;
        GameScreen2.getInstance().paint(g);
        assertNull(GameScreen2.messageOverlay);
    }

    @Test
    public void aBeingsLineShowsOverItForItsTime() throws Exception {
        receive(new Object[] { s(107), 501, "Gừ... gừ!", 3000 });
        assertEquals(3000, monster.shield.duration);
        Graphics g = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight).getGraphics();
        monster.drawShield(g, 100, 100);
        assertTrue(monster.shield.y < 100);
        // Moving the start back by the full 3000 ms ends the line, so the next draw drops it.
        monster.shieldStart -= 3000;
        monster.drawShield(g, 100, 100);
        assertNull(monster.shield);
    }

    @Test
    public void autoHuntStartsFromTheMenuAndKey5StopsIt() throws Exception {
        GameScreen2 screen = GameScreen2.getInstance();
        Entity.setSelected(null);
        // right soft key: menu 2, its last entry "Tìm quái", then "Toàn bộ"
        screen.layout(0, GameStrings.keyCodeMap[0], 0, 0);
        choose(GameStrings.actionLabels[145]);
        choose(GameStrings.messages[175]);
        // find(1040)[2] is the hunt switch: 1 on and, at the end, 0 off.
        assertEquals(1, find(1040)[2]);
        assertTrue(screen.findWidget(3001).isVisible());
        receive(new Object[] { s(1040), 30 });
        assertTrue(screen.findWidget(3001).isVisible());
        // the hunt picks the level-200 monster beside the player and strikes it with slot 1
        monster.items.setElementAt(new ByteValue((byte) 200), 10);
        press(0);
        assertEquals(monster, Entity.getSelected());
        assertEquals(501, find(1041)[4]);
        // while it lives (the server's answer, with no cooldown) the player goes on striking it;
        // then in a party, where that stops, the scan every 3 s chooses it again
        receive(new Object[] { s(200), 1, b(5), 501, 30221, -25, 75, 0, ID, 370, 1, 0, 0 });
        receive(new Object[] { s(203), 101001, ID, 501, 103001, 0 });
        receive(new Object[] { s(210), ID, "an", s(3), 100, 64, 1, 50, 50, 9, "bé", s(2), 80, 40, 2, 10, 20 });
        sent.removeAllElements();
        // The hunt uses the real clock: 1100 ms passes the one-second strike gap, and the 2000 ms
        // more reach the 3 s scan.
        Thread.sleep(1100);
        press(0);
        assertEquals(501, find(1041)[4]);
        sent.removeAllElements();
        Thread.sleep(2000);
        press(0);
        assertEquals(501, find(1041)[4]);
        // key 5 on the phone: its action code, with FIRE as its move code
        GameScreen.moveCode = GameStrings.keyCodeMap[6];
        press(GameStrings.keyCodeMap[14]);
        GameScreen.moveCode = 0;
        assertEquals(0, Castle.autoCount);
        assertFalse(screen.findWidget(3001).isVisible());
        assertEquals(0, find(1040)[2]);
    }

    @Test
    public void logoutReturnsToTheLoginScreenOrAsksForTheCharacters() throws Exception {
        GameScreen2 screen = GameScreen2.getInstance();
        screen.layout(0, GameStrings.keyCodeMap[0], 0, 0);
        choose(GameStrings.uiLabels[89]);
        choose(GameStrings.uiLabels[170]);
        choose("Đổi nhân vật");
        // the leaving dialog counts down 10 s; past its deadline the character list is asked
        ((NumericValue) ScreenManager.findScreenById(1).getData(1)).value = 0;
        press(0);
        // find(1002)[1] is 0 when the character list is asked for and 1 when a character is
        // picked.
        assertEquals(0, find(1002)[1]);
        receive(new Object[] { s(1002), 1, "an" });
        choose("an");
        assertEquals(1, find(1002)[1]);
        screen.layout(0, GameStrings.keyCodeMap[0], 0, 0);
        choose(GameStrings.uiLabels[89]);
        choose(GameStrings.uiLabels[170]);
        choose("Đăng nhập lại");
        ((NumericValue) ScreenManager.findScreenById(1).getData(1)).value = 0;
        press(0);
        // Re-login pushes screen 2 and removes the game screen 3.
        assertNotNull(ScreenManager.findScreenById(2));
        assertEquals(null, ScreenManager.findScreenById(3));
    }

    /** FIRE on the entry of the open popup menu. */
    private static void choose(String text) {
        Scene menu = ScreenManager.findScreenById(1);
        ItemList list = (ItemList) menu.findWidget(1006);
        // Without a match the last entry stays selected and FIRE still chooses it.
        for (int i = 0; i < list.itemCount; i++) {
            list.setSelectedIndex(i);
            if (text.equals(list.getSelectedText()))
                break;
        }
        menu.layout(0, GameStrings.keyCodeMap[6], 0, 0);
    }

    /** The last payload sent with this command id, as ints. */
    private int[] find(int cmd) throws Exception {
        // Each payload is decoded in full; only the command id at index 0 is compared.
        for (int i = sent.size() - 1; i >= 0; i--) {
            int[] values = command(sent.elementAt(i));
            if (values[0] == cmd)
                return values;
        }
        return null;
    }

    private static void press(int key) {
        // The action code is set for one layout pass only and cleared after, so later passes see
        // no key.
        GameScreen.actionCode = (short) key;
        ScreenManager.layout(0, 0, 0, 0);
        GameScreen.actionCode = 0;
    }

    private void stats(int hp, int mp, int flags) throws Exception {
        // A 205 stats message of 48 values, zero where the tests do not care; index 11 and 12 are
        // HP and its maximum, 13 and 14 MP and its maximum, and 34 the flags.
        Object[] v = new Object[48];
        for (int i = 0; i < v.length; i++)
            v[i] = 0;
        v[0] = s(205);
        v[3] = ID;
        v[5] = "an";
        v[6] = b(12);
        v[7] = b(10);
        v[11] = hp;
        v[12] = 100;
        v[13] = mp;
        v[14] = 50;
        v[15] = s(0);
        v[19] = 30;
        v[20] = 100;
        v[23] = b(0);
        v[34] = flags;
        v[39] = "";
        v[40] = b(0);
        v[42] = b(0);
        v[43] = "";
        v[46] = s(0);
        v[47] = s(0);
        receive(v);
    }

    /** A skill row: icon, id, level, skill mark, ..., kind 1, type 1 (a foe), range 3, group. */
    private static Object[] skill(int id, int group, int cast) {
        // Index 8 is the MP cost 10 and index 12 the range 3; cast is the cast time in ms, and
        // group the cooldown group.
        return new Object[] { 9000000 + id, id, 1, b(1), 0, 2, 102, 1, 10, 0, 0, 0, 3, 0, 0, 0, cast, 0, group,
                0, 0, 0 };
    }

    private static Short s(int v) {
        return Short.valueOf((short) v);
    }

    private static Byte b(int v) {
        return Byte.valueOf((byte) v);
    }

    private static Vector values(Object[] v) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(encode(new Object[][] { v })));
        ValueTable table = new ValueTable();
        table.readValues(in);
        return table.values;
    }

    /**
     * Tags: 2 byte, 3 short, 4 int, 6 string with a short length and UTF-8 bytes; s(205) becomes
     * 3, 0, 205 and the int 7 becomes 4, 0, 0, 0, 7. All parts are written back to back as one
     * message.
     */
    private static byte[] encode(Object[][] parts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int p = 0; p < parts.length; p++) {
            for (int i = 0; i < parts[p].length; i++) {
                Object v = parts[p][i];
                if (v instanceof Byte) {
                    out.writeByte(2);
                    out.writeByte(((Byte) v).intValue());
                } else if (v instanceof Short) {
                    out.writeByte(3);
                    out.writeShort(((Short) v).intValue());
                } else if (v instanceof Integer) {
                    out.writeByte(4);
                    out.writeInt(((Integer) v).intValue());
                } else {
                    byte[] text = ((String) v).getBytes("UTF-8");
                    out.writeByte(6);
                    out.writeShort(text.length);
                    out.write(text);
                }
            }
        }
        return bytes.toByteArray();
    }

    /** A server message through the router: status 0, then the tagged values. */
    private static void receive(Object[]... parts) throws Exception {
        byte[] body = encode(parts);
        // The new array starts with two zero bytes, ahead of the copied body.
        byte[] frame = new byte[body.length + 2];
        System.arraycopy(body, 0, frame, 2, body.length);
        Network.session.onData(new DataInputStream(new ByteArrayInputStream(frame)));
    }

    /** A sent payload: the command id, then each value as an int. */
    private static int[] command(Object payload) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) payload));
        Vector out = new Vector();
        out.addElement(Integer.valueOf(in.readShort()));
        while (in.available() > 0) {
            int tag = in.readByte();
            // A string value comes back as its byte count, since skipBytes returns how many bytes
            // it skipped.
            out.addElement(Integer.valueOf(tag == 2 ? in.readByte() : tag == 3 ? in.readShort() : tag == 4 ? in.readInt()
                    : in.skipBytes(in.readShort())));
        }
        int[] result = new int[out.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = ((Integer) out.elementAt(i)).intValue();
        return result;
    }

    private static byte[] mapBytes(int w, int h) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeUTF("Tân Thủ Thôn");
        out.writeByte(w);
        out.writeByte(h);
        out.writeInt(0);
        // -1 for each of the 300 tiles means no base frame.
        for (int i = 0; i < w * h; i++)
            out.writeShort(-1);
        // The collision and mirror bits take 38 bytes each for 300 tiles, plus 300 elevation
        // bytes: 376 zero bytes, so nothing is blocked.
        out.write(new byte[(w * h + 7) / 8 * 2 + w * h]);
        // No map objects, then three empty blocks: the frame sheet, the image index and the
        // images.
        out.writeShort(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        // No portals.
        out.writeByte(0);
        return bytes.toByteArray();
    }
}
