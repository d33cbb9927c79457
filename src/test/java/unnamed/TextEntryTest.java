/*
 * Tests text entry and rich-text widgets by calling ScreenManager.layout or Scene.layout once per
 * frame, with no game-loop thread. The key code goes in the first two arguments, or in
 * GameScreen.actionCode for digits, and a tap position in the last two. The tests cover multitap
 * letters in a menu field and its FIRE answer, the length limit and clearing of a TextInputField,
 * and password painting compared pixel by pixel. They also cover PageLayout markup colours and
 * wrapping, and choice selection in a PagedTextItem by keys and by tap. GameScreen codes,
 * PageLayout's static selection and the answer field are shared statics, so tests set them up or
 * clear them before use.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextEntryTest {
    /**
     * The last action RECORDER received; it is static and not reset between tests, so one check
     * sets it to 0 first.
     */
    static int answer;

    /**
     * Passed as the menu handler and as a Scene's handler, so every answered widget writes its
     * action into answer.
     */
    static final Callback RECORDER = new UnitStats() {
        public void onEvent(int action, Widget source) {
            answer = action;
        }
    };

    /** One frame with a key pressed as GameScreen.keyPressed maps it: a digit sets actionCode, 'F' is FIRE. */
    static void key(char c) {
        GameScreen.actionCode = (short) (c == 'F' ? 0 : c);
        // Both '5' and 'F' carry -5 as move key and move code, while other digits carry none.
        GameScreen.moveCode = GameScreen.moveKey = (short) (c == '5' || c == 'F' ? -5 : 0);
        ScreenManager.layout(GameScreen.moveKey, GameScreen.moveCode, -1, -1);
        // A second frame with every code cleared, so each call is one press and one release.
        GameScreen.actionCode = GameScreen.moveCode = GameScreen.moveKey = 0;
        ScreenManager.layout(0, 0, -1, -1);
    }

    static void pause() throws InterruptedException {
        // The 1.1 s wait plus an idle frame lets a pending multitap letter time out and be
        // committed.
        Thread.sleep(1100);
        ScreenManager.layout(0, 0, -1, -1);
    }

    @Test
    public void menuFieldTakesMultitapLettersAndFireAnswers() throws Exception {
        Phone.setUp();
        ScreenManager.getInstance();
        // The menu answers with action 66 through RECORDER, and its text field has id 1003.
        Scene menu = ScreenManager.showMenu("Tên?", "Đổi tên", 66, -1, true, RECORDER, null);
        TextInputField field = (TextInputField) menu.findWidget(1003);
        // a = 2 pressed three times ("2AaBbCc"), then a pause commits it; another key commits too.
        String[] presses = { "222", "22222", "2222222", "1", "1", "2" };
        for (int k = 0; k < presses.length; k++) {
            for (int i = 0; i < presses[k].length(); i++) {
                key(presses[k].charAt(i));
            }
            // Only the first two groups wait; the 'c' group is committed by the following '1' key.
            if (k < 2) {
                pause();
            }
        }
        // FIRE answers the menu with its action 66 and commits the last '2'.
        key('F');
        assertEquals(66, answer);
        assertEquals("abc112", field.getText());
    }

    @Test
    public void numericPasswordClearAndMaxLength() throws Exception {
        Phone.setUp();
        // The 3 is the length limit: of "12345", only "123" is kept.
        TextInputField number = new TextInputField("", 3, 1, 0, 0, 0);
        Scene scene = new Scene(0, 0, 0, -1);
        scene.addWidget(number);
        number.setVisible(true);
        number.setFlag(1, true);
        for (char c : "12345".toCharArray()) {
            GameScreen.actionCode = (short) c;
            scene.layout(0, c == '5' ? -5 : 0, -1, -1);
        }
        GameScreen.actionCode = 0;
        assertEquals("123", number.getText());
        // 42, the character code of '*', deletes one character, and -8 deletes another.
        scene.layout(42, 42, -1, -1);
        assertEquals("12", number.getText());
        scene.layout(-8, -8, -1, -1);
        assertEquals("1", number.getText());
        // A pending multitap letter is dropped first by '*'.
        TextInputField text = new TextInputField("ab", 10, 2, 0, 0, 0);
        // Gives the field the id that setFocus(7) looks up.
        text.slot = 7;
        scene.addWidget(text);
        text.setVisible(true);
        scene.setFocus(7);
        GameScreen.actionCode = '3';
        scene.layout(0, 0, -1, -1);
        GameScreen.actionCode = 0;
        // '*' removes only the pending '3', so the committed "ab" stays.
        scene.layout(42, 42, -1, -1);
        assertEquals("ab", text.getText());
        // A password paints the same stars for any text of one length.
        assertEquals(draw("abc", 4), draw("xyz", 4));
        assertFalse(draw("abc", 2).equals(draw("xyz", 2)));
    }

    @Test
    public void leftAtTheStartKeepsTheLetterThere() throws Exception {
        Phone.setUp();
        TextInputField field = new TextInputField("ab", 10, 2, 0, 0, 0);
        Scene scene = new Scene(0, 0, 0, -1);
        scene.addWidget(field);
        field.setVisible(true);
        field.setFlag(1, true);
        // LEFT with the caret already at the start and no widget to the left, then a letter.
        scene.layout(-3, -3, -1, -1);
        GameScreen.actionCode = '3';
        scene.layout(0, 0, -1, -1);
        GameScreen.actionCode = 0;
        pause();
        scene.layout(0, 0, -1, -1);
        assertEquals("3ab", field.getText());
    }

    /**
     * Paints a field of the given text and mode into an 80x16 image and returns its pixels as a
     * string. Alpha is masked off so only RGB is compared; equal strings mean identical drawings.
     */
    private static String draw(String s, int mode) {
        TextInputField field = new TextInputField(s, 10, mode, 0, 0, 0);
        field.setBounds(0, 0, 0);
        field.setSize(80, 16);
        Image image = Image.createImage(80, 16);
        field.paint(image.getGraphics());
        int[] rgb = new int[80 * 16];
        image.getRGB(rgb, 0, 80, 0, 0, 80, 16);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < rgb.length; i++) {
            out.append(rgb[i] & 0xffffff).append(',');
        }
        return out.toString();
    }

    @Test
    public void markupColoursWrapAndChoicesSelectWithKeys() throws Exception {
        Phone.setUp();
        PageLayout.reset();
        // "*2" and "*3" select palette colours 2 and 3, as hasColor confirms. The 60 px width
        // makes the text wrap to at least three lines.
        PageLayout layout = PageLayout.parse("*2đỏ *3xanh lá cây và chữ thường dài*b hết", 60, false, false);
        assertTrue(layout.countLines() >= 3);
        // Every line has the same height: the total is the line count times PageLayout.lineHeight.
        assertEquals(layout.countLines() * PageLayout.lineHeight, layout.getTotalHeight());
        Image image = Image.createImage(60, 80);
        layout.paint(image.getGraphics(), 0, 0, 60, 0, false, 2, 0);
        assertTrue(hasColor(image, GameStrings.colorPalette[2]) && hasColor(image, GameStrings.colorPalette[3]));

        PagedTextItem page = new PagedTextItem(120, 60, 10, 0, -1);
        Scene scene = new Scene(0, 0, 0, -1);
        page.slot = 1;
        // Links the page to slot 2, so DOWN past its last choice moves focus to the "OK" item.
        page.anchorDown = 2;
        TextItem below = new TextItem("OK", 0, 0);
        below.slot = 2;
        scene.addWidget(page);
        scene.addWidget(below);
        page.setVisible(true);
        below.setVisible(true);
        below.setFlag(1, true);
        scene.handler = RECORDER;
        // Each "*(label)n|data+" is a choice whose data is what getSelectedText returns. "yes" and
        // "stop" share a paragraph; "no" is in the next one.
        page.appendText("Hỏi: *(Có)1|yes+ *(Thôi)3|stop+", true);
        page.appendText("*(Không)2|no+", true);
        scene.setFocus(1);
        // The selection is read after a paint, as after each key below.
        page.paint(image.getGraphics());
        assertEquals("yes", PageLayout.getSelectedText());
        // RIGHT walks the choices of one paragraph (from no focused paragraph, as a dialog opens).
        scene.layout(-4, -4, -1, -1);
        page.paint(image.getGraphics());
        assertEquals("stop", PageLayout.getSelectedText());
        answer = 0;
        // This key on the selected "stop" choice reports action 7 to RECORDER and leaves the
        // selection in place.
        scene.layout(0, GameStrings.keyCodeMap[6], -1, -1);
        assertEquals(7, answer);
        assertEquals("stop", PageLayout.getSelectedText());
        // The first DOWN moves to the next paragraph's choice with focus still on the page. The
        // second DOWN leaves through anchorDown to slot 2.
        scene.layout(-2, -2, -1, -1);
        assertEquals(1, scene.getFocusId());
        page.paint(image.getGraphics());
        assertEquals("no", PageLayout.getSelectedText());
        scene.layout(-2, -2, -1, -1);
        assertEquals(2, scene.getFocusId());
    }

    @Test
    public void wrappedChoicesStaySelectable() throws Exception {
        Phone.setUp();
        PageLayout.reset();
        // The line is just wider than "Hỏi:", so "Có" starts the next line and the long choice
        // wraps.
        PagedTextItem page = new PagedTextItem(GameStrings.baseFont.stringWidth("Hỏi:") + 1, 160, 10, 0, -1);
        Scene scene = new Scene(0, 0, 0, -1);
        page.slot = 1;
        scene.addWidget(page);
        page.setVisible(true);
        page.appendText("Hỏi:*(Có)1|co+", true);
        page.appendText("*(Không đồng ý đâu)2|khong+", true);
        Image image = Image.createImage(60, 80);
        scene.setFocus(1);
        // DOWN reaches "co" on its own line, then the wrapped "khong" choice.
        scene.layout(-2, -2, -1, -1);
        page.paint(image.getGraphics());
        assertEquals("co", PageLayout.getSelectedText());
        scene.layout(-2, -2, -1, -1);
        page.paint(image.getGraphics());
        assertEquals("khong", PageLayout.getSelectedText());
    }

    @Test
    public void tapBesideTheTextSelectsTheParagraphsChoice() throws Exception {
        Phone.setUp();
        PageLayout.reset();
        PagedTextItem page = new PagedTextItem(120, 60, 10, 0, -1);
        Scene scene = new Scene(0, 0, 0, -1);
        page.slot = 1;
        page.setFlag(16, true);
        scene.addWidget(page);
        page.setVisible(true);
        page.appendText("*2Hỏi *(Có)1|yes+", true);
        scene.setFocus(1);
        // A tap at x 110, past the end of the short text in a 120 px page, still selects the
        // paragraph's only choice.
        scene.layout(0, 0, 110, GraphicsUtil.lineHeight + 2);
        assertEquals("yes", PageLayout.getSelectedText());
    }

    /**
     * The 5 s timeout fails the test instead of waiting if insertText or keepLastLines does not
     * return.
     */
    @Test(timeout = 5000)
    public void insertedTextCountsOnlyItsSelectableTokens() throws Exception {
        Phone.setUp();
        PageLayout.reset();
        PagedTextItem page = new PagedTextItem(120, 60, 10, 0, -1);
        // plain text: its choice has no action and no index
        page.insertText("*(Có) hay không", false);
        // With false, the choice is plain text and baseIndex stays 0.
        assertEquals(0, PageLayout.baseIndex);
        // a portrait (upper-case code) takes no index, the choice one
        page.insertText("#(5,6C) *(Có)1|yes+", true);
        // Inserting moves baseIndex down by its selectable tokens: one choice gives 0 - 1 = -1,
        // and the portrait adds nothing.
        assertEquals(-1, PageLayout.baseIndex);
        // cut to more rows than it has, a paragraph keeps its height
        PageLayout layout = PageLayout.parse("một hai", 120, false, false);
        // "một hai" fills one row, so keeping one or more rows leaves one lineHeight.
        layout.keepLastLines(layout.countLines());
        assertEquals(PageLayout.lineHeight, layout.getTotalHeight());
    }

    /**
     * Scans every pixel and compares RGB with alpha masked off; it returns on the first match.
     */
    private static boolean hasColor(Image image, int color) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) == color) {
                return true;
            }
        }
        return false;
    }
}
