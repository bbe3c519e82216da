import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PlayTest {

    static Object player(String member) {
        return Emulator.member(Emulator.field("player"), member);
    }

    static int[] rotations() {
        Object[] cells = (Object[]) Emulator.field("units");
        int[] rotations = new int[cells.length];
        for (int i = 0; i < cells.length; i++) {
            rotations[i] = (Integer) Emulator.member(cells[i], "valueA");
        }
        return rotations;
    }

    @Before
    public void classicGame() throws Exception {
        Emulator.newGame("More modes", "Classic");
    }

    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    @Test
    public void aTurnedPieceTurnsAndTheDropsFlowUntilPointsOrHeartsChange() throws Exception {
        int[] before = rotations();
        Emulator.keyUntil(Emulator.SELECT, () -> !java.util.Arrays.equals(before, rotations()));
        short hearts = (Short) player("tileX");
        Emulator.await(() -> (Integer) player("posX") + (Integer) player("posY") > 0 || (Short) player("tileX") < hearts);
    }

    @Test
    public void aHighScoreAtGameOverIsStoredUnderTheEnteredName() throws Exception {
        // A score that beats the whole table, and one heart left so that the game ends soon.
        Object state = Emulator.field("player");
        java.lang.reflect.Field score = state.getClass().getDeclaredField("posY");
        score.setAccessible(true);
        score.setInt(state, 99999);
        java.lang.reflect.Field hearts = state.getClass().getDeclaredField("tileX");
        hearts.setAccessible(true);
        hearts.setShort(state, (short) 1);

        // Messages such as a trophy wait for OK, with the board frozen.
        for (int t = 0; t < 600 && !(Emulator.display().getCurrent() instanceof TextBox); t++) {
            if (Emulator.shown().contains("OK")) {
                Emulator.key(Emulator.SELECT);
            }
            Thread.sleep(200);
        }
        TextBox name = (TextBox) Emulator.display().getCurrent();
        name.setString("ANN");
        Emulator.display().commandAction((Command) Emulator.field("okCommand"), name);
        Emulator.await(() -> String.valueOf(Emulator.field("currentKey")).contains("ANN"));
        byte[] table = Emulator.record("4200");
        assertTrue(new String(table, StandardCharsets.ISO_8859_1).contains("ANN"));
    }
}
