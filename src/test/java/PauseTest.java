/*
 * Checks that the pause menu and a platform pause both freeze the board and that Resume starts it
 * again. The board is judged by the launch timers of units 1 and 3. The second test pauses and
 * resumes six times while a message is open before play, and needs the message back after each
 * Resume.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest {

    /** The countdowns of the two sources: they run down in every frame of play. */
    static String sources() {
        Object[] cells = (Object[]) Emulator.field("units");
        return Emulator.member(cells[1], "launchTimer") + "/" + Emulator.member(cells[3], "launchTimer");
    }

    static void staysFrozen() throws InterruptedException {
        String frozen = sources();
        // The timers must not change over 1.5 seconds.
        Thread.sleep(1500);
        assertEquals(frozen, sources());
    }

    static void resumes() throws InterruptedException {
        Emulator.choose("Resume", () -> !Emulator.shown().contains("Resume"));
        // The timers are read right after Resume, and play counts as resumed only once they move.
        String resumed = sources();
        // A message that was open at the pause, such as a trophy won in play, comes back first.
        Emulator.keyUntil(Emulator.SELECT, () -> !Emulator.shown().contains("OK"));
        Emulator.await(() -> !resumed.equals(sources()));
    }

    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    @Test
    public void thePauseMenuAndAPlatformPauseFreezeTheBoardUntilResume() throws Exception {
        Emulator.newGame("Relax");
        Emulator.keyUntil(Emulator.LEFT_SOFT, () -> Emulator.shown().contains("Resume"));
        staysFrozen();
        resumes();

        MIDletAccess platform = MIDletBridge.getMIDletAccess(Emulator.midlet());
        platform.pauseApp();
        Emulator.await(() -> (Boolean) Emulator.field("loopIdle") && Emulator.shown().contains("Resume"));
        staysFrozen();
        platform.startApp();
        // startApp wakes the loop, but the pause menu stays until Resume is chosen.
        Emulator.await(() -> !(Boolean) Emulator.field("loopIdle"));
        resumes();
    }

    @Test
    public void aPlatformPauseWhileAMessageIsOpenKeepsThePauseMenuWorkingAndBringsTheMessageBack()
            throws Exception {
        Emulator.startMode("Relax");
        Emulator.await(() -> Emulator.shown().contains("OK"));
        MIDletAccess platform = MIDletBridge.getMIDletAccess(Emulator.midlet());
        // Some of these pauses come while a frame is being painted.
        for (int pauses = 0; pauses < 6; pauses++) {
            platform.pauseApp();
            Emulator.await(() -> (Boolean) Emulator.field("loopIdle") && Emulator.shown().contains("Resume"));
            platform.startApp();
            Emulator.choose("Resume", () -> Emulator.shown().contains("OK"));
        }
    }
}
