import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
    implements Runnable, CommandListener
{
    private static int[] intTable;
    private static int frameCount;
    private static int tickCount;
    private static byte[] idatTag = "IDAT".getBytes();
    private static int elapsedTime;
    private static int screenWidth;
    private static int screenHeight;
    private static int frameDelta;
    private static int lastFrameTime;
    private static int frameStartTime;
    private static int scrollX;
    private static int scrollY;
    private static int cursorX;
    private static int cursorY;
    private static String[] stringTable = new String[253];
    private static boolean isPaused;
    private static Manager manager;
    public static Thread gameThread;
    private static boolean isRunning;
    private static int menuIndex;
    private static int menuScroll;
    private static int selectedItem;
    private static int optionIndex;
    private static int textOffset;
    private static int textLines;
    private static int fontHeight;
    private static int lineSpacing;
    private static int messageTimer;
    private static int messageX;
    private static int messageY;
    private static int hintTimer;
    private static int noticeTimer;
    private static int bannerTimer;
    private static int fadeLevel;
    private static int loadProgress;
    private static boolean modeFlag;
    private static String statusText;
    private static boolean autoFire;
    private static short[] shortTable;
    private static int[] cellHeight;
    private static int[] colWidths;
    private static boolean[] flagArray;
    private static int currentAction;
    private static boolean bonusShown;
    private static boolean flagT;
    private static boolean flagU;
    private static boolean extraRewards;
    private static boolean allowRespawn;
    private static short columns;
    private static int stateB;
    private static boolean cheatMode;
    private static int gameMode;
    private static Player player;
    private static int barFill;
    private static int messageId;
    private static Unit[] units;
    private static int[] cellLinks;
    private static int dropTimer;
    private static Bond[] bonds;
    private static Particle[] particles;
    private static Effect[] effectList;
    private static int currentStage;
    private static boolean isDebugShown;

    private static void refreshCells()
    {
        if (autoFire)
        {
            currentStage     = 0;
            dropTimer        = cellHeight[0];
            if (colWidths == null)
            {
                colWidths   = loadIntArray(0, 1344, 800, null);
                flagArray   = new boolean[colWidths.length];
                for (int i = 0; i < colWidths.length; i++)
                    flagArray[i]   = false;
            } else
            {
                // Clearing the used marks lets the scripted piece queue in colWidths be consumed
                // again from slot 0 on each refresh.
                for (int i = 0; i < colWidths.length; i++)
                    flagArray[i]   = false;
            }
        }
        for (int col = 0; col < columns; col++)
        {
            for (int row = 0; row < 6; row++)
            {
                // Cells are numbered column-first within a row, so with 5 columns cell = col + row
                // * 5. The fixed +5 and -5 in the links below rely on 5 columns and 6 rows, which
                // is 30 units.
                int cell   = col + row * columns;
                // Offsets are centred on column 2 and row 2, so they range from -2 to 2 across and
                // from -2 to 3 down.
                initUnit(cell, (byte)(col - 2), (byte)(row - 2));
                if (autoFire && cell >= 5 && cell <= 24 && cellHeight != null)
                {
                    // cellHeight[0] is the drop timer, followed by one (type, value, flag) triple
                    // for each of cells 5 to 24. For example, cell 5 reads indices 1 to 3 and cell
                    // 24 reads indices 58 to 60.
                    int stageType  = cellHeight[(cell - 5) * 3 + 1];
                    int stageValue = cellHeight[(cell - 5) * 3 + 2];
                    boolean stageFlag;
                    if (cellHeight[(cell - 5) * 3 + 3] == 1)
                        stageFlag     = true;
                    else
                        stageFlag     = false;

                    boolean flagCopy = stageFlag;
                    int valueCopy   = stageValue;
                    byte typeByte = (byte)stageType;
                    int target   = cell;
                    if (currentStage <= 36)
                    {
                        units[target].typeC    = typeByte;
                        units[target].valueA   = valueCopy;
                        units[target].enabledH = flagCopy;
                        // valueJ is derived as typeC * 18 + valueA * 3. For example, type 2 with
                        // value 1 gives 39.
                        units[target].valueJ   = units[target].typeC * 6 * 3;
                        units[target].valueJ  += units[target].valueA * 3;
                        units[target].valueK = 100;
                    }
                }
                int linkCell = cell;
                int linkRow  = row;
                int linkCol  = col;
                // Each cell has six link slots, with -1 meaning off the board: 0 is above, 3 is
                // below, 1 and 2 are to the right, and 5 and 4 are to the left.
                if (linkRow == 0)
                    cellLinks[linkCell * 6] = -1;
                else
                    cellLinks[linkCell * 6] = linkCell - 5;

                if (linkRow == 5)
                    cellLinks[linkCell * 6 + 3] = -1;
                else
                    cellLinks[linkCell * 6 + 3] = linkCell + 5;

                if (linkCol == 4)
                {
                    cellLinks[linkCell * 6 + 1] = -1;
                    cellLinks[linkCell * 6 + 2]    = -1;
                } else
                if ((linkCol & 1) == 1)
                {
                    // Odd columns sit half a cell higher than even ones, so their right neighbours
                    // are in the same row and the row above, while even columns use the same row
                    // and the row below.
                    if (linkRow == 0)
                        cellLinks[linkCell * 6 + 1] = -1;
                    else
                        cellLinks[linkCell * 6 + 1] = linkCell - 5 + 1;

                    cellLinks[linkCell * 6 + 2] = linkCell + 1;
                } else
                {
                    cellLinks[linkCell * 6 + 1] = linkCell + 1;
                    if (linkRow == 5)
                        cellLinks[linkCell * 6 + 2] = -1;
                    else
                        cellLinks[linkCell * 6 + 2] = linkCell + 5 + 1;
                }
                if (linkCol == 0)
                {
                    cellLinks[linkCell * 6 + 5] = -1;
                    cellLinks[linkCell * 6 + 4] = -1;
                } else
                if ((linkCol & 1) == 1)
                {
                    if (linkRow == 0)
                        cellLinks[linkCell * 6 + 5] = -1;
                    else
                        cellLinks[linkCell * 6 + 5] = linkCell - 5 - 1;

                    cellLinks[linkCell * 6 + 4] = linkCell - 1;
                } else
                {
                    cellLinks[linkCell * 6 + 5] = linkCell - 1;
                    if (linkRow == 5)
                        cellLinks[linkCell * 6 + 4] = -1;
                    else
                        cellLinks[linkCell * 6 + 4] = linkCell + 5 - 1;
                }
                int above;
                // A piece directly under a type-8 cell gets its valueA forced to 0 before valueJ
                // is derived.
                if ((above = cellLinks[cell * 6]) != -1 && units[above].typeC == 8)
                    units[cell].valueA   = 0;
                units[cell].valueJ  = units[cell].typeC * 6 * 3;
                units[cell].valueJ += units[cell].valueA * 3;
                units[cell].valueK = 100;
            }

        }

    }

    private static void showLevelInfo()
    {
        StringBuffer buffer = new StringBuffer();
        if (currentAction == 184)
            buffer.append(replacePlaceholder(stringTable[207], (new StringBuffer()).append("").append(player.kind).toString(), 1));
        else
            buffer.append(stringTable[206]);
        String text = buffer.toString();
        String shown      = text;
        boolean persistent = true;
        int messageCode    = 1235;
        String shownText  = shown;
        showMessageFull(text, 1235, persistent, false);
    }

    private static void showStatsMessage()
    {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(stringTable[241]);
        buffer.append(replacePlaceholder(stringTable[245], joinValues(player.posY), 1));
        buffer.append(replacePlaceholder(stringTable[242], joinValues(player.index), 1));
        buffer.append(replacePlaceholder(stringTable[243], joinValues(player.limit), 1));
        buffer.append(replacePlaceholder(stringTable[246], joinValues(player.origin), 1));
        buffer.append(replacePlaceholder(stringTable[244], joinValues(player.cursor), 1));
        String text = buffer.toString();
        String shown      = text;
        boolean persistent = true;
        int messageCode    = 1235;
        String shownText  = shown;
        showMessageFull(text, 1235, persistent, false);
    }

    private static void showUnitMessage()
    {
        StringBuffer buffer = new StringBuffer();
        switch (currentAction)
        {
        default:
            break;
        case 190:
            buffer.append(stringTable[247]);
            break;
        case 191:
            buffer.append(stringTable[248]);
            break;
        case 192:
            buffer.append(stringTable[249]);
            break;
        case 193:
            buffer.append(stringTable[250]);
            break;
        case 184:
            buffer.append(replacePlaceholder(stringTable[251], (new StringBuffer()).append("").append(player.kind).toString(), 1));
            // Respawn on the left half is allowed for kinds below 5, and with flagC set only for
            // kinds below 3.
            if (player.kind < 5 && (!player.flagC || player.kind < 3))
                allowRespawn = true;
            else
                allowRespawn = false;
            break;
        }
        String text = buffer.toString();
        String shown      = text;
        boolean persistent = true;
        int messageCode    = 1235;
        String shownText  = shown;
        showMessageFull(text, 1235, persistent, false);
    }

    private static void showIntroMessage()
    {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(stringTable[215]);
        String text = buffer.toString();
        String shown      = text;
        boolean persistent = true;
        int messageCode    = 1235;
        String shownText  = shown;
        showMessageFull(text, 1235, persistent, false);
    }

    private static void updateBoard()
    {
    // The board resolves only while player.stage is zero and spriteId is positive; updateFrame
    // adds one to player.stage for each active player-owned shot and one to spriteId for each unit
    // with enabledE set.
    if (player.stage != 0 || player.spriteId <= 0) return;
    player.flagF = false;

    for (int i = 0; i < 30; i++) {
        units[i].valueB = 0;
        units[i].valueC = 0;
    }

    // ── Clear marked cells (bottom-to-top per column)
    for (int col = 0; col < columns; col++) {
        for (int row = 5; row >= 0; row--) {
            int cell = col + row * columns;
            if (!units[cell].enabledB || !units[cell].enabledE) continue;

            if (units[cell].typeC < 5) {
                // Empty the cell and count it
                if (units[cell].typeC != 9) {
                    units[cell].typeC = 9;
                    units[cell].enabledJ = false;
                    if (currentAction == 184 && units[cell].enabledI) {
                        destroyUnit(cell);
                    }
                    player.cursor++;
                    emitParticles(cell, 3);
                    emitParticles(cell, 4);
                    player.flagG = true;
                    player.velX = 300;
                    player.flagI = !player.flagI;
                    resolveBonds();
                }
            } else {
                // Other types only lose their marks
                units[cell].enabledB = false;
                units[cell].enabledE = false;
            }
        }
    }

    // ── Gravity fall (bottom-to-top; a piece drops into an empty cell below)
    int lastActorCell = -1;
    for (int col = 0; col < columns; col++) {
        // Scanning bottom-up moves every piece at most one cell per call, because a cell filled
        // here is never revisited as a source in the same pass. A gap therefore closes over
        // several frames.
        for (int row = 5; row >= 0; row--) {
            int si  = col + row * columns;
            // Types above 5 never fall, and a piece whose valueG is still above 0x80000 is
            // mid-fall, so it is skipped until that animation value drops.
            if (units[si].typeC > 5) continue;
            if (units[si].valueG > 0x80000) continue;

            int below = cellLinks[si * 6 + 3];
            if (below == -1 || units[below].typeC != 9) continue;

            // Move unit down
            units[below].typeC     = units[si].typeC;
            units[below].typeD     = units[si].typeD;
            units[below].valueA    = units[si].valueA;
            units[below].enabledI  = units[si].enabledI;
            units[below].valueJ    = units[below].typeC * 6 * 3
                                   + units[below].valueA * 3;
            units[below].valueK    = 100;
            units[below].enabledB  = units[si].enabledB;

            int fallSpeed    = (screenWidth > screenHeight ? 58 : 70) + 2;
            // Fall speed is scaled by screen height in fixed point. For example, portrait with a
            // height of 320 gives (72 << 13) / 320 = 1843, then << 10 = 1887232. That is well
            // above the 0x80000 skip threshold.
            int fallScaled   = (fallSpeed << 13) / screenHeight;
            units[below].valueG = fallScaled << 10;
            // The new cell starts 2048 above its rest position, so the piece is drawn sliding down
            // from the old cell.
            units[below].valueF = units[si].valueF - 2048;

            if (!units[si].enabledJ) {
                player.posX++;
                spawnPopup(units[si].valueH, units[si].valueI, 1);
            }
            units[si].typeC     = 9;
            units[si].enabledJ  = false;
            player.cursor++;
            resolveBonds();
            player.flagG = true;
            player.velX  = 300;
        }
    }

    // This settling block runs only when velX is zero or below; every move, clear and refill in
    // this method sets velX back to 300.
    if (player.velX <= 0) {
        // Lower the total after a cascade
        if (player.flagG) {
            switch (currentAction) {
                case 184: break;
                case 192: player.total -= 200; break;
                case 193: break;
                case 189:
                case 190: player.total -= 150; break;
                default:  player.total -= 175; break;
            }
            // The total never drops below 1000 from cascade penalties.
            if (player.total < 1000) player.total = 1000;
        }

        if (player.flagE) {
            player.flagL = true;
            player.startX++;
        }

        player.flagE     = false;
        player.flagG     = false;
        player.level     = 0;

        // Scripted story steps fire on these stages once the board settles; updateFrame handles
        // the following stage numbers.
        if (autoFire && (currentStage == 9 || currentStage == 14 || currentStage == 19
                || currentStage == 24 || currentStage == 29 || currentStage == 32
                || currentStage == 35 || currentStage == 38)) {
            runStoryStep();
        }

        // ── Refill every empty cell
        for (int col = 0; col < columns; col++) {
            for (int row = 5; row >= 0; row--) {
                int si = col + row * columns;
                if (units[si].typeC != 9) continue;

                initUnit(si, (byte)(col - 2), (byte)(row - 2));

                // Give the flag to at most one refilled cell, picked at random
                if (player.pan > 0 && (!allowRespawn || col <= 2)
                        && (lastActorCell == -1 || (nextRandom() & 1) == 1)) {
                    // Each later candidate replaces the current holder with a one-in-two chance,
                    // so at most one refilled cell keeps enabledI. The pick is not uniform, since
                    // later cells are favoured.
                    if (lastActorCell != -1) {
                        units[lastActorCell].enabledI = false;
                    }
                    lastActorCell        = si;
                    units[si].enabledI   = true;
                }

                if (autoFire) {
                    // Take the next unused scripted piece for this column
                    int column = col;
                    int target = si;
                    if (currentStage <= 36) {
                        for (int slot = 0; slot < 20; slot++) {
                            // colWidths holds 20 (type, value) pairs per column, at column * 40 +
                            // slot * 2. For example, column 1, slot 3 reads indices 46 and 47.
                            // flagArray marks use only the even index of each pair.
                            int pieceType = colWidths[(column * 20 << 1) + (slot << 1)];
                            boolean used = flagArray[(column * 20 << 1) + (slot << 1)];
                            if (!used) {
                                int pieceValue = colWidths[(column * 20 << 1) + (slot << 1) + 1];
                                units[target].typeC   = (byte)pieceType;
                                units[target].valueA  = pieceValue;
                                units[target].valueJ  = units[target].typeC * 6 * 3
                                                      + units[target].valueA * 3;
                                units[target].valueK = 100;
                                flagArray[(column * 20 << 1) + (slot << 1)] = true;
                                break;
                            }
                        }
                    }
                } else {
                    // In row 1, force a random type 4 or 1 when the cell below holds no type 0
                    boolean rowClear = true;
                    if (row == 1 && gameMode > 3) {
                        for (int i = 0; i < 3; i++) {
                            if (units[col + (row + 1) * 5].typeC != 0) {
                                rowClear = false;
                            }
                        }
                        if (rowClear) {
                            if ((nextRandom() & 1) == 1) {
                                units[si].typeC = 4;
                            } else {
                                units[si].typeC = 1;
                            }
                        }
                    }
                }

                player.velX = 300;
                units[si].valueJ = units[si].typeC * 6 * 3
                                 + units[si].valueA * 3;
                units[si].valueK = 100;
            }
        }
    }

    // pan counts down only when a refilled cell actually received enabledI.
    if (player.pan > 0 && lastActorCell != -1) {
        if (!player.flagM && player.kind == 1) {
            StringBuffer buffer;
            (buffer = new StringBuffer()).append(stringTable[209]);
            String text = buffer.toString();
            String shown       = text;
            boolean persistent = true;
            int messageCode    = 1235;
            String shownText   = shown;
            showMessageFull(text, 1235, persistent, false);
            player.flagM = true;
        }
        player.pan--;
        player.clipWidth = 3000;
        barFill    = 0;
    }
}


    private static void updateFrame()
    {
	    // With flagC set and kind above 5, health drains by frame time; reaching zero refills the
	    // ammo countdown to 2000.
	    if(player.flagC && player.kind > 5 && player.health > 0)
	    {
	        player.health -= frameDelta;
	        if(player.health <= 0)
	            player.ammo = 2000;
	    }
	    if(isDebugShown)
	    {
	        isDebugShown = false;
	        startLevel();
	    }
	    // With modeFlag set, only units, plus particles in cheat mode, are updated, and all
	    // scoring and shot logic is skipped.
	    if(modeFlag)
	    {
	        for(int i = 0; i < 30; i++)
	            updateUnit(i);
	
	        if(cheatMode){
	        for(int i = 0; i < 500; i++)
	            updateParticle(i);
	        }
	
	        return;
	    }
	    if(modeFlag)
	    {
	        for(int i = 0; i < 30; i++)
	            updateUnit(i);
	
	        if(!player.flagE && currentStage < 35)
	            player.shield = 0;
	        return;
	    }
	    // flagH is cleared before the unit pass; a change from true to false across the pass sets
	    // flagK below.
	    boolean previousFlagH = player.flagH;
	    player.flagH = false;
	    for(int i = 0; i < 30; i++)
	    {
	        updateUnit(i);
	        // Any unit still moving faster than 256 per millisecond of this frame keeps the board
	        // busy.
	        if(absValue(units[i].valueF) > 256 * frameDelta)
	            player.velX = 300;
	        if(units[i].enabledE)
	            player.spriteId++;
	    }
	    if(player.flagL && !player.flagH)
	    {
	        saveGame();
	        player.flagL = false;
	    }
	    if((!autoFire || currentStage < 28) && !player.flagE && player.velX <= 0)
	    {
	        short multiplier = 0;
	        if(player.posX > 0)
	        {
	            if(player.shield == 0)
	                multiplier = 1;
	            else
	                multiplier = player.shield;
	            // Cleared pieces are converted to posY only once the board has settled. A zero
	            // shield counts as a multiplier of 1. For example, posX 3 with shield 2 adds 6.
	            player.posY += player.posX * multiplier;
	            player.posX = 0;
	            // The paused flag makes this threshold alert fire only once.
	            if(currentAction != 193 && !autoFire && player.posY > player.timer && !player.paused)
	            {
	                if(player.clipX <= 0)
	                {
	                    player.frameDelay = 3000;
	                    player.velY = 28;
	                    player.width  = 8192;
	                }
	                player.paused = true;
	                vibrate(300);
	                showMessage(5);
	                showHint(2);
	                showNotice(3);
	            }
	        }
	        player.shield = 0;
	    }
	    if(messageId != -1)
	        messageId = -1;
	    if(previousFlagH && !player.flagH)
	        player.flagK = true;
	    if(autoFire && !player.flagH && (currentStage == 10 || currentStage == 15 || currentStage == 20 || currentStage == 25 || currentStage == 30 || currentStage == 33 || currentStage == 36 || currentStage == 39))
	        runStoryStep();
	    // Shots advance only while clipX and clipY are both zero or below.
	    if(player.clipX <= 0 && player.clipY <= 0)
	    {
	        stateB = frameDelta;
	        for(int index = 0; index < 50; index++)
	        {
	            int shot = index;
	            if((!player.flagC || player.kind <= 5) && !bonusShown)
	            {
	                boolean routed = false;
	                int shotIndex = shot;
	                boolean advanced = false;
	                if(bonds[shotIndex].active)
	                {
	                    if(bonds[shotIndex].phase >= 100)
	                        bonds[shotIndex].phase -= 100;
	                    // Shots move in fixed steps of 16. A long frame advances once by the whole
	                    // delta, while shorter frames accumulate. For example, deltas of 10 then
	                    // 10 give one 16 step and leave 4 in accum.
	                    if(stateB > 16)
	                    {
	                        if(advanceShot(shotIndex, stateB))
	                            advanced = true;
	                    } else
	                    {
	                        bonds[shotIndex].accum += stateB;
	                        if(bonds[shotIndex].accum > 16)
	                        {
	                            bonds[shotIndex].accum -= 16;
	                            if(advanceShot(shotIndex, 16))
	                                advanced = true;
	                        }
	                    }
	                }
	                if(advanced)
	                {
	                    bonds[shot].lastX = bonds[shot].x;
	                    bonds[shot].lastY = bonds[shot].y;
	                    int cell     = bonds[shot].target;
	                    if(bonds[shot].playerOwned)
	                        units[cell].enabledE = true;
	                    // Types 7 and 3 absorb a shot. A player-owned shot scores 2 in posX and an
	                    // enemy shot scores 1.
	                    if(units[cell].typeC == 7 || units[cell].typeC == 3)
	                    {
	                        if(bonds[shot].playerOwned)
	                        {
	                            if(bonds[shot].active)
	                            {
	                                emitShotEffect(shot, 10);
	                                player.origin++;
	                                player.posX += 2;
	                                spawnPopup(bonds[shot].lastX, bonds[shot].lastY, 2);
	                                emitShotEffect(shot, 1);
	                                bonds[shot].active = false;
	                                raiseAlert();
	                                if(currentStage == 22)
	                                    runStoryStep();
	                            }
	                        } else
	                        if(bonds[shot].active)
	                        {
	                            player.origin++;
	                            player.posX++;
	                            spawnPopup(bonds[shot].lastX, bonds[shot].lastY, 1);
	                            emitShotEffect(shot, 1);
	                            bonds[shot].active = false;
	                            raiseAlert();
	                        }
	                    } else
	                    {
	                        int attempt = 0;
	                        // Directions 3, 2 and 4 are tried in that order. The first open
	                        // direction becomes the route, and each later open one splits off a
	                        // new unit and disarms the shot. The loop runs at most twice, with
	                        // attempt 0 and then 1, and the second pass runs only if nothing was
	                        // routed.
	                        do
	                        {
	                            if(canMove(shot, cell, 3, attempt))
	                                routed = assignRoute(shot, cell, 3);
	                            if(canMove(shot, cell, 2, attempt))
	                                if(!routed)
	                                {
	                                    routed = assignRoute(shot, cell, 2);
	                                } else
	                                {
	                                    emitShotEffect(shot, 0);
	                                    spawnUnit(cell, 2, bonds[shot].playerOwned, bonds[shot].power);
	                                    bonds[shot].armed = false;
	                                }
	                            if(canMove(shot, cell, 4, attempt))
	                                if(!routed)
	                                {
	                                    routed = assignRoute(shot, cell, 4);
	                                } else
	                                {
	                                    emitShotEffect(shot, 0);
	                                    spawnUnit(cell, 4, bonds[shot].playerOwned, bonds[shot].power);
	                                    bonds[shot].armed = false;
	                                }
	                            attempt++;
	                        } while(!routed && attempt == 1);
	                        // With no way out in any of the three directions, the shot ends even
	                        // if a route was assigned above.
	                        if(!canMoveDir(cell, 3) && !canMoveDir(cell, 4) && !canMoveDir(cell, 2))
	                        {
	                            emitShotEffect(shot, 2);
	                            bonds[shot].active = false;
	                            if(bonds[shot].playerOwned)
	                                raiseAlert();
	                        }
	                    }
	                } else
	                {
	                    bonds[shot].blocked = false;
	                    // facing + 3, wrapped, is the opposite of the six directions. A shot that
	                    // cannot go back that way is removed if canDrop is set, and otherwise
	                    // waits with blocked set.
	                    if((bonds[shot].target == -1 || !canMoveDir(bonds[shot].target, wrapIndex(bonds[shot].facing + 3))) && bonds[shot].active)
	                        if(bonds[shot].canDrop)
	                        {
	                            emitShotEffect(shot, 2);
	                            bonds[shot].active = false;
	                            if(bonds[shot].playerOwned)
	                                raiseAlert();
	                        } else
	                        {
	                            bonds[shot].blocked = true;
	                        }
	                }
	            }
	            // player.stage counts this frame's active player-owned shots and gates
	            // updateBoard.
	            if(bonds[index].playerOwned && bonds[index].active)
	                player.stage++;
	        }
	
	    }
	    if(player.visible)
	    {
	        if(player.width  != 0)
	            for(int burst = 0; burst < 7; burst++)
	            {
	                // Each burst takes the first free particle slot and then exits the slot loop
	                // by setting slot to 500, so at most 7 particles start per trigger.
	                for(int slot = 0; slot < 500; slot++)
	                {
	                    if(particles[slot].life  <= 0)
	                    {
	                        if((slot & 1) == 0)
	                        {
	                            initParticle(slot, 2, player.width  + 4096, player.height);
	                        } else
	                        if((burst & 1) == 0)
	                            initParticle(slot, 2, player.width  + 4096 + 2048, player.height);
	                        else
	                            initParticle(slot, 2, player.width  + 4096 - 2048, player.height);
	                        slot = 500;
	                    }
	                }
	
	            }
	
	        player.visible = false;
	    }
	    for(int i = 0; i < 500; i++)
	        updateParticle(i);
	    for(int effect = 0; effect < 10; effect++)
	    {
	        int effectIndex = effect;
	        if(effectList[effectIndex].timer > 0)
	        {
	            // Effect text rises 3 units per millisecond while its timer runs.
	            effectList[effectIndex].timer -= frameDelta;
	            effectList[effectIndex].offsetY -= 3 * frameDelta;
	        }
	    }
	    updateBoard();
	    if(player.velX > 0)
	        player.flagN = true;
	    // flagN remembers that the board was busy, so trySpawnWave runs once per settle rather
	    // than on every idle frame.
	    if(player.velX <= 0 && player.flagN)
	    {
	        player.flagN = false;
	        trySpawnWave();
	    }
	    label0:
	    {
	        // ammo works as a countdown in milliseconds. It only runs while modeFlag is off and
	        // clipX is zero or below.
	        if(player.ammo > 0)
	        {
	            if(!modeFlag && player.clipX <= 0)
	                player.ammo -= frameDelta;
	            // With flagC set, the first frame sets the countdown to 1750 and shows one
	            // message; the stats appear at 1500. Otherwise the stats appear at 1750. flagT and
	            // flagU keep each of these one-shot.
	            if(player.flagC)
	            {
	                if(player.ammo > 0 && !flagU)
	                {
	                    StringBuffer buffer;
	                    (buffer = new StringBuffer()).append(stringTable[208]);
	                    String text;
	                    showMessage(text = buffer.toString(), 1235, true);
	                    flagU = true;
	                    player.ammo = 1750;
	                }
	                if(player.ammo <= 1500 && !flagT)
	                {
	                    showStatsMessage();
	                    flagT = true;
	                }
	            } else
	            if(player.ammo <= 1750 && !flagT)
	            {
	                showStatsMessage();
	                flagT = true;
	            }
	            if(player.ammo <= 0)
	            {
	                player.ammo = 0;
	                showPrompt();
	            }
	        } else
	        if(player.tileX <= 0)
	        {
	            // The out-of-time message waits until no shot is active anywhere.
	            for(int i = 0; i < 50; i++)
	                if(bonds[i].active)
	                    break label0;
	
	            showMessage(4);
	            if(player.ammo <= 0)
	            {
	                player.ammo = 2000;
	                deleteSave();
	            }
	        }
	    }
	    tryLaunchBonus();
	    checkUnlocks();
	    if(currentAction == 184)
	        advanceWaypoint();
	    extraRewards = false;
    }
}
