import java.io.DataInputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * All state is static, so the class acts as one shared game. run() is the game loop, and clearing
 * gameThread makes it return at its next check.
 */
public final class GameScreen extends GameCanvas implements Runnable,CommandListener
{
    private static int[] picbuffer;
    private static int picwidth;
    private static int picheight;
    private static boolean paused;
    private static byte[] chunkPlte = "PLTE".getBytes();
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] frameBuffer = new byte[1277890];
    private static int colorType;
    private static boolean isMenuOpen;
    private static byte[] backBuffer = new byte[1277890];
    private static int bitPos;
    private static int[] frameTypes = new int[1387];
    private static int frameIndex = 0;
    private static int tickCounter = 0;
    private static byte[] chunkBuffer;
    private static Player currentPlayer;
    private static int speed = 100;
    private static boolean isPaused = false;
    private static int screenWidth;
    private static int screenHeight;
    private static int canvasWidth;
    private static Font bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static int hoverIndex = -1;
    private static int focusNode = -1;
    private static Graphics graphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipHeight;
    private static int animFrame;
    private static int cursorX4;
    private static int frameDelta;
    private static int currentTime;
    private static int comboCount;
    private static int startTime;
    private static int[] dirtyRegions = new int[4];
    private static byte[] mapData;
    private static byte[] attributes;
    private static short[] flags;
    private static int[] frameWork;
    private static boolean gameActive;
    private static boolean hasVibrated;
    private static byte mode;
    private static boolean gameOver;
    private static int cursorX;
    private static int cursorX2;
    private static int combo;
    private static int gridDepth;
    private static DataInputStream dataStream;
    private static String[] stringTable = new String[253];
    private static boolean dragMode2;
    private static boolean busy;
    private static boolean exitRequested;
    private static boolean initDone;
    private static boolean busy2;
    private static boolean dirty2;
    public static boolean running;
    private static boolean hasShield;
    private static boolean needsRedraw;
    private static MainMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastEventTime;
    private static Object inputLock = new Object();
    private static boolean hasRage;
    private static boolean autoAim;
    private static boolean busyFlag;
    private static boolean firstRun;
    private static boolean hasSave;
    private static boolean assetsLoaded;
    private static boolean hasSelection;
    private static String message;
    private static int[] selectionSlots = new int[5];
    private static int[] modeRanges = new int[5];
    private static int selectedSlot;
    private static int exp;
    private static int levelIndex;
    private static int armorId;
    private static boolean confirmShown;
    private static int cursorIndex;
    private static int phase;
    private static boolean canAct;
    private static LevelData[] nodes;
    private static int[] actorOrder;
    private static int actorCount;
    private static int[] freeNodeStack;
    private static int freeNodeCount;
    private static int alpha;
    private static int dragMode;
    private static int dragStartX;
    private static int dragOriginX;
    private static int dragOriginY;
    private static int bgColorIndex;
    private static int borderWidth;
    private static int bulletX;
    private static int bulletY;
    private static int bulletSpeed;
    private static int activeNode;
    private static Effect[] effects;
    private static int effectCount;
    private static int cameraY;
    private static int scrollPos;
    private static int awCount;
    private static int scrollStart;
    private static int bonusTimer;
    private static int hitTimer;
    private static int camX;
    private static int fadeLevel;
    private static boolean paletteDirty;
    private static int anchorScroll;
    private static int anchorGridY;
    private static int anchorDelta;
    private static boolean effectActive;
    private static String currentKey;
    private static short[] levelCoords = new short[300];
    private static short[] itemRuns = new short[80];
    private static int levelCount;
    private static int channelMask;
    private static int dialogY;
    private static int dialogW;
    private static int dialogH;
    private static String dialogText;
    private static boolean dialogModal;
    private static int hudX;
    private static int hudY2;
    private static int hudAlpha;
    private static int hudScale;
    private static int barX;
    private static int barY;
    private static int barW;
    private static int barH;
    private static int boxW;
    private static int boxH;
    private static int hudX2;
    private static int hudY3;
    private static Command okCommand;
    private static String gameTitle;
    private static int savedIndex;
    private static boolean savedFlag;
    private static boolean battleOver;
    private static boolean modeFlag;
    private static String caption;
    private static int currentIndex;
    private static int eventY;
    private static int eventData;
    private static int dropCount;
    private static int cancelButtonId;
    private static int delayTimer;
    private static int dialogHeight;
    private static boolean centerMessage;
    private static int idleTicks;
    private static int itemSlotB;
    private static int itemSlotC;
    private static int flashColor;
    private static int flashTime;
    private static int bgmVolume;
    private static int itemSlotG;
    private static int currentBank;
    private static int itemSlotI;
    private static int itemSlotJ;
    private static int entryCount;
    private static int charIndex;
    private static int charCount;
    private static int barHeight;
    private static int barVelocity;
    private static int barAccel;
    private static int ballX;
    private static int ballVx;
    private static int ballY;
    private static int ballVy;
    private static int rankScore;
    private static int pendingAction;
    private static String hintText;
    private static String labelRestart;
    private static boolean infoShown;
    private static byte lastState2;
    private static int[] changeLog;
    private static int[] levelValues;
    private static String helpLabel;
    private static int keyCount;
    private static int eventCount;
    private static int eventIdx;
    private static int maxScroll;
    private static int[] buttonIndex;
    private static boolean autoFire;
    private static int fireSubState;
    private static boolean gridDirty;
    private static short[] sineTable;
    private static boolean gridReady;
    private static int[] colorR;
    private static int[] colorG;
    private static int[] colorB;
    private static int shadowBaseX;
    private static int[] cellHeight;
    private static int[] colWidths;
    private static int[] levelTable;
    private static int transitionTicks;
    private static boolean allowRespawn;
    private static boolean flagY;
    private static int gameMode;
    private static boolean canContinue;
    private static boolean portrait;
    private static int lastFlashTime;

    public final void run()
    {
        screenWidth = getWidth();
        screenHeight = getHeight();
        canvasWidth = screenWidth;
        gameActive = false;
        cameraY = -1;
        exitRequested = true;
        camX = 0;
        startScroll(0, 0);
        scrollPos = 0;
        hitTimer = 0;
        scrollStart = 0;
        currentKey = null;
        try
        {
            // Resource layout is 3902 raw bytes, then 4384 big-endian shorts, then 85 big-endian
            // ints. Any exception is swallowed, so a short or missing resource leaves later
            // entries zero, or leaves arrays unallocated if it fails earlier.
            openResource("i", 0L);
            attributes = new byte[3902];
            readFully(0, 3902, attributes);
            flags = new short[4384];
            for (int index = 0; index < 4384; ++index)
            {
                flags[index] = dataStream.readShort();
            }
            frameWork = new int[85];
            for (int index = 0; index < 85; ++index)
            {
                frameWork[index] = dataStream.readInt();
            }
            closeStream();
        }
        catch (Exception ex)
        {
        }
        initDone = false;
        busy2 = false;
        dirty2 = false;
        hasShield = false;
        needsRedraw = true;
        // gameActive is cleared at the top of run, so this setup repeats on every entry to run.
        if (!gameActive)
        {
            startTime = (int)System.currentTimeMillis();
            animFrame = 0;
            currentTime = 0;
            comboCount = 0;
            resetTimer();
            // The stored options must be exactly 16 bytes. A missing or different-sized record is
            // replaced by defaults with bytes 0 and 1 set to 1.
            if ((mapData = loadRecord("ropt")) == null || mapData.length != 16)
            {
                mapData = new byte[16];
                for (int index = 0; index < 16; ++index)
                {
                    mapData[index] = (byte) 0;
                }
                mapData[0] = 1;
                mapData[1] = 1;
                mapData[2] = 0;
            }
            mapData[0] = 0;
            mode = mapData[2];
            mapData[2] = 0;
            int level = 0;
            if (!isPaused)
            {
                initSound();
            }
            // chunkBuffer must already be allocated here. Its byte 0 acts as a once-only marker
            // for this block.
            if (chunkBuffer[0] <= 0)
            {
                chunkBuffer[0] = (byte) 1;
                if (mapData[0] != 0)
                {
                    loadSounds();
                }
            }
            canAct = true;
            // These are fixed pools: 250 nodes with an empty free stack, and 25 effects. Nothing
            // here grows them.
            nodes = new LevelData[250];
            for (int index = 0; index < 250; ++index)
            {
                nodes[index] = new LevelData();
            }
            freeNodeStack = new int[250];
            freeNodeCount = 0;
            actorOrder = new int[4];
            effects = new Effect[25];
            for (int index = 0; index < 25; ++index)
            {
                effects[index] = new Effect();
            }
            effectCount = 0;
            // nodes[0] is the root that every update step starts from, so counting begins at 1.
            actorCount = 1;
            setDragMode(1);
            bgColorIndex = -1;
            bulletSpeed = 0;
            bulletY = 0;
            borderWidth = -1;
            bulletX = -1;
            resetScene();
            autoAim = false;
            firstRun = true;
            levelIndex = -1;
            assetsLoaded = false;
            hasSelection = false;
            exp = -1;
            armorId = -1;
            hasSave = false;
            confirmShown = false;
            flagY = false;
            gridDirty = false;
            infoShown = false;
            int offset = 0;
            int precision = 14;
            // 512-entry fixed-point sine table built by recurrence, then mirrored
            short[] table = new short[512];
            // The recurrence c(k+1) = 2·cos(θ)·c(k) − c(k−1) runs in 2^30 fixed point with θ =
            // 2π/512; previous starts as cos(0) and current as cos(θ), both times 2^30.
            long previous = 1073741824L;
            long current = 1073660973L;
            table[0] = 16384;
            table[1] = 16382;
            for (int step = 2; step < 128; ++step)
            {
                // 2147321946 is exactly twice the starting value of current, so it is 2·cos(θ) in
                // the same scale. The shift by 16 brings entries to the 2^14 scale of precision,
                // giving table[k] ≈ 16384·cos(2πk/512); for example, table[1] = 16382.
                long next = (current * 2147321946L >> 30) - previous;
                table[step + offset & 511] = (short) (next >> 16);
                previous = current;
                current = next;
            }
            // This mirrors the first quarter about index 128 with a sign flip, so entry 256 − k =
            // −entry k. table[128] is never written and stays 0, and table[256] becomes −16384.
            for (int step = 127; step >= 0; --step)
            {
                table[256 - step & 511] = (short) (-table[step + offset & 511]);
            }
            // This must run after the mirror above, because it reads entries 129–255 written
            // there. Each entry k + 256 = −entry k, so the table spans one full period and any
            // index masked with & 511 is valid.
            for (int step = 255; step > 0; --step)
            {
                table[step + 256 & 511] = (short) (-table[step + offset & 511]);
            }
            sineTable = table;
            gridReady = false;
            loadStringTable(0);
            gameActive = true;
            loadGroup(0);
            hasVibrated = true;
        }
        initDone = false;
        busy2 = false;
        dirty2 = false;
        hasShield = false;
        needsRedraw = true;
        gameOver = false;
        running = false;
        loadState();
        resetInput();
        while (gameThread != null)
        {
            hasRage = false;
            // While running is set, the loop only polls every 100 ms, still honouring a cleared
            // gameThread.
            while (running)
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch (Exception ex)
                {
                }
                if (gameThread == null)
                {
                    return;
                }
            }
            updateTimer();
            processInput();
            if (gameThread == null)
            {
                return;
            }
            if (camX != 0)
            {
                if ((camX & 1) != 0)
                {
                    // scrollPos carries 10 fractional bits: its upper bound is the last
                    // levelCoords entry shifted left by 10. levelCount must be at least 1 here, or
                    // the index is −1.
                    if (isKeyHeld(262176) && !isScrollFinished() && scrollPos > 0)
                    {
                        addScrollDelta(-frameDelta * 48);
                    }
                    if (isKeyHeld(262180) && !isScrollFinished() && scrollPos < levelCoords[levelCount - 1] << 10)
                    {
                        addScrollDelta(frameDelta * 48);
                    }
                }
                if ((camX & 2) != 0)
                {
                    if ((camX & 4) != 0 && isKeyHeld(57) && (isTouchInZone(2) || isTouchInZone(3)) && !paletteDirty)
                    {
                        if (isTouchInZone(2) && scrollPos > 0)
                        {
                            addScrollDelta(-frameDelta * 48);
                        }
                        if (isTouchInZone(3) && scrollPos < levelCoords[levelCount - 1] << 10)
                        {
                            addScrollDelta(frameDelta * 48);
                        }
                        paletteDirty = false;
                    }
                    else if (isKeyHeld(57) && paletteDirty)
                    {
                        int target;
                        // Dragging moves the view by the cursor's travel from the anchor, shifted
                        // into the same 10-bit fraction as scrollPos. anchorDelta keeps the last
                        // per-frame travel for release.
                        scrollPos = target = anchorScroll + (gridDepth - cursorX2 << 10);
                        clampScrollPos();
                        awCount = scrollPos;
                        bonusTimer = 0;
                        anchorDelta = anchorGridY - cursorX2;
                        anchorGridY = cursorX2;
                        effectActive = true;
                    }
                    else if (effectActive)
                    {
                        // After release, the last drag step is applied once more as a final nudge,
                        // and then the effect ends.
                        addScrollDelta(anchorDelta << 10);
                        effectActive = false;
                    }
                }
            }
            if (phase == 2)
            {
                int hover = getHoverId();
                int dx = cursorX - dragOriginX;
                int dy = cursorX2 - dragOriginY;
                // Velocity is cursor movement times 1000 divided by frameDelta; for example, dx 3
                // over frameDelta 20 gives 150. A zero frameDelta yields 0 instead of dividing.
                // The intermediate dx·1000·1024 fits in an int only while |dx| is under about
                // 2097.
                int velX = frameDelta > 0 ? (dx * 1000 << 10) / frameDelta >> 10 : 0;
                int velY = frameDelta > 0 ? (dy * 1000 << 10) / frameDelta >> 10 : 0;
                int blend;
                // Blend weight is frameDelta/50 in 16.16 form, capped at 1.0. With frameDelta 20,
                // blend is 26214 (0.4) and keep is 39322, so the new sample weighs 40%. At
                // frameDelta 50 or more the old velocity is discarded.
                if ((blend = ((frameDelta << 16) / 50)) > 65536)
                {
                    blend = 65536;
                }
                int keep = 65536 - blend;
                bulletY = (blend * velX >> 16) + (keep * bulletY >> 16);
                bulletSpeed = (blend * velY >> 16) + (keep * bulletSpeed >> 16);
                int prevIndex;
                // If the previously hovered id no longer exists, it is forgotten so it is not
                // disabled later.
                boolean hadBox = (findSlotById(prevIndex = bgColorIndex) != -1);
                if (!hadBox)
                {
                    bgColorIndex = -1;
                }
                if (hover == -1)
                {
                    if (bgColorIndex != -1)
                    {
                        disableBranch(bgColorIndex);
                    }
                }
                else
                {
                    switch (dragMode)
                    {
                        case 3:
                            updateDrag();
                            // falls through
                        case 1:
                        {
                            if (bgColorIndex != hover && bgColorIndex != -1 && getNodeType(bgColorIndex) != 3)
                            {
                                disableBranch(bgColorIndex);
                            }
                            if (isValidNode(hover))
                            {
                                if (getNodeType(hover) != 1 && getNodeType(hover) != 3)
                                {
                                    enableBranch(hover);
                                }
                            }
                            else
                            {
                                hover = -1;
                            }
                            break;
                        }
                        // When the pointer leaves the pressed node, that node's type is reset to 0
                        // before the drag update.
                        case 2:
                        {
                            if (hover != bgColorIndex)
                            {
                                setNodeType(bgColorIndex, 0);
                            }
                            updateDrag();
                            break;
                        }
                        default:
                            break;
                    }
                    dragOriginX = getCursorX();
                    dragOriginY = getCursorY();
                    bgColorIndex = hover;
                }
            }
            int prevDelta = frameDelta;
            // This is a fixed-step update. Elapsed frameDelta accumulates in alpha and each pass
            // consumes 16, with the remainder carried to the next frame. Alpha 10 plus frameDelta
            // 40 runs three steps and leaves 2. A short frame may run no step, but updateNodeState
            // below still runs once.
            for (alpha += frameDelta; alpha >= 16; alpha -= 16)
            {
                if (phase == 2)
                {
                    switch (dragMode)
                    {
                        case 3:
                        {
                            if (borderWidth != -1)
                            {
                                setUpperLimits(borderWidth, getCursorX(), -1);
                            }
                            if (bulletX != -1)
                            {
                                setUpperLimits(bulletX, -1, getCursorY());
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                else if (phase == 1)
                {
                    if (!isValidNode(activeNode))
                    {
                        activeNode = 0;
                    }
                }
                updateSprite(nodes[0]);
                updateChildren(nodes[0]);
            }
            updateNodeState(nodes[0]);
            cursorIndex = prevDelta;
            if (busy2)
            {
                boolean frameDone;
                if (gridDirty)
                {
                    frameDone = false;
                }
                else
                {
                    hasShield = true;
                    if (dragMode2)
                    {
                        // gridReady marks a vertical drag of more than 5 pixels from gridDepth;
                        // smaller movement leaves it false.
                        int gap;
                        if ((gap = gridDepth - cursorX2) < 0)
                        {
                            gap = -gap;
                        }
                        if (gap > 5)
                        {
                            gridReady = true;
                        }
                        else
                        {
                            gridReady = false;
                        }
                    }
                    frameDone = updateFrame();
                }
                // A false result from updateFrame ends the level: it is rebuilt and page state
                // reloaded before the next pass.
                if (!frameDone)
                {
                    if (gameThread == null)
                    {
                        return;
                    }
                    setupLevel();
                    resetTimer();
                    initDone = false;
                    busy2 = false;
                    needsRedraw = true;
                    hasShield = false;
                    loadState();
                    resetInput();
                }
            }
            else if (!updatePhase())
            {
                if (gameThread == null)
                {
                    return;
                }
                hasShield = false;
                needsRedraw = true;
                busy2 = true;
                if (!initDone)
                {
                    message = null;
                    resetTimer();
                    initDone = true;
                    startGame();
                }
                else
                {
                    if (dialogText != null)
                    {
                        layoutText(channelMask, dialogY, dialogText, dialogW, dialogH, false, dialogModal);
                        barW = hudX;
                        barH = hudY2;
                        boxW = hudAlpha;
                        boxH = hudScale;
                        hudX2 = barX;
                        hudY3 = barY;
                        camX = fadeLevel;
                    }
                }
                resetInput();
            }
            if (gameThread == null)
            {
                return;
            }
            updateScroll();
            // A repaint is needed, and the canvas is resized first if its width changed.
            if (hasShield)
            {
                if (canvasWidth != instance.getWidth())
                {
                    setSize(instance.getWidth(), instance.getHeight());
                }
                instance.requestRepaint();
                // This waits, yielding, until exitRequested is true and busy stays false across
                // one yield. busy is cleared on every pass, so only a write from another thread
                // during the yield keeps the loop going.
                do
                {
                    busy = false;
                    try
                    {
                        Thread.yield();
                    }
                    catch (Exception ex)
                    {
                    }
                }
                while (!exitRequested || busy);
                hasShield = false;
            }
            else
            {
                if (gameThread == null)
                {
                    return;
                }
                try
                {
                    Thread.yield();
                }
                catch (Exception ex)
                {
                }
            }
            // The non-short-circuit & evaluates all three operands. hasRage is cleared at the top
            // of each pass, so the idle wait only happens if it was set during this pass. The wait
            // lasts up to 10 s on inputLock, and a notify on that lock ends it early.
            if (!busy2 & hasRage & lastEventTime + 10000 < (int)System.currentTimeMillis())
            {
                synchronized (inputLock)
                {
                    try
                    {
                        inputLock.wait(10000L);
                    }
                    catch (Exception ex)
                    {
                        lastEventTime = (int)System.currentTimeMillis();
                    }
                }
            }
        }
    }

    public static void stopGame()
    {
        gameThread = null;
        stopAllSounds();
        loadOptions();
    }

    private static void destroyMidlet()
    {
        MainMidlet app;
        (app = midlet).destroyApp(false);
    }

    private static void resetGame()
    {
        int step = 1;
        stopAllSounds();
        busy2 = false;
        needsRedraw = true;
        loadState();
        return;
    }

    /**
     * notifyAll needs the monitor of okCommand, and it wakes any thread waiting on it.
     */
    public final void commandAction(final Command command, final Displayable displayable)
    {
        if (command == okCommand)
        {
            synchronized (okCommand)
            {
                okCommand.notifyAll();
            }
        }
    }

    private static void loadState()
    {
        // On first run, only the opening step is entered; page stacks are not built.
        if (firstRun)
        {
            loadStringTable(1);
            mapData[0] = 0;
            int slot = 8;
            tryEnterStep(8);
            return;
        }
        busyFlag = false;
        selectedSlot = -1;
        // When the game is already started, a pending armorId page is shown once and then cleared;
        // otherwise page 2 is shown.
        if (initDone)
        {
            if (armorId != -1)
            {
                pushPage(armorId);
                armorId = -1;
            }
            else
            {
                pushPage(2);
            }
            stopAllSounds();
            return;
        }
        loadGroup(1);
        loadStringTable(2);
        if (!hasSelection)
        {
            try
            {
                String appProperty;
                // A missing or empty property, a property equal to the literal, or any exception
                // while reading it all set the same flag.
                if ((appProperty = midlet.getAppProperty("X-Mrg-GMG-URL")) == null || appProperty.equals("") || appProperty.equals("GMGL"))
                {
                    flags[2970] = 2;
                }
            }
            catch (Exception ex)
            {
                flags[2970] = 2;
            }

            int slotCount = 18;
            int rowCount = 15;
            int rootId = 0;
            int slotIndex = findChildIndex(0, 18);
            short tableBase = flags[2883];
            short childId = flags[2752 + (tableBase + 4 + slotIndex)];
            int insertValue = 15;
            int insertIndex = findChildIndex(0, childId);
            int value = insertValue;
            // The list sits in flags at 2752 + listBase, with its length at +2 and entries from
            // +3. tableBase and listBase read the same word, so childId is the entry just after
            // position slotIndex.
            short listBase = flags[0 + 2883];
            // shift the list entries up to make room, then store the value at the insert position
            for (int pos = flags[2752 + (listBase + 2)] - 1; pos > insertIndex; pos--)
            {
                flags[2752 + (listBase + pos + 3)] = flags[2752 + (listBase + pos + 2)];
            }
            // The length word is left unchanged, so the shift overwrites the former last entry and
            // the list keeps its size.
            flags[2752 + (listBase + insertIndex + 3)] = (short) value;
            if (!hasSelection)
            {
                setChildValue(0, 15, 1);
                setChildValue(0, 1, 15);
                lastFlashTime = 0;
                autoFire = false;
                transitionTicks = 190;
                allowRespawn = false;
                cellHeight = null;
                colWidths = null;
                levelTable = null;
                changeLog = null;
                levelValues = null;
                buttonIndex = null;
                // portrait is set when the screen is wider than it is tall.
                if (screenWidth > screenHeight)
                {
                    portrait = true;
                }
                else
                {
                    portrait = false;
                }
                barHeight = -40960;
                barVelocity = 0;
                barAccel = 1;
                pendingAction = -1;
                keyCount = 0;
                eventCount = 0;
                eventIdx = 0;
                maxScroll = 0;
                helpLabel = "";
                canContinue = false;
                hintText = null;
                gameMode = 9;
                // This is two-thirds of the width as a fraction of 8192. For a width of 240: 160
                // << 13 = 1310720, and 1310720 / 240 = 5461.
                rankScore = (rankScore = (rankScore = screenWidth - screenWidth / 3) << 13) / screenWidth;
                labelRestart = null;
                String emptyLabel = "empty";
                buildHintText("empty");
                battleOver = false;
                gameTitle = null;
                savedIndex = -1;
                savedFlag = false;
                modeFlag = false;
                caption = null;
                currentIndex = -1;
                eventY = -1;
                eventData = -1;
                dropCount = -1;
                cancelButtonId = -1;
                delayTimer = -1;
                dialogHeight = -1;
                centerMessage = false;
                idleTicks = -1;
                itemSlotB = -1;
                itemSlotC = -1;
                flashColor = -1;
                flashTime = -1;
                bgmVolume = -1;
                itemSlotG = -1;
                currentBank = -1;
                itemSlotI = -1;
                itemSlotJ = -1;
                entryCount = -1;
                charIndex = -1;
                charCount = -1;
                restoreFlags();
                infoShown = true;
                fireSubState = 190;
                lastState2 = mapData[0];
                flags[3058] = 0;
                flags[3062] = 0;
                flags[3066] = 0;
                flags[3054] = 0;
                flags[3070] = 0;
                flags[3046] = 0;
                flags[3046] = 0;
                flags[3010] = 2;
                flags[3070] = 0;
                flags[3014] = 2;
                byte tier;
                // Stored byte 4 in the range 1–40 selects the first flag set; zero, negative or
                // higher values select the second.
                if ((tier = mapData[4]) > 0 && tier < 41)
                {
                    flags[3030] = 2;
                    flags[3034] = 0;
                    flags[3038] = 0;
                    flags[3042] = 0;
                }
                else
                {
                    flags[3030] = 0;
                    flags[3034] = 2;
                    flags[3038] = 2;
                    flags[3042] = 2;
                }
                changeLog = loadIntArray(0, 0, 160, (int[]) null);
                levelValues = loadIntArray(0, 2304, 132, (int[]) null);
                ballX = nextRandom() % 8192;
                ballVx = 8;
                ballY = nextRandom() % 8192;
                ballVy = nextRandom() % 8;
                buttonIndex = loadIntArray(0, 160, 76, (int[]) null);
                hasSelection = true;
            }
        }
        pushPage(0);
        if (levelIndex != -1)
        {
            pushPage(levelIndex);
            levelIndex = -1;
        }

    }

    /**
     * Returns true when the frame only needs drawing. It returns false after busyFlag input is
     * handed to handleInput.
     */
    private static boolean updatePhase()
    {
        if (firstRun)
        {
            // The first-run scene is built only once, and not when a save exists.
            if (!assetsLoaded && !hasSave)
            {
                resetScene();
                colorB = new int[16];
                cellWidth = new int[16];
                colorR = new int[4];
                colorG = new int[4];
                colorR[0] = 32;
                colorR[1] = 33;
                colorR[2] = 33;
                colorR[3] = 34;
                colorG[0] = 1;
                colorG[1] = 2;
                colorG[2] = 2;
                colorG[3] = 3;
                for (int index = 0; index < 16; ++index)
                {
                    // The masks keep these non-negative: colorB holds multiples of 4 up to 32764,
                    // and cellWidth ranges over 0–8191.
                    colorB[index] = (nextRandom() & 8191) << 2;
                    cellWidth[index] = nextRandom() & 8191;
                }
                int unit;
                // screenHeight must be nonzero. For height 320, unit is 5120 and spacing is 7680,
                // giving shadowBaseX −17408 and spriteTick −9728.
                int spacing = (unit = 1638400 / screenHeight) + (unit >> 1);
                shadowBaseX = -(spacing + 2048 + spacing);
                spriteTick = -(spacing + 2048);
                spriteCount = -2048;
                // The label is sized to its text plus 45 and pinned to the top-right corner.
                if (getScreenState() != -1)
                {
                    int labelWidth = getTextWidth(3, stringTable[getScreenState()]) + 45;
                    int labelNode;
                    setStateBits(labelNode = createNamedNode(6, 0, stringTable[getScreenState()], screenWidth - labelWidth, 0, labelWidth, 45), 128, false);
                    queueEvent(labelNode, 458768, 1);
                }
                stopSound(5);
                stopSound(4);
                lastState2 = mapData[0];
                playSound(4, 200, 0);
                assetsLoaded = true;
            }
            if (autoAim)
            {
                resetFrame();
                return true;
            }
            hasShield = true;
            return true;
        }
        if (busyFlag)
        {
            handleInput(hasSelection && selectedSlot >= 0 ? selectionSlots[selectedSlot] : 0, 1, 1);
            return false;
        }
        if (flagY && hasVibrated)
        {
            flagY = false;
            stopAllSounds();
            playSound(4, 200, 0);
        }
        hasShield = true;
        return true;
    }

    /**
     * action 1 closes the page, action 2 builds a two-button prompt, and 0, 3 and 4 show pageId;
     * other values do nothing.
     */
    private static void handleInput(int pageId, int action, int flag)
    {
        // A confirmed close of page 2 re-shows a pending game title once, instead of scrolling
        // back to 0.
        if (action == 1)
        {
            boolean confirmed = flag != 0;
            resetScene();
            if (pageId == 2 && confirmed)
            {
                flagY = true;
                if (battleOver)
                {
                    battleOver = false;
                    showGameTitle(gameTitle, savedIndex, savedFlag, true);
                    return;
                }
            }
            setScrollTarget(0, true);
            return;
        }
        if (action != 0 && action != 4)
        {
            if (action == 2)
            {
                resetScene();
                resetInput();
                int panelWidth = screenWidth - (screenWidth >> 5) - (screenWidth >> 5);
                eventIdx = createNode(1, 0, screenWidth >> 5, 120 + (screenHeight >> 6) + 25, panelWidth, screenHeight - (120 + (screenHeight >> 6) + 25), true);
                // The buttons sit at one-third and two-thirds of the space below the header,
                // relative to the panel. For height 320: the header ends at 150, the space is 133,
                // and the buttons land at 44 and 88.
                int firstY = (screenHeight - 37 - (120 + (screenHeight >> 6) + 25)) / 3;
                int secondY = (screenHeight - 37 - (120 + (screenHeight >> 6) + 25) << 1) / 3;
                // Buttons are 51 tall, so the first is raised to avoid overlap; in the 320
                // example, it moves from 44 to 37.
                if (firstY + 51 > secondY)
                {
                    firstY = secondY - 51;
                }
                int firstButton = createNamedNode(4, eventIdx, stringTable[2], 0, firstY, panelWidth, 51);
                createNamedNode(3, eventIdx, stringTable[3], 0, secondY, panelWidth, 51);
                setStateBits(firstButton, 128, true);
                setPendingFocus(firstButton);
                int textY = 120 + (screenHeight >> 6) + 25;
                int lineHeight = getFontHeight(5);
                int textWidth = getTextWidth(5, message);
                int textLimit = 120 + (screenHeight >> 6) + 25 + (screenHeight - 37 - (120 + (screenHeight >> 6) + 25)) / 3;
                // Text wider than the screen is assumed to wrap onto two lines.
                if (textWidth > screenWidth)
                {
                    lineHeight <<= 1;
                }
                // The message is raised so it ends above the first button's unadjusted position;
                // in the 320 example, that limit is 194.
                if (textY + lineHeight > textLimit)
                {
                    textY = textLimit - lineHeight;
                }
                setTextBox(5, message, 0, textY, screenWidth, screenHeight - textY, 0, 0, 8, true);
                return;
            }
            if (action == 3)
            {
                showPage(pageId);
            }
            return;
        }
        showPage(pageId);
    }
}
