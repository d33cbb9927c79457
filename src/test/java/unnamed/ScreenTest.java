/*
 * Tests ScreenManager's stack of scenes through simulated key frames and taps: a menu over a
 * dialog, focus moves in an input menu, tap hit-testing and a toast over screen 2. RECORDER is a
 * shared callback that stores the last action code and source widget for assertions. press runs
 * one frame with a key down and one with no key, so each call is a single fresh press. Tests close
 * the screens they open so later tests find the stack as before.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScreenTest {
    static int lastCode;
    static Widget lastSource;

    static final Callback RECORDER = new UnitStats() {
        public void onEvent(int action, Widget source) {
            lastCode = action;
            lastSource = source;
        }
    };

    /** One frame of the game loop with key (a GameScreen key code) just pressed. */
    static void press(int key) {
        // Both key fields are set for the pressed frame and cleared for the next one, so the key
        // reads as pressed and then released.
        GameScreen.moveKey = (short) key;
        GameScreen.moveCode = (short) key;
        ScreenManager.layout(GameScreen.moveKey, GameScreen.moveCode, -1, -1);
        GameScreen.moveKey = 0;
        GameScreen.moveCode = 0;
        ScreenManager.layout(0, 0, -1, -1);
    }

    /**
     * Key codes passed to press for the four directions and fire.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    @Test
    public void menuOverDialogTakesKeysAndClosesToTheDialog() throws Exception {
        Phone.setUp();
        ScreenManager.getInstance();
        Scene dialog = ScreenManager.showDialog("Chào bạn", "Tin", 0, 0L);
        assertEquals(50, ScreenManager.getTopScreenType());
        Scene menu = ScreenManager.showMenu("", "Chọn", 77, -1, false, RECORDER,
                new String[] { "Một", "Hai", "Ba" });
        assertEquals(1, ScreenManager.getTopScreenType());
        // The menu starts focused on its list widget 1006.
        assertEquals(1006, menu.getFocusId());
        press(DOWN);
        press(DOWN);
        press(UP);
        lastCode = 0;
        // Down, down, up leaves the second item selected, so fire reports action 77 with "Hai".
        press(FIRE);
        assertEquals(77, lastCode);
        assertEquals("Hai", ((ItemList) lastSource).getSelectedText());
        // Choosing closes the menu, leaving the dialog on top again.
        assertSame(dialog, ScreenManager.findScreenById(ScreenManager.getTopScreenType()));
        Image image = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        // Drawing the remaining stack must work after the menu has closed.
        ScreenManager.render(image.getGraphics());
        ScreenManager.closeScreenById(50);
    }

    @Test
    public void focusFollowsAnchorsPastHiddenWidgets() throws Exception {
        Phone.setUp();
        ScreenManager.getInstance();
        // An input menu: field 1003 shown, list 1006 hidden, OK 1004 and Back 1005.
        Scene menu = ScreenManager.showMenu("Tên?", "Đổi tên", 88, 99, true, RECORDER, null);
        // With an input field, focus starts on it instead of the list.
        assertEquals(1003, menu.getFocusId());
        press(DOWN);
        // Moving down from 1003 skips hidden list 1006 and lands on OK, 1004.
        assertEquals(1004, menu.getFocusId());
        press(RIGHT);
        assertEquals(1005, menu.getFocusId());
        press(UP);
        assertEquals(1003, menu.getFocusId());
        press(DOWN);
        press(FIRE);
        // OK reports the first code, 88, and closes the menu.
        assertEquals(88, lastCode);
        assertEquals(0, ScreenManager.findScreenById(1) == null ? 0 : 1);
        menu = ScreenManager.showMenu("Tên?", "Đổi tên", 88, 99, true, RECORDER, null);
        press(DOWN);
        press(RIGHT);
        press(FIRE);
        // Back, reached by moving right from OK, reports the second code, 99.
        assertEquals(99, lastCode);
        assertEquals(null, ScreenManager.findScreenById(1));
    }

    @Test
    public void tapClicksATextItemOnlyInsideIt() throws Exception {
        Phone.setUp();
        Scene scene = new Scene(0, 0, 0, -1);
        TextItem ok = new TextItem("OK", 0, 0);
        ok.slot = 1;
        ok.setPosition(10, 20);
        ok.setSize(40, 16);
        scene.addWidget(ok);
        ok.setVisible(true);
        ok.setFlag(1, true);
        scene.handler = RECORDER;
        lastCode = -1;
        // A tap at (150, 150) lies outside the 40 x 16 item at (10, 20), so no event fires.
        scene.layout(0, 0, 150, 150);
        assertEquals(-1, lastCode);
        // The y value is shifted by the item's offset so the tap falls inside its drawn area.
        scene.layout(0, 0, 20, 25 - ok.getOffset(ok.bits));
        assertEquals(0, lastCode);
    }

    @Test
    public void toastShowsItsTextAndHidesTheOverlay() throws Exception {
        Phone.setUp();
        ScreenManager.getInstance();
        boolean opened = ScreenManager.findScreenById(2) == null;
        ScreenManager.openScreen(2);
        Scene toast = ScreenManager.showToast("Đã lưu");
        assertNotNull(toast.findWidget(50002));
        // While the toast is up, the Hud2 overlay is hidden.
        assertEquals(false, Hud2.getInstance().visible);
        assertEquals(true, toast.findWidget(50002).isVisible());
        ScreenManager.closeScreenById(50);
        // The overlay becomes visible again only after one layout frame following the close.
        ScreenManager.layout(0, 0, -1, -1);
        assertEquals(true, Hud2.getInstance().visible);
        assertEquals(2, ScreenManager.getTopScreenType());
        // Screen 2 is closed only if this test opened it.
        if (opened) {
            ScreenManager.closeScreenById(2);
        }
    }
}
