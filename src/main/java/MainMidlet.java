/*
 * Binds the game canvas to the MIDlet lifecycle: the constructor builds it and starts the shared
 * game thread, startApp shows it and clears GameScreen.loopIdle, pauseApp hides it and sets that
 * flag, and destroyApp stops the game and drops the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {

    private static GameScreen gameCanvas;
    public static Display display;

    public MainMidlet() {
        display = Display.getDisplay(this);
        // A failure here is only printed, so gameCanvas can stay null, which destroyApp checks
        // before calling stopGame.
        try {
            gameCanvas = new GameScreen(this);
            GameScreen.gameThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void startApp() {
        // MicroEmulator answers a setCurrent of the displayable already shown with a late
        // hideNotify, which would leave the game loop idle after a resume.
        if (display.getCurrent() != gameCanvas) {
            display.setCurrent(gameCanvas);
        }
        GameScreen.loopIdle = false;
    }

    @Override
    public final void pauseApp() {
        gameCanvas.hideNotify();
        notifyPaused();
        GameScreen.loopIdle = true;
    }

    @Override
    public final void destroyApp(boolean unconditional) {
        if (gameCanvas != null) {
            GameScreen.stopGame();
        }
        gameCanvas = null;
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;
        notifyDestroyed();
    }
}
