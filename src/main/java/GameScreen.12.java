import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    private static int[]                         colorTable;

    private static int                           frameCounter;
    private static int                           frameCounter2;

    private static boolean                       paused;
    /**
     * The four-byte PNG chunk type tags, kept as ASCII bytes for matching against image data.
     */
    private static byte[]                        iendChunk = "IEND".getBytes();
    private static byte[]                        idatChunk = "IDAT".getBytes();

    private static byte[]                        readBuffer = new byte[4096];
    private static byte[]                        backBuffer = new byte[1277890];
    private static int                           screenWidth;
    private static int                           screenHeight;
    private static int                           cursorX4;
    private static int                           frameDelta;
    private static int                           averageDelta;
    private static byte[]                        mapData;
    private static short[]                       flags;
    private static int                           cursorX2;
    private static int                           combo;
    private static int                           gridDepth;

    /**
     * Holds 253 entries, so the highest index in use, 252, is the last one.
     */
    private static String[]                      stringTable = new String[253];
    private static int                           eventQueueSize = 0;
    private static ByteArrayInputStream          loadBuffer;
    public static boolean                        running;
    private static boolean                       needsRedraw;
    private static int                           lastEventTime;
    private static boolean                       hasSelection;
    private static int                           attackTimer;
    private static int[]                         selectionSlots = new int[5];
    private static int[]                         itemCache = new int[9];
    private static int                           selectedSlot;
    private static int                           lastState;
    private static int                           exp;
    private static int                           levelIndex;
    private static int                           apCount;
    private static int[]                         actionSlots;
    private static String[]                      names;
    private static int                           awCount;
    private static String                        dialogText;
    private static boolean                       modeFlag;

    private static String                        caption;
    private static int                           ballX;
    private static int                           ballVx;
    private static int                           ballY;
    private static int                           ballVy;
    private static int                           pendingAction;
    private static String                        hintText;
    private static String                        helpLabel;
    private static boolean                       autoFire;
    private static int                           fireSubState;
    private static boolean                       gridDirty;

    private static short[]                       sineTable;
    private static int[]                         colorR,
            colorG,
            colorB;
    private static int[]                         cellWidth,
            cellHeight;
    private static boolean[]                     flagArray;
    private static int[]                         levelTable;
    private static int                           currentAction;

    private static boolean                       bonusShown;
    private static boolean                       bonusQueued;
    private static boolean                       bonusExpired;
    private static boolean                       extraRewards;
    private static boolean                       allowRespawn;
    private static short                         columns;
    private static int                           roundState;
    private static int                           spawnTimer;
    private static boolean                       cheatMode;
    private static boolean                       levelPrepared;
    private static int                           gameMode;
    private static boolean                       canContinue;
    private static GameState                     player;
    private static int                           fadeStep, fadeMax;

    private static int                           bonusTimer2;

    private static int                           bonusCount;

    private static int                           fadeBottomG;

    private static int                           blinkTick, blinkRate;

    private static int                           comboTimer;

    private static int                           fadeAccentB;

    private static int                           comboMax;
    private static int                           idleTicks2;
    private static int                           cellX;
    private static int                           cellY;
    private static int                           lastStepX;
    private static int                           lastStepY;
    private static int                           dragDirection;
    private static boolean                       aimEnabled, dragActive;
    private static int                           anchorY;
    private static int                           anchorX;

    private static int                           hintTimer;

    private static int                           bonusX;
    private static int                           bonusY;

    private static int                           cursorCol;
    private static int                           cursorCol2;
    private static int                           cursorRow;
    private static int                           barFill;
    private static int                           delayMs;
    private static int                           currentMode;
    private static boolean                       aimLocked;
    private static int[]                         heroX, heroY, heroType, heroFrame;
    private static int                           messageId;
    private static int                           cycleTimer;
    private static boolean                       attackLineDrawn;
    private static int                           aimX1;
    private static int                           aimY1;
    private static int                           aimX2;
    private static int                           aimY2;
    private static int                           centerX;
    private static int                           centerY;
    private static int                           friction;
    private static int                           messageCode;
    private static int                           floorY;
    private static int                           ceilY;
    private static int                           difficultyTimer, bobValue, enemyTimer;

    private static PlayerData[]                  units;
    private static int[]                         laneX, cellLinks, laneSpeed;
    private static int                           dropRate;
    private static int                           dropTimer;
    private static int                           dropIndex;
    private static int[]                         spawnTable;
    private static boolean                       spawnOn;
    private static boolean                       despawnOn;
    private static int                           bufferLimit;
    private static Bond[]                        bonds;
    private static ParticleData[]                particles;
    private static FxSet[]                       effectList;
    private static int                           finalScore;

    private static void buildHintText(String text) {
        // Only a live selection with a non-negative slot supplies a slot value. Otherwise cur is 0
        // and the hint becomes empty.
        boolean group = hasSelection && selectedSlot >= 0;
        int cur = group ? selectionSlots[selectedSlot] : 0;
        StringBuffer sb = new StringBuffer();
        // Slot 20 pairs names 190, 191 and 192 with texts 58, 59 and 60. Slot 18 pairs 187, 184
        // and 193 with 57, 56 and 61. Text matching none of a slot's names lists all three, each
        // followed by five spaces. text must be non-null for these two slots.
        if (cur == 20) {
            if (text.equals(stringTable[190])) {
                sb.append(stringTable[190]);
                sb.append(":  ");
                sb.append(stringTable[58]);
            } else if (text.equals(stringTable[191])) {
                sb.append(stringTable[191]);
                sb.append(":  ");
                sb.append(stringTable[59]);
            } else if (text.equals(stringTable[192])) {
                sb.append(stringTable[192]);
                sb.append(":  ");
                sb.append(stringTable[60]);
            } else {
                sb.append(stringTable[190]);
                sb.append(":  ");
                sb.append(stringTable[58]);
                sb.append("     ");
                sb.append(stringTable[191]);
                sb.append(":  ");
                sb.append(stringTable[59]);
                sb.append("     ");
                sb.append(stringTable[192]);
                sb.append(":  ");
                sb.append(stringTable[60]);
                sb.append("     ");
            }
        } else if (cur == 18) {
            if (text.equals(stringTable[187])) {
                sb.append(stringTable[187]);
                sb.append(":  ");
                sb.append(stringTable[57]);
            } else if (text.equals(stringTable[184])) {
                sb.append(stringTable[184]);
                sb.append(":  ");
                sb.append(stringTable[56]);
            } else if (text.equals(stringTable[193])) {
                sb.append(stringTable[193]);
                sb.append(":  ");
                sb.append(stringTable[61]);
            } else {
                sb.append(stringTable[184]);
                sb.append(":  ");
                sb.append(stringTable[56]);
                sb.append("     ");
                sb.append(stringTable[187]);
                sb.append(":  ");
                sb.append(stringTable[57]);
                sb.append("     ");
                sb.append(stringTable[193]);
                sb.append(":  ");
                sb.append(stringTable[61]);
                sb.append("     ");
            }
        }
        hintText = sb.toString();
    }

    private static String joinValues(int id) {
        // A table entry of exactly "X" selects a plain space as the separator.
        if (stringTable[31].equals("X")) {
            return formatGrouped(id, " ");
        }
        return formatGrouped(id, stringTable[31]);
    }

    /**
     * Most codes also set helpLabel as a side effect. Codes 14, 15 and unknown codes leave the
     * previous helpLabel in place, and unknown codes return "".
     */
    private static String getKeyLabel(int keyCode) {
        switch (keyCode) {
            case 8:
                helpLabel = stringTable[36].toUpperCase();
                return stringTable[42];
            case 9:
                helpLabel = stringTable[37].toUpperCase();
                return stringTable[43];
            case 10:
                helpLabel = stringTable[38].toUpperCase();
                return stringTable[44];
            case 11:
                helpLabel = stringTable[39].toUpperCase();
                return stringTable[45];
            case 12:
                helpLabel = stringTable[40].toUpperCase();
                return stringTable[46];
            case 13:
                helpLabel = stringTable[41].toUpperCase();
                return stringTable[47];
            case 14:
                return stringTable[48];
            case 15:
                return stringTable[48];
            case 21:
                helpLabel = stringTable[190].toUpperCase();
                return buildSlotLabels(keyCode);
            case 22:
                helpLabel = stringTable[191].toUpperCase();
                return buildSlotLabels(keyCode);
            case 23:
                helpLabel = stringTable[192].toUpperCase();
                return buildSlotLabels(keyCode);
            case 24:
                helpLabel = stringTable[184].toUpperCase();
                return buildSlotLabels(keyCode);
        }
        return "";
    }

    private static void updateBall() {
        updateSpinners();
        ballX += (ballVx * frameDelta);
        ballY += (ballVy * frameDelta);
        // A constant downward pull of 2 units per frame step, added on top of ballVy, so the ball
        // drifts down even while ballVy is zero.
        ballY += (2 * frameDelta);
        // Positions use a scale where 8192 spans the full screen, so 819200 / screenWidth is a
        // 100-pixel margin in those units. At a width of 240 that is 3413, and the ball turns once
        // it is more than 100 px past the right edge. A zero screenWidth throws
        // ArithmeticException here.
        if ((ballX > (8192 + (819200 / screenWidth))) && (ballVx > 0)) {
            ballVx = (-ballVx);
            // A side bounce also drops the ball by 128 units and rolls a new vertical speed of 4
            // plus nextRandom() % 4. The sign of the old ballVy decides the new direction.
            ballY += 128;
            if (ballVy > 0) {
                ballVy = (4 + (nextRandom() % 4));
            } else {
                ballVy = (-(4 + (nextRandom() % 4)));
            }
        }
        if ((ballX < (-(819200 / screenWidth)))
                && (ballVx < 0)) {
            ballVx = (-ballVx);
            ballY += 128;
            if (ballVy > 0) {
                ballVy = (4 + (nextRandom() % 4));
            } else {
                ballVy = (-(4 + (nextRandom() % 4)));
            }
        }
        // The top and bottom only flip ballVy when it points outward. A ball still beyond the edge
        // on the next frame therefore keeps its corrected direction instead of flipping back.
        if (ballY > (8192 + (819200 / screenHeight))) {
            if (ballVy > 0) {
                ballVy = (-ballVy);
            }
        }
        if (ballY < (-(819200 / screenHeight))) {
            if (ballVy < 0) {
                ballVy = (-ballVy);
            }
        }
        // Converts from the 8192-per-screen scale to pixels. At a width of 240, ballX 4096 maps to
        // (4096 * 240) >> 13 = 120, the middle of the screen.
        int sx = (ballX * screenWidth) >> 13;
        int sy = (ballY * screenHeight) >> 13;
        drawSprite(28, sx, sy, 3, 0);
        drawSprite(29, sx - 18, sy - 18, 3, 0);
        drawSprite(29, sx + 18, sy - 18, 3, 4);
        drawSprite(30, sx - 18, sy - 18, 3, 0);
        drawSprite(30, sx + 18, sy - 18, 3, 0);
        drawSprite(31, sx, sy + 9, 17, 0);
    }

    private static void startGame() {
        resetScene();
        loadStringTable(3);
        currentMode = -1;
        playTrack();
        loadGroup(2);
        gridDirty = false;
        needsRedraw = true;
        // The hero arrays, player, units, bonds, particles, effects and level table are only
        // created in mode 9. gameMode is zeroed further down, so later calls reuse them, and the
        // first call must run with gameMode 9.
        if (gameMode == 9) {
            heroType = new int[4];
            heroFrame = new int[4];
            heroX = new int[4];
            heroY = new int[4];
            cellHeight = loadIntArray(0, 1100, 244, null);
            player = new GameState();
            units = new PlayerData[30];
            for (int i = 0; i < units.length; i++) {
                units[i] = new PlayerData();
            }
            laneX = new int[5];
            laneX[0] = 142;
            laneX[1] = 239;
            laneX[2] = 286;
            laneX[3] = 95;
            laneX[4] = 262;
            // -1 marks an empty link and speed in all 180 entries.
            cellLinks = new int[180];
            laneSpeed = new int[180];
            for (int i = 0; i < cellLinks.length; i++) {
                cellLinks[i] = -1;
                laneSpeed[i] = -1;
            }
            spawnTable = loadIntArray(0, 236, 864, null);
            dropRate = 1;
            dropTimer = -1;
            dropIndex = -1;
            bonds = new Bond[50];
            for (int i = 0; i < bonds.length; i++) {
                bonds[i] = new Bond();
            }
            spawnOn = false;
            despawnOn = false;
            bufferLimit = 0;
            particles = new ParticleData[500];
            for (int i = 0; i < particles.length; i++) {
                particles[i] = new ParticleData();
            }
            effectList = new FxSet[10];
            for (int i = 0; i < effectList.length; i++) {
                effectList[i] = new FxSet();
            }
            levelTable = loadIntArray(0, 2144, 160, null);
        }
        cursorRow = 512;
        cursorCol = 0;
        cursorCol2 = 0;
        barFill = 0;
        hintTimer = 0;
        delayMs = 0;
        aimLocked = false;
        heroType[0] = getFrameIdFirst();
        heroType[1] = getFrameIdSecond();
        heroType[2] = getFrameIdSecond();
        heroType[3] = getFrameIdPlain();
        heroFrame[0] = 1;
        heroFrame[1] = 2;
        heroFrame[2] = 2;
        heroFrame[3] = 3;
        // Start x is a multiple of 4 from 0 to 32764, inside the 1 << 15 spinner scale. Start y is
        // 0..255.
        heroX[0] = (nextRandom() & 0x1FFF) << 2;
        heroX[1] = (nextRandom() & 0x1FFF) << 2;
        heroX[2] = (nextRandom() & 0x1FFF) << 2;
        heroX[3] = (nextRandom() & 0x1FFF) << 2;
        heroY[0] = nextRandom() & 0xFF;
        heroY[1] = nextRandom() & 0xFF;
        heroY[2] = nextRandom() & 0xFF;
        heroY[3] = nextRandom() & 0xFF;
        bobValue = 0;
        enemyTimer = 1;
        messageId = -1;
        cycleTimer = 0;
        attackLineDrawn = false;
        aimX1 = 0;
        aimY1 = 0;
        aimX2 = 0;
        aimY2 = 0;
        messageCode = 1;
        floorY = 0;
        ceilY = 1;
        difficultyTimer = 0;
        centerX = 0;
        centerY = 0;
        friction = 0;
        resetSelection();
        cellX = 0;
        cellY = 0;
        if (autoFire) {
            cellY = cellY - 1;
        }
        dragDirection = 0;
        aimEnabled = false;
        dragActive = false;
        anchorX = 0;
        anchorY = 0;
        lastStepX = cellX;
        lastStepY = cellY;
        comboMax = 0;
        idleTicks2 = 0;
        finalScore = 0;
        flagArray = null;
        columns = 5;
        roundState = 0;
        gameMode = 0;
        extraRewards = false;
        modeFlag = false;
        spawnTimer = 0;
        cheatMode = false;
        levelPrepared = false;
        player.total = 0;
        player.flagC = false;
        player.tileX = 14;
        player.tileY = 14;
        player.score = 0;
        player.flagD = true;
        player.lives = 1000;
        player.flagE = false;
        player.flagG = false;
        player.ammo = 0;
        player.health = 0;
        player.shield = 0;
        player.level = 0;
        player.flagF = false;
        player.posX = 0;
        player.posY = 0;
        player.velX = 0;
        player.stage = 0;
        player.spriteId = 0;
        player.flagH = false;
        player.flagI = false;
        player.mode = 2000;
        player.tone = -1;
        // Seeded from wall-clock time in whole seconds, cut to int.
        player.speed = (int) (System.currentTimeMillis() / 1000L);
        GameState gameState = player;
        int found = -1;
        int timer;
        // 193 takes no preset slot and skips the score lookup
        pick: {
            switch (currentAction) {
                case 184:
                    loadScores(3);
                    break;
                case 191:
                    loadScores(1);
                    break;
                case 192:
                    loadScores(2);
                    break;
                case 193:
                    timer = -1;
                    break pick;
                default:
                    loadScores(0);
                    break;
            }
            // Takes the first of slots 0..9 whose type entry at i + 20 is nonzero. If none is
            // nonzero, found ends up holding actionSlots[9], not -1.
            for (int i = 0; i < 10; i++) {
                int slotType = actionSlots[i + 20];
                found = actionSlots[i];
                if (slotType != 0) {
                    break;
                }
            }
            // After the lookup the slot and name arrays are released. A later call reaches the
            // loop above with actionSlots null unless loadScores fills it again.
            if (actionSlots != null) {
                for (int i = 0; i < 20; i++) {
                    names[i] = null;
                }
                actionSlots = null;
                names = null;
            }
            timer = found;
        }
        gameState.timer = timer;
        player.paused = false;
        player.index = 0;
        player.limit = 0;
        player.cursor = 0;
        player.origin = 0;
        player.startX = 0;
        player.startY = 0;
        player.direction = 0;
        player.kind = 1;
        player.flagK = false;
        player.volume = 0;
        player.flagL = false;
        player.pan = 0;
        player.flagM = false;
        player.flagN = true;
        player.flagO = false;
        player.flagP = false;
        player.flagQ = false;
        player.flags = 0;
        player.frameIndex = 0;
        player.frameDelay = 0;
        player.animSpeed = 0;
        player.offsetX = 0;
        player.offsetY = 0;
        player.clipY = 0;
        player.clipX = 0;
        player.velY = 0;
        player.clipWidth = 0;
        player.width = 8192;
        player.height = 0;
        player.visible = false;
        player.startTime = 0;
        player.endTime = 0;
        player.delay = 0;
        player.count = 0;
        fadeStep = 0;
        fadeMax = 0;
        bonusTimer2 = 0;
        bonusCount = 0;
        fadeBottomG = 0;
        blinkTick = 0;
        blinkRate = 0;
        comboTimer = 0;
        fadeAccentB = 0;
        // Action 186 is rewritten to 184 before the total switch below, so it gets the 10000 total
        // of 184. Moving this block after the switch would give it the default 8000.
        if (currentAction == 186) {
            currentAction = 184;
            player.kind = mapData[4];
            // direction is kind - 1 truncated to a byte. The bounds check also keeps direction - 1
            // inside levelTable, so kind 1 or less leaves posY at 0.
            player.direction = (byte) (player.kind - 1);
            if ((player.direction > 0) && (player.direction < levelTable.length)) {
                player.posY = levelTable[player.direction - 1];
            }
            if ((player.kind < 5) && ((!player.flagC) || (player.kind < 3))) {
                allowRespawn = true;
            } else {
                allowRespawn = false;
            }
            StringBuffer sb = new StringBuffer();
            sb.append(replacePlaceholder(stringTable[252], "" + player.kind, 1));
            showMessageFull(sb.toString(), 1235, true, false);
        }
        // Totals are 10000 for 184, 189 and 190, 6000 for 192 and 193, and 8000 otherwise.
        switch (currentAction) {
            case 184:
                player.total = 10000;
                break;
            case 189:
            case 190:
                player.total = 10000;
                break;
            case 192:
                player.total = 6000;
                break;
            case 193:
                player.total = 6000;
                break;
            default:
                player.total = 8000;
                break;
        }
        player.flagJ = true;
        resetEntities();
        resetPlayer();
        // A saved game is loaded at most once: canContinue is cleared after it. Only a fresh start
        // sets extraRewards.
        if (canContinue) {
            loadGame();
            switch (currentAction) {
                case 189:
                    allowRespawn = true;
                    break;
                default:
                    break;
            }
            resetLevel();
            canContinue = false;
        } else {
            extraRewards = true;
        }
        stopAllSounds();
        bonusShown = false;
        bonusQueued = false;
        bonusExpired = false;
        mapData[14] = 1;
        loadOptions();
    }

    private static void setupLevel() {
        if (gameMode != 8) {
            flags[2910] = 0;
        } else {
            flags[2910] = 2;
        }
        // Entry 3030 and entries 3034, 3038 and 3042 always take opposite values of 2 and 0,
        // chosen by whether mapData[4] is positive.
        if (mapData[4] > 0) {
            flags[3030] = 2;
            flags[3034] = 0;
            flags[3038] = 0;
            flags[3042] = 0;
        } else {
            flags[3030] = 0;
            flags[3034] = 2;
            flags[3038] = 2;
            flags[3042] = 2;
        }
        // Sounds are stopped both before and after resetMode, so anything resetMode starts is
        // silenced too.
        stopAllSounds();
        resetMode();
        stopAllSounds();
        levelPrepared = true;
        pendingAction = -1;
        // Sets levelIndex to the key code whose label in getKeyLabel names the same string. 190
        // gives 21, 191 gives 22, 184 gives 24, and anything else, including 192, gives 23.
        if ((currentAction != 193) && (gameMode == 8)) {
            if (currentAction == 190) {
                levelIndex = 21;
            } else if (currentAction == 191) {
                levelIndex = 22;
            } else if (currentAction == 184) {
                levelIndex = 24;
            } else {
                levelIndex = 23;
            }
        }
    }

    private static void drawLabel(int anchor, String s, int x, int y, int font) {
        // Anchor 7 is drawn 2 pixels higher. Every other anchor is drawn as given.
        if (anchor == 7) {
            drawText(anchor, s, x, y - 2, font);
        } else {
            drawText(anchor, s, x, y, font);
        }
    }

    private static void updateSpinners() {
        for (int i = 0; i < 16; i++) {
            // Spinner x uses a 1 << 15 per-screen scale, unlike y, which uses 8192 per screen.
            // colorB 16384 therefore lands mid-screen.
            int x = (colorB[i] * screenWidth) >> 15;
            int y = (cellWidth[i] * screenHeight) >> 13;
            // The 16 spinners share 4 sprite and speed entries through i & 3. colorB and cellWidth
            // need at least 16 entries, and colorR and colorG need at least 4.
            drawSprite(colorR[i & 3], x, y, 3, 0);
            colorB[i] -= (frameDelta * colorG[i & 3]);
            // wrap back past the right edge once fully off the left
            if (colorB[i] < -8192) {
                // Re-enters a quarter screen beyond the right edge (32768 + 8192), mirroring the
                // -8192 exit point on the left.
                colorB[i] = (1 << 15) + 8192;
            }
        }
    }

    private static void resetEntities() {
        // These loop bounds of 30, 50, 500 and 10 must match the array sizes allocated in
        // startGame.
        for (int i = 0; i < 30; i++) {
            units[i].typeB = 0;
            units[i].typeA = 0;
            units[i].enabledA = false;
            units[i].enabledB = false;
            units[i].enabledC = false;
            units[i].enabledD = false;
            units[i].enabledE = false;
            units[i].enabledF = false;
            units[i].enabledI = false;
            units[i].enabledJ = false;
            units[i].enabledG = false;
            units[i].enabledH = false;
            units[i].typeD = 0;
            units[i].valueD = 0;
            units[i].valueE = 0;
            units[i].enabledD = false;
            units[i].valueB = 0;
            units[i].valueC = 0;
            units[i].typeC = 0;
            units[i].valueA = -1;
            units[i].valueF = -1;
            units[i].valueG = -1;
            units[i].valueH = -1;
            units[i].valueI = -1;
            units[i].valueJ = 0;
            units[i].valueK = 0;
        }
        for (int i = 0; i < 50; i++) {
            bonds[i].active = false;
            bonds[i].linked = false;
            bonds[i].age = 0;
            bonds[i].nodeA = -1;
            bonds[i].nodeB = -1;
            bonds[i].strength = -1;
            bonds[i].length = -1;
            bonds[i].stress = 0;
            bonds[i].offsetA = -1;
            bonds[i].offsetB = -1;
            bonds[i].offsetC = -1;
            bonds[i].phase = 0;
            bonds[i].kind = 0;
            bonds[i].broken = false;
            bonds[i].hidden = false;
            bonds[i].fixed = false;
            bonds[i].locked = false;
        }
        // Only life is cleared on particles. Their other fields keep values from the previous
        // game.
        for (int i = 0; i < 500; i++) {
            particles[i].life = 0;
        }
        for (int i = 0; i < 10; i++) {
            effectList[i].count = 0;
            effectList[i].sourceIndex = -1;
            effectList[i].targetIndex = -1;
            effectList[i].phase = 0;
        }
    }

    private static void playTrack() {
        int game = currentAction;
        // Under autoFire the track follows fireSubState instead of currentAction.
        if (autoFire) {
            game = fireSubState;
        }
        switch (game) {
            case 184:
                if (levelTable != null) {
                    // Kind 5 or below picks mode 0, 6..12 picks 1, 13..18 picks 2, 19..24 picks 3,
                    // 25..30 picks 5, and above 30 picks 4. Without a level table it always picks
                    // 0.
                    if (player.kind > 5) {
                        if (player.kind <= 12) {
                            setMode(1);
                        } else if (player.kind <= 18) {
                            setMode(2);
                        } else if (player.kind <= 24) {
                            setMode(3);
                        } else if (player.kind <= 30) {
                            setMode(5);
                        } else {
                            setMode(4);
                        }
                    } else {
                        setMode(0);
                    }
                } else {
                    setMode(0);
                }
                break;
            case 190:
                setMode(0);
                break;
            case 191:
                setMode(2);
                break;
            case 192:
                setMode(4);
                break;
            case 193:
                setMode(1);
                break;
            default:
                setMode(0);
                break;
        }
    }

    private static void drawHud2() {
        // Stores the bonus icon position 25 px in from the bottom-left corner. Both sprites are
        // drawn at the same point.
        if (autoFire) {
            bonusX = 25;
            bonusY = screenHeight - 25;
            drawSprite(70, bonusX, bonusY, 3, 0);
            drawSprite(71, bonusX, bonusY, 3, 0);
        }
    }

}
