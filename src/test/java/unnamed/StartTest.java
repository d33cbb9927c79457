package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {

    @Test
    public void midletShowsTheGameScreenAndItsLoopRuns() throws Exception {
        Phone.setUp();
        GameMidlet midlet = new GameMidlet();
        midlet.startApp();
        assertSame(GameScreen.getInstance(), Display.getDisplay(midlet).getCurrent());
        int frames = GameScreen.frameCount;
        long end = System.currentTimeMillis() + 10000;
        while (GameScreen.frameCount < frames + 3 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("the game loop draws frames", GameScreen.frameCount >= frames + 3);
    }
}
