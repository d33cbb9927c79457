package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it shows the game canvas.
 */
public class GameMidlet extends MIDlet {

    protected void startApp() {
        // Runs again on every resume, so the canvas is made current each time.
        Display.getDisplay(this).setCurrent(GameScreen.getInstance());
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
