import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class PlayTest {

    /**
     * One rotation per board cell, in the order of the game's units array, so two snapshots can be
     * compared with Arrays.equals.
     */
    static int[] rotations() {
        Object[] cells = (Object[]) Emulator.field("units");
        int[] rotations = new int[cells.length];
        for (int i = 0; i < cells.length; i++) {
            rotations[i] = (Integer) Emulator.member(cells[i], "rotation");
        }
        return rotations;
    }

    static int dropsInFlight() {
        int count = 0;
        // Only entries flagged active count; inactive ones stay in the array.
        for (Object drop : (Object[]) Emulator.field("bonds")) {
            count += (Boolean) Emulator.member(drop, "active") ? 1 : 0;
        }
        return count;
    }

    @After
    public void stop() throws Exception {
        Emulator.stop();
        // Reset after stop so a landscape size set by one test never carries into the next game
        // started.
        Emulator.screen = Emulator.PORTRAIT;
    }

    @Test
    public void aTurnedPieceTurnsAndTheDropsFlowUntilPointsOrHeartsChange() throws Exception {
        Emulator.newGame("More modes", "Classic");
        int[] before = rotations();
        // SELECT is repeated until any cell's rotation differs from the snapshot.
        Emulator.keyUntil(Emulator.SELECT, () -> !java.util.Arrays.equals(before, rotations()));
        // Taken before the wait so a lost heart can be told apart from the starting count.
        short hearts = (Short) Emulator.player("shotsLeft");
        Emulator.await(() -> (Integer) Emulator.player("pendingPoints") + (Integer) Emulator.player("totalScore") > 0 || (Short) Emulator.player("shotsLeft") < hearts);
    }

    @Test
    public void onALandscapeScreenTheCursorStillMovesAfterReachingTheCellInLineWithTheAim() throws Exception {
        // On 528 x 500 the cell two right of the centre and one up lies exactly on the aim's centre.
        Emulator.screen = new String[] {"528", "500"};
        Emulator.newGame("More modes", "Classic");
        Emulator.keyUntil(Emulator.RIGHT, () -> (Integer) Emulator.field("gridColumn") == 1);
        Emulator.keyUntil(Emulator.RIGHT, () -> (Integer) Emulator.field("gridColumn") == 2);
        Emulator.keyUntil(Emulator.UP, () -> (Integer) Emulator.field("gridRow") == -1);
        // Lets the game settle with the cursor on the aligned cell before the move that must still
        // work.
        Thread.sleep(500);
        Emulator.keyUntil(Emulator.LEFT, () -> (Integer) Emulator.field("gridColumn") == 1);
    }

    @Test
    public void aRelaxGameLosesNoHeartAndGoesOnWhileItsDropsAreLost() throws Exception {
        Emulator.newGame("Relax");
        Object hearts = Emulator.player("shotsLeft");
        // Nothing is turned: the sources go on launching drops, and those that find no sink are lost.
        // Launches seen together in one sample count once, so the watch goes on past 12 s, up to
        // 30 s, until more than 3 are seen.
        long start = System.currentTimeMillis();
        int launches = 0;
        for (int flying = 0; System.currentTimeMillis() - start < (launches > 3 ? 12000 : 30000); Thread.sleep(50)) {
            int now = dropsInFlight();
            // Any rise counts as one launch however large; a fall, a drop landing or lost, counts
            // nothing.
            launches += now > flying ? 1 : 0;
            flying = now;
        }
        assertTrue(launches > 3);
        assertEquals(hearts, Emulator.player("shotsLeft"));
        assertEquals(7, Emulator.field("roundPhase"));
    }
}
