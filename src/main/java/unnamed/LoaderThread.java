/*
 * Runs apart from the game loop, drawing the GameScreen's load screen until loading ends, then
 * hands control back by releasing the screen's resources and clearing its loader thread reference.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Paints the load screen about every 50 ms until the load reaches 100 %, then frees its images.
 */
public class LoaderThread extends Thread {
    private GameScreen screen;

    public LoaderThread(GameScreen screen) {
        this.screen = screen;
    }

    public void run() {
        Graphics g = this.screen.graphics;
        while (true) {
            GameScreen.paintLoadScreen(this.screen, g);
            this.screen.flushGraphics();
            // The check comes after the flush, so the frame drawn at 100 % is shown once before
            // the loop ends.
            if (GameScreen.loadPercent >= 100) {
                break;
            }
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
        }
        try {
            this.screen.releaseResources();
        } catch (Exception e) {
        }
        GameScreen.setLoaderThread(this.screen, null);
    }
}
