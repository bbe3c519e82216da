import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Static fields let the game loop reach the canvas and display; the constructor fills them before
 * startApp runs.
 */
public final class MainMidlet extends MIDlet {

    private static GameCanvas gameCanvas;
    public static Display display;

    public MainMidlet() {
        display = Display.getDisplay(this);
        // A failure here leaves gameCanvas null, so startApp would set a null current displayable.
        try {
            gameCanvas = new GameCanvas(this);
            // The loop thread starts at construction, before the canvas is shown, and keeps
            // running while paused.
            GameCanvas.gameThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void startApp() {
        display.setCurrent(gameCanvas);
        GameCanvas.paused = false;
    }

    @Override
    public final void pauseApp() {
        // Calls the canvas hide hook directly, since the platform may not do so before the pause
        // is reported.
        gameCanvas.hideNotify();
        notifyPaused();
        GameCanvas.paused = true;
    }

    @Override
    public final void destroyApp(boolean unconditional) {
        // Release runs only if construction got as far as creating the canvas.
        if (gameCanvas != null) {
            GameCanvas.release();
        }
        gameCanvas = null;
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;
        notifyDestroyed();
    }
}
