import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    private static int[] intBuffer;
    private static int bufferOffset;
    private static int bufferLength;

    /**
     * Four-byte PNG chunk type names.
     */
    private static byte[] chunkTRNS = "tRNS".getBytes();
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();

    private static byte[] frameBuffer = new byte[1277890];

    private static boolean isMenuOpen;

    private static int bytesRead;
    private static int chunkRemaining;
    private static byte[] backBuffer = new byte[1277890];
    private static int bitPos;
    private static int[] lookupTable = new int[1387];
    private static int frameIndex = 0;
    private static int tickCounter = 0;
    private static byte[] chunkBuffer;
    private static int speed = 100;

    private static Object[] cacheEntries;
    private static boolean isPaused = false;

    private static int screenWidth;
    private static int screenHeight;

    /**
     * MIDP constants: proportional face, bold style, large size. smallFont uses system face, plain
     * style, small size.
     */
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font bodyFont = Font.getFont(64, 1, 16);
    private static Font bigFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);

    private static int pendingIndex = -1;
    private static int pendingCode = -1;

    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameTick;
    private static int animFrame;
    private static int cursorX4;

    private static int[] dirtyRegions = new int[4];

    private static byte[] mapData;
    private static short[] flags;
    private static int[] frameWork;

    private static boolean hasVibrated;
    private static byte mode;
    private static boolean gameOver;

    private static int cursorX;
    private static int cursorX2;

    private static String[] stringTable = new String[253];
    private static int[] eventKeys = new int[20];
    private static boolean[] boolFlags = new boolean[132];
    private static boolean[] eventPressed = new boolean[20];
    private static Graphics graphics2;
    private static boolean initDone;
    private static GameMidlet midlet;
    private static boolean busyFlag;
    private static boolean firstRun;
    private static boolean hasSave;
    private static boolean hasSelection;
    private static int attackTimer;
    private static String message;

    private static int[] selectionSlots = new int[5];
    private static int[] modeRanges = new int[5];
    private static int[] itemCache = new int[9];
    private static int selectedSlot;
    private static int lastState;

    private static int hudY;
    private static int maxMp;
    private static int exp;
    private static int scrollTarget;
    private static int cursorX3;
    private static String statusText;
    private static boolean confirmShown;

    private static LevelData[] nodes;
    private static int[] actorOrder;
    private static int dragMode;
    private static int dragStartX;
    private static int bottomBound;
    private static int dragOriginX;
    private static int dragOriginY;
    private static int borderWidth;
    private static int bulletX;
    private static int activeNodeSlot;
    private static int collisionModeSlot;
    private static int scoreCursor;
    private static int scrollPos;
    private static int camXSlot;
    private static int camYSlot;

    private static short[] levelCoords = new short[300];
    private static int levelCount;
    private static int[] changeLog;
    private static boolean autoFire;
    private static int fireSubState;
    private static boolean gridDirty;
    private static int currentAction;
    private static boolean allowRespawn;
    private static int gameMode;
    private static boolean canContinue;
    private static GameState player;
    private static boolean isDebugShown;

    /**
     * Actions whose arg word is 1 need a confirmation. The first call opens the dialog, remembers
     * the action in attackTimer and returns false. While hasSave is set the same call returns
     * true, which is how action 13 re-runs the stored action.
     */
    private static boolean tryEnterStep(int index) {
        short type = flags[2908 + ((index << 2) + 1)];
        if (!hasSave && type == 1) {
            hasSave = true;
            attackTimer = index;
            camY = camX;
            message = showTitledMessage(stringTable[4], stringTable[flags[2908 + ((index << 2) + 3)]], 1);
            handleInput(hasSelection && selectedSlot >= 0 ? selectionSlots[selectedSlot] : 0, 2, index);
            return false;
        }
        return true;
    }

    private static void runAction(int index, int value) {
        // Each action is four shorts at 2908 + index * 4: type, arg, a word that pages test
        // against 2 to leave the child out, and a string or sub-code id.
        short type = flags[2908 + (index << 2)];
        short arg = flags[2908 + ((index << 2) + 1)];
        if (index == 15) {
            openUrl();
        }
        if (type == 1) {
            pushPage(arg);
        }
        if (type == 4) {
            // The toggle assumes the stored option byte is 0 or 1.
            mapData[arg] = (byte) (1 - mapData[arg]);
            loadOptions();
            if (arg == 0) {
                stopAllSounds();
            }
            if (arg == 1 && mapData[1] != 0) {
                vibrate(300);
            }
            handleStateChange(arg);
        }
        if (type == 5) {
            int delta = 100;
            short slot = arg;
            if (arg != 0) ;
            else {
                byte previous = mapData[2];
                // delta is fixed at 100 here, so the volume flips between 0 and 64.
                if (delta == 100) {
                    if (mapData[2] > 0) {
                        mapData[2] = 0;
                    } else {
                        mapData[2] = 64;
                    }
                } else if (delta > 0) {
                    if ((mapData[2] += 8) > 64) {
                        mapData[2] = 0;
                    }
                } else if (delta < 0 && (mapData[2] -= 8) < 0) {
                    mapData[2] = 64;
                }
                // mapData[0] follows whether the volume is nonzero. State change 2 fires only when
                // the volume crosses zero.
                if (mapData[2] == 0) {
                    mapData[0] = 0;
                } else {
                    mapData[0] = 1;
                    loadSounds();
                }
                if (mapData[2] == 0 && previous != 0 || mapData[2] != 0 && previous == 0) {
                    handleStateChange(2);
                }
                setVolume(mapData[2]);
            }
            if (arg == 0 && mapData[arg] == 0) {
                stopAllSounds();
            }
            loadOptions();
            handleStateChange(arg);
        }
        if (type == 2) {
            int key = index;
            if (tryEnterStep(index)) {
                int action = key;
                if (index == 10) {
                    busyFlag = true;
                }
                if (action == 4) {
                    destroyMidlet();
                }

                if (action == 12) {
                    popPage();
                }
                // The stored action is re-run before hasSave is cleared; clearing it first would
                // reopen the confirmation instead of running the action.
                if (action == 13) {
                    if (attackTimer != -1) {
                        runAction(attackTimer, 1);
                        hasSave = false;
                        setScrollTarget(camY, false);
                    } else {
                        hasSave = false;
                    }
                    handleInput(hasSelection && selectedSlot >= 0 ? selectionSlots[selectedSlot] : 0, 3, attackTimer);
                }
                // Declining clears the dialog without running the stored action.
                if (action == 14) {
                    hasSave = false;
                    if (attackTimer != -1) {
                        setScrollTarget(camY, false);
                    }
                    handleInput(hasSelection && selectedSlot >= 0 ? selectionSlots[selectedSlot] : 0, 3, attackTimer != 8 ? -1 : attackTimer);
                }
                if (action == 6) {
                    // resetScores moves scoreCursor, so it is saved and restored around the four
                    // resets.
                    int savedScroll = scoreCursor;
                    for (int i = 0; i < 4; i++) {
                        resetScores(i);
                    }
                    scoreCursor = savedScroll;
                }
                if (action == 8) {
                    mapData[2] = mode;
                    // Zero in mode becomes 32, so sound switched on here always has a nonzero
                    // volume.
                    if (mapData[2] == 0) {
                        mapData[2] = 32;
                    }
                    mapData[0] = 1;
                    setVolume(mapData[2]);
                    loadSounds();
                }

            }
        }
        if (type == 3) {
            int key = index;
            if (tryEnterStep(index)) {
                int action = key;
                byte current;
                byte next;
                // parity is 1 when mapData[15] is even.
                byte parity = (byte) ((next = (byte) ((current = mapData[15]) + 1)) & 1);
                switch (flags[2908 + ((action << 2) + 3)]) {
                    case 18:
                        autoFire = false;
                        canContinue = true;
                        busyFlag = true;
                        break;
                    case 33:
                        isDebugShown = true;
                        runAction(10, 1);
                        break;
                    case 184:
                    case 185:
                    case 186:
                    case 189:
                    case 190:
                    case 191:
                    case 192:
                    case 193:
                        if (parity == 1) {
                            autoFire = true;
                            currentAction = 190;
                            // 185 and 186 share the 184 sub-state.
                            if ((fireSubState = flags[2908 + ((action << 2) + 3)]) == 186 || fireSubState == 185) {
                                fireSubState = 184;
                            }
                        } else {
                            currentAction = flags[2908 + ((action << 2) + 3)];
                            autoFire = false;
                        }
                        // Only the else branch can leave 185 here, since the odd path sets 190. It
                        // clears mapData[4] and then behaves as 184.
                        if (currentAction == 185) {
                            mapData[4] = 0;
                            loadOptions();
                            currentAction = 184;
                        }
                        if (currentAction == 184 || currentAction == 189) {
                            allowRespawn = true;
                            canContinue = false;
                            busyFlag = true;
                        } else {
                            allowRespawn = false;
                            canContinue = false;
                            busyFlag = true;
                        }
                        break;
                    case 188:
                        autoFire = true;
                        canContinue = false;
                        busyFlag = true;
                        break;
                }
                if (action == 11) {
                    busyFlag = true;
                    mapData[14] = 0;
                    loadOptions();
                    // Saving happens only when player.status is 0 and gameMode is not 8.
                    if (player.status == 0 && gameMode != 8) {
                        saveGame();
                    }
                    gridDirty = true;
                }
            }
        }
    }

    private static void resetFrame() {
        firstRun = false;
        handleKeyLabelReset();
        handleKeyLabelSync();
    }

    private static int getNodeValue(int index) {
        short type = flags[index + 2883];
        // In the page header word, bit 15 is the flag tested by isCurrentFlagged and the low 15
        // bits are the page kind. renderPage treats 0 as a menu and 1 as text.
        return (short) (flags[2752 + type] & ~0x8000);
    }

    private static boolean isCurrentFlagged() {
        short type = flags[2883 + (hasSelection && selectedSlot >= 0 ? selectionSlots[selectedSlot] : 0)];
        if ((flags[2752 + type] & 0x8000) != 0) {
            return true;
        }
        return false;
    }

    private static void renderPage(boolean flag) {
        int current = selectionSlots[selectedSlot];
        short type = flags[current + 2883];
        maxMp = (short) (flags[2752 + type] & ~0x8000);
        exp = flags[2752 + (type + 1)];
        hudY = 0;
        scrollTarget = 0;
        setScrollTarget(0, false);
        int lineHeight = getFontHeight(3);
        // number of lines that fit between the header and the soft-key bar
        cursorX3 = (screenHeight - 37 - (120 + (screenHeight >> 6) + 25)) / lineHeight;
        confirmShown = false;
        if (lastState >= cursorX3) {
            lineHeight = getFontHeight(3);
        }
        // Keep the highlighted row lastState inside the window of cursorX3 rows, so scrollTarget
        // ends in lastState - cursorX3 + 1 .. lastState. With 8 rows and lastState 10,
        // scrollTarget becomes 3, showing rows 3 to 10.
        if (scrollTarget > lastState) {
            scrollTarget = lastState;
        }
        if (scrollTarget <= lastState - cursorX3) {
            scrollTarget = lastState - cursorX3 + 1;
        }
        if (maxMp == 0) {
            // Children are listed from type + 3 for the count held at type + 2. Entries of -1 and
            // children whose action word +2 is 2 are left out. itemCache holds nine, which bounds
            // the qualifying children per page.
            for (int i = 3; i < flags[2752 + (type + 2)] + 3; i++) {
                short child;
                if ((child = flags[2752 + (type + i)]) != -1 && flags[2908 + ((child << 2) + 2)] != 2) {
                    itemCache[hudY] = child;
                    hudY++;
                }
            }
        } else if (maxMp == 1) {
            String text = "";
            short textType = flags[2752 + (type + 2)];
            short textId = flags[2752 + (type + 3)];
            switch (textType) {
                case 1:
                    text = stringTable[textId];
                    if (current == 7) {
                        text = new StringBuffer().append(text).append("\n\n").append(stringTable[51]).toString();
                    }
                    break;
                case 2:
                    // Ids of 256 and above leave the text empty.
                    if (textId < 256) {
                        text = exportScores(textId);
                    }
                    break;
                case 3:
                    if (textId < 256) {
                        text = getKeyLabel(textId);
                    }
                    break;
            }
            statusText = text;
            hudY++;
        }
        if (!firstRun && !hasSave) {

            if (flag) {
                handleInput(current, 4, 0);
            } else {
                handleInput(current, 0, 0);
            }
        }
        if (maxMp == 0) {
            lineHeight = getFontHeight(3);
        }
    }

    private static void pushPage(int arg) {
        if (selectedSlot >= 0) {
            handleInput(hasSelection && selectedSlot >= 0 ? selectionSlots[selectedSlot] : 0, 1, 0);
        }
        // selectionSlots has five entries, so pages nest at most five deep counting the root. The
        // page being left is notified before the index moves.
        selectedSlot++;
        selectionSlots[selectedSlot] = arg;
        lastState = 0;
        renderPage(false);
    }

    private static void handleKeyAction(int arg) {
        if (isCurrentFlagged() && handleMenuKey(5, hasSelection && selectedSlot >= 0 ? selectionSlots[selectedSlot] : 0)) {
            return;
        }
        runAction(arg, 1);
    }

    private static void goBack() {
        if (isCurrentFlagged() && handleMenuKey(73, hasSelection && selectedSlot >= 0 ? selectionSlots[selectedSlot] : 0)) {
            return;
        }
        // At the root page, back exits only while initDone is unset; after that it just sets
        // busyFlag.
        if (selectedSlot > 0) {
            popPage();
        } else if (!initDone) {
            runAction(4, 1);
        } else {
            busyFlag = true;
        }
    }

    private static void popPage() {
        handleInput(hasSelection && selectedSlot >= 0 ? selectionSlots[selectedSlot] : 0, 1, 0);
        selectedSlot--;
        // modeRanges holds the row to restore on the parent page.
        lastState = modeRanges[selectedSlot];
        renderPage(false);
    }

    private static int findChildIndex(int parentId, int childValue) {
        short type = flags[parentId + 2883];
        for (int i = 0; i < flags[2752 + (type + 2)]; i++) {
            if (flags[2752 + (type + 3 + i)] == childValue) {
                return i;
            }
        }
        return -1;
    }

    private static void setChildValue(int parentId, int value, int slot) {
        int index = findChildIndex(0, slot);
        flags[2752 + (flags[2883] + 3 + index)] = (short) value;
    }

    private static boolean isTouchInZone(int zone) {
        int left = 0;
        int right = 0;
        // The touch target is a square one font height wide, centred at the bottom of the screen.
        // Its upper half is zone 2 and its lower half zone 3; the exact midline matches neither.
        if (cursorX2 > screenHeight - 1 - getFontHeight(3) && cursorX > (screenWidth >> 1) - (getFontHeight(3) >> 1) && cursorX < (screenWidth >> 1) + (getFontHeight(3) >> 1)) {
            if (cursorX2 < screenHeight - 1 - getFontHeight(3) + (getFontHeight(3) >> 1)) {
                left = 1;
            }
            if (cursorX2 > screenHeight - 1 - getFontHeight(3) + (getFontHeight(3) >> 1)) {
                right = 1;
            }
        }
        if (zone == 2 && left != 0) {
            return true;
        }
        if (zone == 3 && right != 0) {
            return true;
        }
        return false;
    }

    private static boolean handleMenuKey(int key, int selected) {
        // Only page 5 handles keys here, and it consumes every key, even when no branch fires.
        if (selected == 5) {
            int current = hasSelection && selectedSlot >= 0 ? selectionSlots[selectedSlot] : 0;
            int keyCode = key;
            if (isKeyPressed(key, 262180)) {
                // scrollPos counts 1024 units per level coordinate, so scrolling stops at the last
                // level coordinate.
                if (scrollPos < levelCoords[levelCount - 1] << 10) {
                    navigatePage(2);
                }
            } else if (isKeyPressed(keyCode, 262176)) {
                if (scrollPos > 0) {
                    navigatePage(4);
                }
            } else if (isKeyPressed(keyCode, 131119)) {
                popPage();
            } else if (isKeyPressed(keyCode, 458792)) {
                int action = current;
                if (current == 5) {
                    openUrl();
                } else {
                    destroyMidlet();
                }
            }
            return true;
        }
        return false;
    }

    private static void openUrl() {
        boolean launched;
        // The MIDlet exits only when the launch reports success.
        if (launched = launchUrl(((MIDlet) midlet).getAppProperty("X-Mrg-GMG-URL"))) {
            destroyMidlet();
        }
    }

    private static boolean isFireKey(int key) {
        switch (key) {
            // Only key code -1 counts as fire.
            case -1:
                return true;
            default:
                return false;
        }
    }

    private static int getScreenState() {
        // Returns -1 until hasVibrated is set. After that the checks run in priority order.
        if (!hasVibrated) {
            return -1;
        }
        if (firstRun) {
            return 173;
        }
        if (hasSave) {
            return 2;
        }
        return 5;
    }

    private static int getStateCode() {
        // Returns -1 until hasVibrated is set. The confirmation state wins over page depth.
        if (!hasVibrated) {
            return -1;
        }
        if (hasSave) {
            return 3;
        }
        if (selectedSlot > 0) {
            return 6;
        }
        if (initDone) {
            return 9;
        }
        return 8;
    }

    /**
     * Doubles the capacity and copies every element. Null gives 8 slots, so capacity grows 8, 16,
     * 32 and so on.
     */
    private static int[] growArray(int[] source) {
        int[] grown;
        if (source != null) {
            grown = new int[source.length << 1];
            for (int i = 0; i < source.length; i++) {
                grown[i] = source[i];
            }
        } else {
            grown = new int[8];
        }
        return grown;
    }

    /**
     * Rounds value to the nearest multiple of step, with halves rounding up; step must be
     * positive. For negative values rem is still kept in 0..step-1: -3 with step 5 gives rem 2 and
     * returns -5, and -1 gives rem 4 and returns 0. 7 gives 5, and 8 gives 10.
     */
    private static int roundToStep(int value, int step) {
        int rem = value >= 0 ? value % step : value - step * ((value + 1) / step - 1);
        if (rem * 2 < step) {
            return value - rem;
        }
        return value - rem + step;
    }

    private static int findSlotById(int id) {
        // Slots are probed from id % 250 down to 0, then upward to 249. A match needs widthTiles
        // equal to id and loaded false; -1 means no slot matched.
        for (int i = id % 250; i >= 0; i--) {
            if (!nodes[i].loaded && nodes[i].widthTiles == id) {
                return i;
            }
        }
        for (int i = id % 250 + 1; i < 250; i++) {
            if (!nodes[i].loaded && nodes[i].widthTiles == id) {
                return i;
            }
        }
        return -1;
    }

    private static void updateDrag() {
        int dx = cursorX - dragOriginX;
        int dy = cursorX2 - dragOriginY;
        // Before a sprite is grabbed, a move counts only beyond 10 pixels from the drag start.
        // Once a sprite is grabbed, any change from the origin counts.
        int moveX = borderWidth == -1 ? (cursorX - dragStartX < 0 ? -(cursorX - dragStartX) : cursorX - dragStartX) > 10 ? 1 : 0 : dx != 0 ? 1 : 0;
        int moveY = bulletX == -1 ? (cursorX2 - bottomBound < 0 ? -(cursorX2 - bottomBound) : cursorX2 - bottomBound) > 10 ? 1 : 0 : dy != 0 ? 1 : 0;
        if (moveX != 0) {
            int hitX = findFlaggedSprite(896, dragOriginX, dragOriginY);
            // Nodes of type 5 are never grabbed.
            if (borderWidth == -1 && hitX != -1 && getNodeType(hitX) != 5) {
                setDragMode(3);
                borderWidth = hitX;
                setNodeType(hitX, 3);
                setLowerLimits(borderWidth, dragOriginX, -1);
                actorOrder[0] = dx;
                actorOrder[2] = cursorX - measureWidth(borderWidth, 0);
                actorOrder[3] = cursorX2 - measureHeight(borderWidth, 0);
                applySpriteFlag(borderWidth, 512);
                setUpperLimits(borderWidth, cursorX, -1);
                applySpriteFlag(borderWidth, 128);
            }
            actorOrder[0] = dx;
            applySpriteFlag(borderWidth, 512);
        }
        if (moveY != 0) {
            int hitY = findFlaggedSprite(28672, dragOriginX, dragOriginY);
            if (bulletX == -1 && hitY != -1 && getNodeType(hitY) != 5) {
                setDragMode(3);
                // The grabbed id is kept only if isValidNode accepts it; otherwise bulletX goes
                // back to -1.
                setNodeType(bulletX = findFlaggedSprite(28672, dragOriginX, dragOriginY), 3);
                if (!isValidNode(bulletX)) {
                    bulletX = -1;
                } else {
                    setLowerLimits(bulletX, -1, dragOriginY);
                    actorOrder[1] = dy;
                    actorOrder[2] = cursorX - measureWidth(bulletX, 0);
                    actorOrder[3] = cursorX2 - measureHeight(bulletX, 0);
                    applySpriteFlag(bulletX, 16384);
                    setUpperLimits(bulletX, -1, cursorX2);
                    applySpriteFlag(bulletX, 4096);
                }
            }
            actorOrder[1] = dy;
            applySpriteFlag(bulletX, 16384);
        }
    }

    private static void setDragMode(int mode) {
        if (mode != dragMode) {
            if (mode == 2) {
                setNodeType(getHoverId(), 2);
            }
            if (dragMode == 2) {
                int hover = getHoverId();
                if (mode != 3 && getNodeType(hover) == 2) {
                    actorOrder[2] = cursorX - measureWidth(hover, 0);
                    actorOrder[3] = cursorX2 - measureHeight(hover, 0);
                    applySpriteFlag(hover, 64);
                }
            }
            // Leaving mode 3 releases both grabbed sprites: their limits and type return to 0 and
            // each slot returns to -1.
            if (dragMode == 3) {
                if (borderWidth != -1) {
                    setUpperLimits(borderWidth, 0, 0);
                    setLowerLimits(borderWidth, 0, 0);
                    setNodeType(borderWidth, 0);
                    actorOrder[2] = cursorX - measureWidth(borderWidth, 0);
                    actorOrder[3] = cursorX2 - measureHeight(borderWidth, 0);
                    applySpriteFlag(borderWidth, 256);
                    borderWidth = -1;
                }
                if (bulletX != -1) {
                    setUpperLimits(bulletX, 0, 0);
                    setLowerLimits(bulletX, 0, 0);
                    setNodeType(bulletX, 0);
                    actorOrder[2] = cursorX - measureWidth(bulletX, 0);
                    actorOrder[3] = cursorX2 - measureHeight(bulletX, 0);
                    applySpriteFlag(bulletX, 8192);
                    bulletX = -1;
                }
            }
            // The drag origins restart at the cursor, so the 10-pixel threshold is measured from
            // the mode change.
            dragOriginX = dragStartX = cursorX;
            dragOriginY = bottomBound = cursorX2;
            dragMode = mode;
        }
    }

    private static int getHoverId() {
        return pickNodeAt(cursorX, cursorX2);
    }

    private static int getCursorX() {
        return cursorX;
    }

    private static int getCursorY() {
        return cursorX2;
    }

    private static void setActiveSprite(int spriteId) {
        // The previous branch is turned off before activeNode changes.
        if (isValidNode(activeNode) && activeNode != -1) {
            disableBranch(activeNode);
        }
        LevelData lh;
        // A branch is enabled only for nodes with bit 0x80 set in flagBits that are not
        // containers.
        if (spriteId != -1 && ((lh = nodes[findSlotById(spriteId)]).flagBits & 0x80) != 0 && !isContainerType(spriteId)) {
            enableBranch(spriteId);
        }
        activeNode = spriteId;
        if (spriteId != -1) {
            clampToParent(activeNode);
        }
    }

    private static void moveActiveBy(int dx, int dy) {
        if (activeNode == -1) {
            return;
        }
        // dx and dy must not both be zero, or scale is 0 and the division below throws. Magnitudes
        // up to 32767 keep the sum of squares inside an int.
        int dist2 = dx * dx + dy * dy;
        int root = 0;
        int shift = 0;
        // Quarter dist2 until it is below 32768 so the root search stays small; each quartering
        // halves the root, and shift restores it. Example: dx 300, dy 400 gives 250000, which
        // takes two shifts to reach 15625, so root is 125 and scale is 500.
        while (dist2 >= 32768) {
            dist2 >>= 2;
            shift++;
        }
        // integer square root, bit by bit
        for (int bit = 15; bit >= 0; bit--) {
            int candidate;
            if ((candidate = root | 1 << bit) * candidate <= dist2) {
                root |= candidate;
            }
        }
        // For dx 3, dy 4 the root is 5, so ux is 153 and uy is 204, about 0.6 and 0.8 of 256.
        int scale = root << shift;
        // direction as an 8.8 fixed-point unit vector
        int ux = (dx << 8) / scale;
        int uy = (dy << 8) / scale;
        LevelData lh = nodes[findSlotById(activeNode)];
        actorOrder[0] = ux;
        actorOrder[1] = uy;
        applySpriteFlag(lh.widthTiles, 2097152);
        int snapped;
        if (activeNode == -1) {
            snapped = -1;
        } else {
            // findSnapNode reports no snap as Integer.MIN_VALUE. Any other result ends the move,
            // even when it is the node already active.
            snapped = findSnapNode(activeNode, 2, new int[]{ux, uy});
        }
        if (snapped != Integer.MIN_VALUE) {
            if (snapped != activeNode) {
                setActiveSprite(snapped);
            }
            return;
        }
        int origin = activeNode;
        LevelData originNode = nodes[findSlotById(origin)];
        // The search starts from half of levelCount and half of height of the active node, in that
        // node's own coordinates.
        int startX = originNode.levelCount >> 1;
        int startY = originNode.height >> 1;
        int hitNode = -1;
        if (collisionMode == 0) {
            // search from the node upward through its parents, moving into each parent's coordinates
            for (int node = origin; hitNode == -1 && node != -1; node = nodes[findSlotById(node)].parentId) {
                hitNode = findNearestNode(node, startX, startY, ux, uy, 128, collisionMode);
                startX += nodes[findSlotById(node)].x;
                startY += nodes[findSlotById(node)].y;
            }
        } else {
            hitNode = findNearestNode(origin, startX, startY, ux, uy, 128, collisionMode);
        }
        // Nothing was found ahead, so restart from the far side of root node 0, behind the start
        // along the reverse direction, so the move wraps around.
        if (hitNode == -1) {
            LevelData lh2 = nodes[findSlotById(0)];
            int dirE = -ux;
            int dirF = -uy;
            int expectedE = startX;
            int expectedF = startY;
            if (collisionMode == 0) {
                if (dirE < 0) {
                    expectedE = lh2.x;
                }
                if (dirE > 0) {
                    expectedE = lh2.x + lh2.levelCount;
                }
                if (dirF < 0) {
                    expectedF = lh2.y;
                }
                if (dirF > 0) {
                    expectedF = lh2.y + lh2.height;
                }
                // Slide the edge point onto the line through the start along (ux, uy): first x
                // from the chosen y, then y from that x.
                if (uy != 0) {
                    expectedE = (ux * (expectedF - startY) + startX * uy) / uy;
                }
                if (ux != 0) {
                    expectedF = (uy * (expectedE - startX) + startY * ux) / ux;
                }
            } else {
                // Other collision modes start from a coordinate far outside on the opposite side.
                if (uy < 0) {
                    expectedF = 25600000;
                }
                if (uy > 0) {
                    expectedF = -25600000;
                }
                if (ux < 0) {
                    expectedE = 25600000;
                }
                if (ux > 0) {
                    expectedE = -25600000;
                }
            }
            hitNode = findNearestNode(0, expectedE, expectedF, ux, uy, 128, collisionMode);
        }
        if (hitNode != -1) {
            setActiveSprite(hitNode);
        }
    }
}
