/*
 * Checks that the "More games" entry appears only when the JAD gives X-Mrg-GMG-URL, and that
 * choosing it makes the emulator report a request for that URL.
 */
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class MoreGamesTest {

    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    @Test
    public void withoutTheUrlPropertyTheEntryIsHidden() throws Exception {
        Emulator.toMainMenu(false);
        assertFalse(Emulator.shown().contains("More games"));
    }

    @Test
    public void withTheUrlPropertyTheEntryAsksThePlatformToOpenIt() throws Exception {
        File jad = File.createTempFile("game", ".jad");
        Files.write(jad.toPath(), "MIDlet-1: Game,,MainMidlet\nX-Mrg-GMG-URL: http://localhost/games\n".getBytes());
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        // The listener is registered before start so no message is missed. The list is
        // synchronized because the emulator may report from its own threads.
        Message.addListener((level, title, text, error) -> requests.add(title + " " + text));

        Emulator.toMainMenu(false, "--propertiesjad", jad.getPath());
        Emulator.choose("More games", () -> requests.toString().contains("http://localhost/games"));
    }
}
