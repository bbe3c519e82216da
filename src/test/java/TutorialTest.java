/*
 * Reaches the tutorial from Play then Levels. One test taps the skip square, and the other plays
 * the lessons through to the Student trophy. startTutorial returns only once tutorialMode is set
 * and an OK message is open. tapCell turns a board piece's drawn position into a tap. The play
 * loop answers each message before tapping the marked pieces, and it stops when tutorialMode
 * clears or three minutes pass.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class TutorialTest {

    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    static void startTutorial() throws Exception {
        Emulator.toMainMenu(false);
        Emulator.choose("Play", () -> Emulator.shown().contains("More modes"));
        Emulator.choose("Levels", () -> Emulator.field("player") != null);
        Emulator.await(() -> (Boolean) Emulator.field("tutorialMode") && Emulator.shown().contains("OK"));
        assertEquals(190, Emulator.field("gameType"));
    }

    /** Taps a piece of the board where the game draws it. */
    static void tapCell(int cell) throws InterruptedException {
        Object piece = ((Object[]) Emulator.field("units"))[cell];
        int width = (Integer) Emulator.field("screenWidth");
        int height = (Integer) Emulator.field("screenHeight");
        // Positions are in units of 1/8192 of the screen, and integer division truncates. For
        // example, screenX 4096 on a 240-pixel-wide screen gives 4096 * 240 / 8192 = 120.
        Emulator.tap((Integer) Emulator.member(piece, "screenX") * width / 8192,
                (Integer) Emulator.member(piece, "screenY") * height / 8192);
    }

    @Test
    public void theFirstGameIsTheTutorialAndItsSkipSquareStartsTheChosenMode() throws Exception {
        startTutorial();
        // The skip square sits in the bottom left corner.
        int height = (Integer) Emulator.field("screenHeight");
        // The tap lands 25 pixels in from the left and bottom edges.
        Emulator.tap(25, height - 25);
        Emulator.await(() -> !(Boolean) Emulator.field("tutorialMode"));
        assertEquals(184, Emulator.field("gameType"));
        Emulator.await(() -> Emulator.record("ropt")[15] == 1);
    }

    @Test
    public void aPlayerWhoAnswersEachMessageAndTurnsTheShownPiecesFinishesTheTutorial() throws Exception {
        startTutorial();
        // Caps the loop so a tutorial that never ends falls through to the checks below.
        long end = System.currentTimeMillis() + 180000;
        while ((Boolean) Emulator.field("tutorialMode") && System.currentTimeMillis() < end) {
            if (Emulator.shown().contains("OK")) {
                Object text = Emulator.field("laidOutText");
                // Pressing stops when OK goes away or laidOutText becomes a different object. That
                // way, a message followed at once by another still counts as answered.
                Emulator.keyUntil(Emulator.SELECT,
                        () -> !Emulator.shown().contains("OK") || Emulator.field("laidOutText") != text);
            }
            // The pieces the lesson lets the player turn, drawn marked; each tap turns one a sixth.
            for (String turn : new String[] {"tutorialCellA", "tutorialCellB"}) {
                int cell = (Integer) Emulator.field(turn);
                // A value of -1 means no piece is marked. Taps wait while a message is open.
                if (cell != -1 && !Emulator.shown().contains("OK")) {
                    tapCell(cell);
                }
            }
            Thread.sleep(500);
        }
        // The Student trophy is won and stored, and the chosen mode plays once its message is answered.
        Emulator.await(() -> (Emulator.record("ropt")[6] & 1) == 1);
        assertEquals(184, Emulator.field("gameType"));
        Emulator.keyUntil(Emulator.SELECT, () -> !Emulator.shown().contains("OK"));
        String sources = PauseTest.sources();
        // A change in the PauseTest.sources string shows the chosen mode is running after its
        // message is answered.
        Emulator.await(() -> !sources.equals(PauseTest.sources()));
    }
}
