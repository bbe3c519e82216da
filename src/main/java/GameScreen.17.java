import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so every instance shares one board and one set of settings.
 */
public final class GameScreen
extends GameCanvas
implements Runnable, CommandListener {
    private static int[] intBuffer;
    private static int readPos;
    private static int readLen;
    private static int readMark;
    private static boolean readDone;
    private static byte[] chunkIhdr = "IHDR".getBytes();
    private static byte[] chunkPlte = "PLTE".getBytes();
    private static byte[] chunkIend = "IEND".getBytes();
    private static byte[] chunkIdat = "IDAT".getBytes();
    private static boolean decoding = false;
    private static byte[] smallBuffer = new byte[4096];
    private static byte[] dataBuffer = new byte[1277890];
    private static int dataLength;
    private static boolean dataReady;
    private static int dataOffset;
    private static int dataEnd;
    private static byte[] outBuffer = new byte[1277890];
    private static int outLength;
    private static int[] offsetTable = new int[1387];
    private static int offsetCount;
    private static int frameCounter = 0;
    private static int tickCounter = 0;
    private static byte[] resourceData;
    private static int percent = 100;
    private static int screenWidth;
    private static int screenHeight;
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int selectedIndex = -1;
    private static int pendingIndex = -1;
    private static int touchX;
    private static int touchY;
    private static int dragX;
    private static int dragY;
    private static int frameDelta;
    private static boolean paused;
    private static int menuIndex;
    private static int menuCount;
    private static int menuOffset;
    private static byte[] saveData;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean musicOn;
    private static int[] scoreTable = new int[20];
    private static boolean needsRepaint;
    private static boolean isLoading;
    private static boolean isSaving;
    private static boolean hasFocus;
    private static boolean isExiting;
    private static String messageText;
    private static int messageX;
    private static int messageY;
    private static boolean modeFlag;
    private static String titleText;
    private static boolean autoFire;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectTime;
    private static int[] effectType;
    private static int levelNumber;
    private static boolean bonusShown;
    private static boolean allowRespawn;
    private static short columns;
    private static int gameMode;
    private static GameState player;
    private static int cellX;
    private static int cellY;
    private static int comboMax;
    private static int cursorCol2;
    private static int barrelX;
    private static int barrelTop;
    private static int cursorRow;
    private static int cursorCol;
    private static int lastResult;
    private static PlayerData[] units;
    private static int[] laneX;
    private static int[] cellLinks;
    private static int[] laneSpeed;
    private static int dropRate;
    private static int dropTimer;
    private static int dropIndex;
    private static int[] spawnTable;
    private static int bufferLimit;
    private static Bond[] bonds;

    private static void initUnit(int index, byte column, byte row) {
        units[index].typeB = row;
        units[index].typeA = column;
        units[index].valueF = -2048;
        // Shift binds looser than plus, so this is (8192 + column*512) << 10. For column 2 that is
        // 9216 << 10, a start height of 9216/8192 of the screen, so units fall in from above and
        // higher columns start higher.
        units[index].valueG = 8192 + (column << 9) << 10;
        units[index].enabledC = false;
        units[index].typeD = 0;
        units[index].valueD = 0;
        units[index].valueE = 0;
        units[index].enabledD = false;
        units[index].enabledB = false;
        units[index].valueA = 0;
        units[index].enabledE = false;
        units[index].valueB = 0;
        units[index].enabledA = false;
        units[index].enabledG = false;
        units[index].enabledH = false;
        units[index].enabledJ = false;
        units[index].enabledI = false;
        // Rows -2 and 3 get a fixed kind and return before the rotation and frame setup below.
        if (row == -2) {
            if ((column & 1) == 1) {
                units[index].typeC = 8;
                units[index].valueD = player.total >> dropRate;
                // This toggles dropRate between 0 and 1, so alternate kind-8 units start their
                // countdown at total or total/2.
                dropRate = dropRate + 1 & 1;
                units[index].valueF = 0;
                units[index].valueG = 0;
            } else {
                units[index].typeC = 6;
            }
            return;
        }
        if (row == 3) {
            if ((column & 1) == 1) {
                units[index].typeC = 6;
            } else {
                units[index].typeC = 7;
            }
            return;
        }
        PlayerData playerData = units[index];
        // weighted pick of the unit kind
        int roll = GameScreen.nextRandom() & 1023;
        byte kind = 0;
        for (byte b = 0; b < 5; ++b) {
            if (roll < laneX[b]) {
                kind = b;
                break;
            }
            roll -= laneX[b];
        }
        playerData.typeC = kind;
        units[index].valueA = GameScreen.nextRandom() % 6;
        int neighbour = cellLinks[index * 6];
        // A unit whose direction-0 link is kind 8 starts unrotated.
        if (neighbour != -1 && units[neighbour].typeC == 8) {
            units[index].valueA = 0;
        }
        // Each kind owns 18 frames, three per rotation, so kind 2 at rotation 4 starts at 36 + 12
        // = 48. valueK 100 marks the turn animation as finished.
        units[index].valueJ = units[index].typeC * 6 * 3;
        units[index].valueJ += units[index].valueA * 3;
        units[index].valueK = 100;
    }

    private static void drawSprite2(int sprite, int x, int y, int anchor, int frame) {
        if (screenWidth > screenHeight) {
            // Landscape sprites sit 78 ids after the portrait ones. Anchor 3 is always passed,
            // whatever anchor is given.
            GameScreen.drawSprite(sprite + 78, x, y, 3, frame);
        } else {
            GameScreen.drawSprite(sprite, x, y, 3, frame);
        }
    }

    private static void drawUnits() {
        if (player.flagD) {
            return;
        }
        for (int i = 0; i < units.length; ++i) {
            int x = units[i].typeA * GameScreen.getBarUnits();
            int rowTop = (units[i].typeB + 1) * GameScreen.getRowHeight();
            // The cell is 60 in landscape and 72 in portrait; half of it centres the unit in its
            // row.
            int baseY = rowTop + ((screenWidth > screenHeight ? 58 : 70) + 2 >> 1);
            // Even columns are drawn half a cell lower, giving the staggered grid that getRow
            // undoes.
            if ((units[i].typeA & 1) == 0) {
                baseY += (screenWidth > screenHeight ? 58 : 70) + 2 >> 1;
            }
            int lift = units[i].valueG >> 10;
            // lift is in 1/8192 of the screen height.
            int liftedY = baseY - lift * screenHeight / 8192;
            int drawX = x + (barrelX + cursorCol);
            int drawY = liftedY + (barrelTop + cursorRow);
            // position in 8.13 fixed point of the screen size
            units[i].valueH = (drawX << 13) / screenWidth;
            units[i].valueI = (drawY << 13) / screenHeight;
            if (units[i].valueI < 0) {
                units[i].valueI = 0;
            }
            if (!((player.x <= 0 && player.y <= 0 || units[i].typeC >= 5) && (!allowRespawn || units[i].typeA <= 0)
                    && (units[i].typeC < 5 || player.specialVisible && units[i].typeC == 8)
                    && (units[i].typeC != 8 || drawY > (screenWidth > screenHeight ? 58 : 70) + 2 >> 1))) continue;
            // Adding 128 keeps the left side positive while column and row go down to -2, so % 7
            // stays in 0..6. Paired with flashTimer / 128, this sweeps the flash across the board
            // one diagonal at a time.
            if (player.flashTimer > 0 && player.flashTimer / 128 % 7 == (128 - (units[i].typeA + 2 + (units[i].typeB + 2))) % 7) {
                GameScreen.drawSprite2(1055, drawX, drawY, 3, 0);
            } else if (units[i].enabledB && (units[i].valueK == 100 && !player.flagH || units[i].typeC == 8)) {
                if (units[i].enabledI) {
                    GameScreen.drawSprite2(1056, drawX, drawY, 3, 0);
                } else {
                    GameScreen.drawSprite2(1052, drawX, drawY, 3, 0);
                }
            } else if (i != dropTimer && i != dropIndex) {
                if (!autoFire && (levelNumber == 190 || allowRespawn || player.hintActive || player.skill > 0) && player.hintDelay <= 0 && units[i].enabledG
                        && !player.flagH && player.level == 0) {
                    if (units[i].enabledI) {
                        GameScreen.drawSprite2(1055, drawX, drawY, 3, 0);
                    } else {
                        GameScreen.drawSprite2(1054, drawX, drawY, 3, 0);
                    }
                } else if (units[i].enabledI) {
                    GameScreen.drawSprite2(1055, drawX, drawY, 3, 0);
                } else {
                    GameScreen.drawSprite2(1051, drawX, drawY, 3, 0);
                }
            } else if (units[i].enabledI) {
                GameScreen.drawSprite2(1055, drawX, drawY, 3, 0);
            } else {
                GameScreen.drawSprite2(1054, drawX, drawY, 3, 0);
            }
            int frame = units[i].valueJ;
            int step = units[i].valueK * 3 / 100;
            if (units[i].typeC == 8) {
                // The countdown in valueD is mapped onto six rotations of 1024 each. With valueD
                // at half of total, phase is 3072 + 3072 = 6144, giving angle 0 and valueK 0. The
                // 54 is the first frame of kind 3 (3*18). Drawing writes valueJ and valueK here.
                int phase = (units[i].valueD * 6 << 10) / player.total;
                if (player.total <= 2000 || units[i].valueE > 0) {
                    phase = 0;
                }
                phase += 3072;
                if (units[i].enabledB) {
                    phase = 3072;
                }
                int angle = (phase >> 10) % 6;
                units[i].valueK = (phase & 1023) / 11;
                units[i].valueJ = 54;
                units[i].valueJ += angle * 3;
                frame = units[i].valueJ;
                step = units[i].valueK * 3 / 100;
            }
            // valueK 100 gives step 3, which belongs to the next rotation's frames, so a finished
            // turn shows the base frame instead.
            if (step == 3) {
                step = 0;
            }
            int index;
            if (units[i].enabledF) {
                index = frame - step;
                // Playing backwards from rotation 0 would reach the previous kind's frames; adding
                // 18 wraps to rotation 5 of the same kind.
                if (index < units[i].typeC * 6 * 3) {
                    index += 18;
                }
            } else {
                index = frame + step;
            }
            int entry = index << 1;
            // spawnTable holds an id and frame pair for each frame index.
            int spriteId = spawnTable[entry];
            int spriteFrame = spawnTable[entry + 1];
            if (units[i].enabledB && units[i].valueK == 100 && !player.flagH) {
                spriteId += 31;
            }
            if (spriteId == -1) continue;
            if (autoFire && (!units[i].enabledH || player.flagG || player.velX > 0)) {
                GameScreen.drawSprite2(1053, drawX, drawY, 3, 0);
                continue;
            }
            GameScreen.drawSprite2(spriteId, drawX, drawY, 3, spriteFrame);
        }
    }

    private static void updateUnit(int index) {
        if (player.flagC && player.kind > 5 || bonusShown) {
            return;
        }
        if (units[index].valueG != 0 || units[index].valueF != 0) {
            player.flagH = true;
        }
        // Falling and bouncing run only while player.x and player.y are both at most zero.
        if (player.x <= 0 && player.y <= 0) {
            units[index].valueG += units[index].valueF * frameDelta;
            if (units[index].valueG <= 0) {
                units[index].valueG = 0;
                // Landing reverses the velocity at a third of its size, so -6000 becomes 2000. A
                // bounce above 1024 raises enabledA, and a frame longer than 150 ends the bounce
                // at once.
                units[index].valueF = -units[index].valueF / 3;
                if (GameScreen.absValue(units[index].valueF) > 1024) {
                    if (frameDelta > 150) {
                        units[index].valueF = 0;
                    }
                    units[index].enabledA = true;
                    if (lastResult >= 512) {
                        lastResult = 0;
                    }
                }
            }
            if (units[index].valueF != 0) {
                int gravity = 40 * frameDelta;
                units[index].valueF -= gravity;
                // velX is held at 300 while any unit moves, and the attack pass below waits for
                // velX <= 0.
                player.velX = 300;
                // Motion stops only at ground level and once the speed is within one frame of
                // gravity.
                if (GameScreen.absValue(units[index].valueF) <= gravity && units[index].valueG == 0) {
                    units[index].valueF = 0;
                }
            }
            if (units[index].valueF == 0) {
                units[index].valueG = 0;
            }
        }
        // Open sides are rebuilt every tick from kind and rotation. Kinds 5, 6 and any kind past 8
        // keep none, so nothing links into them.
        for (int dir = 0; dir < 6; ++dir) {
            laneSpeed[index * 6 + dir] = 0;
        }
        // mark the open sides of the unit
        switch (units[index].typeC) {
            case 0: {
                laneSpeed[index * 6 + units[index].valueA] = 1;
                laneSpeed[index * 6 + GameScreen.wrapIndex(units[index].valueA + 3)] = 1;
                break;
            }
            case 1: {
                laneSpeed[index * 6 + units[index].valueA] = 1;
                laneSpeed[index * 6 + GameScreen.wrapIndex(units[index].valueA + 2)] = 1;
                laneSpeed[index * 6 + GameScreen.wrapIndex(units[index].valueA + 3)] = 1;
                laneSpeed[index * 6 + GameScreen.wrapIndex(units[index].valueA + 5)] = 1;
                break;
            }
            case 2: {
                laneSpeed[index * 6 + units[index].valueA] = 1;
                laneSpeed[index * 6 + GameScreen.wrapIndex(units[index].valueA + 2)] = 1;
                break;
            }
            case 3: {
                laneSpeed[index * 6 + units[index].valueA] = 1;
                break;
            }
            case 4: {
                laneSpeed[index * 6 + units[index].valueA] = 1;
                laneSpeed[index * 6 + GameScreen.wrapIndex(units[index].valueA + 2)] = 1;
                laneSpeed[index * 6 + GameScreen.wrapIndex(units[index].valueA + 4)] = 1;
                break;
            }
            case 7: {
                laneSpeed[index * 6 + units[index].valueA] = 1;
                break;
            }
            case 8: {
                if (!modeFlag && player.x <= 0 && player.y <= 0) {
                    laneSpeed[index * 6 + GameScreen.wrapIndex(units[index].valueA + 3)] = 1;
                    if (gameMode == 7 && !autoFire) {
                        if (units[index].valueE <= 0) {
                            units[index].valueD -= frameDelta;
                            if (units[index].valueD <= 0) {
                                units[index].valueD = player.total;
                                // enabledD is the spawn trigger read below. enabledC is cleared on
                                // every tick that doesn't expire.
                                if (!units[index].enabledC) {
                                    units[index].enabledD = true;
                                    units[index].enabledC = true;
                                }
                                // This is the cooldown after each expiry; with bufferLimit 1048576
                                // it is (4096 - 1024) / 6 = 512.
                                units[index].valueE = (4096 - (bufferLimit >> 10)) / 6;
                                break;
                            }
                            units[index].enabledC = false;
                            break;
                        }
                        units[index].valueE -= frameDelta;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        if (units[index].enabledA) {
            units[index].enabledA = false;
            if (player.ammo == 203) {
                player.ammo = 0;
            }
        }
        // Attacks run only in mode 7, once the board has settled.
        if (gameMode == 7 && player.velX <= 0 && !player.flagG) {
            if (units[index].typeC == 7) {
                units[index].typeD += GameScreen.spreadAttack(index, 0);
                int link = cellLinks[index * 6];
                if (units[index].typeD > 0 && units[link].enabledJ && (GameScreen.nextRandom() & 3) == 0) {
                    GameScreen.emitParticles(index, 9);
                }
            }
            if (units[index].typeC == 3) {
                if (GameScreen.canMoveDir(index, 0)) {
                    units[index].typeD += GameScreen.spreadAttack(index, 0);
                }
                if (GameScreen.canMoveDir(index, 1)) {
                    units[index].typeD += GameScreen.spreadAttack(index, 1);
                }
                if (GameScreen.canMoveDir(index, 5)) {
                    units[index].typeD += GameScreen.spreadAttack(index, 5);
                }
            }
            if (player.flagK && player.flagE) {
                ++player.volume;
                if (player.x <= 0) {
                    player.offsetX = 3000;
                    player.ammo = 204;
                    player.width = 8192;
                }
                GameScreen.vibrate(100);
                player.flagK = false;
                GameScreen.showMessage(4);
                GameScreen.showNotice(2);
            }
            if (!allowRespawn || units[index].typeA < 0) {
                if (units[index].typeC == 8 && units[index].enabledD) {
                    units[index].enabledD = false;
                    GameScreen.spawnUnit(index, 3, false, index);
                }
                if (units[index].typeC == 3 && units[index].enabledD) {
                    if (units[index].valueA == 2) {
                        units[index].enabledD = false;
                        GameScreen.spawnUnit(index, 2, false, index);
                    }
                    if (units[index].valueA == 3) {
                        units[index].enabledD = false;
                        GameScreen.spawnUnit(index, 3, false, index);
                    }
                    if (units[index].valueA == 4) {
                        units[index].enabledD = false;
                        GameScreen.spawnUnit(index, 4, false, index);
                    }
                }
            }
        }
        GameScreen.updateMarkers(index, false);
        if (units[index].valueK < 100) {
            units[index].valueK += frameDelta;
            if (units[index].valueK >= 100) {
                units[index].valueK = 100;
                // The resting frame is rebuilt from the new valueA once the turn animation reaches
                // 100.
                units[index].valueJ = units[index].typeC * 6 * 3;
                units[index].valueJ += units[index].valueA * 3;
            }
        } else {
            units[index].valueK = 100;
        }
    }

    private static void updateMarkers(int index, boolean force) {
        // Locked units past index 4 don't clear bonds.
        if (index > 4 && units[index].enabledB) {
            return;
        }
        for (int i = 0; i < 50; ++i) {
            if (!bonds[i].active) continue;
            boolean hit = false;
            // A bond is cleared when the unit comes within half a cell of it, measured in 1/8192
            // of the screen height. This happens only if an end unit is kind 9, unless force is
            // set.
            if ((units[bonds[i].unitB].typeC == 9 || units[bonds[i].unitA].typeC == 9 || force)
                    && GameScreen.weightedDistance(units[index].valueH - bonds[i].x << 16, units[index].valueI - bonds[i].y << 16) >> 16
                    < ((screenWidth > screenHeight ? 58 : 70) + 2 >> 1 << 13) / screenHeight) {
                hit = true;
            }
            if (!hit) continue;
            GameScreen.emitShotEffect(i, 2);
            bonds[i].active = false;
            if (!bonds[i].alerting) continue;
            GameScreen.raiseAlert();
        }
    }

    /**
     * Board edges close sides: column -2 has no 4 or 5, and column 2 has no 1 or 2. With
     * allowRespawn, only columns up to 0 link, and column 0 has no 1 or 2.
     */
    private static boolean canMoveDir(int index, int dir) {
        if (units[index].typeA > 0 && allowRespawn) {
            return false;
        }
        if (units[index].typeA == 0 && allowRespawn && (dir == 1 || dir == 2)) {
            return false;
        }
        if (units[index].typeA == -2 && (dir == 5 || dir == 4)) {
            return false;
        }
        if (units[index].typeA == 2 && (dir == 2 || dir == 1)) {
            return false;
        }
        if (laneSpeed[index * 6 + dir] != 0) {
            return true;
        }
        return false;
    }

    private static int tryMoveTo(int x, int y, int rotation) {
        player.flagK = false;
        player.volume = 0;
        int cell = x + y * columns;
        // Only cells 0..29 exist. In autoFire mode only the two drop cells accept a move, and
        // locked cells (enabledB) never do.
        if (cell >= 0 && cell < 30) {
            if (autoFire && cell != -1 && cell != dropTimer && cell != dropIndex) {
                return -1;
            }
            if (units[cell].enabledB) {
                return -1;
            }
            if (!units[cell].enabledB) {
                // Units in rows -2 and 3 never turn.
                if (units[cell].typeB != -2 && units[cell].typeB != 3 && !units[cell].enabledB) {
                    // This is taken before valueA changes, so the turn animation starts from the
                    // old rotation's frames.
                    units[cell].valueJ = units[cell].typeC * 6 * 3;
                    units[cell].valueJ += units[cell].valueA * 3;
                    units[cell].valueK = 0;
                    units[cell].valueA -= rotation;
                    // wrapIndex folds only one turn, so rotation must stay within -6..6 for valueA
                    // to land in 0..5.
                    units[cell].valueA = GameScreen.wrapIndex(units[cell].valueA);
                    if (rotation == 1) {
                        units[cell].enabledF = true;
                    } else {
                        units[cell].enabledF = false;
                    }
                }
            }
            if (units[cell].typeC < 5) {
                // These are stored relative to the centre, two columns and two rows in.
                comboMax = x - 2;
                cursorCol2 = y - 2;
            }
            GameScreen.updateMarkers(cell, true);
            return cell;
        }
        return -1;
    }

    private static int getColumn() {
        int width = (GameScreen.getBarUnits() << 13) / screenWidth;
        int offset = (barrelX << 13) / screenWidth;
        int relative = cellX - offset;
        int centered = relative + (width >> 1);
        // shifted by two columns so that values left of the field stay positive
        int shifted = centered + (width << 1);
        if (shifted < 0) {
            return -1;
        }
        // The quotient 0..4 counts from two columns left of barrelX, so a point at barrelX itself
        // gives 2.5 widths and column 2.
        int column = shifted / width;
        if (column > 4) {
            return -1;
        }
        return column;
    }

    private static int getRow(int column) {
        int height = ((screenWidth > screenHeight ? 58 : 70) + 2 << 13) / screenHeight;
        int offset = (barrelTop << 13) / screenHeight;
        int relative = cellY - offset;
        // Even columns sit half a cell lower, matching the offset in drawUnits.
        if ((column & 1) == 0) {
            relative -= height >> 1;
        }
        // Adding one row makes truncation act as floor, so points up to one row above barrelTop
        // map to row 0 and anything higher gives -1.
        int shifted = relative + height;
        if (shifted < 0) {
            return -1;
        }
        int row = shifted / height;
        if (row > 5) {
            return -1;
        }
        return row;
    }

    /**
     * The row depends on the column's parity, so the column is resolved first.
     */
    private static int selectCell(int rotation) {
        int column;
        if ((column = GameScreen.getColumn()) == -1) {
            return -1;
        }
        int row = GameScreen.getRow(column);
        if (row == -1) {
            return -1;
        }
        return GameScreen.tryMoveTo(column, row, rotation);
    }

    private static int spreadAttack(int from, int dir) {
        int target = cellLinks[from * 6 + dir];
        if (target == -1) {
            return 0;
        }
        if (units[target].typeA > 0 && allowRespawn) {
            return 0;
        }
        if (autoFire && target > 4 && target < 25 && !units[target].enabledH) {
            return 0;
        }
        // A link counts only if the target opens back toward the source, on the opposite side dir
        // + 3.
        if (GameScreen.canMoveDir(target, GameScreen.wrapIndex(dir + 3))) {
            if (GameScreen.canMoveDir(target, 0)) {
                GameScreen.spreadAttack(target, 0);
            }
            if (GameScreen.canMoveDir(target, 1)) {
                GameScreen.spreadAttack(target, 1);
            }
            if (GameScreen.canMoveDir(target, 5)) {
                GameScreen.spreadAttack(target, 5);
            }
            // No visited set is kept, so a target reached along several paths has typeD raised
            // each time.
            ++units[target].typeD;
            if (units[target].typeC == 8 || units[target].typeC == 3 || units[target].enabledB) {
                if (!autoFire || dropTimer == -1 && dropIndex == -1) {
                    if (!units[target].enabledB && !units[target].enabledE) {
                        GameScreen.spawnUnit(target, GameScreen.wrapIndex(dir + 3), true, target);
                        units[target].enabledE = true;
                        ++units[target].valueB;
                    } else if ((units[target].typeC == 8 || units[target].typeC == 3) && units[target].valueB < units[target].typeD) {
                        GameScreen.spawnUnit(target, GameScreen.wrapIndex(dir + 3), true, target);
                        ++units[target].valueB;
                    }
                }
                if (autoFire) {
                    // In autoFire mode, a link touching a drop cell ends that drop cell.
                    if (target == dropTimer || from == dropTimer) {
                        dropTimer = -1;
                    }
                    if (target == dropIndex || from == dropIndex) {
                        dropIndex = -1;
                    }
                }
                // Scoring, particles and the popup happen only the first time a target locks.
                if (!units[target].enabledJ) {
                    GameScreen.emitParticles(target, 8);
                    units[target].enabledJ = true;
                    ++player.posX;
                    GameScreen.spawnPopup(units[target].valueH, units[target].valueI, 1);
                }
                units[target].enabledB = true;
                units[from].enabledB = true;
                player.flagE = true;
            }
            // Returns 1 for the direct link only; the recursive results above are discarded.
            return 1;
        }
        return 0;
    }

    /**
     * This folds a value at most one turn outside 0..5, so 5 + 3 = 8 becomes 2. Values below -6 or
     * above 11 stay out of range.
     */
    private static int wrapIndex(int n) {
        if (n < 0) {
            n += 6;
        }
        if (n > 5) {
            n -= 6;
        }
        return n;
    }
}
