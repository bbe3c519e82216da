/*
 * Wins a Classic trophy by setting the score to 3000 and waits for its message and its stored bit
 * in the ropt record. It then restarts and checks that the options the game loads carry the same
 * trophy bytes.
 */
import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

public class TrophyTest {

    static byte[] trophyBits(byte[] options) {
        // The end index is exclusive, so bytes 6 to 13 are compared, eight in all.
        return Arrays.copyOfRange(options, 6, 14);
    }

    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    @Test
    public void aTrophyWonInPlayIsAnnouncedStoredAndKeptAcrossARestart() throws Exception {
        Emulator.newGame("More modes", "Classic");
        // Past the first score trophy of the mode.
        Emulator.setPlayer("totalScore", 3000);
        Emulator.await(() -> String.valueOf(Emulator.field("laidOutText")).contains("Classic 1"));
        // The bit is stored right after the message opens.
        Emulator.await(() -> (Emulator.record("ropt")[6] & 4) != 0);
        byte[] won = trophyBits(Emulator.record("ropt"));

        Emulator.stop();
        Emulator.start();
        Emulator.await(() -> Emulator.shown().contains("No"));
        // Compares against the loaded optionsRecord field rather than the store, so the check
        // covers loading at start.
        assertArrayEquals(won, trophyBits((byte[]) Emulator.field("optionsRecord")));
    }
}
