import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * All state is static, so every GameScreen instance shares one set of buffers, sounds and timers.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] colorTable;
    private static int frameCounter;
    private static int frameCounter2;

    private static byte[] chunkIhdr = "IHDR".getBytes();
    private static byte[] chunkPlte = "PLTE".getBytes();
    private static byte[] chunkTRNS = "tRNS".getBytes();
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();

    private static short[][] palettes;

    private static boolean headerRead = false;
    private static byte[] readBuffer = new byte[4096];
    private static byte[] frameBuffer = new byte[1277890];
    private static int colorType;
    private static byte[] backBuffer = new byte[1277890];

    private static Image[] images = new Image[1387];
    private static int[] frameTypes = new int[1387];
    private static int frameIndex = 0;
    private static int tickCounter = 0;
    private static byte[] chunkBuffer;
    private static Player currentPlayer;
    private static int speed = 100;
    private static Object[] cacheEntries;
    private static boolean isPaused = false;
    private static int screenWidth;
    private static int screenHeight;
    private static int canvasWidth;
    /**
     * Style 64, 1, 16 is proportional, bold and large, and keys 0, 1 and 2 all get it. smallFont
     * is system, plain and small.
     */
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font bodyFont = Font.getFont(64, 1, 16);
    private static Font bigFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int hoverIndex = -1;
    private static int focusNode = -1;

    // ── Draw Context ──
    private static Graphics graphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;

    // ── Game Loop ──
    private static int frameTick;
    private static int animFrame;
    private static int cursorX4;
    private static int frameDelta;
    private static boolean paused2;
    private static int eventY2;
    private static boolean dirty;

    // ── Timer / Rendering ──
    private static int currentTime;
    private static int comboCount;
    private static int cycleIndexB;
    private static int averageDelta;
    private static int startTime;
    private static int[] dirtyRegions = new int[4];

    private static byte[] mapData;
    private static byte[] attributes;
    private static short[] flags;
    private static int[] frameWork;

    // ── Game State ──
    private static boolean gameActive;
    private static boolean gameOver;
    private static int ammoCount;
    private static String[] stringTable = new String[253];
    private static int eventQueueSize = 0;

    // ── Graphics Ctx 2 ──
    private static Graphics graphics2;
    private static DataOutputStream outputStream;
    private static boolean initDone;
    private static boolean busy2;
    private static boolean dirty2;
    private static boolean needsRedraw;

    // ── Flags ──
    private static boolean hasRage;
    private static boolean autoAim;
    private static boolean firstRun;
    private static boolean hasSave;
    private static boolean hasSelection;
    private static int attackTimer;
    private static int[] selectionSlots = new int[5];
    private static int selectedSlot;
    private static boolean dialogOpen;
    private static int freeNodeCount;
    private static int alpha;
    private static int dragOriginX;
    private static int dragOriginY;
    private static int bgColorIndex;
    private static int borderWidth;

    private static int bulletX;
    private static int bulletY;
    private static int bulletSpeed;
    private static int activeNode;
    private static int collisionMode;
    private static int hitNode;
    private static int effectCount;
    private static int lastTick;
    private static int bestScore;
    private static int cameraX;
    private static int cameraY;

    private static int scrollPos;
    private static int hitTimer;
    private static int camX;
    private static int camY;

    // ── Scene ──
    private static boolean modeFlag;
    private static String caption;
    private static int currentIndex;
    private static boolean centerMessage;
    private static boolean autoFire;
    private static short[] sineTable;
    private static int[] colorG;
    private static int[] colorB;
    private static int shadowBaseX;
    private static int spriteTick;
    private static int spriteCount;

    // ── Behavior ──
    private static boolean allowRespawn;
    private static boolean cheatMode;
    private static int gameMode;
    private static GameState player;

    // ── Visual Effects ──
    private static int fadeStep;
    private static int fadeMax;
    private static int bonusTimer2;
    private static int bonusCount;
    private static int fadeBottomG;
    private static int blinkTick;
    private static int blinkRate;
    private static int comboTimer;
    private static int fadeAccentB;
    private static boolean portrait;
    private static int difficultyTimer;
    private static int lastFlashTime;

    // ════════════════════════════════════════════════════════════
    // Sprite Rendering
    // ════════════════════════════════════════════════════════════
    private static void drawSprite(int frame, int x, int y, int anchor, int transform) {
        // The anchor is resolved to a top-left corner here, using the size after the transform.
        // The image findFrame picks is then drawn with anchor 0.
        int w = getImageWidth(frame);
        int h = getImageHeight(frame);
        // Swap dimensions for the rotated transforms
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int swap = w; w = h; h = swap;
        }
        int dx = x - getAnchorX(anchor, w);
        int dy = y - getAnchorY(anchor, h);
        int frameIdx = findFrame(frame, transform);
        graphics2.drawImage(images[frameIdx], dx, dy, 0);
    }

    // ════════════════════════════════════════════════════════════
    // Media / Audio
    // ════════════════════════════════════════════════════════════
    private static String getMimeType(int type) {
        switch (type) {
            case 1: return "audio/midi";
            case 3: return "audio/x-wav";
            case 4: return "audio/amr";
            case 9: return "audio/mpeg";
            case 15: return "audio/aac";
            case 16: return "audio/mp4";
            default: return null;
        }
    }

    private static void setVolume(int percent) {
        if (!isPaused) initSound();
        // percent is on a 0..64 scale. Multiplying by 100 and shifting right by 6 maps 64 to 100
        // and 32 to 50. The << 8 >> 8 pair sign-extends from bit 23 before the clamp to 0..100.
        int level = percent * 100 >> 6 << 8 >> 8;
        if (level > 100) level = 100;
        else if (level < 0) level = 0;
        speed = level;
        // The level is pushed to both cache slots and to the current Player, so sounds already
        // loaded follow the new setting.
        for (int slot = 0; slot < 2; slot++) {
            if (cacheEntries[slot] instanceof Player) {
                try {
                    ((VolumeControl) ((Player) cacheEntries[slot]).getControl("VolumeControl")).setLevel(speed);
                } catch (Exception ex) {}
            }
        }
        if (currentPlayer instanceof Player) {
            try {
                ((VolumeControl) ((Controllable) currentPlayer).getControl("VolumeControl")).setLevel(speed);
            } catch (Exception ex) {}
        }
    }

    /**
     * This creates an empty two-slot cache and load state chunkBuffer[0] = 0. Setting isPaused to
     * true marks the set-up as done, which setVolume and loadSounds test.
     */
    private static void initSound() {
        chunkBuffer = new byte[1];
        cacheEntries = new Object[2];
        for (int pass = 0; pass < 1; pass++) chunkBuffer[0] = 0;
        isPaused = true;
    }

    private static void loadSounds() {
        if (!isPaused) initSound();
        for (int pass = 0; pass < 1; pass++) {
            // Loading runs only in state 1 and ends in state 2, which stopAllSounds waits for.
            // Later calls do nothing.
            if (chunkBuffer[0] == 1) {
                short first = flags[2724];
                short count = flags[2723];
                openResource("s", frameWork[first + 4]);
                // This frees memory before the per-sound buffers are allocated.
                System.gc();
                // Entries first..first+count-1 are read in order from the stream opened above.
                // Only entries with a non-zero kind consume bytes, frameWork[i + 58] each.
                for (int i = first; i < first + count; i++) {
                    // tick keeps the frame timer running and repaints at most every 100 ms while
                    // sounds load.
                    tick(3, i);
                    byte kindByte;
                    if ((kindByte = attributes[i + 3875]) != 0) {
                        int length = frameWork[i + 58];
                        // cacheEntries has two slots, so flags[i + 2725] must be 0 or 1 for every
                        // sound.
                        short slot = flags[i + 2725];
                        try {
                            byte[] buffer = new byte[length];
                            readFully(0, length, buffer);
                            try {
                                if (kindByte == 0) {
                                    cacheEntries[slot] = null;
                                } else if (kindByte != 3) {
                                    cacheEntries[slot] = buffer;
                                } else {
                                    cacheEntries[slot] = Manager.createPlayer(new ByteArrayInputStream((byte[]) buffer), getMimeType(kindByte));
                                    ((Player) cacheEntries[slot]).prefetch();
                                    try {
                                        ((VolumeControl) ((Player) cacheEntries[slot]).getControl("VolumeControl")).setLevel(speed);
                                    } catch (Exception ex) {}
                                }
                            } catch (Exception ex) {}
                        } catch (Exception ex) {}
                    }
                }
                chunkBuffer[0] = 2;
            }
        }
    }

    private static void playSound(int slot, int offset, int length) {
        byte kindByte = attributes[slot + 3875];
        if (mapData[0] != 0 && kindByte != 0) {
            // Every kind except 3 is dropped while tickCounter is above 200 and animFrame is below
            // frameIndex. Starting a sound sets tickCounter to exactly 200, so the first test then
            // fails. stopSound drops frameIndex to near the minimum, so the second test fails too.
            if (kindByte != 3 && 200 < tickCounter && animFrame < frameIndex) return;
            if (kindByte != 3) {
                frameIndex = Integer.MAX_VALUE;
                tickCounter = 200;
            }
            short cacheSlot = flags[slot + 2725];
            // These are the kinds getMimeType maps. Any other non-zero kind is ignored here.
            if (kindByte == 1 || kindByte == 4 || kindByte == 3 || kindByte == 9 || kindByte == 16 || kindByte == 15) {
                try {
                    // A cached Player (kind 3, built in loadSounds) is rewound and restarted in
                    // place. setLoopCount throws IllegalStateException on a started Player, so
                    // that call is guarded on its own and the restart still happens.
                    if (cacheEntries[cacheSlot] instanceof Player) {
                        try { ((Player) cacheEntries[cacheSlot]).setLoopCount(-1); } catch (Exception ex) {}
                        ((Player) cacheEntries[cacheSlot]).setMediaTime(0L);
                        ((Player) cacheEntries[cacheSlot]).start();
                        return;
                    }
                    // Other kinds stay as raw bytes and get a fresh Player on each play. The
                    // previous currentPlayer is closed first, so only one such Player exists at a
                    // time.
                    if (currentPlayer != null) currentPlayer.close();
                    currentPlayer = Manager.createPlayer(new ByteArrayInputStream((byte[]) cacheEntries[cacheSlot]), getMimeType(kindByte));
                    currentPlayer.realize();
                    // The VolumeControl is fetched only after realize, because an unrealized
                    // Player refuses getControl.
                    try { ((VolumeControl) ((Controllable) currentPlayer).getControl("VolumeControl")).setLevel(speed); } catch (Exception ex) {}
                    currentPlayer.prefetch();
                    currentPlayer.setLoopCount(-1);
                    currentPlayer.setMediaTime(0L);
                    currentPlayer.start();
                } catch (Exception ex) {}
            }
        }
    }

    private static void stopSound(int slot) {
        short cacheSlot = flags[slot + 2725];
        byte kindByte = attributes[slot + 3875];
        // isPaused is the flag initSound sets once cacheEntries exists. Before that there is
        // nothing to stop.
        if (!isPaused) return;
        if (kindByte == 1 || kindByte == 4 || kindByte == 3 || kindByte == 9 || kindByte == 16 || kindByte == 15) {
            if (kindByte != 3) frameIndex = -2147483647;
            try {
                // A cached Player is only stopped, so it can be restarted later. Otherwise the
                // shared currentPlayer is closed, whichever slot started it.
                if (cacheEntries[cacheSlot] instanceof Player) {
                    ((Player) cacheEntries[cacheSlot]).stop();
                } else if (currentPlayer != null) {
                    currentPlayer.close();
                }
            } catch (Exception ex) {}
        }
    }

    private static void stopAllSounds() {
        // This runs only after set-up, and only once loading has reached state 2.
        if (isPaused) {
            for (int pass = 0; pass < 1; pass++) {
                int unused = 0;
                if (chunkBuffer[0] == 2) {
                    short first = flags[2724];
                    short count = flags[2723];
                    for (int i = first; i < first + count; i++) stopSound(i);
                }
            }
        }
    }

    // ════════════════════════════════════════════════════════════
    // Image Utilities
    // ════════════════════════════════════════════════════════════
    private static int getAnchorX(int anchor, int size) {
        // Bit 1 centres horizontally and bit 8 aligns right. Centring wins if both are set. Odd
        // sizes round down, so 31 gives 15.
        if ((anchor & 1) != 0) return size >> 1;
        if ((anchor & 8) != 0) return size;
        return 0;
    }

    private static int getAnchorY(int anchor, int size) {
        // Bit 2 centres vertically and bit 0x20 aligns to the bottom, checked in that order.
        if ((anchor & 2) != 0) return size >> 1;
        if ((anchor & 0x20) != 0) return size;
        return 0;
    }

    // ════════════════════════════════════════════════════════════
    // Text / Font System
    // ════════════════════════════════════════════════════════════
    private static void drawText(int flags1, String text, int x, int y, int anchor) {
        if (text == null) text = "";
        // Keys 3 and above are bitmap fonts drawn through drawString(int, ...), which takes no
        // anchor, so the anchor is applied to x and y here. Lower keys pass the anchor to
        // Graphics.
        if ((flags1 & 0x7f) >= 3) {
            x -= getAnchorX(anchor, getTextWidth(flags1, text));
            y -= getAnchorY(anchor, getFontHeight(flags1));
        }

        Graphics g2 = graphics2;
        int fontIndex = flags1 & 0x7f;
        Graphics target = g2;
        int fontKey = fontIndex & 0x7f;
        // setFont is skipped when the Graphics, frame and key all match the last call. Including
        // frameTick forces one setFont per frame.
        if (graphics != target || focusNode != frameTick || hoverIndex != fontKey) {
            graphics = target;
            focusNode = frameTick;
            hoverIndex = fontKey;
            target.setFont(getFont(fontKey));
        }

        int color = graphics2.getColor();
        graphics2.setColor(0);
        // Bit 0x400 adds a black outline: the text is drawn one pixel left, up, right and down.
        // The colour set on entry is then restored for the main pass.
        if ((flags1 & 0x400) != 0) {
            if ((flags1 & 0x7f) >= 3) drawString(flags1 & 0x7f, text, x - 1, y);
            else graphics2.drawString(text, x - 1, y, anchor);
            if ((flags1 & 0x7f) >= 3) drawString(flags1 & 0x7f, text, x, y - 1);
            else graphics2.drawString(text, x, y - 1, anchor);
            if ((flags1 & 0x7f) >= 3) drawString(flags1 & 0x7f, text, x + 1, y);
            else graphics2.drawString(text, x + 1, y, anchor);
            if ((flags1 & 0x7f) >= 3) drawString(flags1 & 0x7f, text, x, y + 1);
            else graphics2.drawString(text, x, y + 1, anchor);
        }
        graphics2.setColor(color);
        if ((flags1 & 0x7f) >= 3) drawString(flags1 & 0x7f, text, x, y);
        else graphics2.drawString(text, x, y, anchor);
    }

    private static int getTextWidth(int flags1, String text) {
        if ((flags1 & 0x7f) >= 3) {
            String str = text;
            int fontKey = flags1 & 0x7f;
            int total = 0;
            for (int i = 0; i < str.length(); i++) {
                int charW = charWidth(fontKey, str.charAt(i));
                // Bitmap widths come from attributes at this font's base in flags plus charWidth's
                // result. They are signed bytes, so a width above 127 reads as negative.
                total += attributes[0 + (flags[67 + (fontKey - 3)] + charW)];
            }
            return total;
        }
        Font font;
        return (font = getFont(flags1)).stringWidth(text);
    }

    private static Font getFont(int flags1) {
        int key;
        switch (key = flags1 & 0x7f) {
            case 0: return titleFont;
            case 1: return bodyFont;
            case 2: return bigFont;
            case 16: return smallFont;
            default: return null;
        }
    }

    private static int getFontHeight(int flags1) {
        int key;
        if ((key = flags1 & 0x7f) >= 3) {
            // Bitmap font heights are stored one byte per key, starting at attributes[3870] for
            // key 3.
            return attributes[3870 + (key - 3)];
        }
        switch (key) {
            case 0: return titleFont.getHeight();
            case 1: return bodyFont.getHeight();
            case 2: return bigFont.getHeight();
            case 16: return smallFont.getHeight();
            default: return -1;
        }
    }

    // ════════════════════════════════════════════════════════════
    // Clip
    // ════════════════════════════════════════════════════════════
    private static void setClipRect(int x, int y, int w, int h) {
        // The rectangle is stored so applyClip can put it back later.
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        applyClip();
    }

    private static void applyClip() {
        graphics2.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // ════════════════════════════════════════════════════════════
    // Timer / Delta
    // ════════════════════════════════════════════════════════════
    private static void resetTimer() {
        frameTick = 0;
        cycleIndexB = 0;
        frameDelta = 0;
        cursorX4 = 0;
        dirty = false;
        // animFrame restarts at the current time, so the first updateTimer has no backlog to catch
        // up.
        animFrame = (int) System.currentTimeMillis() - startTime;
        for (int i = 0; i < 4; i++) dirtyRegions[i] = 0;
        paused2 = true;
        eventY2 = 0;
    }

    private static void updateTimer() {
        frameTick++;
        comboCount = animFrame;
        // Times are int milliseconds since startTime. The subtraction wraps consistently, so
        // deltas stay correct while elapsed time fits in 31 bits.
        int delta = (currentTime = (int) System.currentTimeMillis() - startTime) - comboCount;
        for (int i = 0; i < 3; i++) dirtyRegions[i] = dirtyRegions[i + 1];
        dirtyRegions[3] = currentTime;
        if (cycleIndexB < 4) cycleIndexB++;
        // dirtyRegions keeps the last four currentTime samples, oldest first, and cycleIndexB
        // counts how many are filled, up to 4. The average spans only the filled ones: samples
        // 1000, 1033, 1066 and 1100 give (1100 - 1000) / 3 = 33.
        if (cycleIndexB > 1) averageDelta = (currentTime - dirtyRegions[4 - cycleIndexB]) / (cycleIndexB - 1);
        else averageDelta = 0;
        frameDelta = animFrame;
        // animFrame first advances by averageDelta, then by a quarter of its remaining gap to
        // currentTime. Java evaluates the left operand first, so the gap uses the already advanced
        // value. Example: animFrame 1060, averageDelta 33 and currentTime 1100 give 1093 + (7 >>
        // 2) = 1094, so frameDelta is 34.
        frameDelta = (animFrame = (animFrame += averageDelta) + (currentTime - animFrame >> 2)) - frameDelta;
        // A jump of more than a second against the previous animFrame, in either direction, counts
        // as a 10 ms step. animFrame itself has already moved by then.
        if (delta < -1000 || delta > 1000) frameDelta = 10;
        if (frameDelta < 0) frameDelta = 0;
        if (busy2) cursorX4 += frameDelta;
        // paused2 flips every 300 ms of animFrame and gives a blink phase. resetTimer starts it as
        // true.
        if (animFrame - eventY2 > 300) {
            paused2 = !paused2;
            eventY2 = animFrame;
        }
    }

    // ════════════════════════════════════════════════════════════
    // Save Options
    // ════════════════════════════════════════════════════════════
    private static void loadOptions() {
        // Passes mapData to saveRecord under the name "ropt".
        saveRecord("ropt", mapData);
    }

    // ════════════════════════════════════════════════════════════
    // Size Change
    // ════════════════════════════════════════════════════════════
    private static void setSize(int width, int height) {
        canvasWidth = width;
        screenWidth = width;
        screenHeight = height;
        needsRedraw = true;
        // This is effectively initDone && busy2: the game resets only on a resize while busy2 is
        // set.
        if (initDone && (busy2 || !initDone)) resetGame();

        if (gameMode == 7) {
            for (int i = 5; i < 25; i++) updateMarkers(i, true);
        }

        // portrait holds when the width exceeds the height. renderFrame then uses the 320-pixel
        // side column.
        portrait = screenWidth > screenHeight;
        if (modeFlag) {
            String caption1 = caption;
            int index1 = currentIndex;
            boolean center1 = centerMessage;
            int i = index1;
            String text = caption1;
            // The open message is shown again with its stored caption, index and centring, so its
            // layout follows the new size.
            showMessageFull(caption1, i, center1, false);
        }

        // The camera is saved around renderPage and tryEnterStep. camX is restored before
        // tryEnterStep runs, camY only after.
        int savedX = camX;
        int savedY = camY;
        if (!busy2) renderPage(true);
        camX = savedX;
        if (hasSave) {
            hasSave = false;
            tryEnterStep(attackTimer);
        }
        camY = savedY;
    }

    // ════════════════════════════════════════════════════════════
    // PAINT
    // ════════════════════════════════════════════════════════════
    private static void renderFrame() {
        if (needsRedraw) setClipRect(0, 0, screenWidth, screenHeight);

        if (dirty2) {
            if (gameOver) {
                String label = stringTable[19];
                // One to three dots, cycling with ammoCount on each draw.
                for (int i = 0; i < 1 + ammoCount % 3; i++) label = new StringBuffer().append(label).append(".").toString();
                ammoCount++;
                int textW;
                // The box width is the width of the label with three dots plus a quarter, so it
                // stays fixed as the dots cycle: 80 gives 100. The height is two lines of
                // titleFont.
                int i = (textW = getTextWidth(0, new StringBuffer().append(stringTable[19]).append("...").toString())) + (textW >> 2);
                int height = titleFont.getHeight();
                int boxY = (screenHeight >> 1) - (height >> 1) - height;
                graphics2.setColor(0);
                graphics2.fillRect((screenWidth >> 1) - (i >> 1) - 1, boxY + 2, i, height << 1);
                graphics2.setColor(7829367);
                graphics2.fillRect((screenWidth >> 1) - (i >> 1), boxY, i, height << 1);
                graphics2.setColor(16777215);
                graphics2.drawRect((screenWidth >> 1) - (i >> 1), boxY, i, height << 1);
                drawText(0, label, (screenWidth >> 1) - (getTextWidth(0, new StringBuffer().append(stringTable[19]).append("...").toString()) >> 1), screenHeight >> 1, 36);
                // The overlay draws once per gameOver. The next frame with dirty2 set draws the
                // loading screen.
                gameOver = false;
            } else {
                drawLoadingScreen();
            }
            return;
        }

        if (!busy2) {
            dialogOpen = false;
            setClipRect(0, 0, screenWidth, screenHeight);
            if (hasSave) {
                paintScreen(hasSelection && selectedSlot >= 0 ? selectionSlots[selectedSlot] : 0);
                return;
            }
            if (!firstRun) {
                hasRage = true;
                paintScreen(hasSelection && selectedSlot >= 0 ? selectionSlots[selectedSlot] : 0);
                return;
            }

            int radius = screenWidth >> 5;
            fillGradientRect(0, 0, screenWidth, screenHeight, 29629, 65535, 64);
            updateSpinners();

            // Each counter maps to y with 8192 as the full screen height. Counters grow by 2 *
            // frameDelta, so a sprite crosses in about 4 s. absValue keeps the sine index
            // non-negative, since % keeps the sign in Java.
            int yA = shadowBaseX * screenHeight >> 13;
            drawSprite(83, (screenWidth >> 1) + (sineTable[absValue(yA * 3) % 512] * radius >> 14), yA, 3, 0);
            shadowBaseX += frameDelta << 1;
            if (yA > screenHeight + 200) autoAim = true;

            int yB = spriteTick * screenHeight >> 13;
            drawSprite(84, (screenWidth >> 1) + (sineTable[absValue(yB * 3) % 512] * radius >> 14), yB, 3, 0);
            spriteTick += frameDelta << 1;

            int yC = spriteCount * screenHeight >> 13;
            drawSprite(85, (screenWidth >> 1) + (sineTable[absValue(yC * 3) % 512] * radius >> 14), yC, 3, 0);
            spriteCount += frameDelta << 1;

            paintScene();
            return;
        }

        int splitY;
        // The play area is 322 pixels tall when the width exceeds the height, otherwise 386.
        // splitY is its top and lowerY sits a third of the way down.
        int lowerY = (splitY = screenHeight - (screenWidth > screenHeight ? 322 : 386)) + (screenWidth > screenHeight ? 322 : 386) / 3;
        // The shift binds after the addition: (58 + 2) << 1 = 120, or 144.
        int bottomH = (screenWidth > screenHeight ? 58 : 70) + 2 << 1;

        if (portrait)
            fillGradientRect(320, 0, screenWidth - 320, screenHeight, getColorA(), getMaskA(), 32);
        else
            fillGradientRect(0, 0, screenWidth, splitY, getColorA(), getMaskA(), 32);

        drawScrollingIcons();

        // ── Player color lerp ──
        int tgtA, tgtB, tgtC;
        tgtA = 0;
        tgtB = 0;
        tgtC = 64509;
        // The first matching state wins, in this order: low health, freeze, fire, poison, then
        // magic or charge.
        if (player.health <= 3) {
            if (difficultyTimer <= 0 && player.health != 0) showMessage(6);
            tgtA = 0; tgtB = 0xFF0000; tgtC = 0xFF0000;
        } else if (player.freezeTimer > 0) {
            tgtA = 0; tgtB = 0x40ABFF; tgtC = 0xE00BFF;
        } else if (player.fireTimer > 0) {
            tgtA = 0xFF6E02; tgtB = 0xFFFF00; tgtC = 0xFF6E02;
        } else if (player.poisonTimer > 0) {
            tgtA = 0xFF00; tgtB = 0; tgtC = 0;
        } else if (player.magicTimer > 0 || player.chargeTimer > 0) {
            tgtA = 0; tgtB = 0xFF00F6; tgtC = 0xFF00F6;
        }

        int aR = tgtA >> 16 & 255, aG = tgtA >> 8 & 255, aBl = tgtA & 255;
        int bR = tgtB >> 16 & 255, bG = tgtB >> 8 & 255, bB = tgtB & 255;
        int cR = tgtC >> 16 & 255, cG = tgtC >> 8 & 255, cB = tgtC & 255;

        // Each channel is stored times 1024 and moves a sixteenth of the way to its target per
        // frame, so the fade is frame-based. Integer division stops it once the gap is under 16,
        // so a channel rising to 255 can settle at 254.
        fadeStep += ((aR << 10) - fadeStep) / 16;
        fadeMax += ((aG << 10) - fadeMax) / 16;
        bonusTimer2 += ((aBl << 10) - bonusTimer2) / 16;
        bonusCount += ((bR << 10) - bonusCount) / 16;
        fadeBottomG += ((bG << 10) - fadeBottomG) / 16;
        blinkTick += ((bB << 10) - blinkTick) / 16;
        blinkRate += ((cR << 10) - blinkRate) / 16;
        comboTimer += ((cG << 10) - comboTimer) / 16;
        fadeAccentB += ((cB << 10) - fadeAccentB) / 16;

        int topRgb = (fadeStep >> 10) << 16 | (fadeMax >> 10) << 8 | bonusTimer2 >> 10;
        int midRgb = (bonusCount >> 10) << 16 | (fadeBottomG >> 10) << 8 | blinkTick >> 10;
        int botRgb = (blinkRate >> 10) << 16 | (comboTimer >> 10) << 8 | fadeAccentB >> 10;

        if (portrait) {
            graphics2.setColor(getPanelColor());
            graphics2.fillRect(0, 0, 320, screenHeight);
            int panelX;
            int panelW;
            // With allowRespawn the panel is narrower: half-width 110 or 131 instead of 160 or
            // 192. The wide case is clamped to the 320-pixel column.
            if (allowRespawn) {
                panelX = (160 - (screenWidth > screenHeight ? 110 : 131));
                panelW = (screenWidth > screenHeight ? 110 : 131) << 1;
            } else {
                panelX = (160 - (screenWidth > screenHeight ? 160 : 192));
                panelW = (screenWidth > screenHeight ? 160 : 192) << 1;
                if (panelX + panelW > 320) panelW = 320 - panelX;
            }
            int totalH = screenHeight,
                    fullY = totalH - (screenHeight - (screenWidth > screenHeight ? 322 : 386) + (screenWidth > screenHeight ? 38 : 47) - ((screenHeight >> 1) - (((screenWidth > screenHeight ? 58 : 70) + 2) * 9 >> 2))),
                    baseY = (fullY - (screenWidth > screenHeight ? 322 : 386)),
                    midY = baseY + (screenWidth > screenHeight ? 322 : 386) / 3;
            fillGradientRect(panelX, baseY, panelW, (screenWidth > screenHeight ? 322 : 386) / 3, topRgb, midRgb, 32);
            fillGradientRect(panelX, midY, panelW, fullY - bottomH - midY, midRgb, botRgb, 32);
            fillGradientRect(panelX, fullY - bottomH, panelW, bottomH, botRgb, 0, 32);

        } else {
            fillGradientRect(0, splitY, screenWidth, (screenWidth > screenHeight ? 322 : 386) / 3, topRgb, midRgb, 32);
            fillGradientRect(0, lowerY, screenWidth, screenHeight - bottomH - lowerY, midRgb, botRgb, 32);
            fillGradientRect(0, screenHeight - bottomH, screenWidth, bottomH, botRgb, 0, 32);

            int sideX = screenWidth >> 1;
            int sideW;
            if (allowRespawn) {
                sideW = sideX - (screenWidth > screenHeight ? 110 : 131);
            } else {
                sideW = sideX - (screenWidth > screenHeight ? 160 : 192);
            }
            graphics2.setColor(getPanelColor());
            graphics2.fillRect(0, splitY, sideW, screenHeight - splitY);
            graphics2.fillRect(screenWidth - sideW - 1, splitY, sideW + 1, screenHeight - splitY);
        }

        drawBottomPanel();
        if (portrait) drawBackground();
        else drawSideBorders();
        drawPillars();
        drawHudIcons();
        drawHealthBar();
        if (portrait) drawRowCells();
        else drawStackedCells();
        drawUnits();

        if (!modeFlag) {
            drawCursor();
            drawSprites();
            renderShots();
        }

        drawBottomButtons();

        // Any active status timer draws the bar with false. Otherwise the bar appears only while
        // energy is above -8192.
        if (player.stunTimer > 0 || player.chargeTimer > 0 || player.fireTimer > 0 || player.poisonTimer > 0 || player.freezeTimer > 0 || player.slowTimer > 0)
            drawEnergyBar(130, false);
        else if (player.energy > -8192)
            drawEnergyBar(130, true);

        drawStatus();

        if (!modeFlag || cheatMode) drawNeutralSprites();
        if (cheatMode) {
            if (modeFlag) drawHud();
            drawHud2();
            paintScene();
        }

        if (!modeFlag) drawPopups();
        if (autoFire && !modeFlag) drawPauseButton();
        // needsRedraw is cleared last, so the full-screen clip at the top applies only after a
        // resize or tick sets it again.
        needsRedraw = false;
    }

    private static void tick(int unusedA, int unusedB) {
        // Nothing runs until gameActive is set. Both arguments are ignored.
        if (!gameActive) return;
        updateTimer();
        // If animFrame went backwards, lastFlashTime is pulled behind it so the 100 ms test still
        // fires.
        if (lastFlashTime > animFrame) lastFlashTime = animFrame - 1000;
        if (animFrame - lastFlashTime > 100) {
            waitForPaint();
            lastFlashTime = animFrame;
        }
        needsRedraw = true;
    }
}
