import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet in MicroEmulator without a window, as the emulator loads it, and reads
 * the running game's static state through the MIDlet's own class loader.
 */
final class Emulator {

    private Emulator() {
    }

    /** Record stores go to a fresh home folder, so the next start is a first install. */
    static void newInstall() throws Exception {
        // Set before the emulator's first start, which is when it picks its folder.
        File home = Files.createTempDirectory("midlet-home").toFile();
        System.setProperty("user.home", home.getPath());
        // The emulator keeps the folder it found at its first start: an earlier test's stores go.
        org.microemu.RecordStoreManager stores =
                MIDletBridge.getMicroEmulator() == null ? null : MIDletBridge.getRecordStoreManager();
        for (String store : stores == null ? new String[0] : stores.listRecordStores()) {
            stores.deleteRecordStore(store);
        }
    }

    /** The portrait phone screen the layout is made for. */
    static final String[] PORTRAIT = {"320", "480"};

    /** The screen width and height of the next start. */
    static String[] screen = PORTRAIT;

    static void start(String... options) throws Exception {
        // "--rms file" keeps stores on disk, so a stop and start in one run see the same records.
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "file", "--resizableDevice", screen[0], screen[1]));
        args.addAll(Arrays.asList(options));
        args.add("MainMidlet");
        Headless.main(args.toArray(new String[0]));
        // A start that stays slow is not an error here; the next await fails instead.
        waitFor(() -> midlet() != null, 10000);
    }

    /** Starts a first install, answers the sound prompt and skips the intro. */
    static void toMainMenu(boolean sound, String... options) throws Exception {
        newInstall();
        start(options);
        // The first page of a first install is the sound prompt.
        await(() -> shown().contains("Yes"));
        // The intro follows, unless the canvas was shown again while the prompt was open.
        tapUntil(sound ? "Yes" : "No", () -> shown().contains("Skip") || shown().contains("Play"));
        keyUntil(SELECT, () -> shown().contains("Play"));
    }

    /**
     * From a first install, turns the tutorial off and starts the mode reached through these
     * entries of the play page, then waits until the board plays.
     */
    static void newGame(String... entries) throws Exception {
        startMode(entries);
        // The countdown runs, then the mode's message waits for OK.
        keyUntil(SELECT, () -> (Integer) field("roundPhase") == 7);
        Thread.sleep(2500);
        // Then, outside Classic and the half board, a first game's hint, and a trophy won in the
        // first frame of play (freshStart is cleared at its end) wait for OK as well.
        boolean hint = (Integer) field("gameType") != 190 && !(Boolean) field("halfBoardMode");
        BooleanSupplier settled = () -> !shown().contains("OK") && !(Boolean) field("freshStart")
                && (!hint || ((byte[]) field("optionsRecord"))[5] == 1);
        // Presses OK for up to 15 s; the await then allows 15 s more and reports the screen on
        // failure.
        long end = System.currentTimeMillis() + 15000;
        while (!settled.getAsBoolean() && System.currentTimeMillis() < end) {
            keyUntil(SELECT, () -> !shown().contains("OK"));
            Thread.sleep(500);
        }
        await(settled);
    }

    /** From a first install, turns the tutorial off and chooses these entries of the play page. */
    static void startMode(String... entries) throws Exception {
        toMainMenu(false);
        choose("Options", () -> shown().contains("Vibration"));
        choose("Tutorial", () -> ((byte[]) field("optionsRecord"))[15] == 1);
        keyUntil(LEFT_SOFT, () -> shown().contains("Play"));
        choose("Play", () -> shown().contains("More modes"));
        for (int i = 0; i < entries.length - 1; i++) {
            String next = entries[i + 1];
            choose(entries[i], () -> shown().contains(next));
        }
        choose(entries[entries.length - 1], () -> field("player") != null);
    }

    /**
     * Codes are passed to the display as they stand.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SELECT = -5;
    static final int LEFT_SOFT = -6;

    static void await(BooleanSupplier condition) throws InterruptedException {
        if (!waitFor(condition, 15000)) {
            throw new AssertionError("timed out; on screen: " + shown() + ", text: " + field("laidOutText")
                    + ", loop idle: " + field("loopIdle"));
        }
    }

    /**
     * Taps the middle of the node with this title until the condition holds: input that arrives
     * while a page is being built is dropped with the input queue, as on a phone.
     */
    static void tapUntil(String title, BooleanSupplier condition) throws InterruptedException {
        // At most four taps, each followed by up to 3 s of waiting, then a final 15 s await.
        for (int tries = 0; tries < 4 && !condition.getAsBoolean(); tries++) {
            // An earlier tap may still land, so the condition alone also ends the wait.
            await(() -> shown().contains(title) || condition.getAsBoolean());
            if (condition.getAsBoolean()) {
                break;
            }
            int id = nodeId(title);
            int x = (Integer) call("getScreenX", id, 0) + (Integer) call("getNodeWidth", id) / 2;
            int y = (Integer) call("getScreenY", id, 0) + (Integer) call("getNodeHeight", id) / 2;
            tap(x, y);
            waitFor(condition, 3000);
        }
        await(condition);
    }

    /** Presses a key until the condition holds, as tapUntil does for taps. */
    static void keyUntil(int code, BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; tries < 4 && !condition.getAsBoolean(); tries++) {
            key(code);
            waitFor(condition, 3000);
        }
        await(condition);
    }

    /** Moves the focus down the list to the entry with this title and chooses it. */
    static void choose(String title, BooleanSupplier opened) throws InterruptedException {
        // At most 12 moves. If the title is never focused, SELECT picks whatever is, and the
        // opened condition times out.
        for (int moves = 0; moves < 12 && !title.equals(focused()); moves++) {
            String before = focused();
            // Each move is retried until the focus changes, so a dropped key does not count as a
            // move.
            keyUntil(DOWN, () -> !java.util.Objects.equals(before, focused()));
        }
        keyUntil(SELECT, opened);
    }

    static int nodeId(String title) {
        Object[] nodes = (Object[]) field("nodes");
        for (Object node : nodes) {
            if (node != null && !(Boolean) member(node, "free") && title.equals(member(node, "title"))) {
                return (Integer) member(node, "id");
            }
        }
        throw new AssertionError(title + " is not on screen: " + shown());
    }

    /** Calls a static method of the running GameScreen that takes ints. */
    static Object call(String name, int... args) {
        try {
            Class<?>[] types = new Class<?>[args.length];
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                types[i] = int.class;
                values[i] = args[i];
            }
            // Matches only a method with exactly args.length int parameters. setAccessible reaches
            // private ones.
            java.lang.reflect.Method method = gameClass().getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(null, values);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Class<?> gameClass() throws ClassNotFoundException {
        // The test's own loader would give a separate GameScreen with separate statics, so the
        // MIDlet's loader is used.
        return midlet().getClass().getClassLoader().loadClass("GameScreen");
    }

    /** The title of the focused node. */
    static String focused() {
        int id = (Integer) field("activeNode");
        Object[] nodes = (Object[]) field("nodes");
        for (Object node : nodes == null ? new Object[0] : nodes) {
            if (node != null && !(Boolean) member(node, "free") && (Integer) member(node, "id") == id) {
                return (String) member(node, "title");
            }
        }
        return null;
    }

    /** Ends the running MIDlet as the platform does, so that the next test can start its own. */
    static void stop() throws Exception {
        MIDlet running = midlet();
        // Nothing is destroyed unless the game's MIDlet is current.
        if (running != null && running.getClass().getName().equals("MainMidlet")) {
            MIDletBridge.getMIDletAccess(running).destroyApp(true);
            waitFor(() -> midlet() != running, 5000);
        }
    }

    /** Record 1 of a record store, as the game stored it, or null if there is none. */
    static byte[] record(String store) {
        try {
            return readRecord(store);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readRecord(String store) throws Exception {
        javax.microedition.rms.RecordStore records;
        try {
            records = MIDletBridge.getRecordStoreManager().openRecordStore(store, false);
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            return null;
        } catch (RuntimeException e) {
            // The game is writing the store at this moment; read it once it is done.
            Thread.sleep(200);
            // Retries every 200 ms with no limit while the open fails.
            return readRecord(store);
        }
        try {
            // Record ids start at 1.
            return records.getNumRecords() == 0 ? null : records.getRecord(1);
        } finally {
            // A store stays open until closed as often as it was opened, so each open here is
            // closed.
            records.closeRecordStore();
        }
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
    }

    static Object field(String name) {
        try {
            Field field = gameClass().getDeclaredField(name);
            field.setAccessible(true);
            // Static fields only.
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses and releases a key, by its MIDP key code, through the emulator's display. */
    static void key(int code) throws InterruptedException {
        display().keyPressed(code);
        Thread.sleep(150);
        display().keyReleased(code);
        Thread.sleep(150);
    }

    static void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        Thread.sleep(150);
        display().pointerReleased(x, y);
        Thread.sleep(150);
    }

    /** The names of the UI nodes in use: the menu entries, buttons and badges on screen. */
    static List<String> shown() {
        List<String> names = new ArrayList<>();
        Object[] nodes = (Object[]) field("nodes");
        for (Object node : nodes == null ? new Object[0] : nodes) {
            if (node != null && !(Boolean) member(node, "free") && member(node, "title") != null
                    && !"".equals(member(node, "title"))) {
                names.add((String) member(node, "title"));
            }
        }
        return names;
    }

    /** A member of the running game's GameState. */
    static Object player(String member) {
        return member(field("player"), member);
    }

    /** Sets a member of the running game's GameState, to put a game into a state under test. */
    static void setPlayer(String name, int value) throws Exception {
        Object state = field("player");
        Field field = state.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // Field.setInt cannot narrow to a short field, so short fields take setShort. Other field
        // types must be int.
        if (field.getType() == short.class) {
            field.setShort(state, (short) value);
        } else {
            field.setInt(state, value);
        }
    }

    static Object member(Object holder, String name) {
        try {
            Field field = holder.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(holder);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        // One last check, so a condition that becomes true at the deadline still counts.
        return condition.getAsBoolean();
    }
}
