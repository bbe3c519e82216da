/*
 * Checks main-menu pages by keys and taps. Each test starts from a first install's main menu with
 * sound off and stops the MIDlet afterwards. The tests cover the focus kept across Back, the About
 * and Help pages, scrolling a long help text, and both answers to the exit prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    @Before
    public void mainMenu() throws Exception {
        Emulator.toMainMenu(false);
    }

    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    @Test
    public void anEntryOpensItsPageAndBackRestoresTheRow() throws Exception {
        Emulator.choose("Options", () -> Emulator.shown().contains("Vibration"));
        Emulator.keyUntil(Emulator.LEFT_SOFT, () -> Emulator.shown().contains("Play"));
        assertEquals("Options", Emulator.focused());
    }

    @Test
    public void theAboutPageShowsItsTextAndATapOpensHelp() throws Exception {
        Emulator.tapUntil("About", () -> String.valueOf(Emulator.field("laidOutText")).contains("Turn the pieces"));
        Emulator.tapUntil("Back", () -> Emulator.shown().contains("Help"));
        Emulator.tapUntil("Help", () -> Emulator.shown().contains("Multiplier"));
    }

    @Test
    public void aHelpTextLongerThanItsBoxScrollsToItsEndAndBack() throws Exception {
        Emulator.choose("Help", () -> Emulator.shown().contains("Modes"));
        Emulator.choose("Modes", () -> String.valueOf(Emulator.field("laidOutText")).contains("Practice"));
        short[] stops = (short[]) Emulator.field("scrollStops");
        // Scroll stops are in units of 1024 of scrollPos, so shifting the last stop left by 10
        // gives the end position.
        int end = stops[(Integer) Emulator.field("scrollStopCount") - 1] << 10;
        assertTrue(end > 0);
        Emulator.keyUntil(Emulator.DOWN, () -> (Integer) Emulator.field("scrollPos") == end);
        // One more DOWN at the end must leave the position where it is.
        Emulator.key(Emulator.DOWN);
        Thread.sleep(500);
        assertEquals(end, Emulator.field("scrollPos"));
        Emulator.keyUntil(Emulator.UP, () -> (Integer) Emulator.field("scrollPos") == 0);
    }

    @Test
    public void noClosesTheExitPromptAndYesEndsTheMidlet() throws Exception {
        MIDlet game = Emulator.midlet();
        Emulator.choose("Exit", () -> Emulator.shown().contains("No"));
        assertTrue(String.valueOf(Emulator.field("laidOutText")).contains("Exit?"));
        Emulator.tapUntil("No", () -> Emulator.shown().contains("Play"));
        assertSame(game, Emulator.midlet());

        // The class is taken before exiting, because gameClass loads through the running MIDlet,
        // which is gone afterwards.
        Class<?> gameScreen = Emulator.gameClass();
        Emulator.choose("Exit", () -> Emulator.shown().contains("Yes"));
        Emulator.tapUntil("Yes", () -> Emulator.midlet() != game);
        // getField finds gameThread only because it is public, and it must be null once the MIDlet
        // has ended.
        assertNull(gameScreen.getField("gameThread").get(null));
    }
}
