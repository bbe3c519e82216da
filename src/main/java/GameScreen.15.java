import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

// class containing main game code
public final class GameScreen
    extends GameCanvas
    implements Runnable, CommandListener
{
    private static int[] colorTable;
    private static int frameCounter = 0;
    private static int frameCounter2 = 0;
    private static byte[] idatChunk = "IDAT".getBytes();
    private static int bytesRead = 0;
    private static int screenWidth;
    private static int screenHeight;
    private static int focusNode = -1;
    private static int clipWidth;
    private static int frameDelta;
    private static int eventY2;
    private static int currentTime;
    private static int comboCount;
    private static int cycleIndexB;
    private static int averageDelta;
    private static byte[] mapData;
    private static short[] flags;
    private static int cursorX;
    private static int cursorX2;
    private static String[] stringTable = new String[253];
    private static Graphics graphics2;
    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream outputStream;
    private static ByteArrayInputStream loadBuffer;
    private static DataInputStream loadReader;
    private static boolean dirty2;
    private static boolean busyFlag;
    private static int selectedSlot;
    private static int hudY;
    private static int freeNodeCount;
    private static int alpha;
    private static int dragMode;
    private static int dragStartX;
    private static int bottomBound;
    private static int dragOriginX;
    private static int dragOriginY;
    private static int bgColorIndex;
    private static int borderWidth;
    private static int bulletX;
    private static int scrollStart;
    private static boolean modeFlag;
    private static String hintText;
    private static String labelRestart;
    private static String helpLabel;
    private static boolean autoFire;
    private static short[] sineTable;
    private static int[] colorR;
    private static int[] cellWidth;
    private static int[] cellHeight;
    private static int currentAction;
    private static boolean bonusShown;
    private static boolean allowRespawn;
    private static int gameMode;
    private static boolean canContinue;
    private static GameState player;
    private static int comboMax;
    private static int cursorCol2;
    private static int dragDirection;
    private static boolean aimEnabled;
    private static boolean dragActive;
    private static int anchorY;
    private static int anchorX;
    private static int barrelX;
    private static int barrelTop;
    private static int barrelBottom;
    private static int dialogLines;
    private static int dialogLine;
    private static int buttonPosX;
    private static int buttonPosY;
    private static int portraitX;
    private static int portraitY;
    private static int barPosX;
    private static int barPosY;
    private static int hintTimer;
    private static int bonusX;
    private static int bonusY;
    private static int cursorRow;
    private static int cursorCol;
    private static int delayMs;
    private static int currentMode;
    private static boolean portrait;
    private static int messageCode;
    private static int floorY;
    private static int ceilY;
    private static int difficultyTimer;
    private static PlayerData[] units;
    private static Bond[] bonds;

    private static void drawStatus() {
        if(!autoFire)
        {
            switch(gameMode)
            {
                case 3:
                    drawLabel(5, stringTable[216], screenWidth >> 1, screenHeight >> 1, 33);
                    break;

                case 4:
                    drawLabel(5, stringTable[217], screenWidth >> 1, screenHeight >> 1, 33);
                    break;

                case 5:
                    drawLabel(5, stringTable[218], screenWidth >> 1, screenHeight >> 1, 33);
                    break;

                case 6:
                    drawLabel(5, stringTable[219], screenWidth >> 1, screenHeight >> 1, 33);
                    break;
            }
        }
        if(currentAction != 193)
        {
            short bonusCount;
            // A shield of 0 is shown as "x1", so the label never reads "x0".
            if(player.shield == 0)
            {
                bonusCount = 1;
            } else
            {
                bonusCount = player.shield;
            }
            String powersStr = joinValues(player.posY);
            String powersStr2 = joinValues(player.posX);
            String bonusCountStr = new StringBuffer().append(powersStr2).append(" x").append(bonusCount).toString();
            drawLabel(7, powersStr, player.startTime, player.endTime, 36);
            // The style switches between 5 and 7 each time bit 7 of delayMs changes, that is,
            // every 128 units of countdown.
            if(delayMs > 0)
            {
                // blink the label while delayMs runs down
                if((delayMs & 128) == 0)
                {
                    drawLabel(5, bonusCountStr, player.delay, player.count, 20);
                } else
                {
                    drawLabel(7, bonusCountStr, player.delay, player.count, 20);
                }
                delayMs -= frameDelta;
            } else
            {
                drawLabel(7, bonusCountStr, player.delay, player.count, 20);
            }
        }
        // Only one branch runs per frame. frameIndex comes first, then ammo, and the other timers
        // run down only when both are spent.
        if(player.frameIndex > 0)
        {
            player.frameIndex -= frameDelta;
            if(player.frameIndex <= 0)
            {
                // velY and width are set only if clipX is still running when frameIndex expires.
                if(player.clipX > 0)
                {
                    player.velY = 214;
                    player.width = 8192;
                }
            }
        } else
        if(player.ammo > 0)
        {
            // bonusShown latches, so triggerEvent fires at most once until the flag is cleared
            // elsewhere.
            if(!bonusShown)
            {
                bonusShown = true;
                if(player.flagC)
                {
                    if(player.kind <= 5)
                    {
                        triggerEvent();
                    }
                } else
                if(player.kind < 40)
                {
                    triggerEvent();
                }
            }
        } else
        {
            if(player.frameDelay > 0)
            {
                player.frameDelay -= frameDelta;
            }
            if(player.animSpeed > 0)
            {
                player.animSpeed -= frameDelta;
            }
            if(player.offsetX > 0)
            {
                player.offsetX -= frameDelta;
            }
            if(player.clipX > 0)
            {
                player.clipX -= frameDelta;
            }
            // clipWidth runs down only while clipX is exactly 0 and modeFlag is off. A clipX that
            // overshoots below 0 zeroes clipWidth.
            if(player.clipWidth > 0 && player.clipX == 0 && !modeFlag)
            {
                player.clipWidth -= frameDelta;
            } else
            {
                player.clipWidth = 0;
            }
            if(player.clipY > 0)
            {
                player.clipY -= frameDelta;
                if(player.clipY <= 0)
                {
                    // message chosen by the current action
                    StringBuffer timeMsg = new StringBuffer();
                    switch(currentAction)
                    {
                        // Besides the message, this action also turns on allowRespawn. Any action
                        // not listed gives an empty message.
                        case 184:
                            timeMsg.append(stringTable[239]);
                            allowRespawn = true;
                            break;

                        case 189:
                            timeMsg.append(stringTable[238]);
                            break;

                        case 190:
                            timeMsg.append(stringTable[234]);
                            break;

                        case 191:
                            timeMsg.append(stringTable[235]);
                            break;

                        case 192:
                            timeMsg.append(stringTable[236]);
                            break;

                        case 193:
                            timeMsg.append(stringTable[237]);
                            break;

                    }
                    String message = timeMsg.toString();
                    String copy = message;
                    boolean flag = true;
                    int code = 1235;
                    String other = message;
                    showMessageFull(message, code, flag, false);
                }
            }
            if(player.offsetY > 0)
            {
                player.offsetY -= frameDelta;
            }
        }
        // For example, a width of 320 gives x = 320 - 11 = 309 and y = 100 + (10 >> 1) = 105.
        int portraitX = screenWidth - screenWidth / 29;
        int portraitY = 100 + ((screenWidth / 32) >> 1);
        if(currentAction == 193)
        {
            if(portrait) {
                portraitY = (screenHeight >> 2) + 50;
            } else {
                portraitY = 56;
            }
        }
        // The locals are copied to the static fields because handlePointer hit-tests against them.
        GameScreen.portraitX = portraitX;
        GameScreen.portraitY = portraitY;
        if(portrait)
            GameScreen.portraitX = screenWidth;
        drawSprite(49, GameScreen.portraitX, GameScreen.portraitY, 40, 0);
        drawBackdrop();
        if(player.kind <= 40)
        {
            if(modeFlag)
            {
                drawHud();
            }
            drawHud2();
            paintScene();
        }
    }

    /**
     * Checks the required units and, when all are enabled, grants the bonus once.
     * @return true if all required units are enabled
     */
    private static boolean tryLaunchBonus() {
        // Units 6, 25 and 27 are always required. Units 8 and 29 are waived while allowRespawn is
        // set.
        if(!units[6].enabledB)
            return false;
        if(!units[8].enabledB && !allowRespawn)
            return false;
        if(!units[25].enabledB)
        {
            return false;
        }
        if(!units[27].enabledB)
        {
            return false;
        }
        if(!units[29].enabledB && !allowRespawn)
        {
            return false;
        }
        // If the bonus is already running, it reports success without granting it again.
        if(player.animSpeed > 0 || player.velY == 203)
            return true;
        vibrate(100);
        // posX rises by 25 each time the bonus is granted.
        player.posX += 25;
        // While clipX runs, posX still rises but the timed state is not started.
        if(player.clipX <= 0) {
            player.animSpeed = 3000;
            player.velY = 203;
            player.width = 8192;
        }
        showMessage(5);
        showNotice(2);
        return true;
    }

    private static void handlePointer(int x, int y) {
        // Hit boxes use strict bounds, so their edges do not count. This one is 100 wide, centred
        // on buttonPosX, and extends 50 below buttonPosY.
        if(x > buttonPosX - 50 && x < buttonPosX + 50 && y > buttonPosY && y < buttonPosY + 50 )
        {
            player.tone = (byte) (-player.tone);
        }
        // If the first condition holds but the tap misses the box, nothing happens. The else
        // branch is not tried.
        if(player.level > 0 && !autoFire && !player.flagF) {
            if(x > dialogLines - 50 && x < dialogLines + 50 && y > dialogLine && y < dialogLine + 50)
            {
                player.flagF = true;
            }
        } else
        if(currentAction != 190 && !allowRespawn && x > dialogLines - 50
            && x < dialogLines + 50 && y > dialogLine && y < dialogLine + 50)
        {
            player.flags = 3000;
            player.mode = 0;
        }
        // The box extends 50 to the left of and 50 above (portraitX, portraitY).
        if(x > portraitX - 50 && x < portraitX && y > portraitY - 50 && y < portraitY)
        {
            resetGame();
        }
        // 40 by 40 box centred on the pause button. It reacts only while autoFire is set.
        if(autoFire && x > bonusX - 20 && x < bonusX + 20 && y > bonusY - 20 && y < bonusY + 20)
        {
            startLevel();
        }
        // The width grows by 21 per tileY.
        if(x > barPosX && x < barPosX + player.tileY * 21 && y < barPosY + 50 && y > barPosY)
        {
            // A running hint timer is not restarted by further taps.
            if(hintTimer <= 0) {
                hintTimer = 1000;
            }
        }
    }

    /**
     * Draw cursor
     */
    private static void drawCursor() {
        // The cursor is shown only for rows -1 to 2 and columns -2 to 2, and only while ammo is
        // spent.
        if(cursorCol2 >= -1 && cursorCol2 <= 2 && comboMax >= -2 && comboMax <= 2
            && player.ammo <= 0)
        {
            // With allowRespawn set, positive columns are not available.
            if(allowRespawn && comboMax > 0)
            {
                aimEnabled = false;
                return;
            }
            aimEnabled = true;
            int x = comboMax * cellWidth();
            int y = (cursorCol2 + 1) * cellHeight();
            x -= cellWidth() >> 1;
            x += barrelX + cursorCol;
            y += barrelTop + cursorRow;
            // Negative columns count too, because -2 & 1 is 0 (even) and -1 & 1 is 1 (odd). The
            // shift is 30 with 58-pixel cells and 36 with 70-pixel cells.
            if((comboMax & 1) == 0) {
                // offset of even columns
                y += ((screenWidth > screenHeight ? 58 : 70) + 2) >> 1;
            }
            x += cellWidth() >> 1;
            y += cellHeight() >> 1;
            int relX = cursorX;
            int relY = cursorX2;
            // dragDirection is recomputed only during an active drag with a set cursor. Otherwise
            // the previous value is kept.
            if(relX != -1 && relY != -1 && dragActive) {
                relX = absValue(relX - anchorX) << 16;
                relY = absValue(relY - anchorY) << 16;
                int dist = weightedDistance(relX, relY) >> 16;
                // The threshold is 237568 / 3500 = 67 with 58-pixel cells, and 286720 / 3500 = 81
                // with 70-pixel cells.
                if(dist > ((screenWidth > screenHeight ? 58 : 70) << 12) / 3500)
                {
                    dragDirection = -1;
                } else {
                    dragDirection = 1;
                }
            }
            int flipFlag = 0;
            // The sprite is drawn flipped when tone matches the drag direction.
            if(player.tone == dragDirection)
            {
                flipFlag = 4;
            }
            drawSprite(1208, x, y, 3, flipFlag);
        } else
        {
            aimEnabled = false;
        }
    }

    /***
     * Save the current game session.
     */
    private static void saveGame()
    {
        // no saving while autoFire is set
        if(autoFire)
            return;
        try
        {
            saveBuffer = new ByteArrayOutputStream();
            outputStream = new DataOutputStream(saveBuffer);
            // Record layout, which loadGame reads back in the same order: header int, action,
            // seven player ints, two bytes, two booleans, bond byte, a second header int, then
            // three values for each of units 5 to 24. Changing the order or widths here breaks
            // reading older records.
            outputStream.writeInt(1401102);
            outputStream.writeInt(currentAction);
            outputStream.writeInt(player.total);
            outputStream.writeInt(player.index);
            outputStream.writeInt(player.limit);
            outputStream.writeInt(player.cursor);
            outputStream.writeInt(player.origin);
            outputStream.writeInt(player.startX);
            outputStream.writeInt(player.posY);
            outputStream.writeByte(player.direction);
            outputStream.writeByte(player.kind);
            outputStream.writeBoolean(player.flagM);
            outputStream.writeBoolean(allowRespawn);
            // The stored count starts at player.tileX and adds each of the first 50 bonds that is
            // both active and linked.
            byte bondCount = (byte)player.tileX;
            for(int i=0; i<50; ++i)
            {
                if(bonds[i].active && bonds[i].linked)
                    bondCount++;
            }
            // Capped at 14 so the value fits in one byte. loadGame restores it into both tileX and
            // tileY.
            if(bondCount > 14)
            {
                bondCount = 14;
            }
            outputStream.writeByte(bondCount);
            // The same constant again, as a separator. loadGame and restoreFlags read it and
            // ignore it.
            outputStream.writeInt(1401102);
            // Only units 5 to 24 are saved, 20 units of two bytes and one boolean each.
            for(int i=5; i<25; ++i)
            {
                outputStream.writeByte(units[i].typeC);
                outputStream.writeByte(units[i].valueA);
                outputStream.writeBoolean(units[i].enabledI);
            }
        }
        catch(Exception e) {}
        byte[] data = saveBuffer.toByteArray();
        saveBuffer = null;
        outputStream = null;
        // The same record store name is used by restoreFlags, loadGame and deleteSave.
        saveRecord("droplitzSavegame", data);
    }

    /***
     * Checks the stored savegame and, if its action is a known one,
     * resets the savegame flag and prepares a resume.
     */
    private static void restoreFlags()
    {
        byte installByte, nextByte, parity;
        // Continues only when mapData[15] is odd. For example, 3 + 1 = 4 has parity 0, while 4 + 1
        // = 5 returns here.
        if((parity = (byte)((nextByte = (byte)((installByte = mapData[15]) + 1)) & 1)) != 0)
        {
            return;
        }
        byte[] savegame;
        if((savegame = loadRecord("droplitzSavegame")) == null)
        {
            return;
        }
        boolean invalidSave = false;
        try
        {
            loadBuffer = new ByteArrayInputStream(savegame);
            loadReader = new DataInputStream(loadBuffer);
            // Skips the header int. Only the action is checked, not the rest of the record.
            loadReader.readInt();
            // 189 is not among the accepted actions, so a record saved during it does not enable a
            // resume.
            switch(loadReader.readInt()) {
                case 184:
                case 190:
                case 191:
                case 192:
                case 193:
                    break;

                default:
                    invalidSave = true;
                    break;
            }
            loadBuffer = null;
            loadReader = null;
        }
        catch(Exception exception) {}
        if(invalidSave)
        {
            return;
        }
        // 0 marks a resumable savegame. deleteSave sets the same slot to 2.
        flags[2910] = 0;
        if(mapData[14] == 1)
        {
            autoFire = false;
            canContinue = true;
            busyFlag = true;
        }
    }

    /***
     * Restore game session from RMS, then delete the savegame.
     *
     * @return always false
     */
    private static boolean loadGame()
    {
        byte[] savegame;
        if((savegame = loadRecord("droplitzSavegame")) == null)
        {
            return false;
        }
        try
        {
            loadBuffer = new ByteArrayInputStream(savegame);
            loadReader = new DataInputStream(loadBuffer);
            // Header int, ignored.
            loadReader.readInt();
            currentAction = loadReader.readInt();
            player.total = loadReader.readInt();
            player.index = loadReader.readInt();
            player.limit = loadReader.readInt();
            player.cursor = loadReader.readInt();
            player.origin = loadReader.readInt();
            player.startX = loadReader.readInt();
            player.posY = loadReader.readInt();
            player.direction = loadReader.readByte();
            player.kind = loadReader.readByte();
            player.flagM = loadReader.readBoolean();
            allowRespawn = loadReader.readBoolean();
            // Mode is derived from kind in a cycle of six. For example, kind 1 gives 0, kind 6
            // gives 5 and kind 7 gives 0 again.
            setMode((player.kind - 1) % 6);
            player.tileX = loadReader.readByte();
            player.tileY = player.tileX;
            // Separator int written after the bond byte, ignored.
            loadReader.readInt();
            for(int i=5; i<25; ++i)
            {
                units[i].typeC = loadReader.readByte();
                units[i].valueA = loadReader.readByte();
                // typeA and typeB are not part of the record. Whatever values the unit already
                // holds are passed on.
                if(units[i].typeC == 9)
                {
                    playSound(i, units[i].typeA, units[i].typeB);
                }
                units[i].enabledI = loadReader.readBoolean();
                // For example, typeC 2 and valueA 1 give 2*18 + 1*3 = 39.
                units[i].valueJ = units[i].typeC * 6 * 3;
                units[i].valueJ += units[i].valueA * 3;
                units[i].valueK = 100;
            }
            loadBuffer = null;
            loadReader = null;
        }
        catch(Exception exception) {}
        // The record is removed after every load attempt, so a savegame can be resumed only once.
        deleteSave();
        return false;
    }

    /***
     * Delete the savegame record store.
     *
     */
    private static void deleteSave()
    {
        String name = "droplitzSavegame";
        try
        {
            RecordStore.deleteRecordStore(name);
        }
        catch(Exception e) {}
        flags[2910] = 2;
    }

    /**
     * Pause button.
     */
    private static void drawPauseButton() {
        if(!modeFlag) {
            bonusX = 25;
            bonusY = (screenHeight) - 25;
            drawSprite(70, bonusX, bonusY, 3, 0);
            drawSprite(71, bonusX, bonusY, 3, 0);
        }
    }

    /**
     * Partial background.
     */
    private static void drawBottomPanel() {
        int startX = portrait ? 160 : screenWidth >> 1;
        int startY = screenHeight;
        if(portrait) {
            // In portrait, the panel is raised by the same offset that drawPillars applies to its
            // base.
            startY -= screenHeight - (screenWidth > screenHeight ? 322 : 386)
                + (screenWidth > screenHeight ? 38 : 47) - ((screenHeight >> 1)
                - ((((screenWidth > screenHeight ? 58 : 70) + 2) * 9) >> 2));
            if(allowRespawn) {
                drawSprite(getFrameIdLarge(), startX, startY, 40, 4);
                drawSprite(getFrameIdLarge(), startX, startY, 36, 0);
                return;
            }
            drawSprite(getFrameIdSmall(), startX, startY, 40, 4);
            // The panel is clipped so it ends at x = 320. For example, startX 160 with width 192
            // reaches 352, so the clip is 192 - 32 = 160.
            int clipWidth = screenWidth > screenHeight ? 160 : 192;
            if(startX + (screenWidth > screenHeight ? 160 : 192) > 320) {
                clipWidth = (screenWidth > screenHeight ? 160 : 192) - (startX + (screenWidth > screenHeight ? 160 : 192) - 320);
            }
            drawSpriteClipped(getFrameIdSmall(), startX, startY, 36, clipWidth,
                screenWidth > screenHeight ? 322 : 386, 0, 0);
            return;
        }
        if(allowRespawn) {
            drawSprite(getFrameIdLarge(), startX, startY, 40, 4);
            drawSprite(getFrameIdLarge(), startX, startY, 36, 0);
        } else {
            drawSprite(getFrameIdSmall(), startX, startY, 40, 4);
            drawSprite(getFrameIdSmall(), startX, startY, 36, 0);
        }
    }

    /**
     * Background tiles, panel strip and the right-hand border lines.
     */
    private static void drawBackground() {
        int startX;
        // The screenHeight terms and the 322/386 terms cancel. This equals (screenHeight >> 1) -
        // ((cell + 2) * 9 >> 2) - 38 or 47.
        int startY = screenHeight - screenHeight
            + (screenWidth > screenHeight ? 322 : 386)
            - (screenWidth > screenHeight ? 38 : 47) + ((screenHeight >> 1)
            - ((((screenWidth > screenHeight ? 58 : 70) + 2) * 9) >> 2));
        startY = (startY) - (screenWidth > screenHeight ? 322 : 386);
        graphics2.setColor(getColorA());
        // The strip height is 322 / 40 + 11 = 19, or 386 / 40 + 11 = 20.
        graphics2.fillRect(0, startY - 10, 320,
            ((screenWidth > screenHeight ? 322 : 386) / 40) + 11);
        // The side bar narrows to 110 or 131 when allowRespawn is set, matching the third pillar
        // that drawPillars leaves out.
        int sideBarWidth = screenWidth > screenHeight ? 160 : 192;
        if(allowRespawn) {
            sideBarWidth = screenWidth > screenHeight ? 110 : 131;
        }
        startX = 160 - sideBarWidth;
        int startRow = 0;
        int lastY;
        // First pass: tile columns step left by half a tile from the side bar edge and are
        // mirrored at 320 - startX. Each column fills upward until lastY reaches 0.
        do {
            int startCol = 0;
            do {
                lastY = screenHeight -
                    (screenWidth > screenHeight ? 32 : 35) * (startCol + 1);
                // Even columns drop half a tile to stagger the grid.
                if((startRow & 1) == 0) {
                    lastY += (screenWidth > screenHeight ? 32 : 35) >> 1;
                }
                drawSprite(getFrameIdAlt(), startX, lastY, 3, 0);
                // The mirrored copy is drawn only when startX > 17.
                if(320 - startX + 17 < 320) {
                    drawSprite(getFrameIdAlt(), 320 - startX, lastY, 3, 0);
                }
                startCol++;
            } while(lastY > 0);
            startX -= (screenWidth > screenHeight ? 32 : 35) >> 1;
            startRow++;
        } while(startX > 0);
        startX = 160 - sideBarWidth;
        startRow = 0;
        // Second pass: columns step right up to the centre at x = 160 and are mirrored around it.
        do {
            int startCol = 0;
            do {
                lastY = screenHeight -
                    (screenWidth > screenHeight ? 32 : 35) * (startCol + 1);
                if((startRow & 1) == 0) {
                    lastY += (screenWidth > screenHeight ? 32 : 35) >> 1;
                }
                // Rows between barrelTop - 36 and barrelBottom + 24 are left untiled.
                if((lastY < barrelTop - 36 || lastY > barrelBottom + 24)) {
                    drawSprite(getFrameIdAlt(), startX, lastY, 3, 0);
                    int targetX = 160 + (160 - startX);
                    if(targetX < 320) {
                        drawSprite(getFrameIdAlt(), targetX, lastY, 3, 0);
                    }
                }
                startCol++;
            } while(lastY > 0);
            startX += (screenWidth > screenHeight ? 32 : 35) >> 1;
            startRow++;
        } while(startX <= 160);
        Graphics graphics = graphics2;
        int color;
        switch(currentMode)
        {
            case 1:
                color = 46005;
                break;

            case 2:
                color = 43776;
                break;

            case 3:
                color = 0xffffff;
                break;

            case 4:
                color = 4043850;
                break;

            case 5:
                color = 0xffffff;
                break;

            default:
                color = 54528;
                break;
        }
        graphics.setColor(color);
        // The right border is 1 px in the mode colour, then 2 px in the mask colour, then 1 px of
        // black, covering x = 320 to 323.
        graphics2.fillRect(320, 0, 1, screenHeight);
        graphics2.setColor(getMaskColor());
        graphics2.fillRect(321, 0, 2, screenHeight);
        graphics2.setColor(0);
        graphics2.fillRect(323, 0, 1, screenHeight);
    }

    /**
     * Side panels left and right of the play area.
     */
    private static void drawSideBorders() {
        int sideBarWidth = screenWidth > screenHeight ? 160 : 192;
        if(allowRespawn) {
            sideBarWidth = screenWidth > screenHeight ? 110 : 131;
        }
        int startX;
        // Side panels are drawn only when the screen is wider than the centre area plus both side
        // bars.
        if((startX = (screenWidth >> 1) - sideBarWidth) > 0) {
            do {
                drawSprite(getFrameIdAltLarge(), startX,
                    screenHeight - (screenWidth > screenHeight ? 322 : 386), 24, 0);
                drawSprite(getFrameIdAltLarge(), screenWidth - startX - 1,
                    screenHeight - (screenWidth > screenHeight ? 322 : 386), 20, 0);
            } while((startX -= getImageWidth(getFrameIdAltLarge())) > 0);
            startX = (screenWidth >> 1) - sideBarWidth - 8;
            int startY = 0;
            do {
                for(int startCol = 0; startCol < 11; startCol++)
                {
                    int lastY = screenHeight - (screenWidth > screenHeight ? 322 : 386)
                        + (screenWidth > screenHeight ? 32 : 35) * startCol;
                    int midY = lastY + ((screenWidth > screenHeight ? 32 : 35) >> 1);
                    lastY = midY;
                    int halfWidth = screenWidth;
                    int halfHeight = screenHeight;
                    lastY = midY;
                    // Here odd columns are offset, the reverse of drawBackground.
                    if((startY & 1) == 1)
                    {
                        lastY += (screenWidth > screenHeight ? 32 : 35) >> 1;
                    }
                    drawSprite(getFrameIdAlt(), startX, lastY, 3, 0);
                    drawSprite(getFrameIdAlt(), screenWidth - startX, lastY, 3, 0);
                }
                startX -= (screenWidth > screenHeight ? 32 : 35) >> 1;
                startY++;
            }
            while(startX > 0);
        }
    }

    /**
     * Pillars below the columns of units 20, 22 and, unless allowRespawn is set, 24.
     */
    private static void drawPillars() {
        // Integer results give radius 18 with 58-pixel cells and 21 with 70-pixel cells. The
        // offset is then 4 or 5.
        int radius = ((screenWidth > screenHeight ? 58 : 70) << 12) / 13198;
        int offsetX = radius >> 2;
        int offsetX3 = radius >> 2;
        int startY = screenHeight;
        int baseY = startY - 5;
        if(portrait)
            baseY -= screenHeight
                - (screenWidth > screenHeight ? 322 : 386)
                + (screenWidth > screenHeight ? 38 : 47) - ((screenHeight >> 1) - (((screenWidth >
                    screenHeight ? 58 : 70) + 2) * 9 >> 2));
        int baseY2 = baseY - 2;
        int baseX = units[20].typeA * cellWidth();
        baseX += barrelX;
        graphics2.setColor(getMaskColor());
        // The mask rectangle is wider by offset on each side. For example, a radius of 18 gives 26
        // against 18 for the black core, which starts 2 px higher.
        graphics2.fillRect(baseX - (radius >> 1) - offsetX, baseY, radius + offsetX + offsetX3, screenHeight - baseY);
        graphics2.setColor(0);
        graphics2.fillRect(baseX - (radius >> 1), baseY2, radius, screenHeight - baseY2);
        baseX = units[22].typeA * cellWidth();
        baseX += barrelX;
        graphics2.setColor(getMaskColor());
        graphics2.fillRect(baseX - (radius >> 1) - offsetX, baseY, radius + offsetX + offsetX3, screenHeight - baseY);
        graphics2.setColor(0);
        graphics2.fillRect(baseX - (radius >> 1), baseY2, radius, screenHeight - baseY2);
        // The third pillar is left out while allowRespawn is set.
        if(!allowRespawn)
        {
            baseX = units[24].typeA * cellWidth();
            baseX += barrelX;
            graphics2.setColor(getMaskColor());
            graphics2.fillRect(baseX - (radius >> 1) - offsetX, baseY, radius + offsetX + offsetX3, screenHeight - baseY);
            graphics2.setColor(0);
            graphics2.fillRect(baseX - (radius >> 1), baseY2, radius, screenHeight - baseY2);
        }
    }

    /**
     * Sets the message code and restarts the display timer.
     * @param code code of message to show
     */
    private static void showMessage(int code)
    {
        // showMessage, showHint and showNotice all reset the same 2000 timer, so each call
        // restarts the display time for all three values.
        difficultyTimer = 2000;
        messageCode = code;
    }

    /**
     * Sets the hint value and restarts the display timer.
     * @param hint value to store
     */
    private static void showHint(int hint)
    {
        difficultyTimer = 2000;
        floorY = hint;
    }

    /**
     * Sets the notice value and restarts the display timer.
     * @param notice value to store
     */
    private static void showNotice(int notice)
    {
        difficultyTimer = 2000;
        ceilY = notice;
    }
}
