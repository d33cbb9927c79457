package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class MenusTest {
    /**
     * Static and shared by all tests, so setUp empties it before each one.
     */
    static final Vector sent = new Vector();

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        // queuePacket is overridden so payloads are collected here for packet() to read, and
        // nothing is framed or sent.
        Network.session = new Network(new SocketSession("") {
            public void queuePacket(byte[] payload) {
                sent.addElement(payload);
            }
        });
        sent.removeAllElements();
        ScreenManager.clearScreensExcept(-1);
        GameState.player = new Castle(1, 0, (byte) 0, 0, 0, 0, 0, "Ta");
        GameScreen2.getInstance().key = 3000;
    }

    /** The command id and the values of the n-th packet sent, as "id [v, v, ...]". */
    static String packet(int n) throws Exception {
        // Each payload is a short command id followed by the tagged values that ValueTable reads.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) sent.elementAt(n)));
        short id = in.readShort();
        ValueTable table = new ValueTable();
        table.readValues(in);
        return id + " " + table.values;
    }

    /** Chooses the entry labelled label in the open popup menu with the FIRE key. */
    static void choose(String label) {
        Scene menu = ScreenManager.findScreenById(1);
        ItemList list = (ItemList) menu.findWidget(1006);
        // Walks the list until the selected text matches. If the label is absent, the assertion
        // below fails instead of choosing another entry.
        for (int i = 0; i < list.itemCount && !label.equals(list.getSelectedText()); i++)
            list.setSelectedIndex(i);
        assertEquals(label, list.getSelectedText());
        // Calling layout with a key code is how a screen takes a key press here.
        menu.layout(0, GameStrings.keyCodeMap[6], -1, -1);
    }

    /**
     * Builds a table in memory, skipping the wire encoding, for handlers that take a ValueTable.
     */
    static ValueTable table(Value[] values) {
        ValueTable table = new ValueTable();
        for (int i = 0; i < values.length; i++)
            table.values.addElement(values[i]);
        return table;
    }

    @Test
    public void bagEntryOfMenuOneOpensItsPanelWithTheServersRows() throws Exception {
        GameScreen2.getInstance().showMenu(1);
        choose(GameStrings.actionLabels[106]);
        assertEquals("1023 [84, 0, 0]", packet(0));
        // Choosing the entry closes the popup and leaves panel 84 on top before any rows arrive.
        assertNull(ScreenManager.findScreenById(1));
        assertEquals(84, ScreenManager.getTopScreenType());
        ActionHandler.getInstance().fillPanel(table(new Value[] { new ShortItem((short) 300), new ShortItem((short) 84), new ByteValue((byte) 0),
                new StringValue("Hành trang"), new StringValue("Bình máu x5"), new StringValue("Kiếm gỗ") }));
        ItemList rows = (ItemList) ScreenManager.findScreenById(84).findWidget(84002);
        // Of the six values, only the last two strings become rows. The first row is selected.
        assertEquals("Bình máu x5", rows.getSelectedText());
        assertEquals(2, rows.itemCount);
    }

    @Test
    public void teamEntryWithoutATeamOpensThePortalMapAndBackClosesIt() throws Exception {
        // With the party empty, the team entry opens the portal map.
        GameState.party.removeAllElements();
        GameScreen2.getInstance().showMenu(1);
        choose(GameStrings.uiLabels[73]);
        Scene map = ScreenManager.findScreenById(98);
        assertTrue(map instanceof ActionHandler.MapScreen);
        // keyCodeMap[0] acts as back.
        map.layout(0, GameStrings.keyCodeMap[0], -1, -1);
        assertNull(ScreenManager.findScreenById(98));
    }

    @Test
    public void subMenuEntriesSendTheirRequests() throws Exception {
        GameScreen2.getInstance().showMenu(2);
        choose(GameStrings.uiLabels[89]);
        choose(GameStrings.messages[443]);
        // After the sub-menu closes, the text input opens under the same id 1.
        Scene input = ScreenManager.findScreenById(1);
        ((TextInputField) input.findWidget(1003)).setText("Xin chào");
        input.layout(0, GameStrings.keyCodeMap[6], -1, -1);
        assertEquals("1023 [443, 0, Xin chào]", packet(0));
        assertNull(ScreenManager.findScreenById(1));
    }

    @Test
    public void resultDialogShowsTheServersLinesAndItsAnswerSendsThePacket() throws Exception {
        GameScreen2 game = GameScreen2.getInstance();
        game.onPacket(table(new Value[] { new ShortItem((short) 2), new ShortItem((short) 1107), new IntValue(0),
                new ShortItem((short) 0), new ByteValue((byte) 27), new ByteValue((byte) 1),
                new StringValue("Đặt tên bang mới") }));
        game.onPacket(table(new Value[] { new ShortItem((short) 2), new ShortItem((short) 1107), new IntValue(0),
                new ShortItem((short) 12), new ByteValue((byte) 27), new ByteValue((byte) 3), new StringValue("Tên:") }));
        Scene dialog = ScreenManager.findScreenById(6);
        // Each part of the dialog arrives as its own packet. The dialog stays hidden until the
        // part marked 100.
        assertTrue("hidden until the end", !dialog.isVisible());
        game.onPacket(table(new Value[] { new ShortItem((short) 2), new ShortItem((short) 1107), new IntValue(0),
                new ShortItem((short) 0), new ByteValue((byte) 27), new ByteValue((byte) 100), new StringValue("") }));
        assertTrue(dialog.isVisible());
        // Focus is on the text field, so the text typed next is what gets sent.
        assertEquals(6005, dialog.getFocusId());
        TextInputField field = (TextInputField) dialog.findWidget(6005);
        field.setText("Rong");
        dialog.layout(0, GameStrings.keyCodeMap[6], -1, -1);
        assertEquals("1107 [40, Rong]", packet(0));
        assertNull(ScreenManager.findScreenById(6));
    }

    @Test
    public void aTradeOffersDialogAnswerSendsTheOfferWithTheDialogsArgument() throws Exception {
        ConstantWriter offer = new ConstantWriter();
        offer.reset(0);
        Value[] values = { new ShortItem((short) Network.TRADE), new IntValue(8001), new StringValue("Lan"),
                new StringValue("Kiếm gỗ"), new IntValue(8000001), new ByteValue((byte) 1), new IntValue(100),
                new ByteValue((byte) 0), new ByteValue((byte) 0) };
        for (int i = 0; i < values.length; i++)
            offer.writeValue(values[i]);
        // The offer goes through the router first so the answer can carry its fields.
        Network.session.onData(new DataInputStream(new ByteArrayInputStream(offer.toBytes())));
        GameScreen2 game = GameScreen2.getInstance();
        game.onPacket(table(new Value[] { new ShortItem((short) 2), new ShortItem((short) 1056), new IntValue(0),
                new ShortItem((short) 0), new ByteValue((byte) 46), new ByteValue((byte) 1), new StringValue("Lan mời giao dịch") }));
        game.onPacket(table(new Value[] { new ShortItem((short) 2), new ShortItem((short) 1056), new IntValue(5),
                new ShortItem((short) 0), new ByteValue((byte) 46), new ByteValue((byte) 100), new StringValue("") }));
        ScreenManager.findScreenById(6).layout(0, GameStrings.keyCodeMap[6], -1, -1);
        // The 5 is the int of the dialog's closing part. 8001 and the rest come from the offer.
        assertEquals("1403 [18, 8001, 5, 0, 8000001, 1, 100, 0, 0]", packet(0));
    }

    @Test
    public void anEntryWithAConfirmationSendsOnlyAfterTheConfirm() throws Exception {
        Unit other = new Unit(0, 0, (byte) 0, 0, 0, 0, 0, "Lan");
        // The 77 in both packets is this value from the selected unit's items.
        other.items.addElement(new IntValue(77));
        GameState.selected = other;
        GameScreen2.getInstance().showMenu(4);
        choose(GameStrings.actionLabels[20]);
        assertEquals("1056 [1, 77]", packet(0));
        GameScreen2.getInstance().showMenu(3);
        choose(GameStrings.actionLabels[72]);
        // The entry with a confirmation has sent nothing yet. Only the confirm screen is open.
        assertEquals(1, sent.size());
        Scene confirm = ScreenManager.findScreenById(1);
        assertNotNull(confirm);
        confirm.layout(0, GameStrings.keyCodeMap[0], -1, -1);
        assertEquals("Back sends nothing", 1, sent.size());
        GameScreen2.getInstance().showMenu(3);
        choose(GameStrings.actionLabels[72]);
        ScreenManager.findScreenById(1).layout(0, GameStrings.keyCodeMap[6], -1, -1);
        assertEquals("1132 [26, 77]", packet(1));
        // GameState is static, so the selection is cleared for later tests.
        GameState.selected = null;
    }

    /** A server message through Network's router: short status 0, then the tagged values. */
    static void receive(int id, int channel, String sender, String text) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeShort(0);
        // Type 3 then the command id, type 2 the channel byte, type 6 before each string.
        out.writeByte(3);
        out.writeShort(id);
        out.writeByte(2);
        out.writeByte(channel);
        out.writeByte(6);
        out.writeUTF(sender);
        out.writeByte(6);
        out.writeUTF(text);
        Network.session.onData(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void chatSendsAWhisperShowsTheLinesAndSettingsToggleAndAreKept() throws Exception {
        CommandHandler.getInstance().whisperTarget = "Lan";
        Scene chat = MenuManager.openScreen(94);
        chat.setTitle(GameStrings.actionLabels[12] + " Lan");
        ((TextInputField) chat.findWidget(94003)).setText("Chào");
        chat.layout(0, GameStrings.keyCodeMap[6], -1, -1);
        assertEquals("1060 [1, Lan, Chào]", packet(0));
        assertEquals("", ((TextInputField) chat.findWidget(94003)).getText());
        PagedTextItem lines = (PagedTextItem) chat.findWidget(94002);
        int height = lines.getContentHeight();
        receive(302, 1, "Lan", "Chào bạn");
        // A whisper to the open chat adds a line, so the text grows.
        assertTrue("the line shows", lines.getContentHeight() > height);
        // Back closes the chat. Whispers after that count as unread.
        chat.layout(0, GameStrings.keyCodeMap[0], -1, -1);
        int unread = CommandHandler.getInstance().getUnreadCount();
        receive(302, 1, "Minh", "Ở đâu?");
        assertEquals("a whisper to a closed chat is unread", unread + 1, CommandHandler.getInstance().getUnreadCount());
        // The last sender becomes the whisper target.
        assertEquals("Minh", CommandHandler.getInstance().whisperTarget);

        // The starting value is saved so each toggle can be checked against it.
        boolean debug = GameScreen2.debugMode;
        Scene settings = MenuManager.openScreen(93);
        ItemList list = (ItemList) settings.findWidget(93002);
        list.setSelectedIndex(1);
        settings.layout(0, GameStrings.keyCodeMap[6], -1, -1);
        assertEquals(!debug, GameScreen2.debugMode);
        assertTrue(list.getSelectedText().endsWith(debug ? "Tắt" : "Bật"));
        // Resetting the flag in memory and then reloading shows the toggled value came from the
        // settings store.
        GameScreen2.debugMode = debug;
        MenuManager.loadSettings();
        assertEquals("kept in the settings store", !debug, GameScreen2.debugMode);
        // Toggling again puts both the flag and the stored setting back for later tests.
        settings.layout(0, GameStrings.keyCodeMap[6], -1, -1);
        assertEquals(debug, GameScreen2.debugMode);
    }
}
