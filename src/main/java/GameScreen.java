import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    /**
     * CRC-32 lookup table, built on first use by updateCrc.
     */
    private static int[] crcValues;
    /**
     * Running CRC register, reset for each chunk by writeChunk.
     */
    private static int crc;
    private static int bufferOffset;
    private static int pngLength;
    private static boolean paused;
    private static byte[] IHDR = "IHDR".getBytes();
    private static byte[] PLTE = "PLTE".getBytes();
    private static byte[] TRNS = "tRNS".getBytes();
    private static byte[] IEND = "IEND".getBytes();
    private static byte[] IDAT = "IDAT".getBytes();
    private static short[][] colourTypes;
    private static boolean headerRead = false;
    /**
     * Staging area for one chunk's data, since writeChunk always reads from here. Its 4096 bytes
     * bound the stored block sizes chosen in encodePng.
     */
    private static byte[] inBuffer = new byte[4096];
    /**
     * The encoded PNG grows from index 0 while a frame's raw pixels sit at the tail. One array can
     * serve both as long as the output stays behind the pixels not yet read.
     */
    private static byte[] inBuffer2 = new byte[1277890];
    /**
     * 255 means RGBA pixels; any other value selects a palette in colourTypes.
     */
    private static int colourType;
    private static boolean isMenuOpen;
    /**
     * Width (bufferSize) and height (length) in pixels of the frame being built, read by encodePng
     * and the copy routines.
     */
    private static int bufferSize;
    private static int length;
    /**
     * This keeps an untouched copy of a frame's pixels. Mirrored and transposed variants are
     * written back into inBuffer2 from here, because such a copy cannot be done in place without
     * overwriting pixels still to be read.
     */
    private static byte[] inBuffer3 = new byte[1277890];
    /**
     * Start of the source pixels inside inBuffer2.
     */
    private static int bitPos;
    /**
     * images and length2 are indexed in parallel. length2 holds the variant codes that findFrame
     * scans, with 15 ending a frame's list.
     */
    private static Image[] images = new Image[1387];
    private static int[] length2 = new int[1387];
    private static int pixelStart;
    private static int frameCounter = 0;
    private static int tickCounter = 0;
    private static byte[] soundData;
    private static Player player;
    private static int volume = 100;
    private static Object[] resources;
    private static boolean soundEnabled = false;
    private static int canvasWidth;
    private static int screenHeight;
    private static int screenMode;
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font menuFont = Font.getFont(64, 1, 16);
    private static Font textFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int pressedKey = -1;
    private static int releasedKey = -1;
    private static Graphics graphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static boolean repaintNeeded;
    private static int keyState;
    private static boolean keyHeld;
    private static int cameraX;
    private static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int cameraSpeed;
    private static int[] directionKeys = new int[4];
    private static byte[] mapData;
    private static byte[] collisionData;
    private static short[] frameOffsets;
    private static int[] frameInfo;
    private static boolean loading;
    private static boolean loaded;
    private static byte gameMode;
    private static boolean gameOver;
    private static int loadStep;
    private static int loadTotal;
    private static int loadProgress;
    private static int menuIndex;
    private static int menuCount;
    private static boolean menuActive;
    private static DataInputStream dataStream;
    private static String[] texts = new String[253];
    private static boolean textsLoaded = false;
    private static boolean textVisible;
    private static int[] settings = new int[20];
    private static boolean[] unlockedItems = new boolean[132];
    private static boolean[] settingFlags = new boolean[20];
    private static int settingCount = 0;
    private static boolean settingsChanged;
    private static Graphics graphics2;
    private static boolean hasSaveData = false;
    private static boolean saving;
    private static ByteArrayOutputStream saveBytesOut;
    private static DataOutputStream saveDataOut;
    private static ByteArrayInputStream saveBytesIn;
    private static DataInputStream saveDataIn;
    private static boolean saveRequested;
    private static boolean loadRequested;
    private static boolean resetRequested;
    public static boolean running;
    private static boolean started;
    private static boolean hidden;
    private static MainMidlet midlet;
    public static Thread thread;
    private static GameScreen instance;
    private static int sleepTime;
    private static Object lock = new Object();
    private static boolean keyUpPressed;
    private static boolean keyDownPressed;
    private static boolean keyLeftPressed;
    private static boolean keyRightPressed;
    private static boolean keyFirePressed;
    private static boolean softLeftPressed;
    private static boolean softRightPressed;
    private static int lastKey;
    private static String message;
    private static int[] scores = new int[5];
    private static int[] scoreLevels = new int[5];
    private static int[] stats = new int[9];
    private static int level;
    private static int stage;
    private static int lives;
    private static int score;
    private static int bonus;
    private static int timeLeft;
    private static int timeLimit;
    private static int combo;
    private static int highScore;
    private static String levelName;
    private static boolean levelStarted;
    private static boolean levelComplete;
    private static int mapWidth;
    private static int mapHeight;
    private static boolean mapLoaded;
    private static Actor[] actors;
    private static int actorCount;
    private static int[] actorOrder;
    private static int visibleActorCount;
    private static int[] visibleActors;
    private static int playerIndex;
    private static int playerX;
    private static int playerY;
    private static int playerSpeedX;
    private static int playerSpeedY;
    private static int playerDirection;
    private static int playerState;
    private static int playerFrame;
    private static int playerTimer;
    private static int playerHealth;
    private static int playerMaxHealth;
    private static int playerWeapon;
    private static int playerAmmo;
    private static int playerTarget;
    private static int playerFlags;
    private static Item[] items;
    private static int itemCount;
    private static int itemIndex;
    private static int itemX;
    private static int itemY;
    private static int itemType;
    private static int itemTimer;
    private static int itemValue;
    private static int[] itemCounts;
    private static String[] itemNames;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuScroll;
    private static int menuSelection;
    private static int menuItemCount;
    private static int menuTimer;
    private static int menuState;
    private static int menuTarget;
    private static boolean menuChanged;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static boolean dialogVisible;
    private static String dialogText;
    private static short[] mapTiles = new short[1800];
    private static short[] mapObjects = new short[300];
    private static short[] mapTriggers = new short[80];
    private static int scrollX;
    private static int scrollY;
    private static int scrollMaxX;
    private static int scrollMaxY;
    private static int tileColumns;
    private static int tileRows;
    private static int firstColumn;
    private static int firstRow;
    private static int lastColumn;
    private static int lastRow;
    private static int tileWidth;
    private static int tileHeight;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static int mapTimer;
    private static String statusText;
    private static boolean statusVisible;
    private static int animationFrame;
    private static int animationTimer;
    private static int animationSpeed;
    private static int animationCount;
    private static int effectX;
    private static int effectY;
    private static int effectFrame;
    private static int effectTimer;
    private static int effectType;
    private static int shakeTimer;
    private static int shakeX;
    private static int shakeY;
    private static int fadeLevel;
    private static int fadeStep;
    private static int fadeTarget;
    private static boolean fading;
    private static boolean suspended = false;
    private static Command command;
    private static Random random;
    private static String inputText;
    private static int inputLength;
    private static boolean inputActive;
    private static boolean inputDone;
    private static boolean inputCancelled;
    private static String titleText;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textLineHeight;
    private static int textLines;
    private static int textScroll;
    private static int textTimer;
    private static boolean textFinished;
    private static int enemyCount;
    private static int enemyIndex;
    private static int enemyX;
    private static int enemyY;
    private static int enemyType;
    private static int enemyState;
    private static int enemyTimer;
    private static int enemyHealth;
    private static int bossX;
    private static int bossY;
    private static int bossState;
    private static int bossTimer;
    private static int bossHealth;
    private static int bossPhase;
    private static int bulletCount;
    private static int bulletIndex;
    private static int bulletX;
    private static int bulletY;
    private static int bulletSpeed;
    private static int bulletTimer;
    private static int spawnTimer;
    private static int spawnCount;
    private static String speakerName;
    private static String speechText;
    private static boolean speechVisible;
    private static byte speechSide;
    private static int[] questStates;
    private static int[] questValues;
    private static String questText;
    private static int questIndex;
    private static int questCount;
    private static int questTimer;
    private static int questReward;
    private static int[] shopPrices;
    private static boolean shopOpen;
    private static int money;
    private static boolean moneyChanged;
    private static short[] pathNodes;
    private static boolean pathFound;
    private static int[] pathX;
    private static int[] pathY;
    private static int[] pathCost;
    private static int[] pathParent;
    private static int pathLength;
    private static int pathStart;
    private static int pathEnd;
    private static int[] openList;
    private static int[] closedList;
    private static boolean[] visitedNodes;
    private static int[] nodeDistances;
    private static int nodeCount;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean musicOn;
    private static boolean hintsOn;
    private static boolean tutorialOn;
    private static short randomSeed;
    private static int musicIndex;
    private static int musicTimer;
    private static boolean musicPlaying;
    private static boolean musicLoaded;
    private static int soundIndex;
    private static boolean soundPlaying;
    private static World world;
    private static int worldX;
    private static int worldY;
    private static int worldWidth;
    private static int worldHeight;
    private static int worldState;
    private static int worldTimer;
    private static int worldLevel;
    private static int worldIndex;
    private static int regionX;
    private static int regionY;
    private static int regionWidth;
    private static int regionHeight;
    private static int regionIndex;
    private static int regionCount;
    private static int regionState;
    private static int regionTimer;
    private static boolean worldLoaded;
    private static boolean worldChanged;
    private static int battleState;
    private static int battleTimer;
    private static int battleTurn;
    private static int battleRound;
    private static int attackerIndex;
    private static int defenderIndex;
    private static int attackValue;
    private static int defenceValue;
    private static int damageValue;
    private static int damageX;
    private static int damageY;
    private static int damageTimer;
    private static int hitCount;
    private static int missCount;
    private static int critCount;
    private static int rewardGold;
    private static int rewardExp;
    private static int experience;
    private static int nextLevelExp;
    private static int playerLevel;
    private static int skillPoints;
    private static int skillIndex;
    private static boolean battleActive;
    private static boolean battleWon;
    private static int[] partyMembers;
    private static int[] partyHealth;
    private static int[] partyAttack;
    private static int[] partyDefence;
    private static int partySize;
    private static int partyLeader;
    private static boolean partyChanged;
    private static int cursorX;
    private static int cursorY;
    private static int cursorTimer;
    private static int selectionX;
    private static int selectionY;
    private static int selectionWidth;
    private static int selectionHeight;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int popupTimer;
    private static int popupState;
    private static int popupIndex;
    private static Effect[] effects;
    private static int[] effectTypes;
    private static int[] effectTimers;
    private static int[] effectFrames;
    private static int effectCount;
    private static int effectIndex;
    private static int effectLimit;
    private static int[] particleData;
    private static boolean effectsEnabled;
    private static boolean particlesEnabled;
    private static int particleCount;
    private static Marker[] markers;
    private static Trigger[] triggers;
    private static Projectile[] projectiles;
    private static int markerCount;
    private static int triggerCount;
    private static boolean triggersActive;
    private static int projectileCount;

    /**
     * This is CRC-32 with the reflected polynomial 0xEDB88320, the one PNG uses, and the table is
     * built on the first call. The sign-extended byte does no harm because only the low 8 bits of
     * crc ^ data[n] index the table.
     */
    private static void updateCrc(byte[] data, int len) { if (crcValues == null) { crcValues = new int[256]; for (int n = 0; n < 256; n++) { int c = n; for (int k = 0; k < 8; k++) { if ((c & 1) != 0) { c = (int) (0xedb88320L ^ (c >>> 1)); } else { c >>>= 1; } } crcValues[n] = c; } } for (int n = 0; n < len; n++) { crc = crcValues[(crc ^ data[n]) & 0xff] ^ (crc >>> 8); } }
    /**
     * Writes a big-endian int into inBuffer[i..i+3], the staging area for chunk data.
     */
    private static void putInt(int i, int v) { inBuffer[i] = (byte) (v >> 24); inBuffer[i + 1] = (byte) (v >>> 16); inBuffer[i + 2] = (byte) (v >>> 8); inBuffer[i + 3] = (byte) v; }
    /**
     * Output goes to inBuffer2 at bufferOffset, which advances with each byte.
     */
    private static void appendBytes(byte[] data, int length) { for (int i = 0; i < length; i++) { inBuffer2[bufferOffset++] = data[i]; } }
    private static void appendInt(int value) { inBuffer2[bufferOffset++] = (byte) (value >> 24); inBuffer2[bufferOffset++] = (byte) (value >>> 16); inBuffer2[bufferOffset++] = (byte) (value >>> 8); inBuffer2[bufferOffset++] = (byte) value; }
    /**
     * Appends one PNG chunk: a big-endian length, the 4-byte type, length bytes of data taken from
     * inBuffer, then the CRC-32 over type and data only. Callers must stage the data in inBuffer
     * first. The register starts at all ones and is inverted on output.
     */
    private static void writeChunk(byte[] data, int length) {
        crc = -1;
        appendInt(length);
        appendBytes(data, 4);
        appendBytes(inBuffer, length);
        updateCrc(data, 4);
        updateCrc(inBuffer, length);
        appendInt(~crc);
    }

    // Builds a PNG file at the start of inBuffer2 from the raw pixels at the given offset,
    // using stored (uncompressed) deflate blocks; returns the offset after the pixels read.
    private static int encodePng(int offset) {
        bufferOffset = 0;
        byte[] signature = {-119, 80, 78, 71, 13, 10, 26, 10};
        appendBytes(signature, 8);

        // copyRotated sets isMenuOpen for a transposed copy, so the stored width and height swap
        // here.
        int width = isMenuOpen ? length : bufferSize;
        int height = isMenuOpen ? bufferSize : length;
        int paletteIndex = colourType;
        putInt(0, width);
        putInt(4, height);
        // Bit depth is 8. The compression, filter and interlace bytes that follow are all 0.
        inBuffer[8] = 8;
        // paused marks 4-byte RGBA pixels (PNG colour type 6) as opposed to 1-byte palette indices
        // (type 3). The copy routines read it too, so it must be set here before they run.
        paused = paletteIndex == 255;
        if (paused) {
            inBuffer[9] = 6;
        } else {
            inBuffer[9] = 3;
        }
        inBuffer[10] = 0;
        inBuffer[11] = 0;
        inBuffer[12] = 0;
        writeChunk(IHDR, 13);

        if (paletteIndex != 255) {
            // Palette entries are stored as RGB565
            for (int i = 1; i < colourTypes[paletteIndex].length; i++) {
                int color = colourTypes[paletteIndex][i];
                int r = (color >> 11) & 0x1f;
                // Each channel is widened to 8 bits by repeating its top bits in the low ones, so
                // full scale stays full. r 31 gives 248 + 7 = 255 and r 16 gives 128 + 4 = 132; g
                // 63 gives 252 + 3 = 255.
                inBuffer[i * 3] = (byte) ((r << 3) + (r >> 2));
                int g = (color >> 5) & 0x3f;
                inBuffer[i * 3 + 1] = (byte) ((g << 2) + (g >> 4));
                int b = color & 0x1f;
                inBuffer[i * 3 + 2] = (byte) ((b << 3) + (b >> 2));
            }
            writeChunk(PLTE, colourTypes[paletteIndex].length * 3 + 3);
            // tRNS carries one byte, inBuffer[0], which still holds the top byte of the width from
            // IHDR. That byte is 0 for any width below 2^24, so palette index 0 is fully
            // transparent and all other indices stay opaque.
            writeChunk(TRNS, 1);
        }

        // This is the pixels' offset relative to bitPos, which the copy routines use as their
        // source start.
        pixelStart = offset - bitPos;
        // This is the zlib header. 0x78DA is a multiple of 31, as its check bits require. The
        // stream goes out in several IDAT chunks, which PNG joins in order.
        inBuffer[0] = 0x78;
        inBuffer[1] = (byte) 0xda;
        writeChunk(IDAT, 2);

        // Adler-32 sums
        int s1 = 1;
        int s2 = 0;

        // There is one unit per pixel plus one filter byte per row. A 10×2 image gives 22 units;
        // in RGBA mode that is 2 × (1 + 40) = 82 bytes.
        int n = (width + 1) * height;
        int prev = 0;
        while (true) {
            int len;
            len = n;
            // This caps one stored block so its data plus the 5-byte header fits the 4096-byte
            // inBuffer. For indexed data that is 4087 + 5 = 4092 bytes. In RGBA mode len counts
            // units of up to 4 bytes, so it is 1015 × 4 + 5 = 4065. Both stay far below the 65535
            // limit of LEN.
            if (paletteIndex == 255) {
                if (len > 1015) len = 1015;
            } else if (len > 4087) {
                len = 4087;
            }
            n -= len;

            if (paletteIndex == 255) {
                int i = 0;
                int l;
                for (l = 0; l < len; l++) {
                    int r = 0;

                    // The first byte of each row is the filter type (0)
                    if (prev % (width + 1) != 0) {
                        r = inBuffer2[offset++];
                        int g = inBuffer2[offset++];
                        int b = inBuffer2[offset++];
                        int a = inBuffer2[offset++];
                        // Java bytes are signed; adding 256 maps them to 0..255 so the Adler sums
                        // see unsigned values.
                        if (a < 0) a += 256;
                        if (b < 0) b += 256;
                        if (g < 0) g += 256;
                        if (r < 0) r += 256;
                        // The first three source bytes of a pixel are written in reverse order and
                        // the fourth stays last, so source 10, 20, 30, 40 becomes 30, 20, 10, 40.
                        inBuffer[i + 5] = (byte) b;
                        s1 = (s1 + b) % 65521;
                        s2 = (s2 + s1) % 65521;
                        i++;
                        inBuffer[i + 5] = (byte) g;
                        s1 = (s1 + g) % 65521;
                        s2 = (s2 + s1) % 65521;
                        i++;
                        inBuffer[i + 5] = (byte) r;
                        s1 = (s1 + r) % 65521;
                        s2 = (s2 + s1) % 65521;
                        i++;
                        r = a;
                    }
                    prev++;
                    inBuffer[i + 5] = (byte) r;
                    if (r < 0) r += 256;
                    s1 = (s1 + r) % 65521;
                    s2 = (s2 + s1) % 65521;
                    i++;
                }
                // From here len is the number of bytes staged, not units, and it becomes the
                // block's LEN.
                len = i;
            } else {
                for (int i = 0; i < len; i++) {
                    int g = 0;
                    if (prev % (width + 1) != 0) {
                        g = inBuffer2[offset++];
                    }
                    prev++;
                    inBuffer[i + 5] = (byte) g;
                    if (g < 0) g += 256;
                    s1 = (s1 + g) % 65521;
                    s2 = (s2 + s1) % 65521;
                }
            }

            if (n == 0) {
                inBuffer[0] = 1;
            } else {
                inBuffer[0] = 0;
            }
            // Stored-block header: byte 0 is BFINAL (1 only on the last block) with block type 00.
            // LEN and its ones' complement NLEN follow low byte first, because deflate is
            // little-endian unlike the PNG fields. For example, len 300 gives 2C 01 D3 FE.
            inBuffer[1] = (byte) len;
            inBuffer[2] = (byte) (len >>> 8);
            inBuffer[3] = (byte) (65535 - len);
            inBuffer[4] = (byte) ((65535 - len) >>> 8);
            writeChunk(IDAT, len + 5);
            // The loop body runs at least once, so an image with no bytes still gets one final,
            // empty stored block to end the deflate stream.
            if (n <= 0) break;
        }
        // The Adler-32 of every uncompressed byte, filter bytes included, closes the zlib stream
        // big-endian. s1 stays below 65521, so adding it cannot spill into s2's half.
        putInt(0, (s2 << 16) + s1);
        writeChunk(IDAT, 4);

        writeChunk(IEND, 0);
        pngLength = bufferOffset;
        return offset;
    }
    private static Image decodeImage(byte[] data, int offset, int length) { Image image = Image.createImage(data, 0, length); return image; }
    // Copies the saved pixels back mirrored horizontally and/or vertically
    private static void copyFlipped(boolean f1x, boolean f2x) { isMenuOpen = false; int b = 1, skip = 0; int i1 = pixelStart; int i2 = bitPos + pixelStart; if (f1x) { i2 += (paused ? (bufferSize - 1) << 2 : bufferSize - 1); b = -1; if (!f2x) { skip = bufferSize << 1; } } if (f2x) { i2 += (paused ? (length - 1) * bufferSize << 2 : (length - 1) * bufferSize); if (!f1x) { skip = -bufferSize << 1; } } for (int y = 0; y < length; y++) { for (int x = 0; x < bufferSize; x++) { inBuffer2[i2] = inBuffer3[i1]; if (paused) { inBuffer2[i2 + 1] = inBuffer3[i1 + 1]; inBuffer2[i2 + 2] = inBuffer3[i1 + 2]; inBuffer2[i2 + 3] = inBuffer3[i1 + 3]; i2 += b << 2; i1 += 4; } else { i2 += b; i1++; } } i2 += (paused) ? skip << 2 : skip; } }
    // Copies the saved pixels back transposed, so width and height swap
    private static void copyRotated(boolean f1, boolean f2) { isMenuOpen = true; int b = length, skip = -bufferSize * length + 1; int j = pixelStart; int i2 = bitPos + pixelStart; if (f1 && f2) { b = -length; skip = length * bufferSize - 1; i2 += (paused ? (bufferSize * length - 1) << 2 : bufferSize * length - 1); } else if (f1) { skip = -length * bufferSize - 1; i2 += (paused ? (length - 1) << 2 : length - 1); } else if (f2) { skip = length * bufferSize + 1; b = -length; i2 += (paused ? length * (bufferSize - 1) << 2 : length * (bufferSize - 1)); } for (int y = 0; y < length; y++) { for (int x = 0; x < bufferSize; x++) { inBuffer2[i2] = inBuffer3[j]; if (paused) { inBuffer2[i2 + 1] = inBuffer3[j + 1]; inBuffer2[i2 + 2] = inBuffer3[j + 2]; inBuffer2[i2 + 3] = inBuffer3[j + 3]; i2 += b << 2; j += 4; } else { i2 += b; j++; } } i2 += paused ? skip << 2 : skip; } }
    /**
     * From a frame's base slot, length2 holds the orientation code of each variant, ending in 15.
     * A code at base + k selects image slot base + k + 1. Sub id 0 returns the base image. If no
     * code matches, the scan stops on the 15 and returns the last variant's slot. For example,
     * codes 4, 2, 15 at base 10 with sub id 2 give 12.
     */
    private static int findFrame(int groupId, int imageSubId) { int tileType; int itemIndex = frameOffsets[groupId + 1396]; if (imageSubId != 0) { while ((tileType = length2[itemIndex]) != 15) { itemIndex++; if (tileType == imageSubId) { break; } } } return itemIndex; }
    private static int getImageHeight(int groupId) { int itemId = findFrame(groupId, 0); return images[itemId].getHeight(); }
    private static int getImageWidth(int groupId) { int itemId = findFrame(groupId, 0); return images[itemId].getWidth(); }
    private static void loadGroup(int groupId) {
        int itemIndex = frameOffsets[groupId + 1386];
        // If the palette read fails, headerRead stays false and the next call tries again.
        if (!headerRead) {
            try {
                openResource("p", 0L);
                // The palette resource holds a count byte, then for each palette a size byte and
                // size - 1 big-endian shorts. Entry 0 is never read and stays 0.
                int count = dataStream.readUnsignedByte();
                colourTypes = new short[count][];
                for (int i = 0; i < count; i++) {
                    int colors = dataStream.readUnsignedByte();
                    colourTypes[i] = new short[colors];
                    for (int j = 1; j < colors; j++) {
                        colourTypes[i][j] = dataStream.readShort();
                    }
                }
                headerRead = true;
            } catch (Exception ignoredException) {
            }
        }
        // Only the first slot decides whether a group loads. Exceptions are swallowed, so a read
        // that fails midway leaves the later slots null, and no retry happens while the first slot
        // is set.
        if (images[itemIndex] == null) {
            try {
                openResource("g" + groupId, 0L);
                // A group's frames run up to the next group's entry in frameOffsets.
                while (itemIndex < frameOffsets[(groupId + 1) + 1386]) {
                    tick(2, itemIndex);
                    // The returned index is the slot after the frame and its variants: a frame at
                    // 10 with two variants fills 10, 11 and 12 and returns 13.
                    itemIndex = loadFrame(itemIndex);
                }
                closeStream();
            } catch (Exception ignoredException) {
            }
        }
    }
    // Reads one frame, builds its image and the images of its flipped or rotated variants
    private static int loadFrame(int itemIndex) { try { bufferSize = dataStream.readUnsignedShort(); length = dataStream.readUnsignedShort(); colourType = dataStream.readUnsignedByte(); int len = colourType == 255 ? bufferSize << 2 : bufferSize; len *= length; int i = 1277890 - len - 1; readFully(i, len, inBuffer2); isMenuOpen = false; int limit = len; int len2 = i; bitPos = i; for (int k = 0; k < limit; k++) { inBuffer3[k] = inBuffer2[k + len2]; } encodePng(i); images[itemIndex] = decodeImage(inBuffer2, 0, pngLength); int variantCount = dataStream.readByte(); byte rotate = (byte) (variantCount & 0xf); if (rotate > 0) { byte[] orientations = new byte[rotate]; for (int i2 = 0; i2 < rotate; i2++) { orientations[i2] = dataStream.readByte(); } for (int i2 = 0; i2 < rotate; i2++) { byte orientation = orientations[i2]; for (int k = 0; k < pixelStart; k++) { inBuffer2[k + bitPos] = inBuffer3[k]; } switch (orientation) { case 1: copyRotated(true, false); break; case 2: copyFlipped(true, true); break; case 3: copyRotated(false, true); break; case 4: copyFlipped(true, false); break; case 5: copyFlipped(false, true); break; case 6: copyRotated(false, false); break; case 7: copyRotated(true, true); break; } encodePng(bitPos); images[itemIndex + 1] = decodeImage(inBuffer2, 0, pngLength); length2[itemIndex] = orientations[i2]; itemIndex++; } length2[itemIndex] = (byte) 15; } } catch (Exception ignoredException) { } return itemIndex + 1; }
    /**
     * Sprites wholly off the canvas are skipped. Otherwise the clip narrows to the sprite's
     * rectangle within the stored clip, and the whole sprite is drawn at its unclipped position so
     * the clip alone trims it.
     */
    private static void drawSpriteClipped(int spriteId, int x, int y, int frame, int width, int height, int transform, int anchor) {
        int drawPosX = x - getAnchorX(frame, width);
        int drawPosY = y - getAnchorY(frame, height);
        if (drawPosX < canvasWidth && drawPosY < screenHeight && drawPosX + width >= 0 && drawPosY + height >= 0) {
            int src_y2 = height;
            int src_x2 = width;
            int draw_y = drawPosY;
            int draw_x = drawPosX;
            int dst_x2 = draw_x + src_x2;
            int dst_y2 = draw_y + src_y2;

            // The sprite rectangle is intersected with the stored clip rectangle.
            if (draw_x < clipX) draw_x = clipX;
            if (draw_y < clipY) draw_y = clipY;
            if (dst_x2 > clipX + clipWidth) dst_x2 = clipX + clipWidth;
            if (dst_y2 > clipY + clipHeight) dst_y2 = clipY + clipHeight;

            graphics2.setClip(draw_x, draw_y, dst_x2 - draw_x, dst_y2 - draw_y);
            drawSprite(spriteId, drawPosX, drawPosY, 0, 0);
            applyClip();
        }
    }
}
