/*
 * Boots the emulator and checks the main menu entries. A second test sets the game class's static
 * introFinished flag while the first-run prompt is open, then answers No and expects the menu's
 * Play entry.
 */
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;

public class StartTest {

    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    @Test
    public void startReachesTheMainMenu() throws Exception {
        Emulator.toMainMenu(true);
        List<String> menu = Emulator.shown();
        // The list is the failure message, so a missing entry shows what was on screen.
        assertTrue(menu.toString(), menu.containsAll(Arrays.asList("Play", "Options", "Help", "High scores", "About", "Exit")));
    }

    @Test
    public void aShowNoticeBeforeTheSoundPromptLeadsToTheMenuOnceItIsAnswered() throws Exception {
        Emulator.newInstall();
        Emulator.start();
        Emulator.await(() -> Emulator.shown().contains("No"));
        // What showNotify leaves when the canvas is shown after run() starts and before the prompt.
        java.lang.reflect.Field skip = Emulator.gameClass().getDeclaredField("introFinished");
        skip.setAccessible(true);
        // A null target works because introFinished is static.
        skip.setBoolean(null, true);
        Thread.sleep(500);
        Emulator.tapUntil("No", () -> Emulator.shown().contains("Play"));
    }
}
