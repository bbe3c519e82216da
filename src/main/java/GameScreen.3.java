import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] intData;
    /**
     * PNG chunk type tags.
     */
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static boolean imageDecoded = false;
    private static byte[] chunkBuffer = new byte[4096];
    private static int chunkOffset;
    private static int chunkLength;
    private static byte[] imageBuffer = new byte[1277890];
    private static int imageBufferLength;
    private static int currentTrack = 0;
    private static int nextTrack = 0;
    private static Player player;
    private static int volume = 100;
    private static Object[] trackData;
    private static int screenWidth;
    private static int screenHeight;
    private static int screenScale;
    /**
     * Proportional, bold, large; smallFont is system, plain, small.
     */
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font boldFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int paintMark = -1;
    private static int frameMark = -1;
    private static int viewX;
    private static int viewY;
    private static int viewOffset;
    private static boolean viewChanged;
    private static int resourceCount;
    private static byte[] settings;
    private static short[] lookupTable;
    private static int[] resourceOffsets;
    private static boolean gameLoaded;
    private static int touchMode;
    private static int pointerX;
    private static int pointerY;
    private static int pressX;
    private static int pressY;
    private static boolean pointerUpdated;
    private static DataInputStream resourceStream;
    private static String[] texts = new String[253];
    private static boolean pointerChanged = false;
    private static boolean dragging;
    private static int[] keyQueue = new int[20];
    /**
     * Indexed by key code plus 10.
     */
    private static boolean[] keyDown = new boolean[132];
    private static boolean[] keyQueueDown = new boolean[20];
    private static int keyQueueLength = 0;
    private static boolean keyActivity;
    private static Graphics graphics;
    private static boolean repaintRequested = false;
    private static boolean paintDone;
    private static ByteArrayOutputStream outputBuffer;
    private static boolean playing;
    private static boolean waitingForPaint;
    public static boolean running;
    private static boolean fullRedraw;
    private static boolean screenDirty;
    private static MainMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastKeyTime;
    private static Object keyLock = new Object();
    private static boolean menuRedraw;
    private static boolean inputLocked;
    private static boolean menuOpen;
    private static boolean menuClosing;
    private static boolean menuReady;
    private static boolean menuHasItems;
    private static int[] menuItems = new int[5];
    private static int menuIndex;
    private static int screenId;
    private static String message;
    private static boolean softKeyHeld;
    private static int[] eventKeys;
    private static int touchStartX;
    private static int touchStartY;
    private static int dragOffsetX;
    private static int dragOffsetY;
    private static int[] buttonData;
    private static int scrollPosition;
    private static int scrollLimit;
    private static int inputMode;
    private static boolean scrolling;
    private static int scrollStart;
    private static int scrollStartY;
    private static int scrollAreaX;
    private static int scrollAreaY;
    private static int scrollAreaWidth;
    private static int scrollAreaHeight;
    private static boolean pauseDisabled = false;
    private static boolean dialogOpen;
    private static int resumeDelay;
    private static byte pendingState;
    private static int[] levelData;
    private static boolean tutorial;
    private static boolean tapConsumed;
    private static int[] cellData;
    private static int[] cellState;
    private static int selectedItem;
    private static boolean halfBoard;
    private static boolean resumePending;
    private static GameState gameState;
    private static int cursorX;
    private static int cursorY;
    private static int column;
    private static int row;
    private static int lastColumn;
    private static int lastRow;
    private static int releaseFlag;
    private static boolean rotationEnabled;
    private static boolean pointerSelecting;
    private static int dragStartY;
    private static int dragStartX;
    private static int exitButtonX;
    private static int exitButtonY;
    private static int currentStage;

    public final void hideNotify() {
        resumeDelay = 100;
        if (menuOpen && !menuClosing) {
            menuRedraw = true;
        }
        screenDirty = true;
        pauseAudio();
        // Pauses only during play and only when pauseDisabled is off.
        if (playing && !pauseDisabled) {
            pauseGame();
        }
        // running stays set while hidden and is cleared by showNotify.
        running = true;
    }

    public final void showNotify() {
        // A resume is flagged only when a game is loaded and pendingState is positive.
        if (gameLoaded && pendingState > 0) {
            resumePending = true;
        }
        // Keys held at hide time are forgotten, so no release is awaited.
        resetInput();
        screenDirty = true;
        fullRedraw = true;
        if (menuOpen && !menuClosing) {
            menuRedraw = true;
        }
        running = false;
    }

    private static byte[] loadRecord(String name) {
        RecordStore store = null;
        byte[] data = null;
        try {
            // Only record 1 is used; a missing store or record gives null.
            data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
        } catch (Exception ex) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {}
        return data;
    }

    private static boolean saveRecord(String name, byte[] data) {
        RecordStore store = null;
        boolean saved = true;
        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream;
            (stream = new ByteArrayOutputStream()).write(data, 0, data.length);
            byte[] bytes = stream.toByteArray();
            // An empty store gets a new record; otherwise record 1 is overwritten. Null data or
            // any failure returns false.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception ex) {
            saved = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {}
        return saved;
    }

    private static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception ex) {}
            resourceStream = null;
        }
    }

    // Opens a bundled resource and skips to the given offset
    private static void openResource(String name, long offset) {
        try {
            updateLoading(4, (int) offset);
            // The old stream is closed first. If anything below fails, resourceStream stays null
            // and later reads throw.
            closeResource();
            DataInputStream stream = new DataInputStream(instance.getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
            // skip may skip fewer bytes than asked, so this loops until the offset is used up.
            for (; offset > 0L; offset -= stream.skip(offset)) {}
            resourceStream = stream;
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static void readBytes(int offset, int length, byte[] buffer) throws IOException {
        int read;
        // read may return fewer bytes than requested, so this keeps reading into the following
        // slots.
        for (; length > 0; length -= read) {
            read = resourceStream.read(buffer, offset, length);
            offset += read;
        }
    }

    private static byte[] loadBytes(int file, int offset, int length, byte[] unused) {
        // The array is returned even on failure, with unread bytes left zero.
        byte[] data = new byte[length];
        try {
            openResource(new StringBuffer().append("b").append(file).toString(), offset);
            readBytes(0, length, data);
            closeResource();
        } catch (Exception ex) {}
        return data;
    }

    // Reads big-endian ints from resource file 0
    private static int[] loadInts(int file, int offset, int length, int[] unused) {
        // length must be a multiple of 4; bytes 00 00 01 02 give 258.
        int[] values = new int[length >> 2];
        byte[] data = loadBytes(0, offset, length, (byte[]) null);
        for (int pos = 0; pos < length; pos += 4) {
            values[pos >> 2] = ((data[pos] & 0xff) << 24) + ((data[pos + 1] & 0xff) << 16) + ((data[pos + 2] & 0xff) << 8)
                    + (data[pos + 3] & 0xff);
        }
        return values;
    }

    private static void vibrate(int duration) {
        // A nonzero settings[1] enables vibration.
        if (settings[1] != 0) {
            MainMidlet.display.vibrate(duration);
        }
    }

    private static void loadTexts(int textId) {
        // A non-null entry means the table is loaded. All 253 strings are read in one pass from
        // resource "l".
        if (texts[lookupTable[textId + 1381]] != null) {
            return;
        }
        try {
            openResource("l", resourceOffsets[0]);
            for (int index = 0; index < 253; index++) {
                texts[index] = resourceStream.readUTF();
            }
            closeResource();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    // Replaces the first "%1" in the text with the given value
    private static String replaceParam(String text, String value, int unused) {
        // Only the first occurrence is replaced; text without it comes back unchanged.
        String marker = new StringBuffer().append("%").append(1).toString();
        int indexOf;
        if ((indexOf = text.indexOf(marker)) == -1) {
            return text;
        }
        String result;
        return result = new StringBuffer().append(text.substring(0, indexOf)).append(value)
                .append(text.substring(indexOf + marker.length(), text.length())).toString();
    }

    public final void pointerDragged(int x, int y) {
        dragging = true;
        pointerX = x;
        pointerY = y;
        pointerChanged = true;
    }

    public final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        pressX = x;
        pressY = y;
        pointerChanged = true;
        // Only presses inside the screen queue the tap key, but the coordinates are stored either
        // way.
        if (pointerX >= 0 && pointerX < screenWidth && pointerY >= 0 && pointerY < screenHeight) {
            keyPressed(47);
        }
    }

    public final void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerChanged = true;
        dragging = false;
        if (pointerX >= 0 && pointerX < screenWidth && pointerY >= 0 && pointerY < screenHeight) {
            keyReleased(47);
        }
    }

    private static void resetInput() {
        keyQueueLength = 0;
        for (int key = 0; key < 132; key++) {
            keyDown[key] = false;
        }
        pointerX = -1;
        pointerY = -1;
        pressX = -1;
        pressY = -1;
    }

    public final void keyPressed(int keyCode) {
        lastKeyTime = (int) System.currentTimeMillis();
        boolean tooHigh;
        boolean tooLow;
        synchronized (keyLock) {
            // Any press, even one rejected below, wakes threads waiting on keyLock.
            keyLock.notifyAll();
            tooHigh = keyCode + 10 >= 132;
            tooLow = keyCode < -10;
        }
        if (tooHigh | tooLow) {
            return;
        }
        keyActivity = true;
        // The queue has 20 slots but is cleared at 19. This discards every pending event, every
        // held key and the pointer position rather than overflowing.
        if (keyQueueLength >= 19) {
            resetInput();
        }
        // Shifting by 10 maps key codes -10 to 121 onto keyDown indices 0 to 131. The pointer's
        // synthetic code 47 becomes 57, which is why 57 stands for a tap below.
        keyCode += 10;
        keyQueue[keyQueueLength] = keyCode;
        keyQueueDown[keyQueueLength] = true;
        keyQueueLength++;
    }

    public final void keyReleased(int keyCode) {
        if ((keyCode + 10 >= 132) | (keyCode < -10)) {
            return;
        }
        keyActivity = true;
        if (keyQueueLength >= 19) {
            resetInput();
        }
        keyCode += 10;
        keyQueue[keyQueueLength] = keyCode;
        keyQueueDown[keyQueueLength] = false;
        keyQueueLength++;
    }

    // Handles the queued key and pointer events
    private static void processInput() {
        // pointerUpdated is true for exactly one processInput pass after any pointer event.
        if (pointerChanged) {
            pointerChanged = false;
            pointerUpdated = true;
        } else {
            pointerUpdated = false;
        }
        for (int index = 0; index < keyQueueLength; index++) {
            int key = keyQueue[index];
            if (keyQueueDown[index]) {
                keyDown[key] = true;
                if (inputMode != 0) {
                    if (inputMode == 0) {
                        continue;
                    }
                    int handled;
                    modeKeys: {
                        if ((inputMode & 1) == 1) {
                            if (isKey(key, 262176)) {
                                changePage(4);
                                handled = 1;
                                break modeKeys;
                            }
                            if (isKey(key, 262180)) {
                                changePage(2);
                                handled = 1;
                                break modeKeys;
                            }
                        }
                        // A tap inside the scroll area records the scroll start and starts a
                        // scroll unless it lands in touch zone 2 or 3. Handling then goes on,
                        // since handled stays 0.
                        if ((inputMode & 2) == 2 && isKey(key, 57)) {
                            scrolling = false;
                            if (pointerX > scrollAreaX && pointerY > scrollAreaY && pointerX < scrollAreaX + scrollAreaWidth
                                    && pointerY < scrollAreaY + scrollAreaHeight) {
                                if (!isTouchInZone(3) && !isTouchInZone(2)) {
                                    scrolling = true;
                                }
                                scrollStart = scrollPosition;
                                scrollStartY = pointerY;
                            }
                        }
                        handled = 0;
                    }
                    if (handled != 0) {
                        continue;
                    }
                }
                boolean consumed;
                if (isKey(key, 57)) {
                    playSound(2);
                    touchStartX = pointerX;
                    touchStartY = pointerY;
                    dragOffsetY = 0;
                    dragOffsetX = 0;
                    int button = hitTest(pointerX, pointerY);
                    eventKeys[0] = 57;
                    handleButton(button, 1);
                    setTouchState(2);
                    boolean hit = button != 0;
                    updateButtons();
                    consumed = hit;
                } else {
                    consumed = handleKey(key, true);
                }
                if (!consumed) {
                    if (!playing) {
                        if (!inputLocked && !menuClosing) {
                            if (menuOpen) {
                                if (menuReady) {
                                    menuAction();
                                }
                            } else {
                                switch (screenId) {
                                    case 1:
                                        if (handleMenuKey(key, menuHasItems && menuIndex >= 0 ? menuItems[menuIndex] : 0)) {}
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    } else {
                        if (tutorial) {
                            if (isKey(key, 131102)) {
                                nextTutorialStep();
                            }
                        } else if (isKey(key, 131102)) {
                            pauseGame();
                        }
                        if (isKey(key, 57)) {
                            tapConsumed = false;
                        }
                        if (isKey(key, 458768) && dialogOpen) {
                            closeDialog();
                        }
                        if (!dialogOpen && gameState.animationTimer <= 0 && gameState.effectTimer <= 0) {
                            // In the tutorial, only some stages accept board input
                            int allowed = 1;
                            if (tutorial) {
                                // Only stages 6, 12, 17, 22 and 27 qualify. The release path
                                // repeats this list, so both must change together.
                                switch (currentStage) {
                                    case 6:
                                    case 12:
                                    case 17:
                                    case 22:
                                    case 27:
                                        break;
                                    default:
                                        allowed = 0;
                                        break;
                                }
                            }
                            if (allowed != 0) {
                                if (isKey(key, 262148)) {
                                    // Key navigation clamps to the same ranges as pointer
                                    // selection and updates the remembered cell.
                                    if (row < 2) {
                                        lastRow = ++row;
                                    }
                                    continue;
                                }
                                if (isKey(key, 262144)) {
                                    if (row > -1) {
                                        lastRow = --row;
                                    }
                                    continue;
                                }
                                if (isKey(key, 262152)) {
                                    if (column > -2) {
                                        lastColumn = --column;
                                    }
                                    continue;
                                }
                                if (isKey(key, 262156)) {
                                    if (halfBoard) {
                                        if (column < 0) {
                                            lastColumn = ++column;
                                        }
                                        continue;
                                    }
                                    if (column < 2) {
                                        lastColumn = ++column;
                                    }
                                    continue;
                                }
                                if (isKey(key, 327703) && gameState.moveTimer <= 0 && rotationEnabled) {
                                    // Adding 2 turns the centred cell into 0-based indices, so
                                    // column -2, row -1 becomes (0, 1).
                                    rotateAt(column + 2, row + 2, gameState.direction);
                                }
                                if (isKey(key, 131100) && gameState.moveTimer <= 0 && rotationEnabled) {
                                    // Any direction other than 1 becomes 1.
                                    if (gameState.direction == 1) {
                                        gameState.direction = -1;
                                    } else {
                                        gameState.direction = 1;
                                    }
                                }
                                if (gameState.specialCount > 0 && !tutorial && !gameState.specialActive && isKey(key, 58)) {
                                    gameState.specialActive = true;
                                } else if (selectedItem != 190 && !halfBoard && isKey(key, 58)) {
                                    gameState.idleTimer = 3000;
                                    gameState.idleCounter = 0;
                                }
                            }
                            // The press point is the drag origin for the length test on release.
                            dragStartX = pressX;
                            dragStartY = pressY;
                            if (pointerUpdated && !isKey(key, 327703)) {
                                cursorX = pointerX;
                                cursorY = pointerY;
                                // Positions are scaled to 0..8191 whatever the screen size; x =
                                // 120 on a 240-wide screen gives 4096.
                                cursorX = (cursorX << 13) / screenWidth;
                                cursorY = (cursorY << 13) / screenHeight;
                                // Cells are kept as column -2..2 and row -1..2. A point off the
                                // board, or any touch while moveTimer runs, falls back to the last
                                // cell.
                                if ((row = cursorRow(column = cursorColumn() - 2) - 2) < -1 || row > 2 || column < -2
                                        || column > 2 || gameState.moveTimer > 0) {
                                    column = lastColumn;
                                    row = lastRow;
                                }
                                // With halfBoard only columns -2..0 may be chosen.
                                if (halfBoard && column > 0) {
                                    column = lastColumn;
                                    row = lastRow;
                                }
                                lastColumn = column;
                                lastRow = row;
                                pointerSelecting = true;
                            }
                        } else if (tutorial && pointerUpdated) {
                            int x = pressX;
                            int y = pressY;
                            // The exit target is the 40 by 40 square around exitButtonX,
                            // exitButtonY, edges excluded.
                            if (x != -1 && y != -1 && x > exitButtonX - 20 && x < exitButtonX + 20 && y > exitButtonY - 20
                                    && y < exitButtonY + 20) {
                                nextTutorialStep();
                                closeDialog();
                            }
                        }
                    }
                }
            } else if (keyDown[key]) {
                // A release counts only while its key is down, so a release whose press was lost
                // to a queue reset is ignored.
                keyDown[key] = false;
                boolean consumed;
                if (isKey(key, 57)) {
                    playSound(2);
                    int button = hitTest(pointerX, pointerY);
                    eventKeys[0] = 57;
                    handleButton(button, 2);
                    setTouchState(1);
                    boolean hit = button != 0;
                    updateButtons();
                    consumed = hit;
                } else {
                    consumed = handleKey(key, false);
                }
                if (!consumed) {
                    if (!playing) {
                        int menuItem = menuHasItems && menuIndex >= 0 ? menuItems[menuIndex] : 0;
                        if (hasPageArrows(menuItem)) {
                            if (isKey(key, 262152)) {
                                previousPage();
                            } else if (isKey(key, 262156)) {
                                nextPage();
                            }
                        }
                        if (hasSoftKeys(menuHasItems && menuIndex >= 0 ? menuItems[menuIndex] : 0)) {
                            // Soft keys sit in the bottom strip of height buttonSize(3), left or
                            // right of a central gap four button sizes wide.
                            if (pointerY > screenHeight - 1 - buttonSize(3)
                                    && pointerX < (screenWidth >> 1) - (buttonSize(3) << 1)) {
                                leftSoftKey(-1);
                            }
                            if (pointerY > screenHeight - 1 - buttonSize(3)
                                    && pointerX > (screenWidth >> 1) + (buttonSize(3) << 1)) {
                                rightSoftKey();
                            }
                        }
                        softKeyHeld = false;
                    } else {
                        if (!dialogOpen && gameState.animationTimer <= 0 && gameState.effectTimer <= 0) {
                            int allowed = 1;
                            if (tutorial) {
                                switch (currentStage) {
                                    case 6:
                                    case 12:
                                    case 17:
                                    case 22:
                                    case 27:
                                        break;
                                    default:
                                        allowed = 0;
                                        break;
                                }
                            }
                            if (!dialogOpen && gameState.animationTimer <= 0 && gameState.effectTimer <= 0) {
                                int startX = pressX;
                                int startY = pressY;
                                int endX = pointerX;
                                int endY = pointerY;
                                pointerSelecting = false;
                                // A value of -1 means resetInput ran since the press, so a release
                                // with no matching press selects nothing.
                                if (startX != -1 && startY != -1 && endX != -1 && endY != -1) {
                                    cursorX = (startX << 13) / screenWidth;
                                    cursorY = (startY << 13) / screenHeight;
                                    if (allowed != 0 && gameState.moveTimer <= 0) {
                                        // A long drag rotates against the current direction
                                        int dragLength;
                                        // Both deltas are scaled by 65536 before the distance and
                                        // shifted back after. The limit works out to 237568 / 3500
                                        // = 67 when the screen is wider than tall, and 286720 /
                                        // 3500 = 81 otherwise.
                                        if ((dragLength = distance(absValue(endX - dragStartX) << 16,
                                                absValue(endY - dragStartY) << 16) >> 16)
                                                > ((screenWidth > screenHeight ? 58 : 70) << 12) / 3500) {
                                            rotate(-gameState.direction);
                                        } else {
                                            rotate(gameState.direction);
                                        }
                                    }
                                    // The cell is chosen from the press point, not the release
                                    // point.
                                    selectCell(startX, startY);
                                }
                                releaseFlag = 1;
                                // Clearing input here also clears pressX and pressY, so the next
                                // release needs a fresh press.
                                if (allowed != 0) {
                                    resetInput();
                                }
                            }
                        }
                        if (isKey(key, 57)) {
                            // An open dialog closes on tap release unless tapConsumed was set
                            // after the press. The flag is then cleared for the next tap.
                            if (!tapConsumed && dialogOpen) {
                                closeDialog();
                            }
                            tapConsumed = false;
                        }
                    }
                }
            }
        }
        keyQueueLength = 0;
    }

    // Values of 65536 and above pack a count and an index into the lookup table
    private static boolean isKeyDown(int key) {
        if (key < 65536) {
            if (key < 132) {
                return keyDown[key];
            }
        } else {
            for (int offset = 0; offset < key >> 16; offset++) {
                short code;
                if ((code = lookupTable[(key & 0xffff) + offset]) < 132 && keyDown[code]) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isKey(int key, int expected) {
        if (expected < 65536) {
            if (key == expected) {
                return true;
            }
            return false;
        }
        // A packed value of 262176 is 4 << 16 plus 32, so it matches any of lookupTable[32] to
        // lookupTable[35].
        for (int offset = 0; offset < expected >> 16; offset++) {
            if (lookupTable[(expected & 0xffff) + offset] == key) {
                return true;
            }
        }
        return false;
    }

    private void requestPaint() {
        paintDone = false;
        repaintRequested = true;
        repaint();
        // serviceRepaints blocks until pending paint calls have returned.
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        paintMark = -1;
        // Only paints requested through requestPaint render; other repaints draw nothing.
        if (!repaintRequested) {
            return;
        }
        repaintRequested = false;
        graphics = g;
        render();
        paintDone = true;
    }

    private static void waitForPaint() {
        // Returns at once if the previous paint has not finished, instead of queueing another.
        if (!paintDone) {
            return;
        }
        fullRedraw = false;
        waitingForPaint = true;
        instance.requestPaint();
        // The calling thread spins here until paint() has run.
        do {
            try {
                Thread.yield();
            } catch (Exception ex) {}
        } while (!paintDone);
        waitingForPaint = false;
        screenDirty = true;
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(MainMidlet owner) {
        // false keeps key events going to keyPressed and keyReleased.
        super(false);
        midlet = owner;
        instance = this;
        setFullScreenMode(true);
        // The thread is created but not started here.
        gameThread = new Thread(this);
    }

    private static boolean openUrl(String url) {
        try {
            // platformRequest returns true when the MIDlet must exit before the request proceeds.
            // This method returns false only on an exception.
            if (midlet.platformRequest(url)) {
                exitApp();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
