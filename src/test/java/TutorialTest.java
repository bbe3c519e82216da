import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class TutorialTest {

    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    @Test
    public void theFirstGameIsTheTutorialAndItsSkipSquareStartsTheChosenMode() throws Exception {
        Emulator.toMainMenu(false);
        Emulator.choose("Play", () -> Emulator.shown().contains("More modes"));
        Emulator.choose("Levels", () -> Emulator.field("player") != null);
        Emulator.await(() -> (Boolean) Emulator.field("autoFire") && Emulator.shown().contains("OK"));
        assertEquals(190, Emulator.field("currentAction"));
        // The skip square sits in the bottom left corner.
        int height = (Integer) Emulator.field("screenHeight");
        Emulator.tap(25, height - 25);
        Emulator.await(() -> !(Boolean) Emulator.field("autoFire"));
        assertEquals(184, Emulator.field("currentAction"));
        Emulator.await(() -> Emulator.record("ropt")[15] == 1);
    }
}
