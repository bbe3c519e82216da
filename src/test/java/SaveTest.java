/*
 * Saves a Classic game by leaving it for the main menu, restarts the emulator and checks that
 * Continue brings back the same game, after which the save is gone. The score is set by hand so
 * the restored value is one a fresh game would not have. The record stores are counted before the
 * restart, and that count is the baseline for the last check. Each test ends with Emulator.stop.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class SaveTest {

    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    @Test
    public void aGameLeftForTheMainMenuContinuesOnceAfterARestart() throws Exception {
        Emulator.newGame("More modes", "Classic");
        Emulator.setPlayer("totalScore", 1234);
        Object hearts = Emulator.player("shotsLeft");
        Object level = Emulator.player("kind");

        Emulator.keyUntil(Emulator.LEFT_SOFT, () -> Emulator.shown().contains("Resume"));
        Emulator.choose("Main menu", () -> Emulator.shown().contains("Yes"));
        Emulator.tapUntil("Yes", () -> Emulator.shown().contains("Continue"));
        // Counted after the game is left, so the saved game's store is included here, and the
        // final await expects exactly one fewer.
        int stores = MIDletBridge.getRecordStoreManager().listRecordStores().length;

        Emulator.stop();
        Emulator.start();
        // After the restart the first prompt is answered No, as in StartTest, before the menu with
        // Continue shows.
        Emulator.tapUntil("No", () -> Emulator.shown().contains("Continue"));
        Emulator.choose("Continue", () -> Emulator.field("player") != null);
        Emulator.await(() -> (Integer) Emulator.field("roundPhase") >= 2);
        assertEquals(190, Emulator.field("gameType"));
        // The message on Continue names the mode; the game is not over.
        assertEquals("Classic game", Emulator.field("caption"));
        assertEquals(1234, Emulator.player("totalScore"));
        assertEquals(hearts, Emulator.player("shotsLeft"));
        assertEquals(level, Emulator.player("kind"));
        // One resume only: the save is gone.
        Emulator.await(() -> MIDletBridge.getRecordStoreManager().listRecordStores().length == stores - 1);
    }
}
