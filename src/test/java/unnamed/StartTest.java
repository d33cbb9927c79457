package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {

    /** Waits for frames of the game loop, then for the loop to be asleep between two frames. */
    static void frames(int n) throws Exception {
        int end = GameScreen.frameCount + n;
        // Gives up after 10 s, so a stopped loop fails the assertion instead of hanging.
        long limit = System.currentTimeMillis() + 10000;
        while (GameScreen.frameCount < end && System.currentTimeMillis() < limit) {
            Thread.sleep(5);
        }
        assertTrue("the game loop draws frames", GameScreen.frameCount >= end);
        // Sleeping a third of frameDelay after a frame lands between two frames, so checks don't
        // race the loop.
        Thread.sleep(GameStrings.frameDelay / 3);
    }

    @Test
    public void midletShowsTheGameScreenAndItsLoopRuns() throws Exception {
        Phone.setUp();
        // True only if no earlier test in this JVM has started the loop.
        boolean first = GameScreen.frameCount == 0;
        GameMidlet midlet = new GameMidlet();
        midlet.startApp();
        GameScreen screen = GameScreen.getInstance();
        frames(3);
        assertSame(screen, Display.getDisplay(midlet).getCurrent());
        assertEquals(100, GameScreen.loadPercent);
        Scene login = ScreenManager.findScreenById(2);
        if (login == null && !first) {
            // the start ran in an earlier test of this JVM, which has closed its screen 2
            login = ScreenManager.openScreen(2);
        }
        assertNotNull(login);
        assertSame(login, ScreenManager.findScreenById(ScreenManager.getTopScreenType()));

        // held across a frame: phase 4, the code is consumed and the focus has moved once
        int focus = login.getFocusId();
        screen.keyPressed(-2);
        // The last decimal digit of stateCode is the key phase. Phase 1 means pressed and not yet
        // seen by the loop.
        assertEquals(1, GameScreen.stateCode % 10);
        assertEquals(GameStrings.keyCodeMap[5], GameScreen.moveCode);
        frames(1);
        // Phase 4 means still held after a frame. moveCode is cleared, so the focus moves only
        // once.
        assertEquals(4, GameScreen.stateCode % 10);
        assertEquals(0, GameScreen.moveCode);
        assertTrue(focus != login.getFocusId());
        screen.keyReleased(-2);
        assertEquals(0, GameScreen.stateCode % 10);
        // released before the loop saw it: phase 2, cleared by the next frame
        screen.keyPressed(-1);
        screen.keyReleased(-1);
        // A key pressed and released within one frame gives phase 2, so the loop still sees it
        // once and moves the focus back.
        assertEquals(2, GameScreen.stateCode % 10);
        frames(1);
        assertEquals(0, GameScreen.stateCode % 10);
        assertEquals(focus, login.getFocusId());

        GameState.topText = "Chào";
        frames(1);
        assertNotNull(GameState.topText);
        // The frame count assumes the text moves 3 pixels a frame across the screen plus its own
        // width. For example, 176 + 24 = 200 pixels take 200 / 3 + 1 = 67 frames.
        frames((GameScreen.screenWidth + GameStrings.baseFont.stringWidth("Chào")) / 3 + 1);
        assertNull(GameState.topText);
    }
}
