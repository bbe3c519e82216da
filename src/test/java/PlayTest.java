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
}
