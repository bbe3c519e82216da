import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

public class TrophyTest {

    static byte[] trophyBits(byte[] options) {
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
        Emulator.setPlayer("posY", 3000);
        Emulator.await(() -> String.valueOf(Emulator.field("currentKey")).contains("Classic 1"));
        byte[] won = trophyBits(Emulator.record("ropt"));
        assertEquals(4, won[0] & 4);

        Emulator.stop();
        Emulator.start();
        Emulator.await(() -> Emulator.shown().contains("No"));
        assertArrayEquals(won, trophyBits((byte[]) Emulator.field("mapData")));
    }
}
