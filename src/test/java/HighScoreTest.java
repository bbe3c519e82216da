/*
 * Plays Classic to its end with a score above the whole table, enters a name in the platform text
 * box and checks that the name is laid out and stored in record store "4200". It then resets the
 * scores through the High scores page and checks that both the record and the Classic table lose
 * the name.
 */
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import org.junit.After;
import org.junit.Test;

public class HighScoreTest {

    static boolean stored(String name) {
        // ISO-8859-1 maps each stored byte to one char, so an ASCII name is found wherever it sits
        // in the record.
        return new String(Emulator.record("4200"), StandardCharsets.ISO_8859_1).contains(name);
    }

    static boolean onPage(String name) {
        return String.valueOf(Emulator.field("laidOutText")).contains(name);
    }

    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    @Test
    public void aHighScoreIsStoredUnderTheEnteredNameShownOnItsPageAndGoneAfterAReset() throws Exception {
        Emulator.newGame("More modes", "Classic");
        // A score that beats the whole table, and one heart left so that the game ends soon.
        Emulator.setPlayer("totalScore", 99999);
        Emulator.setPlayer("shotsLeft", 1);

        // Messages such as a trophy wait for OK, with the board frozen.
        for (int t = 0; t < 600 && !(Emulator.display().getCurrent() instanceof TextBox); t++) {
            if (Emulator.shown().contains("OK")) {
                Emulator.key(Emulator.SELECT);
            }
            Thread.sleep(200);
        }
        TextBox name = (TextBox) Emulator.display().getCurrent();
        name.setString("ANN");
        // The game's OK command is fired on the box directly, as the platform would fire it.
        Emulator.display().commandAction((Command) Emulator.field("okCommand"), name);
        Emulator.await(() -> onPage("ANN") && stored("ANN"));

        Emulator.keyUntil(Emulator.LEFT_SOFT, () -> Emulator.shown().contains("High scores"));
        Emulator.choose("High scores", () -> Emulator.shown().contains("Reset high scores"));
        Emulator.choose("Reset high scores", () -> Emulator.shown().contains("Yes"));
        Emulator.tapUntil("Yes", () -> !stored("ANN"));
        Emulator.choose("Classic", () -> onPage("DRZ"));
        assertFalse(onPage("ANN"));
    }
}
