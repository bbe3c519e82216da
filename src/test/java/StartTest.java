import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesTheMainMenu() throws Exception {
        Emulator.toMainMenu(true);
        List<String> menu = Emulator.shown();
        assertTrue(menu.toString(), menu.containsAll(java.util.Arrays.asList("Play", "Options", "Help", "High scores", "About", "Exit")));
    }
}
