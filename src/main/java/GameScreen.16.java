import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All fields and methods are static, so every instance of this canvas shares one game state.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] pixelBuffer;
    private static int imageWidth;
    private static int imageHeight;
    private static boolean imageReady;
    private static byte[] IDAT = "IDAT".getBytes();
    private static short[][] crcTable;
    private static byte[] stream;

    private static int screenW;
    private static int screenH;

    private static int frameCounter;
    private static int frameDelta;
    private static int animTimer;
    private static int tickCount;
    private static int tickLimit;
    private static int tickStep;

    private static byte[] progressFlags;
    private static byte[] buf;

    private static String[] txt = new String[253];

    private static boolean running = false;
    private static boolean showLabel;

    private static Graphics g;

    private static DataOutputStream os;

    private static boolean dangerFlash;
    private static int dangerY;
    private static int sparkY;
    private static int sparkYVel;
    private static int sparkCount;
    private static int pressType;
    private static int itemCount;
    private static int shopCountdown;
    private static boolean paused;
    private static String notifyMsg;
    private static String mainTitle;
    private static String ppUrl;
    private static boolean menuOpen;

    private static short[] sineTable;
    private static int[] nameOffs;
    private static int[] pools;
    private static int[] sizes;
    private static int[] times;
    private static int[] levelThresholds;

    private static int gameMode;
    private static boolean isStarted;

    private static GameState player;

    private static int leftButtonX;
    private static int leftButtonY;
    private static int rightButtonX;
    private static int rightButtonY;

    private static int livesX;
    private static int livesY;
    private static int lifeLostTimer;

    /**
     * The displayed bar percent, 0 to 100, which catches up with the real value.
     */
    private static int shownProgress;
    /**
     * -1 after clearTheme means no theme is loaded.
     */
    private static int themeId;

    private static boolean wideLayout;
    private static boolean hintShown;

    /**
     * cloudX uses 32768 per screen width, and cloudY holds 0..255.
     */
    private static int[] cloudX;
    private static int[] cloudY;
    private static int[] cloudImage;
    private static int[] cloudSpeed;

    private static int mascotReaction;
    private static int mascotTimer;
    private static boolean eyesClosed;
    private static int leftPupilX;
    private static int leftPupilY;
    private static int rightPupilX;
    private static int rightPupilY;
    private static int mascotX;
    private static int mascotY;
    private static int mouthOffset;
    private static int eyeState;
    private static int mouthState;
    /**
     * 13-bit fixed point, where >> 13 gives the bob in pixels.
     */
    private static int mascotBob;
    private static int mascotMood;

    private static ParticleData[] particles;

    /**
     * The mood is picked by priority: rage, then combo above 3, then any combo, then neutral.
     * mascotReaction is set only on the frame the mood changes. The body, mouth, eyes and pupils
     * are then drawn in that order, each over the previous.
     */
    private static void drawMascot() {
        int mood = 1;
        if (player.rageTimer > 0) {
            mood = 4;
            if (mascotMood != 4) {
                mascotReaction = 20;
            }
        } else if (player.comboCount > 3) {
            mood = 3;
            if (mascotMood != 3) {
                mascotReaction = 19;
            }
        } else if (player.comboCount > 0) {
            mood = 2;
            if (mascotMood != 2) {
                mascotReaction = 18;
            }
        }
        mascotMood = mood;
        drawSprite(28, mascotX, mascotY, 3, 0);
        int eyeMode = 1;
        int pupilMode = 3;
        // A running boost overrides the eye, brow and mouth states every frame and switches to the
        // boost pupil sprite.
        if (player.boostTimer > 0) {
            setEyeState(5);
            setBrowState(1);
            setMouthState(2);
            pupilMode = 4;
        }
        // blink
        if (mascotTimer < 150 && eyeState != 3) {
            eyeMode = 2;
            pupilMode = 0;
            if ((nextRandom() & 1) == 0) {
                eyesClosed = true;
            } else {
                eyesClosed = false;
            }
        }
        if (eyesClosed && mascotTimer > 250 && mascotTimer < 400) {
            eyeMode = 2;
            pupilMode = 0;
        }
        switch (mouthState) {
            case 1:
                // Mouth sprites move up as mascotBob grows while the eyes move down. mascotBob is
                // 13-bit fixed point, so >> 13 gives pixels.
                drawSprite(31, mascotX, mascotY + mouthOffset - (mascotBob >> 13), 17, 0);
                break;
            case 2:
                drawSprite(1048, mascotX, mascotY - (mascotBob >> 13), 17, 0);
                drawSprite(1050, mascotX, mascotY - (mascotBob >> 13), 3, 0);
                break;
            case 3:
                drawSprite(1049, mascotX, mascotY - (mascotBob >> 13), 17, 0);
                break;
            default:
                break;
        }
        if (eyeMode == 1) {
            if (eyeState == 3) {
                drawSprite(1046, mascotX - 18, (mascotBob >> 13) + mascotY - 18, 3, 0);
            } else {
                drawSprite(29, mascotX - 18, (mascotBob >> 13) + mascotY - 18, 3, 0);
            }
            if (eyeState == 3) {
                drawSprite(1046, mascotX + 18, (mascotBob >> 13) + mascotY - 18, 3, 4);
            } else {
                drawSprite(29, mascotX + 18, (mascotBob >> 13) + mascotY - 18, 3, 4);
            }
        } else {
            drawSprite(1046, mascotX - 18, (mascotBob >> 13) + mascotY - 18, 3, 0);
            drawSprite(1046, mascotX + 18, (mascotBob >> 13) + mascotY - 18, 3, 4);
        }
        if (pupilMode == 3) {
            if (eyeState != 3) {
                drawSprite(30, mascotX - 18 + (leftPupilX >> 13), (mascotBob >> 13) + mascotY - 18 + (leftPupilY >> 13), 3, 0);
            }
            if (eyeState != 3) {
                drawSprite(30, mascotX + 18 + (rightPupilX >> 13), (mascotBob >> 13) + mascotY - 18 + (rightPupilY >> 13), 3, 0);
                return;
            }
        } else if (pupilMode == 4) {
            if (eyeState != 3) {
                drawSprite(1047, mascotX - 18 + (leftPupilX >> 13), (mascotBob >> 13) + mascotY - 18 + (leftPupilY >> 13), 3, 0);
            }
            drawSprite(1047, mascotX + 18 + (rightPupilX >> 13), (mascotBob >> 13) + mascotY - 18 + (rightPupilY >> 13), 3, 0);
        }
    }

    private static void drawBackground() {
        int backgroundY = screenH / 14;
        // 6042 is a 13-bit fraction of screenW, about 0.74 of the width.
        int backgroundX = 6042;
        int themeImage;
        switch (themeId) {
            case 1:
                themeImage = 1282;
                break;
            case 2:
                themeImage = 1318;
                break;
            case 3:
                themeImage = 1270;
                break;
            case 4:
                themeImage = 1306;
                break;
            case 5:
                themeImage = 1294;
                break;
            default:
                themeImage = 1258;
                break;
        }
        int backgroundImage = themeImage;
        int deferredX = 0;
        int deferredY = 0;
        if (wideLayout) {
            backgroundX = 8000;
            if (backgroundImage == 1258) {
                backgroundY += screenH >> 3;
            } else if (backgroundImage == 1282) {
                backgroundY += screenH >> 1;
            } else {
                backgroundY = screenH - getImageHeight(backgroundImage);
            }
            if (backgroundImage == 1318) {
                // This converts a pixel x into a 13-bit fraction of screenW, which the draw call
                // maps back. For example, screenW 480 in narrow layout gives (240+142)*8192/480 =
                // 6519, and that draws at x 381 after rounding.
                backgroundX = ((screenW - (screenW - 320 >> 1) + 142) << 13) / screenW;
            }
        } else if (backgroundImage == 1318) {
            backgroundX = (((screenW >> 1) + 142) << 13) / screenW;
            backgroundY = screenH - (screenW > screenH ? 322 : 386) - 111;
        } else if (backgroundImage != 1258) {
            backgroundY = screenH - (screenW > screenH ? 322 : 386) - getImageHeight(backgroundImage);
        }
        if (backgroundImage == 1306) {
            // tiled background
            int tileBottom = screenH;
            if (!wideLayout) {
                tileBottom = screenH - (screenW > screenH ? 322 : 386);
            }
            int tileX = 0;
            int tileY = 0;
            // Tiles step 333 by 83 pixels. Rows repeat until one starts at or below tileBottom,
            // which in narrow layout is the board top.
            while (true) {
                drawSprite(backgroundImage, tileX, tileY, 20, 0);
                tileX += 333;
                if (tileX >= screenW) {
                    tileX = 0;
                    tileY += 83;
                    if (tileY >= tileBottom) {
                        break;
                    }
                }
            }
        } else if (themeId != 5 && themeId != 2) {
            drawSprite(backgroundImage, backgroundX * screenW >> 13, backgroundY, 24, 0);
        } else {
            // drawn over the clouds below
            deferredX = backgroundX;
            deferredY = backgroundY;
        }
        // The decor ids are reassigned only when the large-decor id no longer matches the current
        // theme.
        if (cloudImage[3] != getThemeDecorLarge()) {
            cloudImage[0] = getThemeDecorSmall();
            cloudImage[1] = getThemeDecorMedium();
            cloudImage[2] = getThemeDecorMedium();
            cloudImage[3] = getThemeDecorLarge();
        }
        for (int index = 0; index < 4; index++) {
            // cloudX is a fraction of the screen width, with 32768 as one width. For example,
            // 16384 on a 240-wide screen is x 120.
            int cloudScreenX = cloudX[index] * screenW >> 15;
            int cloudScreenY;
            if (wideLayout) {
                if (cloudImage[index] != 1284 && cloudImage[index] != 1272) {
                    // In wide layout cloudY 0..255 spans the whole height. For example, 128 on a
                    // 320-high screen is y 160.
                    cloudScreenY = cloudY[index] * screenH >> 8;
                } else {
                    // The large decor of themes 1 and 3 does not use cloudY. Its y is set half its
                    // image height above the bottom edge, or above the board top in narrow layout.
                    cloudScreenY = screenH - (getImageHeight(cloudImage[index]) >> 1);
                }
            } else if (cloudImage[index] != 1284 && cloudImage[index] != 1272) {
                // In narrow layout cloudY is read in 13-bit steps, so it adds at most about 3% of
                // the height below the quarter line.
                cloudScreenY = screenH / 4 + (cloudY[index] * screenH >> 13);
            } else {
                cloudScreenY = screenH - (screenW > screenH ? 322 : 386) - (getImageHeight(cloudImage[index]) >> 1);
            }
            drawSprite(cloudImage[index], cloudScreenX, cloudScreenY, 3, 0);
            // Clouds keep moving unless the game is both paused and showing the menu.
            if (!paused || !menuOpen) {
                cloudX[index] -= frameDelta * cloudSpeed[index];
                if (cloudX[index] < -32768) {
                    // A cloud that has drifted a full screen width past the left edge re-enters at
                    // 40960, which is 1.25 widths, so it starts off the right side. Its height is
                    // re-rolled in 0..255.
                    cloudX[index] = (8192 << 2) + 8192;
                    cloudY[index] = nextRandom() & 0xff;
                }
            }
        }
        if (themeId == 5 || themeId == 2) {
            drawSprite(backgroundImage, deferredX * screenW >> 13, deferredY, 24, 0);
        }
    }

    private static void drawCornerButtons() {
        int rightIcon = 47;
        if (player.soundMode == 1) {
            rightIcon = 48;
        }
        // The board top is the screen height less 322 in landscape or 386 in portrait. The same
        // expression recurs throughout.
        int boardTop = screenH - (screenW > screenH ? 322 : 386);
        if (wideLayout) {
            // (screenW / 9 << 1) / 4 is about screenW / 18. For example, 480 gives 26, so the
            // button y is 3, clamped to 0 on narrower screens.
            rightButtonX = screenW - (screenW / 9 << 1) / 4;
            if ((rightButtonY = (screenW / 9 << 1) / 4 - 23) < 0) {
                rightButtonY = 0;
            }
        } else {
            rightButtonX = screenW - screenW / 9;
            rightButtonY = boardTop - screenW / 32;
        }
        drawSprite(rightIcon, rightButtonX, rightButtonY, 17, 0);
        int leftIcon = 44;
        if (player.finished) {
            leftIcon = 43;
        } else if (player.comboCount > 0 && !menuOpen) {
            leftIcon = 42;
        }
        // The hint icon replaces the default only when no moves remain, gameMode is not 190 and
        // isStarted is false. The hint text is shown while progressFlags[5] is 0 and the game is
        // not paused.
        if (leftIcon == 44 && player.remainingMoves <= 0 && gameMode != 190 && !isStarted) {
            if (player.hintCount > 0) {
                leftIcon = 46;
            } else {
                leftIcon = 45;
            }
            if (progressFlags[5] == 0 && !paused) {
                StringBuffer buffer = new StringBuffer();
                buffer.append(txt[211]);
                String hint = buffer.toString();
                showHint(hint, 1235, true, false);
                hintShown = true;
            }
        }
        if (wideLayout) {
            leftButtonX = (screenW / 9 << 1) / 4;
            if ((leftButtonY = (screenW / 9 << 1) / 4 - 23) < 0) {
                leftButtonY = 0;
            }
        } else {
            leftButtonX = screenW / 9;
            leftButtonY = boardTop - screenW / 32;
        }
        drawSprite(leftIcon, leftButtonX, leftButtonY, 17, 0);
    }

    private static void drawProgressBar() {
        if (gameMode == 193) {
            return;
        }
        // In narrow layout the panel takes the right half less one and a half margins of
        // screenW/29. In wide layout it starts at x 320.
        int panelWidth = screenW - (screenW >> 1) - screenW / 29 - (screenW / 29 >> 1);
        int panelOffset = 0;
        int panelLeft = screenW >> 1;
        if (wideLayout) {
            panelOffset = screenW / 29;
            panelWidth = screenW - 320 - screenW / 29 - (screenW / 29 >> 1);
            panelLeft = 320;
        }
        drawPanel(panelLeft + panelOffset, 20, panelWidth, 80, 1);
        fillGradientBox(panelLeft + panelOffset, 33, panelWidth - 3, 54, 12982784, 16089600, 16);
        int fontHeight = getFontHeight(7);
        player.barX = panelLeft + screenW / 32 + panelOffset;
        player.barY = 60;
        player.labelX = panelLeft + screenW / 32 + panelOffset;
        // The label offset grows with the room left after nine half rows. For example, portrait
        // rows of 72 take 324 pixels, and on a 640-high screen (640-324) >> 6 adds 4, giving 64.
        player.labelY = 60 + (screenH - (((screenW > screenH ? 58 : 70) + 2) * 9 >> 1) >> 6);
        int overflow;
        // If the bar would start at or above the font height, bar and label both shift down so
        // barY ends at fontHeight + 1. For example, fontHeight 64 gives overflow -4, then -5, and
        // barY becomes 65.
        if ((overflow = player.barY - fontHeight) <= 0) {
            overflow--;
            player.barY -= overflow;
            player.labelY -= overflow;
        }
        int trackY = player.barY - 6;
        g.setColor(12189697);
        g.fillRect(player.barX, trackY, panelWidth - (screenW / 32 << 1), 6);
        int trackWidth = panelWidth - (screenW / 32 << 1) - 2;
        int percent;
        if (gameMode == 184) {
            int previousThreshold = 0;
            // Level 40 always shows a full bar. Below it, levelThresholds is read at level and at
            // level - 1, so it needs entries for levels 0 to 39.
            if (player.level == 40) {
                percent = 100;
            } else {
                int nextThreshold = levelThresholds[player.level];
                if (player.level > 0) {
                    previousThreshold = levelThresholds[player.level - 1];
                }
                if (player.score > nextThreshold) {
                    percent = 100;
                } else {
                    int range;
                    // Equal thresholds would divide by zero, so the range becomes 1 instead.
                    if ((range = nextThreshold - previousThreshold) == 0) {
                        range = 1;
                    }
                    if ((percent = (player.score - previousThreshold) * 100 / range) > 100) {
                        percent = 100;
                    }
                }
            }
        } else if (player.score > player.targetScore) {
            percent = 100;
        } else if (player.targetScore == 0) {
            percent = 100;
        } else if ((percent = player.score * 100 / player.targetScore) > 100) {
            percent = 100;
        }
        // the bar fills up one percent per frame
        if (percent > shownProgress && !menuOpen) {
            shownProgress++;
        }
        // For example, trackWidth 200 at 45 percent fills 90 pixels. The round knob is drawn at
        // the end of the fill.
        int fillWidth = trackWidth * shownProgress / 100;
        g.setColor(16750848);
        g.fillRect(player.barX + 1, trackY + 1, fillWidth, 4);
        g.setColor(16711679);
        g.fillArc(player.barX + 1 + fillWidth, trackY, 6, 6, 0, 360);
    }

    private static void drawLivesRow() {
        if (gameMode == 193) {
            return;
        }
        int rowY = 110;
        int rowX = screenW >> 1;
        if (131 > screenH - (screenW > screenH ? 322 : 386)) {
            rowY = screenH - (screenW > screenH ? 322 : 386) - 21;
        }
        if (player.shownLives > player.lives) {
            player.livesSlide -= frameDelta << 9;
            if (player.livesSlide <= 0) {
                // 172032 is 21 << 13, one 21-pixel heart slot in 13-bit fixed point. At frameDelta
                // << 9 per frame, a full slide takes 336 units of frameDelta.
                player.livesSlide = 172032;
                player.shownLives--;
            }
        } else if (player.shownLives < player.lives) {
            player.livesSlide += frameDelta << 9;
            if (player.livesSlide >= 172032) {
                player.livesSlide = 172032;
                player.shownLives++;
            }
        }
        livesX = rowX;
        livesY = rowY;
        if (lifeLostTimer > 0) {
            lifeLostTimer -= frameDelta;
        }
        int slotOffset;
        if ((player.shownLives & 1) == 0) {
            slotOffset = 0;
        } else {
            slotOffset = -11;
        }
        // hearts alternate right and left of the centre
        for (int index = 0; index < player.shownLives; index++) {
            int baseX = (screenW >> 1) + slotOffset - 10;
            int heartX;
            if (slotOffset >= 0) {
                // livesSlide >> 13 >> 1 is half the slide in pixels, at most 10, because each side
                // of the row moves only half a slot.
                heartX = baseX + (player.livesSlide >> 13 >> 1);
            } else {
                heartX = baseX - (player.livesSlide >> 13 >> 1);
                heartX += 21;
            }
            // While a heart is sliding out, the first heart is not drawn, so the others close up
            // into its place.
            if (index != 0 || player.shownLives <= player.lives) {
                if (lifeLostTimer > 0) {
                    // The bounce height scales with what is left of lifeLostTimer, so it fades as
                    // the timer runs down. index * 50 gives each heart its own phase, and the
                    // table index wraps at 512.
                    int heartY = livesY - (sineValue(sineTable[(index * 50 + frameCounter) % 512]) >> 13) * lifeLostTimer * 5 / 1000;
                    if ((index & lifeLostTimer >> 8) != 0) {
                        drawSprite(38, heartX, heartY, 20, 0);
                    } else if ((index & lifeLostTimer >> 6) != 0 && (index & 1) == 0) {
                        drawSprite(39, heartX, heartY, 20, 0);
                    } else {
                        drawSprite(39, heartX, heartY, 20, 4);
                    }
                } else {
                    int heartY = livesY;
                    if (player.boostTimer > 0) {
                        heartY -= (sineValue(sineTable[(index * 50 + frameCounter) % 512]) >> 13) * player.boostTimer * 5 / 4000;
                    }
                    drawSprite(36, heartX, heartY, 20, 0);
                }
            }
            if (index < player.shownLives) {
                if (slotOffset >= 0) {
                    // The offset alternates around the centre in 21-pixel steps. Starting at 0 it
                    // runs 0, -21, 21, -42, 42. Starting at -11 for an odd count it runs -11, 11,
                    // -32, 32. Either way the row stays centred.
                    slotOffset = -(slotOffset + 21);
                } else {
                    slotOffset = -slotOffset;
                }
            }
        }
    }

    /**
     * Unlike the row, the grid steps shownLives by one per call with no slide, and each call that
     * lowers it spawns a particle burst.
     */
    private static void drawLivesGrid() {
        if (gameMode == 193) {
            return;
        }
        int gridY = (screenH >> 1) + (screenH >> 2);
        int heartX = screenW - (screenW - 320 >> 1) - 73;
        int lifeLost = 0;
        int burstX = 0;
        int burstY = 0;
        if (player.shownLives > player.lives) {
            player.shownLives--;
            lifeLost = 1;
        } else if (player.shownLives < player.lives) {
            player.shownLives++;
        }
        livesX = heartX;
        livesY = gridY;
        if (lifeLostTimer > 0) {
            lifeLostTimer -= frameDelta;
        }
        for (int index = 0; index < 14; index++) {
            // The 14 slots fill from the end, so with 5 lives slots 9 to 13 are drawn.
            if (index >= 14 - player.shownLives) {
                if (lifeLostTimer > 0) {
                    int heartY = livesY - (sineValue(sineTable[(index * 50 + frameCounter) % 512]) >> 13) * lifeLostTimer * 5 / 1000;
                    if ((index & lifeLostTimer >> 8) != 0) {
                        drawSprite(38, heartX, heartY, 20, 0);
                    } else if ((index & lifeLostTimer >> 6) != 0 && (index & 1) == 0) {
                        drawSprite(39, heartX, heartY, 20, 0);
                    } else {
                        drawSprite(39, heartX, heartY, 20, 4);
                    }
                } else {
                    int heartY = livesY;
                    if (player.boostTimer > 0) {
                        heartY -= (sineValue(sineTable[(index * 50 + frameCounter) % 512]) >> 13) * player.boostTimer * 5 / 4000;
                    }
                    drawSprite(36, heartX, heartY, 20, 0);
                }
            }
            // The last empty slot, or slot 0 when all are full, becomes the burst origin. It is
            // stored as 13-bit fractions of screen width and height.
            if (index == 0 || index < 14 - player.shownLives) {
                burstX = (heartX + 10 << 13) / screenW;
                burstY = (livesY + 10 << 13) / screenH;
            }
            heartX += 21;
            // Wide layout wraps after slot 6 into a second row 21 pixels lower. livesY keeps that
            // lower value after the loop.
            if (wideLayout && index == 6) {
                heartX = screenW - (screenW - 320 >> 1) - 73;
                livesY += 21;
                if (index != 6 && index < 14 - player.shownLives) {
                    burstX = (heartX + 10 << 13) / screenW;
                    burstY = (livesY + 10 << 13) / screenH;
                }
            }
        }
        if (lifeLost == 1) {
            // Each of the 7 particles takes the first of the 500 slots whose life is over. When
            // all are alive, that particle is dropped.
            for (int burst = 0; burst < 7; burst++) {
                for (int slot = 0; slot < 500; slot++) {
                    if (particles[slot].life <= 0) {
                        spawnParticle(slot, 7, burstX, burstY);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Landscape and portrait use separate image sets, and ids other than 1 to 5 fall back to the
     * default entry.
     */
    private static int getThemeTopImage() {
        if (screenW > screenH) {
            switch (themeId) {
                case 1:
                    return 1287;
                case 2:
                    return 1323;
                case 3:
                    return 1275;
                case 4:
                    return 1311;
                case 5:
                    return 1299;
                default:
                    return 1263;
            }
        }
        switch (themeId) {
            case 1:
                return 1279;
            case 2:
                return 1315;
            case 3:
                return 1267;
            case 4:
                return 1303;
            case 5:
                return 1291;
            default:
                return 1255;
        }
    }

    private static int getThemeMiddleImage() {
        if (screenW > screenH) {
            switch (themeId) {
                case 1:
                    return 1288;
                case 2:
                    return 1324;
                case 3:
                    return 1276;
                case 4:
                    return 1312;
                case 5:
                    return 1300;
                default:
                    return 1264;
            }
        }
        switch (themeId) {
            case 1:
                return 1280;
            case 2:
                return 1316;
            case 3:
                return 1268;
            case 4:
                return 1304;
            case 5:
                return 1292;
            default:
                return 1256;
        }
    }

    private static int getThemeBottomImage() {
        if (screenW > screenH) {
            switch (themeId) {
                case 1:
                    return 1290;
                case 2:
                    return 1326;
                case 3:
                    return 1278;
                case 4:
                    return 1314;
                case 5:
                    return 1302;
                default:
                    return 1262;
            }
        }
        switch (themeId) {
            case 1:
                return 1283;
            case 2:
                return 1319;
            case 3:
                return 1271;
            case 4:
                return 1307;
            case 5:
                return 1295;
            default:
                return 1262;
        }
    }

    private static int getThemeSideImage() {
        if (screenW > screenH) {
            switch (themeId) {
                case 1:
                    return 1289;
                case 2:
                    return 1325;
                case 3:
                    return 1277;
                case 4:
                    return 1313;
                case 5:
                    return 1301;
                default:
                    return 1265;
            }
        }
        switch (themeId) {
            case 1:
                return 1281;
            case 2:
                return 1317;
            case 3:
                return 1269;
            case 4:
                return 1305;
            case 5:
                return 1293;
            default:
                return 1257;
        }
    }

    private static int getThemeDecorLarge() {
        switch (themeId) {
            case 1:
                return 1284;
            case 2:
                return 1320;
            case 3:
                return 1272;
            case 4:
                return 1308;
            case 5:
                return 1296;
            default:
                return 1261;
        }
    }

    private static int getThemeDecorMedium() {
        switch (themeId) {
            case 1:
                return 1285;
            case 2:
                return 1321;
            case 3:
                return 1273;
            case 4:
                return 1309;
            case 5:
                return 1297;
            default:
                return 1260;
        }
    }

    private static int getThemeDecorSmall() {
        switch (themeId) {
            case 1:
                return 1286;
            case 2:
                return 1322;
            case 3:
                return 1274;
            case 4:
                return 1310;
            case 5:
                return 1298;
            default:
                return 1259;
        }
    }

    private static int getThemeBackgroundColor() {
        switch (themeId) {
            case 1:
                return 29116;
            case 2:
                return 6305811;
            case 3:
                return 16576033;
            case 4:
                return 37445;
            case 5:
                return 43776;
            default:
                return 43776;
        }
    }

    private static int getThemeTextColor() {
        switch (themeId) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return 16777215;
            default:
                return 65280;
        }
    }

    private static int getThemeAccentColor() {
        switch (themeId) {
            case 1:
                return 255;
            case 2:
                return 65535;
            case 3:
                return 65535;
            case 4:
                return 2301728;
            case 5:
                return 65535;
            default:
                return 29629;
        }
    }

    private static int getThemeHighlightColor() {
        switch (themeId) {
            case 1:
                return 65535;
            case 2:
                return 65535;
            case 3:
                return 65535;
            case 4:
                return 29116;
            case 5:
                return 65535;
            default:
                return 60652;
        }
    }

    /**
     * Nothing happens when the id is unchanged. Otherwise the theme is cleared, the new id is
     * stored and its resource set is loaded. Any id other than 1 to 5 loads set 3.
     */
    private static void setTheme(int newThemeId) {
        if (newThemeId == themeId) {
            return;
        }
        clearTheme();
        themeId = newThemeId;
        switch (newThemeId) {
            case 1:
                loadTheme(5);
                return;
            case 2:
                loadTheme(8);
                return;
            case 3:
                loadTheme(4);
                return;
            case 4:
                loadTheme(7);
                return;
            case 5:
                loadTheme(6);
                return;
            default:
                loadTheme(3);
                return;
        }
    }

    /**
     * -1 marks no theme. Every getter falls to its default for it, and setTheme sees it as
     * different from any real id.
     */
    private static void clearTheme() {
        if (themeId == -1) {
            return;
        }
        themeId = -1;
    }

    /**
     * The row size is scaled in 12-bit fixed point: 70 << 12 / 4569 gives 62 in portrait, and 58
     * gives 51 in landscape.
     */
    private static int getIconScale() {
        return ((screenW > screenH ? 58 : 70) << 12) / 4569;
    }

    /**
     * This is the cell size plus 2: 72 in portrait, 60 in landscape.
     */
    private static int getRowHeight() {
        return (screenW > screenH ? 58 : 70) + 2;
    }
}
