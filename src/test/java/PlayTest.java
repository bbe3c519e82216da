import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PlayTest {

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
        short hearts = (Short) Emulator.player("tileX");
        Emulator.await(() -> (Integer) Emulator.player("posX") + (Integer) Emulator.player("posY") > 0 || (Short) Emulator.player("tileX") < hearts);
    }
}
