/*
 * From a first install, changes sound, vibration, tutorial and option 2, then waits until record
 * store "ropt" holds the changes. It then restarts without a new install and checks that the
 * options are read back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class OptionsTest {

    static byte[] options() {
        return (byte[]) Emulator.field("optionsRecord");
    }

    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    @Test
    public void theSoundPromptAndTheOptionsAreKeptAcrossARestart() throws Exception {
        Emulator.toMainMenu(true);
        assertEquals(1, options()[0]);
        Emulator.choose("Options", () -> Emulator.shown().contains("Vibration"));
        Emulator.choose("Vibration", () -> options()[1] == 0);
        Emulator.choose("Tutorial", () -> options()[15] == 1);
        Emulator.keyUntil(Emulator.UP, () -> Emulator.focused() == null);
        // -3 is the LEFT key code. It is pressed with nothing focused until option 2 reads 24.
        Emulator.keyUntil(-3, () -> options()[2] == 24);
        Emulator.choose("Sound", () -> options()[0] == 0);
        Emulator.await(() -> Emulator.record("ropt")[0] == 0);
        byte[] stored = Emulator.record("ropt");
        assertEquals(16, stored.length);
        assertEquals(0, stored[1]);
        assertEquals(1, stored[15]);

        Emulator.stop();
        // There is no newInstall here, so the stores from the first run stay.
        Emulator.start();
        Emulator.await(() -> Emulator.shown().contains("Yes"));
        assertEquals(0, options()[1]);
        assertEquals(1, options()[15]);
    }
}
