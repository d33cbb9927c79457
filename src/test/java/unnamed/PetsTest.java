/*
 * Tests the pets list screen: opening it, building it from a server list and sending action 1130
 * for mount, release and rename. setUp reuses MenusTest's setup and clears lists and the renderer
 * cache, so each test starts from the same screen state. pets builds a reply table with code 301,
 * helpers read list rows and the count label, and act selects a row and chooses a menu entry. Sent
 * packets are checked through MenusTest.packet strings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Before;
import org.junit.Test;

public class PetsTest {

    @Before
    public void setUp() throws Exception {
        new MenusTest().setUp();
        Resources.initLists();
        Renderer.getInstance().clearCache();
    }

    /** The server's pet list (301): byte count, then id, kind, name, level, status, mount per pet. */
    static ValueTable pets(Object[][] rows) {
        // Each pet adds six values, with kind 4100001, level 12 and status 0 fixed, so only id,
        // name and mount vary between rows.
        ValueTable table = new ValueTable();
        table.values.addElement(new ShortItem((short) 301));
        table.values.addElement(new ByteValue((byte) rows.length));
        for (int i = 0; i < rows.length; i++) {
            table.values.addElement(new IntValue(((Integer) rows[i][0]).intValue()));
            table.values.addElement(new IntValue(4100001));
            table.values.addElement(new StringValue((String) rows[i][1]));
            table.values.addElement(new ShortItem((short) 12));
            table.values.addElement(new ByteValue((byte) 0));
            table.values.addElement(new ByteValue((byte) ((Integer) rows[i][2]).intValue()));
        }
        return table;
    }

    static String row(Scene scene, int row) {
        return ((TextItem) ((ListElement) scene.findWidget(146005)).getItem(row)).getText();
    }

    static String count(Scene scene) {
        // Item 1 of widget 146006 reads as "shown/3", for example "2/3" after two pets are loaded.
        return ((DigitLabel) ((ListElement) scene.findWidget(146006)).getItem(1)).getText();
    }

    static void act(Scene scene, int row, String label) {
        ((ListElement) scene.findWidget(146005)).select(row);
        // Passing keyCodeMap[6] as the key opens the actions for the selected row before the label
        // is chosen.
        scene.layout(0, GameStrings.keyCodeMap[6], -1, -1);
        MenusTest.choose(label);
    }

    @Test
    public void petsEntryOpensTheListAndAnActionSends1130() throws Exception {
        GameScreen2.getInstance().showMenu(1);
        MenusTest.choose(GameStrings.uiLabels[52]);
        // Opening the pets entry sends 1130 with a single 0 before any list arrives.
        assertEquals("1130 [0]", MenusTest.packet(0));
        Hud.getInstance().loadPets(pets(new Object[][] { { new Integer(501), "Hổ con", new Integer(0) },
                { new Integer(502), "Ngựa trắng", new Integer(1) } }));
        // The arriving list opens screen 146.
        Scene scene = ScreenManager.findScreenById(146);
        assertNotNull(scene);
        assertEquals("Hổ con", row(scene, 0));
        assertEquals("Ngựa trắng", row(scene, 1));
        assertEquals("2/3", count(scene));
        act(scene, 1, "C\u01b0\u1ee1i th\u00fa");
        // Packet fields are action code 10, the pet id and a trailing value; choosing a different
        // label for the first row sends 0 instead of 1.
        assertEquals("1130 [10, 502, 1]", MenusTest.packet(1));
        act(scene, 0, GameStrings.messages[140]);
        assertEquals("1130 [10, 501, 0]", MenusTest.packet(2));
    }

    @Test
    public void releaseAndRenameFollowTheAnswerAndTheCountKeepsUp() throws Exception {
        Scene scene = ShopHandler.getInstance().open(null, 0, 0, 0);
        Hud.getInstance().loadPets(pets(new Object[][] { { new Integer(501), "Hổ con", new Integer(0) },
                { new Integer(502), "Ngựa trắng", new Integer(1) }, { new Integer(503), "Cáo", new Integer(0) } }));
        assertEquals("3/3", count(scene));
        act(scene, 2, GameStrings.actionLabels[109]);
        // Index 0 already holds an earlier packet, so the release is the second one sent; it
        // carries code 1 and the pet id.
        assertEquals("1130 [1, 503]", MenusTest.packet(1));
        Hud.getInstance().loadPets(pets(new Object[][] { { new Integer(501), "Hổ con", new Integer(0) },
                { new Integer(502), "Ngựa trắng", new Integer(1) } }));
        // A shorter list replaces the rows and updates the count on the screen already open.
        assertEquals("2/3", count(scene));
        assertEquals(2, ((ListElement) scene.findWidget(146005)).getData().size());
        act(scene, 0, GameStrings.actionLabels[108]);
        Scene input = ScreenManager.findScreenById(1);
        TextInputField field = (TextInputField) input.findWidget(1003);
        // Rename opens input screen 1, with its field in mode 2.
        assertEquals(2, field.getMode());
        field.setText("Hổ vàng");
        input.layout(0, GameStrings.keyCodeMap[6], -1, -1);
        // Confirming sends code 2, the pet id of the selected row and the new name.
        assertEquals("1130 [2, 501, Hổ vàng]", MenusTest.packet(2));
    }

    @Test
    public void anEmptyNewNameShowsTheMessageAndSendsNothing() throws Exception {
        Scene scene = ShopHandler.getInstance().open(null, 0, 0, 0);
        Hud.getInstance().loadPets(pets(new Object[][] { { new Integer(501), "Hổ con", new Integer(0) } }));
        act(scene, 0, GameStrings.actionLabels[108]);
        Scene input = ScreenManager.findScreenById(1);
        ((TextInputField) input.findWidget(1003)).setText("");
        input.layout(0, GameStrings.keyCodeMap[6], -1, -1);
        // The empty name adds nothing to the single entry already sent, and dialog screen 50 opens
        // instead.
        assertEquals(1, MenusTest.sent.size());
        assertNotNull(ScreenManager.findScreenById(50));
    }
}
