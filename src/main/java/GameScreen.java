import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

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
    private static boolean rgbaPixels;
    private static byte[] IHDR = "IHDR".getBytes();
    private static byte[] PLTE = "PLTE".getBytes();
    private static byte[] TRNS = "tRNS".getBytes();
    private static byte[] IEND = "IEND".getBytes();
    private static byte[] IDAT = "IDAT".getBytes();
    private static short[][] colourPalettes;
    private static boolean palettesLoaded = false;
    /**
     * Staging area for one chunk's data, since writeChunk always reads from here. Its 4096 bytes
     * bound the stored block sizes chosen in encodePng.
     */
    private static byte[] chunkData = new byte[4096];
    /**
     * The encoded PNG grows from index 0 while a frame's raw pixels sit at the tail. One array can
     * serve both as long as the output stays behind the pixels not yet read.
     */
    private static byte[] pngBuffer = new byte[1277890];
    /**
     * 255 means RGBA pixels; any other value selects a palette in colourPalettes.
     */
    private static int colourType;
    private static boolean transposed;
    /**
     * Width (frameWidth) and height (frameHeight) in pixels of the frame being built, read by
     * encodePng and the copy routines.
     */
    private static int frameWidth;
    private static int frameHeight;
    /**
     * This keeps an untouched copy of a frame's pixels. Mirrored and transposed variants are
     * written back into pngBuffer from here, because such a copy cannot be done in place without
     * overwriting pixels still to be read.
     */
    private static byte[] savedPixels = new byte[1277890];
    /**
     * Start of the source pixels inside pngBuffer.
     */
    private static int pixelOffset;
    /**
     * images and variantCodes are indexed in parallel. variantCodes holds the variant codes that
     * findFrame scans, with 15 ending a frame's list.
     */
    private static Image[] images = new Image[1387];
    private static int[] variantCodes = new int[1387];
    private static int pixelStart;
    private static int frameCounter = 0;
    private static byte[] soundData;
    private static int volume = 100;
    private static Object[] resources;
    private static boolean soundEnabled = false;
    /** Physical screen height. */
    private static int screenHeight;
    private static int screenMode;
    private static Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static int pressedKey = -1;
    private static int releasedKey = -1;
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
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int cameraSpeed;
    private static int[] directionKeys = new int[4];
    private static byte[] collisionData;
    private static short[] frameOffsets;
    private static int[] frameInfo;
    private static boolean loading;
    private static boolean loaded;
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
    private static Graphics screenGraphics;
    private static boolean hasSaveData = false;
    private static boolean saving;
    private static ByteArrayOutputStream saveBytesOut;
    private static DataOutputStream saveDataOut;
    private static ByteArrayInputStream saveBytesIn;
    private static DataInputStream saveDataIn;
    private static boolean saveRequested;
    private static boolean loadRequested;
    private static boolean resetRequested;
    private static boolean started;
    private static boolean hidden;
    public static Thread thread;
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
    private static int tileWidth;
    private static int tileHeight;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static int mapTimer;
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
    private static int fadeTarget;
    private static boolean fading;
    private static boolean suspended = false;
    private static Command command;
    private static Random random = new Random();
    private static String inputText;
    private static int inputLength;
    private static boolean inputActive;
    private static boolean inputDone;
    private static boolean inputCancelled;
    private static String titleText;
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
    private static int bulletTimer;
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
    private static int[] effectTypes;
    private static int[] effectTimers;
    private static int[] effectFrames;
    private static int effectIndex;
    private static int effectLimit;
    private static int[] particleData;
    private static boolean effectsEnabled;
    private static boolean particlesEnabled;
    private static int particleCount;
    private static int markerCount;
    private static int triggerCount;
    private static boolean triggersActive;
    private static int projectileCount;
    private static int[] colorTable;
    private static int frameCounter2;
    private static byte[] chunkIhdr = "IHDR".getBytes();
    // palette chunk tag for png writer
    private static byte[] chunkPlte = "PLTE".getBytes();
    /**
     * Four-byte PNG chunk type names.
     */
    private static byte[] chunkTRNS = "tRNS".getBytes();
    // end-of-image chunk tag for png writer
    private static byte[] iendChunk = "IEND".getBytes();
    /** Chunk type of PNG image data. */
    private static byte[] idatChunk = "IDAT".getBytes();
    private static short[][] palettes;
    private static byte[] readBuffer = new byte[4096];
    private static byte[] frameBuffer = new byte[1277890];
    private static int colorType;
    private static byte[] backBuffer = new byte[1277890];
    private static int[] frameTypes = new int[1387];
    private static int soundEndTime = 0;
    private static int soundPriority = 0;
    private static byte[] soundLoadState;
    private static Player currentPlayer;
    private static int volumeLevel = 100;
    private static Object[] cacheEntries;
    private static boolean soundReady = false;
    /** Physical screen width. */
    private static int screenWidth;
    private static int canvasWidth;
    /**
     * MIDP constants: proportional face, bold style, large size. smallFont uses system face, plain
     * style, small size.
     */
    private static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int hoverIndex = -1;
    private static int lastFontTick = -1;
    private static Graphics lastFontGraphics = null;
    private static int frameTick;
    private static int clockTime;
    private static int playTime;
    // time passed since the previous frame
    /** Milliseconds elapsed in the current frame. */
    private static int frameDelta;
    private static boolean blinkPhase;
    private static int lastBlinkTime;
    private static boolean dirty;
    private static int currentTime;
    private static int lastClockTime;
    private static int sampleCount;
    private static int averageDelta;
    private static int startTime;
    private static int[] timeSamples = new int[4];
    private static byte[] optionsRecord;
    private static byte[] resourceBytes;
    private static short[] resourceShorts;
    private static int[] resourceInts;
    private static boolean gameActive;
    private static boolean showLoadingBox;
    private static int loadingDots;
    /**
     * Holds 253 entries, so the highest index in use, 252, is the last one.
     */
    private static String[] stringTable = new String[253];
    private static int eventQueueSize = 0;
    private static boolean gameStarted;
    private static boolean inPlay;
    private static boolean loadingPaint;
    private static boolean needsRedraw;
    private static boolean idleAllowed;
    private static boolean introFinished;
    private static boolean introRunning;
    private static boolean confirmOpen;
    private static boolean pageStackReady;
    private static int actionToConfirm;
    private static int[] pageStack = new int[5];
    private static int pageTop;
    private static boolean dialogOpen;
    private static int lastTick;
    private static int bestScore;
    private static int scrollMode;
    private static int savedScrollMode;
    private static boolean messageOpen;
    private static String caption;
    private static int captionId;
    private static boolean captionHasCancel;
    /** Tutorial mode is running. */
    private static boolean tutorialMode;
    /** Sine table, 512 steps per full circle. */
    private static short[] sineTable;
    private static int introSpriteAY;
    private static int introSpriteBY;
    private static int introSpriteCY;
    private static boolean halfBoardMode;
    private static boolean allLevelsCleared;
    /** Phase of the round: 9 first build, 0 start, 2 settle, 3 to 6 countdown, 7 play, 8 over. */
    private static int roundPhase;
    private static GameState player;
    private static int gradientTopR;
    private static int gradientTopG;
    private static int gradientTopB;
    private static int gradientMidR;
    private static int gradientMidG;
    private static int gradientMidB;
    private static int gradientBottomR;
    private static int gradientBottomG;
    private static int gradientBottomB;
    // true when the screen is wider than high
    private static boolean landscape;
    private static int expressionTimer;
    private static int lastPaintTime;
    private static int[] intData;
    /**
     * PNG chunk type tags.
     */
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static boolean imageDecoded = false;
    private static int chunkOffset;
    private static int chunkLength;
    private static byte[] imageBuffer = new byte[1277890];
    private static int imageBufferLength;
    private static int currentTrack = 0;
    private static int nextTrack = 0;
    private static Object[] trackData;
    private static int screenScale;
    private static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static int lastFontKey = -1;
    private static int frameMark = -1;
    private static int viewOffset;
    private static boolean viewChanged;
    private static int resourceCount;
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
    private static boolean repaintRequested = false;
    private static boolean paintDone;
    private static ByteArrayOutputStream outputBuffer;
    private static boolean playing;
    private static boolean waitingForPaint;
    public static boolean loopIdle;
    private static boolean paintPending;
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
    private static int pageKind;
    private static boolean softKeyHeld;
    private static int[] eventKeys;
    private static int touchStartX;
    private static int touchStartY;
    private static int dragOffsetX;
    private static int dragOffsetY;
    private static int[] buttonData;
    private static int scrollPosition;
    private static int inputMode;
    private static boolean scrolling;
    private static int scrollLastY;
    private static int scrollAreaX;
    private static int scrollAreaY;
    private static int scrollAreaWidth;
    private static int scrollAreaHeight;
    private static boolean pauseDisabled = false;
    private static boolean pauseRequested;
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
    private static int pointerScaledY;
    private static int column;
    private static int row;
    private static int lastColumn;
    private static int lastRow;
    private static int releaseFlag;
    private static boolean rotationEnabled;
    private static boolean pointerSelecting;
    private static int dragStartY;
    private static int exitButtonX;
    private static int exitButtonY;
    private static int tutorialStage;
    private static int[] picbuffer;
    private static int picwidth;
    private static int picheight;
    private static boolean resourcesLoaded;
    private static byte savedVolume;
    private static int pointerPosX;
    private static int pointerPosY;
    private static int gridDepth;
    private static boolean dragMode2;
    private static boolean busy;
    private static boolean exitRequested;
    private static boolean hasShield;
    private static int lastEventTime;
    private static Object inputLock = new Object();
    private static boolean playRequested;
    private static boolean introSceneBuilt;
    private static String confirmText;
    private static int pageTitleId;
    private static int pendingPage;
    private static int pendingPausePage;
    private static boolean confirmShown;
    private static int lastFrameDelta;
    private static int mapMode;
    private static boolean canAct;
    private static LevelData[] nodes;
    private static int[] eventArgs;
    private static int nextNodeId;
    private static int[] freeNodeStack;
    private static int freeNodeCount;
    private static int alpha;
    private static int dragMode;
    private static int dragOriginX;
    private static int dragOriginY;
    private static int hoverNode;
    private static int grabbedNodeX;
    private static int grabbedNodeY;
    private static int pointerVelX;
    private static int pointerVelY;
    private static int activeNode;
    private static Effect[] keyBindings;
    private static int keyBindingCount;
    // score category whose table is currently loaded
    private static int scoreTableId;
    private static int scrollPos;
    private static int scrollBase;
    private static int scrollStart;
    private static int scrollOffset;
    private static int scrollDecayTime;
    private static int textScrollMode;
    private static boolean paletteDirty;
    private static int anchorScroll;
    private static int anchorGridY;
    private static int anchorDelta;
    private static boolean scrollDragged;
    private static String laidOutText;
    private static short[] scrollStops = new short[300];
    private static short[] itemRuns = new short[80];
    private static int scrollStopCount;
    private static int channelMask;
    private static int dialogW;
    private static int dialogH;
    private static String dialogText;
    private static boolean textRemembered;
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
    private static String savedCaption;
    private static int savedCaptionId;
    private static boolean savedCaptionHasCancel;
    private static boolean captionSaved;
    private static int shownMessageId;
    private static int messageSlideTime;
    private static int textUpButton;
    private static int textDownButton;
    private static int delayTimer;
    private static int dialogHeight;
    private static int idleTicks;
    private static int itemSlotB;
    private static int itemSlotC;
    private static int flashColor;
    private static int flashTime;
    private static int bgmVolume;
    private static int itemSlotG;
    private static int currentPageNode;
    private static int itemSlotI;
    private static int itemSlotJ;
    private static int entryCount;
    private static int charIndex;
    private static int charCount;
    private static int logoY;
    private static int logoVelocity;
    private static int logoAccel;
    private static int ballX;
    private static int ballVx;
    private static int ballY;
    private static int ballVy;
    private static int rankScore;
    private static int focusEntry;
    private static String hintText;
    private static String labelRestart;
    private static boolean infoShown;
    private static byte lastSoundOn;
    private static int[] defaultScores;
    private static int[] trophyNumbers;
    private static String helpLabel;
    private static int keyCount;
    private static int eventCount;
    private static int listNode;
    private static int maxScroll;
    private static int[] buttonIndex;
    private static int pendingGameType;
    private static boolean gridDirty;
    private static boolean gridReady;
    private static int[] spinnerSprite;
    private static int[] spinnerSpeed;
    private static int[] spinnerX;
    private static int[] tutorialLayout;
    private static int[] tutorialPieceQueue;
    private static int[] levelTable;
    private static int transitionTicks;
    private static boolean musicRestartPending;
    private static boolean canContinue;
    private static int[] intBuffer;
    private static int bufferLength;
    private static int bytesRead;
    private static int chunkRemaining;
    private static int pendingIndex = -1;
    private static int pendingCode = -1;
    private static boolean[] boolFlags = new boolean[132];
    private static boolean[] eventPressed = new boolean[20];
    private static int[] savedRows = new int[5];
    private static int[] pageItems = new int[9];
    private static int selectedRow;
    private static int pageItemCount;
    private static int maxMp;
    private static int firstVisibleRow;
    private static int visibleRows;
    private static String pageText;
    private static int dragStartX;
    private static int dragStartCursorY;
    private static int activeNodeSlot;
    private static int collisionModeSlot;
    private static int scoreCursor;
    private static int camXSlot;
    private static int camYSlot;
    private static int gameType;
    private static boolean levelStartPending;
    private static int[] workInts;
    private static int workIndex;
    private static byte[] pngInput = new byte[1277890];
    private static int pngInputLength;
    private static byte[] pngOutput = new byte[1277890];
    private static int pngOutputLength;
    private static int pngOutputPos;
    private static int bitBuffer = 0;
    private static int bitCount = 0;
    private static byte[] resourceData;
    private static int soundVolume = 100;
    private static int canvasHeight;
    private static int selectedIndex = -1;
    private static int lastFrame;
    private static byte[] saveData;
    private static boolean vibrationEnabled;
    private static byte loadStage;
    private static boolean initialized;
    private static boolean touchActive;
    private static int[] touchXs = new int[5];
    private static int[] touchYs = new int[5];
    private static int liveNodeCount;
    private static int[] g_FreeNodeStack;
    private static int hitNode;
    private static int navOffsetRight;
    private static int navOffsetDown;
    private static int navOffsetLeft;
    private static int navOffsetUp;
    private static int[] sortBuffer;
    private static int byteIndex;
    private static int byteCount;
    private static byte[] buffer = new byte[1277890];
    private static byte[] buffer2 = new byte[1277890];
    private static int dataLength;
    private static int frame = 0;
    private static int counter = 0;
    private static byte[] buf;
    private static boolean hasBackground = false;
    private static int focusSearchMode;
    private static int pendingFocus;
    private static int boundsMinX;
    private static int boundsMinY;
    private static int boundsMaxX;
    private static int boundsMaxY;
    private static final int MAPMODE_LEVELSELECTION = 2;
    private static final int MAPMODE_GAME = 1;
    private static int[] pngPalette;
    private static int pngWidth;
    private static int pngHeight;
    private static int pngColorType;
    private static byte[] trnsChunkTag = "tRNS".getBytes();
    private static byte[] iendChunkTag = "IEND".getBytes();
    private static byte[] idatChunkTag = "IDAT".getBytes();
    /**
     * Each buffer is allocated at class load, together 2,555,780 bytes for the class's lifetime.
     */
    private static byte[] compressedData = new byte[1277890];
    private static int compressedLength;
    private static byte[] inflatedData = new byte[1277890];
    private static int inflatedLength;
    private static int readPosition = 0;
    private static int progressPercent = 100;
    private static int lastKeyCode = -1;
    private static int lastGameAction = -1;
    private static int tickCount;
    private static int displayMode;
    private static short[] scriptData;
    private static int cursorState;
    private static boolean needsLayout;
    private static boolean dataLoaded = false;
    private static boolean isRunning;
    /**
     * Any key index used must stay within 0..131.
     */
    private static boolean[] keyStates = new boolean[132];
    private static boolean isPointerPressed;
    private static boolean isPointerDragged;
    private static boolean isPointerReleased;
    private static boolean selectionActive;
    private static int[] selectionValues = new int[5];
    private static int[] counters;
    private static int itemSelection;
    private static int getAutoplayMode;
    private static boolean idHasChildren;
    private static int[] slotValues;
    private static int scrollNodeId;
    private static boolean levelDirty = false;
    private static boolean debugMode;
    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream outputStream;
    private static ByteArrayInputStream loadBuffer;
    private static DataInputStream loadReader;
    private static int alertLevel;
    // loaded high score table
    private static int[] scoreData;
    private static String[] scoreNames;
    private static int scrollDuration;
    private static int scrollVelocity;
    private static int scrollStopIndex;
    private static int dataOffset;
    private static int resourceSize;
    private static int inputState;
    private static int inputFlags;
    private static int frameTime;
    private static int timerStart;
    private static int timerElapsed;
    private static int timerLimit;
    private static int saveSize;
    private static int saveVersion;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream dataIn;
    private static boolean touchSupported;
    private static boolean screenStackActive;
    private static int[] screenStack = new int[5];
    private static int screenStackTop;
    private static int pendingScreen;
    private static LevelData[] levelNodes;
    private static short[] lineStarts = new short[300];
    private static int lineCount;
    private static int textHeight;
    private static int textX;
    private static int textY;
    private static int textBoxFont;
    private static boolean messageVisible;
    private static String messageText;
    private static int lastMessageId;
    private static int messageAnimTime;
    private static int messageTimer;
    private static int messageHeight;
    private static boolean messageCancelable;
    private static int backdropDelay;
    private static int sliderNode;
    private static int sliderTop;
    private static int sliderBottom;
    private static int sliderLeft;
    private static int sliderRight;
    private static int sliderTargetX;
    private static int selectedPageNode;
    private static int leftArrowNode;
    private static int rightArrowNode;
    private static int pageCount;
    private static int sideMargin;
    private static int sliderTextTop;
    private static int[] trophyOrder;
    private static boolean storyMode;
    private static short[] easingTable;
    private static boolean backdropVisible;
    private static boolean largeScreen;
    private static int[] pixels;
    private static int pixelWidth;
    private static int pixelHeight;
    private static int chunkStart;
    private static int resourceLength;
    private static int readPos = 0;
    private static byte[] paletteData;
    private static int progressMax = 100;
    private static int previousIndex = -1;
    private static int heldKeys;
    private static int releasedKeys;
    private static int frameCount;
    private static int lastTime;
    private static int soundId;
    private static boolean pointerDown;
    private static boolean pointerDragged;
    private static boolean soundMuted;
    private static boolean soundForced;
    private static boolean needsRepaint;
    private static int titleIndex;
    private static int scrollStep;
    private static int[] eventQueue;
    private static int debugX;
    private static int debugY;
    private static int debugValue;
    private static int tickerPos;
    private static String tickerText;
    private static String lastTickerText;
    private static int scrollUpButton;
    private static int scrollDownButton;
    private static int                           apCount;
    private static int[] spinnerY;
    private static boolean[]                     tutorialPieceUsed;
    private static boolean                       gameOverShown;
    private static boolean                       statsShown;
    private static boolean                       timeUpShown;
    private static boolean                       freshStart;
    private static short                         columns;
    private static int                           dropDelta;
    private static int                           spawnTimer;
    private static boolean                       levelPrepared;
    private static int                           cellY;
    private static int                           lastStepX;
    private static int                           lastStepY;
    private static int                           dragDirection;
    private static boolean cursorShown;
    private static boolean dragActive;
    private static int                           anchorY;
    private static int                           anchorX;
    private static int                           heartsBounceTimer;
    private static int                           skipButtonX;
    private static int                           skipButtonY;
    private static int                           barFill;
    private static int                           scoreLabelBlinkTimer;
    private static int                           currentTheme;
    private static boolean                       aimLocked;
    private static int[] heroX;
    private static int[] heroY;
    private static int[] heroType;
    private static int[] heroFrame;
    private static int                           mascotReactionId;
    private static int                           cycleTimer;
    private static boolean                       attackLineDrawn;
    private static int                           leftPupilOffsetX;
    private static int                           leftPupilOffsetY;
    private static int                           rightPupilOffsetX;
    private static int                           rightPupilOffsetY;
    private static int                           mascotCenterX;
    private static int                           mascotCenterY;
    private static int                           friction;
    private static int                           mascotEyeState;
    private static int                           mascotMotion;
    private static int                           mascotMouthState;
    private static int bobValue;
    private static PlayerData[]                  units;
    private static int[] kindWeights;
    // six neighbour links per unit, -1 where there is none
    private static int[] cellLinks;
    private static int[] openSides;
    private static int                           sourceDelayShift;
    private static int                           tutorialCellA;
    private static int                           tutorialCellB;
    private static int[]                         unitSpriteTable;
    private static boolean                       spawnOn;
    private static boolean                       despawnOn;
    private static int                           lastDropSpeed;
    private static Bond[]                        bonds;
    /** The particles. */
    private static Particle[]                particles;
    private static FxSet[]                       scorePopups;
    private static int                           finalScore;
    private static int[] intTable;
    private static int elapsedTime;
    private static int lastFrameTime;
    private static int frameStartTime;
    private static int optionIndex;
    private static int textOffset;
    private static int fontHeight;
    private static int lineSpacing;
    private static int messageX;
    private static int messageY;
    private static int noticeTimer;
    private static int bannerTimer;
    private static short[] shortTable;
    private static boolean flagT;
    private static boolean flagU;
    private static int stateB;
    private static int[] pixelData;
    private static int[] offsetTable = new int[1387];
    private static int readOffset = 0;
    private static int lastTickTime;
    private static DataOutputStream saveStream;
    private static int loopCount;
    private static int[] keyCodes = new int[9];
    private static int menuTop;
    private static int selectTimer;
    private static int pauseTimer;
    private static int unlockFlags;
    private static int buttonTimer;
    private static int[] barWidths;
    private static int[] rowHeights;
    private static int gridColumn;
    private static int gridRow;
    private static int gridOriginX;
    private static int gridTop;
    private static int gridBottom;
    private static int wobblePhase;
    private static boolean flagAD;
    private static int mascotAmplitude;
    private static int mouthOffsetY;
    private static int dialogLines;
    private static int dialogLine;
    private static int buttonPosX;
    private static int buttonPosY;
    private static int menuButtonX;
    private static int menuButtonY;
    private static int barPosX;
    private static int barPosY;
    /** Wobble offset, y, added to gridTop. */
    private static int wobbleY;
    /** Wobble offset, x, added to gridOriginX. */
    private static int wobbleX;
    private static int[] pixelBuffer;
    private static int imageWidth;
    private static int imageHeight;
    private static boolean imageReady;
    /** CRC lookup table. */
    private static short[][] crcTable;
    private static byte[] stream;
    private static int screenW;
    private static int screenH;
    private static int animTimer;
    private static int tickLimit;
    private static int tickStep;
    private static byte[] progressFlags;
    private static String[] txt = new String[253];
    private static boolean showLabel;
    private static Graphics g;
    private static DataOutputStream os;
    private static boolean dangerFlash;
    private static int dangerY;
    private static int sparkY;
    private static int sparkYVel;
    private static int sparkCount;
    private static int pressType;
    private static int shopCountdown;
    private static String notifyMsg;
    private static String mainTitle;
    private static String ppUrl;
    private static int[] nameOffs;
    private static int[] pools;
    private static int[] sizes;
    private static int[] times;
    private static int[] levelThresholds;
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
    private static int readLen;
    private static int readMark;
    private static boolean readDone;
    private static byte[] chunkIend = "IEND".getBytes();
    private static byte[] chunkIdat = "IDAT".getBytes();
    private static boolean decoding = false;
    private static byte[] smallBuffer = new byte[4096];
    private static byte[] dataBuffer = new byte[1277890];
    private static boolean dataReady;
    private static int dataEnd;
    private static byte[] outBuffer = new byte[1277890];
    private static int outLength;
    private static int offsetCount;
    private static int percent = 100;
    private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static int touchX;
    private static int touchY;
    private static int dragX;
    private static int dragY;
    private static int menuOffset;
    private static int[] scoreTable = new int[20];
    private static boolean isLoading;
    private static boolean isSaving;
    private static boolean hasFocus;
    private static boolean isExiting;
    private static int[] effectTime;
    private static int levelNumber;
    private static int pointerScaledX;
    private static int lastResult;
    /** Running chunk checksum. */
    private static int chunkCrc;
    private static int gameTimer;
    private static int loadingStep;
    /** The game thread. */
    public static Thread solveThread;
    private static int lastScore;
    private static int scoreDisplay;
    private static int levelTimer;
    private static String statusMessage;
    private static int[] columnOffsets;
    private static int[] rowOffsets;
    /** State of the running game. */
    private static GameState state;
    /** Board offset, x. */
    private static int boardX;
    /** Board offset, y. */
    private static int boardY;
    /** Launcher position, y. */
    private static int launcherY;
    /** Display time of the combo message. */
    private static int comboDisplayTime;
    /** The tiles of the board. */
    private static PlayerData[] tiles;
    /** Neighbour tile of each tile in each of its six directions, -1 for none. */
    private static int[] neighbors;
    /** Ball speed of the last update. */
    private static int ballSpeed;
    /** The moving balls. */
    private static Bond[] balls;
    /** Current tutorial step. */
    private static int tutorialStep;
    private static int bgOffsetX;
    private static int bgOffsetY;
    private static int scrollCount;
    /**
     * This is CRC-32 with the reflected polynomial 0xEDB88320, the one PNG uses, and the table is
     * built on the first call. The sign-extended byte does no harm because only the low 8 bits of
     * crc ^ data[n] index the table.
     */
    private static void updateCrc(byte[] data, int len) { if (crcValues == null) { crcValues = new int[256]; for (int n = 0; n < 256; n++) { int c = n; for (int k = 0; k < 8; k++) { if ((c & 1) != 0) { c = (int) (0xedb88320L ^ (c >>> 1)); } else { c >>>= 1; } } crcValues[n] = c; } } for (int n = 0; n < len; n++) { crc = crcValues[(crc ^ data[n]) & 0xff] ^ (crc >>> 8); } }
    /**
     * Writes a big-endian int into chunkData[i..i+3], the staging area for chunk data.
     */
    private static void putInt(int i, int v) { chunkData[i] = (byte) (v >> 24); chunkData[i + 1] = (byte) (v >>> 16); chunkData[i + 2] = (byte) (v >>> 8); chunkData[i + 3] = (byte) v; }
    /**
     * Output goes to pngBuffer at bufferOffset, which advances with each byte.
     */
    private static void appendBytes(byte[] data, int length) { for (int i = 0; i < length; i++) { pngBuffer[bufferOffset++] = data[i]; } }
    private static void appendInt(int value) { pngBuffer[bufferOffset++] = (byte) (value >> 24); pngBuffer[bufferOffset++] = (byte) (value >>> 16); pngBuffer[bufferOffset++] = (byte) (value >>> 8); pngBuffer[bufferOffset++] = (byte) value; }
    /**
     * Appends one PNG chunk: a big-endian length, the 4-byte type, length bytes of data taken from
     * chunkData, then the CRC-32 over type and data only. Callers must stage the data in chunkData
     * first. The register starts at all ones and is inverted on output.
     */
    private static void writeChunk(byte[] data, int length) {
        crc = -1;
        appendInt(length);
        appendBytes(data, 4);
        appendBytes(chunkData, length);
        updateCrc(data, 4);
        updateCrc(chunkData, length);
        appendInt(~crc);
    }
    // Builds a PNG file at the start of pngBuffer from the raw pixels at the given offset,
    // using stored (uncompressed) deflate blocks; returns the offset after the pixels read.
    private static int encodePng(int offset) {
        bufferOffset = 0;
        byte[] signature = {-119, 80, 78, 71, 13, 10, 26, 10};
        appendBytes(signature, 8);

        // copyRotated sets transposed for a transposed copy, so the stored width and height swap
        // here.
        int width = transposed ? frameHeight : frameWidth;
        int height = transposed ? frameWidth : frameHeight;
        int paletteIndex = colourType;
        putInt(0, width);
        putInt(4, height);
        // Bit depth is 8. The compression, filter and interlace bytes that follow are all 0.
        chunkData[8] = 8;
        // rgbaPixels marks 4-byte RGBA pixels (PNG colour type 6) as opposed to 1-byte palette
        // indices (type 3). The copy routines read it too, so it must be set here before they run.
        rgbaPixels = paletteIndex == 255;
        if (rgbaPixels) {
            chunkData[9] = 6;
        } else {
            chunkData[9] = 3;
        }
        chunkData[10] = 0;
        chunkData[11] = 0;
        chunkData[12] = 0;
        writeChunk(IHDR, 13);

        if (paletteIndex != 255) {
            // Palette entries are stored as RGB565
            for (int i = 1; i < colourPalettes[paletteIndex].length; i++) {
                int color = colourPalettes[paletteIndex][i];
                int r = (color >> 11) & 0x1f;
                // Each channel is widened to 8 bits by repeating its top bits in the low ones, so
                // full scale stays full. r 31 gives 248 + 7 = 255 and r 16 gives 128 + 4 = 132; g
                // 63 gives 252 + 3 = 255.
                chunkData[i * 3] = (byte) ((r << 3) + (r >> 2));
                int g = (color >> 5) & 0x3f;
                chunkData[i * 3 + 1] = (byte) ((g << 2) + (g >> 4));
                int b = color & 0x1f;
                chunkData[i * 3 + 2] = (byte) ((b << 3) + (b >> 2));
            }
            writeChunk(PLTE, colourPalettes[paletteIndex].length * 3 + 3);
            // tRNS carries one byte, chunkData[0], which still holds the top byte of the width from
            // IHDR. That byte is 0 for any width below 2^24, so palette index 0 is fully
            // transparent and all other indices stay opaque.
            writeChunk(TRNS, 1);
        }

        // This is the pixels' offset relative to pixelOffset, which the copy routines use as their
        // source start.
        pixelStart = offset - pixelOffset;
        // This is the zlib header. 0x78DA is a multiple of 31, as its check bits require. The
        // stream goes out in several IDAT chunks, which PNG joins in order.
        chunkData[0] = 0x78;
        chunkData[1] = (byte) 0xda;
        writeChunk(IDAT, 2);

        // Adler-32 sums
        int adlerA = 1;
        int adlerB = 0;

        // There is one unit per pixel plus one filter byte per row. A 10×2 image gives 22 units;
        // in RGBA mode that is 2 × (1 + 40) = 82 bytes.
        int n = (width + 1) * height;
        int prev = 0;
        while (true) {
            int len;
            len = n;
            // This caps one stored block so its data plus the 5-byte header fits the 4096-byte
            // chunkData. For indexed data that is 4087 + 5 = 4092 bytes. In RGBA mode len counts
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
                        r = pngBuffer[offset++];
                        int g = pngBuffer[offset++];
                        int b = pngBuffer[offset++];
                        int a = pngBuffer[offset++];
                        // Java bytes are signed; adding 256 maps them to 0..255 so the Adler sums
                        // see unsigned values.
                        if (a < 0) a += 256;
                        if (b < 0) b += 256;
                        if (g < 0) g += 256;
                        if (r < 0) r += 256;
                        // The first three source bytes of a pixel are written in reverse order and
                        // the fourth stays last, so source 10, 20, 30, 40 becomes 30, 20, 10, 40.
                        chunkData[i + 5] = (byte) b;
                        adlerA = (adlerA + b) % 65521;
                        adlerB = (adlerB + adlerA) % 65521;
                        i++;
                        chunkData[i + 5] = (byte) g;
                        adlerA = (adlerA + g) % 65521;
                        adlerB = (adlerB + adlerA) % 65521;
                        i++;
                        chunkData[i + 5] = (byte) r;
                        adlerA = (adlerA + r) % 65521;
                        adlerB = (adlerB + adlerA) % 65521;
                        i++;
                        r = a;
                    }
                    prev++;
                    chunkData[i + 5] = (byte) r;
                    if (r < 0) r += 256;
                    adlerA = (adlerA + r) % 65521;
                    adlerB = (adlerB + adlerA) % 65521;
                    i++;
                }
                // From here len is the number of bytes staged, not units, and it becomes the
                // block's LEN.
                len = i;
            } else {
                for (int i = 0; i < len; i++) {
                    int g = 0;
                    if (prev % (width + 1) != 0) {
                        g = pngBuffer[offset++];
                    }
                    prev++;
                    chunkData[i + 5] = (byte) g;
                    if (g < 0) g += 256;
                    adlerA = (adlerA + g) % 65521;
                    adlerB = (adlerB + adlerA) % 65521;
                }
            }

            if (n == 0) {
                chunkData[0] = 1;
            } else {
                chunkData[0] = 0;
            }
            // Stored-block header: byte 0 is BFINAL (1 only on the last block) with block type 00.
            // LEN and its ones' complement NLEN follow low byte first, because deflate is
            // little-endian unlike the PNG fields. For example, len 300 gives 2C 01 D3 FE.
            chunkData[1] = (byte) len;
            chunkData[2] = (byte) (len >>> 8);
            chunkData[3] = (byte) (65535 - len);
            chunkData[4] = (byte) ((65535 - len) >>> 8);
            writeChunk(IDAT, len + 5);
            // The loop body runs at least once, so an image with no bytes still gets one final,
            // empty stored block to end the deflate stream.
            if (n <= 0) break;
        }
        // The Adler-32 of every uncompressed byte, filter bytes included, closes the zlib stream
        // big-endian. adlerA stays below 65521, so adding it cannot spill into adlerB's half.
        putInt(0, (adlerB << 16) + adlerA);
        writeChunk(IDAT, 4);

        writeChunk(IEND, 0);
        pngLength = bufferOffset;
        return offset;
    }
    private static Image decodeImage(byte[] data, int offset, int length) { return Image.createImage(data, 0, length); }
    // Copies the saved pixels back mirrored horizontally and/or vertically
    private static void copyFlipped(boolean flipX, boolean flipY) { transposed = false; int step = 1, skip = 0; int src = pixelStart; int dst = pixelOffset + pixelStart; if (flipX) { dst += (rgbaPixels ? (frameWidth - 1) << 2 : frameWidth - 1); step = -1; if (!flipY) { skip = frameWidth << 1; } } if (flipY) { dst += (rgbaPixels ? (frameHeight - 1) * frameWidth << 2 : (frameHeight - 1) * frameWidth); if (!flipX) { skip = -frameWidth << 1; } } for (int y = 0; y < frameHeight; y++) { for (int x = 0; x < frameWidth; x++) { pngBuffer[dst] = savedPixels[src]; if (rgbaPixels) { pngBuffer[dst + 1] = savedPixels[src + 1]; pngBuffer[dst + 2] = savedPixels[src + 2]; pngBuffer[dst + 3] = savedPixels[src + 3]; dst += step << 2; src += 4; } else { dst += step; src++; } } dst += (rgbaPixels) ? skip << 2 : skip; } }
    // Copies the saved pixels back transposed, so width and height swap
    private static void copyRotated(boolean flipX, boolean flipY) { transposed = true; int step = frameHeight, skip = -frameWidth * frameHeight + 1; int src = pixelStart; int dst = pixelOffset + pixelStart; if (flipX && flipY) { step = -frameHeight; skip = frameHeight * frameWidth - 1; dst += (rgbaPixels ? (frameWidth * frameHeight - 1) << 2 : frameWidth * frameHeight - 1); } else if (flipX) { skip = -frameHeight * frameWidth - 1; dst += (rgbaPixels ? (frameHeight - 1) << 2 : frameHeight - 1); } else if (flipY) { skip = frameHeight * frameWidth + 1; step = -frameHeight; dst += (rgbaPixels ? frameHeight * (frameWidth - 1) << 2 : frameHeight * (frameWidth - 1)); } for (int y = 0; y < frameHeight; y++) { for (int x = 0; x < frameWidth; x++) { pngBuffer[dst] = savedPixels[src]; if (rgbaPixels) { pngBuffer[dst + 1] = savedPixels[src + 1]; pngBuffer[dst + 2] = savedPixels[src + 2]; pngBuffer[dst + 3] = savedPixels[src + 3]; dst += step << 2; src += 4; } else { dst += step; src++; } } dst += rgbaPixels ? skip << 2 : skip; } }
    /**
     * From a frame's base slot, variantCodes holds the orientation code of each variant, ending in
     * 15. A code at base + k selects image slot base + k + 1. Sub id 0 returns the base image. If
     * no code matches, the scan stops on the 15 and returns the last variant's slot. For example,
     * codes 4, 2, 15 at base 10 with sub id 2 give 12.
     */
    private static int findFrame(int groupId, int imageSubId) { int code; int itemIndex = resourceShorts[groupId + 1396]; if (imageSubId != 0) { while ((code = variantCodes[itemIndex]) != 15) { itemIndex++; if (code == imageSubId) { break; } } } return itemIndex; }
    private static int getImageHeight(int groupId) { return images[findFrame(groupId, 0)].getHeight(); }
    private static int getImageWidth(int groupId) { return images[findFrame(groupId, 0)].getWidth(); }
    private static void loadGroup(int groupId) {
        int itemIndex = resourceShorts[groupId + 1386];
        // If the palette read fails, palettesLoaded stays false and the next call tries again.
        if (!palettesLoaded) {
            try {
                openResource("p", 0L);
                // The palette resource holds a count byte, then for each palette a size byte and
                // size - 1 big-endian shorts. Entry 0 is never read and stays 0.
                int count = dataStream.readUnsignedByte();
                colourPalettes = new short[count][];
                for (int i = 0; i < count; i++) {
                    int colors = dataStream.readUnsignedByte();
                    colourPalettes[i] = new short[colors];
                    for (int j = 1; j < colors; j++) {
                        colourPalettes[i][j] = dataStream.readShort();
                    }
                }
                palettesLoaded = true;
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
                while (itemIndex < resourceShorts[(groupId + 1) + 1386]) {
                    tick(2, itemIndex);
                    // The returned index is the slot after the frame and its variants: a frame at
                    // 10 with two variants fills 10, 11 and 12 and returns 13.
                    itemIndex = loadFrame(itemIndex);
                }
                closeResource();
            } catch (Exception ignoredException) {
            }
        }
    }
    // Reads one frame, builds its image and the images of its flipped or rotated variants
    private static int loadFrame(int itemIndex) { try { frameWidth = dataStream.readUnsignedShort(); frameHeight = dataStream.readUnsignedShort(); colourType = dataStream.readUnsignedByte(); int len = colourType == 255 ? frameWidth << 2 : frameWidth; len *= frameHeight; int offset = 1277890 - len - 1; readBytes(offset, len, pngBuffer); transposed = false; pixelOffset = offset; for (int k = 0; k < len; k++) { savedPixels[k] = pngBuffer[k + offset]; } encodePng(offset); images[itemIndex] = decodeImage(pngBuffer, 0, pngLength); int variantCount = dataStream.readByte(); byte variants = (byte) (variantCount & 0xf); if (variants > 0) { byte[] orientations = new byte[variants]; for (int v = 0; v < variants; v++) { orientations[v] = dataStream.readByte(); } for (int v = 0; v < variants; v++) { byte orientation = orientations[v]; for (int k = 0; k < pixelStart; k++) { pngBuffer[k + pixelOffset] = savedPixels[k]; } switch (orientation) { case 1: copyRotated(true, false); break; case 2: copyFlipped(true, true); break; case 3: copyRotated(false, true); break; case 4: copyFlipped(true, false); break; case 5: copyFlipped(false, true); break; case 6: copyRotated(false, false); break; case 7: copyRotated(true, true); break; } encodePng(pixelOffset); images[itemIndex + 1] = decodeImage(pngBuffer, 0, pngLength); variantCodes[itemIndex] = orientations[v]; itemIndex++; } variantCodes[itemIndex] = 15; } } catch (Exception ignoredException) { } return itemIndex + 1; }
    /**
     * Sprites wholly off the canvas are skipped. Otherwise the clip narrows to the sprite's
     * rectangle within the stored clip, and the whole sprite is drawn at its unclipped position so
     * the clip alone trims it.
     */
    private static void drawSpriteClipped(int spriteId, int x, int y, int frame, int width, int height, int transform, int anchor) {
        int drawPosX = x - getAnchorX(frame, width);
        int drawPosY = y - getAnchorY(frame, height);
        if (drawPosX < screenWidth && drawPosY < screenHeight && drawPosX + width >= 0 && drawPosY + height >= 0) {
            int draw_y = drawPosY;
            int draw_x = drawPosX;
            int right = draw_x + width;
            int bottom = draw_y + height;

            // The sprite rectangle is intersected with the stored clip rectangle.
            if (draw_x < clipX) draw_x = clipX;
            if (draw_y < clipY) draw_y = clipY;
            if (right > clipX + clipWidth) right = clipX + clipWidth;
            if (bottom > clipY + clipHeight) bottom = clipY + clipHeight;

            screenGraphics.setClip(draw_x, draw_y, right - draw_x, bottom - draw_y);
            drawSprite(spriteId, drawPosX, drawPosY, 0, 0);
            applyClip();
        }
    }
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
        screenGraphics.drawImage(images[frameIdx], dx, dy, 0);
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
        if (!soundReady) initSound();
        // percent is on a 0..64 scale. Multiplying by 100 and shifting right by 6 maps 64 to 100
        // and 32 to 50. The << 8 >> 8 pair sign-extends from bit 23 before the clamp to 0..100.
        int level = percent * 100 >> 6 << 8 >> 8;
        if (level > 100) level = 100;
        else if (level < 0) level = 0;
        volumeLevel = level;
        // The level is pushed to both cache slots and to the current Player, so sounds already
        // loaded follow the new setting.
        for (int slot = 0; slot < 2; slot++) {
            if (cacheEntries[slot] instanceof Player) {
                try {
                    ((VolumeControl) ((Player) cacheEntries[slot]).getControl("VolumeControl")).setLevel(volumeLevel);
                } catch (Exception ex) {}
            }
        }
        if (currentPlayer instanceof Player) {
            try {
                ((VolumeControl) ((Controllable) currentPlayer).getControl("VolumeControl")).setLevel(volumeLevel);
            } catch (Exception ex) {}
        }
    }
    /**
     * This creates an empty two-slot cache and load state soundLoadState[0] = 0. Setting soundReady
     * to true marks the set-up as done, which setVolume and loadSounds test.
     */
    private static void initSound() {
        soundLoadState = new byte[1];
        cacheEntries = new Object[2];
        for (int pass = 0; pass < 1; pass++) soundLoadState[0] = 0;
        soundReady = true;
    }
    private static void loadSounds() {
        if (!soundReady) initSound();
        for (int pass = 0; pass < 1; pass++) {
            // Loading runs only in state 1 and ends in state 2, which stopAllSounds waits for.
            // Later calls do nothing.
            if (soundLoadState[0] == 1) {
                short first = resourceShorts[2724];
                short count = resourceShorts[2723];
                openResource("s", resourceInts[first + 4]);
                // This frees memory before the per-sound buffers are allocated.
                System.gc();
                // Entries first..first+count-1 are read in order from the stream opened above.
                // Only entries with a non-zero kind consume bytes, resourceInts[i + 58] each.
                for (int i = first; i < first + count; i++) {
                    // tick keeps the frame timer running and repaints at most every 100 ms while
                    // sounds load.
                    tick(3, i);
                    byte kindByte;
                    if ((kindByte = resourceBytes[i + 3875]) != 0) {
                        int length = resourceInts[i + 58];
                        // cacheEntries has two slots, so resourceShorts[i + 2725] must be 0 or 1
                        // for every sound.
                        short slot = resourceShorts[i + 2725];
                        try {
                            byte[] buffer = new byte[length];
                            readBytes(0, length, buffer);
                            try {
                                if (kindByte == 0) {
                                    cacheEntries[slot] = null;
                                } else if (kindByte != 3) {
                                    cacheEntries[slot] = buffer;
                                } else {
                                    cacheEntries[slot] = Manager.createPlayer(new ByteArrayInputStream(buffer), getMimeType(kindByte));
                                    ((Player) cacheEntries[slot]).prefetch();
                                    try {
                                        ((VolumeControl) ((Player) cacheEntries[slot]).getControl("VolumeControl")).setLevel(volumeLevel);
                                    } catch (Exception ex) {}
                                }
                            } catch (Exception ex) {}
                        } catch (Exception ex) {}
                    }
                }
                soundLoadState[0] = 2;
            }
        }
    }
    private static void playSound(int slot, int offset, int length) {
        byte kindByte = resourceBytes[slot + 3875];
        if (optionsRecord[0] != 0 && kindByte != 0) {
            // Every kind except 3 is dropped while soundPriority is above 200 and clockTime is
            // below soundEndTime. Starting a sound sets soundPriority to exactly 200, so the first
            // test then fails. stopSound drops soundEndTime to near the minimum, so the second test
            // fails too.
            if (kindByte != 3 && 200 < soundPriority && clockTime < soundEndTime) return;
            if (kindByte != 3) {
                soundEndTime = Integer.MAX_VALUE;
                soundPriority = 200;
            }
            short cacheSlot = resourceShorts[slot + 2725];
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
                    try { ((VolumeControl) ((Controllable) currentPlayer).getControl("VolumeControl")).setLevel(volumeLevel); } catch (Exception ex) {}
                    currentPlayer.prefetch();
                    currentPlayer.setLoopCount(-1);
                    currentPlayer.setMediaTime(0L);
                    currentPlayer.start();
                } catch (Exception ex) {}
            }
        }
    }
    private static void stopSound(int slot) {
        short cacheSlot = resourceShorts[slot + 2725];
        byte kindByte = resourceBytes[slot + 3875];
        // soundReady is the flag initSound sets once cacheEntries exists. Before that there is
        // nothing to stop.
        if (!soundReady) return;
        if (kindByte == 1 || kindByte == 4 || kindByte == 3 || kindByte == 9 || kindByte == 16 || kindByte == 15) {
            if (kindByte != 3) soundEndTime = -2147483647;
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
        if (soundReady) {
            for (int pass = 0; pass < 1; pass++) {
                if (soundLoadState[0] == 2) {
                    short first = resourceShorts[2724];
                    short count = resourceShorts[2723];
                    for (int i = first; i < first + count; i++) stopSound(i);
                }
            }
        }
    }
    // ════════════════════════════════════════════════════════════
    // Anchor offsets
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
    private static void drawText(int fontFlags, String text, int x, int y, int anchor) {
        if (text == null) text = "";
        // Keys 3 and above are bitmap fonts drawn through drawString(int, ...), which takes no
        // anchor, so the anchor is applied to x and y here. Lower keys pass the anchor to
        // Graphics.
        if ((fontFlags & 0x7f) >= 3) {
            x -= getAnchorX(anchor, getTextWidth(fontFlags, text));
            y -= getAnchorY(anchor, getFontHeight(fontFlags));
        }

        Graphics target = screenGraphics;
        int fontKey = fontFlags & 0x7f;
        // setFont is skipped when the Graphics, frame and key all match the last call. Including
        // frameTick forces one setFont per frame.
        if (lastFontGraphics != target || lastFontTick != frameTick || lastFontKey != fontKey) {
            lastFontGraphics = target;
            lastFontTick = frameTick;
            lastFontKey = fontKey;
            target.setFont(getFont(fontKey));
        }

        int color = screenGraphics.getColor();
        screenGraphics.setColor(0);
        // Bit 0x400 adds a black outline: the text is drawn one pixel left, up, right and down.
        // The colour set on entry is then restored for the main pass.
        if ((fontFlags & 0x400) != 0) {
            if ((fontFlags & 0x7f) >= 3) drawString(fontFlags & 0x7f, text, x - 1, y);
            else screenGraphics.drawString(text, x - 1, y, anchor);
            if ((fontFlags & 0x7f) >= 3) drawString(fontFlags & 0x7f, text, x, y - 1);
            else screenGraphics.drawString(text, x, y - 1, anchor);
            if ((fontFlags & 0x7f) >= 3) drawString(fontFlags & 0x7f, text, x + 1, y);
            else screenGraphics.drawString(text, x + 1, y, anchor);
            if ((fontFlags & 0x7f) >= 3) drawString(fontFlags & 0x7f, text, x, y + 1);
            else screenGraphics.drawString(text, x, y + 1, anchor);
        }
        screenGraphics.setColor(color);
        if ((fontFlags & 0x7f) >= 3) drawString(fontFlags & 0x7f, text, x, y);
        else screenGraphics.drawString(text, x, y, anchor);
    }
    private static int getTextWidth(int fontFlags, String text) {
        if ((fontFlags & 0x7f) >= 3) {
            int fontKey = fontFlags & 0x7f;
            int total = 0;
            for (int i = 0; i < text.length(); i++) {
                int charW = charWidth(fontKey, text.charAt(i));
                // Bitmap widths come from resourceBytes at this font's base in resourceShorts plus
                // charWidth's result. They are signed bytes, so a width above 127 reads as
                // negative.
                total += resourceBytes[0 + (resourceShorts[67 + (fontKey - 3)] + charW)];
            }
            return total;
        }
        return getFont(fontFlags).stringWidth(text);
    }
    private static Font getFont(int fontFlags) {
        switch (fontFlags & 0x7f) {
            case 0: return titleFont;
            case 1: return bodyFont;
            case 2: return bigFont;
            case 16: return smallFont;
            // Bitmap keys have no system font; MIDP reads a null font as the default one, but
            // MicroEmulator's setFont fails on null, so the default font is given directly.
            default: return Font.getDefaultFont();
        }
    }
    private static int getFontHeight(int fontFlags) {
        int key;
        if ((key = fontFlags & 0x7f) >= 3) {
            // Bitmap font heights are stored one byte per key, starting at resourceBytes[3870] for
            // key 3.
            return resourceBytes[3870 + (key - 3)];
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
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    // ════════════════════════════════════════════════════════════
    // Timer / Delta
    // ════════════════════════════════════════════════════════════
    private static void resetTimer() {
        frameTick = 0;
        sampleCount = 0;
        frameDelta = 0;
        playTime = 0;
        dirty = false;
        // clockTime restarts at the current time, so the first updateTimer has no backlog to catch
        // up.
        clockTime = (int) System.currentTimeMillis() - startTime;
        for (int i = 0; i < 4; i++) timeSamples[i] = 0;
        blinkPhase = true;
        lastBlinkTime = 0;
    }
    private static void updateTimer() {
        frameTick++;
        lastClockTime = clockTime;
        // Times are int milliseconds since startTime. The subtraction wraps consistently, so
        // deltas stay correct while elapsed time fits in 31 bits.
        int delta = (currentTime = (int) System.currentTimeMillis() - startTime) - lastClockTime;
        for (int i = 0; i < 3; i++) timeSamples[i] = timeSamples[i + 1];
        timeSamples[3] = currentTime;
        if (sampleCount < 4) sampleCount++;
        // timeSamples keeps the last four currentTime samples, oldest first, and sampleCount
        // counts how many are filled, up to 4. The average spans only the filled ones: samples
        // 1000, 1033, 1066 and 1100 give (1100 - 1000) / 3 = 33.
        if (sampleCount > 1) averageDelta = (currentTime - timeSamples[4 - sampleCount]) / (sampleCount - 1);
        else averageDelta = 0;
        frameDelta = clockTime;
        // clockTime first advances by averageDelta, then by a quarter of its remaining gap to
        // currentTime. Java evaluates the left operand first, so the gap uses the already advanced
        // value. Example: clockTime 1060, averageDelta 33 and currentTime 1100 give 1093 + (7 >>
        // 2) = 1094, so frameDelta is 34.
        frameDelta = (clockTime = (clockTime += averageDelta) + (currentTime - clockTime >> 2)) - frameDelta;
        // A jump of more than a second against the previous clockTime, in either direction, counts
        // as a 10 ms step. clockTime itself has already moved by then.
        if (delta < -1000 || delta > 1000) frameDelta = 10;
        if (frameDelta < 0) frameDelta = 0;
        if (inPlay) playTime += frameDelta;
        // blinkPhase flips every 300 ms of clockTime and gives a blink phase. resetTimer starts it
        // as true.
        if (clockTime - lastBlinkTime > 300) {
            blinkPhase = !blinkPhase;
            lastBlinkTime = clockTime;
        }
    }
    // ════════════════════════════════════════════════════════════
    // Save Options
    // ════════════════════════════════════════════════════════════
    private static void saveOptions() {
        // Passes optionsRecord to saveRecord under the name "ropt".
        saveRecord("ropt", optionsRecord);
    }
    // ════════════════════════════════════════════════════════════
    // Size Change
    // ════════════════════════════════════════════════════════════
    private static void setSize(int width, int height) {
        canvasWidth = width;
        screenWidth = width;
        screenHeight = height;
        needsRedraw = true;
        // This is effectively gameStarted && inPlay: the game resets only on a resize while inPlay
        // is set.
        if (gameStarted && (inPlay || !gameStarted)) resetGame();

        if (roundPhase == 7) {
            for (int i = 5; i < 25; i++) removeOverrunBalls(i, true);
        }

        // landscape holds when the width exceeds the height. renderFrame then uses the 320-pixel
        // side column.
        landscape = screenWidth > screenHeight;
        if (messageOpen) {
            // The open message is shown again with its stored caption, message id and cancel-button
            // flag, so its layout follows the new size.
            showMessageFull(caption, captionId, captionHasCancel, false);
        }

        // The scroll mode is saved around renderPage and confirmAction. scrollMode is restored
        // before confirmAction runs, savedScrollMode only after.
        int modeBeforeRender = scrollMode;
        int savedModeBeforeRender = savedScrollMode;
        if (!inPlay) renderPage(true);
        scrollMode = modeBeforeRender;
        if (confirmOpen) {
            confirmOpen = false;
            confirmAction(actionToConfirm);
        }
        savedScrollMode = savedModeBeforeRender;
    }
    // ════════════════════════════════════════════════════════════
    // PAINT
    // ════════════════════════════════════════════════════════════
    private static void renderFrame() {
        if (needsRedraw) setClipRect(0, 0, screenWidth, screenHeight);

        if (loadingPaint) {
            if (showLoadingBox) {
                String label = stringTable[19];
                // One to three dots, cycling with loadingDots on each draw.
                for (int i = 0; i < 1 + loadingDots % 3; i++) label = new StringBuffer().append(label).append(".").toString();
                loadingDots++;
                int textW;
                // The box width is the width of the label with three dots plus a quarter, so it
                // stays fixed as the dots cycle: 80 gives 100. The height is two lines of
                // titleFont.
                int boxWidth = (textW = getTextWidth(0, new StringBuffer().append(stringTable[19]).append("...").toString())) + (textW >> 2);
                int height = titleFont.getHeight();
                int boxY = (screenHeight >> 1) - (height >> 1) - height;
                screenGraphics.setColor(0);
                screenGraphics.fillRect((screenWidth >> 1) - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
                screenGraphics.setColor(7829367);
                screenGraphics.fillRect((screenWidth >> 1) - (boxWidth >> 1), boxY, boxWidth, height << 1);
                screenGraphics.setColor(16777215);
                screenGraphics.drawRect((screenWidth >> 1) - (boxWidth >> 1), boxY, boxWidth, height << 1);
                drawText(0, label, (screenWidth >> 1) - (getTextWidth(0, new StringBuffer().append(stringTable[19]).append("...").toString()) >> 1), screenHeight >> 1, 36);
                // The overlay draws once per showLoadingBox. The next frame with loadingPaint set
                // draws the loading screen.
                showLoadingBox = false;
            } else {
                drawLoadingScreen();
            }
            return;
        }

        if (!inPlay) {
            confirmShown = false;
            setClipRect(0, 0, screenWidth, screenHeight);
            if (confirmOpen) {
                paintScreen(pageStackReady && pageTop >= 0 ? pageStack[pageTop] : 0);
                return;
            }
            if (!introRunning) {
                idleAllowed = true;
                paintScreen(pageStackReady && pageTop >= 0 ? pageStack[pageTop] : 0);
                return;
            }

            int radius = screenWidth >> 5;
            fillGradient(0, 0, screenWidth, screenHeight, 29629, 65535, 64);
            updateSpinners();

            // Each counter maps to y with 8192 as the full screen height. Counters grow by 2 *
            // frameDelta, so a sprite crosses in about 4 s. absValue keeps the sine index
            // non-negative, since % keeps the sign in Java.
            int yA = introSpriteAY * screenHeight >> 13;
            drawSprite(83, (screenWidth >> 1) + (sineTable[absValue(yA * 3) % 512] * radius >> 14), yA, 3, 0);
            introSpriteAY += frameDelta << 1;
            if (yA > screenHeight + 200) introFinished = true;

            int yB = introSpriteBY * screenHeight >> 13;
            drawSprite(84, (screenWidth >> 1) + (sineTable[absValue(yB * 3) % 512] * radius >> 14), yB, 3, 0);
            introSpriteBY += frameDelta << 1;

            int yC = introSpriteCY * screenHeight >> 13;
            drawSprite(85, (screenWidth >> 1) + (sineTable[absValue(yC * 3) % 512] * radius >> 14), yC, 3, 0);
            introSpriteCY += frameDelta << 1;

            paintScene();
            return;
        }

        int splitY;
        // The play area is 322 pixels tall when the width exceeds the height, otherwise 386.
        // splitY is its top and lowerY sits a third of the way down.
        int lowerY = (splitY = screenHeight - (screenWidth > screenHeight ? 322 : 386)) + (screenWidth > screenHeight ? 322 : 386) / 3;
        // The shift binds after the addition: (58 + 2) << 1 = 120, or 144.
        int bottomH = (screenWidth > screenHeight ? 58 : 70) + 2 << 1;

        if (landscape)
            fillGradient(320, 0, screenWidth - 320, screenHeight, getThemeAccentColor(), getThemeHighlightColor(), 32);
        else
            fillGradient(0, 0, screenWidth, splitY, getThemeAccentColor(), getThemeHighlightColor(), 32);

        drawScrollingIcons();

        // Target colours of the board gradient, picked by the player's state
        int tgtA, tgtB, tgtC;
        tgtA = 0;
        tgtB = 0;
        tgtC = 64509;
        // The first matching state wins, in this order: low health, freeze, fire, poison, then
        // magic or charge.
        if (player.shotsLeft <= 3) {
            if (expressionTimer <= 0 && player.shotsLeft != 0) setMascotEyes(6);
            tgtA = 0; tgtB = 0xFF0000; tgtC = 0xFF0000;
        } else if (player.levelUpTimer > 0) {
            tgtA = 0; tgtB = 0x40ABFF; tgtC = 0xE00BFF;
        } else if (player.bonusTimer > 0) {
            tgtA = 0xFF6E02; tgtB = 0xFFFF00; tgtC = 0xFF6E02;
        } else if (player.chainTimer > 0) {
            tgtA = 0xFF00; tgtB = 0; tgtC = 0;
        } else if (player.flashTimer > 0 || player.newBestTimer > 0) {
            tgtA = 0; tgtB = 0xFF00F6; tgtC = 0xFF00F6;
        }

        int aR = tgtA >> 16 & 255, aG = tgtA >> 8 & 255, aBl = tgtA & 255;
        int bR = tgtB >> 16 & 255, bG = tgtB >> 8 & 255, bB = tgtB & 255;
        int cR = tgtC >> 16 & 255, cG = tgtC >> 8 & 255, cB = tgtC & 255;

        // Each channel is stored times 1024 and moves a sixteenth of the way to its target per
        // frame, so the fade is frame-based. Integer division stops it once the gap is under 16,
        // so a channel rising to 255 can settle at 254.
        gradientTopR += ((aR << 10) - gradientTopR) / 16;
        gradientTopG += ((aG << 10) - gradientTopG) / 16;
        gradientTopB += ((aBl << 10) - gradientTopB) / 16;
        gradientMidR += ((bR << 10) - gradientMidR) / 16;
        gradientMidG += ((bG << 10) - gradientMidG) / 16;
        gradientMidB += ((bB << 10) - gradientMidB) / 16;
        gradientBottomR += ((cR << 10) - gradientBottomR) / 16;
        gradientBottomG += ((cG << 10) - gradientBottomG) / 16;
        gradientBottomB += ((cB << 10) - gradientBottomB) / 16;

        int topRgb = (gradientTopR >> 10) << 16 | (gradientTopG >> 10) << 8 | gradientTopB >> 10;
        int midRgb = (gradientMidR >> 10) << 16 | (gradientMidG >> 10) << 8 | gradientMidB >> 10;
        int botRgb = (gradientBottomR >> 10) << 16 | (gradientBottomG >> 10) << 8 | gradientBottomB >> 10;

        if (landscape) {
            screenGraphics.setColor(getThemeBackgroundColor());
            screenGraphics.fillRect(0, 0, 320, screenHeight);
            int panelX;
            int panelW;
            // With halfBoardMode the panel is narrower: half-width 110 or 131 instead of 160 or
            // 192. The wide case is clamped to the 320-pixel column.
            if (halfBoardMode) {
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
            fillGradient(panelX, baseY, panelW, (screenWidth > screenHeight ? 322 : 386) / 3, topRgb, midRgb, 32);
            fillGradient(panelX, midY, panelW, fullY - bottomH - midY, midRgb, botRgb, 32);
            fillGradient(panelX, fullY - bottomH, panelW, bottomH, botRgb, 0, 32);

        } else {
            fillGradient(0, splitY, screenWidth, (screenWidth > screenHeight ? 322 : 386) / 3, topRgb, midRgb, 32);
            fillGradient(0, lowerY, screenWidth, screenHeight - bottomH - lowerY, midRgb, botRgb, 32);
            fillGradient(0, screenHeight - bottomH, screenWidth, bottomH, botRgb, 0, 32);

            int sideX = screenWidth >> 1;
            int sideW;
            if (halfBoardMode) {
                sideW = sideX - (screenWidth > screenHeight ? 110 : 131);
            } else {
                sideW = sideX - (screenWidth > screenHeight ? 160 : 192);
            }
            screenGraphics.setColor(getThemeBackgroundColor());
            screenGraphics.fillRect(0, splitY, sideW, screenHeight - splitY);
            screenGraphics.fillRect(screenWidth - sideW - 1, splitY, sideW + 1, screenHeight - splitY);
        }

        drawBottomPanel();
        if (landscape) drawBackground();
        else drawSideBorders();
        drawPillars();
        drawMascot();
        drawProgressBar();
        if (landscape) drawLivesGrid();
        else drawLivesRow();
        drawUnits();

        if (!messageOpen) {
            drawCursor();
            drawParticles();
            drawBalls();
        }

        drawCornerButtons();

        // Any active status timer draws the bar with false. Otherwise the bar appears only while
        // energy is above -8192.
        if (player.noMoveTimer > 0 || player.newBestTimer > 0 || player.bonusTimer > 0 || player.chainTimer > 0 || player.levelUpTimer > 0 || player.multiplierTimer > 0)
            drawBanner(130, false);
        else if (player.bannerX > -8192)
            drawBanner(130, true);

        drawStatus();

        if (!messageOpen || allLevelsCleared) drawKindZeroParticles();
        if (allLevelsCleared) {
            if (messageOpen) drawMessagePanel();
            drawSkipButton();
            paintScene();
        }

        if (!messageOpen) drawPopups();
        if (tutorialMode && !messageOpen) drawSkipButtonWithoutMessage();
        // needsRedraw is cleared last, so the full-screen clip at the top applies only after a
        // resize or tick sets it again.
        needsRedraw = false;
    }
    private static void tick(int unusedA, int unusedB) {
        // Nothing runs until gameActive is set. Both arguments are ignored.
        if (!gameActive) return;
        updateTimer();
        // If clockTime went backwards, lastPaintTime is pulled behind it so the 100 ms test still
        // fires.
        if (lastPaintTime > clockTime) lastPaintTime = clockTime - 1000;
        if (clockTime - lastPaintTime > 100) {
            waitForPaint();
            lastPaintTime = clockTime;
        }
        needsRedraw = true;
    }
    public final void hideNotify() {
        resumeDelay = 100;
        if (introRunning && !confirmOpen) {
            introFinished = true;
        }
        needsRedraw = true;
        stopAllSounds();
        // Pauses only during play and only when pauseDisabled is off. The platform may call this
        // from its own thread, so the game loop opens the pause menu between two frames.
        if (inPlay && !pauseDisabled) {
            pauseRequested = true;
        }
        // loopIdle stays set while hidden and is cleared by showNotify.
        loopIdle = true;
    }
    public final void showNotify() {
        // A resume is flagged only when a game is loaded and pendingState is positive.
        if (resourcesLoaded && lastSoundOn > 0) {
            musicRestartPending = true;
        }
        // Keys held at hide time are forgotten, so no release is awaited.
        resetInput();
        needsRedraw = true;
        paintPending = true;
        if (introRunning && !confirmOpen) {
            introFinished = true;
        }
        loopIdle = false;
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
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception ex) {}
            dataStream = null;
        }
    }
    // Opens a bundled resource and skips to the given offset
    private static void openResource(String name, long offset) {
        try {
            tick(4, (int) offset);
            // The old stream is closed first. If anything below fails, resourceStream stays null
            // and later reads throw.
            closeResource();
            DataInputStream stream = new DataInputStream(instance.getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
            // skip may skip fewer bytes than asked, so this loops until the offset is used up.
            for (; offset > 0L; offset -= stream.skip(offset)) {}
            dataStream = stream;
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
            read = dataStream.read(buffer, offset, length);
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
        byte[] data = loadBytes(0, offset, length, null);
        for (int pos = 0; pos < length; pos += 4) {
            values[pos >> 2] = ((data[pos] & 0xff) << 24) + ((data[pos + 1] & 0xff) << 16) + ((data[pos + 2] & 0xff) << 8)
                    + (data[pos + 3] & 0xff);
        }
        return values;
    }
    private static void vibrate(int duration) {
        // A nonzero optionsRecord[1] enables vibration.
        if (optionsRecord[1] != 0) {
            MainMidlet.display.vibrate(duration);
        }
    }
    private static void loadTexts(int textId) {
        // A non-null entry means the table is loaded. All 253 strings are read in one pass from
        // resource "l".
        if (stringTable[resourceShorts[textId + 1381]] != null) {
            return;
        }
        try {
            openResource("l", resourceInts[0]);
            for (int index = 0; index < 253; index++) {
                stringTable[index] = dataStream.readUTF();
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
        return new StringBuffer().append(text.substring(0, indexOf)).append(value)
                .append(text.substring(indexOf + marker.length(), text.length())).toString();
    }
    public final void pointerDragged(int x, int y) {
        dragging = true;
        pointerPosX = x;
        pointerPosY = y;
        pointerChanged = true;
    }
    public final void pointerPressed(int x, int y) {
        pointerPosX = x;
        pointerPosY = y;
        pressX = x;
        pressY = y;
        pointerChanged = true;
        // Only presses inside the screen queue the tap key, but the coordinates are stored either
        // way.
        if (pointerPosX >= 0 && pointerPosX < screenWidth && pointerPosY >= 0 && pointerPosY < screenHeight) {
            keyPressed(47);
        }
    }
    public final void pointerReleased(int x, int y) {
        pointerPosX = x;
        pointerPosY = y;
        pointerChanged = true;
        dragging = false;
        if (pointerPosX >= 0 && pointerPosX < screenWidth && pointerPosY >= 0 && pointerPosY < screenHeight) {
            keyReleased(47);
        }
    }
    private static void resetInput() {
        keyQueueLength = 0;
        for (int key = 0; key < 132; key++) {
            keyDown[key] = false;
        }
        pointerPosX = -1;
        pointerPosY = -1;
        pressX = -1;
        pressY = -1;
    }
    public final void keyPressed(int keyCode) {
        lastEventTime = (int) System.currentTimeMillis();
        boolean tooHigh;
        boolean tooLow;
        synchronized (inputLock) {
            // Any press, even one rejected below, wakes threads waiting on keyLock.
            inputLock.notifyAll();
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
                if (scrollMode != 0) {
                    if (scrollMode == 0) {
                        continue;
                    }
                    int handled;
                    modeKeys: {
                        if ((scrollMode & 1) == 1) {
                            if (isKey(key, 262176)) {
                                scrollText(4);
                                handled = 1;
                                break modeKeys;
                            }
                            if (isKey(key, 262180)) {
                                scrollText(2);
                                handled = 1;
                                break modeKeys;
                            }
                        }
                        // A tap inside the scroll area records the scroll start and starts a
                        // scroll unless it lands in touch zone 2 or 3. Handling then goes on,
                        // since handled stays 0.
                        if ((scrollMode & 2) == 2 && isKey(key, 57)) {
                            scrolling = false;
                            if (pointerPosX > scrollAreaX && pointerPosY > scrollAreaY && pointerPosX < scrollAreaX + scrollAreaWidth
                                    && pointerPosY < scrollAreaY + scrollAreaHeight) {
                                if (!isTouchInZone(3) && !isTouchInZone(2)) {
                                    scrolling = true;
                                }
                                anchorScroll = scrollPos;
                                scrollLastY = pointerPosY;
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
                    dragOriginX = pointerPosX;
                    dragOriginY = pointerPosY;
                    pointerVelY = 0;
                    pointerVelX = 0;
                    int button = pickNodeAt(pointerPosX, pointerPosY);
                    eventArgs[0] = 57;
                    sendEvent(button, 1);
                    setTouchState(2);
                    boolean hit = button != 0;
                    removeExpiredNode();
                    consumed = hit;
                } else {
                    consumed = handleNodeKey(key, true);
                }
                if (!consumed) {
                    if (!inPlay) {
                        if (!playRequested && !confirmOpen) {
                            if (introRunning) {
                                if (introSceneBuilt) {
                                    resetFrame();
                                }
                            } else {
                                switch (pageKind) {
                                    case 1:
                                        if (handleMenuKey(key, pageStackReady && pageTop >= 0 ? pageStack[pageTop] : 0)) {}
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    } else {
                        if (tutorialMode) {
                            if (isKey(key, 131102)) {
                                endTutorial();
                            }
                        } else if (isKey(key, 131102)) {
                            resetGame();
                        }
                        if (isKey(key, 57)) {
                            tapConsumed = false;
                        }
                        if (isKey(key, 458768) && messageOpen) {
                            dismissMessage();
                        }
                        if (!messageOpen && player.velX <= 0 && player.health <= 0) {
                            // In the tutorial, only some stages accept board input
                            int allowed = 1;
                            if (tutorialMode) {
                                // Only stages 6, 12, 17, 22 and 27 qualify. The release path
                                // repeats this list, so both must change together.
                                switch (tutorialStage) {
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
                                    if (gridRow < 2) {
                                        lastRow = ++gridRow;
                                    }
                                    continue;
                                }
                                if (isKey(key, 262144)) {
                                    if (gridRow > -1) {
                                        lastRow = --gridRow;
                                    }
                                    continue;
                                }
                                if (isKey(key, 262152)) {
                                    if (gridColumn > -2) {
                                        lastColumn = --gridColumn;
                                    }
                                    continue;
                                }
                                if (isKey(key, 262156)) {
                                    if (halfBoardMode) {
                                        if (gridColumn < 0) {
                                            lastColumn = ++gridColumn;
                                        }
                                        continue;
                                    }
                                    if (gridColumn < 2) {
                                        lastColumn = ++gridColumn;
                                    }
                                    continue;
                                }
                                if (isKey(key, 327703) && player.gameOverTimer <= 0 && cursorShown) {
                                    // Adding 2 turns the centred cell into 0-based indices, so
                                    // column -2, row -1 becomes (0, 1).
                                    turnPieceAt(gridColumn + 2, gridRow + 2, player.turnDirection);
                                }
                                if (isKey(key, 131100) && player.gameOverTimer <= 0 && cursorShown) {
                                    // Any direction other than 1 becomes 1.
                                    if (player.turnDirection == 1) {
                                        player.turnDirection = -1;
                                    } else {
                                        player.turnDirection = 1;
                                    }
                                }
                                if (player.level > 0 && !tutorialMode && !player.leftButtonUsed && isKey(key, 58)) {
                                    player.leftButtonUsed = true;
                                } else if (gameType != 190 && !halfBoardMode && isKey(key, 58)) {
                                    player.hintTapTimer = 3000;
                                    player.hintDelay = 0;
                                }
                            }
                            // The press point is the drag origin for the length test on release.
                            anchorX = pressX;
                            anchorY = pressY;
                            if (pointerUpdated && !isKey(key, 327703)) {
                                pointerScaledX = pointerPosX;
                                pointerScaledY = pointerPosY;
                                // Positions are scaled to 0..8191 whatever the screen size; x =
                                // 120 on a 240-wide screen gives 4096.
                                pointerScaledX = (pointerScaledX << 13) / screenWidth;
                                pointerScaledY = (pointerScaledY << 13) / screenHeight;
                                // Cells are kept as column -2..2 and row -1..2. A point off the
                                // board, or any touch while moveTimer runs, falls back to the last
                                // cell.
                                if ((gridRow = getRow(gridColumn = getColumn() - 2) - 2) < -1 || gridRow > 2 || gridColumn < -2
                                        || gridColumn > 2 || player.gameOverTimer > 0) {
                                    gridColumn = lastColumn;
                                    gridRow = lastRow;
                                }
                                // With halfBoard only columns -2..0 may be chosen.
                                if (halfBoardMode && gridColumn > 0) {
                                    gridColumn = lastColumn;
                                    gridRow = lastRow;
                                }
                                lastColumn = gridColumn;
                                lastRow = gridRow;
                                dragActive = true;
                            }
                        } else if (tutorialMode && pointerUpdated) {
                            int x = pressX;
                            int y = pressY;
                            // The exit target is the 40 by 40 square around skipButtonX,
                            // skipButtonY, edges excluded.
                            if (x != -1 && y != -1 && x > skipButtonX - 20 && x < skipButtonX + 20 && y > skipButtonY - 20
                                    && y < skipButtonY + 20) {
                                endTutorial();
                                dismissMessage();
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
                    int button = pickNodeAt(pointerPosX, pointerPosY);
                    eventArgs[0] = 57;
                    sendEvent(button, 2);
                    setTouchState(1);
                    boolean hit = button != 0;
                    removeExpiredNode();
                    consumed = hit;
                } else {
                    consumed = handleNodeKey(key, false);
                }
                if (!consumed) {
                    if (!inPlay) {
                        int menuItem = pageStackReady && pageTop >= 0 ? pageStack[pageTop] : 0;
                        if (isSliderScreen(menuItem)) {
                            if (isKey(key, 262152)) {
                                slideToPreviousPage();
                            } else if (isKey(key, 262156)) {
                                slideToNextPage();
                            }
                        }
                        if (isFireKey(pageStackReady && pageTop >= 0 ? pageStack[pageTop] : 0)) {
                            // Soft keys sit in the bottom strip of height getFontHeight(3), left or
                            // right of a central gap four button sizes wide.
                            if (pointerPosY > screenHeight - 1 - getFontHeight(3)
                                    && pointerPosX < (screenWidth >> 1) - (getFontHeight(3) << 1)) {
                                leftSoftKey(-1);
                            }
                            if (pointerPosY > screenHeight - 1 - getFontHeight(3)
                                    && pointerPosX > (screenWidth >> 1) + (getFontHeight(3) << 1)) {
                                goBack();
                            }
                        }
                        confirmShown = false;
                    } else {
                        if (!messageOpen && player.velX <= 0 && player.health <= 0) {
                            int allowed = 1;
                            if (tutorialMode) {
                                switch (tutorialStage) {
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
                            if (!messageOpen && player.velX <= 0 && player.health <= 0) {
                                int startX = pressX;
                                int startY = pressY;
                                int endX = pointerPosX;
                                int endY = pointerPosY;
                                dragActive = false;
                                // A value of -1 means resetInput ran since the press, so a release
                                // with no matching press selects nothing.
                                if (startX != -1 && startY != -1 && endX != -1 && endY != -1) {
                                    pointerScaledX = (startX << 13) / screenWidth;
                                    pointerScaledY = (startY << 13) / screenHeight;
                                    if (allowed != 0 && player.gameOverTimer <= 0) {
                                        // A long drag rotates against the current direction
                                        // Both deltas are scaled by 65536 before the distance and
                                        // shifted back after. The limit works out to 237568 / 3500
                                        // = 67 when the screen is wider than tall, and 286720 /
                                        // 3500 = 81 otherwise.
                                        if ((distance(absValue(endX - anchorX) << 16,
                                                absValue(endY - anchorY) << 16) >> 16)
                                                > ((screenWidth > screenHeight ? 58 : 70) << 12) / 3500) {
                                            turnPieceUnderPointer(-player.turnDirection);
                                        } else {
                                            turnPieceUnderPointer(player.turnDirection);
                                        }
                                    }
                                    // The cell is chosen from the press point, not the release
                                    // point.
                                    handlePointer(startX, startY);
                                }
                                dragDirection = 1;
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
                            if (!tapConsumed && messageOpen) {
                                dismissMessage();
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
                if ((code = resourceShorts[(key & 0xffff) + offset]) < 132 && keyDown[code]) {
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
            if (resourceShorts[(expected & 0xffff) + offset] == key) {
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
        lastFontKey = -1;
        // Only paints requested through requestPaint render; other repaints draw nothing.
        if (!repaintRequested) {
            return;
        }
        repaintRequested = false;
        screenGraphics = g;
        renderFrame();
        paintDone = true;
    }
    private static void waitForPaint() {
        // Returns at once if the previous paint has not finished, instead of queueing another.
        if (!paintDone) {
            return;
        }
        paintPending = false;
        loadingPaint = true;
        instance.requestPaint();
        // The calling thread spins here until paint() has run.
        do {
            try {
                Thread.yield();
            } catch (Exception ex) {}
        } while (!paintDone);
        loadingPaint = false;
        needsRedraw = true;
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
                destroyMidlet();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
    public final void run()
    {
        screenWidth = getWidth();
        screenHeight = getHeight();
        canvasWidth = screenWidth;
        gameActive = false;
        scoreTableId = -1;
        paintDone = true;
        scrollMode = 0;
        startScroll(0, 0);
        scrollPos = 0;
        scrollDecayTime = 0;
        scrollStart = 0;
        laidOutText = null;
        try
        {
            // Resource layout is 3902 raw bytes, then 4384 big-endian shorts, then 85 big-endian
            // ints. Any exception is swallowed, so a short or missing resource leaves later
            // entries zero, or leaves arrays unallocated if it fails earlier.
            openResource("i", 0L);
            resourceBytes = new byte[3902];
            readBytes(0, 3902, resourceBytes);
            resourceShorts = new short[4384];
            for (int index = 0; index < 4384; ++index)
            {
                resourceShorts[index] = dataStream.readShort();
            }
            resourceInts = new int[85];
            for (int index = 0; index < 85; ++index)
            {
                resourceInts[index] = dataStream.readInt();
            }
            closeResource();
        }
        catch (Exception ex)
        {
        }
        gameStarted = false;
        inPlay = false;
        loadingPaint = false;
        paintPending = false;
        needsRedraw = true;
        // gameActive is cleared at the top of run, so this setup repeats on every entry to run.
        if (!gameActive)
        {
            startTime = (int)System.currentTimeMillis();
            clockTime = 0;
            currentTime = 0;
            lastClockTime = 0;
            resetTimer();
            // The stored options must be exactly 16 bytes. A missing or different-sized record is
            // replaced by defaults with bytes 0 and 1 set to 1.
            if ((optionsRecord = loadRecord("ropt")) == null || optionsRecord.length != 16)
            {
                optionsRecord = new byte[16];
                for (int index = 0; index < 16; ++index)
                {
                    optionsRecord[index] = 0;
                }
                optionsRecord[0] = 1;
                optionsRecord[1] = 1;
                optionsRecord[2] = 0;
            }
            optionsRecord[0] = 0;
            savedVolume = optionsRecord[2];
            optionsRecord[2] = 0;
            if (!soundReady)
            {
                initSound();
            }
            // soundLoadState must already be allocated here. Its byte 0 acts as a once-only marker
            // for this block.
            if (soundLoadState[0] <= 0)
            {
                soundLoadState[0] = 1;
                if (optionsRecord[0] != 0)
                {
                    loadSounds();
                }
            }
            canAct = true;
            // These are fixed pools: 250 nodes with an empty free stack, and 25 key bindings.
            // Nothing here grows them.
            nodes = new LevelData[250];
            for (int index = 0; index < 250; ++index)
            {
                nodes[index] = new LevelData();
            }
            freeNodeStack = new int[250];
            freeNodeCount = 0;
            eventArgs = new int[4];
            keyBindings = new Effect[25];
            for (int index = 0; index < 25; ++index)
            {
                keyBindings[index] = new Effect();
            }
            keyBindingCount = 0;
            // nodes[0] is the root that every update step starts from, so counting begins at 1.
            nextNodeId = 1;
            setDragMode(1);
            hoverNode = -1;
            pointerVelY = 0;
            pointerVelX = 0;
            grabbedNodeX = -1;
            grabbedNodeY = -1;
            resetScene();
            introFinished = false;
            introRunning = true;
            pendingPage = -1;
            introSceneBuilt = false;
            pageStackReady = false;
            pageTitleId = -1;
            pendingPausePage = -1;
            confirmOpen = false;
            confirmShown = false;
            musicRestartPending = false;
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
            tapConsumed = false;
            loadTexts(0);
            gameActive = true;
            loadGroup(0);
            resourcesLoaded = true;
        }
        gameStarted = false;
        inPlay = false;
        loadingPaint = false;
        paintPending = false;
        needsRedraw = true;
        showLoadingBox = false;
        loopIdle = false;
        loadState();
        resetInput();
        while (gameThread != null)
        {
            idleAllowed = false;
            // While loopIdle is set, the loop only polls every 100 ms, still honouring a cleared
            // gameThread. A pause that hideNotify asked for is opened first.
            while (loopIdle || pauseRequested)
            {
                if (pauseRequested)
                {
                    pauseRequested = false;
                    resetGame();
                    continue;
                }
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
            if (scrollMode != 0)
            {
                if ((scrollMode & 1) != 0)
                {
                    // scrollPos carries 10 fractional bits: its upper bound is the last
                    // scrollStops entry shifted left by 10. scrollStopCount must be at least 1
                    // here, or the index is −1.
                    if (isKeyDown(262176) && !isScrollRunning() && scrollPos > 0)
                    {
                        addScrollDelta(-frameDelta * 48);
                    }
                    if (isKeyDown(262180) && !isScrollRunning() && scrollPos < scrollStops[scrollStopCount - 1] << 10)
                    {
                        addScrollDelta(frameDelta * 48);
                    }
                }
                if ((scrollMode & 2) != 0)
                {
                    if ((scrollMode & 4) != 0 && isKeyDown(57) && (isTouchInZone(2) || isTouchInZone(3)) && !scrolling)
                    {
                        if (isTouchInZone(2) && scrollPos > 0)
                        {
                            addScrollDelta(-frameDelta * 48);
                        }
                        if (isTouchInZone(3) && scrollPos < scrollStops[scrollStopCount - 1] << 10)
                        {
                            addScrollDelta(frameDelta * 48);
                        }
                        scrolling = false;
                    }
                    else if (isKeyDown(57) && scrolling)
                    {
                        // Dragging moves the view by the cursor's travel from the anchor, shifted
                        // into the same 10-bit fraction as scrollPos. anchorDelta keeps the last
                        // per-frame travel for release.
                        scrollPos = anchorScroll + (pressY - pointerPosY << 10);
                        clampScrollPos();
                        scrollBase = scrollPos;
                        scrollOffset = 0;
                        anchorDelta = scrollLastY - pointerPosY;
                        scrollLastY = pointerPosY;
                        scrollDragged = true;
                    }
                    else if (scrollDragged)
                    {
                        // After release, the last drag step is applied once more as a final nudge,
                        // and then the effect ends.
                        addScrollDelta(anchorDelta << 10);
                        scrollDragged = false;
                    }
                }
            }
            if (mapMode == MAPMODE_LEVELSELECTION)
            {
                int hover = getHoverId();
                int dx = pointerPosX - dragOriginX;
                int dy = pointerPosY - dragOriginY;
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
                pointerVelX = (blend * velX >> 16) + (keep * pointerVelX >> 16);
                pointerVelY = (blend * velY >> 16) + (keep * pointerVelY >> 16);
                // If the previously hovered id no longer exists, it is forgotten so it is not
                // disabled later.
                boolean hadBox = (findSlotById(hoverNode) != -1);
                if (!hadBox)
                {
                    hoverNode = -1;
                }
                if (hover == -1)
                {
                    if (hoverNode != -1)
                    {
                        disableBranch(hoverNode);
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
                            if (hoverNode != hover && hoverNode != -1 && getNodeType(hoverNode) != 3)
                            {
                                disableBranch(hoverNode);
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
                            if (hover != hoverNode)
                            {
                                setNodeType(hoverNode, 0);
                            }
                            updateDrag();
                            break;
                        }
                        default:
                            break;
                    }
                    dragOriginX = getCursorX();
                    dragOriginY = getCursorY();
                    hoverNode = hover;
                }
            }
            int prevDelta = frameDelta;
            // This is a fixed-step update. Elapsed frameDelta accumulates in alpha and each pass
            // consumes 16, with the remainder carried to the next frame. Alpha 10 plus frameDelta
            // 40 runs three steps and leaves 2. A short frame may run no step, but updateNodeState
            // below still runs once.
            for (alpha += frameDelta; alpha >= 16; alpha -= 16)
            {
                if (mapMode == MAPMODE_LEVELSELECTION)
                {
                    switch (dragMode)
                    {
                        case 3:
                        {
                            if (grabbedNodeX != -1)
                            {
                                setUpperLimits(grabbedNodeX, getCursorX(), -1);
                            }
                            if (grabbedNodeY != -1)
                            {
                                setUpperLimits(grabbedNodeY, -1, getCursorY());
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                else if (mapMode == MAPMODE_GAME)
                {
                    if (!isValidNode(activeNode))
                    {
                        activeNode = 0;
                    }
                }
                updateNodeMotion(nodes[0]);
                updateChildren(nodes[0]);
            }
            updateNodeState(nodes[0]);
            lastFrameDelta = prevDelta;
            if (inPlay)
            {
                boolean frameDone;
                if (gridDirty)
                {
                    frameDone = false;
                }
                else
                {
                    paintPending = true;
                    if (dragging)
                    {
                        // gridReady marks a vertical drag of more than 5 pixels from gridDepth;
                        // smaller movement leaves it false.
                        int gap;
                        if ((gap = pressY - pointerPosY) < 0)
                        {
                            gap = -gap;
                        }
                        if (gap > 5)
                        {
                            tapConsumed = true;
                        }
                        else
                        {
                            tapConsumed = false;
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
                    endGame();
                    resetTimer();
                    gameStarted = false;
                    inPlay = false;
                    needsRedraw = true;
                    paintPending = false;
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
                paintPending = false;
                needsRedraw = true;
                inPlay = true;
                if (!gameStarted)
                {
                    confirmText = null;
                    resetTimer();
                    gameStarted = true;
                    startGame();
                }
                else
                {
                    if (dialogText != null)
                    {
                        layoutText(scrollAreaX, scrollAreaY, dialogText, scrollAreaWidth, scrollAreaHeight, false, textRemembered);
                        barW = hudX;
                        barH = hudY2;
                        boxW = hudAlpha;
                        boxH = hudScale;
                        hudX2 = barX;
                        hudY3 = barY;
                        scrollMode = textScrollMode;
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
            if (paintPending)
            {
                if (canvasWidth != instance.getWidth())
                {
                    setSize(instance.getWidth(), instance.getHeight());
                }
                instance.requestPaint();
                // This waits, yielding, until exitRequested is true and busy stays false across
                // one yield. busy is cleared on every pass, so only a write from another thread
                // during the yield keeps the loop going.
                do
                {
                    keyActivity = false;
                    try
                    {
                        Thread.yield();
                    }
                    catch (Exception ex)
                    {
                    }
                }
                while (!paintDone || keyActivity);
                paintPending = false;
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
            // The non-short-circuit & evaluates all three operands. idleAllowed is cleared at the
            // top of each pass, so the idle wait only happens if it was set during this pass. The
            // wait lasts up to 10 s on inputLock, and a notify on that lock ends it early.
            if (!inPlay & idleAllowed & lastEventTime + 10000 < (int)System.currentTimeMillis())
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
        saveOptions();
    }
    private static void destroyMidlet()
    {
        midlet.destroyApp(false);
    }
    private static void resetGame()
    {
        stopAllSounds();
        inPlay = false;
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
        if (introRunning)
        {
            loadTexts(1);
            optionsRecord[0] = 0;
            confirmAction(8);
            return;
        }
        playRequested = false;
        pageTop = -1;
        // When the game is already started, the pendingPausePage page is shown once and then
        // cleared; otherwise page 2 is shown.
        if (gameStarted)
        {
            if (pendingPausePage != -1)
            {
                pushPage(pendingPausePage);
                pendingPausePage = -1;
            }
            else
            {
                pushPage(2);
            }
            stopAllSounds();
            return;
        }
        loadGroup(1);
        loadTexts(2);
        if (!pageStackReady)
        {
            try
            {
                String appProperty;
                // A missing or empty property, a property equal to the literal, or any exception
                // while reading it all set the same flag.
                if ((appProperty = midlet.getAppProperty("X-Mrg-GMG-URL")) == null || appProperty.equals("") || appProperty.equals("GMGL"))
                {
                    resourceShorts[2970] = 2;
                }
            }
            catch (Exception ex)
            {
                resourceShorts[2970] = 2;
            }

            int slotIndex = findChildIndex(0, 18);
            short tableBase = resourceShorts[2883];
            short childId = resourceShorts[2752 + (tableBase + 4 + slotIndex)];
            int insertIndex = findChildIndex(0, childId);
            int value = 15;
            // The list sits in resourceShorts at 2752 + listBase, with its length at +2 and entries
            // from +3. tableBase and listBase read the same word, so childId is the entry just
            // after position slotIndex.
            short listBase = resourceShorts[0 + 2883];
            // shift the list entries up to make room, then store the value at the insert position
            for (int pos = resourceShorts[2752 + (listBase + 2)] - 1; pos > insertIndex; pos--)
            {
                resourceShorts[2752 + (listBase + pos + 3)] = resourceShorts[2752 + (listBase + pos + 2)];
            }
            // The length word is left unchanged, so the shift overwrites the former last entry and
            // the list keeps its size.
            resourceShorts[2752 + (listBase + insertIndex + 3)] = (short) value;
            if (!pageStackReady)
            {
                setChildValue(0, 15, 1);
                setChildValue(0, 1, 15);
                lastPaintTime = 0;
                tutorialMode = false;
                gameType = 190;
                halfBoardMode = false;
                tutorialLayout = null;
                tutorialPieceQueue = null;
                levelTable = null;
                defaultScores = null;
                trophyNumbers = null;
                buttonIndex = null;
                // landscape is set when the screen is wider than it is tall.
                if (screenWidth > screenHeight)
                {
                    landscape = true;
                }
                else
                {
                    landscape = false;
                }
                logoY = -40960;
                logoVelocity = 0;
                logoAccel = 1;
                focusEntry = -1;
                scrollUpButton = 0;
                scrollDownButton = 0;
                listNode = 0;
                maxScroll = 0;
                helpLabel = "";
                canContinue = false;
                hintText = null;
                roundPhase = 9;
                // This is two-thirds of the width as a fraction of 8192. For a width of 240: 160
                // << 13 = 1310720, and 1310720 / 240 = 5461.
                tickerPos = (tickerPos = (tickerPos = screenWidth - screenWidth / 3) << 13) / screenWidth;
                lastTickerText = null;
                buildHintText("empty");
                captionSaved = false;
                savedCaption = null;
                savedCaptionId = -1;
                savedCaptionHasCancel = false;
                messageOpen = false;
                caption = null;
                captionId = -1;
                shownMessageId = -1;
                messageSlideTime = -1;
                textUpButton = -1;
                textDownButton = -1;
                messageTimer = -1;
                messageHeight = -1;
                captionHasCancel = false;
                backdropDelay = -1;
                sliderNode = -1;
                sliderTop = -1;
                sliderBottom = -1;
                sliderLeft = -1;
                sliderRight = -1;
                sliderTargetX = -1;
                currentPageNode = -1;
                leftArrowNode = -1;
                rightArrowNode = -1;
                pageCount = -1;
                sideMargin = -1;
                sliderTextTop = -1;
                restoreFlags();
                infoShown = true;
                pendingGameType = 190;
                lastSoundOn = optionsRecord[0];
                resourceShorts[3058] = 0;
                resourceShorts[3062] = 0;
                resourceShorts[3066] = 0;
                resourceShorts[3054] = 0;
                resourceShorts[3070] = 0;
                resourceShorts[3046] = 0;
                resourceShorts[3046] = 0;
                resourceShorts[3010] = 2;
                resourceShorts[3070] = 0;
                resourceShorts[3014] = 2;
                byte tier;
                // Stored byte 4 in the range 1–40 selects the first flag set; zero, negative or
                // higher values select the second.
                if ((tier = optionsRecord[4]) > 0 && tier < 41)
                {
                    resourceShorts[3030] = 2;
                    resourceShorts[3034] = 0;
                    resourceShorts[3038] = 0;
                    resourceShorts[3042] = 0;
                }
                else
                {
                    resourceShorts[3030] = 0;
                    resourceShorts[3034] = 2;
                    resourceShorts[3038] = 2;
                    resourceShorts[3042] = 2;
                }
                defaultScores = loadInts(0, 0, 160, null);
                trophyNumbers = loadInts(0, 2304, 132, null);
                ballX = nextRandom() % 8192;
                ballVx = 8;
                ballY = nextRandom() % 8192;
                ballVy = nextRandom() % 8;
                buttonIndex = loadInts(0, 160, 76, null);
                pageStackReady = true;
            }
        }
        pushPage(0);
        if (pendingPage != -1)
        {
            pushPage(pendingPage);
            pendingPage = -1;
        }

    }
    /**
     * Returns true when the frame only needs drawing. It returns false after playRequested input is
     * handed to handleInput.
     */
    private static boolean updatePhase()
    {
        if (introRunning)
        {
            // The first-run scene is built only once, and not when a save exists.
            if (!introSceneBuilt && !confirmOpen)
            {
                resetScene();
                spinnerX = new int[16];
                spinnerY = new int[16];
                spinnerSprite = new int[4];
                spinnerSpeed = new int[4];
                spinnerSprite[0] = 32;
                spinnerSprite[1] = 33;
                spinnerSprite[2] = 33;
                spinnerSprite[3] = 34;
                spinnerSpeed[0] = 1;
                spinnerSpeed[1] = 2;
                spinnerSpeed[2] = 2;
                spinnerSpeed[3] = 3;
                for (int index = 0; index < 16; ++index)
                {
                    // The masks keep these non-negative: spinnerX holds multiples of 4 up to 32764,
                    // and spinnerY ranges over 0–8191.
                    spinnerX[index] = (nextRandom() & 8191) << 2;
                    spinnerY[index] = nextRandom() & 8191;
                }
                int unit;
                // screenHeight must be nonzero. For height 320, unit is 5120 and spacing is 7680,
                // giving introSpriteAY −17408 and introSpriteBY −9728.
                int spacing = (unit = 1638400 / screenHeight) + (unit >> 1);
                introSpriteAY = -(spacing + 2048 + spacing);
                introSpriteBY = -(spacing + 2048);
                introSpriteCY = -2048;
                // The label is sized to its text plus 45 and pinned to the top-right corner.
                if (getSelectLabelId() != -1)
                {
                    int labelWidth = getTextWidth(3, stringTable[getSelectLabelId()]) + 45;
                    int labelNode;
                    setStateBits(labelNode = createNamedNode(6, 0, stringTable[getSelectLabelId()], screenWidth - labelWidth, 0, labelWidth, 45), 128, false);
                    bindKeyToNode(labelNode, 458768, 1);
                }
                stopSound(5);
                stopSound(4);
                lastSoundOn = optionsRecord[0];
                playSound(4, 200, 0);
                introSceneBuilt = true;
            }
            // A showNotify that arrives after run() has started but before the sound prompt
            // opens sets introFinished too; the intro is skipped only once the prompt is answered,
            // since the menu needs the intro scene built above.
            if (introFinished && !confirmOpen)
            {
                resetFrame();
                return true;
            }
            paintPending = true;
            return true;
        }
        if (playRequested)
        {
            handleInput(pageStackReady && pageTop >= 0 ? pageStack[pageTop] : 0, 1, 1);
            return false;
        }
        if (musicRestartPending && resourcesLoaded)
        {
            musicRestartPending = false;
            stopAllSounds();
            playSound(4, 200, 0);
        }
        paintPending = true;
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
                musicRestartPending = true;
                if (captionSaved)
                {
                    captionSaved = false;
                    showMessageFull(savedCaption, savedCaptionId, savedCaptionHasCancel, true);
                    return;
                }
            }
            setScrollMode(0, true);
            return;
        }
        if (action != 0 && action != 4)
        {
            if (action == 2)
            {
                resetScene();
                resetInput();
                int panelWidth = screenWidth - (screenWidth >> 5) - (screenWidth >> 5);
                listNode = createNode(1, 0, screenWidth >> 5, 120 + (screenHeight >> 6) + 25, panelWidth, screenHeight - (120 + (screenHeight >> 6) + 25), true);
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
                int firstButton = createNamedNode(4, listNode, stringTable[2], 0, firstY, panelWidth, 51);
                createNamedNode(3, listNode, stringTable[3], 0, secondY, panelWidth, 51);
                setStateBits(firstButton, 128, true);
                setPendingFocus(firstButton);
                int textY = 120 + (screenHeight >> 6) + 25;
                int lineHeight = getFontHeight(5);
                int textWidth = getTextWidth(5, confirmText);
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
                setTextBox(5, confirmText, 0, textY, screenWidth, screenHeight - textY, 0, 0, 8, true);
                return;
            }
            if (action == 3)
            {
                layoutItems(pageId);
            }
            return;
        }
        layoutItems(pageId);
    }
    /**
     * Actions whose arg word is 1 need a confirmation. The first call opens the dialog, remembers
     * the action in actionToConfirm and returns false. While confirmOpen is set the same call
     * returns true, which is how action 13 re-runs the stored action.
     */
    private static boolean confirmAction(int index) {
        short type = resourceShorts[2908 + ((index << 2) + 1)];
        if (!confirmOpen && type == 1) {
            confirmOpen = true;
            actionToConfirm = index;
            savedScrollMode = scrollMode;
            confirmText = replaceParam(stringTable[4], stringTable[resourceShorts[2908 + ((index << 2) + 3)]], 1);
            handleInput(pageStackReady && pageTop >= 0 ? pageStack[pageTop] : 0, 2, index);
            return false;
        }
        return true;
    }
    private static void runAction(int index, int value) {
        // Each action is four shorts at 2908 + index * 4: type, arg, a word that pages test
        // against 2 to leave the child out, and a string or sub-code id.
        short type = resourceShorts[2908 + (index << 2)];
        short arg = resourceShorts[2908 + ((index << 2) + 1)];
        if (index == 15) {
            openUrl();
        }
        if (type == 1) {
            pushPage(arg);
        }
        if (type == 4) {
            // The toggle assumes the stored option byte is 0 or 1.
            optionsRecord[arg] = (byte) (1 - optionsRecord[arg]);
            saveOptions();
            if (arg == 0) {
                stopAllSounds();
            }
            if (arg == 1 && optionsRecord[1] != 0) {
                vibrate(300);
            }
            updateStatus(arg);
        }
        if (type == 5) {
            int delta = 100;
            if (arg != 0) ;
            else {
                byte previous = optionsRecord[2];
                // delta is fixed at 100 here, so the volume flips between 0 and 64.
                if (delta == 100) {
                    if (optionsRecord[2] > 0) {
                        optionsRecord[2] = 0;
                    } else {
                        optionsRecord[2] = 64;
                    }
                } else if (delta > 0) {
                    if ((optionsRecord[2] += 8) > 64) {
                        optionsRecord[2] = 0;
                    }
                } else if (delta < 0 && (optionsRecord[2] -= 8) < 0) {
                    optionsRecord[2] = 64;
                }
                // optionsRecord[0] follows whether the volume is nonzero. State change 2 fires only
                // when the volume crosses zero.
                if (optionsRecord[2] == 0) {
                    optionsRecord[0] = 0;
                } else {
                    optionsRecord[0] = 1;
                    loadSounds();
                }
                if (optionsRecord[2] == 0 && previous != 0 || optionsRecord[2] != 0 && previous == 0) {
                    updateStatus(2);
                }
                setVolume(optionsRecord[2]);
            }
            if (arg == 0 && optionsRecord[arg] == 0) {
                stopAllSounds();
            }
            saveOptions();
            updateStatus(arg);
        }
        if (type == 2) {
            if (confirmAction(index)) {
                int action = index;
                if (index == 10) {
                    playRequested = true;
                }
                if (action == 4) {
                    destroyMidlet();
                }

                if (action == 12) {
                    popPage();
                }
                // The stored action is re-run before confirmOpen is cleared; clearing it first
                // would reopen the confirmation instead of running the action.
                if (action == 13) {
                    if (actionToConfirm != -1) {
                        runAction(actionToConfirm, 1);
                        confirmOpen = false;
                        setScrollMode(savedScrollMode, false);
                    } else {
                        confirmOpen = false;
                    }
                    handleInput(pageStackReady && pageTop >= 0 ? pageStack[pageTop] : 0, 3, actionToConfirm);
                }
                // Declining clears the dialog without running the stored action.
                if (action == 14) {
                    confirmOpen = false;
                    if (actionToConfirm != -1) {
                        setScrollMode(savedScrollMode, false);
                    }
                    handleInput(pageStackReady && pageTop >= 0 ? pageStack[pageTop] : 0, 3, actionToConfirm != 8 ? -1 : actionToConfirm);
                }
                if (action == 6) {
                    // resetScores sets scoreTableId, so it is saved and restored around the four
                    // resets.
                    int savedTableId = scoreTableId;
                    for (int i = 0; i < 4; i++) {
                        resetScores(i);
                    }
                    scoreTableId = savedTableId;
                }
                if (action == 8) {
                    optionsRecord[2] = savedVolume;
                    // Zero in mode becomes 32, so sound switched on here always has a nonzero
                    // volume.
                    if (optionsRecord[2] == 0) {
                        optionsRecord[2] = 32;
                    }
                    optionsRecord[0] = 1;
                    setVolume(optionsRecord[2]);
                    loadSounds();
                }

            }
        }
        if (type == 3) {
            if (confirmAction(index)) {
                int action = index;
                // parity is 1 when optionsRecord[15] is even.
                byte parity = (byte) ((optionsRecord[15] + 1) & 1);
                switch (resourceShorts[2908 + ((action << 2) + 3)]) {
                    case 18:
                        tutorialMode = false;
                        canContinue = true;
                        playRequested = true;
                        break;
                    case 33:
                        levelStartPending = true;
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
                            tutorialMode = true;
                            gameType = 190;
                            // 185 and 186 share the 184 sub-state.
                            if ((pendingGameType = resourceShorts[2908 + ((action << 2) + 3)]) == 186 || pendingGameType == 185) {
                                pendingGameType = 184;
                            }
                        } else {
                            gameType = resourceShorts[2908 + ((action << 2) + 3)];
                            tutorialMode = false;
                        }
                        // Only the else branch can leave 185 here, since the odd path sets 190. It
                        // clears optionsRecord[4] and then behaves as 184.
                        if (gameType == 185) {
                            optionsRecord[4] = 0;
                            saveOptions();
                            gameType = 184;
                        }
                        if (gameType == 184 || gameType == 189) {
                            halfBoardMode = true;
                            canContinue = false;
                            playRequested = true;
                        } else {
                            halfBoardMode = false;
                            canContinue = false;
                            playRequested = true;
                        }
                        break;
                    case 188:
                        tutorialMode = true;
                        canContinue = false;
                        playRequested = true;
                        break;
                }
                if (action == 11) {
                    playRequested = true;
                    optionsRecord[14] = 0;
                    saveOptions();
                    // Saving happens only when player.status is 0 and roundPhase is not 8.
                    if (player.gameOverTimer == 0 && roundPhase != 8) {
                        saveGame();
                    }
                    gridDirty = true;
                }
            }
        }
    }
    private static void resetFrame() {
        introRunning = false;
        loadState();
        resetInput();
    }
    private static int getPageKind(int index) {
        short type = resourceShorts[index + 2883];
        // In the page header word, bit 15 is the flag tested by currentPageHandlesKeys and the low
        // 15 bits are the page kind. renderPage treats 0 as a menu and 1 as text.
        return (short) (resourceShorts[2752 + type] & ~0x8000);
    }
    private static boolean currentPageHandlesKeys() {
        short type = resourceShorts[2883 + (pageStackReady && pageTop >= 0 ? pageStack[pageTop] : 0)];
        if ((resourceShorts[2752 + type] & 0x8000) != 0) {
            return true;
        }
        return false;
    }
    private static void renderPage(boolean flag) {
        int current = pageStack[pageTop];
        short type = resourceShorts[current + 2883];
        pageKind = (short) (resourceShorts[2752 + type] & ~0x8000);
        pageTitleId = resourceShorts[2752 + (type + 1)];
        pageItemCount = 0;
        firstVisibleRow = 0;
        setScrollMode(0, false);
        int lineHeight = getFontHeight(3);
        // number of lines that fit between the header and the soft-key bar
        visibleRows = (screenHeight - 37 - (120 + (screenHeight >> 6) + 25)) / lineHeight;
        confirmShown = false;
        if (selectedRow >= visibleRows) {
            lineHeight = getFontHeight(3);
        }
        // Keep the highlighted row selectedRow inside the window of visibleRows rows, so
        // firstVisibleRow ends in selectedRow - visibleRows + 1 .. selectedRow. With 8 rows and
        // selectedRow 10, firstVisibleRow becomes 3, showing rows 3 to 10.
        if (firstVisibleRow > selectedRow) {
            firstVisibleRow = selectedRow;
        }
        if (firstVisibleRow <= selectedRow - visibleRows) {
            firstVisibleRow = selectedRow - visibleRows + 1;
        }
        if (pageKind == 0) {
            // Children are listed from type + 3 for the count held at type + 2. Entries of -1 and
            // children whose action word +2 is 2 are left out. pageItems holds nine, which bounds
            // the qualifying children per page.
            for (int i = 3; i < resourceShorts[2752 + (type + 2)] + 3; i++) {
                short child;
                if ((child = resourceShorts[2752 + (type + i)]) != -1 && resourceShorts[2908 + ((child << 2) + 2)] != 2) {
                    pageItems[pageItemCount] = child;
                    pageItemCount++;
                }
            }
        } else if (pageKind == 1) {
            String text = "";
            short textType = resourceShorts[2752 + (type + 2)];
            short textId = resourceShorts[2752 + (type + 3)];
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
                        text = getPageText(textId);
                    }
                    break;
            }
            pageText = text;
            pageItemCount++;
        }
        if (!introRunning && !confirmOpen) {

            if (flag) {
                handleInput(current, 4, 0);
            } else {
                handleInput(current, 0, 0);
            }
        }
        if (pageKind == 0) {
            lineHeight = getFontHeight(3);
        }
    }
    private static void pushPage(int arg) {
        if (pageTop >= 0) {
            handleInput(pageStackReady && pageTop >= 0 ? pageStack[pageTop] : 0, 1, 0);
        }
        // pageStack has five entries, so pages nest at most five deep counting the root. The
        // page being left is notified before the index moves.
        pageTop++;
        pageStack[pageTop] = arg;
        selectedRow = 0;
        renderPage(false);
    }
    private static void handleKeyAction(int arg) {
        if (currentPageHandlesKeys() && handleMenuKey(5, pageStackReady && pageTop >= 0 ? pageStack[pageTop] : 0)) {
            return;
        }
        runAction(arg, 1);
    }
    private static void goBack() {
        if (currentPageHandlesKeys() && handleMenuKey(73, pageStackReady && pageTop >= 0 ? pageStack[pageTop] : 0)) {
            return;
        }
        // At the root page, back exits only while gameStarted is unset; after that it just sets
        // playRequested.
        if (pageTop > 0) {
            popPage();
        } else if (!gameStarted) {
            runAction(4, 1);
        } else {
            playRequested = true;
        }
    }
    private static void popPage() {
        handleInput(pageStackReady && pageTop >= 0 ? pageStack[pageTop] : 0, 1, 0);
        pageTop--;
        // savedRows holds the row to restore on the parent page.
        selectedRow = savedRows[pageTop];
        renderPage(false);
    }
    private static int findChildIndex(int parentId, int childValue) {
        short type = resourceShorts[parentId + 2883];
        for (int i = 0; i < resourceShorts[2752 + (type + 2)]; i++) {
            if (resourceShorts[2752 + (type + 3 + i)] == childValue) {
                return i;
            }
        }
        return -1;
    }
    private static void setChildValue(int parentId, int value, int slot) {
        int index = findChildIndex(0, slot);
        resourceShorts[2752 + (resourceShorts[2883] + 3 + index)] = (short) value;
    }
    private static boolean isTouchInZone(int zone) {
        int left = 0;
        int right = 0;
        // The touch target is a square one font height wide, centred at the bottom of the screen.
        // Its upper half is zone 2 and its lower half zone 3; the exact midline matches neither.
        if (pointerPosY > screenHeight - 1 - getFontHeight(3) && pointerPosX > (screenWidth >> 1) - (getFontHeight(3) >> 1) && pointerPosX < (screenWidth >> 1) + (getFontHeight(3) >> 1)) {
            if (pointerPosY < screenHeight - 1 - getFontHeight(3) + (getFontHeight(3) >> 1)) {
                left = 1;
            }
            if (pointerPosY > screenHeight - 1 - getFontHeight(3) + (getFontHeight(3) >> 1)) {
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
            int current = pageStackReady && pageTop >= 0 ? pageStack[pageTop] : 0;
            if (isKey(key, 262180)) {
                // scrollPos counts 1024 units per level coordinate, so scrolling stops at the last
                // level coordinate.
                if (scrollPos < scrollStops[scrollStopCount - 1] << 10) {
                    scrollText(2);
                }
            } else if (isKey(key, 262176)) {
                if (scrollPos > 0) {
                    scrollText(4);
                }
            } else if (isKey(key, 131119)) {
                popPage();
            } else if (isKey(key, 458792)) {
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
        // The MIDlet exits only when the launch reports success.
        if (openUrl(midlet.getAppProperty("X-Mrg-GMG-URL"))) {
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
    private static int getSelectLabelId() {
        // Returns -1 until resourcesLoaded is set. After that the checks run in priority order.
        if (!resourcesLoaded) {
            return -1;
        }
        if (introRunning) {
            return 173;
        }
        if (confirmOpen) {
            return 2;
        }
        return 5;
    }
    private static int getBackLabelId() {
        // Returns -1 until resourcesLoaded is set. The confirmation state wins over page depth.
        if (!resourcesLoaded) {
            return -1;
        }
        if (confirmOpen) {
            return 3;
        }
        if (pageTop > 0) {
            return 6;
        }
        if (gameStarted) {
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
        // Slots are probed from id % 250 down to 0, then upward to 249. A match needs id
        // equal to id and loaded false; -1 means no slot matched.
        for (int i = id % 250; i >= 0; i--) {
            if (!nodes[i].free && nodes[i].id == id) {
                return i;
            }
        }
        for (int i = id % 250 + 1; i < 250; i++) {
            if (!nodes[i].free && nodes[i].id == id) {
                return i;
            }
        }
        return -1;
    }
    private static void updateDrag() {
        int dx = pointerPosX - dragOriginX;
        int dy = pointerPosY - dragOriginY;
        // Before a sprite is grabbed, a move counts only beyond 10 pixels from the drag start.
        // Once a sprite is grabbed, any change from the origin counts.
        int moveX = grabbedNodeX == -1 ? (pointerPosX - dragStartX < 0 ? -(pointerPosX - dragStartX) : pointerPosX - dragStartX) > 10 ? 1 : 0 : dx != 0 ? 1 : 0;
        int moveY = grabbedNodeY == -1 ? (pointerPosY - dragStartCursorY < 0 ? -(pointerPosY - dragStartCursorY) : pointerPosY - dragStartCursorY) > 10 ? 1 : 0 : dy != 0 ? 1 : 0;
        if (moveX != 0) {
            int hitX = findHandlerAt(896, dragOriginX, dragOriginY);
            // Nodes of type 5 are never grabbed.
            if (grabbedNodeX == -1 && hitX != -1 && getNodeType(hitX) != 5) {
                setDragMode(3);
                grabbedNodeX = hitX;
                setNodeType(hitX, 3);
                setLowerLimits(grabbedNodeX, dragOriginX, -1);
                eventArgs[0] = dx;
                eventArgs[2] = pointerPosX - getScreenX(grabbedNodeX, 0);
                eventArgs[3] = pointerPosY - getScreenY(grabbedNodeX, 0);
                sendEvent(grabbedNodeX, 512);
                setUpperLimits(grabbedNodeX, pointerPosX, -1);
                sendEvent(grabbedNodeX, 128);
            }
            eventArgs[0] = dx;
            sendEvent(grabbedNodeX, 512);
        }
        if (moveY != 0) {
            int hitY = findHandlerAt(28672, dragOriginX, dragOriginY);
            if (grabbedNodeY == -1 && hitY != -1 && getNodeType(hitY) != 5) {
                setDragMode(3);
                // The grabbed id is kept only if isValidNode accepts it; otherwise grabbedNodeY
                // goes back to -1.
                setNodeType(grabbedNodeY = findHandlerAt(28672, dragOriginX, dragOriginY), 3);
                if (!isValidNode(grabbedNodeY)) {
                    grabbedNodeY = -1;
                } else {
                    setLowerLimits(grabbedNodeY, -1, dragOriginY);
                    eventArgs[1] = dy;
                    eventArgs[2] = pointerPosX - getScreenX(grabbedNodeY, 0);
                    eventArgs[3] = pointerPosY - getScreenY(grabbedNodeY, 0);
                    sendEvent(grabbedNodeY, 16384);
                    setUpperLimits(grabbedNodeY, -1, pointerPosY);
                    sendEvent(grabbedNodeY, 4096);
                }
            }
            eventArgs[1] = dy;
            sendEvent(grabbedNodeY, 16384);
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
                    eventArgs[2] = pointerPosX - getScreenX(hover, 0);
                    eventArgs[3] = pointerPosY - getScreenY(hover, 0);
                    sendEvent(hover, 64);
                }
            }
            // Leaving mode 3 releases both grabbed sprites: their limits and type return to 0 and
            // each slot returns to -1.
            if (dragMode == 3) {
                if (grabbedNodeX != -1) {
                    setUpperLimits(grabbedNodeX, 0, 0);
                    setLowerLimits(grabbedNodeX, 0, 0);
                    setNodeType(grabbedNodeX, 0);
                    eventArgs[2] = pointerPosX - getScreenX(grabbedNodeX, 0);
                    eventArgs[3] = pointerPosY - getScreenY(grabbedNodeX, 0);
                    sendEvent(grabbedNodeX, 256);
                    grabbedNodeX = -1;
                }
                if (grabbedNodeY != -1) {
                    setUpperLimits(grabbedNodeY, 0, 0);
                    setLowerLimits(grabbedNodeY, 0, 0);
                    setNodeType(grabbedNodeY, 0);
                    eventArgs[2] = pointerPosX - getScreenX(grabbedNodeY, 0);
                    eventArgs[3] = pointerPosY - getScreenY(grabbedNodeY, 0);
                    sendEvent(grabbedNodeY, 8192);
                    grabbedNodeY = -1;
                }
            }
            // The drag origins restart at the cursor, so the 10-pixel threshold is measured from
            // the mode change.
            dragOriginX = dragStartX = pointerPosX;
            dragOriginY = dragStartCursorY = pointerPosY;
            dragMode = mode;
        }
    }
    private static int getHoverId() {
        return pickNodeAt(pointerPosX, pointerPosY);
    }
    private static int getCursorX() {
        return pointerPosX;
    }
    private static int getCursorY() {
        return pointerPosY;
    }
    private static void setActiveNode(int spriteId) {
        // The previous branch is turned off before activeNode changes.
        if (isValidNode(activeNode) && activeNode != -1) {
            disableBranch(activeNode);
        }
        // A branch is enabled only for nodes with bit 0x80 set in flagBits that are not
        // containers.
        if (spriteId != -1 && (nodes[findSlotById(spriteId)].stateBits & 0x80) != 0 && !isContainerType(spriteId)) {
            enableBranch(spriteId);
        }
        activeNode = spriteId;
        if (spriteId != -1) {
            scrollNodeIntoView(activeNode);
        }
    }
    private static void moveActiveBy(int dx, int dy) {
        if (activeNode == -1) {
            return;
        }
        // dx and dy must not both be zero, or scale is 0 and the division below throws. Magnitudes
        // up to 32767 keep the sum of squares inside an int.
        int distSq = dx * dx + dy * dy;
        int root = 0;
        int shift = 0;
        // Quarter distSq until it is below 32768 so the root search stays small; each quartering
        // halves the root, and shift restores it. Example: dx 300, dy 400 gives 250000, which
        // takes two shifts to reach 15625, so root is 125 and scale is 500.
        while (distSq >= 32768) {
            distSq >>= 2;
            shift++;
        }
        // integer square root, bit by bit
        for (int bit = 15; bit >= 0; bit--) {
            int candidate;
            if ((candidate = root | 1 << bit) * candidate <= distSq) {
                root |= candidate;
            }
        }
        // For dx 3, dy 4 the root is 5, so ux is 153 and uy is 204, about 0.6 and 0.8 of 256.
        int scale = root << shift;
        // direction as an 8.8 fixed-point unit vector
        int ux = (dx << 8) / scale;
        int uy = (dy << 8) / scale;
        LevelData active = nodes[findSlotById(activeNode)];
        eventArgs[0] = ux;
        eventArgs[1] = uy;
        sendEvent(active.id, 2097152);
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
                setActiveNode(snapped);
            }
            return;
        }
        int origin = activeNode;
        LevelData originNode = nodes[findSlotById(origin)];
        // The search starts from half of the width and half of the height of the active node, in
        // that node's own coordinates.
        int startX = originNode.width >> 1;
        int startY = originNode.height >> 1;
        int hitNode = -1;
        if (focusSearchMode == 0) {
            // search from the node upward through its parents, moving into each parent's coordinates
            for (int node = origin; hitNode == -1 && node != -1; node = nodes[findSlotById(node)].parentId) {
                hitNode = findNearestNode(node, startX, startY, ux, uy, 128, focusSearchMode);
                startX += nodes[findSlotById(node)].x;
                startY += nodes[findSlotById(node)].y;
            }
        } else {
            hitNode = findNearestNode(origin, startX, startY, ux, uy, 128, focusSearchMode);
        }
        // Nothing was found ahead, so restart from the far side of root node 0, behind the start
        // along the reverse direction, so the move wraps around.
        if (hitNode == -1) {
            LevelData rootNode = nodes[findSlotById(0)];
            int dirE = -ux;
            int dirF = -uy;
            int expectedE = startX;
            int expectedF = startY;
            if (focusSearchMode == 0) {
                if (dirE < 0) {
                    expectedE = rootNode.x;
                }
                if (dirE > 0) {
                    expectedE = rootNode.x + rootNode.width;
                }
                if (dirF < 0) {
                    expectedF = rootNode.y;
                }
                if (dirF > 0) {
                    expectedF = rootNode.y + rootNode.height;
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
            hitNode = findNearestNode(0, expectedE, expectedF, ux, uy, 128, focusSearchMode);
        }
        if (hitNode != -1) {
            setActiveNode(hitNode);
        }
    }
    private static void scrollNodeIntoView(int nodeId) {
        LevelData node;
        // Walks up to the root, keeping each node inside its parent by moving the parent's target;
        // stops at the first parent without layout.
        while ((node = nodes[findSlotById(nodeId)]) .parentId != -1) {
            LevelData parent = nodes[findSlotById(node.parentId)];
            if (parent.layout == null) {
                return;
            }
            int snapOffsetX = snapX(node.id, parent.layout[0] >> 8);
            int snapOffsetY = snapY(node.id, parent.layout[1] >> 8);
            // x
            if (node.x + snapOffsetX < 0) {
                // 0x80000000 is passed for the axis that is not being adjusted.
                setTargetPosition(node.parentId, -node.x, 0x80000000);
            } else if (node.x + node.width + snapOffsetX > parent.width) {
                setTargetPosition(node.parentId, parent.width - node.width - node.x, 0x80000000);
            }
            if (node.y + snapOffsetY < 0) {
                setTargetPosition(node.parentId, 0x80000000, -node.y);
            } else if (node.y + node.height + snapOffsetY > parent.height) {
                setTargetPosition(node.parentId, 0x80000000, parent.height - node.height - node.y);
            }
            nodeId = node.parentId;
        }

    }
    private static int findNearestNode(int nodeId, int offsetX, int offsetY, int dirX, int dirY, int flags, int mode) {
        hitNode = -1;

        switch (mode) {
            case 0:
                // Seeding with Integer.MIN_VALUE lets the first candidate with a non-negative
                // score win.
                findNodeInDirection(nodeId, offsetX, offsetY, dirX, dirY, flags, Integer.MIN_VALUE);
                break;
            case 1:
                int best = Integer.MAX_VALUE;
                int nearest = -1;
                int x = getScreenX(nodeId, 0) + offsetX;
                int y = getScreenY(nodeId, 0) + offsetY;

                // Distance is measured only along the dominant axis; when |dirX| equals |dirY| the
                // vertical axis is used. The strict < keeps the first of equally near nodes.
                boolean horizontal = (dirX < 0 ? -dirX : dirX) > (dirY < 0 ? -dirY : dirY);

                // scans all 250 node slots for the closest one along the main direction
                int j = 0;
                int candidate = nodes[0].id;
                while (j < 250) {
                    if (!nodes[j].free && candidate != nodeId && (nodes[findSlotById(candidate)].stateBits & flags) == flags) {
                        int center;
                        if (horizontal) {
                            center = getScreenX(candidate, 0) + (getNodeWidth(candidate) >> 1);
                            if ((dirX <= 0 || center > x) && (dirX >= 0 || center < x)
                                    && (x - center < 0 ? -(x - center) : x - center) < best) {
                                best = x - center < 0 ? -(x - center) : x - center;
                                nearest = candidate;
                            }
                        } else {
                            center = getScreenY(candidate, 0) + (getNodeHeight(candidate) >> 1);
                            if ((dirY <= 0 || center > y) && (dirY >= 0 || center < y)
                                    && (y - center < 0 ? -(y - center) : y - center) < best) {
                                best = y - center < 0 ? -(y - center) : y - center;
                                nearest = candidate;
                            }
                        }
                    }

                    j++;
                    // candidate always trails j by one step; the modulo keeps the read after the
                    // last increment (j == 250) inside the array, and that value is never used.
                    candidate = nodes[j % 250].id;
                }

                hitNode = nearest;
                break;
            default:
                break;
        }
        return hitNode;
    }
    private static int findNodeInDirection(int nodeId, int originX, int originY, int dirX, int dirY, int flags, int bestScore) {
        LevelData node = nodes[findSlotById(nodeId)];
        for (int index = 0; index < node.childCount; index++) {
            LevelData child = nodes[findSlotById(node.childIds[index])];
            if (child.id != activeNode && !isContainerType(child.id)) {
                int left = child.x;
                int top = child.y;
                int width = child.width;
                int height = child.height;
                int right = left + width;
                int centerX = left + (width >> 1);
                int centerY = top + (height >> 1);
                if ((child.stateBits & flags) != flags) {
                    // search inside the child, shifted into its coordinates
                    computeChildBounds(child.id);
                    int shiftX = 0;
                    int shiftY = 0;
                    if ((dirY < 0 ? -dirY : dirY) > (dirX < 0 ? -dirX : dirX)) {
                        if (dirY > 0) {
                            shiftY = 0 + boundsMinY;
                        } else {
                            shiftY = 0 + boundsMaxY;
                        }
                    } else if (dirX > 0) {
                        shiftX = 0 + boundsMinX;
                    } else {
                        shiftX = 0 + boundsMaxX;
                    }
                    // The origin is moved into the child's coordinates, plus the nav offset for
                    // the dominant direction, and the best score is threaded through so a
                    // candidate must beat every earlier one.
                    bestScore = findNodeInDirection(child.id, originX - left + shiftX, originY - top + shiftY, dirX, dirY, flags, bestScore);
                } else {
                    int dx = originX - centerX;
                    int dy = originY - centerY;
                    if (dx != 0 || dy != 0) {
                        int cornerX = right - centerX;
                        int cornerY = top - centerY;
                        // The two cross products split the plane along the child's diagonals to
                        // find which side of the box the origin lies on; the search direction must
                        // point back toward the box from that side (above needs dirY > 0, below
                        // dirY < 0, left dirX > 0, right dirX < 0).
                        boolean first = cornerX * dy < cornerY * dx;
                        boolean second = cornerX * dy < -cornerY * dx;
                        if (first && second ? dirY > 0
                                : !first && !second ? dirY < 0 : first && !second ? dirX > 0 : dirX < 0) {
                            int toX = -dx;
                            int toY = -dy;
                            int lengthSq;
                            int score;
                            if ((lengthSq = toX * toX + toY * toY) != 0
                                    && (score = ((toX * dirX + toY * dirY) << 8) / lengthSq) >= 0 && score > bestScore) {
                                bestScore = score;
                                hitNode = child.id;
                            }
                        }
                    }
                }
            }
        }
        return bestScore;
    }
    /**
     * Argument order is (y, x); the binding slot at keyBindingCount must already exist.
     */
    private static void bindKeyToNode(int y, int x, int data) {
        keyBindings[keyBindingCount].keyMask = x;
        keyBindings[keyBindingCount].target = y;
        keyBindings[keyBindingCount].action = 1;
        keyBindings[keyBindingCount].minTime = clockTime;
        ++keyBindingCount;
    }
    private static void drawNodeItem(int id, int state, int x, int y, int width, int height) {
        drawMenuItem(id, nodes[findSlotById(id)].tokens, state, x, y, width, height);
    }
    private static int getSliderPosition(int nodeId, int axis) {
        LevelData node = nodes[findSlotById(nodeId)];
        switch(node.behaviour) {
            case 1:
                int mode = 0;
                switch(mode)
                {
                    case 0:
                        // Slot 4 nonzero selects the vertical axis, clamped to [0, height];
                        // otherwise the horizontal one, clamped to [0, width].
                        axis =  getSlotValue(nodeId, 4) != 0 ? 1 : 0;
                        return axis == 0 ? (getScrollX(nodeId) < 0 ? 0 : (getScrollX(nodeId) > nodes[findSlotById(nodeId)].width ? nodes[findSlotById(nodeId)].width : getScrollX(nodeId))) :
                                (getScrollY(nodeId) < 0 ? 0 : (getScrollY(nodeId) > nodes[findSlotById(nodeId)].height ? nodes[findSlotById(nodeId)].height : getScrollY(nodeId)));
                    case 1:
                        return getSlotValue(nodeId, 3);

                }
                return 0;
            case 2:
                return 0;
            case 3:
                return 0;
        }
        return 0;
    }
    private static int computeClampedOffset(int id) {
        LevelData node = nodes[findSlotById(id)];
        int start = getSlotValue(id, 1);
        int length = getSlotValue(id, 2);
        int value = node.layout[24];

        // Rounds to nearest by adding half the divisor: position 3 with layout[24] = 512 gives
        // (768 + 256) / 512 = 2. Needs a layout with layout[24] nonzero. Slot 4 nonzero reads the
        // vertical position, as setOffsetFromValue writes it.
        int off = (((getSlotValue(id, 4) != 0 ? getScrollY(id) : getScrollX(id)) << 8) + (value >> 1)) / value;
        // Result is clamped to [slot 1, slot 2].
        if (off + start < start)
            return start;
        if (off + start > length)
            return length;

        return off + start;
    }
    private static void syncOffset(int nodeId) {
        int offset = getSlotValue(nodeId, 3);
        int actOffset = computeClampedOffset(nodeId);

        if (offset != actOffset) {
            setSlotValue(nodeId, 3, actOffset);
            // The previous offset is left in eventArgs[0] before the change flag is raised.
            eventArgs[0] = offset;
            sendEvent(nodeId, 4<<20);
        }
    }
    private static void setOffsetFromValue(int nodeID, int value) {
        int offset = value - getSlotValue(nodeID, 1);
        int vertical = getSlotValue(nodeID, 4) != 0 ? 1 : 0;
        LevelData node =  nodes[findSlotById(nodeID)];
        int unit = node.layout[24];

        if (vertical!=0)
        {
            // Inverse of computeClampedOffset, truncating: value - start = 2 with layout[24] = 512
            // moves to 4. Only the axis chosen by slot 4 changes; the other coordinate is kept.
            setPosition(nodeID, getScrollX(nodeID),(offset * unit)>>8);
            return;
        }

        setPosition(nodeID,(offset * unit)>>8, getScrollY(nodeID));
    }
    private static boolean isEnabled(int nodeID) {
        return getSlotValue(nodeID, 1) != 0;
    }
    //set node to active status
    private static void setEnabled(int nodeID, boolean enabled) {
        int state = enabled ? 1 : 0;
        // Only a real change writes the slot and raises the flag.
        if(state != getSlotValue(nodeID, 1))
        {
            setSlotValue(nodeID, 1, state);
            sendEvent(nodeID, 4<<20);
            int option;
            // A non-negative slot 0 is an index into optionsRecord, which mirrors the state;
            // turning on index 1 also vibrates for 100.
            if((option = getSlotValue(nodeID, 0)) >= 0)
            {
                optionsRecord[option] = (byte)state;
                if(option == 1 && state > 0)
                {
                    vibrate(100);
                }
                updateStatus(option);
                saveOptions();
            }
        }

    }
    private static void setStateBits(int nodeID, int flags, boolean state) {
        if(state) {
            addStateBits(nodeID, flags);
            return;
        }
        nodes[findSlotById(nodeID)].stateBits &= ~flags;
    }
    private static void addStateBits(int nodeID, int flags) {
        nodes[findSlotById(nodeID)].stateBits |= flags;
    }
    private static void addEventBits(int nodeID, int flags) {
        LevelData node = nodes[findSlotById(nodeID)];
        // these changes need layout data
        if ((flags & 0x7380) != 0) {
            initLayout(node);
        }
        node.eventMask |= flags;
    }
    private static void removeNode(int nodeId, boolean parentRemoved) {
        sendEvent(nodeId, 131072);
        LevelData node = nodes[findSlotById(nodeId)];
        // Children are removed with parentRemoved set so they do not splice themselves out of this
        // list while it is being iterated; the whole list is discarded anyway.
        for (int i = 0; i < node.childCount; i++) {
            removeNode(node.childIds[i], true);
        }
        if (activeNode == nodeId) {
            // move the focus to the nearest ancestor with flag 0x80
            int focus;
            if ((focus = activeNode) != 0) {
                // Focus climbs to the nearest ancestor with flag 0x80, stopping at node 0.
                while ((focus = nodes[findSlotById(focus)].parentId) != 0 && (nodes[findSlotById(focus)].stateBits & 0x80) == 0) {}
            }
            setActiveNode(focus);
        }
        LevelData parent = nodes[findSlotById(node.parentId)];
        if (node.parentId != -1 && !parentRemoved) {
            for (int i = 0; i < parent.childCount; i++) {
                if (parent.childIds[i] == nodeId) {
                    for (int k = i; k < parent.childCount - 1; k++) {
                        parent.childIds[k] = parent.childIds[k + 1];
                    }
                    parent.childCount--;
                    break;
                }
            }
        }
        // The slot goes back on the free stack and the live count drops, undoing allocNode.
        freeNodeStack[freeNodeCount] = findSlotById(nodeId);
        freeNodeCount++;
        releaseNode(node);
        liveNodeCount--;
    }
    private static int getChildSlot(LevelData parent, int index) {
        return findSlotById(parent.childIds[index]);
    }
    private static void setPriority(int nodeId, int priority) {
        LevelData node = nodes[findSlotById(nodeId)];
        boolean set = priority > node.priority;
        node.priority = priority;
        // Only a raised priority reorders, because reorderChild can only move a node forward.
        if(set){
            reorderChild(nodeId);
        }
    }
    private static void reorderChild(int nodeId) {

        LevelData node;
        while((node = nodes[findSlotById(nodeId)]).parentId != -1)
        {
            LevelData parentNode = nodes[findSlotById(node.parentId)];
            int k = -1;
            for(int i = 0; i < parentNode.childCount; i++) {
                if(parentNode.childIds[i] == node.id) {
                    k = i;
                    break;
                }
            }

            int nextK = -1;
            for(int j = k; j>=0; j--) {
                // Stops just after the nearest earlier sibling with strictly higher priority, so
                // the list stays in descending priority and the moved node goes ahead of equal
                // ones. Nodes only move toward the front.
                if((j == 0) || (nodes[findSlotById(parentNode.childIds[j-1])].priority > node.priority)) {
                    nextK = j;
                    break;
                }
            }

            for(int j = k; j > nextK; j--) {
                parentNode.childIds[j] = parentNode.childIds[j - 1];
            }
            // The node must be in its parent's list; otherwise k stays -1 and this index is out of
            // range.
            parentNode.childIds[nextK] = node.id;

            if(node.parentId == -1) {
                return;
            }
            // Repeats one level up until the root (parentId -1).
            nodeId = node.parentId;
        }


    }
    private static void initLayout(LevelData node) {

        //Adds layout info
        if (node.layout == null) {
            node.layout = new int[37];

            node.layout[1] = 0;
            node.layout[0] = 0;

            node.layout[3] = 0;
            node.layout[2] = 0;
            node.layout[5] = 0;
            node.layout[4] = 0;
            node.layout[7] = 0;
            node.layout[6] = 0;
            node.layout[9] = -2147483648;
            node.layout[11] = -2147483648;
            node.layout[8] = Integer.MAX_VALUE;
            node.layout[10] = Integer.MAX_VALUE;
            node.layout[29] = -2147483648;
            node.layout[28] = -2147483648;
            node.layout[12] = 1024;
            node.layout[13] = 1024;
            node.layout[32] = 0;
            node.layout[33] = 0;
            node.layout[14] = 256;
            node.layout[15] = 256;
            node.layout[16] = 256;
            node.layout[17] = 256;
            node.layout[18] = 256;
            node.layout[19] = 1024;
            node.layout[20] = 1024;
            node.layout[21] = 0;
            node.layout[22] = 256;
            node.layout[23] = 256;
        }
    }
    private static LevelData allocNode(int tile, int parentNodeId) {
        // Pops the free stack; node ids come from nextNodeId and never repeat, while slots are
        // reused, so lookups must go through findSlotById.
        int top = freeNodeCount - 1;
        freeNodeCount = top;
        int slot = freeNodeStack[top];
        LevelData node = nodes[slot];
        nodes[slot].free = false;
        node.id = nextNodeId++;
        node.parentId = parentNodeId;
        node.tokens = null;
        node.tokenCount = 0;
        node.slotValues = null;
        node.slotCount = 0;
        if (node.tokens == null || node.tokenCount >= node.tokens.length) {
            node.tokens = growArray(node.tokens);
        }
        node.tokens[node.tokenCount] = tile;
        node.tokenCount++;
        node.behaviour = 0;
        node.title = null;
        node.priority = 0;
        node.height = 0;
        node.width = 0;
        node.y = 0;
        node.x = 0;
        node.layerC = 0;
        node.layerA = null;
        node.stateBits = 831;
        node.eventMask = 12520575;
        node.removeFrame = -1;
        node.layout = null;
        node.motionFlags = 0;
        node.childIds = null;
        node.childCount = 0;
        node.eventFrames = new int[24];
        liveNodeCount++;
        // -1 differs from type 0, so the setNodeType call below always runs its transition and
        // raises its flags.
        node.type = -1;
        setNodeType(node.id, 0);
        if (parentNodeId != -1) {
            LevelData parent = nodes[findSlotById(parentNodeId)];
            LevelData child = nodes[findSlotById(node.id)];
            child.parentId = parent.id;
            if (parent.childIds == null || parent.childCount >= parent.childIds.length) {
                parent.childIds = growArray(parent.childIds);
            }
            // A new child is appended at the end of the parent's list without priority ordering.
            parent.childIds[parent.childCount] = child.id;
            parent.childCount++;
        }
        sendEvent(node.id, 1024);
        return node;
    }
    private static int findClosestChild(int nodeId, int targetX, int targetY, int anchorFlags) {
        LevelData node = nodes[findSlotById(nodeId)];
        long curShortestDist = Integer.MAX_VALUE;
        int newId = -1;

        int x = (node.layout[0] >> 8);
        int y = (node.layout[1] >> 8);

        for(int i = 0; i < node.childCount; i++) {
            LevelData childNode;
            childNode = nodes[findSlotById(node.childIds[i])];

            int childX = childNode.x + snapX(childNode.id, x);
            int childY = childNode.y + snapY(childNode.id, y);

            // Flags 1 and 8 shift the anchor by half or all of the width, 2 and 32 by half or all
            // of the height.
            if ((anchorFlags & 1) != 0) {
                childX += childNode.width >> 1;
            }

            if ((anchorFlags & 8) != 0) {
                childX += childNode.width ;
            }

            if ((anchorFlags & 2) != 0) {
                childY += childNode.height >> 1;
            }

            if ((anchorFlags & 32) != 0) {
                childY += childNode.height ;
            }

            long dx = childX - targetX;
            long dy = childY - targetY;

            long curDist;

            // Squares are taken in long to avoid int overflow; distances of Integer.MAX_VALUE or
            // more are never chosen, and -1 is returned when no child qualifies.
            if((curDist = (dx *dx + dy *dy)) < curShortestDist) {
                curShortestDist = curDist;
                newId = childNode.id;
            }
        }

        return newId;
    }
    private static void setNodeType(int nodeID, int type) {
        if (nodeID == -1) {
            return;
        }

        LevelData node = nodes[findSlotById(nodeID)];

        // Type 4 is final: once set, the type never changes again.
        if (node.type == 4) {
            return;
        }
        if (node.type != type) {
            // previous type
            int previousType = node.type;

            if (type == 4) {
                sendEvent(nodeID, 2048);
            }

            if (type == 5) {
                sendEvent(nodeID, 524288);
            } else if(node.type == 5) {
                sendEvent(nodeID,262144);
            }

            if (type == 3) {
                initLayout(nodes[findSlotById(node.id)]);

                // When layout[21] is set, the current progress is stored in layout[36] on entering
                // type 3.
                if (nodes[findSlotById(node.id)].layout[21] != 0) {
                    node.layout[36] = getProgress(node.id);
                }

            } else if (node.type != 3) {
                if (node.type == 2) {
                    if (type == 0) {
                        sendEvent(nodeID, 32);
                    }

                } else if (node.type == 0) {
                    if (type == 1) {
                        sendEvent(nodeID, 4);
                    } else if (type == 2) {
                        sendEvent(nodeID, 16);
                    }

                } else if (node.type == 1) {
                    if (type == 0) {
                        sendEvent(nodeID, 8);
                    } else if (type == 2) {
                        sendEvent(nodeID, 16);
                    }
                }
            }

            if (type == 2) {
                reorderChild(node.id);
            }
            node.type = type;

            // The old and new types are left in eventArgs[0] and [1] before the change flag is
            // raised.
            if (isValidNode(nodeID)) {
                eventArgs[0] = previousType;
                eventArgs[1] = type;
                sendEvent(nodeID, 16<<16);
            }
        }
    }
    private static int getNodeType(int nodeID) {
        if(nodeID == -1) {
            return -1;
        }

        return nodes[findSlotById(nodeID)].type;
    }
    /**
     * For -1 this returns 0, while getNodeType returns -1.
     */
    private static int getParentId(int node) {
        if (node == -1) {
            return 0;
        }
        return (nodes[findSlotById(node)].parentId);
    }
    private static int getNodeY(int node) {
        if (node == -1) {
            return 0;
        }
        return (nodes[findSlotById(node)].y);
    }
    private static int getNodeWidth(int node) {
        if (node == -1) {
            return 0;
        }
        return nodes[findSlotById(node)].width;
    }
    private static int getNodeHeight(int node) {
        if(node == -1) {
            return 0;
        }

        return(nodes[findSlotById(node)].height);
    }
    private static int findSnapNode(int nodeId, int axis, int[] delta) {
        if (nodeId == -1) {
            return -1;
        }
        LevelData nodeData;
        int result = Integer.MIN_VALUE;
        switch ((nodeData = nodes[findSlotById(nodeId)]).behaviour) {
            case 1:
                boolean vertical = getSlotValue(nodeId, 4) != 0;
                // Only axis 2 can give a node id, and delta is read only then, so null is accepted
                // for axes 0 and 1, where the result is Integer.MIN_VALUE (or -1 for node -1).
                if (axis == 2) {
                    int deltaX = delta[0];
                    int deltaY = delta[1];

                    if (vertical) {
                        result = (deltaX < 0 ? -deltaX : deltaX) < (deltaY < 0 ? -deltaY : deltaY) ? nodeId : Integer.MIN_VALUE;
                    } else {
                        result = (deltaX < 0 ? -deltaX : deltaX) > (deltaY < 0 ? -deltaY : deltaY) ? nodeId : Integer.MIN_VALUE;
                    }
                }
                break;
            case 2:
            case 3:
            default:
                break;
        }
        // A vertical slider has already turned a mainly horizontal move down, so it is left out.
        if (result == Integer.MIN_VALUE && !(nodeData.behaviour == 1 && getSlotValue(nodeId, 4) != 0)) {
            if (axis == 2 && absValue(delta[0]) > absValue(delta[1])) {
                result = nodeId;
            }
        }
        return result;
    }
    private static int snapX(int nodeId, int fallback) {
        int snap;
        return (((snap = findSnapNode(nodeId, 0, null))) != Integer.MIN_VALUE) ? snap : fallback;
    }
    private static int snapY(int nodeId, int fallback) {
        int snap;
        return (((snap = findSnapNode(nodeId, 1, null))) != Integer.MIN_VALUE) ? snap : fallback;
    }
    private static int getScrollX(int id) {
        LevelData node;
        // Blends layout[0] and layout[2] with weight alpha/16 scaled to 256; the >> 16 removes
        // both 8-bit scales. alpha 8 with layout[0] = 2560 and layout[2] = 5120 gives (2560*128 +
        // 5120*128) >> 16 = 15. A node without layout reads as 0.
        return (node = nodes[findSlotById(id)]).layout == null ? 0 : (int) (((node.layout[0] * (((long)alpha << 8L) / 16L)) + node.layout[2] * (256L - (((long)alpha << 8L) / 16L)))>>16);
    }
    // Blends position values 1 and 3 of the node by alpha (8.8 fixed point)
  private static int getScrollY(int id) {
    LevelData slot;
    if ((slot = nodes[findSlotById(id)]).layout == null) {
      return 0;
    }

    // alpha is scaled by 16, so 0 gives weight 0 and 16 gives 256, which takes value 1 alone. 8
    // gives 128, an even mix.
    long weight = ((long) alpha << 8) / 16L;
    // The sum carries the 8-bit weight on top of the 8-bit fraction, hence the long and the shift
    // by 16. Example: 2560 and 5120 at weight 128 give 983040, shifted to 15.
    return (int) (slot.layout[1] * weight + slot.layout[3] * (256L - weight) >> 16);
  }
    /**
     * Adds x plus an offset for the node and each ancestor, turning a local x into a screen x.
     * parentId holds the parent id, and -1 ends the walk at the root.
     */
  private static int getScreenX(int nodeId, int x) {
    int parent;
    for (; nodeId != -1; nodeId = parent) {
      LevelData slot = nodes[findSlotById(nodeId)];

      int offset = 0;

      if (slot.parentId != -1) {
        offset = snapX(slot.id, getScrollX(slot.parentId));
      }

      parent = slot.parentId;

      x += slot.x + offset;
    }

    return x;
  }
    /**
     * Same walk as getScreenX, for y, with the offset taken from getScrollY of the parent.
     */
  private static int getScreenY(int nodeId, int y) {
    int parent;
    for (; nodeId != -1; nodeId = parent) {
      LevelData slot = nodes[findSlotById(nodeId)];

      int offset = 0;

      if (slot.parentId != -1) {
        offset = snapY(slot.id, getScrollY(slot.parentId));
      }

      parent = slot.parentId;

      y += slot.y + offset;
    }

    return y;
  }
    /**
     * Inverse walk, starting with the node itself: each level removes x and the whole-unit part
     * of layout[0]. The body runs at least once, so nodeId must be a valid id.
     */
  private static int subtractOffsetX(int nodeId, int x) {
    LevelData slot;
    for (; ; nodeId = slot.parentId) {
      slot = nodes[findSlotById(nodeId)];
      if (slot.layout != null) {
        x -= slot.layout[0] >> 8;
      }

      x -= slot.x;
      if (slot.parentId == -1) {
        break;
      }
    }

    return x;
  }
  private static int subtractOffsetY(int nodeId, int y) {
    LevelData slot;
    for (; ; nodeId = slot.parentId) {
      slot = nodes[findSlotById(nodeId)];
      if (slot.layout != null) {
        y -= slot.layout[1] >> 8;
      }

      y -= slot.y;
      if (slot.parentId == -1) {
        break;
      }
    }

    return y;
  }
    /**
     * Zeroes each count along with its array, so later growth starts again at index 0.
     */
  private static void releaseNode(LevelData slot) {
    if (slot.childIds != null) {
      slot.childIds = null;
    }

    if (slot.tokens != null) {
      slot.tokens = null;
      slot.tokenCount = 0;
    }

    if (slot.slotValues != null) {
      slot.slotValues = null;
      slot.slotCount = 0;
    }

    if (slot.eventFrames != null) {
      slot.eventFrames = null;
    }

    if (slot.layout != null) {
      slot.layout = null;
    }

    if (slot.title != null) {
      slot.title = null;
    }

    // loaded = true marks the slot as released. removeExpiredNode and updateNodeState skip such
    // slots.
    slot.free = true;
  }
  private static void setPendingFocus(int nodeId) {
    pendingFocus = nodeId;
    // Applied at once only in mapMode 1, and only when no active node has stateBits bit 128 set.
    // Otherwise the value is just stored.
    if (mapMode != MAPMODE_GAME || pendingFocus == -1 || activeNode != -1 && (nodes[findSlotById(activeNode)].stateBits & 128) != 0) {
      return;
    }

    setActiveNode(pendingFocus);
  }
  private static void resetScene() {
    for (int i = 0; i < 250; ++i) {
      releaseNode(nodes[i]);
    }

    freeNodeCount = 0;

    int index;
    // Pushed from 249 down, so the last entry of the stack is 0, with 1 below it.
    for (index = 249; index >= 0; --index) {
      freeNodeStack[freeNodeCount] = index;
      freeNodeCount += 1;
    }

    lastFrameDelta = 0;
    liveNodeCount = 0;
    alpha = 0;
    LevelData slot;
    (slot = allocNode(0, -1)).id = 0;
    slot.y = 0;
    slot.x = 0;
    slot.width = screenWidth;
    slot.height = screenHeight;
    setStateBits(0, 1024, true);
    setNodeName(0, "ROOT");
    mapMode = MAPMODE_GAME;
    setPendingFocus(-1);
    mapMode = 0;
    dragMode = 1;
    hoverNode = -1;
    pointerVelY = 0;
    pointerVelX = 0;
    grabbedNodeX = -1;
    grabbedNodeY = -1;
    activeNode = -1;
    setActiveNode(0);
    setInputMode(MAPMODE_GAME);
    keyBindingCount = 0;
    pendingFocus = -1;
    focusSearchMode = 0;
  }
  private static void setNodeName(int id, String name) {
    // Appending to an empty StringBuffer copies the text. A null name is stored as "null".
    nodes[findSlotById(id)].title = (new StringBuffer()).append("").append(name).toString();
  }
  private static String getNodeName(int id) {
    return nodes[findSlotById(id)].title;
  }
  private static void setSlotValue(int id, int slot, int value) {
    int n;
    // When slot is not yet present, slot+1 zero entries are appended after the existing ones. The
    // array then holds at least slot+1 values, and older values stay in place.
    if ((nodes[findSlotById(id)].slotCount) <= slot) {
      for (n = 0; n <= slot; ++n) {
        if ((nodes[findSlotById(id)].slotValues) == null || nodes[findSlotById(id)].slotCount >= nodes[findSlotById(id)].slotValues.length) {
          nodes[findSlotById(id)].slotValues = growArray(nodes[findSlotById(id)].slotValues);
        }

        nodes[findSlotById(id)].slotValues[nodes[findSlotById(id)].slotCount] = 0;
        nodes[findSlotById(id)].slotCount += 1;
      }
    }

    nodes[findSlotById(id)].slotValues[slot] = value;
  }
  private static int getSlotValue(int id, int slot) {
    // No range check here, so slot must be below slotCount.
    return nodes[findSlotById(id)].slotValues[slot];
  }
  private static void setSlotSecond(int id, int slot, int value) {
    int n;
    // The value always lands at index 1, whatever slot is. The array is first grown to at least
    // two entries.
    if ((nodes[findSlotById(id)].tokenCount) <= 1) {
      for (n = 0; n <= 1; ++n) {
        if ((nodes[findSlotById(id)].tokens) == null || nodes[findSlotById(id)].tokenCount >= nodes[findSlotById(id)].tokens.length) {
          nodes[findSlotById(id)].tokens = growArray(nodes[findSlotById(id)].tokens);
        }

        nodes[findSlotById(id)].tokens[nodes[findSlotById(id)].tokenCount] = 0;
        nodes[findSlotById(id)].tokenCount += 1;
      }
    }

    nodes[findSlotById(id)].tokens[1] = value;
  }
  private static int getSlotSecond(int id, int slot) {
    // Returns 0 when the array is absent or slot is past tokenCount.
    return nodes[findSlotById(id)].tokens != null && nodes[findSlotById(id)].tokenCount > slot?nodes[findSlotById(id)].tokens[slot]:0;
  }
  private static void paintNode(LevelData node) {
    int savedClipX;
    int savedClipY;
    int savedClipWidth;
    // Only nodes with stateBits bit 1 are drawn, children included.
    if ((node.stateBits & 1) != 0) {
      savedClipX = clipX;
      savedClipY = clipY;
      savedClipWidth = clipWidth;
      int savedClipHeight = clipHeight;
      int left = getScreenX(node.id, 0);
      int top = getScreenY(node.id, 0);
      // With bit 64 the node draws pass 0 before its children and pass 1 after them. drawNodeItem
      // is used when behaviour is nonzero.
      if ((node.stateBits & 64) != 0) {
        if (node.behaviour != 0) {
          drawNodeItem(node.id, 0, left, top, node.width, node.height);
        } else {
          drawMenuItem(node.id, node.tokens, 0, left, top, node.width, node.height);
        }
      }

      // clip the children to this node's box intersected with the current clip
      int boxW = node.width + 1;
      // The box is one pixel wider and taller than width/Y. Example: left 10 and width 20
      // reach 31, and a clip ending at 25 cuts that to 25.
      int boxH = node.height + 1;
      int curClipX = clipX;
      int curClipY = clipY;
      int clipRight = curClipX + clipWidth;
      int clipBottom = curClipY + clipHeight;
      int fromX = left;
      int fromY = top;
      int right = left + boxW;
      int bottom = top + boxH;
      if(left < curClipX) {
        fromX = curClipX;
      }

      if(right > clipRight) {
        right = clipRight;
      }

      if(top < curClipY) {
        fromY = curClipY;
      }

      if(bottom > clipBottom) {
        bottom = clipBottom;
      }

      setClipRect(fromX, fromY, right - fromX, bottom - fromY);
      // Children are painted from the last index down, so index 0 ends on top.
      int child = node.childCount - 1;

      while(true) {
        if(child < 0) {
          // The entry clip is restored before pass 1, so that pass is not limited to the node's
          // box.
          setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
          if((node.stateBits & 64) != 0) {
            if(node.behaviour != 0) {
              drawNodeItem(node.id, 1, left, top, node.width, node.height);
            } else {
              drawMenuItem(node.id, node.tokens, 1, left, top, node.width, node.height);
            }
          }

          return;
        }

        paintNode(nodes[getChildSlot(node, child)]);
        --child;
      }
    }
  }
    // Removes the first live node whose timer has run out (-2 means at once)
  private static void removeExpiredNode() {
    int i = 0;
    // id is the id stored in slot i, and the slot is then looked up again by that id.
    int id = nodes[0].id;

    while(i < 250) {
      LevelData slot;
      // removeFrame -1 means no timer. Comparing through the difference keeps the test right when
      // clockTime wraps. Only one node is removed per call.
      if (!nodes[i].free && (slot = nodes[findSlotById(id)]).removeFrame != -1 && (clockTime - slot.removeFrame >= 0 || slot.removeFrame == -2)) {
        removeNode(slot.id, false);
        return;
      }

      ++i;
      // The modulo keeps the read inside the array on the last step, when i is 250.
      id = nodes[i % 250].id;
    }
  }
  private static void updateChildren(LevelData node) {
    int index = 0;
    // Children are updated before the node itself.
    int childId = nodes[findSlotById(node.id)].childCount > 0?nodes[findSlotById(node.id)].childIds[0]:-1;

    while(true) {
      int current = childId;
      if(index >= nodes[findSlotById(node.id)].childCount) {
        break;
      }

      updateChildren(nodes[findSlotById(current)]);
      // The next id is read ahead, and the modulo avoids reading past the last child.
      childId = nodes[findSlotById(node.id)].childIds[(index + 1) % nodes[findSlotById(node.id)].childCount];
      ++index;
    }

    if(node.layout != null) {
      boolean movingX;
      boolean movingY;

      // An axis counts as moving when its value has magnitude at least 128. Node type 3 always
      // counts as moving.
      movingX = (getStepX(node.id) < 0?-getStepX(node.id):getStepX(node.id)) >= 128 || getNodeType(node.id) == 3;
      movingY = (getStepY(node.id) < 0?-getStepY(node.id):getStepY(node.id)) >= 128 || getNodeType(node.id) == 3;

      int moving;
      if((movingX) || movingY) {
        moving = 1;
      } else {
        moving = 0;
      }

      boolean isMoving = moving != 0;
      boolean wasMoving = (node.motionFlags & 1) != 0;
      // Flag 8388608 is applied once, on the call where movement stops. Bonus bit 0 keeps the
      // state for the next call.
      if(!isMoving && wasMoving) {
        sendEvent(node.id, 8388608);
      }

      node.motionFlags &= -2;
      if(isMoving) {
        node.motionFlags |= 1;
      }
    }

  }
  private static void updateNodeState(LevelData node) {
    // Pending removals run both before and after the walk, so a node removed by the first call is
    // skipped.
    removeExpiredNode();
    if((node.free)) {
      return;
    }

    int id = node.id;

    switch((nodes[findSlotById(id)]).behaviour) {
    case 1:
      syncOffset(id);
      break;
    case 3:
      int slotValue;
      // Slot 0 indexes optionsRecord, and -1 means no link. The node needs at least one slotValues
      // entry here.
      if((slotValue = getSlotValue(id, 0)) != -1) {
        setEnabled(id, optionsRecord[slotValue] != 0);
      }
      break;
    default:
      break;
    }

    for(int index = 0; index < node.childCount; ++index) {
      updateNodeState(nodes[getChildSlot(node, index)]);
    }

    removeExpiredNode();
  }
  private static void computeChildBounds(int id) {
    // With no children the bounds stay at these extremes. Results are in the parent's local
    // coordinates.
    boundsMinX = Integer.MAX_VALUE;
    boundsMinY = Integer.MAX_VALUE;
    boundsMaxX = Integer.MIN_VALUE;
    boundsMaxY = Integer.MIN_VALUE;
    LevelData parent = nodes[findSlotById(id)];

    for(int index = 0; index < parent.childCount; ++index) {
      LevelData child = nodes[findSlotById(parent.childIds[index])];
      if(boundsMinX > child.x) {
        boundsMinX = child.x;
      }

      if(boundsMinY > child.y) {
        boundsMinY = child.y;
      }

      if(boundsMaxX < child.x + child.width) {
        boundsMaxX = child.x + child.width;
      }

      if(boundsMaxY < child.y + child.height) {
        boundsMaxY = child.y + child.height;
      }
    }

  }
  private static void paintScene() {
    paintNode(nodes[0]); //base container
  }
  private static int createNode(int id, int parentId, int x, int y, int width, int height, boolean flag) {
    LevelData node;
    (node = allocNode(id, parentId)).x = x;
    node.y = y;
    node.width = width;
    node.height = height;
    // Bit 64 makes paintNode draw the node's own passes. flag is not read.
    node.stateBits |= 64;

    return node.id;
  }
  private static void enableBranch(int id) {
    setNodeType(id, 1);

    for(int parent = (nodes[findSlotById(id)]).parentId; parent != -1; parent = (nodes[findSlotById(parent)]).parentId) {
      // Only ancestors of type 0 become 1. Other types are left as they are.
      if(getNodeType(parent) == 0) {
        setNodeType(parent, 1);
      }
    }

  }
  private static void disableBranch(int id) {
    setNodeType(id, 0);

    for(int parent = (nodes[findSlotById(id)]).parentId; parent != -1; parent = (nodes[findSlotById(parent)]).parentId) {
      // Only ancestors of type 1 are reset to 0.
      if(getNodeType(parent) == 1) {
        setNodeType(parent, 0);
      }
    }

  }
  private static int createNamedNode(int id, int parentId, String name, int x, int y, int width, int height) {
    int created;
    setNodeName(created = createNode(id, parentId, x, y, width, height, true), name);
    addStateBits(created, 128);
    return created;
  }
  private static boolean isContainerType(int nodeId) {
    int nodeType;
    return (nodeType = getNodeType( nodeId ) ) == 5 || nodeType == 4;
  }
  private static int findNodeAt(LevelData node, int x, int y) {
    int left = getScreenX(node.id, 0);
    int top = getScreenY(node.id, 0);

    // The box is half-open. Types 4 and 5 hide the node and its whole subtree from picking.
    // Children are tried from index 0, the one painted last, so the topmost hit wins.
    if(x >= left && y >= top && x < left + node.width && y < top + node.height && !isContainerType(node.id)) {
      for(int index = 0; index < node.childCount; ++index) {
        int found;
        if((found = findNodeAt(nodes[getChildSlot(node, index)], x, y)) != -1) {
          return found;
        }
      }

      return node.id;
    } else {
      return -1;
    }
  }
  private static void setBounds(int id, int minX, int minY, int maxX, int maxY) {
    LevelData node;
    initLayout(node = nodes[findSlotById(id)]);
    // Bounds are kept in whole units, while positions are kept shifted left by 8.
    node.layout[8] = maxX;
    node.layout[10] = maxY;
    node.layout[9] = minX;
    node.layout[11] = minY;
  }
  private static boolean isValidNode(int id) {
    return findSlotById( id ) != -1;
  }
  private static void setLowerLimits(int id, int x, int y) {
    LevelData node = nodes[findSlotById(id)];
    // -1 leaves an axis unchanged. Without bit 16 for x, or bit 32 for y, the limit is set equal
    // to the other one, so that axis has no range. layout must already exist.
    if(x != -1) {
      if((node.stateBits & 16) != 0) {
        node.layout[4] = subtractOffsetX(id, x) << 8;
      } else {
        node.layout[4] = node.layout[6];
      }
    }

    if(y != -1) {
      if((node.stateBits & 32) != 0) {
        node.layout[5] = subtractOffsetY(id, y) << 8;
      } else {
        node.layout[5] = node.layout[7];
      }
    }

  }
  private static void setUpperLimits(int id, int x, int y) {
    LevelData node = nodes[findSlotById(id)];
    if(x != -1) {
      if((node.stateBits & 16) != 0) {
        node.layout[6] = subtractOffsetX(id, x) << 8;
      } else {
        node.layout[6] = node.layout[4];
      }
    }

    if(y != -1) {
      if((node.stateBits & 32) != 0) {
        node.layout[7] = subtractOffsetY(id, y) << 8;
      } else {
        node.layout[7] = node.layout[5];
      }
    }

  }
  private static int pickNodeAt(int x, int y) {
        return findNodeAt(nodes[0], x, y);
  }
  private static void setFieldValue(int id, int index, int value) {
    // bit 0x8000 of the index marks a value given in whole units
    if((index & 0x8000) != 0) {
      // Clears bit 15. Example: index 0x8003 with value 5 stores 1280 in layout[3].
      index &= -32769;
      value <<= 8;
    }

    initLayout(nodes[findSlotById(id)]);
    nodes[findSlotById(id)].layout[index] = value;
  }
  private static int clampDeltaX(LevelData node, int value) {
    int delta = 0;
    if(node.layout != null) {
      int min = node.layout[11];
      int max = node.layout[10];
      // Integer.MIN_VALUE and MAX_VALUE mark an open side and are excluded, since shifted by 8
      // they lose that meaning. Example: min 5 gives 1280, so a value of 1000 yields 280.
      if(value < min << 8 && min != Integer.MIN_VALUE) {
        delta = (min << 8) - value;
      }

      if(value > max << 8 && max != Integer.MAX_VALUE) {
        delta = (max << 8) - value;
      }
    }

    return delta;
  }
  private static int clampDeltaY(LevelData node, int value) {
    int delta = 0;
    if(node.layout != null) {
      int min = node.layout[9];
      int max = node.layout[8];
      if(value < min << 8 && min != Integer.MIN_VALUE) {
        delta = (min << 8) - value;
      }

      if(value > max << 8 && max != Integer.MAX_VALUE) {
        delta = (max << 8) - value;
      }
    }

    return delta;
  }
  private static void setPosition(int id, int x, int y) {
    LevelData node = nodes[findSlotById(id)];
    // Integer.MIN_VALUE leaves an axis unchanged. The clamped whole-unit value is shifted by 8 and
    // written to both index 0 and index 2. The target at 28 is cleared to Integer.MIN_VALUE.
    if(x != Integer.MIN_VALUE) {
      if(x < node.layout[9]) {
        x = node.layout[9];
      }

      if(x > node.layout[8]) {
        x = node.layout[8];
      }

      node.layout[2] = (node.layout[0] = x << 8);
      node.layout[28] = Integer.MIN_VALUE;
    }

    if(y != Integer.MIN_VALUE) {
      if(y < node.layout[11]) {
        y = node.layout[11];
      }

      if(y > node.layout[10]) {
        y = node.layout[10];
      }

      node.layout[3] = (node.layout[1] = y << 8);
      node.layout[29] = Integer.MIN_VALUE;
    }

  }
  private static void setTargetPosition(int id, int x, int y) {
    LevelData node = nodes[findSlotById(id)];
    if(x != Integer.MIN_VALUE) {
      if(x < node.layout[9]) {
        x = node.layout[9];
      }

      if(x > node.layout[8]) {
        x = node.layout[8];
      }

      // Only the target is set, and the current position is untouched.
      node.layout[28] = x << 8;
    }

    if(y != Integer.MIN_VALUE) {
      if(y < node.layout[11]) {
        y = node.layout[11];
      }

      if(y > node.layout[10]) {
        y = node.layout[10];
      }

      node.layout[29] = y << 8;
    }

  }
  private static int getProgress(int id) {
    LevelData node;
    int value = (node = nodes[findSlotById(id)]).layout[27];
    // Modes 2 and 3 divide by the whole-unit part of index 24. That value must then be at least
    // 256, or the division fails. Other modes give 0.
    switch(node.layout[21]) {
    case 1:
      return value;
    case 2:
    case 3:
      return value / (node.layout[24] >> 8);
    default:
      return 0;
    }
  }
    /**
     * Unlike getScreenX, only x is summed, with no offset.
     */
  private static int sumWidths(int id, int total) {
    int parent;
    for(; id != -1; id = parent) {
      LevelData node = nodes[findSlotById(id)];
      parent = nodes[findSlotById(id)].parentId;
      total += node.x;
    }

    return total;
  }
    /**
     * Adds each y plus the whole-unit part of layout[1] where present.
     */
  private static int sumHeights(int id, int total) {
    int parent;
    for(; id != -1; id = parent) {
      LevelData node = nodes[findSlotById(id)];
      int offset = 0;
      if(node.layout != null) {
        offset = node.layout[1] >> 8;
      }

      parent = nodes[findSlotById(id)].parentId;
      total += offset + node.y;
    }

    return total;
  }
	private static void updateNodeMotion(LevelData node) {
		if (node.layout!=null) {
			int px=node.layout[0];
			int py=node.layout[1];
			int tx=node.layout[6];
			int ty=node.layout[7];
			int grabX=node.layout[4];
			int grabY=node.layout[5];
			int minX=node.layout[9];
			int maxX=node.layout[8];
			int minY=node.layout[11];
			int maxY=node.layout[10];
			int relx=node.layout[2];
			int rely=node.layout[3];
			int goal_x=node.layout[28];
			int goal_y=node.layout[29];
			int sx=node.layout[12];
			int sy=node.layout[13];
			int svx=node.layout[14];
			int svy=node.layout[15];
			int sxmax=node.layout[16];
			int symax=node.layout[17];
			int vin=node.layout[18];
			int sprx=node.layout[22];
			int spry=node.layout[23];
			int acid=node.layout[27];
			int autowalkFromX=node.layout[30]<<8;
			int autowalkFromY=node.layout[31]<<8;
			int axmode=((node.stateBits&0x200)!=0)?1:0;
			int aymode=((node.stateBits&0x100)!=0)?1:0;
			int oldx=px;
			int oldy=py;
			int dtx=tx-grabX;
			int dty=ty-grabY;
			int pathx=clampDeltaY(node, px);
			int pathy=clampDeltaX(node, py);
			// Flag 0x200 keeps the y path term and 0x100 keeps the x term; a cleared flag zeroes
			// it.
			if (axmode==0) {pathy=0;}
			if (aymode==0) {pathx=0;}
			int offx=px-relx;
			int offy=py-rely;
			// products are taken in int and widened afterwards
			long pathForceY=svy*pathy;
			long springForceY=sy*dty;
			long pathForceX=svx*pathx;
			long springForceX=sx*dtx;
			int walkMode=node.layout[21];
			int platformDx=0;
			int platformDy=0;
			if (walkMode!=0) {
				int walkTargetY=node.layout[26];
				int walkTargetX=node.layout[25];
				int sgnx=offx==0?0:offx<0?-1:1;
				int sgny=offy==0?0:offy<0?-1:1;
				long dx=offx-(long)sgnx*sxmax;
				long dy=offy-(long)sgny*symax;
				// Long division by sxmax and symax, so a nonzero walkMode needs both nonzero or
				// this throws ArithmeticException. The shift applies to the whole signed product.
				long ax=sgnx*(dx*dx/sxmax)>>1;
				long ay=sgny*(dy*dy/symax)>>1;

				int bastartx=0;
				int bastarty=0;
				// Pushes back toward the autowalk origin by layout[32]/[33] whole units, and not
				// at all when exactly on it.
				if ((px-autowalkFromX)>0){bastartx=-node.layout[32]<<8;}
				if ((px-autowalkFromX)<0){bastartx=node.layout[32]<<8;}
				if ((py-autowalkFromY)>0){bastarty=-node.layout[33]<<8;}
				if ((py-autowalkFromY)<0){bastarty=node.layout[33]<<8;}

				if (walkMode==1) {
					int nx=(walkTargetX<<8)-(int)ax;
					int ny=(walkTargetY<<8)-(int)ay;
					int anchorFlags=node.layout[24];
					// The addition happens before the shift.
					int aheadChild=findClosestChild(node.id, bastartx+nx>>8, bastarty+ny>>8, anchorFlags);
					int hereChild=findClosestChild(node.id, (bastartx>>8)+walkTargetX, (bastarty>>8)+walkTargetY, anchorFlags);
					// The target is taken only when the projected and the unprojected probes hit
					// the same child.
					if (aheadChild!=-1 && hereChild!=-1 && aheadChild==hereChild) {
						LevelData targetNode=nodes[findSlotById(aheadChild)];
						if (acid!=hereChild) {
							setEventArg(0, aheadChild);
							node.layout[27]=aheadChild;
							sendEvent(node.id, 65536);
							acid=hereChild;
						}
						if ((node.type==0)||(node.type==1)) {
							int posx=targetNode.x+(px>>8);
							int posy=targetNode.y+(py>>8);
							// Bits 1 and 8 of anchorFlags add half or all of width. Bits 2 and
							// 0x20 do the same for height.
							if ((anchorFlags&1)!=0) {posx+=targetNode.width>>1;}
							if ((anchorFlags&8)!=0) {posx+=targetNode.width;}
							if ((anchorFlags&2)!=0) {posy+=targetNode.height>>1;}
							if ((anchorFlags&0x20)!=0) {posy+=targetNode.height;}
							platformDx=(walkTargetX-posx)<<8;
							platformDy=(walkTargetY-posy)<<8;
						}
					}
				}
				if (walkMode==2||walkMode==3) {
					int step=node.layout[24];
					if (walkMode==2) { // along x
						int posx_snapped=roundToStep(bastartx+px+(int)ax, step);
						int posx_snapped_now=roundToStep(bastartx+px, step);
						if ((posx_snapped>>8)<minX) {posx_snapped=minX<<8;}
						if ((posx_snapped_now>>8)<minX) {posx_snapped_now=minX<<8;}
						if ((posx_snapped>>8)>maxX) {posx_snapped=maxX<<8;}
						if ((posx_snapped_now>>8)>maxX) {posx_snapped_now=maxX<<8;}

						if (acid!=(posx_snapped>>8)) {
							// A step of zero throws here.
							setEventArg(0, posx_snapped / step);
							sendEvent(node.id, 65536);
							acid=(posx_snapped>>8);
						}

						// The pull toward the snapped spot applies only when the look-ahead and
						// the current position snap to the same spot.
						if (posx_snapped==posx_snapped_now && ((node.type==0)||(node.type==1))) {
							platformDx=posx_snapped-px;
						}
					}
					if (walkMode==3) { // along y
						int posy_snapped=roundToStep(bastarty+py+(int)ay, step);
						int posy_snapped_now=roundToStep(bastarty+py, step);
						if ((posy_snapped>>8)<minY) {posy_snapped=minY<<8;}
						if ((posy_snapped_now>>8)<minY) {posy_snapped_now=minY<<8;}
						if ((posy_snapped>>8)>maxY) {posy_snapped=maxY<<8;}
						if ((posy_snapped_now>>8)>maxY) {posy_snapped_now=maxY<<8;}
						if (acid!=(posy_snapped>>8)) {
							setEventArg(0, posy_snapped / step);
							sendEvent(node.id, 65536);
							acid=(posy_snapped>>8);
						}
						if (posy_snapped==posy_snapped_now && ((node.type==0)||(node.type==1))) {
							platformDy=posy_snapped-py;
						}
					}
				}
			}

			// dys
			if (goal_x!=Integer.MIN_VALUE) {
				final int dx=goal_x-px;
				// Integer.MIN_VALUE marks "no goal". Arithmetic shift clears the goal only for a
				// remainder of 0..255; a remainder of -1 gives -1 and keeps it active.
				if (dx>>8==0) {node.layout[28]=Integer.MIN_VALUE;}
				goal_x = dx;
			}
			else {goal_x = 0;}
			if (goal_y!=Integer.MIN_VALUE) {
				final int dy=goal_y-py;
				if (dy>>8==0) {node.layout[29]=Integer.MIN_VALUE;}
				goal_y = dy;
			}
			else {goal_y = 0;}

			// dys override
			if (goal_x!=0) {platformDx=0;}
			if (goal_y!=0) {platformDy=0;}

			long platformForceX=sprx*platformDx;
			long platformForceY=spry*platformDy;
			long goalForceX=sprx*goal_x;
			long goalForceY=spry*goal_y;
			int vel_dx=(int)(springForceX+pathForceX+platformForceX+goalForceX>>8);
			int vel_dy=(int)(springForceY+pathForceY+platformForceY+goalForceY>>8);
			// Cap in 1/256 units; layout[19] of 4 allows ±140.
			final int vmax=35*node.layout[19];
			final int vmay=35*node.layout[20];
			vel_dx=vel_dx<-vmax?-vmax:vel_dx>vmax?vmax:vel_dx;
			vel_dy=vel_dy<-vmay?-vmay:vel_dy>vmay?vmay:vel_dy;
			int dfx=offx+vel_dx;
			int dfy=offy+vel_dy;
			int fricx=sxmax;
			int fricy=symax;
			if ((pathx!=0)||(dtx!=0)) {fricx=sxmax*vin;}
			if ((pathy!=0)||(dty!=0)) {fricy=symax*vin;}
			fricx=fricx*-(dfx==0?0:dfx<0?-1:1);
			fricy=fricy*-(dfy==0?0:dfy<0?-1:1);
			// Friction may stop motion but never reverse it: dfx 3 with fricx -10 becomes 0.
			if (Math.abs(fricx)>Math.abs(dfx)) {fricx=-dfx;}
			if (Math.abs(fricy)>Math.abs(dfy)) {fricy=-dfy;}
			dfx=dfx+fricx;
			dfy=dfy+fricy;

			// scale the step down when it would overshoot the weighted average force
			int avgvy=(int)((goalForceY+platformForceY+pathForceY+springForceY)
					/((pathy!=0?svy:0)+sy+(platformDy!=0?spry:0)+(goal_y!=0?spry:0)));
			// The average above divides by sy plus the active weights; if all of them are zero it
			// throws ArithmeticException.
			int reachy=dfy+(vel_dy>>1);
			int reachyAbs=Math.abs(reachy);
			if (vel_dy!=0
					&& (reachy==0?0:reachy<0?-1:1)==(avgvy==0?0:avgvy<0?-1:1)
					&& Math.abs(avgvy)<reachyAbs
					&& reachyAbs>0) {
				// Rescales to the average: with avg 100, vel 200 and reach 400, (100*200>>8)=78,
				// 78<<8=19968, /400=49, >>1 gives 24.
				vel_dy=(int)(((long)(int)((long)Math.abs(avgvy)*vel_dy>>8)<<8)/reachyAbs)>>1;
				dfy=(int)(((long)(int)((long)Math.abs(avgvy)*dfy>>8)<<8)/reachyAbs)>>1;
			}

			int avgvx=(int)((goalForceX+platformForceX+pathForceX+springForceX)
					/((pathx!=0?svx:0)+sx+(platformDx!=0?sprx:0)+(goal_x!=0?sprx:0)));
			int reachx=dfx+(vel_dx>>1);
			int reachxAbs=Math.abs(reachx);
			if (vel_dx!=0
					&& (reachx==0?0:reachx<0?-1:1)==(avgvx==0?0:avgvx<0?-1:1)
					&& Math.abs(avgvx)<reachxAbs
					&& reachxAbs>0) {
				vel_dx=(int)(((long)(int)((long)Math.abs(avgvx)*vel_dx>>8)<<8)/reachxAbs)>>1;
				dfx=(int)(((long)(int)((long)Math.abs(avgvx)*dfx>>8)<<8)/reachxAbs)>>1;
			}

			final int dfxClamped=dfx<-vmax?-vmax:dfx>vmax?vmax:dfx;
			final int dfyClamped=dfy<-vmay?-vmay:dfy>vmay?vmay:dfy;
			// Applies half the velocity on top of the clamped displacement.
			final int stepx=dfxClamped+(vel_dx>>1);
			final int stepy=dfyClamped+(vel_dy>>1);
			// Read back by getStepX and getStepY.
			node.layout[34]=stepx; node.layout[35]=stepy;

			// Saving the old position makes the next call's offx equal this tick's step, so that
			// offset acts as the velocity.
			node.layout[2]=oldx; node.layout[3]=oldy;
			node.layout[6]=tx; node.layout[7]=ty;
			node.layout[0]=px+stepx; node.layout[1]=py+stepy;
			node.layout[27]=acid;
		}
		// Children are updated even when this node has no layout; recursion depth equals tree
		// depth.
		for (int c = 0; c < node.childCount; c++) {
			updateNodeMotion(nodes[getChildSlot(node, c)]);
		}
	}
    /**
     * Returns the last x step stored by updateNodeMotion, not a position.
     */
	private static int getStepX(final int id) {
		return nodes[findSlotById(id)].layout[34];
	}
	private static int getStepY(final int id) {
		return nodes[findSlotById(id)].layout[35];
	}
	private static void setInputMode(final int newPhase) {
		// Repeating the current phase does nothing.
		if (newPhase==mapMode) {return;}
		final int oldMapMode=mapMode;
		mapMode=newPhase;

		// Decisions use the previous phase, which is why it is saved before mapMode is overwritten.
		if (oldMapMode==MAPMODE_LEVELSELECTION) {
			if (activeNode!=-1&&isValidNode(activeNode)) {disableBranch(activeNode);}
		}

		if (newPhase==MAPMODE_GAME) {
			if (pendingFocus!=-1) {setActiveNode(pendingFocus);}
			else {setActiveNode(0);}
		}
		if (oldMapMode==MAPMODE_GAME) {setActiveNode(-1);}
	}
    /**
     * Walks the parents from nodeId and returns id of the first node whose event mask
     * contains every bit of mask. A mask of 0 matches the first node, and a start of -1 yields -1.
     */
	private static int findHandler(int nodeId, int mask) {
		int id=nodeId;
		while (id!=-1) {
			final LevelData node=nodes[findSlotById(id)];
			if ((node.eventMask&mask)==mask) {
				return node.id;
			}
			id=node.parentId;
		}
		// not found
		return -1;
	}
	private static int findHandlerAt(int mask, int x, int y) {
		return findHandler(pickNodeAt(x, y), mask);
	}
	private static void setEventArg(int index, int value) {
		eventArgs[index]=value;
	}
	private static void sendEvent(int id, int eventBits) {
		if (!canAct) { return; }
		if (id==-1) { return; } // end of list
		LevelData node=nodes[findSlotById(id)];
		// Nodes without any of the bits in eventBits pass the event up to their parent, recursing
		// once per skipped node. Only the first matching node handles it.
		if ((eventBits & node.eventMask)==0) {sendEvent(node.parentId, eventBits);return;}
		// every set bit of eventBits stamps the matching slot with the current frame
		int bits=eventBits;
		// Only bits 0..23 stamp a slot. Higher bits of eventBits still reach the checks below.
		for (int i=0; i<24; i++) {
			if ((bits&1)==1) {node.eventFrames[i]=clockTime;}
			bits=bits>>1;
		}

		if (eventBits==128) {node.layout[30]=getScrollX(id);}
		if (eventBits==4096) {node.layout[31]=getScrollY(id);}
		if (eventBits==131072) {
			// drop all particles owned by this node
			for (int i=0; i<keyBindingCount; i++) {
				if (keyBindings[i].target==id) {
					keyBindingCount--;
					for (int j=i; j<keyBindingCount; j++) {
						keyBindings[j].keyMask=keyBindings[j+1].keyMask;
						keyBindings[j].target=keyBindings[j+1].target;
						keyBindings[j].action=keyBindings[j+1].action;
						keyBindings[j].minTime=keyBindings[j+1].minTime;
					}
					// The entries were shifted down, so the same index is checked again. Slots
					// past particleCount keep their old fields.
					i--;
				}
			}
		}

		// scripting...
		if (node.behaviour!=0) {
			switch (nodes[findSlotById(id)].behaviour) {
				case 1: {
					final int nodeType=getNodeType(id);
					if (eventBits==4194304) {
						int block=getSlotValue(id, 0);
						byte optionValue=(byte)getSlotValue(id, 3);
						if (block>=0) {
							// A negative block index skips the write. Block 2 also sets
							// optionsRecord[0] and the volume.
							optionsRecord[block]=optionValue;
							if (block==2) {
								if (optionsRecord[2]==0) {
									optionsRecord[0]=0;
								} else {
									optionsRecord[0]=1;
									loadSounds();
								}
								setVolume(optionsRecord[2]);
							}
							updateStatus(block);
						}
					}
					// Event 65536 brings the node into view only when its type is not 3; events
					// 256 and 8192 always do.
					if (eventBits==65536 ? nodeType!=3 : eventBits==256 || eventBits==8192) {
						scrollNodeIntoView(id);
					}
					if (eventBits==2097152) {
						int dx=eventArgs[0], dy=eventArgs[1];
						boolean vertical=(getSlotValue(id, 4)!=0)?true:false;
						int raise=0, lower=0;
						if (vertical==true) {
							// Equal magnitudes move nothing. In vertical mode an upward drag
							// raises the value; otherwise a rightward drag does.
							if (Math.abs(dx)<Math.abs(dy)) {
								if (dy<0){raise=1;}
								if (dy>0){lower=1;}
							}
						}
						else {
							if (Math.abs(dx)>Math.abs(dy)) {
								if (dx>0){raise=1;}
								if (dx<0){lower=1;}
							}
						}
						final int step=getSlotValue(id, 5);
						if (raise==1) {setOffsetFromValue(id, computeClampedOffset(id)+step);}
						if (lower==1) {setOffsetFromValue(id, computeClampedOffset(id)-step);}
					}
					if (eventBits==64) {
						int val_start=getSlotValue(id, 1);
						int val_end=getSlotValue(id, 2);
						int w=getNodeWidth(id), h=getNodeHeight(id);
						int cval=val_end-val_start+1;
						boolean vertical=(getSlotValue(id, 4)!=0)?true:false;
						if (mapMode==MAPMODE_LEVELSELECTION) {
							int x=sumWidths(id, 0);
							int y=sumHeights(id, 0);
							int sx=pointerPosX-x;
							int sy=pointerPosY-y;
							int val;
							// Maps the pointer across the width: values 0..9 over 100 pixels at sx
							// 55 give 5. Width or height zero throws.
							if (vertical==false) {val=val_start + cval*sx/w - ((cval+1)/w>>1);}
							else {val=val_start + cval*sy/h - ((cval+1)/h>>1);}
							setOffsetFromValue(id, val);
						}
					}
					break;
				}
				case 3:
					if (eventBits==64) {setEnabled(id, !isEnabled(id));}
					break;
				default:
					break;
			}
		}

		final int[] tokens=node.tokens;
		final int token=tokens[0];

		if (token==7) {
			if (eventBits==8388608) {
				final int progress=getProgress(id);
				// The label is redrawn only when progress differs from the cached bank.
				if (currentPageNode!=progress) {
					currentPageNode=progress;
					showSliderPageText(getSlotSecond(progress, 1));
				}
			}
		}

		if (eventBits==64) {
			// Reads index 2908+tokens[1]*4+1, so tokens[1] 3 reads 2921.
			final short value=resourceShorts[2908+((tokens[1]<<2)+1)];
			byte current=optionsRecord[15];
			// The parity of optionsRecord[15] is flipped: 0 becomes 1, 1 becomes 0.
			final byte newval=(byte)((current+1)&1);
			switch(token) {
				case 2:
					handleKeyAction(tokens[1]);
					// Gives the selected slot's value, or 0 when no selection is active.
					if ((pageStackReady&&pageTop>=0?pageStack[pageTop]:0)==1) {
						if (value==15) {optionsRecord[15]=newval;}
						return;
					}
					break;
				case 3:
					runAction(14, 1);
					return;
				case 4:
					runAction(13, 1);
					return;
				case 5:
					if ((pageStackReady&&pageTop>=0?pageStack[pageTop]:0)==1) {saveOptions();}
					int action=pageStackReady&&pageTop>=0?pageStack[pageTop]:0;
					switch(action) {
						case 1: focusEntry=2; break;
						case 3: focusEntry=3; break;
						case 4: focusEntry=5; break;
						case 6: focusEntry=17; break;
						case 7:
							// Layer 0 is re-enabled only once, since the flag is cleared.
							if (idHasChildren) {setScrollMode(0, true); resetScene(); idHasChildren=false;}
							focusEntry=18;
							break;
						case 8:case 9:case 10:case 11:case 12:case 13:
							// Bank results above 4 all map to 24.
							switch(getSlotSecond(currentPageNode, 1)) {
								case 0: focusEntry=19; break;
								case 1: focusEntry=20; break;
								case 2: focusEntry=21; break;
								case 3: focusEntry=22; break;
								case 4: focusEntry=23; break;
								default: focusEntry=24; break;
							}
							break;
						case 16: focusEntry=29; break;
						case 17: focusEntry=28; break;
						case 18: focusEntry=1; break;
						case 20: focusEntry=34; break;
						case 21:case 22:case 23:case 24:
							switch(getSlotSecond(currentPageNode, 1)) {
								case 0: focusEntry=44; break;
								case 1: focusEntry=41; break;
								case 2: focusEntry=42; break;
								default: focusEntry=43; break;
							}
							break;
						default: focusEntry=-1; break;
					}
					// Runs even when no action matched and focusEntry is -1.
					goBack();
					return;
				case 6:
					return;
				case 9:
					dismissMessage();
					return;
				case 1010:
					scrollText(3);
					return;
				case 1011:
					scrollText(1);
					return;
				case 1013:
					slideToPreviousPage();
					return;
				case 1014:
					slideToNextPage();
					return;
				case 1015:
					// Scrolls by 62 units per press.
					setTargetPosition(listNode, 0, getScrollY(listNode)+51+11);
					return;
				case 1016:
					setTargetPosition(listNode, 0, getScrollY(listNode)-51-11);
					return;
				default:
					break;
			}
		}
	}
    /**
     * Handles a key on the active node and determines whether the move is allowed
     * @param key key code being handled
     * @param bReturn true to run the matching key bindings and movement
     * @return true if the move is allowed
     */
    private static boolean handleNodeKey(int key, boolean bReturn)
	{
                // Captured before setInputMode and the key bindings run, because those may change
                // the active node and the phase.
                int prevActive=activeNode;
                int prevPhase = mapMode;

	        setInputMode(MAPMODE_GAME);
		eventArgs[0] = key;
		sendEvent(activeNode, bReturn ? 1 : 2);
		// 0 = nothing happened, 1 = moved, 2 = reached a node without flag 0x400, 3 = otherwise
		int result = 0;

		if(prevPhase==MAPMODE_GAME)
		{
			int outcome = 0;
			if(bReturn)
			{
			int i;
			int matchIndex = 0;
			boolean matched = false;
			// Each pass applies only the matchIndex-th matching effect, and the next pass applies
			// the following one. Every matching effect therefore runs once, in table order, and
			// the loop ends on the first pass with no match. outcome reflects the last matched
			// target.
			do
			{
				i = -1;
                                int j = 0;
                                for (int k = 0; k < keyBindingCount; k++)
                                {
                                    if (isKey(key, keyBindings[k].keyMask))
                                    {
                                        if (isValidNode(keyBindings[k].target))
                                        {
                                            if (clockTime > keyBindings[k].minTime)
                                            {
                                                // only the effect at the current match index is applied
                                                if (j == matchIndex)
                                                {
                                                    int nodeIndex = keyBindings[k].target;
                                                    int directive = keyBindings[k].action;
                                                    if (!isContainerType(nodeIndex))
                                                    {
                                                        switch (directive)
                                                        {
                                                        case 0:
                                                            if (mapMode == MAPMODE_GAME)
                                                            {
                                                                setActiveNode(nodeIndex);
                                                            }
                                                            break;

                                                        case 1:
                                                            eventArgs[2] = getNodeWidth(nodeIndex) >> 1;
                                                            eventArgs[3] = getNodeHeight(nodeIndex) >> 1;
                                                            sendEvent(nodeIndex, 0x40);
                                                            break;
                                                        }
                                                    }
                                                    // Recorded even for container targets, which skip
                                                    // the directive, so they still count as a match and
                                                    // block arrow movement.
                                                    i = keyBindings[k].target;
                                                }

                                                j++;
                                            }
                                        }
                                    }
                                }

                                if(i!=-1)
                                {
                                    matched=true;
                                    if(isValidNode(i)&&(nodes[findSlotById(i)].stateBits&0x400)==0)
                                    {
                                        outcome = 2;
                                    }
                                    else
                                    {
                                        outcome = 3;
                                    }
                                }
                                matchIndex++;
			} while(i != -1);
			
			if(!matched)
			{
				boolean bMoved = false;
				int activeBeforeMove = activeNode;
				
				// Only the first pressed direction is used per call.
				if (isKey(key, 262148))
				{
					moveActiveBy(0, 1);
					bMoved= true;
				} 
				else if(isKey(key, 262144))
				{
					moveActiveBy(0, -1);
					bMoved = true;
				}
				else if(isKey(key, 262152))
				{
					moveActiveBy(-1, 0);
					bMoved = true;
				}
				else if(isKey(key, 262156))
				{
					moveActiveBy(1, 0);
					bMoved = true;
				}
				else if (isKey(key, 458768))
				{
					sendEvent(activeNode, 0x40);
				}

				if(bMoved && activeBeforeMove != activeNode)
				{
					// Moving between two nodes that both carry 0x400 is reported as 3, not as a
					// move.
					boolean fromLocked = (nodes[findSlotById(activeBeforeMove)].stateBits & 0x400) != 0;
					boolean toLocked = (nodes[findSlotById(activeNode)].stateBits & 0x400) != 0;
					
					if(fromLocked && toLocked)
					{
						outcome = 3;
					}
					else
					{
						outcome = 1;
					}
				}
			}
			}
			result = outcome;
		}
		
		boolean entryLocked = false;

		if(prevActive != -1 && isValidNode(prevActive))
		{
			entryLocked = (nodes[findSlotById(prevActive)].stateBits & 0x400) != 0;
		}

		removeExpiredNode();

		// A move is allowed when the active node changed to a different node, or when the result
		// is not 3 and the node active on entry lacks flag 0x400.
		return (result != 3 && !entryLocked) || result == 1;
	}
    /**
     * Updates scroll values based on control width/height
     * @param node
     * @param bInit
     */
	private static void updateScrollBounds(int node, int bInit)
	{
		computeChildBounds(node);
		
		int h = getNodeHeight(node);
		int w = getNodeWidth(node);
                int overflowTop = -boundsMinY;
                int spaceBelow = h-boundsMaxY;
		int overflowLeft = -boundsMinX;
                int spaceRight = w-boundsMaxX;
		
                // A negative space below or to the right gives a minimum of that space less 1,
                // otherwise -1. A positive overflow above or to the left gives a maximum of that
                // overflow plus 1, otherwise 1.
                setBounds(node, spaceRight < 0 ? spaceRight - 1 : -1, spaceBelow < 0 ? spaceBelow - 1
                                : -1, overflowLeft > 0 ? overflowLeft + 1 : 1, overflowTop >
                                0 ? overflowTop + 1 : 1);
	}
    /**
     * Inserts a score
     * @param highScoreId management identifier used to load and save high scores
     * @param userName user name string
     * @param score score to insert
     * @param levelIndex value stored with the entry
     * @param curveIndex owner of the entry; 0 for none. An owner keeps only one entry
     * @param cgMini not used
     * @return index of recorded value or -1 if the score did not make the table
     */
	private static int insertScore(int highScoreId, String userName, int score, int levelIndex, int curveIndex, String cgMini)
	{
                // load the score table if needed
		if(scoreTableId != highScoreId || scoreData == null)
			loadScores(highScoreId);

                // find the first entry with a lower score (highest first)
		int index = -1;
	
		for(int i = 0; i<10; i++)
		{
			// Uses <= so a new score goes below existing equal scores.
			if(score <= scoreData[i])
				continue;
			if(curveIndex!=0)
                        {
                                int ownerRow=-1;
                                // does this owner already have a slot?
                                for (int k = 0; k < 10; k++)
                                {
                                    // If an owner appears more than once, the last row found is
                                    // used.
                                    if (scoreData[k + 40] == curveIndex)
                                    {
                                        ownerRow = k;
                                    }
                                }  
                                if(ownerRow==-1)
                                {
                                    // Shifts rows i to 8 down by one; row 9 is dropped.
                                    for (int j = 9 - 1; j >= i; j--)
                                    {
                                        //shift down for val
                                        for (int k = 0; k < 5;k++)
                                        {
                                            scoreData[j + 1 + (k*10)] = scoreData[j + (k*10)];
                                        }
                                        //shift down for string
                                        for (int k = 0; k < 2; k++)
                                        {
                                            scoreNames[j + 1 + (k*10)]=scoreNames[j+(k*10)];
                                        }
                                    }
                                }
                                else
                                   if(ownerRow<i){// existing entry is already higher
                                       break;
                                   }
                                   else
                                   {// overwrite the owner's old entry
                                       // Shifts only rows i to ownerRow-1, so the owner's old row at
                                       // ownerRow is overwritten and no other row is lost.
                                       for(int j=ownerRow-1;j>=i;j--)
                                       {//shift down for val
                                           for(int k=0;k<5;k++)
                                           {
                                               scoreData[j+1+(k*10)]=scoreData[j+(k*10)];
                                           }
                                           for(int k=0;k<2;k++)
                                           {
                                               scoreNames[j+1+(k*10)]=scoreNames[j+(k*10)];
                                           }
                                       }
                                   }
                        }
                        else
                        {
                            for(int j=9-1;j>=i;j--)
                            {//shift down for val
                                for(int k=0;k<5;k++)
                                {
                                    scoreData[j+1+(k*10)]=scoreData[j+(k*10)];
                                }
                                for(int k=0;k<2;k++)
                                {
                                    scoreNames[j+1+(k*10)]=scoreNames[j+(k*10)];
                                }
                            }
                        }
			
			// Table layout, 10 rows per column: scores 0-9, ranks 10-19, levelIndex 20-29, time in
			// seconds 30-39, owner 40-49. In scoreNames, 0-9 hold names and 10-19 hold empty
			// strings.
			scoreData[i] = score;
			scoreData[i+10] = i;
			scoreData[i+20] = levelIndex;

			scoreData[i+30] = (int)(System.currentTimeMillis()/1000L);
			scoreData[i+40]=curveIndex;
			scoreNames[i]=userName;
                        // writeUTF throws on null, so every name slot is filled before saving.
                        scoreNames[i+10]="";
			index = i;
			break;
		}
		
		if(index < 0)
			return -1;
                else
                {
			int lastScore = -1;
			int sharedRank = 1;
			// Recalculate ranks; equal owned scores share a rank
			for(int i=0; i<10; i++)
			{
				// Only owned rows share ranks. Scores 50, 50, 40 with owners get ranks 1, 1, 3;
				// without owners they get 1, 2, 3.
				if(scoreData[i] == lastScore && scoreData[i+40]!=0)
				{
					scoreData[i+10] = sharedRank;
				}
				else
				{
					scoreData[i+10] = i+1;
					sharedRank = i+1;
					lastScore = scoreData[i];
				}
			}
			
                        saveScores();
			
                        return index;
                }
	}
    /**
     * Loads a score table, resetting it to defaults if no record exists
     * @param levelId score management ID to load
     * @return true if a stored record was found
     */
	private static boolean loadScores(int levelId)
	{
		if(scoreData == null)
		{
			scoreData = new int[10*5];
			scoreNames = new String[10*2];
		}
		
                scoreTableId = levelId;

                byte record[];

		// The record name is "420" followed by the table id. Field order must match saveScores: 50
		// ints, then 20 UTF strings.
		if((record = loadRecord("420" + scoreTableId)) == null)
		{
			resetScores(levelId);
			return false;
		}
		
		try
		{
			
			// A read failure stops loading partway, leaving later slots with their previous
			// values, and true is still returned.
			loadBuffer = new ByteArrayInputStream(record);
			loadReader = new DataInputStream(loadBuffer);
			
			int j = 0;
                        
                        for(j=0;j<scoreData.length;j++)
                        {
                            scoreData[j]=loadReader.readInt();
                        }
                        
			for(j=0; j<scoreNames.length; j++)
				scoreNames[j] = loadReader.readUTF();
                        	
			loadBuffer = null;
			loadReader = null;
		}
		catch(Exception e)
		{}
		
		return true;
	}
    /**
     * Stream records to the record store
     * @return true on success, false otherwise
     */
	private static boolean saveScores()
	{
		// scoreTableId is set only by loading or resetting, so a negative value means there is no
		// table id to save under.
		if(scoreTableId < 0)	// invalid
			return false;
		
                boolean bSuccess = false;
		
		try
		{
			saveBuffer = new ByteArrayOutputStream();
			outputStream = new DataOutputStream(saveBuffer);

                        int j = 0;

                        for(j=0;j<scoreData.length;j++)
                        {
                            outputStream.writeInt(scoreData[j]);
                        }

			for(j=0;j<scoreNames.length;j++)
				outputStream.writeUTF(scoreNames[j]);
 				
			byte[] data = saveBuffer.toByteArray();
				
			saveBuffer = null;
			outputStream = null;
				
			bSuccess=saveRecord("420"+scoreTableId,data);
		}
		catch(Exception e){}
		
		return bSuccess;
	}
    /**
     * Reset back to original scores from a specific level
     * @param levelId score management identifier to restore default scores
     * values for. Identifiers 0-3 take their values from the default table,
     * any other identifier gets zero scores
     */
        private static void resetScores(int levelId)
	{
		if(scoreData == null)
		{
			scoreData = new int[10*5];
			scoreNames = new String[10*2];
		}
		
                scoreTableId = levelId;
		
		for(int i=0;i<10;i++)
		{
                    scoreData[i+10]=i+1;

			// Ids 0, 1 and 2 take rows 1, 2 and 3 of defaultScores; id 3 takes row 0.
			switch(levelId)
			{
			case 0:
				scoreData[i]=defaultScores[1* 10+i];
				break;
			case 1:
				scoreData[i]=defaultScores[2* 10+i];
				break;
			case 2:
				scoreData[i]=defaultScores[3* 10+i];
				break;
			case 3:
				scoreData[i]=defaultScores[0* 10+i];
				break;
			default:
				scoreData[i]=0;
				break;
			}

			scoreData[i+20]=0;
			
			scoreNames[i]= "DRZ";
			
			scoreData[i+40]=0;

			scoreData[i+30] = (int)(System.currentTimeMillis()/1000L);

                        scoreNames[i+10]="";
		}

		saveScores();
	}
    /**
     * Converts scores to a string
     * @param levelId management identifier for the score table
     * @return the scores, each entry as rank and name after 0x14 and the score after 0x15
     */
	private static String exportScores(int levelId)
	{
		// Reloads when a different table id is requested or the table was released. Each entry
		// reads as 0x14, rank, space, name, 0x15, score.
		if(scoreTableId != levelId || scoreData == null)
			loadScores(levelId);
		StringBuffer buf = new StringBuffer();
		for(int i=0;i<10;i++)
		{
			buf.append((char)0x0014);
			buf.append(scoreData[i+10]);
			buf.append(' ');
			buf.append(scoreNames[i]);

			buf.append((char)0x0015);
			buf.append(scoreData[i]);
		}
		
		return buf.toString();
	}
    /**
     * Checks the timed scroll
     * @return true while the timed scroll is still running, false otherwise
     */
        private static boolean isScrollRunning()
	{
		// With scrollDuration 0 this is false at once.
		if(scrollStart + scrollDuration > clockTime)
			return true;
		else
			return false;
	}
    /**
     * Starts user scroll effect
     * @param max duration of the scroll
     * @param minRange distance to scroll
     */
	private static void startScroll(int max, int minRange)
	{
		// The start position is kept in scrollBase, and clearing scrollVelocity stops any momentum.
		scrollBase = scrollPos;
		scrollStart = clockTime;
		scrollOffset = minRange;
		scrollDuration = max;
		scrollVelocity = 0;
	}
    /**
     * Add a delta to the existing scrolling value
     * @param v delta
     */
	private static void addScrollDelta(int v)
	{
		scrollVelocity += v;
		// Clearing scrollOffset drops the touch offset, so the momentum branch takes over.
		scrollOffset = 0;
	}
    /**
     * Clamp the current scroll position to a valid range
     */
	private static void clampScrollPos()
	{
		if(scrollPos < 0)
		{
			scrollPos = 0;
			return;
		}
		
	    // scrollPos is fixed point with 10 fraction bits, so a last coordinate of 600 limits it to
	    // 614400.
	    if(scrollStopCount > 0 && scrollPos > (scrollStops[scrollStopCount-1]<<10))
	    {
	    	scrollPos = scrollStops[scrollStopCount-1]<<10;
	    	// hit edge  
	    	return;
	    }
	}
    /**
     * Update the scroll position and locate the current entry
     * based on it
     */
        private static void updateScroll()
	{
	    int i;

        if(laidOutText==null){
                return;
	    }
	    
	    // A scrollDuration of 0 means no timed scroll, so momentum or the touch offset applies
	    // instead.
	    if(scrollStart + scrollDuration > clockTime && scrollDuration != 0)
	    {
	    	// Eased timed scroll
	    	int t = (clockTime - scrollStart);
	    	
	    	int k = t - (scrollDuration>>1);
	    	
	    	if(k < 0)
	    		k = -k;
	    	
	    	k = (scrollDuration>>1) - k;

	    	// Quadratic ease-in-out over the duration: with h = scrollDuration>>1, progress k runs
	    	// from 0 to scrollDuration. For scrollDuration=100, t=25 gives k=12, t=50 gives 50 and
	    	// t=75 gives 88.
	    	k = (k * k) / (scrollDuration>>1);
	    	
	    	k = (scrollDuration>>1) - k;
	    	
	    	if(t-(scrollDuration>>1) < 0)
	    		k = -k;
	    	
	    	k += (scrollDuration>>1);
	    	
	    	// Multiplies before dividing so short durations keep precision. k never exceeds
	    	// scrollDuration, so the product is at most scrollDuration*scrollOffset.
	    	scrollPos = scrollBase + (k * scrollOffset)/scrollDuration;
	    	return;
	    }
	    else
	    {
	    	if(scrollVelocity != 0)
		    {
		    	// Scroll off with decaying speed
		    	scrollDecayTime += frameDelta;
		    	// Steps in fixed units of 10 so the decay rate does not depend on frame length.
		    	// Leftover time carries into the next frame.
		    	while(scrollDecayTime > 10)
		    	{
		    		// scrollBase follows the position so a later timed or touched scroll starts
		    		// from here.
		    		scrollBase = scrollPos += scrollVelocity;
		    		
	    			// Velocity decays by 920/1024 (about 0.9) per step, so 1000 becomes 898.
	    			// Speeds between -9 and 9 snap to zero; otherwise the decay would never end.
	    			scrollVelocity = (scrollVelocity * 920) >> 10;
	    			if(scrollVelocity > -10 && scrollVelocity < 10)
	    				scrollVelocity = 0;
		    		
		    		clampScrollPos();
		    		
		    		scrollDecayTime-=10;
		    	}
		    }
		    else
		    {
		    	// Touched scrolling  
		    	scrollPos = scrollBase + scrollOffset;
		    }
	    }
	    
	    clampScrollPos();
	    
	    // Get new indexes 
	    for(i=0; i<scrollStopCount; i++)
	    {
	    	// Reads scrollStops[i+1], so scrollStopCount must stay below the array length of 300.
	    	// scrollStopIndex keeps its previous value when no range contains the position.
	    	if(scrollStops[i] <= (scrollPos>>10) 
	    			&& scrollStops[i+1] > (scrollPos>>10))
	    	{
	    		scrollStopIndex = i;
	    		break;
	    	}
	    }
	}
    /**
     * Sets scrollMode, and with a jump also textScrollMode
     * @param target
     * @param bJump true to also set textScrollMode
     */
	private static void setScrollMode(int target, boolean bJump)
	{
            if (bJump)
            {
                textScrollMode = target;
            }
            // scrollMode always takes the target; textScrollMode changes only on a jump.
            scrollMode = target;
	}
   private static String formatNumber(String str, String unit) {
      StringBuffer sb = new StringBuffer();
      int length = str.length();
      // The leftmost group takes the remainder digits, so every following group has exactly three.
      // For "1234567" with ",", the result is "1" + ",234" + ",567". When the length is a multiple
      // of 3, the head is empty and no separator comes first.
      int head = length % 3;
      sb.append(str.substring(0, head));

      for (int i = head; i < length; i += 3) {
         if (i > 0) {
            sb.append(unit);
         }

         sb.append(str.substring(i, i + 3));
      }

      return sb.toString();
   }
   private static String formatScore(int value, String unit) {
      return formatNumber("" + value, unit);
   }
   private static String buildLeaderboardString(int type) {
      StringBuffer sb = new StringBuffer();
      switch (type) {
         case 22:
            loadScores(1);
            break;
         case 23:
            loadScores(2);
            break;
         case 24:
            loadScores(3);
            break;
         default:
            loadScores(0);
      }

      for (int i = 0; i < 10; i++) {
         sb.append('\u0019');
         // Entry numbers run from 100 to 109.
         sb.append(i + 100);
         sb.append(":\n");
      }

      return sb.toString();
   }
   private static void drawPanel(int x, int y, int width, int height, int style) {
      int cornerW = getImageWidth(style);
      int cornerH = getImageHeight(style);
      // The anchors 20, 24, 36 and 40 equal Graphics TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and
      // BOTTOM|RIGHT, so each corner sits flush with its own edge.
      drawSprite(style, x, y, 20, 0);
      drawSprite(style + 2, x + width, y, 24, 0);
      drawSprite(style + 5, x, y + height, 36, 0);
      drawSprite(style + 7, x + width, y + height, 40, 0);
      int tempW = getImageWidth(style + 1);

      int dx;
      // Whole edge tiles stop one tile short of the right corner, and the clipped draw below fills
      // the remainder. Tile width must be positive or this never ends.
      for (dx = x + cornerW; dx < x + width - cornerW - tempW; dx += tempW) {
         drawSprite(style + 1, dx, y, 20, 0);
         drawSprite(style + 6, dx, y + height, 36, 0);
      }

      drawSpriteClipped(style + 1, dx, y, 20, x + width - cornerW - dx, cornerH, 0, 0);
      drawSpriteClipped(style + 6, dx, y + height, 36, x + width - cornerW - dx, cornerH, 0, 0);
      int dy = getImageHeight(style + 4);

      // dx is reused here as the y coordinate for the right edge.
      for (dx = y + cornerH; dx < y + height - cornerH - dy; dx += dy) {
         drawSprite(style + 4, x + width, dx, 24, 0);
      }

      drawSpriteClipped(style + 4, x + width, dx, 24, cornerW, y + height - cornerH - dx, 0, 0);
   }
   private static void showMessage(String msg, int id, boolean showCancel) {
      showMessageFull(msg, id, showCancel, false);
   }
   private static void showMessageFull(String msg, int id, boolean showCancel, boolean dialog) {
      // Message 1234 is shown only in story mode; for any other mode it is silently dropped.
      if (tutorialMode || id != 1234) {
         messageSlideTime = 0;
         messageHeight = 0;
         shownMessageId = id;
         messageTimer = 1000;
         captionId = id;
         caption = msg;
         captionHasCancel = showCancel;
         resetScene();
         StringBuffer buf = new StringBuffer();
         buf.append('\u0016');
         buf.append(msg);
         int dialogTop = 120 + screenHeight / 10 + 11;
         int dialogBottom = screenHeight - screenHeight / 9 - 22 - 12;
         int dialogLeft = screenWidth / 12 + 11;
         int dialogRight = screenWidth - screenWidth / 12 - 22;
         // For a large screen, this condition reduces to "touch mode on, or a dialog".
         if (landscape && (gameStarted && (inPlay || !gameStarted) || dialog)) {
            dialogTop = screenHeight / 16 + 11;
         } else if (shownMessageId == 1234 || shownMessageId == 1235) {
            dialogTop = 111;
         }

         // On large screens the box is capped at 240 px and centred.
         if (landscape && dialogRight - dialogLeft > 241) {
            dialogLeft = (screenWidth >> 1) - 120;
            dialogRight = (screenWidth >> 1) + 120;
         }

         // Together these terms mean "not in touch mode". Unless this is a dialog, they replace
         // every bound chosen above with the full-width key-mode layout.
         if ((!gameStarted || !inPlay && gameStarted) && !dialog) {
            dialogTop = 120 + (screenHeight >> 6) + 25;
            dialogBottom = screenHeight - screenHeight / 9;
            dialogLeft = screenWidth / 12;
            dialogRight = screenWidth - screenWidth / 12;
         }

         // The text is inset 11 px on each side, so it is 22 px narrower than the dialog bounds.
         setTextBox(3, buf.toString(), dialogLeft + 11, dialogTop, dialogRight - dialogLeft - 22, dialogBottom - dialogTop, 0, 0, 8, true);
         messageHeight = textHeight;
         setScrollMode(-1, true);
         messageOpen = true;
         resetScene();
         layoutButtons(dialogTop, dialogTop + messageHeight, !captionHasCancel);
         if (showCancel) {
            // The cancel button is its label width plus 45 px, centred, and placed 25 px below the
            // text.
            int buttonW = getTextWidth(3, stringTable[65]) + 45;
            setPendingFocus(createNamedNode(9, 0, stringTable[65], (screenWidth >> 1) - (buttonW >> 1), dialogTop + messageHeight + 25, buttonW, 45));
         }
      }
   }
   private static void drawBackdrop() {
      if (!tutorialMode || backdropDelay <= 0) {
         if (messageOpen || allLevelsCleared) {
            int bx = 0;
            int by = 0;
            if (tutorialMode || allLevelsCleared) {
               // Tiles sprite 35 on a 48 px grid, row by row, and stops once a row starts below
               // the screen.
               do {
                  drawSprite(35, bx, by, 20, 0);
                  bx = bx + 48;
                  if (bx >= screenWidth) {
                     bx = 0;
                     by = by + 48;
                     if (by >= screenHeight) {
                        return;
                     }
                  }
               } while (true);
            }
         }
      }
   }
   private static void drawMessagePanel() {
      if (tutorialMode && backdropDelay > 0) {
         // In story mode the panel stays hidden until this delay has run down by frame time.
         backdropDelay -= frameDelta;
         return;
      }

      int slide = 0;
      if (isSliderScreen(pageStackReady && pageTop >= 0 ? pageStack[pageTop] : 0)) {
         return;
      }

      // Only animates in touch mode on frames faster than 150 ms. Slow frames or key mode jump
      // straight to the settled state by setting the time to 1000.
      if (frameDelta < 150 && gameStarted && !(!inPlay && gameStarted)) {
         if (messageSlideTime < 1000) {
            // Slide-in offset taken from the easing table while the message animates
            short ease = sineTable[messageSlideTime % sineTable.length];
            messageSlideTime += frameDelta;
            int amplitude = ease / 724;
            // Example: an ease of 7240 gives an amplitude of 10; with messageAnimTime at 500 after
            // the increment, slide is 500 * 10 / 1000 = 5 px, falling to 0 as the time reaches
            // 1000.
            slide = (1000 - messageSlideTime) * amplitude / 1000 * 362 / 362;
         }
      } else {
         messageSlideTime = 1000;
      }

      int left = screenWidth / 12 + slide;
      int right = screenWidth - screenWidth / 12 - slide;
      if (landscape && right - left > 241) {
         left = (screenWidth >> 1) - 120;
         right = (screenWidth >> 1) + 120;
      }

      int x = left;
      int y = 120 + screenHeight / 10 - 11 + slide;
      int width = right - left;
      if (landscape && gameStarted && (inPlay || !gameStarted)) {
         y = screenHeight / 16 - 11 + slide;
      } else if (shownMessageId == 1234 || shownMessageId == 1235) {
         y = slide + 89;
      }

      // The panel starts 22 px above and left of the text box that showMessageFull sets up, so the
      // 22 offsets here must track the dialogTop and dialogLeft values there. Height grows by 44
      // and shrinks by twice the slide, so the panel closes in evenly from top and bottom while
      // animating.
      int height = messageHeight + 44 - slide * 2;
      if (!gameStarted || !inPlay && gameStarted) {
         x = screenWidth / 12 - 11;
         y = 120 + (screenHeight >> 6) + 25 - 22;
         width = screenWidth - (x << 1);
      }

      drawPanel(x, y, width, height, 1);
      fillGradient(x, y + 13, width - 3, height - 13 - 13, 12982784, 16089600, 64);
      screenGraphics.setColor(16777215);
      drawLayout(textBoxFont, textX, textY, scrollPos >> 10);
      setStateBits(textUpButton, 64, scrollPos > 0);
      // scrollPosition is fixed point with 10 fractional bits. Down stays enabled until it reaches
      // the last line start. lineCount must be at least 1 here.
      setStateBits(textDownButton, 64, scrollPos < scrollStops[scrollStopCount - 1] << 10);
   }
   private static void dismissMessage() {
      if (messageTimer <= 0) {
         setScrollMode(0, true);
         resetScene();
         messageOpen = false;
         if (player.kind > 40 && roundPhase != 8 && player.gameOverTimer <= 0) {
            messageTimer = 1000;
            optionsRecord[4] = 0;
            deleteSave();
            saveOptions();
            showAllClearedMessage();
            // Refilling gameOverTimer keeps this reset from firing again on the next expiry.
            player.gameOverTimer = 2000;
         }

         // Runs only after the timer has expired, so the next story step follows the message
         // closing.
         if (shownMessageId == 1234) {
            runTutorialStep();
         }
      }
   }
   private static void buildPageSlider(int count, int selected, boolean raised) {
      int lineH = getFontHeight(5);
      if (raised) {
         // Raises the text by three quarters of a line. A 16 px font moves it up 12 px.
         sliderTextTop = 120 + (screenHeight >> 6) + 25 - lineH + (lineH >> 2);
      } else {
         sliderTextTop = 120 + (screenHeight >> 6) + 25;
      }

      if (landscape) {
         // Example: 640x360 exceeds 360 + 80, so the margin becomes 80.
         if (screenWidth > screenHeight + (screenWidth >> 3)) {
            sideMargin = screenWidth >> 3;
         }
      } else {
         sideMargin = 0;
      }

      pageCount = count;
      sliderTop = sliderTextTop;
      sliderBottom = screenHeight - 37;
      sliderLeft = 0;
      sliderRight = screenWidth;
      currentPageNode = 0;
      setNodeName(sliderNode = createNode(7, 0, sliderLeft, sliderTop - 11, sliderRight - sliderLeft, sliderBottom - sliderTop + 22, true), "trophyslider");
      addEventBits(sliderNode, 1);
      setStateBits(sliderNode, 128, false);

      int pageW = screenWidth;
      int pageH = sliderBottom - sliderTop + 22;
      int pageX = 0;
      // Pages are laid side by side, one slider width apart; slot 1 of each page holds its page
      // index.
      for (int i = 0; i < count; i++) {
         int page = createNamedNode(8, sliderNode, stringTable[pageTitleIndex()], pageX, 0, pageW, pageH);
         setSlotSecond(page, 1, i);
         pageX += sliderRight;
         setStateBits(page, 128, false);
         if (i == selected) {
            currentPageNode = page;
         }
      }

      updateScrollBounds(sliderNode, 1);
      addEventBits(sliderNode, 896);
      setFieldValue(sliderNode, 21, 1);
      setFieldValue(sliderNode, 24, 20);
      setFieldValue(sliderNode, 25, 0);
      // The arrows are 69 px square and vertically centred on the slider; the left one hangs 22 px
      // past the margin.
      leftArrowNode = createNamedNode(1013, 0, "", -22 + sideMargin, sliderTop + (sliderBottom - sliderTop >> 1) - 34, 69, 69);
      rightArrowNode = createNamedNode(1014, 0, "", screenWidth - 25 - 22 - sideMargin, sliderTop + (sliderBottom - sliderTop >> 1) - 34, 69, 69);
      setStateBits(leftArrowNode, 128, false);
      setStateBits(rightArrowNode, 128, false);
      layoutButtons(sliderTop, sliderBottom, true);
      setPriority(leftArrowNode, 1234);
      setPriority(rightArrowNode, 1234);

      // Scroll the slider so that the selected page is in view
      int selectedNode = currentPageNode;
      // Shifts the slider left by the selected page's x so that page starts at the screen's left
      // edge.
      setPosition(sliderNode, -(selectedNode == -1 ? 0 : nodes[findSlotById(selectedNode)].x), 0);
      sliderTargetX = getScrollX(sliderNode);
      showSliderPageText(getSlotSecond(currentPageNode, 1));
   }
   private static void drawSliderPage(int index, int x, int y, int width, int height) {
      int id = getSlotSecond(index, 0);
      // Slot 0 holds the node type passed at creation: 7 is the slider and 8 is a page.
      if (id == 7) {
         setStateBits(textUpButton, 64, scrollPos > 0);
         setStateBits(textDownButton, 64, scrollPos < scrollStops[scrollStopCount - 1] << 10);
         setStateBits(leftArrowNode, 64, getSlotSecond(currentPageNode, 1) != 0);
         setStateBits(rightArrowNode, 64, getSlotSecond(currentPageNode, 1) != pageCount - 1);
      }

      // Pages are drawn only while some part overlaps the screen horizontally.
      if (id == 8 && x < screenWidth && x > 0 - width) {
         drawPanel(x + 11 + sideMargin, y, width - 22 - 2 * sideMargin, height, 1);
         fillGradient(x + 11 + sideMargin, y + 13, width - 3 - 22 - 2 * sideMargin, height - 13 - 13, 12982784, 16089600, 64);
         y += 11;
         if ((pageStackReady && pageTop >= 0 ? pageStack[pageTop] : 0) == 17) {
            int objIndex = getSlotSecond(index, 1);
            // trophyOrder holds 1-based trophy numbers; trophyIndex is the 0-based form used to
            // index texts.
            int trophyIndex = trophyNumbers[objIndex] - 1;
            int trophyNumber = trophyIndex + 1;
            // Trophy icon chosen by whether its save flag is set
            int c = 71;
            switch (trophyNumber) {
               case 1:
                  c = (optionsRecord[6] & 1) != 0 ? 67 : 71;
                  break;
               case 4:
                  c = (optionsRecord[6] & 2) != 0 ? 67 : 71;
                  break;
               case 5:
                  c = (optionsRecord[8] & 1) != 0 ? 68 : 71;
                  break;
               case 6:
                  c = (optionsRecord[10] & 1) != 0 ? 69 : 71;
                  break;
               case 7:
                  c = (optionsRecord[6] & 4) != 0 ? 67 : 71;
                  break;
               case 8:
                  c = (optionsRecord[6] & 8) != 0 ? 67 : 71;
                  break;
               case 9:
                  c = (optionsRecord[8] & 2) != 0 ? 68 : 71;
                  break;
               case 10:
                  c = (optionsRecord[10] & 2) != 0 ? 69 : 71;
                  break;
               case 11:
                  c = (optionsRecord[12] & 1) != 0 ? 70 : 71;
                  break;
               case 12:
                  c = (optionsRecord[6] & 16) != 0 ? 67 : 71;
                  break;
               case 13:
                  c = (optionsRecord[8] & 4) != 0 ? 68 : 71;
                  break;
               case 14:
                  c = (optionsRecord[10] & 4) != 0 ? 69 : 71;
                  break;
               case 15:
                  c = (optionsRecord[10] & 8) != 0 ? 69 : 71;
                  break;
               case 16:
                  c = (optionsRecord[12] & 2) != 0 ? 70 : 71;
                  break;
               case 17:
                  c = (optionsRecord[6] & 32) != 0 ? 67 : 71;
                  break;
               case 18:
                  c = (optionsRecord[8] & 8) != 0 ? 68 : 71;
                  break;
               case 19:
                  c = (optionsRecord[10] & 16) != 0 ? 69 : 71;
                  break;
               case 20:
                  c = (optionsRecord[12] & 4) != 0 ? 70 : 71;
                  break;
               case 21:
                  c = (optionsRecord[12] & 8) != 0 ? 70 : 71;
                  break;
               case 34:
                  c = (optionsRecord[7] & 2) != 0 ? 67 : 71;
                  break;
               case 35:
                  c = (optionsRecord[8] & 64) != 0 ? 68 : 71;
                  break;
               case 36:
                  c = (optionsRecord[10] & 64) != 0 ? 69 : 71;
                  break;
               case 39:
                  c = (optionsRecord[7] & 16) != 0 ? 67 : 71;
                  break;
               case 40:
                  c = (optionsRecord[8] & 128) != 0 ? 68 : 71;
                  break;
               case 41:
                  c = (optionsRecord[10] & 128) != 0 ? 69 : 71;
                  break;
               case 42:
                  c = (optionsRecord[13] & 2) != 0 ? 70 : 71;
                  break;
               case 43:
                  c = (optionsRecord[7] & 4) != 0 ? 67 : 71;
                  break;
               case 44:
                  c = (optionsRecord[7] & 8) != 0 ? 67 : 71;
                  break;
               case 45:
                  c = (optionsRecord[9] & 1) != 0 ? 68 : 71;
                  break;
               case 46:
                  c = (optionsRecord[11] & 2) != 0 ? 69 : 71;
                  break;
               case 47:
                  c = (optionsRecord[11] & 4) != 0 ? 69 : 71;
                  break;
               case 48:
                  c = (optionsRecord[13] & 4) != 0 ? 70 : 71;
                  break;
               case 49:
                  c = (optionsRecord[13] & 8) != 0 ? 70 : 71;
                  break;
               default:
                  break;
            }

            int halfWidth = (sliderRight - sliderLeft) / 2;
            // The title text drops its first three characters, so each entry needs at least three.
            drawLabel(3, stringTable[trophyIndex + 122].substring(3), x + halfWidth, y, 17);
            y += getFontHeight(3);
            int spriteId = -1;
            switch (c) {
               case 67:
                  spriteId = 74;
                  break;
               case 68:
                  spriteId = 75;
                  break;
               case 69:
                  spriteId = 76;
                  break;
               case 70:
                  spriteId = 77;
                  break;
               case 71:
                  spriteId = 78;
                  break;
               default:
                  break;
            }

            drawSprite(spriteId, x + halfWidth, y, 17, 0);
            // The 120 px skip past the icon matches the 120 added to the text top in
            // showSliderPageText.
            y += 120;
         }

         // There is only one shared text layout, so only the selected page draws the scrolling
         // text.
         if (index == currentPageNode) {
            screenGraphics.setColor(8947848);
            drawLayout(textBoxFont, x + 33 + sideMargin, y, scrollPos >> 10);
         }
      }
   }
   private static void slideToPreviousPage() {
      if (getSlotSecond(currentPageNode, 1) == 0) {
         return;
      }

      // The target is based on the current interpolated position, one page width earlier. Nothing
      // happens on the first page.
      sliderTargetX = getScrollX(sliderNode) + (sliderRight - sliderLeft);
      setTargetPosition(sliderNode, sliderTargetX, 0);
   }
   private static void slideToNextPage() {
      // Nothing happens on the last page.
      if (getSlotSecond(currentPageNode, 1) >= pageCount - 1) {
         return;
      }

      sliderTargetX = getScrollX(sliderNode) - (sliderRight - sliderLeft);
      setTargetPosition(sliderNode, sliderTargetX, 0);
   }
   private static void showSliderPageText(int index) {
      int top = sliderTextTop;
      int bottomY = screenHeight - 37;
      int textLeft = screenWidth >> 5;
      int textRight = screenWidth - (screenWidth >> 5);
      int screen;
      String label;
      if ((screen = pageStackReady && pageTop >= 0 ? pageStack[pageTop] : 0) == 17) {
         // The index wraps modulo 33 before indexing trophyOrder.
         int slot = index % 33;
         int trophy = trophyNumbers[slot] - 1;
         StringBuffer sb = new StringBuffer();
         sb.append(stringTable[trophy + 72]);
         label = sb.toString();
         // Pushes the text below the title line and the 120 px icon drawn by drawSliderPage.
         top += 120 + getFontHeight(3);
      } else {
         // Map the page index to the screen whose description is shown
         switch (screen) {
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
               switch (index) {
                  case 0: screen = 8; break;
                  case 1: screen = 9; break;
                  case 2: screen = 10; break;
                  case 3: screen = 11; break;
                  case 4: screen = 12; break;
                  case 5: screen = 13; break;
                  default: break;
               }
               break;
            case 21:
            case 22:
            case 23:
            case 24:
               // Page 0 shows screen 24's description; pages 1–3 show 21–23. An out-of-range index
               // keeps the current screen.
               switch (index) {
                  case 0: screen = 24; break;
                  case 1: screen = 21; break;
                  case 2: screen = 22; break;
                  case 3: screen = 23; break;
                  default: break;
               }
               break;
            default:
               // Any other screen leaves the existing text box untouched.
               return;
         }

         label = getPageText(screen);
      }

      // At 240 px with no margin, this gives x = 7 and width 233 - 7 - 44 = 182.
      setTextBox(3, label, textLeft + sideMargin, top, textRight - textLeft - 44 - (sideMargin << 1), bottomY - top, 0, 0, 8, true);
      setScrollMode(-1, true);
   }
   private static boolean drawMenuItem(int node, int[] item, int state, int x, int y, int width, int height) {
      // Only state 0 draws anything. Every other state returns true at once, so callers cannot
      // tell a skipped item from a drawn one.
      if (state != 0) {
         return true;
      }
      int kind = getSlotSecond(node, 0);
      // Item records are four shorts each, starting at resourceShorts[2908]: type, parameter,
      // visibility (2 means hidden) and label string index. item[1] is the record number.
      short itemType = resourceShorts[2908 + (item[1] << 2)];
      short itemParam = resourceShorts[2908 + ((item[1] << 2) + 1)];
      drawSliderPage(node, x, y, width, height);
      boolean highlighted = false;
      if (getNodeType(node) == 1 || getNodeType(node) == 2) {
         highlighted = true;
      }

      // The expression repeated throughout reads as the current screen id:
      // pageStack[pageTop] while a selection exists and the slot index is not negative,
      // otherwise 0.
      if (isFireKey(pageStackReady && pageTop >= 0 ? pageStack[pageTop] : 0)) {
         String name = getNodeName(node);
         if (kind == 6) {
            int offset = 25;
            if (isFireKey(pageStackReady && pageTop >= 0 ? pageStack[pageTop] : 0)) {
               // This inner check repeats the outer one, so it always holds here. That makes
               // offset equal fontHeight + 1; with a 16 px font the label's y is screenHeight -
               // 17.
               offset = screenHeight - (screenHeight - 1 - getFontHeight(3));
            }

            // The anchor becomes 24 only when the label's x lies right of the screen's middle. At
            // x = 25 that needs a screen narrower than 50 px.
            drawLabel(3, name, 25, screenHeight - offset, 25 > screenWidth >> 1 ? 24 : 20);
            return true;
         }

         if (kind == 5) {
            int labelX = screenWidth - 25;
            int offset = 25;
            if (isFireKey(pageStackReady && pageTop >= 0 ? pageStack[pageTop] : 0)) {
               offset = screenHeight - (screenHeight - 1 - getFontHeight(3));
            }

            drawLabel(3, name, labelX, screenHeight - offset, labelX > screenWidth >> 1 ? 24 : 20);
            return true;
         }
      }

      if (kind == 1012) {
         // slider: framed caption above a track with a knob
         int fontHeight = getFontHeight(5);
         // The slider ignores the x passed in and centres itself. Its frame reaches 26 px past
         // each end of the track, so the 26 px knob still fits at either extreme.
         int left = (screenWidth >> 1) - (width >> 1);
         drawPanel(left - 26, y, width + 52, height, highlighted ? 10 : 1);
         if (highlighted) {
            fillGradient(left - 26, y + 13, width - 3 + 52, height - 13 - 13, 16497207, 16573696, 16);
            // The caption is raised by a quarter of the height so the track can sit below it.
            drawLabel(6, stringTable[32], left + (width >> 1), y + (height - fontHeight >> 1) + 6 - (height >> 2), 17);
         } else {
            fillGradient(left - 26, y + 13, width - 3 + 52, height - 13 - 13, 12982784, 16089600, 16);
            drawLabel(5, stringTable[32], left + (width >> 1), y + (height - fontHeight >> 1) + 6 - (height >> 2), 17);
         }

         int trackY = y + 13 + 6 + height / 3;
         drawPanel(left, trackY, width, 26, 1);
         fillGradient(left, trackY + 13 - 3, width - 3, 6, 12982784, 16089600, 4);
         int knobX = getSliderPosition(node, 0);
         // The knob is centred on knobX: it starts 13 px to the left, half its 26 px width.
         drawPanel(left + knobX - 13, trackY - 13, 26, 52, 1);
         fillGradient(left + knobX - 13, trackY - 13 + 13, 23, 26, 12982784, 16089600, 16);
         return true;
      }

      if (kind == 1010) {
         if (!messageOpen || messageSlideTime >= 1000) {
            drawSprite(79, x + 22, y + 22, 20, 0);
         }
      } else if (kind == 1011) {
         if (!messageOpen || messageSlideTime >= 1000) {
            drawSprite(80, x + 22, y + 22, 20, 0);
         }
      } else if (kind == 1015) {
         // The up arrow appears only when getScrollY of the list is more than 1 away from zero.
         // The down arrow appears only while that value exceeds the list height minus maxScroll.
         if (absValue(getScrollY(listNode)) > 1) {
            drawSprite(79, x + 22, y + 22, 20, 0);
         }
      } else if (kind == 1016) {
         if (getScrollY(listNode) > getNodeHeight(listNode) - maxScroll) {
            drawSprite(80, x + 22, y + 22, 20, 0);
         }
      } else if (kind == 1013) {
         drawSprite(82, x + 22, y + 22, 20, 0);
      } else if (kind == 1014) {
         drawSprite(81, x + 22, y + 22, 20, 0);
      } else if (kind == 2 || kind == 3 || kind == 4 || kind == 5 || kind == 9 && messageSlideTime >= 1000 || kind == 999) {
         if (kind == 3 || kind == 4) {
            // widen to the longest child caption and center
            width = 0;
            int container = getParentId(node);
            int index = 0;
            int child = nodes[findSlotById(container)].childCount > 0 ? nodes[findSlotById(container)].childIds[0] : -1;
            // The loop stops after childCount children. The modulo on the last step makes the read
            // wrap to slot 0 instead of running past the end of childIds.
            while (index < nodes[findSlotById(container)].childCount) {
               int textWidth;
               // Each caption gets 60 px of padding. Kind 2 below uses 72 px and also skips
               // children without a name.
               if ((textWidth = getTextWidth(3, getNodeName(child)) + 60) > width) {
                  width = textWidth;
               }

               int[] children = nodes[findSlotById(container)].childIds;
               index++;
               child = children[index % nodes[findSlotById(container)].childCount];
            }

            x = (screenWidth >> 1) - (width >> 1);
         }

         if (kind == 2) {
            int container = getParentId(node);
            int index = 0;
            int child = nodes[findSlotById(container)].childCount > 0 ? nodes[findSlotById(container)].childIds[0] : -1;
            while (index < nodes[findSlotById(container)].childCount) {
               String childName = getNodeName(child);
               int textWidth;
               if (childName != null && (textWidth = getTextWidth(3, getNodeName(child)) + 72) > width) {
                  width = textWidth;
               }

               int[] children = nodes[findSlotById(container)].childIds;
               index++;
               child = children[index % nodes[findSlotById(container)].childCount];
            }

            x = (screenWidth >> 1) - (width >> 1);
         }

         // Option 15 counts as on when optionsRecord[15] is even. For example, 4 + 1 = 5 has parity
         // 1, so stringTable[63] is shown.
         byte nextState = (byte) (optionsRecord[15] + 1);
         byte parity = (byte) (nextState & 1);
         byte firstOption = optionsRecord[0];
         byte secondOption = optionsRecord[1];
         String caption;
         if (itemType != 4 && itemType != 5) {
            caption = getNodeName(node);
         } else {
            // toggle items show their on/off state after the name
            switch (itemParam) {
            case 0:
               // Option 0 is on for any positive value, but option 1 only for exactly 1.
               caption = new StringBuffer().append(getNodeName(node)).append(" ").append(firstOption > 0 ? stringTable[63] : stringTable[64]).toString();
               break;
            case 1:
               caption = new StringBuffer().append(getNodeName(node)).append(" ").append(secondOption == 1 ? stringTable[63] : stringTable[64]).toString();
               break;
            case 15:
               caption = new StringBuffer().append(getNodeName(node)).append(" ").append(parity == 1 ? stringTable[63] : stringTable[64]).toString();
               break;
            default:
               caption = getNodeName(node);
            }
         }

         int fontHeight = getFontHeight(5);
         drawPanel(x, y, width, height, highlighted ? 10 : 1);
         if (highlighted) {
            fillGradient(x, y + 13, width - 3, height - 13 - 13, 16497207, 16573696, 16);
            drawLabel(6, caption, x + (width >> 1), y + (height - fontHeight >> 1) + 6, 17);
         } else {
            fillGradient(x, y + 13, width - 3, height - 13 - 13, 12982784, 16089600, 16);
            drawLabel(5, caption, x + (width >> 1), y + (height - fontHeight >> 1) + 6, 17);
         }
      }

      return true;
   }
   private static boolean isSliderScreen(int kind) {
      return kind == 21 || kind == 22 || kind == 23 || kind == 24 || kind == 8 || kind == 9 || kind == 10 || kind == 11 || kind == 12 || kind == 13 || kind == 17;
   }
   private static void layoutItems(int screen) {
      if (!infoShown) {
         return;
      }
      resetScene();
      // The caption, index and centring flag are saved only once on entering screen 2 in mode.
      // captionSaved blocks later entries from overwriting the saved values.
      if (screen == 2 && messageOpen && focusEntry != 17 && !captionSaved) {
         savedCaption = caption;
         savedCaptionId = captionId;
         savedCaptionHasCancel = captionHasCancel;
         captionSaved = true;
      }

      // Three routes: screens valued 1 or 4 that are button kinds open a trophy list; other
      // screens valued 1 or 4 show messageText; all remaining screens build a menu list.
      if (getPageKind(screen) != 1 && getPageKind(screen) != 4 || !isSliderScreen(screen)) {
         if (getPageKind(screen) != 1 && getPageKind(screen) != 4) {
            int bottomMargin = 0;
            // Screens 20 and 18 draw the ticker at the bottom, so the list gives up one line plus
            // 18 px there.
            if ((pageStackReady && pageTop >= 0 ? pageStack[pageTop] : 0) == 20 || (pageStackReady && pageTop >= 0 ? pageStack[pageTop] : 0) == 18) {
               bottomMargin = getFontHeight(3);
               bottomMargin += 18;
            }
            // The list has a margin of screenWidth/32 on each side and starts 120 +
            // screenHeight/64 + 25 from the top. On a 240x320 screen that is x 7, width 226, top
            // 150.
            listNode = createNode(1, 0, screenWidth >> 5, 120 + (screenHeight >> 6) + 25, screenWidth - (screenWidth >> 5) - (screenWidth >> 5), screenHeight - 37 - (120 + (screenHeight >> 6) + 25) - bottomMargin, true);
            int list = listNode;
            short menu = resourceShorts[screen + 2883];
            short menuType;
            int itemCount;
            // Only menus of type 5 or 0 get items; every other type produces an empty list. A menu
            // record holds its count at +2 and entry numbers from +3 on, where -1 marks an empty
            // slot.
            if ((menuType = resourceShorts[2752 + menu]) != 5 && menuType != 0) {
               itemCount = 0;
            } else {
               // count entries that exist and are not hidden
               int visible = 0;
               for (int slot = 3; slot < resourceShorts[2752 + (menu + 2)] + 3; slot++) {
                  short entry;
                  if ((entry = resourceShorts[2752 + (menu + slot)]) != -1 && resourceShorts[2908 + ((entry << 2) + 2)] != 2) {
                     visible++;
                  }
               }
               itemCount = visible;
            }

            int listWidth = getNodeWidth(list);
            if (screen == 0) {
               messageSlideTime = -1;
               messageOpen = false;
            }

            if (screen == 18) {
               // Index 2 of records 34 and 40 becomes 0 (shown) and of records 25 and 26 becomes 2
               // (hidden). This runs after behaviour was counted, so the search loop below sees
               // the new visibility while the count did not.
               resourceShorts[3046] = 0;
               resourceShorts[3010] = 2;
               resourceShorts[3070] = 0;
               resourceShorts[3014] = 2;
            }

            int itemWidth;
            // Item width is capped at 362 px, however wide the list is.
            if ((itemWidth = listWidth - 45) > 362) {
               itemWidth = 362;
            }

            int focused = -1;
            int itemY = 0;
            // The search must use the same filter as the count above. Otherwise index could pass
            // the last match, entry would end up -1, and the record read below it would go out of
            // range.
            for (int index = 0; index < itemCount; index++) {
               // find the index-th visible entry of the menu
               short entries = resourceShorts[screen + 2883];
               int found = 0;
               int slot = 3;
               short entry;
               while (true) {
                  if (slot >= resourceShorts[2752 + (entries + 2)] + 3) {
                     entry = -1;
                     break;
                  }
                  short candidate;
                  if ((candidate = resourceShorts[2752 + (entries + slot)]) != -1 && resourceShorts[2908 + ((candidate << 2) + 2)] != 2) {
                     if (found == index) {
                        entry = candidate;
                        break;
                     }
                     found++;
                  }
                  slot++;
               }

               short label = resourceShorts[2908 + ((entry << 2) + 3)];
               int itemNode;
               if (resourceShorts[2908 + (entry << 2)] == 5) {
                  byte level = optionsRecord[2];
                  int sliderWidth = itemWidth - 52;
                  int slider = createNode(1012, list, (listWidth - itemWidth >> 1) + 26, itemY, sliderWidth, 102, true);
                  nodes[findSlotById(slider)].behaviour = 1;
                  setSlotValue(slider, 0, 2);
                  setSlotValue(slider, 1, 0);
                  setSlotValue(slider, 2, 64);
                  setSlotValue(slider, 3, level);
                  setSlotValue(slider, 4, 0);
                  setSlotValue(slider, 5, 8);
                  setFieldValue(slider, 21, 2);
                  // The slider width is scaled by 256 and split into 63 steps. A 310 px slider
                  // gives 310*256/63 = 1259.
                  setFieldValue(slider, 24, (sliderWidth << 8) / 63);
                  addEventBits(slider, 896);
                  setBounds(slider, 0, 0, sliderWidth, 0);
                  addEventBits(slider, 4194304);
                  setOffsetFromValue(slider, optionsRecord[2]);
                  itemNode = slider;
                  // Rows are spaced by their height plus 11 px: 102 + 11 for a slider, 51 + 11 for
                  // a plain item.
                  itemY += 113;
                  setStateBits(itemNode, 128, true);
               } else {
                  setSlotSecond(itemNode = createNamedNode(2, list, stringTable[label], listWidth - itemWidth >> 1, itemY, itemWidth, 51), 1, entry);
                  itemY += 62;
               }

               // On screen 0, pending actions 41 to 44 are dropped, so the first item takes focus.
               if (screen == 0 && (focusEntry == 41 || focusEntry == 42 || focusEntry == 43 || focusEntry == 44)) {
                  focusEntry = -1;
               }

               // Focus goes to the first item when nothing is pending, otherwise to the entry
               // equal to focusEntry. Matching clears focusEntry, so only one item is
               // focused.
               if (focusEntry == -1 && index == 0 || entry == focusEntry && itemNode >= 0) {
                  setPendingFocus(itemNode);
                  focused = itemNode;
                  focusEntry = -1;
               }
            }

            updateScrollBounds(list, 1);
            computeChildBounds(list);
            maxScroll = boundsMaxY;
            scrollStep = 1;
            // The scroll arrows are created only when the list's height is below the content
            // bottom, which computeChildBounds leaves in boundsMaxY.
            if (getNodeHeight(list) < maxScroll) {
               // list overflows: add scroll arrows above and below it
               addEventBits(list, 29568);
               int upX = getScreenX(list, 0) + getNodeWidth(list) / 2 - 22 - 12;
               scrollUpButton = createNamedNode(1015, 0, "", upX, getScreenY(list, 0) - 22 - 25, 69, 69);
               int downX = getScreenX(list, 0) + getNodeWidth(list) / 2 - 22 - 12;
               scrollDownButton = createNamedNode(1016, 0, "", downX, getScreenY(list, 0) + getNodeHeight(list) - 22, 69, 69);
               setStateBits(scrollUpButton, 128, false);
               setStateBits(scrollDownButton, 128, false);
               setPriority(scrollUpButton, 43962);
               setPriority(scrollDownButton, 43962);
            }

            // The list scrolls up by the focused item's top when that item would end below the
            // list's visible height.
            if (focused != -1 && getNodeHeight(listNode) < getNodeY(focused) + getNodeHeight(focused)) {
               setPosition(listNode, 0, -getNodeY(focused));
            }
         } else {
            showMessageFull(pageText, 0, false, false);
         }
      } else {
         switch (screen) {
         case 8:
            buildPageSlider(6, 0, true);
            break;
         case 9:
            buildPageSlider(6, 1, true);
            break;
         case 10:
            buildPageSlider(6, 2, true);
            break;
         case 11:
            buildPageSlider(6, 3, true);
            break;
         case 12:
            buildPageSlider(6, 4, true);
            break;
         case 13:
            buildPageSlider(6, 5, true);
            break;
         case 17:
            buildPageSlider(33, 0, true);
            break;
         case 21:
            buildPageSlider(4, 1, false);
            break;
         case 22:
            buildPageSlider(4, 2, false);
            break;
         case 23:
            buildPageSlider(4, 3, false);
            break;
         case 24:
            buildPageSlider(4, 0, false);
            break;
         default:
            break;
         }
      }

      if (screen != 2) {
         if (getBackLabelId() != -1) {
            int badgeWidth = getTextWidth(3, stringTable[getBackLabelId()]) + 45;
            int badge;
            setStateBits(badge = createNamedNode(5, 0, stringTable[getBackLabelId()], 0, 0, badgeWidth, 45), 128, false);
            reorderChild(badge);
            bindKeyToNode(badge, 131102, 1);
         }

         if (isFireKey(pageStackReady && pageTop >= 0 ? pageStack[pageTop] : 0) && getSelectLabelId() != -1) {
            int badgeWidth = getTextWidth(3, stringTable[getSelectLabelId()]) + 45;
            int badge;
            setStateBits(badge = createNamedNode(6, 0, stringTable[getSelectLabelId()], 0, 0, badgeWidth, 45), 128, false);
            reorderChild(badge);
            bindKeyToNode(badge, 458768, 1);
         }
      }
   }
   private static void updateStatus(int index) {
      if (index == 2) {
         byte level = optionsRecord[index];
         // The sound starts only when the level at index 2 is positive and lastSoundOn is 0.
         // Afterwards lastSoundOn records optionsRecord[0], not the level.
         if ((inPlay || !gameStarted) && level > 0 && lastSoundOn == 0) {
            stopAllSounds();
            playSound(4, 200, 0);
         }

         if (optionsRecord[0] == 0) {
            stopAllSounds();
            resetInput();
         }

         lastSoundOn = optionsRecord[0];
      }
   }
   private static void paintScreen(int screen) {
      needsRedraw = false;
      // The whole screen is refilled every frame, so anything not drawn again below disappears.
      fillGradient(0, 0, screenWidth, screenHeight, 29629, 65535, 64);
      int fontHeight = getFontHeight(5);
      if (infoShown) {
         switch (pageStackReady && pageTop >= 0 ? pageStack[pageTop] : 0) {
         case 0:
         case 2: {
            // bouncing logo with damping
            if (logoAccel != 0) {
               logoVelocity += logoAccel * frameDelta;
               logoY += logoVelocity * frameDelta;
            }

            // The bar height is clamped at screenHeight/64. Each hit there reverses the velocity
            // and keeps 70 % of it; once it drops below 5 the acceleration is switched off and the
            // bounce stops.
            if (logoY > screenHeight >> 6) {
               logoY = screenHeight >> 6;
               if (absValue(logoVelocity = -(logoVelocity * 70 / 100)) < 5) {
                  logoAccel = 0;
               }
            }

            int barY = logoY * screenHeight / 81920;
            drawSprite(73, screenWidth - screenWidth / 4, screenHeight / 8, 24, 0);
            updateBall();
            drawSprite(72, screenWidth >> 1, barY, 17, 0);
            break;
         }
         case 1:
         case 3:
         case 4:
         case 6:
         case 7:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20: {
            drawSprite(73, screenWidth - screenWidth / 4, screenHeight / 8, 24, 0);
            updateBall();
            String title;
            switch (pageStackReady && pageTop >= 0 ? pageStack[pageTop] : 0) {
            case 1:
               title = stringTable[12];
               break;
            case 7:
               title = stringTable[49];
               break;
            case 8:
               title = stringTable[36];
               break;
            case 9:
               title = stringTable[37];
               break;
            case 10:
               title = stringTable[38];
               break;
            case 11:
               title = stringTable[39];
               break;
            case 12:
               title = stringTable[40];
               break;
            case 13:
               title = stringTable[41];
               break;
            case 14:
            case 15:
               title = stringTable[196];
               break;
            case 16:
               title = stringTable[183];
               break;
            case 18:
               title = stringTable[195];
               break;
            default:
               // With titleIndex -1 the title is empty, which keeps toUpperCase below from failing
               // on null.
               title = pageTitleId == -1 ? "" : stringTable[pageTitleId];
               break;
            }

            drawLabel(5, title.toUpperCase(), screenWidth >> 1, 90, 33);
            // Only screens 20 and 18 with a non-null tickerText go on to draw the ticker.
            if ((pageStackReady && pageTop >= 0 ? pageStack[pageTop] : 0) != 20 && (pageStackReady && pageTop >= 0 ? pageStack[pageTop] : 0) != 18 || hintText == null) {
               break;
            }

            // scrolling ticker along the bottom, position kept in 1/8192 of the screen width
            int textWidth = getTextWidth(3, hintText);
            int lineHeight = getFontHeight(3);
            if (!hintText.equals(lastTickerText)) {
               // The ticker restarts two thirds of the way across whenever its text changes. On a
               // 240 px screen that is 160*8192/240 = 5461.
               tickerPos = (screenWidth - screenWidth / 3 << 13) / screenWidth;
               lastTickerText = hintText;
            }

            // The position moves 3 units per frame tick. Once the text has fully left the left
            // edge, adding textWidth + screenWidth (scaled) brings it back in at the right edge.
            if ((tickerPos -= 3 * frameDelta) < (-textWidth << 13) / screenWidth) {
               tickerPos += (textWidth + screenWidth << 13) / screenWidth;
            }

            screenGraphics.setColor(47582);
            screenGraphics.fillRect(0, screenHeight - 20 - 25, screenWidth, lineHeight);
            // Multiplying by screenWidth and shifting right by 13 turns the position back into
            // pixels.
            drawText(3, hintText, tickerPos * screenWidth >> 13, screenHeight - 20 - 25 + 1, 20);
            buildHintText("unset");
            break;
         }
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
            drawSprite(73, screenWidth - screenWidth / 4, screenHeight / 8, 24, 0);
            updateBall();
            drawLabel(5, helpLabel, screenWidth >> 1, 90, 33);
            break;
         case 21:
         case 22:
         case 23:
         case 24:
            drawSprite(73, screenWidth - screenWidth / 4, screenHeight / 8, 24, 0);
            updateBall();
            drawLabel(5, helpLabel, screenWidth >> 1, 90, 33);
            drawLabel(5, stringTable[30], screenWidth >> 1, fontHeight + 90, 33);
            break;
         default:
            break;
         }
      }

      if (getPageKind(screen) == 1 || getPageKind(screen) == 4) {
         screenGraphics.setColor(16777215);
         // The overlay is drawn only for screens valued 1 or 4 that are not button kinds, and only
         // while messageOpen is set.
         if (!isSliderScreen(screen) && messageOpen) {
            drawMessagePanel();
         }
      }

      paintScene();
      if (confirmOpen) {
         getFontHeight(5);
         screenGraphics.setColor(16777215);
         // scrollPos is passed shifted right by 10, in whole pixels.
         drawLayout(textBoxFont, textX, textY, scrollPos >> 10);
      }
   }
    private static void buildHintText(String text) {
        // Only a live selection with a non-negative slot supplies a slot value. Otherwise cur is 0
        // and the hint becomes empty.
        boolean group = pageStackReady && pageTop >= 0;
        int cur = group ? pageStack[pageTop] : 0;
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
    private static String formatWithSeparator(int id) {
        // A table entry of exactly "X" selects a plain space as the separator.
        if (stringTable[31].equals("X")) {
            return formatScore(id, " ");
        }
        return formatScore(id, stringTable[31]);
    }
    /**
     * Most codes also set helpLabel as a side effect. Codes 14, 15 and unknown codes leave the
     * previous helpLabel in place, and unknown codes return "".
     */
    private static String getPageText(int keyCode) {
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
                return buildLeaderboardString(keyCode);
            case 22:
                helpLabel = stringTable[191].toUpperCase();
                return buildLeaderboardString(keyCode);
            case 23:
                helpLabel = stringTable[192].toUpperCase();
                return buildLeaderboardString(keyCode);
            case 24:
                helpLabel = stringTable[184].toUpperCase();
                return buildLeaderboardString(keyCode);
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
        loadTexts(3);
        currentTheme = -1;
        updateTheme();
        loadGroup(2);
        gridDirty = false;
        needsRedraw = true;
        // The cloud arrays, player, units, bonds, particles, score popups and level table are only
        // created in phase 9. roundPhase is zeroed further down, so later calls reuse them, and the
        // first call must run with roundPhase 9.
        if (roundPhase == 9) {
            cloudImage = new int[4];
            cloudSpeed = new int[4];
            cloudX = new int[4];
            cloudY = new int[4];
            tutorialLayout = loadInts(0, 1100, 244, null);
            player = new GameState();
            units = new PlayerData[30];
            for (int i = 0; i < units.length; i++) {
                units[i] = new PlayerData();
            }
            kindWeights = new int[5];
            kindWeights[0] = 142;
            kindWeights[1] = 239;
            kindWeights[2] = 286;
            kindWeights[3] = 95;
            kindWeights[4] = 262;
            // -1 marks an empty link and speed in all 180 entries.
            cellLinks = new int[180];
            openSides = new int[180];
            for (int i = 0; i < cellLinks.length; i++) {
                cellLinks[i] = -1;
                openSides[i] = -1;
            }
            unitSpriteTable = loadInts(0, 236, 864, null);
            sourceDelayShift = 1;
            tutorialCellA = -1;
            tutorialCellB = -1;
            bonds = new Bond[50];
            for (int i = 0; i < bonds.length; i++) {
                bonds[i] = new Bond();
            }
            spawnOn = false;
            despawnOn = false;
            lastDropSpeed = 0;
            particles = new Particle[500];
            for (int i = 0; i < particles.length; i++) {
                particles[i] = new Particle();
            }
            scorePopups = new FxSet[10];
            for (int i = 0; i < scorePopups.length; i++) {
                scorePopups[i] = new FxSet();
            }
            levelTable = loadInts(0, 2144, 160, null);
        }
        wobblePhase = 512;
        wobbleY = 0;
        wobbleX = 0;
        barFill = 0;
        heartsBounceTimer = 0;
        scoreLabelBlinkTimer = 0;
        landscape = false;
        cloudImage[0] = getThemeDecorSmall();
        cloudImage[1] = getThemeDecorMedium();
        cloudImage[2] = getThemeDecorMedium();
        cloudImage[3] = getThemeDecorLarge();
        cloudSpeed[0] = 1;
        cloudSpeed[1] = 2;
        cloudSpeed[2] = 2;
        cloudSpeed[3] = 3;
        // Start x is a multiple of 4 from 0 to 32764, inside the 1 << 15 spinner scale. Start y is
        // 0..255.
        cloudX[0] = (nextRandom() & 0x1FFF) << 2;
        cloudX[1] = (nextRandom() & 0x1FFF) << 2;
        cloudX[2] = (nextRandom() & 0x1FFF) << 2;
        cloudX[3] = (nextRandom() & 0x1FFF) << 2;
        cloudY[0] = nextRandom() & 0xFF;
        cloudY[1] = nextRandom() & 0xFF;
        cloudY[2] = nextRandom() & 0xFF;
        cloudY[3] = nextRandom() & 0xFF;
        bobValue = 0;
        mascotMood = 1;
        mascotReactionId = -1;
        cycleTimer = 0;
        eyesClosed = false;
        leftPupilOffsetX = 0;
        leftPupilOffsetY = 0;
        rightPupilOffsetX = 0;
        rightPupilOffsetY = 0;
        mascotEyeState = 1;
        mascotMotion = 0;
        mascotMouthState = 1;
        expressionTimer = 0;
        mascotCenterX = 0;
        mascotCenterY = 0;
        mascotAmplitude = 0;
        resetSelection();
        gridColumn = 0;
        gridRow = 0;
        if (tutorialMode) {
            gridRow = gridRow - 1;
        }
        dragDirection = 0;
        cursorShown = false;
        dragActive = false;
        anchorX = 0;
        anchorY = 0;
        lastColumn = gridColumn;
        lastRow = gridRow;
        pointerScaledX = 0;
        pointerScaledY = 0;
        tutorialStage = 0;
        tutorialPieceUsed = null;
        columns = 5;
        dropDelta = 0;
        roundPhase = 0;
        freshStart = false;
        messageOpen = false;
        spawnTimer = 0;
        allLevelsCleared = false;
        musicRestartPending = false;
        player.shotInterval = 0;
        player.flagC = false;
        player.shotsLeft = 14;
        player.shownShots = 14;
        player.score = 0;
        player.boardHidden = true;
        player.countdownTimer = 1000;
        player.chainMade = false;
        player.boardChanged = false;
        player.gameOverTimer = 0;
        player.health = 0;
        player.multiplier = 0;
        player.level = 0;
        player.leftButtonUsed = false;
        player.pendingPoints = 0;
        player.totalScore = 0;
        player.velX = 0;
        player.specialShotCount = 0;
        player.markedCount = 0;
        player.cellsMoving = false;
        player.clearParity = false;
        player.hintDelay = 2000;
        player.turnDirection = -1;
        // Seeded from wall-clock time in whole seconds, cut to int.
        player.startSeconds = (int) (System.currentTimeMillis() / 1000L);
        int found = -1;
        int timer;
        // 193 takes no preset slot and skips the score lookup
        pick: {
            switch (gameType) {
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
            // nonzero, found ends up holding scoreData[9], not -1.
            for (int i = 0; i < 10; i++) {
                int slotType = scoreData[i + 20];
                found = scoreData[i];
                if (slotType != 0) {
                    break;
                }
            }
            // After the lookup the slot and name arrays are released. A later call reaches the
            // loop above with scoreData null unless loadScores fills it again.
            if (scoreData != null) {
                for (int i = 0; i < 20; i++) {
                    scoreNames[i] = null;
                }
                scoreData = null;
                scoreNames = null;
            }
            timer = found;
        }
        player.bestScore = timer;
        player.newBestShown = false;
        player.specialDrops = 0;
        player.bonusDrops = 0;
        player.clearedPieces = 0;
        player.dropsCollected = 0;
        player.chainTotal = 0;
        player.levelSpecialDrops = 0;
        player.thresholdIndex = 0;
        player.kind = 1;
        player.justSettled = false;
        player.chainsThisTurn = 0;
        player.savePending = false;
        player.levelPiecesDue = 0;
        player.levelPieceHintShown = false;
        player.wasBusy = true;
        player.launchesBlocked = false;
        player.hintsForced = false;
        player.fastSpecialShots = false;
        player.hintTapTimer = 0;
        player.noMoveTimer = 0;
        player.newBestTimer = 0;
        player.bonusTimer = 0;
        player.chainTimer = 0;
        player.multiplierTimer = 0;
        player.introTimer = 0;
        player.levelUpTimer = 0;
        player.bannerText = 0;
        player.flashTimer = 0;
        player.bannerX = 8192;
        player.bannerY = 0;
        player.bannerDrawn = false;
        player.scoreLabelX = 0;
        player.scoreLabelY = 0;
        player.multiplierLabelX = 0;
        player.multiplierLabelY = 0;
        gradientTopR = 0;
        gradientTopG = 0;
        gradientTopB = 0;
        gradientMidR = 0;
        gradientMidG = 0;
        gradientMidB = 0;
        gradientBottomR = 0;
        gradientBottomG = 0;
        gradientBottomB = 0;
        // Action 186 is rewritten to 184 before the total switch below, so it gets the 10000 total
        // of 184. Moving this block after the switch would give it the default 8000.
        if (gameType == 186) {
            gameType = 184;
            player.kind = optionsRecord[4];
            // thresholdIndex is kind - 1 truncated to a byte. The bounds check also keeps
            // thresholdIndex - 1 inside levelTable, so kind 1 or less leaves totalScore at 0.
            player.thresholdIndex = (byte) (player.kind - 1);
            if ((player.thresholdIndex > 0) && (player.thresholdIndex < levelTable.length)) {
                player.totalScore = levelTable[player.thresholdIndex - 1];
            }
            if ((player.kind < 5) && ((!player.flagC) || (player.kind < 3))) {
                halfBoardMode = true;
            } else {
                halfBoardMode = false;
            }
            StringBuffer sb = new StringBuffer();
            sb.append(replaceParam(stringTable[252], "" + player.kind, 1));
            showMessageFull(sb.toString(), 1235, true, false);
        }
        // Totals are 10000 for 184, 189 and 190, 6000 for 192 and 193, and 8000 otherwise.
        switch (gameType) {
            case 184:
                player.shotInterval = 10000;
                break;
            case 189:
            case 190:
                player.shotInterval = 10000;
                break;
            case 192:
                player.shotInterval = 6000;
                break;
            case 193:
                player.shotInterval = 6000;
                break;
            default:
                player.shotInterval = 8000;
                break;
        }
        player.showSources = true;
        resetEntities();
        refreshCells();
        // A saved game is loaded at most once: canContinue is cleared after it. Only a fresh start
        // sets freshStart.
        if (canContinue) {
            loadGame();
            switch (gameType) {
                case 189:
                    halfBoardMode = true;
                    break;
                default:
                    break;
            }
            showUnitMessage();
            canContinue = false;
        } else {
            freshStart = true;
        }
        stopAllSounds();
        gameOverShown = false;
        statsShown = false;
        timeUpShown = false;
        optionsRecord[14] = 1;
        saveOptions();
    }
    private static void endGame() {
        if (roundPhase != 8) {
            resourceShorts[2910] = 0;
        } else {
            resourceShorts[2910] = 2;
        }
        // Entry 3030 and entries 3034, 3038 and 3042 always take opposite values of 2 and 0,
        // chosen by whether optionsRecord[4] is positive.
        if (optionsRecord[4] > 0) {
            resourceShorts[3030] = 2;
            resourceShorts[3034] = 0;
            resourceShorts[3038] = 0;
            resourceShorts[3042] = 0;
        } else {
            resourceShorts[3030] = 0;
            resourceShorts[3034] = 2;
            resourceShorts[3038] = 2;
            resourceShorts[3042] = 2;
        }
        // Sounds are stopped both before and after clearTheme, so anything clearTheme starts is
        // silenced too.
        stopAllSounds();
        clearTheme();
        stopAllSounds();
        musicRestartPending = true;
        focusEntry = -1;
        // Sets pendingPage to the key code whose label in getPageText names the same string. 190
        // gives 21, 191 gives 22, 184 gives 24, and anything else, including 192, gives 23.
        if ((gameType != 193) && (roundPhase == 8)) {
            if (gameType == 190) {
                pendingPage = 21;
            } else if (gameType == 191) {
                pendingPage = 22;
            } else if (gameType == 184) {
                pendingPage = 24;
            } else {
                pendingPage = 23;
            }
        }
    }
    private static void drawLabel(int font, String text, int x, int y, int anchor) {
        // Font 7 is drawn 2 pixels higher. Every other font is drawn as given.
        if (font == 7) {
            drawText(font, text, x, y - 2, anchor);
        } else {
            drawText(font, text, x, y, anchor);
        }
    }
    private static void updateSpinners() {
        for (int i = 0; i < 16; i++) {
            // Spinner x uses a 1 << 15 per-screen scale, unlike y, which uses 8192 per screen.
            // spinnerX 16384 therefore lands mid-screen.
            int x = (spinnerX[i] * screenWidth) >> 15;
            int y = (spinnerY[i] * screenHeight) >> 13;
            // The 16 spinners share 4 sprite and speed entries through i & 3. spinnerX and spinnerY
            // need at least 16 entries, and spinnerSprite and spinnerSpeed need at least 4.
            drawSprite(spinnerSprite[i & 3], x, y, 3, 0);
            spinnerX[i] -= (frameDelta * spinnerSpeed[i & 3]);
            // wrap back past the right edge once fully off the left
            if (spinnerX[i] < -8192) {
                // Re-enters a quarter screen beyond the right edge (32768 + 8192), mirroring the
                // -8192 exit point on the left.
                spinnerX[i] = (1 << 15) + 8192;
            }
        }
    }
    private static void resetEntities() {
        // These loop bounds of 30, 50, 500 and 10 must match the array sizes allocated in
        // startGame.
        for (int i = 0; i < 30; i++) {
            units[i].row = 0;
            units[i].column = 0;
            units[i].bounced = false;
            units[i].linked = false;
            units[i].justExpired = false;
            units[i].launchPending = false;
            units[i].marked = false;
            units[i].turnReversed = false;
            units[i].levelPiece = false;
            units[i].scored = false;
            units[i].onHintPath = false;
            units[i].tutorialActive = false;
            units[i].linkCount = 0;
            units[i].launchTimer = 0;
            units[i].launchPause = 0;
            units[i].launchPending = false;
            units[i].launchCount = 0;
            units[i].arrivalCount = 0;
            units[i].pieceType = 0;
            units[i].rotation = -1;
            units[i].liftSpeed = -1;
            units[i].lift = -1;
            units[i].screenX = -1;
            units[i].screenY = -1;
            units[i].baseFrame = 0;
            units[i].turnProgress = 0;
        }
        for (int i = 0; i < 50; i++) {
            bonds[i].active = false;
            bonds[i].arcing = false;
            bonds[i].arcTime = 0;
            bonds[i].source = -1;
            bonds[i].target = -1;
            bonds[i].direction = -1;
            bonds[i].x = -1;
            bonds[i].distance = 0;
            bonds[i].y = -1;
            bonds[i].targetX = -1;
            bonds[i].targetY = -1;
            bonds[i].phase = 0;
            bonds[i].originCell = 0;
            bonds[i].moving = false;
            bonds[i].highlighted = false;
            bonds[i].nearTarget = false;
            bonds[i].playerOwned = false;
        }
        // Only life is cleared on particles. Their other fields keep values from the previous
        // game.
        for (int i = 0; i < 500; i++) {
            particles[i].life = 0;
        }
        for (int i = 0; i < 10; i++) {
            scorePopups[i].timer = 0;
            scorePopups[i].x = -1;
            scorePopups[i].y = -1;
            scorePopups[i].value = 0;
        }
    }
    private static void updateTheme() {
        int game = gameType;
        // Under tutorialMode the track follows pendingGameType instead of gameType.
        if (tutorialMode) {
            game = pendingGameType;
        }
        switch (game) {
            case 184:
                if (levelTable != null) {
                    // Kind 5 or below picks mode 0, 6..12 picks 1, 13..18 picks 2, 19..24 picks 3,
                    // 25..30 picks 5, and above 30 picks 4. Without a level table it always picks
                    // 0.
                    if (player.kind > 5) {
                        if (player.kind <= 12) {
                            setTheme(1);
                        } else if (player.kind <= 18) {
                            setTheme(2);
                        } else if (player.kind <= 24) {
                            setTheme(3);
                        } else if (player.kind <= 30) {
                            setTheme(5);
                        } else {
                            setTheme(4);
                        }
                    } else {
                        setTheme(0);
                    }
                } else {
                    setTheme(0);
                }
                break;
            case 190:
                setTheme(0);
                break;
            case 191:
                setTheme(2);
                break;
            case 192:
                setTheme(4);
                break;
            case 193:
                setTheme(1);
                break;
            default:
                setTheme(0);
                break;
        }
    }
    private static void drawSkipButton() {
        // Stores the skip button position 25 px in from the bottom-left corner. Both sprites are
        // drawn at the same point.
        if (tutorialMode) {
            skipButtonX = 25;
            skipButtonY = screenHeight - 25;
            drawSprite(70, skipButtonX, skipButtonY, 3, 0);
            drawSprite(71, skipButtonX, skipButtonY, 3, 0);
        }
    }
    private static void refreshCells()
    {
        if (tutorialMode)
        {
            tutorialStage     = 0;
            tutorialCellA        = tutorialLayout[0];
            if (tutorialPieceQueue == null)
            {
                tutorialPieceQueue   = loadInts(0, 1344, 800, null);
                tutorialPieceUsed   = new boolean[tutorialPieceQueue.length];
                for (int i = 0; i < tutorialPieceQueue.length; i++)
                    tutorialPieceUsed[i]   = false;
            } else
            {
                // Clearing the used marks lets the scripted piece queue in tutorialPieceQueue be
                // consumed again from slot 0 on each refresh.
                for (int i = 0; i < tutorialPieceQueue.length; i++)
                    tutorialPieceUsed[i]   = false;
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
                if (tutorialMode && cell >= 5 && cell <= 24 && tutorialLayout != null)
                {
                    // tutorialLayout[0] is the first drop cell (tutorialCellA), followed by one
                    // (type, value, flag) triple for each of cells 5 to 24. For example, cell 5
                    // reads indices 1 to 3 and cell 24 reads indices 58 to 60.
                    int stageType  = tutorialLayout[(cell - 5) * 3 + 1];
                    int stageValue = tutorialLayout[(cell - 5) * 3 + 2];
                    boolean stageFlag;
                    if (tutorialLayout[(cell - 5) * 3 + 3] == 1)
                        stageFlag     = true;
                    else
                        stageFlag     = false;

                    int target   = cell;
                    if (tutorialStage <= 36)
                    {
                        units[target].pieceType    = (byte)stageType;
                        units[target].rotation   = stageValue;
                        units[target].tutorialActive = stageFlag;
                        // baseFrame is derived as pieceType * 18 + rotation * 3. For example, type 2 with
                        // value 1 gives 39.
                        units[target].baseFrame   = units[target].pieceType * 6 * 3;
                        units[target].baseFrame  += units[target].rotation * 3;
                        units[target].turnProgress = 100;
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
                // A piece directly under a type-8 cell gets its rotation forced to 0 before baseFrame
                // is derived.
                if ((above = cellLinks[cell * 6]) != -1 && units[above].pieceType == 8)
                    units[cell].rotation   = 0;
                units[cell].baseFrame  = units[cell].pieceType * 6 * 3;
                units[cell].baseFrame += units[cell].rotation * 3;
                units[cell].turnProgress = 100;
            }

        }

    }
    private static void showLevelInfo()
    {
        StringBuffer buffer = new StringBuffer();
        if (gameType == 184)
            buffer.append(replaceParam(stringTable[207], (new StringBuffer()).append("").append(player.kind).toString(), 1));
        else
            buffer.append(stringTable[206]);
        String text = buffer.toString();
        showMessageFull(text, 1235, true, false);
    }
    private static void showStatsMessage()
    {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(stringTable[241]);
        buffer.append(replaceParam(stringTable[245], formatWithSeparator(player.totalScore), 1));
        buffer.append(replaceParam(stringTable[242], formatWithSeparator(player.specialDrops), 1));
        buffer.append(replaceParam(stringTable[243], formatWithSeparator(player.bonusDrops), 1));
        buffer.append(replaceParam(stringTable[246], formatWithSeparator(player.dropsCollected), 1));
        buffer.append(replaceParam(stringTable[244], formatWithSeparator(player.clearedPieces), 1));
        String text = buffer.toString();
        showMessageFull(text, 1235, true, false);
    }
    private static void showUnitMessage()
    {
        StringBuffer buffer = new StringBuffer();
        switch (gameType)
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
            buffer.append(replaceParam(stringTable[251], (new StringBuffer()).append("").append(player.kind).toString(), 1));
            // The half board is used for kinds below 5, and with flagC set only for kinds below
            // 3.
            if (player.kind < 5 && (!player.flagC || player.kind < 3))
                halfBoardMode = true;
            else
                halfBoardMode = false;
            break;
        }
        String text = buffer.toString();
        showMessageFull(text, 1235, true, false);
    }
    private static void showAllClearedMessage()
    {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(stringTable[215]);
        String text = buffer.toString();
        showMessageFull(text, 1235, true, false);
    }
    private static void updateBoard()
    {
    // The board resolves only while player.specialShotCount is zero and markedCount is positive; updatePlay
    // adds one to player.specialShotCount for each active player-owned shot and one to markedCount for each unit
    // with marked set.
    if (player.specialShotCount != 0 || player.markedCount <= 0) return;
    player.leftButtonUsed = false;

    for (int i = 0; i < 30; i++) {
        units[i].launchCount = 0;
        units[i].arrivalCount = 0;
    }

    // Clear marked cells, bottom to top in each column
    for (int col = 0; col < columns; col++) {
        for (int row = 5; row >= 0; row--) {
            int cell = col + row * columns;
            if (!units[cell].linked || !units[cell].marked) continue;

            if (units[cell].pieceType < 5) {
                // Empty the cell and count it
                if (units[cell].pieceType != 9) {
                    units[cell].pieceType = 9;
                    units[cell].scored = false;
                    if (gameType == 184 && units[cell].levelPiece) {
                        levelUp(cell);
                    }
                    player.clearedPieces++;
                    spawnTileParticles(cell, 3);
                    spawnTileParticles(cell, 4);
                    player.boardChanged = true;
                    player.velX = 300;
                    player.clearParity = !player.clearParity;
                    resolveBonds();
                }
            } else {
                // Other types only lose their marks
                units[cell].linked = false;
                units[cell].marked = false;
            }
        }
    }

    // Gravity: scanning bottom to top, a piece drops into an empty cell below
    int lastActorCell = -1;
    for (int col = 0; col < columns; col++) {
        // Scanning bottom-up moves every piece at most one cell per call, because a cell filled
        // here is never revisited as a source in the same pass. A gap therefore closes over
        // several frames.
        for (int row = 5; row >= 0; row--) {
            int si  = col + row * columns;
            // Types above 5 never fall, and a piece whose lift is still above 0x80000 is
            // mid-fall, so it is skipped until that animation value drops.
            if (units[si].pieceType > 5) continue;
            if (units[si].lift > 0x80000) continue;

            int below = cellLinks[si * 6 + 3];
            if (below == -1 || units[below].pieceType != 9) continue;

            // Move unit down
            units[below].pieceType     = units[si].pieceType;
            units[below].linkCount     = units[si].linkCount;
            units[below].rotation    = units[si].rotation;
            units[below].levelPiece  = units[si].levelPiece;
            units[below].baseFrame    = units[below].pieceType * 6 * 3
                                   + units[below].rotation * 3;
            units[below].turnProgress    = 100;
            units[below].linked  = units[si].linked;

            int fallSpeed    = (screenWidth > screenHeight ? 58 : 70) + 2;
            // Fall speed is scaled by screen height in fixed point. For example, portrait with a
            // height of 320 gives (72 << 13) / 320 = 1843, then << 10 = 1887232. That is well
            // above the 0x80000 skip threshold.
            int fallScaled   = (fallSpeed << 13) / screenHeight;
            units[below].lift = fallScaled << 10;
            // The new cell starts 2048 above its rest position, so the piece is drawn sliding down
            // from the old cell.
            units[below].liftSpeed = units[si].liftSpeed - 2048;

            if (!units[si].scored) {
                player.pendingPoints++;
                spawnPopup(units[si].screenX, units[si].screenY, 1);
            }
            units[si].pieceType     = 9;
            units[si].scored  = false;
            player.clearedPieces++;
            resolveBonds();
            player.boardChanged = true;
            player.velX  = 300;
        }
    }

    // This settling block runs only when velX is zero or below; every move, clear and refill in
    // this method sets velX back to 300.
    if (player.velX <= 0) {
        // Lower the total after a cascade
        if (player.boardChanged) {
            switch (gameType) {
                case 184: break;
                case 192: player.shotInterval -= 200; break;
                case 193: break;
                case 189:
                case 190: player.shotInterval -= 150; break;
                default:  player.shotInterval -= 175; break;
            }
            // The total never drops below 1000 from cascade penalties.
            if (player.shotInterval < 1000) player.shotInterval = 1000;
        }

        if (player.chainMade) {
            player.savePending = true;
            player.chainTotal++;
        }

        player.chainMade     = false;
        player.boardChanged     = false;
        player.level     = 0;

        // Scripted story steps fire on these stages once the board settles; updatePlay handles
        // the following stage numbers.
        if (tutorialMode && (tutorialStage == 9 || tutorialStage == 14 || tutorialStage == 19
                || tutorialStage == 24 || tutorialStage == 29 || tutorialStage == 32
                || tutorialStage == 35 || tutorialStage == 38)) {
            runTutorialStep();
        }

        // Refill every empty cell
        for (int col = 0; col < columns; col++) {
            for (int row = 5; row >= 0; row--) {
                int si = col + row * columns;
                if (units[si].pieceType != 9) continue;

                initUnit(si, (byte)(col - 2), (byte)(row - 2));

                // Give the flag to at most one refilled cell, picked at random
                if (player.levelPiecesDue > 0 && (!halfBoardMode || col <= 2)
                        && (lastActorCell == -1 || (nextRandom() & 1) == 1)) {
                    // Each later candidate replaces the current holder with a one-in-two chance,
                    // so at most one refilled cell keeps levelPiece. The pick is not uniform, since
                    // later cells are favoured.
                    if (lastActorCell != -1) {
                        units[lastActorCell].levelPiece = false;
                    }
                    lastActorCell        = si;
                    units[si].levelPiece   = true;
                }

                if (tutorialMode) {
                    // Take the next unused scripted piece for this column
                    int column = col;
                    int target = si;
                    if (tutorialStage <= 36) {
                        for (int slot = 0; slot < 20; slot++) {
                            // tutorialPieceQueue holds 20 (type, value) pairs per column, at column
                            // * 40 + slot * 2. For example, column 1, slot 3 reads indices 46 and
                            // 47. tutorialPieceUsed marks use only the even index of each pair.
                            int pieceType = tutorialPieceQueue[(column * 20 << 1) + (slot << 1)];
                            boolean used = tutorialPieceUsed[(column * 20 << 1) + (slot << 1)];
                            if (!used) {
                                int pieceValue = tutorialPieceQueue[(column * 20 << 1) + (slot << 1) + 1];
                                units[target].pieceType   = (byte)pieceType;
                                units[target].rotation  = pieceValue;
                                units[target].baseFrame  = units[target].pieceType * 6 * 3
                                                      + units[target].rotation * 3;
                                units[target].turnProgress = 100;
                                tutorialPieceUsed[(column * 20 << 1) + (slot << 1)] = true;
                                break;
                            }
                        }
                    }
                } else {
                    // In row 1, force a random type 4 or 1 when the cell below holds no type 0
                    boolean rowClear = true;
                    if (row == 1 && roundPhase > 3) {
                        for (int i = 0; i < 3; i++) {
                            if (units[col + (row + 1) * 5].pieceType != 0) {
                                rowClear = false;
                            }
                        }
                        if (rowClear) {
                            if ((nextRandom() & 1) == 1) {
                                units[si].pieceType = 4;
                            } else {
                                units[si].pieceType = 1;
                            }
                        }
                    }
                }

                player.velX = 300;
                units[si].baseFrame = units[si].pieceType * 6 * 3
                                 + units[si].rotation * 3;
                units[si].turnProgress = 100;
            }
        }
    }

    // levelPiecesDue counts down only when a refilled cell actually received levelPiece.
    if (player.levelPiecesDue > 0 && lastActorCell != -1) {
        if (!player.levelPieceHintShown && player.kind == 1) {
            StringBuffer buffer;
            (buffer = new StringBuffer()).append(stringTable[209]);
            String text = buffer.toString();
            showMessageFull(text, 1235, true, false);
            player.levelPieceHintShown = true;
        }
        player.levelPiecesDue--;
        player.flashTimer = 3000;
        barFill    = 0;
    }
}
    private static void updatePlay()
    {
	    // With flagC set and kind above 5, health drains by frame time; reaching zero refills the
	    // gameOverTimer countdown to 2000.
	    if(player.flagC && player.kind > 5 && player.health > 0)
	    {
	        player.health -= frameDelta;
	        if(player.health <= 0)
	            player.gameOverTimer = 2000;
	    }
	    if(levelStartPending)
	    {
	        levelStartPending = false;
	        endTutorial();
	    }
	    // With messageOpen set, only units, plus particles once every level is cleared, are
	    // updated, and all scoring and shot logic is skipped.
	    if(messageOpen)
	    {
	        for(int i = 0; i < 30; i++)
	            updateUnit(i);
	
	        if(allLevelsCleared){
	        for(int i = 0; i < 500; i++)
	            updateParticle(i);
	        }
	
	        return;
	    }
	    if(messageOpen)
	    {
	        for(int i = 0; i < 30; i++)
	            updateUnit(i);
	
	        if(!player.chainMade && tutorialStage < 35)
	            player.multiplier = 0;
	        return;
	    }
	    // cellsMoving is cleared before the unit pass; a change from true to false across the pass sets
	    // justSettled below.
	    boolean wasCellsMoving = player.cellsMoving;
	    player.cellsMoving = false;
	    for(int i = 0; i < 30; i++)
	    {
	        updateUnit(i);
	        // Any unit still moving faster than 256 per millisecond of this frame keeps the board
	        // busy.
	        if(absValue(units[i].liftSpeed) > 256 * frameDelta)
	            player.velX = 300;
	        if(units[i].marked)
	            player.markedCount++;
	    }
	    if(player.savePending && !player.cellsMoving)
	    {
	        saveGame();
	        player.savePending = false;
	    }
	    if((!tutorialMode || tutorialStage < 28) && !player.chainMade && player.velX <= 0)
	    {
	        short multiplier = 0;
	        if(player.pendingPoints > 0)
	        {
	            if(player.multiplier == 0)
	                multiplier = 1;
	            else
	                multiplier = player.multiplier;
	            // Cleared pieces are converted to totalScore only once the board has settled. A zero
	            // multiplier counts as 1. For example, pendingPoints 3 with multiplier 2 adds 6.
	            player.totalScore += player.pendingPoints * multiplier;
	            player.pendingPoints = 0;
	            // newBestShown makes this threshold alert fire only once.
	            if(gameType != 193 && !tutorialMode && player.totalScore > player.bestScore && !player.newBestShown)
	            {
	                if(player.levelUpTimer <= 0)
	                {
	                    player.newBestTimer = 3000;
	                    player.bannerText = 28;
	                    player.bannerX  = 8192;
	                }
	                player.newBestShown = true;
	                vibrate(300);
	                setMascotEyes(5);
	                setMascotMotion(2);
	                setMascotMouth(3);
	            }
	        }
	        player.multiplier = 0;
	    }
	    if(mascotReactionId != -1)
	        mascotReactionId = -1;
	    if(wasCellsMoving && !player.cellsMoving)
	        player.justSettled = true;
	    if(tutorialMode && !player.cellsMoving && (tutorialStage == 10 || tutorialStage == 15 || tutorialStage == 20 || tutorialStage == 25 || tutorialStage == 30 || tutorialStage == 33 || tutorialStage == 36 || tutorialStage == 39))
	        runTutorialStep();
	    // Shots advance only while levelUpTimer and introTimer are both zero or below.
	    if(player.levelUpTimer <= 0 && player.introTimer <= 0)
	    {
	        dropDelta = frameDelta;
	        for(int index = 0; index < 50; index++)
	        {
	            int shot = index;
	            if((!player.flagC || player.kind <= 5) && !gameOverShown)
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
	                    if(dropDelta > 16)
	                    {
	                        if(moveBall(shotIndex, dropDelta))
	                            advanced = true;
	                    } else
	                    {
	                        bonds[shotIndex].arcTime += dropDelta;
	                        if(bonds[shotIndex].arcTime > 16)
	                        {
	                            bonds[shotIndex].arcTime -= 16;
	                            if(moveBall(shotIndex, 16))
	                                advanced = true;
	                        }
	                    }
	                }
	                if(advanced)
	                {
	                    bonds[shot].targetX = bonds[shot].x;
	                    bonds[shot].targetY = bonds[shot].y;
	                    int cell     = bonds[shot].target;
	                    if(bonds[shot].playerOwned)
	                        units[cell].marked = true;
	                    // Types 7 and 3 absorb a shot. A player-owned shot scores 2 in pendingPoints and an
	                    // enemy shot scores 1.
	                    if(units[cell].pieceType == 7 || units[cell].pieceType == 3)
	                    {
	                        if(bonds[shot].playerOwned)
	                        {
	                            if(bonds[shot].active)
	                            {
	                                spawnBallParticles(shot, 10);
	                                player.dropsCollected++;
	                                player.pendingPoints += 2;
	                                spawnPopup(bonds[shot].targetX, bonds[shot].targetY, 2);
	                                spawnBallParticles(shot, 1);
	                                bonds[shot].active = false;
	                                addShot();
	                                if(tutorialStage == 22)
	                                    runTutorialStep();
	                            }
	                        } else
	                        if(bonds[shot].active)
	                        {
	                            player.dropsCollected++;
	                            player.pendingPoints++;
	                            spawnPopup(bonds[shot].targetX, bonds[shot].targetY, 1);
	                            spawnBallParticles(shot, 1);
	                            bonds[shot].active = false;
	                            addShot();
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
	                                routed = moveToNeighbor(shot, cell, 3);
	                            if(canMove(shot, cell, 2, attempt))
	                                if(!routed)
	                                {
	                                    routed = moveToNeighbor(shot, cell, 2);
	                                } else
	                                {
	                                    spawnBallParticles(shot, 0);
	                                    launchBall(cell, 2, bonds[shot].playerOwned, bonds[shot].originCell);
	                                    bonds[shot].highlighted = false;
	                                }
	                            if(canMove(shot, cell, 4, attempt))
	                                if(!routed)
	                                {
	                                    routed = moveToNeighbor(shot, cell, 4);
	                                } else
	                                {
	                                    spawnBallParticles(shot, 0);
	                                    launchBall(cell, 4, bonds[shot].playerOwned, bonds[shot].originCell);
	                                    bonds[shot].highlighted = false;
	                                }
	                            attempt++;
	                        } while(!routed && attempt == 1);
	                        // With no way out in any of the three directions, the shot ends even
	                        // if a route was assigned above.
	                        if(!isSideOpen(cell, 3) && !isSideOpen(cell, 4) && !isSideOpen(cell, 2))
	                        {
	                            spawnBallParticles(shot, 2);
	                            bonds[shot].active = false;
	                            if(bonds[shot].playerOwned)
	                                addShot();
	                        }
	                    }
	                } else
	                {
	                    bonds[shot].nearTarget = false;
	                    // facing + 3, wrapped, is the opposite of the six directions. A shot that
	                    // cannot go back that way is removed if canDrop is set, and otherwise
	                    // waits with blocked set.
	                    if((bonds[shot].target == -1 || !isSideOpen(bonds[shot].target, wrapIndex(bonds[shot].direction + 3))) && bonds[shot].active)
	                        if(bonds[shot].moving)
	                        {
	                            spawnBallParticles(shot, 2);
	                            bonds[shot].active = false;
	                            if(bonds[shot].playerOwned)
	                                addShot();
	                        } else
	                        {
	                            bonds[shot].nearTarget = true;
	                        }
	                }
	            }
	            // player.specialShotCount counts this frame's active player-owned shots and gates
	            // updateBoard.
	            if(bonds[index].playerOwned && bonds[index].active)
	                player.specialShotCount++;
	        }
	
	    }
	    if(player.bannerDrawn)
	    {
	        if(player.bannerX  != 0)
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
	                            initParticle(slot, 2, player.bannerX  + 4096, player.bannerY);
	                        } else
	                        if((burst & 1) == 0)
	                            initParticle(slot, 2, player.bannerX  + 4096 + 2048, player.bannerY);
	                        else
	                            initParticle(slot, 2, player.bannerX  + 4096 - 2048, player.bannerY);
	                        slot = 500;
	                    }
	                }
	
	            }
	
	        player.bannerDrawn = false;
	    }
	    for(int i = 0; i < 500; i++)
	        updateParticle(i);
	    for(int effect = 0; effect < 10; effect++)
	    {
	        if(scorePopups[effect].timer > 0)
	        {
	            // Effect text rises 3 units per millisecond while its timer runs.
	            scorePopups[effect].timer -= frameDelta;
	            scorePopups[effect].y -= 3 * frameDelta;
	        }
	    }
	    updateBoard();
	    if(player.velX > 0)
	        player.wasBusy = true;
	    // wasBusy remembers that the board was busy, so reshuffleIfNoPath runs once per settle rather
	    // than on every idle frame.
	    if(player.velX <= 0 && player.wasBusy)
	    {
	        player.wasBusy = false;
	        reshuffleIfNoPath();
	    }
	    countdown:
	    {
	        // gameOverTimer works as a countdown in milliseconds. It only runs while messageOpen is off and
	        // levelUpTimer is zero or below.
	        if(player.gameOverTimer > 0)
	        {
	            if(!messageOpen && player.levelUpTimer <= 0)
	                player.gameOverTimer -= frameDelta;
	            // With flagC set, the first frame sets the countdown to 1750 and shows one
	            // message; the stats appear at 1500. Otherwise the stats appear at 1750. timeUpShown
	            // and statsShown keep each of these one-shot.
	            if(player.flagC)
	            {
	                if(player.gameOverTimer > 0 && !timeUpShown)
	                {
	                    StringBuffer buffer;
	                    (buffer = new StringBuffer()).append(stringTable[208]);
	                    showMessage(buffer.toString(), 1235, true);
	                    timeUpShown = true;
	                    player.gameOverTimer = 1750;
	                }
	                if(player.gameOverTimer <= 1500 && !statsShown)
	                {
	                    showStatsMessage();
	                    statsShown = true;
	                }
	            } else
	            if(player.gameOverTimer <= 1750 && !statsShown)
	            {
	                showStatsMessage();
	                statsShown = true;
	            }
	            if(player.gameOverTimer <= 0)
	            {
	                player.gameOverTimer = 0;
	                promptHighScore();
	            }
	        } else
	        if(player.shotsLeft <= 0)
	        {
	            // The out-of-time message waits until no shot is active anywhere.
	            for(int i = 0; i < 50; i++)
	                if(bonds[i].active)
	                    break countdown;
	
	            setMascotEyes(4);
	            if(player.gameOverTimer <= 0)
	            {
	                player.gameOverTimer = 2000;
	                deleteSave();
	            }
	        }
	    }
	    tryLaunchBonus();
	    checkUnlocks();
	    if(gameType == 184)
	        checkLevelThreshold();
	    freshStart = false;
    }
  private static void  checkLevelThreshold() {
    int thresholdSlot = player.thresholdIndex;
    // An out-of-range thresholdIndex does nothing, so advancing stops after the last threshold.
    if (thresholdSlot < 0 || thresholdSlot >= levelTable.length) return;
    int threshold = levelTable[thresholdSlot];
    // move on once the score passes the current threshold
    if (player.totalScore + player.pendingPoints > threshold) {
      ++player.thresholdIndex;
      ++player.levelPiecesDue;
    }
  }
  private static void  levelUp(int index) {
    units[index].levelPiece = false;
    player.kind++;
    int respawnThreshold;
    player.levelSpecialDrops = 0;

    for (int nextEntity = 0; nextEntity < 30; nextEntity++) {
      if (units[nextEntity].pieceType < 5) {
        spawnTileParticles(nextEntity, 3);
        spawnTileParticles(nextEntity, 4);

        units[nextEntity].pieceType = 9;
        if (gameType == 184) {
          if (units[nextEntity].levelPiece) {
            units[index].levelPiece = false;
            player.kind++;
          }
        }
        units[nextEntity].scored = false;
        units[nextEntity].marked = true;
        units[nextEntity].levelPiece = false;
        resolveBonds();
      }
    }

    // With flagC and kind above 5, this returns before the optionsRecord, respawn and saveOptions
    // updates.
    if (player.flagC && player.kind > 5) {
      player.health = 2000;
      player.velX = 2048000;
      return;
    }

    player.boardChanged = true;
    player.velX = 300;
    optionsRecord[4] = player.kind;

    // Respawning stops at a kind of 3 with flagC and 5 without.
    respawnThreshold = (!player.flagC) ? 5 : 3;
    if (player.kind >= respawnThreshold) {
      halfBoardMode = false;
    }

    if (player.kind > 40 && roundPhase != 8) {
      spawnTimer = 500;
      allLevelsCleared = true;
      if ((optionsRecord[13] & 0x02) == 0) {
        checkUnlocks();
      } else if (player.kind > 40 && roundPhase != 8) {
        showAllClearedMessage();
        player.gameOverTimer = 2000;
        optionsRecord[4] = 0;
        deleteSave();
      }
    }

    if (player.kind <= 40) {
      // Vibration and message 214 fire only when levelUpTimer is not positive; every call then sets levelUpTimer
      // to 4000.
      if (player.levelUpTimer <= 0) {
        vibrate(100);

        // Message 214 is set only when noMoveTimer is not positive, so it never replaces a running
        // message.
        if (player.noMoveTimer <= 0) {
          player.bannerText = 214;
          player.bannerX = 0x2000;
        }
      }
      player.levelUpTimer = 4000;
    }
    saveOptions();
  }
    /**
     * Offers a high score entry for the current mode when the score beats a table slot.
     */
  private static void  promptHighScore() {
    deleteSave();

    // Action 193 never records scores, and unlisted actions share category 0 with action 190.
    if (gameType != 193) {
      int scoreCategory;
      switch (gameType) {
        case 190:
          scoreCategory = 0;
          break;
        case 191:
          scoreCategory = 1;
          break;
        case 192:
          scoreCategory = 2;
          break;
        case 184:
          scoreCategory = 3;
          break;
        default:
          scoreCategory = 0;
      }

      int finalScore = player.totalScore;
      // The table is reloaded only when another category's table, or none, is held.
      if (scoreTableId != scoreCategory || scoreData == null) {
        loadScores(scoreCategory);
      }

      // first table slot the score beats, -1 if none
      int rank = -1;
      int i = 0;

      // The loop reads 10 entries, so the table must hold at least that many. A tie does not
      // qualify.
      for (; i < 10; i++) {
        if (finalScore > scoreData[i]) {
          rank = i;
          break;
        }
      }

      if (rank != -1) {
        resetScene();
        String playerName;
        playerName = promptInput(stringTable[28], "", 25, 8);

        if (gameType == 184) {
          // For action 184 the stored value is kind capped at 40; other actions store limit.
          insertScore(scoreCategory, playerName, player.totalScore, player.kind > 40 ? 40 : player.kind, player.startSeconds, null);
        } else {
          insertScore(scoreCategory, playerName, player.totalScore, player.bonusDrops, player.startSeconds, null);
        }
      }
    }
    // Mode 8 is set whether or not a score was entered.
    roundPhase = 8;
  }
  private static boolean updateFrame() {
    if (player.velX > 0) {
      player.velX -= frameDelta;
      player.hintDelay = 2000;
    }

    if (musicRestartPending) {
      musicRestartPending = false;
      stopAllSounds();
      playSound(5, 200, 0);
    }

    updateTheme();

    if (messageTimer > 0) {
      messageTimer -= frameDelta;
    }

    // With hintsForced the timer is zeroed and then still reduced, so it ends negative.
    if (player.hintDelay > 0) {
      if (player.hintsForced) {
        player.hintDelay = 0;
      }

      player.hintDelay -= frameDelta;
    }

    if (player.hintTapTimer > 0) {
      player.hintTapTimer -= frameDelta;
    }
    // Per-frame fields are cleared before units update, so values from the last frame never carry
    // over.
    player.specialShotCount = 0;
    player.markedCount = 0;
    for (int nextEntity = 0; nextEntity < 30; nextEntity++) {
      units[nextEntity].linkCount = 0;
      units[nextEntity].linked = false;
    }

    switch (roundPhase) {
      case 0:

        player.boardHidden = true;
        roundPhase = 2;
        break;

      case 2:

        player.cellsMoving = false;
        for (int nextEntity = 0; nextEntity < 30; nextEntity++) {
          units[nextEntity].launchCount = 0;
          units[nextEntity].arrivalCount = 0;
          updateUnit(nextEntity);
          // Any unit still faster than 256 per frameDelta restarts the 300 countdown, so phase 2
          // ends only once every unit settles.
          if (absValue (units[nextEntity].liftSpeed >> 10) > 256 * frameDelta) {
            player.velX = 300;
          }
        }

        player.boardHidden = false;

        if (player.velX <= 0 && !canContinue && !messageOpen) {
          roundPhase = 3;
          // With tutorialMode, phases 3 and 4 are skipped.
          if (tutorialMode) {
            playSound(5, 200, 0);
            roundPhase = 5;
            player.countdownTimer = 0;

            tutorialStage = 0;
            showMessageFull(stringTable[220], 1234, true, false);
            resourceShorts[2974] = 0;
          }
        }
        break;

      case 3:
      case 4:
      case 5:
      case 6:
        player.cellsMoving = false;
        for (int nextEntity = 0; nextEntity < 30; nextEntity++) {
          updateUnit(nextEntity);
        }

        // In phases 3 to 6, countdownTimer acts as a 1000 countdown per phase. It stands still while
        // messageOpen is set.
        if (player.countdownTimer <= 0) {
          roundPhase++;
          player.countdownTimer = 1000;

          if (roundPhase == 7) {
            playSound(5, 200, 0);
          }
        } else if (!messageOpen) {
          player.countdownTimer -= frameDelta;
        }

        checkUnlocks();

        break;

      case 7:
        updatePlay();
        break;
      case 8: 
        if (allLevelsCleared) for (int i = 0; i < 500; i++) updateParticle(i);
        // Only phase 8 without messageOpen makes the frame return false.
        if (messageOpen == false) return false;
        break;
    }

    if (hintShown) {
      optionsRecord[5] = 1;
      saveOptions();
      hintShown = false;
    }

    if (!messageOpen || !tutorialMode) {
      if (screenWidth > screenHeight) landscape = true; //landscape
      else landscape = false;

      // wobblePhase grows by four times frameDelta, so the start-up wobble lasts 128 of frame time
      // before the cursor offsets drop to 0.
      if (wobblePhase < 512) {
        wobblePhase += frameDelta << 2;
        wobbleY = sineTable[(wobblePhase + 170) % 512] >> 14;
        wobbleX = wobbleY >> 1;
      } else {
        wobbleX = wobbleY = 0;
      }

      if (landscape) {
        if (gameType == 193) {
          mascotCenterY = screenHeight >> 2;
        } else {
          mascotCenterY = screenHeight >> 1;
        }

        // Right edge of a 320 wide area centred on screen; a width of 400 gives 360.
        mascotCenterX = screenWidth - ((screenWidth - 320) >> 1);

        gridOriginX = 160;
        if (halfBoardMode) {
          gridOriginX += getColumnWidth();
        }

        // Only the landscape size applies in this branch, so the barrel spans 135 either side of
        // mid-screen ((58 + 2) * 9 / 4).
        gridTop = (screenHeight >> 1) - (((screenWidth > screenHeight ? 58 : 70) + 2) * 9 >> 2);
        gridBottom = (screenHeight >> 1) + (((screenWidth > screenHeight ? 58 : 70) + 2) * 9 >> 2);
      } else {
        mascotCenterY = 50;
        if (gameType == 193) {
          mascotCenterX = screenWidth >> 1;
        } else {
          mascotCenterX = screenWidth / 29 + 50;
        }

        gridOriginX = screenWidth >> 1;
        if (halfBoardMode) {
          gridOriginX += getColumnWidth();
        }
        // Here the screen is never wider than high, so the top is screenHeight - 339, and the
        // bottom works out to exactly screenHeight (- 324 + 324).
        gridTop = screenHeight - (screenWidth > screenHeight ? 322 : 386) + (screenWidth > screenHeight ? 38 : 47);
        gridBottom = screenHeight - (((screenWidth > screenHeight ? 58 : 70) + 2) * 9 >> 1)
            + (((screenWidth > screenHeight ? 58 : 70) + 2) * 9 >> 1);
      }
      mascotAmplitude = 9;
      mouthOffsetY = 9;

      switch (mascotMotion) {
        case 1:
          // vertical bounce
          mascotCenterY -= absValue (sineTable[(clockTime >> 1) % 512] * (mascotAmplitude << 1)) >> 14;
          break;
        case 2:
          // horizontal swing
          mascotCenterX += (sineTable[clockTime % 512] * mascotAmplitude) >> 14;
          break;
      }

      // easeDivisor is at least 1, so the divisions below never divide by zero. Each frame closes
      // 1/easeDivisor of the gap: with frameDelta 4, bobValue goes from 0 to 73728.
      int easeDivisor = frameDelta;
      if (easeDivisor == 0) easeDivisor = 1;
      // ease towards the target, faster with longer frames
      if (player.shotsLeft == 0) bobValue += (294912 - bobValue) / easeDivisor;
      else bobValue += (0 - bobValue) / easeDivisor;

      int leftTargetX = 0;
      int leftTargetY = 0;
      int rightTargetX = 0;
      int rightTargetY = 0;
      switch (mascotEyeState) {
        case 0:
          leftTargetX = 0;
          leftTargetY = 0;
          rightTargetX = 0;
          rightTargetY = 0;
          break;
        case 1:  // tracing
          int ox = gridColumn * getColumnWidth();
          int oy = (1 + gridRow) * getRowHeight();

          ox -= ((screenWidth > screenHeight ? 58 : 70) * 0x1000 / 4569) >> 1;
          ox += gridOriginX + wobbleX;
          oy += gridTop + wobbleY;

          // Even columns sit half a cell lower: 30 in landscape, 36 otherwise.
          if ((gridColumn & 1) == 0) { // even column
            oy += ((screenWidth > screenHeight ? 58 : 70) + 2) >> 1;
          }

          ox += getColumnWidth() >> 1;
          oy += getRowHeight() >> 1;

          // Addition binds tighter than the shift, so this subtracts (mascotCenterY + 100) / 2, not
          // mascotCenterY + 50.
          oy -= mascotCenterY + 100 >> 1;
          ox -= mascotCenterX + 100 >> 1;

          int len = distance(ox << 16, oy << 16) >> 16;
          // A cursor cell right on the centre gives 0 on both axes; dividing by 1 keeps the aim at 0.
          if (len == 0) len = 1;
          ox = ox * mascotAmplitude / len;
          oy = oy * mascotAmplitude / len;

          leftTargetX = ox << 13;
          leftTargetY = oy << 13;
          rightTargetX = ox << 13;
          rightTargetY = oy << 13;
          break;
        case 2:
          // Indices 32, 160, 288 and 416 are a quarter cycle apart in the 512-step table, giving
          // four fixed directions.
          int vx = sineTable[32] * mascotAmplitude >> 14;
          int vy = sineTable[ (160)] * mascotAmplitude >> 14;
          leftTargetX = vx << 13;
          leftTargetY = vy << 13;

          vx = sineTable[ (288)] * mascotAmplitude >> 14;
          vy = sineTable[ (416)] * mascotAmplitude >> 14;
          rightTargetX = vx << 13;
          rightTargetY = vy << 13;
          break;
        case 3:
          leftTargetX = 0;
          leftTargetY = 0;
          rightTargetX = 0;
          rightTargetY = 0;
          break;
        case 4: // parallel circle double circle mode
          vx = sineTable[clockTime % 512] * mascotAmplitude >> 14;
          // Adding 128 shifts by a quarter cycle, so with equal amplitude vx and vy trace a
          // circle.
          vy = sineTable[ (clockTime + 128) % 512] * mascotAmplitude >> 14;
          leftTargetX = vx << 13;
          leftTargetY = vy << 13;
          rightTargetX = -vx << 13;
          rightTargetY = -vy << 13;
          break;

        case 5: // two circles
          vx = sineTable[clockTime % 512] * mascotAmplitude >> 14;
          vy = sineTable[ (clockTime + 128) % 512] * mascotAmplitude >> 14;
          leftTargetX = vx << 13;
          leftTargetY = vy << 13;
          vx = sineTable[ (clockTime + 128) % 512] * mascotAmplitude >> 14;
          vy = sineTable[ (clockTime + 256) % 512] * mascotAmplitude >> 14;
          rightTargetX = -vx << 13;
          rightTargetY = -vy << 13;
          break;

        case 6: // bouncing L/R
          // The left side is 0 or 128 and the right side 0 or 512, so they match only when bit 7
          // of clockTime and bit 9 of clockTime + 300 are both clear.
          if ( (clockTime & 128) == (clockTime + 300 & 512)) {
            leftTargetX = mascotAmplitude << 13;
            rightTargetX = -mascotAmplitude << 13;
          } else {
            leftTargetX = -mascotAmplitude << 13;
            rightTargetX = mascotAmplitude << 13;
          }
          // Bit 10 of clockTime picks which value both aims share, so the two aims always end
          // equal.
          if ( (clockTime & 1024) != 0) {
            leftTargetX = rightTargetX;
          } else {
            rightTargetX = leftTargetX;
          }
          break;
      }
      // rateTime is at least 1. A frameDelta of 30 gives 10, so each aim closes a tenth of its gap
      // per frame.
      int rateTime = 0;
      if (frameDelta < 3) {
        rateTime = 1;
      } else {
        rateTime = frameDelta / 3;
      }
      leftPupilOffsetX += (leftTargetX - leftPupilOffsetX) / rateTime;
      leftPupilOffsetY += (leftTargetY - leftPupilOffsetY) / rateTime;
      rightPupilOffsetX += (rightTargetX - rightPupilOffsetX) / rateTime;
      rightPupilOffsetY += (rightTargetY - rightPupilOffsetY) / rateTime;

      // Once the timer runs out, the tracing aim mode and these values are forced on every frame.
      if (expressionTimer > 0) {
        expressionTimer -= frameDelta;
      } else {
        mascotEyeState = 1;
        mascotMotion = 0;
        mascotMouthState = 1;
      }

      cycleTimer += frameDelta;
      if (cycleTimer > 2000) {
        cycleTimer = 0;
      }
    }

    if (gameType == 184 && allLevelsCleared) {
      spawnSparks();
    }

    return true;
  }
  private static void  spawnSparks() {
    spawnTimer -= frameDelta;
    if (spawnTimer <= 0) {
      // Adding 500 instead of resetting keeps the leftover time, so sparks stay at one per 500
      // even with uneven frames.
      spawnTimer += 500;
      // Takes the highest free particle. When all 500 are live, nothing spawns this period.
      for (int i = 500 - 1; i >= 0; i--) {
        if (particles[i].life <= 0) {
          initParticle(i, 10, 4096, 8192);
          break;
        }
      }
    }

    // Units 25, 27 and 29 each emit on about one frame in four, independently.
    if ( (nextRandom() & 3) == 0) {
      spawnTileParticles(25, 9);
    }

    if ( (nextRandom() & 3) == 0) {
      spawnTileParticles(27, 9);
    }

    if ( (nextRandom() & 3) == 0) {
      spawnTileParticles(29, 9);
    }
  }
  private static void  resolveBonds(){
    for (int j = 0; j < 5 * 10; j++) {
      if (!bonds[j].active)
        continue;

      boolean collide = false;
      int nearestAlien = -1;
      // The search radius is one row pitch: 60 in landscape, 72 otherwise.
      int nearestDist = (screenWidth > screenHeight ? 58 : 70) + 2;

      for (int i = 5; i < 25; i++) {
        int x = units[i].screenX;
        int y = units[i].screenY;

        int dist = distance(x - bonds[j].x << 16,
          y - bonds[j].y << 16) >> 16;
        if (dist < nearestDist) {
          nearestDist = dist;
          nearestAlien = i;
        }
      }

      // Candidates start at unit 5, so any match is above 0; this only tests that one was found
      // within range.
      if (nearestAlien > 0) {
        if (units[nearestAlien].pieceType == 9 ||
          absValue (units[nearestAlien].liftSpeed >> 10) > 256 * frameDelta) {
          collide = true;
        }
      }

      if (!collide)
        if (units[bonds[j].target].pieceType == 9 ||
          units[bonds[j].source].pieceType == 9) {
          int half = ( (getColumnWidth() << 13) / screenWidth);
          int ax = units[bonds[j].target].screenX - (half >> 1);
          int ay = units[bonds[j].target].screenY - (half >> 1);
          int bx = units[bonds[j].source].screenX - (half >> 1);
          int by = units[bonds[j].source].screenY - (half >> 1);
          int targetDist = distance(bonds[j].x - ax << 16, bonds[j].y - ay << 16) >> 16;
          int sourceDist = distance(bonds[j].x - bx << 16, bonds[j].y - by << 16) >> 16;
          // the end nearer to the bond decides
          if (targetDist < sourceDist) {
            if (units[bonds[j].target].pieceType == 9)
              collide = true;
          } else {
            if (units[bonds[j].source].pieceType == 9)
              collide = true;
          }
        }
      if (!collide)
        continue;

      spawnBallParticles(j, 1);
      addShot();

      // The bond is deactivated before scoring, so each bond scores once.
      bonds[j].active = false;

      // Mirrored bonds add 2 to pendingPoints and others add 1; origin counts one per bond either way.
      if (bonds[j].playerOwned) {
        player.dropsCollected++;
        player.pendingPoints += 2;
        spawnPopup(bonds[j].x, bonds[j].y, 2);
      } else {
        player.dropsCollected++;
        player.pendingPoints++;
        spawnPopup(bonds[j].x, bonds[j].y, 1);
      }
    }
  }
  private static void  reshuffleIfNoPath(){
    if (player.velX > 0)
      return;

    // All marks are cleared first, so only a path found in this pass stays enabled.
    for (int i = 0; i < 30; i++)
      units[i].onHintPath = false;

    int startUnit = 0;
    if (player.clearParity == true && halfBoardMode == false) {
      startUnit = 3;
    } else {
      startUnit = 1;
    }

    if (startUnit == 3 && halfBoardMode == true) {
      return;
    }

    boolean isValidWave = canReach(startUnit, 3);

    if (isValidWave == false && halfBoardMode == false) {
      if (player.clearParity == true) {
        startUnit = 1;
      } else {
        startUnit = 3;
      }
      isValidWave = canReach(startUnit, 3);
    }

    int i = startUnit;
    if (!isValidWave) {
      for (i = 0; i < 30; i++) {
        if (units[i].pieceType == 3
            && ((isValidWave = canReach(i, 3))
              || (isValidWave = canReach(i, 4))
              || (isValidWave = canReach(i, 2)))) {
          break;
        }
      }
    }

    if (isValidWave) {
      units[i].onHintPath = true;
    }

    if (isValidWave == false) {
      // This check keeps a no-path message that is already showing from restarting its slide every
      // frame.
      if (player.bannerText != 202) {
        player.noMoveTimer = 3000;
        player.bannerText = 202;
        player.bannerX = 0x2000;
      }
      if (player.levelUpTimer > 0) {
        player.levelUpTimer = 7000;
      }

      for (i = 0; i < 30; i++) {
        if (units[i].pieceType < 5) {
          spawnTileParticles(i, 3);
          spawnTileParticles(i, 4);

          units[i].pieceType = 9;
          if (gameType == 184) {
            if (units[i].levelPiece) {
              levelUp(i);
            }
          }
          units[i].scored = false;
          units[i].marked = true;
          resolveBonds();
        }
      }

      player.boardChanged = true;
      player.velX = 300;
    }
  }
    /**
     * Follows the link of unit idx in direction dir and marks the units on the way
     * when the chain ends at a unit of type 3.
     */
  private static boolean  canReach(int idx, int dir) {
    int i = idx;
    int parentDir = dir;

    // Links are stored six per unit, so unit 4 in direction 3 reads entry 27.
    int j = cellLinks[ (i * (5 + 1)) + parentDir];
    if (j == -1) {
      return false;
    }

    // Only directions 2, 3 and 4 are followed; any other direction ends the chain.
    if (parentDir == 0 || parentDir == 1 || parentDir == 5) {
      return false;
    }

    if (halfBoardMode && (units[j].column > 0 || units[i].column > 0)) {
      return false;
    }

    // pieceType 0 passes straight on. 1 tries straight, then one and two steps to either side. 2 and 4
    // turn one step either way. 3 ends the chain, and 7 ends it only when entered along direction
    // 3. Each caller marks its own unit as the calls return, so the whole path gets onHintPath.
    switch (units[j].pieceType) {
      case 0:
        if (canReach(j, parentDir)) {
          units[i].onHintPath = true;
          return true;
        }
        break;
      case 1:
        if (canReach(j, wrapIndex(parentDir))) {
          units[i].onHintPath = true;
          return true;
        }
        if (canReach(j, wrapIndex(parentDir + 1))) {
          units[i].onHintPath = true;
          return true;
        }
        if (canReach(j, wrapIndex(parentDir - 1))) {
          units[i].onHintPath = true;
          return true;
        }
        if (canReach(j, wrapIndex(parentDir + 2))) {
          units[i].onHintPath = true;
          return true;
        }
        if (canReach(j, wrapIndex(parentDir - 2))) {
          units[i].onHintPath = true;
          return true;
        }
        break;
      case 2:
      case 4:
        if (canReach(j, wrapIndex(parentDir + 1))) {
          units[i].onHintPath = true;
          return true;
        }
        if (canReach(j, wrapIndex(parentDir - 1))) {
          units[i].onHintPath = true;
          return true;
        }
        break;
      case 3:
        units[i].onHintPath = true;
        units[j].onHintPath = true;
        return true;
      case 7:
        if (parentDir == 3) {
          units[i].onHintPath = true;
          units[j].onHintPath = true;
          return true;
        }
        break;
    }

    return false;
  }
    /**
     * bannerY is the banner's y position; it is overridden for message 214 and in landscape.
     */
  private static void  drawBanner(int bannerY, boolean forceDraw){
    int barSize = getFontHeight(5);
    if (messageOpen) {
      player.noMoveTimer = 0;
      player.newBestTimer = 0;
      player.bonusTimer = 0;
      player.chainTimer = 0;
      player.levelUpTimer = 0;
      player.multiplierTimer = 0;
      // -8193 is just below the -0x2000 floor tested next, so the banner stays hidden until width
      // is set again.
      player.bannerX = -8193;
      return;
    }

    // Draws only while bannerText holds a message id and bannerX has not passed -0x2000.
    if (!(player.bannerText != 0 && (player.bannerX >= -0x2000))) return; // no message is set

    // The slide stops at centre unless forceDraw is set, in which case it carries on to the left.
    if (player.bannerX <= 0 && forceDraw == false) {
      player.bannerX = 0;
    } else {
      // The banner moves 30 per unit of frameDelta, so from 0x2000 it reaches the centre after
      // about 273.
      player.bannerX -= 30 * frameDelta;
    }
    // horizontal slide offset of the banner
    int slideX = player.bannerX * screenWidth / 8192;

    if (player.bannerText == 214) {
      bannerY = screenHeight >> 1;
    }
    if (landscape) {
      bannerY = screenHeight - barSize - 20 - 5;
    }

    player.bannerY = (bannerY << 13) / screenHeight;
    player.bannerDrawn = true;

    // The bar is full height while centred and thins to 0 as it slides a full width away.
    int push = barSize * (screenWidth - absValue(slideX)) / screenWidth;
    int cA;
    int cB;

    if (player.bannerText == 214) {
      cA = 0x01080d;
      cB = 0x0896ff;
    } else {
      cA = 0xbc0400;
      cB = 0xf4b700;
    }

    fillGradient( 0, bannerY - (push >> 1) + (barSize / 3),
      screenWidth, push, cA, cB, 16);

    int nudge;
    // Thin strips of screenHeight / 64 above and below the bar, with the colours reversed.
    nudge = screenHeight >> 6;
    fillGradient( 0, bannerY - (push >> 1) + (barSize / 3) - nudge,
      screenWidth, nudge, cB, cA, 8);
    fillGradient( 0, bannerY - (push >> 1) + (barSize / 3) + push,
      screenWidth, nudge, cB, cA, 8);

    screenGraphics.setColor(0x00ffffff);
    String caption;
    if (player.bannerText != 214) {
      drawLabel(5, stringTable[player.bannerText], slideX + (screenWidth >> 1), bannerY, Graphics.TOP | Graphics.HCENTER);
    } else {
      caption = replaceParam(stringTable[214], "" + player.kind, 1);
      int lengthcap = getTextWidth(5, stringTable[214]);
      drawSprite(1055,
        slideX + (screenWidth >> 1) - lengthcap,
        (bannerY - (push >> 1) + (barSize / 3)) + (push >> 1), 6, 0);

      drawLabel(5, caption, slideX + (screenWidth >> 1), bannerY, Graphics.TOP | Graphics.HCENTER);
    }

  }
    private static void drawStatus() {
        if(!tutorialMode)
        {
            switch(roundPhase)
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
        if(gameType != 193)
        {
            short bonusCount;
            // A multiplier of 0 is shown as "x1", so the label never reads "x0".
            if(player.multiplier == 0)
            {
                bonusCount = 1;
            } else
            {
                bonusCount = player.multiplier;
            }
            String powersStr = formatWithSeparator(player.totalScore);
            String bonusCountStr = new StringBuffer().append(formatWithSeparator(player.pendingPoints)).append(" x").append(bonusCount).toString();
            drawLabel(7, powersStr, player.scoreLabelX, player.scoreLabelY, 36);
            // The style switches between 5 and 7 each time bit 7 of scoreLabelBlinkTimer changes,
            // that is, every 128 units of countdown.
            if(scoreLabelBlinkTimer > 0)
            {
                // blink the label while scoreLabelBlinkTimer runs down
                if((scoreLabelBlinkTimer & 128) == 0)
                {
                    drawLabel(5, bonusCountStr, player.multiplierLabelX, player.multiplierLabelY, 20);
                } else
                {
                    drawLabel(7, bonusCountStr, player.multiplierLabelX, player.multiplierLabelY, 20);
                }
                scoreLabelBlinkTimer -= frameDelta;
            } else
            {
                drawLabel(7, bonusCountStr, player.multiplierLabelX, player.multiplierLabelY, 20);
            }
        }
        // Only one branch runs per frame. noMoveTimer comes first, then gameOverTimer, and the other timers
        // run down only when both are spent.
        if(player.noMoveTimer > 0)
        {
            player.noMoveTimer -= frameDelta;
            if(player.noMoveTimer <= 0)
            {
                // bannerText and bannerX are set only if levelUpTimer is still running when noMoveTimer expires.
                if(player.levelUpTimer > 0)
                {
                    player.bannerText = 214;
                    player.bannerX = 8192;
                }
            }
        } else
        if(player.gameOverTimer > 0)
        {
            // gameOverShown latches, so showLevelInfo runs at most once until the flag is cleared
            // elsewhere.
            if(!gameOverShown)
            {
                gameOverShown = true;
                if(player.flagC)
                {
                    if(player.kind <= 5)
                    {
                        showLevelInfo();
                    }
                } else
                if(player.kind < 40)
                {
                    showLevelInfo();
                }
            }
        } else
        {
            if(player.newBestTimer > 0)
            {
                player.newBestTimer -= frameDelta;
            }
            if(player.bonusTimer > 0)
            {
                player.bonusTimer -= frameDelta;
            }
            if(player.chainTimer > 0)
            {
                player.chainTimer -= frameDelta;
            }
            if(player.levelUpTimer > 0)
            {
                player.levelUpTimer -= frameDelta;
            }
            // flashTimer runs down only while levelUpTimer has run out and messageOpen is off.
            if(player.flashTimer > 0 && player.levelUpTimer <= 0 && !messageOpen)
            {
                player.flashTimer -= frameDelta;
            } else
            {
                player.flashTimer = 0;
            }
            if(player.introTimer > 0)
            {
                player.introTimer -= frameDelta;
                if(player.introTimer <= 0)
                {
                    // message chosen by the current action
                    StringBuffer timeMsg = new StringBuffer();
                    switch(gameType)
                    {
                        // Besides the message, this action also turns on halfBoardMode. Any action
                        // not listed gives an empty message.
                        case 184:
                            timeMsg.append(stringTable[239]);
                            halfBoardMode = true;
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
                    showMessageFull(message, 1235, true, false);
                }
            }
            if(player.multiplierTimer > 0)
            {
                player.multiplierTimer -= frameDelta;
            }
        }
        // For example, a width of 320 gives x = 320 - 11 = 309 and y = 100 + (10 >> 1) = 105.
        int menuButtonDrawX = screenWidth - screenWidth / 29;
        int menuButtonDrawY = 100 + ((screenWidth / 32) >> 1);
        if(gameType == 193)
        {
            if(landscape) {
                menuButtonDrawY = (screenHeight >> 2) + 50;
            } else {
                menuButtonDrawY = 56;
            }
        }
        // The locals are copied to the static fields because handlePointer hit-tests against them.
        GameScreen.menuButtonX = menuButtonDrawX;
        GameScreen.menuButtonY = menuButtonDrawY;
        if(landscape)
            GameScreen.menuButtonX = screenWidth;
        drawSprite(49, GameScreen.menuButtonX, GameScreen.menuButtonY, 40, 0);
        drawBackdrop();
        if(player.kind <= 40)
        {
            if(messageOpen)
            {
                drawMessagePanel();
            }
            drawSkipButton();
            paintScene();
        }
    }
    /**
     * Checks the required units and, when all are enabled, grants the bonus once.
     * @return true if all required units are enabled
     */
    private static boolean tryLaunchBonus() {
        // Units 6, 25 and 27 are always required. Units 8 and 29 are waived while halfBoardMode is
        // set.
        if(!units[6].linked)
            return false;
        if(!units[8].linked && !halfBoardMode)
            return false;
        if(!units[25].linked)
        {
            return false;
        }
        if(!units[27].linked)
        {
            return false;
        }
        if(!units[29].linked && !halfBoardMode)
        {
            return false;
        }
        // If the bonus is already running, it reports success without granting it again.
        if(player.bonusTimer > 0 || player.bannerText == 203)
            return true;
        vibrate(100);
        // pendingPoints rises by 25 each time the bonus is granted.
        player.pendingPoints += 25;
        // While levelUpTimer runs, pendingPoints still rises but the timed state is not started.
        if(player.levelUpTimer <= 0) {
            player.bonusTimer = 3000;
            player.bannerText = 203;
            player.bannerX = 8192;
        }
        setMascotEyes(5);
        setMascotMouth(2);
        return true;
    }
    private static void handlePointer(int x, int y) {
        // Hit boxes use strict bounds, so their edges do not count. This one is 100 wide, centred
        // on buttonPosX, and extends 50 below buttonPosY.
        if(x > rightButtonX - 50 && x < rightButtonX + 50 && y > rightButtonY && y < rightButtonY + 50 )
        {
            player.turnDirection = (byte) (-player.turnDirection);
        }
        // If the first condition holds but the tap misses the box, nothing happens. The else
        // branch is not tried.
        if(player.level > 0 && !tutorialMode && !player.leftButtonUsed) {
            if(x > leftButtonX - 50 && x < leftButtonX + 50 && y > leftButtonY && y < leftButtonY + 50)
            {
                player.leftButtonUsed = true;
            }
        } else
        if(gameType != 190 && !halfBoardMode && x > leftButtonX - 50
            && x < leftButtonX + 50 && y > leftButtonY && y < leftButtonY + 50)
        {
            player.hintTapTimer = 3000;
            player.hintDelay = 0;
        }
        // The box extends 50 to the left of and 50 above (menuButtonX, menuButtonY).
        if(x > menuButtonX - 50 && x < menuButtonX && y > menuButtonY - 50 && y < menuButtonY)
        {
            resetGame();
        }
        // 40 by 40 box centred on the skip button. It reacts only while tutorialMode is set.
        if(tutorialMode && x > skipButtonX - 20 && x < skipButtonX + 20 && y > skipButtonY - 20 && y < skipButtonY + 20)
        {
            endTutorial();
        }
        // The width grows by 21 per shownShots.
        if(x > livesX && x < livesX + player.shownShots * 21 && y < livesY + 50 && y > livesY)
        {
            // A running hint timer is not restarted by further taps.
            if(heartsBounceTimer <= 0) {
                heartsBounceTimer = 1000;
            }
        }
    }
    /**
     * Draw cursor
     */
    private static void drawCursor() {
        // The cursor is shown only for rows -1 to 2 and columns -2 to 2, and only while gameOverTimer is
        // spent.
        if(gridRow >= -1 && gridRow <= 2 && gridColumn >= -2 && gridColumn <= 2
            && player.gameOverTimer <= 0)
        {
            // With halfBoardMode set, positive columns are not available.
            if(halfBoardMode && gridColumn > 0)
            {
                cursorShown = false;
                return;
            }
            cursorShown = true;
            int x = gridColumn * getColumnWidth();
            int y = (gridRow + 1) * getRowHeight();
            x -= getColumnWidth() >> 1;
            x += gridOriginX + wobbleX;
            y += gridTop + wobbleY;
            // Negative columns count too, because -2 & 1 is 0 (even) and -1 & 1 is 1 (odd). The
            // shift is 30 with 58-pixel cells and 36 with 70-pixel cells.
            if((gridColumn & 1) == 0) {
                // offset of even columns
                y += ((screenWidth > screenHeight ? 58 : 70) + 2) >> 1;
            }
            x += getColumnWidth() >> 1;
            y += getRowHeight() >> 1;
            int relX = pointerPosX;
            int relY = pointerPosY;
            // dragDirection is recomputed only during an active drag with a set cursor. Otherwise
            // the previous value is kept.
            if(relX != -1 && relY != -1 && dragActive) {
                relX = absValue(relX - anchorX) << 16;
                relY = absValue(relY - anchorY) << 16;
                int dist = distance(relX, relY) >> 16;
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
            // The sprite is drawn flipped when turnDirection matches the drag direction.
            if(player.turnDirection == dragDirection)
            {
                flipFlag = 4;
            }
            drawSprite(1208, x, y, 3, flipFlag);
        } else
        {
            cursorShown = false;
        }
    }
    /***
     * Save the current game session.
     */
    private static void saveGame()
    {
        // no saving while tutorialMode is set
        if(tutorialMode)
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
            outputStream.writeInt(gameType);
            outputStream.writeInt(player.shotInterval);
            outputStream.writeInt(player.specialDrops);
            outputStream.writeInt(player.bonusDrops);
            outputStream.writeInt(player.clearedPieces);
            outputStream.writeInt(player.dropsCollected);
            outputStream.writeInt(player.chainTotal);
            outputStream.writeInt(player.totalScore);
            outputStream.writeByte(player.thresholdIndex);
            outputStream.writeByte(player.kind);
            outputStream.writeBoolean(player.levelPieceHintShown);
            outputStream.writeBoolean(halfBoardMode);
            // The stored count starts at player.shotsLeft and adds each of the first 50 bonds that is
            // both active and linked.
            byte bondCount = (byte)player.shotsLeft;
            for(int i=0; i<50; ++i)
            {
                if(bonds[i].active && bonds[i].arcing)
                    bondCount++;
            }
            // Capped at 14 so the value fits in one byte. loadGame restores it into both shotsLeft and
            // shownShots.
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
                outputStream.writeByte(units[i].pieceType);
                outputStream.writeByte(units[i].rotation);
                outputStream.writeBoolean(units[i].levelPiece);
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
        // Continues only when optionsRecord[15] is odd. For example, 3 + 1 = 4 has parity 0, while
        // 4 + 1 = 5 returns here.
        if((parity = (byte)((nextByte = (byte)((installByte = optionsRecord[15]) + 1)) & 1)) != 0)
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
        resourceShorts[2910] = 0;
        if(optionsRecord[14] == 1)
        {
            tutorialMode = false;
            canContinue = true;
            playRequested = true;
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
            gameType = loadReader.readInt();
            player.shotInterval = loadReader.readInt();
            player.specialDrops = loadReader.readInt();
            player.bonusDrops = loadReader.readInt();
            player.clearedPieces = loadReader.readInt();
            player.dropsCollected = loadReader.readInt();
            player.chainTotal = loadReader.readInt();
            player.totalScore = loadReader.readInt();
            player.thresholdIndex = loadReader.readByte();
            player.kind = loadReader.readByte();
            player.levelPieceHintShown = loadReader.readBoolean();
            halfBoardMode = loadReader.readBoolean();
            // Mode is derived from kind in a cycle of six. For example, kind 1 gives 0, kind 6
            // gives 5 and kind 7 gives 0 again.
            setTheme((player.kind - 1) % 6);
            player.shotsLeft = loadReader.readByte();
            player.shownShots = player.shotsLeft;
            // Separator int written after the bond byte, ignored.
            loadReader.readInt();
            for(int i=5; i<25; ++i)
            {
                units[i].pieceType = loadReader.readByte();
                units[i].rotation = loadReader.readByte();
                // column and row are not part of the record. Whatever values the unit already
                // holds are passed on.
                if(units[i].pieceType == 9)
                {
                    initUnit(i, units[i].column, units[i].row);
                }
                units[i].levelPiece = loadReader.readBoolean();
                // For example, pieceType 2 and rotation 1 give 2*18 + 1*3 = 39.
                units[i].baseFrame = units[i].pieceType * 6 * 3;
                units[i].baseFrame += units[i].rotation * 3;
                units[i].turnProgress = 100;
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
        resourceShorts[2910] = 2;
    }
    /**
     * The tutorial's skip button, drawn while no message is open.
     */
    private static void drawSkipButtonWithoutMessage() {
        if(!messageOpen) {
            skipButtonX = 25;
            skipButtonY = (screenHeight) - 25;
            drawSprite(70, skipButtonX, skipButtonY, 3, 0);
            drawSprite(71, skipButtonX, skipButtonY, 3, 0);
        }
    }
    /**
     * Partial background.
     */
    private static void drawBottomPanel() {
        int startX = landscape ? 160 : screenWidth >> 1;
        int startY = screenHeight;
        if(landscape) {
            // In landscape, the panel is raised by the same offset that drawPillars applies to its
            // base.
            startY -= screenHeight - (screenWidth > screenHeight ? 322 : 386)
                + (screenWidth > screenHeight ? 38 : 47) - ((screenHeight >> 1)
                - ((((screenWidth > screenHeight ? 58 : 70) + 2) * 9) >> 2));
            if(halfBoardMode) {
                drawSprite(getThemeMiddleImage(), startX, startY, 40, 4);
                drawSprite(getThemeMiddleImage(), startX, startY, 36, 0);
                return;
            }
            drawSprite(getThemeTopImage(), startX, startY, 40, 4);
            // The panel is clipped so it ends at x = 320. For example, startX 160 with width 192
            // reaches 352, so the clip is 192 - 32 = 160.
            int clipWidth = screenWidth > screenHeight ? 160 : 192;
            if(startX + (screenWidth > screenHeight ? 160 : 192) > 320) {
                clipWidth = (screenWidth > screenHeight ? 160 : 192) - (startX + (screenWidth > screenHeight ? 160 : 192) - 320);
            }
            drawSpriteClipped(getThemeTopImage(), startX, startY, 36, clipWidth,
                screenWidth > screenHeight ? 322 : 386, 0, 0);
            return;
        }
        if(halfBoardMode) {
            drawSprite(getThemeMiddleImage(), startX, startY, 40, 4);
            drawSprite(getThemeMiddleImage(), startX, startY, 36, 0);
        } else {
            drawSprite(getThemeTopImage(), startX, startY, 40, 4);
            drawSprite(getThemeTopImage(), startX, startY, 36, 0);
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
        screenGraphics.setColor(getThemeAccentColor());
        // The strip height is 322 / 40 + 11 = 19, or 386 / 40 + 11 = 20.
        screenGraphics.fillRect(0, startY - 10, 320,
            ((screenWidth > screenHeight ? 322 : 386) / 40) + 11);
        // The side bar narrows to 110 or 131 when halfBoardMode is set, matching the third pillar
        // that drawPillars leaves out.
        int sideBarWidth = screenWidth > screenHeight ? 160 : 192;
        if(halfBoardMode) {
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
                drawSprite(getThemeSideImage(), startX, lastY, 3, 0);
                // The mirrored copy is drawn only when startX > 17.
                if(320 - startX + 17 < 320) {
                    drawSprite(getThemeSideImage(), 320 - startX, lastY, 3, 0);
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
                // Rows between gridTop - 36 and gridBottom + 24 are left untiled.
                if((lastY < gridTop - 36 || lastY > gridBottom + 24)) {
                    drawSprite(getThemeSideImage(), startX, lastY, 3, 0);
                    int targetX = 160 + (160 - startX);
                    if(targetX < 320) {
                        drawSprite(getThemeSideImage(), targetX, lastY, 3, 0);
                    }
                }
                startCol++;
            } while(lastY > 0);
            startX += (screenWidth > screenHeight ? 32 : 35) >> 1;
            startRow++;
        } while(startX <= 160);
        int color;
        switch(currentTheme)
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
        screenGraphics.setColor(color);
        // The right border is 1 px in the mode colour, then 2 px in the mask colour, then 1 px of
        // black, covering x = 320 to 323.
        screenGraphics.fillRect(320, 0, 1, screenHeight);
        screenGraphics.setColor(getThemeTextColor());
        screenGraphics.fillRect(321, 0, 2, screenHeight);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(323, 0, 1, screenHeight);
    }
    /**
     * Side panels left and right of the play area.
     */
    private static void drawSideBorders() {
        int sideBarWidth = screenWidth > screenHeight ? 160 : 192;
        if(halfBoardMode) {
            sideBarWidth = screenWidth > screenHeight ? 110 : 131;
        }
        int startX;
        // Side panels are drawn only when the screen is wider than the centre area plus both side
        // bars.
        if((startX = (screenWidth >> 1) - sideBarWidth) > 0) {
            do {
                drawSprite(getThemeBottomImage(), startX,
                    screenHeight - (screenWidth > screenHeight ? 322 : 386), 24, 0);
                drawSprite(getThemeBottomImage(), screenWidth - startX - 1,
                    screenHeight - (screenWidth > screenHeight ? 322 : 386), 20, 0);
            } while((startX -= getImageWidth(getThemeBottomImage())) > 0);
            startX = (screenWidth >> 1) - sideBarWidth - 8;
            int startY = 0;
            do {
                for(int startCol = 0; startCol < 11; startCol++)
                {
                    int lastY = screenHeight - (screenWidth > screenHeight ? 322 : 386)
                        + (screenWidth > screenHeight ? 32 : 35) * startCol;
                    int midY = lastY + ((screenWidth > screenHeight ? 32 : 35) >> 1);
                    lastY = midY;
                    // Here odd columns are offset, the reverse of drawBackground.
                    if((startY & 1) == 1)
                    {
                        lastY += (screenWidth > screenHeight ? 32 : 35) >> 1;
                    }
                    drawSprite(getThemeSideImage(), startX, lastY, 3, 0);
                    drawSprite(getThemeSideImage(), screenWidth - startX, lastY, 3, 0);
                }
                startX -= (screenWidth > screenHeight ? 32 : 35) >> 1;
                startY++;
            }
            while(startX > 0);
        }
    }
    /**
     * Pillars below the columns of units 20, 22 and, unless halfBoardMode is set, 24.
     */
    private static void drawPillars() {
        // Integer results give radius 18 with 58-pixel cells and 21 with 70-pixel cells. The
        // offset is then 4 or 5.
        int radius = ((screenWidth > screenHeight ? 58 : 70) << 12) / 13198;
        int offsetX = radius >> 2;
        int startY = screenHeight;
        int baseY = startY - 5;
        if(landscape)
            baseY -= screenHeight
                - (screenWidth > screenHeight ? 322 : 386)
                + (screenWidth > screenHeight ? 38 : 47) - ((screenHeight >> 1) - (((screenWidth >
                    screenHeight ? 58 : 70) + 2) * 9 >> 2));
        int coreTop = baseY - 2;
        int baseX = units[20].column * getColumnWidth();
        baseX += gridOriginX;
        screenGraphics.setColor(getThemeTextColor());
        // The mask rectangle is wider by offset on each side. For example, a radius of 18 gives 26
        // against 18 for the black core, which starts 2 px higher.
        screenGraphics.fillRect(baseX - (radius >> 1) - offsetX, baseY, radius + offsetX + offsetX, screenHeight - baseY);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(baseX - (radius >> 1), coreTop, radius, screenHeight - coreTop);
        baseX = units[22].column * getColumnWidth();
        baseX += gridOriginX;
        screenGraphics.setColor(getThemeTextColor());
        screenGraphics.fillRect(baseX - (radius >> 1) - offsetX, baseY, radius + offsetX + offsetX, screenHeight - baseY);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(baseX - (radius >> 1), coreTop, radius, screenHeight - coreTop);
        // The third pillar is left out while halfBoardMode is set.
        if(!halfBoardMode)
        {
            baseX = units[24].column * getColumnWidth();
            baseX += gridOriginX;
            screenGraphics.setColor(getThemeTextColor());
            screenGraphics.fillRect(baseX - (radius >> 1) - offsetX, baseY, radius + offsetX + offsetX, screenHeight - baseY);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(baseX - (radius >> 1), coreTop, radius, screenHeight - coreTop);
        }
    }
    /**
     * Sets the mascot's eye state and restarts the expression timer.
     * @param code eye state to show
     */
    private static void setMascotEyes(int code)
    {
        // setMascotEyes, setMascotMotion and setMascotMouth all reset the same 2000 timer, so each
        // call restarts the display time for all three values.
        expressionTimer = 2000;
        mascotEyeState = code;
    }
    /**
     * Sets the mascot's motion and restarts the expression timer.
     * @param motion motion to show
     */
    private static void setMascotMotion(int motion)
    {
        expressionTimer = 2000;
        mascotMotion = motion;
    }
    /**
     * Sets the mascot's mouth state and restarts the expression timer.
     * @param mouth mouth state to show
     */
    private static void setMascotMouth(int mouth)
    {
        expressionTimer = 2000;
        mascotMouthState = mouth;
    }
    /**
     * The mood is picked by priority: noMoveTimer running, then level above 3, then any level,
     * then neutral. mascotReactionId is set only on the frame the mood changes. The body, mouth,
     * eyes and pupils are then drawn in that order, each over the previous.
     */
    private static void drawMascot() {
        int mood = 1;
        if (player.noMoveTimer > 0) {
            mood = 4;
            if (mascotMood != 4) {
                mascotReactionId = 20;
            }
        } else if (player.level > 3) {
            mood = 3;
            if (mascotMood != 3) {
                mascotReactionId = 19;
            }
        } else if (player.level > 0) {
            mood = 2;
            if (mascotMood != 2) {
                mascotReactionId = 18;
            }
        }
        mascotMood = mood;
        drawSprite(28, mascotCenterX, mascotCenterY, 3, 0);
        int eyeMode = 1;
        int pupilMode = 3;
        // A running boost overrides the eye, brow and mouth states every frame and switches to the
        // boost pupil sprite.
        if (player.levelUpTimer > 0) {
            setMascotEyes(5);
            setMascotMotion(1);
            setMascotMouth(2);
            pupilMode = 4;
        }
        // blink
        if (cycleTimer < 150 && mascotEyeState != 3) {
            eyeMode = 2;
            pupilMode = 0;
            if ((nextRandom() & 1) == 0) {
                eyesClosed = true;
            } else {
                eyesClosed = false;
            }
        }
        if (eyesClosed && cycleTimer > 250 && cycleTimer < 400) {
            eyeMode = 2;
            pupilMode = 0;
        }
        switch (mascotMouthState) {
            case 1:
                // Mouth sprites move up as mascotBob grows while the eyes move down. mascotBob is
                // 13-bit fixed point, so >> 13 gives pixels.
                drawSprite(31, mascotCenterX, mascotCenterY + mouthOffsetY - (bobValue >> 13), 17, 0);
                break;
            case 2:
                drawSprite(1048, mascotCenterX, mascotCenterY - (bobValue >> 13), 17, 0);
                drawSprite(1050, mascotCenterX, mascotCenterY - (bobValue >> 13), 3, 0);
                break;
            case 3:
                drawSprite(1049, mascotCenterX, mascotCenterY - (bobValue >> 13), 17, 0);
                break;
            default:
                break;
        }
        if (eyeMode == 1) {
            if (mascotEyeState == 3) {
                drawSprite(1046, mascotCenterX - 18, (bobValue >> 13) + mascotCenterY - 18, 3, 0);
            } else {
                drawSprite(29, mascotCenterX - 18, (bobValue >> 13) + mascotCenterY - 18, 3, 0);
            }
            if (mascotEyeState == 3) {
                drawSprite(1046, mascotCenterX + 18, (bobValue >> 13) + mascotCenterY - 18, 3, 4);
            } else {
                drawSprite(29, mascotCenterX + 18, (bobValue >> 13) + mascotCenterY - 18, 3, 4);
            }
        } else {
            drawSprite(1046, mascotCenterX - 18, (bobValue >> 13) + mascotCenterY - 18, 3, 0);
            drawSprite(1046, mascotCenterX + 18, (bobValue >> 13) + mascotCenterY - 18, 3, 4);
        }
        if (pupilMode == 3) {
            if (mascotEyeState != 3) {
                drawSprite(30, mascotCenterX - 18 + (leftPupilOffsetX >> 13), (bobValue >> 13) + mascotCenterY - 18 + (leftPupilOffsetY >> 13), 3, 0);
            }
            if (mascotEyeState != 3) {
                drawSprite(30, mascotCenterX + 18 + (rightPupilOffsetX >> 13), (bobValue >> 13) + mascotCenterY - 18 + (rightPupilOffsetY >> 13), 3, 0);
                return;
            }
        } else if (pupilMode == 4) {
            if (mascotEyeState != 3) {
                drawSprite(1047, mascotCenterX - 18 + (leftPupilOffsetX >> 13), (bobValue >> 13) + mascotCenterY - 18 + (leftPupilOffsetY >> 13), 3, 0);
            }
            drawSprite(1047, mascotCenterX + 18 + (rightPupilOffsetX >> 13), (bobValue >> 13) + mascotCenterY - 18 + (rightPupilOffsetY >> 13), 3, 0);
        }
    }
    private static void drawScrollingIcons() {
        int backgroundY = screenHeight / 14;
        // 6042 is a 13-bit fraction of screenW, about 0.74 of the width.
        int backgroundX = 6042;
        int themeImage;
        switch (currentTheme) {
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
        if (landscape) {
            backgroundX = 8000;
            if (backgroundImage == 1258) {
                backgroundY += screenHeight >> 3;
            } else if (backgroundImage == 1282) {
                backgroundY += screenHeight >> 1;
            } else {
                backgroundY = screenHeight - getImageHeight(backgroundImage);
            }
            if (backgroundImage == 1318) {
                // This converts a pixel x into a 13-bit fraction of screenW, which the draw call
                // maps back. For example, screenW 480 in narrow layout gives (240+142)*8192/480 =
                // 6519, and that draws at x 381 after rounding.
                backgroundX = ((screenWidth - (screenWidth - 320 >> 1) + 142) << 13) / screenWidth;
            }
        } else if (backgroundImage == 1318) {
            backgroundX = (((screenWidth >> 1) + 142) << 13) / screenWidth;
            backgroundY = screenHeight - (screenWidth > screenHeight ? 322 : 386) - 111;
        } else if (backgroundImage != 1258) {
            backgroundY = screenHeight - (screenWidth > screenHeight ? 322 : 386) - getImageHeight(backgroundImage);
        }
        if (backgroundImage == 1306) {
            // tiled background
            int tileBottom = screenHeight;
            if (!landscape) {
                tileBottom = screenHeight - (screenWidth > screenHeight ? 322 : 386);
            }
            int tileX = 0;
            int tileY = 0;
            // Tiles step 333 by 83 pixels. Rows repeat until one starts at or below tileBottom,
            // which in narrow layout is the board top.
            while (true) {
                drawSprite(backgroundImage, tileX, tileY, 20, 0);
                tileX += 333;
                if (tileX >= screenWidth) {
                    tileX = 0;
                    tileY += 83;
                    if (tileY >= tileBottom) {
                        break;
                    }
                }
            }
        } else if (currentTheme != 5 && currentTheme != 2) {
            drawSprite(backgroundImage, backgroundX * screenWidth >> 13, backgroundY, 24, 0);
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
            int cloudScreenX = cloudX[index] * screenWidth >> 15;
            int cloudScreenY;
            if (landscape) {
                if (cloudImage[index] != 1284 && cloudImage[index] != 1272) {
                    // In wide layout cloudY 0..255 spans the whole height. For example, 128 on a
                    // 320-high screen is y 160.
                    cloudScreenY = cloudY[index] * screenHeight >> 8;
                } else {
                    // The large decor of themes 1 and 3 does not use cloudY. Its y is set half its
                    // image height above the bottom edge, or above the board top in narrow layout.
                    cloudScreenY = screenHeight - (getImageHeight(cloudImage[index]) >> 1);
                }
            } else if (cloudImage[index] != 1284 && cloudImage[index] != 1272) {
                // In narrow layout cloudY is read in 13-bit steps, so it adds at most about 3% of
                // the height below the quarter line.
                cloudScreenY = screenHeight / 4 + (cloudY[index] * screenHeight >> 13);
            } else {
                cloudScreenY = screenHeight - (screenWidth > screenHeight ? 322 : 386) - (getImageHeight(cloudImage[index]) >> 1);
            }
            drawSprite(cloudImage[index], cloudScreenX, cloudScreenY, 3, 0);
            // Clouds keep moving unless a message is open in the tutorial.
            if (!messageOpen || !tutorialMode) {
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
        if (currentTheme == 5 || currentTheme == 2) {
            drawSprite(backgroundImage, deferredX * screenWidth >> 13, deferredY, 24, 0);
        }
    }
    private static void drawCornerButtons() {
        int rightIcon = 47;
        if (player.turnDirection == 1) {
            rightIcon = 48;
        }
        // The board top is the screen height less 322 in landscape or 386 in portrait. The same
        // expression recurs throughout.
        int boardTop = screenHeight - (screenWidth > screenHeight ? 322 : 386);
        if (landscape) {
            // (screenW / 9 << 1) / 4 is about screenW / 18. For example, 480 gives 26, so the
            // button y is 3, clamped to 0 on narrower screens.
            rightButtonX = screenWidth - (screenWidth / 9 << 1) / 4;
            if ((rightButtonY = (screenWidth / 9 << 1) / 4 - 23) < 0) {
                rightButtonY = 0;
            }
        } else {
            rightButtonX = screenWidth - screenWidth / 9;
            rightButtonY = boardTop - screenWidth / 32;
        }
        drawSprite(rightIcon, rightButtonX, rightButtonY, 17, 0);
        int leftIcon = 44;
        if (player.leftButtonUsed) {
            leftIcon = 43;
        } else if (player.level > 0 && !tutorialMode) {
            leftIcon = 42;
        }
        // The hint icon replaces the default only when no moves remain, the mode is not 190 and
        // the board is not the half board (halfBoardMode), as for the hint tap in handlePointer.
        // The hint text is shown while progressFlags[5] is 0 and the game is not paused.
        if (leftIcon == 44 && player.hintDelay <= 0 && gameType != 190 && !halfBoardMode) {
            if (player.hintTapTimer > 0) {
                leftIcon = 46;
            } else {
                leftIcon = 45;
            }
            if (optionsRecord[5] == 0 && !messageOpen) {
                StringBuffer buffer = new StringBuffer();
                buffer.append(stringTable[211]);
                String hint = buffer.toString();
                showMessageFull(hint, 1235, true, false);
                hintShown = true;
            }
        }
        if (landscape) {
            leftButtonX = (screenWidth / 9 << 1) / 4;
            if ((leftButtonY = (screenWidth / 9 << 1) / 4 - 23) < 0) {
                leftButtonY = 0;
            }
        } else {
            leftButtonX = screenWidth / 9;
            leftButtonY = boardTop - screenWidth / 32;
        }
        drawSprite(leftIcon, leftButtonX, leftButtonY, 17, 0);
    }
    private static void drawProgressBar() {
        if (gameType == 193) {
            return;
        }
        // In narrow layout the panel takes the right half less one and a half margins of
        // screenW/29. In wide layout it starts at x 320.
        int panelWidth = screenWidth - (screenWidth >> 1) - screenWidth / 29 - (screenWidth / 29 >> 1);
        int panelOffset = 0;
        int panelLeft = screenWidth >> 1;
        if (landscape) {
            panelOffset = screenWidth / 29;
            panelWidth = screenWidth - 320 - screenWidth / 29 - (screenWidth / 29 >> 1);
            panelLeft = 320;
        }
        drawPanel(panelLeft + panelOffset, 20, panelWidth, 80, 1);
        fillGradient(panelLeft + panelOffset, 33, panelWidth - 3, 54, 12982784, 16089600, 16);
        int fontHeight = getFontHeight(7);
        player.scoreLabelX = panelLeft + screenWidth / 32 + panelOffset;
        player.scoreLabelY = 60;
        player.multiplierLabelX = panelLeft + screenWidth / 32 + panelOffset;
        // The label offset grows with the room left after nine half rows. For example, portrait
        // rows of 72 take 324 pixels, and on a 640-high screen (640-324) >> 6 adds 4, giving 64.
        player.multiplierLabelY = 60 + (screenHeight - (((screenWidth > screenHeight ? 58 : 70) + 2) * 9 >> 1) >> 6);
        int overflow;
        // If the bar would start at or above the font height, bar and label both shift down so
        // barY ends at fontHeight + 1. For example, fontHeight 64 gives overflow -4, then -5, and
        // barY becomes 65.
        if ((overflow = player.scoreLabelY - fontHeight) <= 0) {
            overflow--;
            player.scoreLabelY -= overflow;
            player.multiplierLabelY -= overflow;
        }
        int trackY = player.scoreLabelY - 6;
        screenGraphics.setColor(12189697);
        screenGraphics.fillRect(player.scoreLabelX, trackY, panelWidth - (screenWidth / 32 << 1), 6);
        int trackWidth = panelWidth - (screenWidth / 32 << 1) - 2;
        int percent;
        if (gameType == 184) {
            int previousThreshold = 0;
            // Level 40 always shows a full bar. Below it, levelThresholds is read at level and at
            // level - 1, so it needs entries for levels 0 to 39.
            if (player.thresholdIndex == 40) {
                percent = 100;
            } else {
                int nextThreshold = levelTable[player.thresholdIndex];
                if (player.thresholdIndex > 0) {
                    previousThreshold = levelTable[player.thresholdIndex - 1];
                }
                if (player.totalScore > nextThreshold) {
                    percent = 100;
                } else {
                    int range;
                    // Equal thresholds would divide by zero, so the range becomes 1 instead.
                    if ((range = nextThreshold - previousThreshold) == 0) {
                        range = 1;
                    }
                    if ((percent = (player.totalScore - previousThreshold) * 100 / range) > 100) {
                        percent = 100;
                    }
                }
            }
        } else if (player.totalScore > player.bestScore) {
            percent = 100;
        } else if (player.bestScore == 0) {
            percent = 100;
        } else if ((percent = player.totalScore * 100 / player.bestScore) > 100) {
            percent = 100;
        }
        // the bar fills up one percent per frame
        if (percent > barFill && !tutorialMode) {
            barFill++;
        }
        // For example, trackWidth 200 at 45 percent fills 90 pixels. The round knob is drawn at
        // the end of the fill.
        int fillWidth = trackWidth * barFill / 100;
        screenGraphics.setColor(16750848);
        screenGraphics.fillRect(player.scoreLabelX + 1, trackY + 1, fillWidth, 4);
        screenGraphics.setColor(16711679);
        screenGraphics.fillArc(player.scoreLabelX + 1 + fillWidth, trackY, 6, 6, 0, 360);
    }
    private static void drawLivesRow() {
        if (gameType == 193) {
            return;
        }
        int rowY = 110;
        int rowX = screenWidth >> 1;
        if (131 > screenHeight - (screenWidth > screenHeight ? 322 : 386)) {
            rowY = screenHeight - (screenWidth > screenHeight ? 322 : 386) - 21;
        }
        if (player.shownShots > player.shotsLeft) {
            player.livesSlide -= frameDelta << 9;
            if (player.livesSlide <= 0) {
                // 172032 is 21 << 13, one 21-pixel heart slot in 13-bit fixed point. At frameDelta
                // << 9 per frame, a full slide takes 336 units of frameDelta.
                player.livesSlide = 172032;
                player.shownShots--;
            }
        } else if (player.shownShots < player.shotsLeft) {
            player.livesSlide += frameDelta << 9;
            if (player.livesSlide >= 172032) {
                player.livesSlide = 172032;
                player.shownShots++;
            }
        }
        livesX = rowX;
        livesY = rowY;
        if (heartsBounceTimer > 0) {
            heartsBounceTimer -= frameDelta;
        }
        int slotOffset;
        if ((player.shownShots & 1) == 0) {
            slotOffset = 0;
        } else {
            slotOffset = -11;
        }
        // hearts alternate right and left of the centre
        for (int index = 0; index < player.shownShots; index++) {
            int baseX = (screenWidth >> 1) + slotOffset - 10;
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
            if (index != 0 || player.shownShots <= player.shotsLeft) {
                if (heartsBounceTimer > 0) {
                    // The bounce height scales with what is left of lifeLostTimer, so it fades as
                    // the timer runs down. index * 50 gives each heart its own phase, and the
                    // table index wraps at 512.
                    int heartY = livesY - (absValue(sineTable[(index * 50 + clockTime) % 512]) >> 13) * heartsBounceTimer * 5 / 1000;
                    if ((index & heartsBounceTimer >> 8) != 0) {
                        drawSprite(38, heartX, heartY, 20, 0);
                    } else if ((index & heartsBounceTimer >> 6) != 0 && (index & 1) == 0) {
                        drawSprite(39, heartX, heartY, 20, 0);
                    } else {
                        drawSprite(39, heartX, heartY, 20, 4);
                    }
                } else {
                    int heartY = livesY;
                    if (player.levelUpTimer > 0) {
                        heartY -= (absValue(sineTable[(index * 50 + clockTime) % 512]) >> 13) * player.levelUpTimer * 5 / 4000;
                    }
                    drawSprite(36, heartX, heartY, 20, 0);
                }
            }
            if (index < player.shownShots) {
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
        if (gameType == 193) {
            return;
        }
        int gridY = (screenHeight >> 1) + (screenHeight >> 2);
        int heartX = screenWidth - (screenWidth - 320 >> 1) - 73;
        int lifeLost = 0;
        int burstX = 0;
        int burstY = 0;
        if (player.shownShots > player.shotsLeft) {
            player.shownShots--;
            lifeLost = 1;
        } else if (player.shownShots < player.shotsLeft) {
            player.shownShots++;
        }
        livesX = heartX;
        livesY = gridY;
        if (heartsBounceTimer > 0) {
            heartsBounceTimer -= frameDelta;
        }
        for (int index = 0; index < 14; index++) {
            // The 14 slots fill from the end, so with 5 lives slots 9 to 13 are drawn.
            if (index >= 14 - player.shownShots) {
                if (heartsBounceTimer > 0) {
                    int heartY = livesY - (absValue(sineTable[(index * 50 + clockTime) % 512]) >> 13) * heartsBounceTimer * 5 / 1000;
                    if ((index & heartsBounceTimer >> 8) != 0) {
                        drawSprite(38, heartX, heartY, 20, 0);
                    } else if ((index & heartsBounceTimer >> 6) != 0 && (index & 1) == 0) {
                        drawSprite(39, heartX, heartY, 20, 0);
                    } else {
                        drawSprite(39, heartX, heartY, 20, 4);
                    }
                } else {
                    int heartY = livesY;
                    if (player.levelUpTimer > 0) {
                        heartY -= (absValue(sineTable[(index * 50 + clockTime) % 512]) >> 13) * player.levelUpTimer * 5 / 4000;
                    }
                    drawSprite(36, heartX, heartY, 20, 0);
                }
            }
            // The last empty slot, or slot 0 when all are full, becomes the burst origin. It is
            // stored as 13-bit fractions of screen width and height.
            if (index == 0 || index < 14 - player.shownShots) {
                burstX = (heartX + 10 << 13) / screenWidth;
                burstY = (livesY + 10 << 13) / screenHeight;
            }
            heartX += 21;
            // Wide layout wraps after slot 6 into a second row 21 pixels lower. livesY keeps that
            // lower value after the loop.
            if (landscape && index == 6) {
                heartX = screenWidth - (screenWidth - 320 >> 1) - 73;
                livesY += 21;
                if (index != 6 && index < 14 - player.shownShots) {
                    burstX = (heartX + 10 << 13) / screenWidth;
                    burstY = (livesY + 10 << 13) / screenHeight;
                }
            }
        }
        if (lifeLost == 1) {
            // Each of the 7 particles takes the first of the 500 slots whose life is over. When
            // all are alive, that particle is dropped.
            for (int burst = 0; burst < 7; burst++) {
                for (int slot = 0; slot < 500; slot++) {
                    if (particles[slot].life <= 0) {
                        initParticle(slot, 7, burstX, burstY);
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
        if (screenWidth > screenHeight) {
            switch (currentTheme) {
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
        switch (currentTheme) {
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
        if (screenWidth > screenHeight) {
            switch (currentTheme) {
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
        switch (currentTheme) {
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
        if (screenWidth > screenHeight) {
            switch (currentTheme) {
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
                    return 1266;
            }
        }
        switch (currentTheme) {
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
        if (screenWidth > screenHeight) {
            switch (currentTheme) {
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
        switch (currentTheme) {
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
        switch (currentTheme) {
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
        switch (currentTheme) {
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
        switch (currentTheme) {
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
        switch (currentTheme) {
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
        switch (currentTheme) {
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
        switch (currentTheme) {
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
        switch (currentTheme) {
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
        if (newThemeId == currentTheme) {
            return;
        }
        clearTheme();
        currentTheme = newThemeId;
        switch (newThemeId) {
            case 1:
                loadGroup(5);
                return;
            case 2:
                loadGroup(8);
                return;
            case 3:
                loadGroup(4);
                return;
            case 4:
                loadGroup(7);
                return;
            case 5:
                loadGroup(6);
                return;
            default:
                loadGroup(3);
                return;
        }
    }
    /**
     * -1 marks no theme. Every getter falls to its default for it, and setTheme sees it as
     * different from any real id.
     */
    private static void clearTheme() {
        if (currentTheme == -1) {
            return;
        }
        currentTheme = -1;
    }
    /**
     * The column pitch is scaled in 12-bit fixed point: 70 << 12 / 4569 gives 62 in portrait, and 58
     * gives 51 in landscape.
     */
    private static int getColumnWidth() {
        return ((screenWidth > screenHeight ? 58 : 70) << 12) / 4569;
    }
    /**
     * This is the cell size plus 2: 72 in portrait, 60 in landscape.
     */
    private static int getRowHeight() {
        return (screenWidth > screenHeight ? 58 : 70) + 2;
    }
    private static void initUnit(int index, byte column, byte row) {
        units[index].row = row;
        units[index].column = column;
        units[index].liftSpeed = -2048;
        // Shift binds looser than plus, so this is (8192 + column*512) << 10. For column 2 that is
        // 9216 << 10, a start height of 9216/8192 of the screen, so units fall in from above and
        // higher columns start higher.
        units[index].lift = 8192 + (column << 9) << 10;
        units[index].justExpired = false;
        units[index].linkCount = 0;
        units[index].launchTimer = 0;
        units[index].launchPause = 0;
        units[index].launchPending = false;
        units[index].linked = false;
        units[index].rotation = 0;
        units[index].marked = false;
        units[index].launchCount = 0;
        units[index].bounced = false;
        units[index].onHintPath = false;
        units[index].tutorialActive = false;
        units[index].scored = false;
        units[index].levelPiece = false;
        // Rows -2 and 3 get a fixed kind and return before the rotation and frame setup below.
        if (row == -2) {
            if ((column & 1) == 1) {
                units[index].pieceType = 8;
                units[index].launchTimer = player.shotInterval >> sourceDelayShift;
                // This toggles sourceDelayShift between 0 and 1, so alternate kind-8 units start
                // their countdown at total or total/2.
                sourceDelayShift = sourceDelayShift + 1 & 1;
                units[index].liftSpeed = 0;
                units[index].lift = 0;
            } else {
                units[index].pieceType = 6;
            }
            return;
        }
        if (row == 3) {
            if ((column & 1) == 1) {
                units[index].pieceType = 6;
            } else {
                units[index].pieceType = 7;
            }
            return;
        }
        // weighted pick of the unit kind
        int roll = GameScreen.nextRandom() & 1023;
        byte kind = 0;
        for (byte b = 0; b < 5; ++b) {
            if (roll < kindWeights[b]) {
                kind = b;
                break;
            }
            roll -= kindWeights[b];
        }
        units[index].pieceType = kind;
        units[index].rotation = GameScreen.nextRandom() % 6;
        int neighbour = cellLinks[index * 6];
        // A unit whose direction-0 link is kind 8 starts unrotated.
        if (neighbour != -1 && units[neighbour].pieceType == 8) {
            units[index].rotation = 0;
        }
        // Each kind owns 18 frames, three per rotation, so kind 2 at rotation 4 starts at 36 + 12
        // = 48. turnProgress 100 marks the turn animation as finished.
        units[index].baseFrame = units[index].pieceType * 6 * 3;
        units[index].baseFrame += units[index].rotation * 3;
        units[index].turnProgress = 100;
    }
    private static void drawBoardSprite(int sprite, int x, int y, int anchor, int frame) {
        if (screenWidth > screenHeight) {
            // Landscape sprites sit 78 ids after the portrait ones. Anchor 3 is always passed,
            // whatever anchor is given.
            GameScreen.drawSprite(sprite + 78, x, y, 3, frame);
        } else {
            GameScreen.drawSprite(sprite, x, y, 3, frame);
        }
    }
    private static void drawUnits() {
        if (player.boardHidden) {
            return;
        }
        for (int i = 0; i < units.length; ++i) {
            int x = units[i].column * GameScreen.getColumnWidth();
            int rowTop = (units[i].row + 1) * GameScreen.getRowHeight();
            // The cell is 60 in landscape and 72 in portrait; half of it centres the unit in its
            // row.
            int baseY = rowTop + ((screenWidth > screenHeight ? 58 : 70) + 2 >> 1);
            // Even columns are drawn half a cell lower, giving the staggered grid that getRow
            // undoes.
            if ((units[i].column & 1) == 0) {
                baseY += (screenWidth > screenHeight ? 58 : 70) + 2 >> 1;
            }
            int lift = units[i].lift >> 10;
            // lift is in 1/8192 of the screen height.
            int liftedY = baseY - lift * screenHeight / 8192;
            int drawX = x + (gridOriginX + wobbleX);
            int drawY = liftedY + (gridTop + wobbleY);
            // position in 8.13 fixed point of the screen size
            units[i].screenX = (drawX << 13) / screenWidth;
            units[i].screenY = (drawY << 13) / screenHeight;
            if (units[i].screenY < 0) {
                units[i].screenY = 0;
            }
            if (!((player.levelUpTimer <= 0 && player.introTimer <= 0 || units[i].pieceType >= 5) && (!halfBoardMode || units[i].column <= 0)
                    && (units[i].pieceType < 5 || player.showSources && units[i].pieceType == 8)
                    && (units[i].pieceType != 8 || drawY > (screenWidth > screenHeight ? 58 : 70) + 2 >> 1))) continue;
            // Adding 128 keeps the left side positive while column and row go down to -2, so % 7
            // stays in 0..6. Paired with flashTimer / 128, this sweeps the flash across the board
            // one diagonal at a time.
            if (player.flashTimer > 0 && player.flashTimer / 128 % 7 == (128 - (units[i].column + 2 + (units[i].row + 2))) % 7) {
                GameScreen.drawBoardSprite(1055, drawX, drawY, 3, 0);
            } else if (units[i].linked && (units[i].turnProgress == 100 && !player.cellsMoving || units[i].pieceType == 8)) {
                if (units[i].levelPiece) {
                    GameScreen.drawBoardSprite(1056, drawX, drawY, 3, 0);
                } else {
                    GameScreen.drawBoardSprite(1052, drawX, drawY, 3, 0);
                }
            } else if (i != tutorialCellA && i != tutorialCellB) {
                if (!tutorialMode && (gameType == 190 || halfBoardMode || player.hintsForced || player.hintTapTimer > 0) && player.hintDelay <= 0 && units[i].onHintPath
                        && !player.cellsMoving && player.level == 0) {
                    if (units[i].levelPiece) {
                        GameScreen.drawBoardSprite(1055, drawX, drawY, 3, 0);
                    } else {
                        GameScreen.drawBoardSprite(1054, drawX, drawY, 3, 0);
                    }
                } else if (units[i].levelPiece) {
                    GameScreen.drawBoardSprite(1055, drawX, drawY, 3, 0);
                } else {
                    GameScreen.drawBoardSprite(1051, drawX, drawY, 3, 0);
                }
            } else if (units[i].levelPiece) {
                GameScreen.drawBoardSprite(1055, drawX, drawY, 3, 0);
            } else {
                GameScreen.drawBoardSprite(1054, drawX, drawY, 3, 0);
            }
            int frame = units[i].baseFrame;
            int step = units[i].turnProgress * 3 / 100;
            if (units[i].pieceType == 8) {
                // The countdown in launchTimer is mapped onto six rotations of 1024 each. With launchTimer
                // at half of total, phase is 3072 + 3072 = 6144, giving angle 0 and turnProgress 0. The
                // 54 is the first frame of kind 3 (3*18). Drawing writes baseFrame and turnProgress here.
                int phase = (units[i].launchTimer * 6 << 10) / player.shotInterval;
                if (player.shotInterval <= 2000 || units[i].launchPause > 0) {
                    phase = 0;
                }
                phase += 3072;
                if (units[i].linked) {
                    phase = 3072;
                }
                int angle = (phase >> 10) % 6;
                units[i].turnProgress = (phase & 1023) / 11;
                units[i].baseFrame = 54;
                units[i].baseFrame += angle * 3;
                frame = units[i].baseFrame;
                step = units[i].turnProgress * 3 / 100;
            }
            // turnProgress 100 gives step 3, which belongs to the next rotation's frames, so a finished
            // turn shows the base frame instead.
            if (step == 3) {
                step = 0;
            }
            int index;
            if (units[i].turnReversed) {
                index = frame - step;
                // Playing backwards from rotation 0 would reach the previous kind's frames; adding
                // 18 wraps to rotation 5 of the same kind.
                if (index < units[i].pieceType * 6 * 3) {
                    index += 18;
                }
            } else {
                index = frame + step;
            }
            int entry = index << 1;
            // unitSpriteTable holds an id and frame pair for each frame index.
            int spriteId = unitSpriteTable[entry];
            int spriteFrame = unitSpriteTable[entry + 1];
            if (units[i].linked && units[i].turnProgress == 100 && !player.cellsMoving) {
                spriteId += 31;
            }
            if (spriteId == -1) continue;
            if (tutorialMode && (!units[i].tutorialActive || player.boardChanged || player.velX > 0)) {
                GameScreen.drawBoardSprite(1053, drawX, drawY, 3, 0);
                continue;
            }
            GameScreen.drawBoardSprite(spriteId, drawX, drawY, 3, spriteFrame);
        }
    }
    private static void updateUnit(int index) {
        if (player.flagC && player.kind > 5 || gameOverShown) {
            return;
        }
        if (units[index].lift != 0 || units[index].liftSpeed != 0) {
            player.cellsMoving = true;
        }
        // Falling and bouncing run only while player.x and player.y are both at most zero.
        if (player.levelUpTimer <= 0 && player.introTimer <= 0) {
            units[index].lift += units[index].liftSpeed * frameDelta;
            if (units[index].lift <= 0) {
                units[index].lift = 0;
                // Landing reverses the velocity at a third of its size, so -6000 becomes 2000. A
                // bounce above 1024 raises bounced, and a frame longer than 150 ends the bounce
                // at once.
                units[index].liftSpeed = -units[index].liftSpeed / 3;
                if (GameScreen.absValue(units[index].liftSpeed) > 1024) {
                    if (frameDelta > 150) {
                        units[index].liftSpeed = 0;
                    }
                    units[index].bounced = true;
                    if (wobblePhase >= 512) {
                        wobblePhase = 0;
                    }
                }
            }
            if (units[index].liftSpeed != 0) {
                int gravity = 40 * frameDelta;
                units[index].liftSpeed -= gravity;
                // velX is held at 300 while any unit moves, and the attack pass below waits for
                // velX <= 0.
                player.velX = 300;
                // Motion stops only at ground level and once the speed is within one frame of
                // gravity.
                if (GameScreen.absValue(units[index].liftSpeed) <= gravity && units[index].lift == 0) {
                    units[index].liftSpeed = 0;
                }
            }
            if (units[index].liftSpeed == 0) {
                units[index].lift = 0;
            }
        }
        // Open sides are rebuilt every tick from kind and rotation. Kinds 5, 6 and any kind past 8
        // keep none, so nothing links into them.
        for (int dir = 0; dir < 6; ++dir) {
            openSides[index * 6 + dir] = 0;
        }
        // mark the open sides of the unit
        switch (units[index].pieceType) {
            case 0: {
                openSides[index * 6 + units[index].rotation] = 1;
                openSides[index * 6 + GameScreen.wrapIndex(units[index].rotation + 3)] = 1;
                break;
            }
            case 1: {
                openSides[index * 6 + units[index].rotation] = 1;
                openSides[index * 6 + GameScreen.wrapIndex(units[index].rotation + 2)] = 1;
                openSides[index * 6 + GameScreen.wrapIndex(units[index].rotation + 3)] = 1;
                openSides[index * 6 + GameScreen.wrapIndex(units[index].rotation + 5)] = 1;
                break;
            }
            case 2: {
                openSides[index * 6 + units[index].rotation] = 1;
                openSides[index * 6 + GameScreen.wrapIndex(units[index].rotation + 2)] = 1;
                break;
            }
            case 3: {
                openSides[index * 6 + units[index].rotation] = 1;
                break;
            }
            case 4: {
                openSides[index * 6 + units[index].rotation] = 1;
                openSides[index * 6 + GameScreen.wrapIndex(units[index].rotation + 2)] = 1;
                openSides[index * 6 + GameScreen.wrapIndex(units[index].rotation + 4)] = 1;
                break;
            }
            case 7: {
                openSides[index * 6 + units[index].rotation] = 1;
                break;
            }
            case 8: {
                if (!messageOpen && player.levelUpTimer <= 0 && player.introTimer <= 0) {
                    openSides[index * 6 + GameScreen.wrapIndex(units[index].rotation + 3)] = 1;
                    if (roundPhase == 7 && !tutorialMode) {
                        if (units[index].launchPause <= 0) {
                            units[index].launchTimer -= frameDelta;
                            if (units[index].launchTimer <= 0) {
                                units[index].launchTimer = player.shotInterval;
                                // launchPending is the spawn trigger read below. justExpired is cleared on
                                // every tick that doesn't expire.
                                if (!units[index].justExpired) {
                                    units[index].launchPending = true;
                                    units[index].justExpired = true;
                                }
                                // This is the cooldown after each expiry; with lastDropSpeed
                                // 1048576 it is (4096 - 1024) / 6 = 512.
                                units[index].launchPause = (4096 - (lastDropSpeed >> 10)) / 6;
                                break;
                            }
                            units[index].justExpired = false;
                            break;
                        }
                        units[index].launchPause -= frameDelta;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        if (units[index].bounced) {
            units[index].bounced = false;
            if (player.bannerText == 203) {
                player.bannerText = 0;
            }
        }
        // Attacks run only in mode 7, once the board has settled.
        if (roundPhase == 7 && player.velX <= 0 && !player.boardChanged) {
            if (units[index].pieceType == 7) {
                units[index].linkCount += GameScreen.traceConnection(index, 0);
                int link = cellLinks[index * 6];
                if (units[index].linkCount > 0 && units[link].scored && (GameScreen.nextRandom() & 3) == 0) {
                    GameScreen.spawnTileParticles(index, 9);
                }
            }
            if (units[index].pieceType == 3) {
                if (GameScreen.isSideOpen(index, 0)) {
                    units[index].linkCount += GameScreen.traceConnection(index, 0);
                }
                if (GameScreen.isSideOpen(index, 1)) {
                    units[index].linkCount += GameScreen.traceConnection(index, 1);
                }
                if (GameScreen.isSideOpen(index, 5)) {
                    units[index].linkCount += GameScreen.traceConnection(index, 5);
                }
            }
            if (player.justSettled && player.chainMade) {
                ++player.chainsThisTurn;
                if (player.levelUpTimer <= 0) {
                    player.chainTimer = 3000;
                    player.bannerText = 204;
                    player.bannerX = 8192;
                }
                GameScreen.vibrate(100);
                player.justSettled = false;
                GameScreen.setMascotEyes(4);
                GameScreen.setMascotMouth(2);
            }
            if (!halfBoardMode || units[index].column < 0) {
                if (units[index].pieceType == 8 && units[index].launchPending) {
                    units[index].launchPending = false;
                    GameScreen.launchBall(index, 3, false, index);
                }
                if (units[index].pieceType == 3 && units[index].launchPending) {
                    if (units[index].rotation == 2) {
                        units[index].launchPending = false;
                        GameScreen.launchBall(index, 2, false, index);
                    }
                    if (units[index].rotation == 3) {
                        units[index].launchPending = false;
                        GameScreen.launchBall(index, 3, false, index);
                    }
                    if (units[index].rotation == 4) {
                        units[index].launchPending = false;
                        GameScreen.launchBall(index, 4, false, index);
                    }
                }
            }
        }
        GameScreen.removeOverrunBalls(index, false);
        if (units[index].turnProgress < 100) {
            units[index].turnProgress += frameDelta;
            if (units[index].turnProgress >= 100) {
                units[index].turnProgress = 100;
                // The resting frame is rebuilt from the new rotation once the turn animation reaches
                // 100.
                units[index].baseFrame = units[index].pieceType * 6 * 3;
                units[index].baseFrame += units[index].rotation * 3;
            }
        } else {
            units[index].turnProgress = 100;
        }
    }
    private static void removeOverrunBalls(int index, boolean force) {
        // Locked units past index 4 don't clear bonds.
        if (index > 4 && units[index].linked) {
            return;
        }
        for (int i = 0; i < 50; ++i) {
            if (!bonds[i].active) continue;
            boolean hit = false;
            // A bond is cleared when the unit comes within half a cell of it, measured in 1/8192
            // of the screen height. This happens only if an end unit is kind 9, unless force is
            // set.
            if ((units[bonds[i].target].pieceType == 9 || units[bonds[i].source].pieceType == 9 || force)
                    && GameScreen.distance(units[index].screenX - bonds[i].x << 16, units[index].screenY - bonds[i].y << 16) >> 16
                    < ((screenWidth > screenHeight ? 58 : 70) + 2 >> 1 << 13) / screenHeight) {
                hit = true;
            }
            if (!hit) continue;
            GameScreen.spawnBallParticles(i, 2);
            bonds[i].active = false;
            if (!bonds[i].playerOwned) continue;
            GameScreen.addShot();
        }
    }
    /**
     * Board edges close sides: column -2 has no 4 or 5, and column 2 has no 1 or 2. With
     * halfBoardMode, only columns up to 0 link, and column 0 has no 1 or 2.
     */
    private static boolean isSideOpen(int index, int dir) {
        if (units[index].column > 0 && halfBoardMode) {
            return false;
        }
        if (units[index].column == 0 && halfBoardMode && (dir == 1 || dir == 2)) {
            return false;
        }
        if (units[index].column == -2 && (dir == 5 || dir == 4)) {
            return false;
        }
        if (units[index].column == 2 && (dir == 2 || dir == 1)) {
            return false;
        }
        if (openSides[index * 6 + dir] != 0) {
            return true;
        }
        return false;
    }
    private static int turnPieceAt(int x, int y, int rotation) {
        player.justSettled = false;
        player.chainsThisTurn = 0;
        int cell = x + y * columns;
        // Only cells 0..29 exist. In tutorialMode mode only the two drop cells accept a move, and
        // locked cells (linked) never do.
        if (cell >= 0 && cell < 30) {
            if (tutorialMode && cell != -1 && cell != tutorialCellA && cell != tutorialCellB) {
                return -1;
            }
            if (units[cell].linked) {
                return -1;
            }
            if (!units[cell].linked) {
                // Units in rows -2 and 3 never turn.
                if (units[cell].row != -2 && units[cell].row != 3 && !units[cell].linked) {
                    // This is taken before rotation changes, so the turn animation starts from the
                    // old rotation's frames.
                    units[cell].baseFrame = units[cell].pieceType * 6 * 3;
                    units[cell].baseFrame += units[cell].rotation * 3;
                    units[cell].turnProgress = 0;
                    units[cell].rotation -= rotation;
                    // wrapIndex folds only one turn, so rotation must stay within -6..6 for rotation
                    // to land in 0..5.
                    units[cell].rotation = GameScreen.wrapIndex(units[cell].rotation);
                    if (rotation == 1) {
                        units[cell].turnReversed = true;
                    } else {
                        units[cell].turnReversed = false;
                    }
                }
            }
            if (units[cell].pieceType < 5) {
                // These are stored relative to the centre, two columns and two rows in.
                gridColumn = x - 2;
                gridRow = y - 2;
            }
            GameScreen.removeOverrunBalls(cell, true);
            return cell;
        }
        return -1;
    }
    private static int getColumn() {
        int width = (GameScreen.getColumnWidth() << 13) / screenWidth;
        int offset = (gridOriginX << 13) / screenWidth;
        int relative = pointerScaledX - offset;
        int centered = relative + (width >> 1);
        // shifted by two columns so that values left of the field stay positive
        int shifted = centered + (width << 1);
        if (shifted < 0) {
            return -1;
        }
        // The quotient 0..4 counts from two columns left of gridOriginX, so a point at gridOriginX
        // itself gives 2.5 widths and column 2.
        int column = shifted / width;
        if (column > 4) {
            return -1;
        }
        return column;
    }
    private static int getRow(int column) {
        int height = ((screenWidth > screenHeight ? 58 : 70) + 2 << 13) / screenHeight;
        int offset = (gridTop << 13) / screenHeight;
        int relative = pointerScaledY - offset;
        // Even columns sit half a cell lower, matching the offset in drawUnits.
        if ((column & 1) == 0) {
            relative -= height >> 1;
        }
        // Adding one row makes truncation act as floor, so points up to one row above gridTop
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
    private static int turnPieceUnderPointer(int rotation) {
        int column;
        if ((column = GameScreen.getColumn()) == -1) {
            return -1;
        }
        int row = GameScreen.getRow(column);
        if (row == -1) {
            return -1;
        }
        return GameScreen.turnPieceAt(column, row, rotation);
    }
    private static int traceConnection(int from, int dir) {
        int target = cellLinks[from * 6 + dir];
        if (target == -1) {
            return 0;
        }
        if (units[target].column > 0 && halfBoardMode) {
            return 0;
        }
        if (tutorialMode && target > 4 && target < 25 && !units[target].tutorialActive) {
            return 0;
        }
        // A link counts only if the target opens back toward the source, on the opposite side dir
        // + 3.
        if (GameScreen.isSideOpen(target, GameScreen.wrapIndex(dir + 3))) {
            if (GameScreen.isSideOpen(target, 0)) {
                GameScreen.traceConnection(target, 0);
            }
            if (GameScreen.isSideOpen(target, 1)) {
                GameScreen.traceConnection(target, 1);
            }
            if (GameScreen.isSideOpen(target, 5)) {
                GameScreen.traceConnection(target, 5);
            }
            // No visited set is kept, so a target reached along several paths has linkCount raised
            // each time.
            ++units[target].linkCount;
            if (units[target].pieceType == 8 || units[target].pieceType == 3 || units[target].linked) {
                if (!tutorialMode || tutorialCellA == -1 && tutorialCellB == -1) {
                    if (!units[target].linked && !units[target].marked) {
                        GameScreen.launchBall(target, GameScreen.wrapIndex(dir + 3), true, target);
                        units[target].marked = true;
                        ++units[target].launchCount;
                    } else if ((units[target].pieceType == 8 || units[target].pieceType == 3) && units[target].launchCount < units[target].linkCount) {
                        GameScreen.launchBall(target, GameScreen.wrapIndex(dir + 3), true, target);
                        ++units[target].launchCount;
                    }
                }
                if (tutorialMode) {
                    // In tutorialMode mode, a link touching a drop cell ends that drop cell.
                    if (target == tutorialCellA || from == tutorialCellA) {
                        tutorialCellA = -1;
                    }
                    if (target == tutorialCellB || from == tutorialCellB) {
                        tutorialCellB = -1;
                    }
                }
                // Scoring, particles and the popup happen only the first time a target locks.
                if (!units[target].scored) {
                    GameScreen.spawnTileParticles(target, 8);
                    units[target].scored = true;
                    ++player.pendingPoints;
                    GameScreen.spawnPopup(units[target].screenX, units[target].screenY, 1);
                }
                units[target].linked = true;
                units[from].linked = true;
                player.chainMade = true;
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
    /**
     * Moves a ball towards its target.
     *
     * @return true when the ball has reached its target
     */
    private static boolean moveBall(int ball, int elapsed) {
        int speed;
        if (tutorialMode) {
            speed = elapsed * 512 * 3;
        } else {
            int baseSpeed;
            switch (gameType) {
                case 184:
                    {
                        // Speed grows with level and hits and is capped at 4096 below. (level - 1)
                        // / 5 shortens the shot interval by 100 once every five levels, and each
                        // hit takes off 40 more. For example, level 11 with 5 hits gives 10000 -
                        // 200 - 200 = 9600. The interval never falls below 1000.
                        baseSpeed = 512 + 6 * (player.kind - 1) + player.levelSpecialDrops * 10;
                        player.shotInterval = 10000 - 100 * ((player.kind - 1) / 5);
                        player.shotInterval -= player.levelSpecialDrops * 40;
                        if (player.shotInterval < 1000) {
                            player.shotInterval = 1000;
                        }
                        break;
                    }
                case 189:
                case 190:
                    baseSpeed = 512 + 10 * player.clearedPieces;
                    break;
                case 191:
                    baseSpeed = 768 + 15 * player.clearedPieces;
                    break;
                case 192:
                    baseSpeed = 1024 + 20 * player.clearedPieces;
                    break;
                case 193:
                    baseSpeed = 1024;
                    break;
                default:
                    baseSpeed = 512;
                    break;
            }
            if (baseSpeed > 4096) {
                baseSpeed = 4096;
            }
            speed = baseSpeed * elapsed;
        }
        // ballSpeed keeps the mode speed, set before the fixed arc speed below overrides it.
        lastDropSpeed = speed;
        if (bonds[ball].arcing) {
            speed = elapsed * 4608;
        }
        // In the wide layout, a ball heading for a type 7 tile falls to the bottom edge of the
        // screen (8192).
        if (landscape && units[bonds[ball].target].pieceType == 7) {
            bonds[ball].targetY = 8192;
        }
        int dx = bonds[ball].targetX - bonds[ball].x;
        int dy = bonds[ball].targetY - bonds[ball].y;
        int dist;
        // The shift by 16 gives vectorLength extra precision, so dx and dy must stay within ±32767
        // to fit in an int. A zero length is raised to 1 because dist is used as a divisor below.
        if ((dist = distance(dx << 16, dy << 16) >> 16) == 0) {
            dist = 1;
        }
        // half a cell, in board units
        int nearDistance = (((screenWidth > screenHeight ? 58 : 70) + 2 >> 1) << 13) / screenWidth;
        // A ball whose target is above it and more than half a cell away jumps straight onto the
        // target. Its speed and distance for this step become zero.
        if (dy < 0 && dist > nearDistance) {
            bonds[ball].x = bonds[ball].targetX;
            bonds[ball].y = bonds[ball].targetY;
            speed = 0;
            dist = 0;
        }
        if (dist < nearDistance) {
            bonds[ball].nearTarget = true;
        } else {
            bonds[ball].nearTarget = false;
        }
        int multiplier;
        if (bonds[ball].playerOwned) {
            multiplier = 2;
        } else {
            multiplier = 1;
        }
        int step;
        if (player.fastSpecialShots && bonds[ball].playerOwned) {
            // A special ball moves twice as fast, and eight times as fast while speedBoost is on.
            step = speed * multiplier << 2;
        } else {
            step = speed * multiplier;
        }
        bonds[ball].distance += step;
        // Step is scaled by 1024, so step >> 10 is the move in board units. Dividing by dist turns
        // dx and dy into that length along the direction. For example, baseSpeed 512 with a 20 ms
        // frame gives 10240, which is 10 units.
        int stepX = dx * step >> 10;
        int stepY = dy * step >> 10;
        if (dist != 0) {
            stepX /= dist;
            stepY /= dist;
        }
        int stepLength = step >> 10;
        if (bonds[ball].arcing && bonds[ball].arcTime < 400) {
            bonds[ball].arcTime += elapsed;
            // rise for the first half of the arc, fall for the second
            if (bonds[ball].arcTime < 400) {
                stepY = -(stepLength * (200 - bonds[ball].arcTime)) / 200;
            } else {
                stepY = stepLength * (bonds[ball].arcTime - 200) / 200;
            }
            // The arc doubles the sideways speed.
            stepX = stepX * 100 / 50;
        }
        bonds[ball].x += stepX;
        bonds[ball].y += stepY;
        // A downward step longer than a quarter cell also counts as near the target.
        if (stepY > nearDistance >> 1) {
            bonds[ball].nearTarget = true;
        }
        // When an arcing ball lands, it is given a new target at the centre of its target cell. It
        // returns false, so it goes on to move there before it counts as arrived.
        if (dist <= stepLength) {
            if (bonds[ball].arcing) {
                bonds[ball].arcing = false;
                int cellY = (units[bonds[ball].target].row + 1) * ((screenWidth > screenHeight ? 58 : 70) + 2) + ((screenWidth > screenHeight ? 58 : 70) + 2 >> 1);
                // Even columns sit half a cell lower than odd ones. The same offset is applied
                // wherever a cell centre is computed.
                if ((units[bonds[ball].target].column & 1) == 0) {
                    cellY += (screenWidth > screenHeight ? 58 : 70) + 2 >> 1;
                }
                int targetY = ((cellY + (gridTop + wobbleY)) << 13) / screenHeight;
                bonds[ball].targetY = targetY;
                return false;
            }
            return true;
        }
        return false;
    }
    /** Launches a ball from a tile in the given direction. */
    private static void launchBall(int tile, int direction, boolean special, int kind) {
        // Special balls ignore the shot count. Ordinary balls need at least one shot and a
        // non-zero shot interval.
        if (player.shotsLeft > 0 && player.shotInterval != 0 || special) {
            if (player.launchesBlocked) {
                return;
            }
            if (units[tile].cooldown > 0 && !special) {
                return;
            }
            int startX = units[tile].screenX;
            int startY = units[tile].screenY;
            // At most 50 balls fly at once. If no slot is free, nothing is launched.
            for (int slot = 0; slot < 50; slot++) {
                if (!bonds[slot].active) {
                    bonds[slot].source = tile;
                    bonds[slot].target = cellLinks[tile * 6 + direction];
                    if (bonds[slot].target == -1) {
                        spawnBallParticles(slot, 2);
                        bonds[slot].active = false;
                        if (bonds[slot].playerOwned) {
                            addShot();
                        }
                        return;
                    }
                    bonds[slot].active = true;
                    bonds[slot].x = startX;
                    bonds[slot].y = startY;
                    bonds[slot].highlighted = false;
                    bonds[slot].arcing = false;
                    bonds[slot].arcTime = 0;
                    bonds[slot].direction = direction;
                    int cellX = units[bonds[slot].target].column * getColumnWidth();
                    int cellY = (units[bonds[slot].target].row + 1) * getRowHeight();
                    // An ordinary shot from a type 8 tile aims half a cell higher than the cell
                    // centre.
                    if (gameType != 193 && !special && !landscape && player.shotsLeft > 0 && units[tile].pieceType == 8) {
                        cellY -= (screenWidth > screenHeight ? 58 : 70) + 2 >> 1;
                    }
                    int centerY = cellY + ((screenWidth > screenHeight ? 58 : 70) + 2 >> 1);
                    if ((units[bonds[slot].target].column & 1) == 0) {
                        centerY += (screenWidth > screenHeight ? 58 : 70) + 2 >> 1;
                    }
                    int pixelX = cellX + (gridOriginX + wobbleX);
                    int pixelY = centerY + (gridTop + wobbleY);
                    int targetX = (pixelX << 13) / screenWidth;
                    int targetY = (pixelY << 13) / screenHeight;
                    bonds[slot].targetX = targetX;
                    bonds[slot].targetY = targetY;
                    bonds[slot].playerOwned = special;
                    bonds[slot].originCell = kind;
                    bonds[slot].source = kind;
                    bonds[slot].moving = true;
                    if (units[tile].pieceType == 8 || units[tile].pieceType == 3) {
                        if (special) {
                            player.multiplier++;
                            if (player.multiplier > player.maxCombo) {
                                player.maxCombo = player.multiplier;
                            }
                            if (!tutorialMode) {
                                player.specialDrops++;
                                player.levelSpecialDrops++;
                                if (player.multiplier > 1) {
                                    scoreLabelBlinkTimer = 1250;
                                }
                            }
                            int variant = nextRandom() & 1;
                            vibrate(1);
                            switch (variant) {
                                case 0:
                                    playSound(2);
                                    break;
                                default:
                                    playSound(3);
                                    playSound(1);
                                    break;
                            }
                            player.bonusDrops++;
                            // After a special shot from a type 8 tile, that tile's timer restarts.
                            // The other tile of the pair 1 and 3 gets half the shot interval, so
                            // the two alternate.
                            if (units[tile].pieceType == 8) {
                                units[tile].launchTimer = 0;
                                if (tile == 1) {
                                    units[3].launchTimer = player.shotInterval >> 1;
                                } else {
                                    units[1].launchTimer = player.shotInterval >> 1;
                                }
                                units[1].turnProgress = 0;
                                units[3].turnProgress = 0;
                            }
                        }
                        if (gameType != 193 && player.shotsLeft > 0 && !special) {
                            player.shotsLeft--;
                            // For frames shorter than 150 ms, an ordinary shot starts from the
                            // horizontal middle of the screen at launcherY instead of the tile.
                            // From a type 8 tile it then flies in an arc.
                            if (!landscape && frameDelta < 150) {
                                bonds[slot].x = (screenWidth >> 1 << 13) / screenWidth;
                                bonds[slot].y = (gridBottom << 13) / screenHeight;
                                if (units[tile].pieceType == 8) {
                                    bonds[slot].arcing = true;
                                    bonds[slot].arcTime = 0;
                                }
                            }
                        }
                    }
                    spawnBallParticles(slot, 7);
                    return;
                }
            }
            return;
        }
    }
    /** Gives back one shot, up to 14. */
    private static void addShot() {
        player.shotsLeft++;
        // Shots never exceed 14.
        if (player.shotsLeft > 14) {
            player.shotsLeft = 14;
        }
    }
    /** Checks whether a ball on a tile may move on in the given direction. */
    private static boolean canMove(int ball, int tile, int direction, int mode) {
        int next = cellLinks[tile * 6 + direction];
        if (units[tile].column == 0 && halfBoardMode && (direction == 1 || direction == 2)) {
            return false;
        }
        if (next == -1) {
            return false;
        }
        // An ordinary ball only needs an open exit. A special ball also needs a targetable
        // neighbour that has room left (capacity minus arrivals), unless mode is 1.
        if (isSideOpen(tile, direction) && (!bonds[ball].playerOwned || units[next].linked && (mode == 1 || units[next].linkCount - units[next].arrivalCount > 0))) {
            return true;
        }
        return false;
    }
    /** Sends a ball on to the neighbour of a tile in the given direction. */
    private static boolean moveToNeighbor(int ball, int tile, int direction) {
        boolean moved = false;
        int next = cellLinks[tile * 6 + direction];
        // The source must be taken from the old target before the target is replaced.
        bonds[ball].source = bonds[ball].target;
        bonds[ball].target = next;
        // With no neighbour, the target stays -1 and false is returned, so the caller must not
        // index tiles with it.
        if (bonds[ball].target != -1) {
            bonds[ball].direction = direction;
            int cellX = units[bonds[ball].target].column * getColumnWidth();
            int cellY = (units[bonds[ball].target].row + 1) * getRowHeight();
            int centerY = cellY + ((screenWidth > screenHeight ? 58 : 70) + 2 >> 1);
            if ((units[bonds[ball].target].column & 1) == 0) {
                centerY += (screenWidth > screenHeight ? 58 : 70) + 2 >> 1;
            }
            int pixelX = cellX + (gridOriginX + wobbleX);
            int pixelY = centerY + (gridTop + wobbleY);
            int targetX = (pixelX << 13) / screenWidth;
            int targetY = (pixelY << 13) / screenHeight;
            bonds[ball].targetX = targetX;
            bonds[ball].targetY = targetY;
            moved = true;
            if (bonds[ball].playerOwned) {
                // This counts against the capacity checked in canMove.
                units[bonds[ball].target].arrivalCount++;
            }
            if (tutorialMode) {
                if (tutorialStage == 6 && tile == 12) {
                    runTutorialStep();
                }
                if (tutorialStage == 12 && tile == 11) {
                    runTutorialStep();
                }
                if (tutorialStage == 17 && tile == 15) {
                    runTutorialStep();
                }
                if (tutorialStage == 27 && tile == 18) {
                    runTutorialStep();
                }
            }
        }
        return moved;
    }
    /** Draws all active balls. */
    private static void drawBalls() {
        for (int ball = 0; ball < bonds.length; ball++) {
            if (bonds[ball].active && !player.boardHidden) {
                int boardPosX = bonds[ball].x;
                int boardPosY = bonds[ball].y;
                int x = boardPosX * screenWidth >> 13;
                int y = boardPosY * screenHeight >> 13;
                if (bonds[ball].direction == 4) {
                    if (bonds[ball].playerOwned) {
                        // Directions 4 and 2 use frames 37, 39 and 41, each with its own last
                        // argument. All other directions use 36, 38 and 40. Special beats
                        // highlighted.
                        drawSprite(41, x, y, 3, 4);
                    } else if (bonds[ball].highlighted) {
                        drawSprite(39, x, y, 3, 4);
                    } else {
                        drawSprite(37, x, y, 3, 4);
                    }
                } else if (bonds[ball].direction == 2) {
                    if (bonds[ball].playerOwned) {
                        drawSprite(41, x, y, 3, 0);
                    } else if (bonds[ball].highlighted) {
                        drawSprite(39, x, y, 3, 0);
                    } else {
                        drawSprite(37, x, y, 3, 0);
                    }
                } else if (bonds[ball].playerOwned) {
                    drawSprite(40, x, y, 3, 0);
                } else if (bonds[ball].highlighted) {
                    drawSprite(38, x, y, 3, 0);
                } else {
                    drawSprite(36, x, y, 3, 0);
                }
            }
        }
    }
    /** Moves one particle by the time of the current frame. */
    private static void updateParticle(int index) {
        // Particles stand still once the round is over (gameOverShown), or, with flagC set and kind
        // above 5, once health has drained below 0. Once every level is cleared (allLevelsCleared),
        // they always move.
        if (!allLevelsCleared && (player.flagC && player.kind > 5 && player.health < 0 || gameOverShown)) {
            return;
        }
        // The net drag factor is 61 * frameTime / (62 * frameTime), about 61/62 for each update
        // whatever the frame length. frameTime only guards against a zero divisor.
        int drag = 61 * frameDelta;
        // Y grows downwards, so subtracting this negative value pulls a particle down, and adding
        // it pushes the particle up.
        int gravity = -1024 * frameDelta;
        int dragDivisor;
        if ((dragDivisor = 62 * frameDelta) == 0) {
            dragDivisor = 1;
        }
        if (particles[index].life > 0) {
            particles[index].life -= frameDelta;
            // A particle with zero velocity only ages, and its type-specific update is skipped.
            if (particles[index].velocityX != 0 || particles[index].velocityY != 0) {
                // Velocity is kept in board units shifted left by 13 per 16 ms. A particle started
                // with speed 32 moves at most 32 board units in a 16 ms frame.
                particles[index].posX += particles[index].velocityX * frameDelta / 16 >> 13;
                particles[index].posY += particles[index].velocityY * frameDelta / 16 >> 13;
                switch (particles[index].type) {
                    case 1:
                        particles[index].posY += -6 * frameDelta / 16;
                        return;
                    case 2:
                        particles[index].velocityY -= gravity << 1;
                        particles[index].velocityX *= drag;
                        particles[index].velocityY *= drag;
                        particles[index].velocityX /= dragDivisor;
                        particles[index].velocityY /= dragDivisor;
                        return;
                    case 3:
                        return;
                    case 4:
                    case 12:
                        particles[index].velocityX *= drag;
                        particles[index].velocityY *= drag;
                        particles[index].velocityX /= dragDivisor;
                        particles[index].velocityY /= dragDivisor;
                        return;
                    case 7:
                        particles[index].posY += -7 * frameDelta / 16;
                        return;
                    case 9:
                        particles[index].velocityY += gravity >> 1;
                        particles[index].velocityX *= drag;
                        particles[index].velocityY *= drag;
                        particles[index].velocityX /= dragDivisor;
                        particles[index].velocityY /= dragDivisor;
                        return;
                    case 10:
                        particles[index].velocityY -= gravity >> 1;
                        // When the rocket's life runs out it bursts into one type 12 flash and up
                        // to 30 type 11 sparks. With no power-up timer running and the level not
                        // cleared, it gives 2 sparks per multiplier step, so a multiplier of 0
                        // gives none.
                        if (particles[index].life <= 0) {
                            // burst: one flash and a number of sparks
                            for (int other = 0; other < 500; other++) {
                                // The rocket's own slot is skipped because its life has already
                                // dropped to zero or below. Setting other to 500 ends the search
                                // after the first free slot. A full pool yields fewer particles.
                                if (index != other && particles[other].life <= 0) {
                                    initParticle(other, 12, particles[index].posX, particles[index].posY);
                                    other = 500;
                                }
                            }
                            int sparkCount;
                            if (player.noMoveTimer <= 0 && player.levelUpTimer <= 0 && player.bonusTimer <= 0 && player.multiplierTimer <= 0 && !allLevelsCleared) {
                                if ((sparkCount = player.multiplier << 1) > 30) {
                                    sparkCount = 30;
                                }
                            } else {
                                sparkCount = 30;
                            }
                            for (int spark = 0; spark < sparkCount; spark++) {
                                for (int other = 0; other < 500; other++) {
                                    if (index != other && particles[other].life <= 0) {
                                        initParticle(other, 11, particles[index].posX, particles[index].posY);
                                        other = 500;
                                    }
                                }
                            }
                            return;
                        }
                        // While flying, each update leaves two type 2 trail particles. Their life
                        // is 400 + 30 per multiplier step, capped at 1000, so a multiplier of 10
                        // gives 700. It is a full 1000 while a power-up timer runs.
                        for (int trail = 0; trail < 2; trail++) {
                            for (int other = 0; other < 500; other++) {
                                if (index != other && particles[other].life <= 0) {
                                    initParticle(other, 2, particles[index].posX, particles[index].posY);
                                    int life;
                                    if (player.noMoveTimer <= 0 && player.levelUpTimer <= 0 && player.bonusTimer <= 0 && player.multiplierTimer <= 0) {
                                        if ((life = 400 + player.multiplier * 30) > 1000) {
                                            life = 1000;
                                        }
                                    } else {
                                        life = 1000;
                                    }
                                    particles[other].life = life;
                                    other = 500;
                                }
                            }
                        }
                        return;
                    case 11:
                        {
                            int sparkDrag = 58 * frameDelta;
                            particles[index].velocityY -= gravity >> 1;
                            particles[index].velocityX *= sparkDrag;
                            particles[index].velocityY *= sparkDrag;
                            particles[index].velocityX /= dragDivisor;
                            particles[index].velocityY /= dragDivisor;
                            return;
                        }
                    default:
                        particles[index].velocityY -= gravity;
                        particles[index].velocityX *= drag;
                        particles[index].velocityY *= drag;
                        particles[index].velocityX /= dragDivisor;
                        particles[index].velocityY /= dragDivisor;
                        break;
                }
            }
        }
    }
    /** Starts a particle of the given type at a board position. */
    private static void initParticle(int index, int type, int x, int y) {
        // This draw is discarded and only advances the random sequence.
        nextRandom();
        int speedX = 0;
        int speedY = 0;
        particles[index].type = type;
        particles[index].posX = x;
        particles[index].posY = y;
        particles[index].spin = 64 + scaleToScreen(nextRandom() & 0x3f);
        int speed = 32;
        switch (type) {
            case 0:
                speed = 0;
                particles[index].life = 500;
                particles[index].spin = 16 + scaleToScreen(nextRandom() & 0xf);
                break;
            case 2:
                speed = 32 + nextRandom() % 32;
                particles[index].life = 800;
                particles[index].spin = 0;
                break;
            case 3:
            case 12:
                speed = 0;
                particles[index].life = 500;
                particles[index].spin = 0;
                break;
            case 4:
                speed = 64 + nextRandom() % 64;
                particles[index].life = 400;
                particles[index].spin = 0;
                break;
            case 5:
                speed = 0;
                particles[index].life = 1000;
                particles[index].spin = 0;
                break;
            case 6:
                speed = 0;
                particles[index].life = 2000;
                particles[index].spin = 0;
                break;
            case 7:
                speed = 8;
                particles[index].life = 800;
                break;
            case 8:
                speed = 0;
                particles[index].life = 500;
                particles[index].spin = 16 + scaleToScreen(nextRandom() & 0xf);
                break;
            case 9:
                {
                    speed = 32 + nextRandom() % 32;
                    int life;
                    if (player.noMoveTimer <= 0 && player.levelUpTimer <= 0 && player.bonusTimer <= 0 && player.multiplierTimer <= 0) {
                        if ((life = 400 + player.multiplier * 30) > 1000) {
                            life = 1000;
                        }
                    } else {
                        life = 1000;
                    }
                    particles[index].life = life;
                    particles[index].spin = 0;
                    break;
                }
            case 10:
                // Rockets starting in the lowest quarter of the board (y above 6144) launch
                // faster, at 96 to 127 instead of 64 to 95.
                if (y > 6144) {
                    speed = 96 + nextRandom() % 32;
                } else {
                    speed = 64 + nextRandom() % 32;
                }
                particles[index].life = 1600;
                particles[index].spin = 0;
                break;
            case 11:
                speed = 64 + nextRandom() % 128;
                particles[index].life = 800;
                particles[index].spin = 0;
                break;
            default:
                particles[index].life = 400;
                break;
        }
        if ((nextRandom() & 1) == 1) {
            particles[index].spin = -particles[index].spin;
        }
        if (speed != 0) {
            // The angle covers the 512-step circle. Adding 128 (a quarter circle) reads the
            // cosine, and & 0x1ff wraps the index. The shift by 14 treats table entries as
            // fractions of 16384.
            int angle = nextRandom() & 0x1ff;
            if (type == 10) {
                // rockets fly towards the middle of the board
                if (x > 4096) {
                    angle = 128 + (nextRandom() & 0x1f);
                } else if (x < 4096) {
                    angle = 128 - (nextRandom() & 0x1f);
                } else {
                    angle = 96 + (nextRandom() & 0x3f);
                }
            }
            speedX = sineTable[angle] * speed >> 14;
            speedY = sineTable[angle + 128 & 0x1ff] * speed >> 14;
            // A type 9 particle never starts downwards: a downward speed is flipped and doubled.
            if (type == 9 && speedY > 0) {
                speedY = -(speedY << 1);
            }
        }
        particles[index].velocityX = speedX << 13;
        particles[index].velocityY = speedY << 13;
    }
    /** Spawns particles of the given type on a tile. */
    private static void spawnTileParticles(int tile, int type) {
        // On the half board (halfBoardMode), only tiles in the first column emit particles.
        if (halfBoardMode && units[tile].column > 0) {
            return;
        }
        switch (type) {
            case 3:
            case 8:
                for (int slot = 0; slot < 500; slot++) {
                    if (particles[slot].life <= 0) {
                        initParticle(slot, type, units[tile].screenX, units[tile].screenY);
                        return;
                    }
                }
                return;
            case 9:
                for (int count = 0; count < 3; count++) {
                    int slot = 0;
                    while (slot < 500) {
                        if (particles[slot].life > 0) {
                            slot++;
                            continue;
                        }
                        // In the wide layout, these particles start at the bottom edge of the
                        // screen.
                        if (type == 9 && landscape) {
                            initParticle(slot, type, units[tile].screenX, 8192);
                        } else {
                            initParticle(slot, type, units[tile].screenX, units[tile].screenY);
                        }
                        break;
                    }
                }
                return;
            default:
                for (int count = 0; count < 6; count++) {
                    for (int slot = 0; slot < 500; slot++) {
                        if (particles[slot].life <= 0) {
                            initParticle(slot, type, units[tile].screenX, units[tile].screenY);
                            break;
                        }
                    }
                }
                break;
        }
    }
    /** Spawns particles of the given type at an active ball. */
    private static void spawnBallParticles(int ball, int type) {
        // Inactive balls emit nothing.
        if (!bonds[ball].active) {
            return;
        }
        switch (type) {
            case 0:
            case 5:
            case 6:
                for (int slot = 0; slot < 500; slot++) {
                    if (particles[slot].life <= 0) {
                        initParticle(slot, type, bonds[ball].x, bonds[ball].y);
                        return;
                    }
                }
                return;
            case 7:
                for (int count = 0; count < 3; count++) {
                    for (int slot = 0; slot < 500; slot++) {
                        if (particles[slot].life <= 0) {
                            initParticle(slot, type, bonds[ball].x, bonds[ball].y);
                            break;
                        }
                    }
                }
                return;
            case 10:
                // Rockets take the highest free slot, while every other type fills from the
                // lowest.
                for (int slot = 499; slot >= 0; slot--) {
                    if (particles[slot].life <= 0) {
                        initParticle(slot, type, bonds[ball].x, bonds[ball].y);
                        return;
                    }
                }
                return;
            default:
                for (int count = 0; count < 15; count++) {
                    for (int slot = 0; slot < 500; slot++) {
                        if (particles[slot].life <= 0) {
                            initParticle(slot, type, bonds[ball].x, bonds[ball].y);
                            break;
                        }
                    }
                }
                break;
        }
    }
	private static void drawParticles() {
		// particles of kind 0 are drawn by drawKindZeroParticles
		for (int i = 0; i < particles.length; ++i)
			if (particles[i].type != 0 && particles[i].life > 0) {
				int x = particles[i].posX;
				int y = particles[i].posY;
				// Positions are 13-bit fixed point, so 0..8192 spans the full screen. For example,
				// x = 4096 on a 240-pixel-wide screen gives 120.
				int spriteX = (x * screenWidth) >> 13;
				int spriteY = (y * screenHeight) >> 13;
				int spriteId = 0;
				switch (particles[i].type) {
				default:
					spriteId = 1207;
					break;
				case 1:
					spriteId = 1212;
					break;
				case 2:
					// Below 500 life this counts down through three frames as life runs out. Life
					// 1..166 gives 1247, 167..333 gives 1246, and 334..499 gives 1245. At 500 and
					// above it loops four frames every 64 life units.
					if (particles[i].life < 500)
						spriteId = 3 - particles[i].life * 3 / 500 + 1244;
					else
						spriteId = (particles[i].life / 64 & 3) + 1232;
					break;
				case 3:
					// For life under 500 the frame offset grows as life drops. For example, life
					// 250 gives 3 - 1 + 1228 = 1230.
					spriteId = 3 - particles[i].life * 3 / 500 + 1228;
					break;
				case 4:
					spriteId = 1219;
					break;
				case 5:
					spriteId = 1215;
					break;
				case 6:
					spriteId = 1216;
					break;
				case 7:
					spriteId = 1217;
					break;
				case 8:
					spriteId = 1218;
					break;
				case 9:
					// This uses the same three-frame countdown and four-frame loop as kind 2, on
					// its own sprite range.
					if (particles[i].life < 500)
						spriteId = 3 - particles[i].life * 3 / 500 + 1240;
					else
						spriteId = (particles[i].life / 64 & 3) + 1236;
					break;
				case 10:
					spriteId = 1222;
					break;
				case 11:
					// The sprite follows the slot index, not the particle, so a slot always shows
					// the same one of four sprites.
					switch (i & 3) {
					case 0:
						spriteId = 1221;
						break;
					case 1:
						spriteId = 1219;
						break;
					case 2:
						spriteId = 1225;
						break;
					default:
						spriteId = 1223;
						break;
					}
					break;
				case 12:
					// This is a six-step countdown over the last 500 life. For example, life 250
					// gives 6 - 3 + 1248 = 1251.
					spriteId = 6 - particles[i].life * 6 / 500 + 1248;
					break;
				case 0:
					spriteId = 1211;
					break;
				}
				drawSprite(spriteId, spriteX, spriteY, 3, 0);
			}
	}
	private static void drawKindZeroParticles() {
		// This draws only the live kind-0 particles that drawParticles skips.
		for (int i = 0; i < particles.length; ++i) {
			if (particles[i].life > 0)
				switch (particles[i].type) {
				case 0:
					int x = particles[i].posX;
					int y = particles[i].posY;
					int spriteX = (x * screenWidth) >> 13;
					int spriteY = (y * screenHeight) >> 13;
					drawSprite(1207, spriteX, spriteY, 3, 0);
					break;
				}
		}
	}
	private static void spawnPopup(int x, int y, int value) {
		// Popups take the first slot whose timer has run out. When every slot is busy, the popup
		// is dropped.
		for (int i = 0; i < scorePopups.length; ++i)
			if (scorePopups[i].timer <= 0) {
				scorePopups[i].x = x;
				scorePopups[i].y = y;
				scorePopups[i].timer = 600;
				scorePopups[i].value = value;
				break;
			}
	}
	private static void drawPopups() {
		for (int i = 0; i < scorePopups.length; ++i) {
			// While messageOpen is set, every popup is cancelled each frame, so none are drawn.
			if (messageOpen)
				scorePopups[i].timer = 0;
			if (scorePopups[i].timer > 0) {
				int x = scorePopups[i].x;
				int y = scorePopups[i].y;
				int textX = (x * screenWidth) >> 13;
				int textY = (y * screenHeight) >> 13;
				drawLabel(7, "" + scorePopups[i].value, textX, textY, 33);
			}
		}
	}
	private static void resetSelection() {
		// -1 marks "none" for both drop fields.
		tutorialCellA = -1;
		tutorialCellB = -1;
		levelStartPending = false;
		tutorialStage = 0;
		gridColumn = 0;
		gridRow = 0;
	}
	private static void showTutorialMessage(String text) {
		showMessageFull(text, 1234, true, false);
	}
    /**
     * Each call handles one step and advances tutorialStage. Cases with several increments skip the
     * steps in between, so 0 goes to 3, 6 to 8, 17 to 19, 20 to 22 and 36 to 38.
     */
	private static void runTutorialStep() {
		resetScene();
		switch (tutorialStage) {
		case 0:
			units[1].tutorialActive = true;
			units[27].tutorialActive = true;
			++tutorialStage;
			++tutorialStage;
			++tutorialStage;
			showTutorialMessage(stringTable[221]);
			break;
		case 1:
			++tutorialStage;
			break;
		case 2:
			++tutorialStage;
			break;
		case 3:
			++tutorialStage;
			showTutorialMessage(stringTable[222]);
			break;
		case 4:
			++tutorialStage;
			showTutorialMessage(stringTable[223]);
			break;
		case 5:
			++tutorialStage;
			break;
		case 6:
			++tutorialStage;
			++tutorialStage;
			showTutorialMessage(stringTable[224]);
			break;
		case 7:
			++tutorialStage;
			break;
		case 8:
			++tutorialStage;
			break;
		case 9:
			clearCellFlags();
			++tutorialStage;
			break;
		case 10:
			// clearCellFlags must run before the highlights are set, or it would wipe them.
			++tutorialStage;
			showTutorialMessage(stringTable[225]);
			clearCellFlags();
			units[1].tutorialActive = true;
			units[3].tutorialActive = true;
			units[25].tutorialActive = true;
			units[29].tutorialActive = true;
			units[6].tutorialActive = true;
			units[11].tutorialActive = true;
			units[10].tutorialActive = true;
			units[15].tutorialActive = true;
			units[20].tutorialActive = true;
			units[8].tutorialActive = true;
			units[9].tutorialActive = true;
			units[14].tutorialActive = true;
			units[19].tutorialActive = true;
			units[24].tutorialActive = true;
			tutorialCellA = 11;
			tutorialCellB = 9;
			break;
		case 11:
			++tutorialStage;
			break;
		case 12:
			showTutorialMessage(stringTable[226]);
			scoreLabelBlinkTimer = 5000;
			++tutorialStage;
			break;
		case 13:
			++tutorialStage;
			break;
		case 14:
			clearCellFlags();
			++tutorialStage;
			break;
		case 15:
			++tutorialStage;
			showTutorialMessage(stringTable[228]);
			clearCellFlags();
			units[25].tutorialActive = true;
			units[20].tutorialActive = true;
			units[15].tutorialActive = true;
			units[16].tutorialActive = true;
			units[12].tutorialActive = true;
			tutorialCellA = 12;
			tutorialCellB = -1;
			// Rows 1 to 4 are disabled after clearing. Cells are laid out row-major as x + y *
			// columns.
			for (int y = 1; y < 5; ++y)
				for (int x = 0; x < columns; ++x) {
					int i = x + y * columns;
					units[i].marked = false;
				}
			break;
		case 16:
			++tutorialStage;
			break;
		case 17:
			++tutorialStage;
			++tutorialStage;
			break;
		case 18:
			++tutorialStage;
			break;
		case 19:
			clearCellFlags();
			++tutorialStage;
			break;
		case 20:
			++tutorialStage;
			++tutorialStage;
			clearCellFlags();
			units[3].tutorialActive = true;
			units[12].tutorialActive = true;
			units[13].tutorialActive = true;
			units[8].tutorialActive = true;
			tutorialCellA = 12;
			tutorialCellB = -1;
			break;
		case 21:
			++tutorialStage;
			break;
		case 22:
			showTutorialMessage(stringTable[229]);
			++tutorialStage;
			break;
		case 23:
			++tutorialStage;
			break;
		case 24:
			clearCellFlags();
			++tutorialStage;
			break;
		case 25:
			++tutorialStage;
			showTutorialMessage(stringTable[230]);
			clearCellFlags();
			units[1].tutorialActive = true;
			units[3].tutorialActive = true;
			units[27].tutorialActive = true;
			units[29].tutorialActive = true;
			units[6].tutorialActive = true;
			units[7].tutorialActive = true;
			units[8].tutorialActive = true;
			units[9].tutorialActive = true;
			units[12].tutorialActive = true;
			units[14].tutorialActive = true;
			units[17].tutorialActive = true;
			units[18].tutorialActive = true;
			units[19].tutorialActive = true;
			units[22].tutorialActive = true;
			units[24].tutorialActive = true;
			tutorialCellA = 7;
			tutorialCellB = 14;
			break;
		case 26:
			++tutorialStage;
			break;
		case 27:
			showTutorialMessage(stringTable[231]);
			scoreLabelBlinkTimer = 5000;
			++tutorialStage;
			break;
		case 28:
			++tutorialStage;
			break;
		case 29:
			clearCellFlags();
			++tutorialStage;
			break;
		case 30:
			showTutorialMessage(stringTable[233]);
			++tutorialStage;
			break;
		case 31:
		// These steps do not advance the stage. resetSelection sets tutorialStage back to 0, which
		// ends the sequence.
		case 32:
			clearCellFlags();
			tutorialMode = false;
			player.pendingPoints = 0;
			player.totalScore = 0;
			player.multiplier = 0;
			player.level = 0;
			player.specialDrops = 0;
			player.bonusDrops = 0;
			player.clearedPieces = 0;
			player.dropsCollected = 0;
			player.chainTotal = 0;
			player.introTimer = 2000;
			gameType = pendingGameType;
			optionsRecord[15] = 1;
			saveOptions();
			resourceShorts[2974] = 2;
			resetSelection();
			if ((optionsRecord[6] & 1) == 0)
				unlockAchievement(0, 1, 122, 72);
			if (gameType == 189)
				halfBoardMode = true;
			for (int i = 0; i < 30; ++i)
				if (units[i].pieceType < 5) {
					if (units[i].column == 0 && halfBoardMode) {
						cellLinks[i * 6 + 1] = -1;
						cellLinks[i * 6 + 2] = -1;
					}
					spawnTileParticles(i, 3);
					units[i].pieceType = 9;
					units[i].scored = false;
					units[i].marked = true;
					resolveBonds();
				}
			break;
		case 34:
			++tutorialStage;
			break;
		case 35:
			clearCellFlags();
			++tutorialStage;
			break;
		case 36:
			++tutorialStage;
			++tutorialStage;
			clearCellFlags();
			units[3].tutorialActive = true;
			units[25].tutorialActive = true;
			units[27].tutorialActive = true;
			units[16].tutorialActive = true;
			units[20].tutorialActive = true;
			units[21].tutorialActive = true;
			units[22].tutorialActive = true;
			units[8].tutorialActive = true;
			units[13].tutorialActive = true;
			units[12].tutorialActive = true;
			units[17].tutorialActive = true;
			units[22].tutorialActive = true;
			break;
		case 37:
			++tutorialStage;
			break;
		case 38:
			clearCellFlags();
			++tutorialStage;
			break;
		case 39:
			showTutorialMessage(stringTable[232]);
			scoreLabelBlinkTimer = 5000;
			++tutorialStage;
			break;
		case 40:
			showTutorialMessage(stringTable[233]);
			++tutorialStage;
			break;
		}
	}
	private static void endTutorial() {
		clearCellFlags();
		tutorialMode = false;
		player.pendingPoints = 0;
		player.totalScore = 0;
		player.multiplier = 0;
		player.level = 0;
		player.specialDrops = 0;
		player.bonusDrops = 0;
		player.clearedPieces = 0;
		player.dropsCollected = 0;
		player.chainTotal = 0;
		player.introTimer = 2000;
		// gameType must be copied before the 189 test below. halfBoardMode is only ever set
		// true here, never cleared.
		gameType = pendingGameType;
		optionsRecord[15] = 1;
		saveOptions();
		resourceShorts[2974] = 2;
		resetSelection();
		if (gameType == 189)
			halfBoardMode = true;
		// This walks 30 units. clearCellFlags covers 6 rows of columns cells, so units must hold
		// at least both counts.
		for (int i = 0; i < 30; ++i)
			if (units[i].pieceType < 5) {
				if (units[i].column == 0 && halfBoardMode) {
					// Each cell owns 6 ints in cellLinks. Entries 1 and 2 are cut only for column 0
					// on the half board.
					cellLinks[i * 6 + 1] = -1;
					cellLinks[i * 6 + 2] = -1;
				}
				spawnTileParticles(i, 3);
				units[i].pieceType = 9;
				units[i].scored = false;
				units[i].marked = true;
				// Bonds are resolved after every unit changes, not once at the end.
				resolveBonds();
			}
	}
	private static void clearCellFlags() {
		// This clears highlight and enabled flags on all 6 rows.
		for (int y = 0; y < 6; ++y)
			for (int x = 0; x < columns; ++x) {
				int i = x + y * columns;
				units[i].tutorialActive = false;
				units[i].marked = false;
			}
	}
	private static void checkUnlocks() {
		// award every achievement whose threshold has been reached
		if (!tutorialMode) {
			switch (gameType) {
			default:
				break;
			case 184:
				// Each achievement is a bit in optionsRecord[6 + slot]. The bit test keeps it from
				// being awarded twice, because unlockAchievement sets that bit.
				if (player.kind > 5 && (optionsRecord[7] & 4) == 0)
					unlockAchievement(1, 4, 164, 114);
				if (player.kind > 15 && (optionsRecord[7] & 8) == 0)
					unlockAchievement(1, 8, 165, 115);
				if (player.kind > 25 && (optionsRecord[9] & 1) == 0)
					unlockAchievement(3, 1, 166, 116);
				if (player.kind > 30 && (optionsRecord[11] & 2) == 0)
					unlockAchievement(5, 2, 167, 117);
				if (player.kind > 35 && (optionsRecord[11] & 4) == 0)
					unlockAchievement(5, 4, 168, 118);
				if (player.kind > 40 && (optionsRecord[13] & 2) == 0)
					unlockAchievement(7, 2, 163, 113);
				break;
			case 190:
				if ((optionsRecord[6] & 4) == 0 && player.totalScore > 2500)
					unlockAchievement(0, 4, 128, 78);
				if ((optionsRecord[6] & 8) == 0 && player.totalScore > 5000)
					unlockAchievement(0, 8, 129, 79);
				if ((optionsRecord[8] & 2) == 0 && player.totalScore > 7500)
					unlockAchievement(2, 2, 130, 80);
				if ((optionsRecord[10] & 2) == 0 && player.totalScore > 10000)
					unlockAchievement(4, 2, 131, 81);
				if ((optionsRecord[12] & 1) == 0 && player.totalScore > 15000)
					unlockAchievement(6, 1, 132, 82);
				break;
			case 191:
				if ((optionsRecord[6] & 16) == 0 && player.totalScore > 2500)
					unlockAchievement(0, 16, 133, 83);
				if ((optionsRecord[8] & 4) == 0 && player.totalScore > 5000)
					unlockAchievement(2, 4, 134, 84);
				if ((optionsRecord[10] & 4) == 0 && player.totalScore > 7500)
					unlockAchievement(4, 4, 135, 85);
				if ((optionsRecord[10] & 8) == 0 && player.totalScore > 10000)
					unlockAchievement(4, 8, 136, 86);
				if ((optionsRecord[12] & 2) == 0 && player.totalScore > 15000)
					unlockAchievement(6, 2, 137, 87);
				break;
			case 192:
				if ((optionsRecord[6] & 32) == 0 && player.totalScore > 2000)
					unlockAchievement(0, 32, 138, 88);
				if ((optionsRecord[8] & 8) == 0 && player.totalScore > 3000)
					unlockAchievement(2, 8, 139, 89);
				if ((optionsRecord[10] & 16) == 0 && player.totalScore > 4000)
					unlockAchievement(4, 16, 140, 90);
				if ((optionsRecord[12] & 4) == 0 && player.totalScore > 5000)
					unlockAchievement(6, 4, 141, 91);
				if ((optionsRecord[12] & 8) == 0 && player.totalScore > 6000)
					unlockAchievement(6, 8, 142, 92);
				break;
			}
			if (player.chainsThisTurn >= 3 && (optionsRecord[7] & 2) == 0)
				unlockAchievement(1, 2, 155, 105);
			if (player.chainsThisTurn >= 4 && (optionsRecord[8] & 64) == 0)
				unlockAchievement(2, 64, 156, 106);
			if (player.chainsThisTurn >= 5 && (optionsRecord[10] & 128) == 0)
				unlockAchievement(4, 128, 157, 107);
			if ((optionsRecord[7] & 16) == 0 && player.multiplier >= 10)
				unlockAchievement(1, 16, 160, 110);
			if ((optionsRecord[9] & 128) == 0 && player.multiplier >= 20)
				unlockAchievement(3, 128, 161, 111);
			if ((optionsRecord[11] & 1) == 0 && player.multiplier >= 25)
				unlockAchievement(5, 1, 162, 112);
			if ((optionsRecord[13] & 4) == 0 && player.multiplier >= 30)
				unlockAchievement(7, 4, 169, 119);
			if ((optionsRecord[13] & 8) == 0 && player.multiplier >= 35)
				unlockAchievement(7, 8, 170, 120);
		}
		if (tutorialStage == 33)
			if ((optionsRecord[6] & 1) == 0)
				unlockAchievement(0, 1, 122, 72);
		if (!tutorialMode && freshStart) {
			if (player.bonusTimer > 0 && (optionsRecord[10] & 1) == 0)
				unlockAchievement(4, 1, 127, 77);
			// Because of the else, only one of these two can fire per call. When both thresholds
			// are met, the lower one is awarded on a later call, once bit 1 of optionsRecord[8] is
			// set.
			if (player.multiplier >= 3 && (optionsRecord[8] & 1) == 0)
				unlockAchievement(2, 1, 126, 76);
			else
			if (player.multiplier >= 1 && (optionsRecord[6] & 2) == 0)
				unlockAchievement(0, 2, 125, 75);
			if (player.multiplier > 0 && player.multiplierTimer <= 0) {
				vibrate(100);
				player.pendingPoints += 99;
				// multiplierTimer is refilled only when levelUpTimer has run out. Otherwise this block repeats on
				// every call while multiplier is above 0.
				if (player.levelUpTimer <= 0) {
					player.multiplierTimer = 3000;
					player.bannerText = 205;
					player.bannerX = 8192;
				}
				playSound(4);
				setMascotMouth(1);
			}
		}
	}
	private static void unlockAchievement(int slot, int mask, int titleIndex, int textIndex) {
		resetInput();
		vibrate(300);
		// Slot n sets bits in optionsRecord[6 + n], and the heading string is shared by each pair
		// of slots. An unknown slot shows the message but sets no bit, so it can be shown again.
		switch (slot) {
		case 0:
			optionsRecord[6] |= mask;
			showTitledMessage(stringTable[titleIndex], stringTable[67], stringTable[textIndex]);
			break;
		case 1:
			optionsRecord[7] |= mask;
			showTitledMessage(stringTable[titleIndex], stringTable[67], stringTable[textIndex]);
			break;
		case 2:
			optionsRecord[8] |= mask;
			showTitledMessage(stringTable[titleIndex], stringTable[68], stringTable[textIndex]);
			break;
		case 3:
			optionsRecord[9] |= mask;
			showTitledMessage(stringTable[titleIndex], stringTable[68], stringTable[textIndex]);
			break;
		case 4:
			optionsRecord[10] |= mask;
			showTitledMessage(stringTable[titleIndex], stringTable[69], stringTable[textIndex]);
			break;
		case 5:
			optionsRecord[11] |= mask;
			showTitledMessage(stringTable[titleIndex], stringTable[69], stringTable[textIndex]);
			break;
		case 6:
			optionsRecord[12] |= mask;
			showTitledMessage(stringTable[titleIndex], stringTable[70], stringTable[textIndex]);
			break;
		case 7:
			optionsRecord[13] |= mask;
			showTitledMessage(stringTable[titleIndex], stringTable[70], stringTable[textIndex]);
			break;
		default:
			showTitledMessage(stringTable[titleIndex], stringTable[67], stringTable[textIndex]);
		}
		saveOptions();
	}
	private static void showTitledMessage(String title, String body, String footer) {
		resetScene();
		StringBuffer buffer = new StringBuffer();
		// The control character \026 leads the text. Title, body and footer are joined with no
		// separators.
		buffer.append('\026');
		buffer.append(title);
		buffer.append(body);
		buffer.append(footer);
		String message = buffer.toString();
		showMessageFull(message, 1235, true, false);
	}
	private static void layoutButtons(int primaryY, int secondaryY, boolean centered) {
		// The right edge is capped in landscape so the buttons stay within 108 pixels of the
		// centre. For example, width 480 gives minX 51 and maxX 418; the span of 367 exceeds 216,
		// so maxX becomes 348.
		int minX = screenWidth / 12 + 11;
		int maxX = screenWidth - screenWidth / 12 - 22;
		if (landscape && maxX - minX > 216)
			maxX = (screenWidth >> 1) + 108;
		// Both buttons share one x, either centred or at the right edge minus 34. The primary sits
		// 58 above primaryY and the secondary 11 above secondaryY.
		textUpButton = createNamedNode(1010, 0, "", centered ? (screenWidth / 2 - 12) - 22 : maxX - 12 - 22, primaryY - 25 - 33, 69, 69);
		textDownButton = createNamedNode(1011, 0, "", centered ? (screenWidth / 2 - 12) - 22 : maxX - 12 - 22, secondaryY - 11, 69, 69);
		setStateBits(textUpButton, 128, false);
		setStateBits(textDownButton, 128, false);
		setPriority(textUpButton, 1234);
		setPriority(textDownButton, 1234);
	}
	private static int levelStageCount(int level) {
		// Levels outside 1..5 get 3 stages, the same as level 1.
		switch (level) {
		default:
			return 3;
		case 1:
			return 3;
		case 2:
			return 4;
		case 3:
			return 5;
		case 4:
			return 6;
		case 5:
			return 7;
		}

	}
	private static void drawLoadingScreen() {
		fillGradient(0, 0, screenWidth, screenHeight, 0x73BD, 0xFFFF, 64);
		int radius = screenWidth >> 3;
		int dotSize = screenWidth >> 5;
		for (int i = 0; i < 8; ++i) {
			int alpha = (8 - i) * 255 / 8;
			int color = 0xFFFF00 | alpha;
			// sineTable has 512 steps per turn, and the shift by 14 treats 16384 as 1.0. Adding
			// 128 is a quarter turn, which gives the cosine. Dots sit 32 steps apart, and dividing
			// clockTime by 4 slows the spin.
			int dx = (sineTable[((clockTime >> 2) + (i << 5)) % 512] * radius) >> 14;
			int dy = (sineTable[(((clockTime >> 2) + (i << 5)) + 128) % 512] * radius) >> 14;
			screenGraphics.setColor(color);
			// The ring is centred at half the width and three quarters of the height, with radius
			// width/8.
			screenGraphics.fillArc((screenWidth >> 1) + dx, (screenHeight >> 1) + (screenHeight >> 2) + dy, dotSize, dotSize, 0, 360);
		}
		// The label appears only once resourcesLoaded is set.
		if (!resourcesLoaded)
			return;
		drawLabel(0, stringTable[19], screenWidth >> 1, screenHeight >> 3, 33);
	}
    private static int absValue(int value) {
        return value < 0 ? -value : value;
    }
    /**
     * Integer length of the vector (x, y), in the scale of its arguments. The inputs are halved
     * first so that the sum of squares fits a long.
     */
    private static int distance(int x, int y) {
        long a = x >> 1, b = y >> 1, n = a * a + b * b, root = 0, bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) (root << 1);
    }
    private static int nextRandom() {
        return random.nextInt() >>> 1;
    }
    /** Scales a length given for a 240-pixel-wide screen to this screen. */
    private static int scaleToScreen(int value) {
        return value * screenWidth / 240;
    }
    /** Plays a sound slot the way every three-argument call does. */
    private static void playSound(int slot) {
        playSound(slot, 200, 0);
    }
    /** Pointer press (2) and release (1): the pointer takes the UI focus and drives the drag mode. */
    private static void setTouchState(int mode) {
        setInputMode(MAPMODE_LEVELSELECTION);
        setDragMode(mode);
    }
    /** The left soft key fires the node bound to the select keys, as handleNodeKey does for them. */
    private static void leftSoftKey(int key) {
        for (int k = 0; k < keyBindingCount; k++) {
            if (keyBindings[k].keyMask == 458768 && isValidNode(keyBindings[k].target)) {
                sendEvent(keyBindings[k].target, 64);
                return;
            }
        }
    }
    /**
     * Asks for a line of text in a native text box and waits until OK is chosen. Pausing on
     * hideNotify is held off meanwhile, since the canvas is hidden but the game waits for the text.
     */
    private static String promptInput(String title, String text, int maxSize, int flags) {
        if (okCommand == null) {
            okCommand = new Command(stringTable[65], Command.OK, 1);
        }
        TextBox box = new TextBox(title, text, maxSize, TextField.ANY);
        box.addCommand(okCommand);
        box.setCommandListener(instance);
        pauseDisabled = true;
        synchronized (okCommand) {
            MainMidlet.display.setCurrent(box);
            try {
                okCommand.wait();
            } catch (InterruptedException e) {
            }
        }
        String result = box.getString();
        MainMidlet.display.setCurrent(instance);
        pauseDisabled = false;
        return result == null ? "" : result;
    }
    /**
     * Vertical gradient from rgbTop to rgbBottom in `steps` horizontal bands on the paint
     * Graphics. Band i covers y + height * i / steps to y + height * (i + 1) / steps. The last
     * band's colour stays set.
     */
    private static void fillGradient(int x, int y, int width, int height, int rgbTop, int rgbBottom, int steps) {
        if (width <= 0 || height <= 0) return;
        // At most one band per pixel row, so no band is empty and both end colours show.
        if (steps > height) steps = height;
        if (steps < 1) steps = 1;
        int redTop = rgbTop >> 16 & 0xff;
        int greenTop = rgbTop >> 8 & 0xff;
        int blueTop = rgbTop & 0xff;
        int redDelta = (rgbBottom >> 16 & 0xff) - redTop;
        int greenDelta = (rgbBottom >> 8 & 0xff) - greenTop;
        int blueDelta = (rgbBottom & 0xff) - blueTop;
        // The first band is rgbTop and the last is rgbBottom, so stacked gradients meet exactly.
        int span = steps > 1 ? steps - 1 : 1;
        int bandTop = y;
        for (int i = 0; i < steps; i++) {
            int bandBottom = y + height * (i + 1) / steps;
            screenGraphics.setColor(redTop + redDelta * i / span, greenTop + greenDelta * i / span,
                    blueTop + blueDelta * i / span);
            screenGraphics.fillRect(x, bandTop, width, bandBottom - bandTop);
            bandTop = bandBottom;
        }
    }
    /**
     * Bitmap-font text, drawn TOP|LEFT at (x, y). Each character advances by its width byte in
     * resourceBytes, exactly as getTextWidth measures. The glyph art is missing, so each character
     * is drawn with a system font, centred in its advance box. Bitmap glyphs carry their own
     * colours, so the current colour is not used: white with a dark shadow, yellow for font 6
     * (the highlighted menu item).
     */
    private static void drawString(int font, String text, int x, int y) {
        int base = resourceShorts[67 + (font - 3)];
        int lineHeight = resourceBytes[3870 + (font - 3)];
        // The largest bold system font that fits the bitmap font's line height; small otherwise.
        Font systemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        if (systemFont.getHeight() > lineHeight) {
            systemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        }
        if (systemFont.getHeight() > lineHeight) {
            systemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        Font oldFont = screenGraphics.getFont();
        int oldColor = screenGraphics.getColor();
        screenGraphics.setFont(systemFont);
        int charY = y + (lineHeight - systemFont.getHeight() >> 1);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int advance = resourceBytes[base + charWidth(font, c)];
            // Control characters are layout markers and are never drawn.
            if (advance > 0 && c >= 32) {
                screenGraphics.setColor(0x202020);
                screenGraphics.drawChar(c, x + (advance >> 1) + 1, charY + 1, Graphics.TOP | Graphics.HCENTER);
                screenGraphics.setColor(font == 6 ? 0x000060 : 0xFFFFFF);
                screenGraphics.drawChar(c, x + (advance >> 1), charY, Graphics.TOP | Graphics.HCENTER);
            }
            x += advance;
        }
        screenGraphics.setColor(oldColor);
        screenGraphics.setFont(oldFont);
    }
    /**
     * Glyph index (not a width) of c in bitmap font `font`. Each font's width table in
     * resourceBytes has 128 entries indexed by character code, with width 0 for the control
     * characters 0..31 that the texts use as layout markers; characters above 127 take the '?'
     * glyph's width (drawString still draws the real character).
     */
    private static int charWidth(int font, char c) {
        return c < 128 ? c : '?';
    }
    private static void setTextBox(int font, String text, int x, int y, int width, int height, int reserved1, int reserved2, int reserved3, boolean remember) {
        // reserved1..3 are 0, 0, 8 at every call; the layout does not need them.
        textBoxFont = font;
        layoutText(x, y, text, width, height, true, remember);
    }
    // Lays text out in textBoxFont. The laid-out lines go into laidOutText, one per
    // '\n'; a line may start with '\u0016' (centred) and hold '\u0015' before its right column.
    // Source controls: '\n' and '\u0014' start a row, '\u0015' starts the row's right column,
    // '\u0016' centres the rest of the text, '\u0019' + digits is entry (digits - 100) of the
    // loaded score table. With remember set, run() lays the text out again on resume.
    private static void layoutText(int x, int y, String text, int width, int height, boolean resetScroll, boolean remember) {
        if (text == null) {
            text = "";
        }
        int font = textBoxFont;
        int lineH = getFontHeight(font);
        if (lineH < 1) {
            lineH = 1;
        }
        StringBuffer out = new StringBuffer();
        int lines = 0;
        int length = text.length();
        int pos = 0;
        boolean centred = false;
        do {
            StringBuffer left = new StringBuffer();
            StringBuffer column = null;
            String score = null;
            while (pos < length) {
                char c = text.charAt(pos++);
                if (c == '\n') {
                    break;
                }
                if (c == '\u0014') {
                    // A row start ends a row that has something in it.
                    if (left.length() > 0 || column != null || score != null) {
                        break;
                    }
                    continue;
                }
                if (c == '\u0016') {
                    centred = true;
                    continue;
                }
                if (c == '\u0015') {
                    column = new StringBuffer();
                    continue;
                }
                if (c == '\u0019') {
                    int entry = 0;
                    while (pos < length && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') {
                        entry = entry * 10 + (text.charAt(pos++) - '0');
                    }
                    entry -= 100;
                    // Same row as exportScores: rank and name, score in the right column.
                    if (scoreNames != null && scoreData != null && entry >= 0 && entry < 10) {
                        left.append(scoreData[entry + 10]).append(' ').append(scoreNames[entry] == null ? "" : scoreNames[entry]);
                        score = String.valueOf(scoreData[entry]);
                        // The level-mode table also shows the level each score reached.
                        if (scoreTableId == 3) {
                            score = replaceParam(stringTable[252], String.valueOf(scoreData[entry + 20]), 1) + "  " + score;
                        }
                    }
                    continue;
                }
                if (c == '\t') {
                    c = ' ';
                }
                if (c < ' ') {
                    continue;
                }
                if (column != null) {
                    column.append(c);
                } else {
                    left.append(c);
                }
            }
            String right = column != null ? column.toString() : score;
            int avail = width;
            if (right != null) {
                avail -= getTextWidth(font, right) + getTextWidth(font, " ");
            }
            String row = left.toString();
            int n = row.length();
            int start = 0;
            do {
                int lineEnd = n;
                if (getTextWidth(font, row.substring(start)) > avail) {
                    // Longest prefix that fits, broken after its last space if it has one.
                    int end = start;
                    int lastSpace = -1;
                    while (end < n && getTextWidth(font, row.substring(start, end + 1)) <= avail) {
                        end++;
                        if (row.charAt(end - 1) == ' ') {
                            lastSpace = end;
                        }
                    }
                    if (end >= n || row.charAt(end) == ' ') {
                        lineEnd = end;
                    } else if (lastSpace > start) {
                        lineEnd = lastSpace;
                    } else {
                        lineEnd = end;
                    }
                    // At least one character per line, even in a box narrower than it.
                    if (lineEnd <= start) {
                        lineEnd = start + 1;
                    }
                }
                int trim = lineEnd;
                while (trim > start && row.charAt(trim - 1) == ' ') {
                    trim--;
                }
                if (lines > 0) {
                    out.append('\n');
                }
                // A row with a right column is a table row and stays left-aligned.
                if (centred && right == null) {
                    out.append('\u0016');
                }
                out.append(row.substring(start, trim));
                // The right column goes on the row's first line.
                if (right != null && start == 0) {
                    out.append('\u0015').append(right);
                }
                lines++;
                start = lineEnd;
                while (start < n && row.charAt(start) == ' ') {
                    start++;
                }
            } while (start < n);
        } while (pos < length);
        laidOutText = out.toString();
        // Positions are shorts, so the text stops at 32000 pixels.
        int content = lines * lineH;
        if (content > 32000) {
            content = 32000;
        }
        textHeight = content < height ? content : height;
        if (textHeight < 0) {
            textHeight = 0;
        }
        textX = x;
        textY = y;
        scrollAreaX = x;
        scrollAreaY = y;
        scrollAreaWidth = width;
        scrollAreaHeight = textHeight;
        // Scroll stops: every line top above the last position, then the last position, which
        // shows the last line at the bottom. updateScroll reads one entry past the last stop.
        int last = content - textHeight;
        scrollStopCount = 0;
        for (int top = 0; top < last && scrollStopCount < 298; top += lineH) {
            scrollStops[scrollStopCount++] = (short) top;
        }
        scrollStops[scrollStopCount++] = (short) last;
        scrollStops[scrollStopCount] = 32767;
        if (resetScroll) {
            scrollPos = 0;
            scrollStopIndex = 0;
        } else {
            clampScrollPos();
        }
        scrollBase = scrollPos;
        scrollOffset = 0;
        scrollVelocity = 0;
        scrollDuration = 0;
        dialogText = remember ? text : null;
        textRemembered = remember;
    }
    private static void drawLayout(int font, int x, int y, int scroll) {
        if (laidOutText == null) {
            return;
        }
        int lineH = getFontHeight(font);
        if (lineH < 1) {
            lineH = 1;
        }
        // Clip to the text rows, inside the current clip.
        int savedClipX = clipX;
        int savedClipY = clipY;
        int savedClipWidth = clipWidth;
        int savedClipHeight = clipHeight;
        int top = y > clipY ? y : clipY;
        int bottom = y + textHeight < clipY + clipHeight ? y + textHeight : clipY + clipHeight;
        if (bottom <= top) {
            return;
        }
        setClipRect(clipX, top, clipWidth, bottom - top);
        String text = laidOutText;
        int length = text.length();
        int start = 0;
        int lineY = y - scroll;
        while (start <= length && lineY < bottom) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = length;
            }
            if (lineY + lineH > top) {
                String line = text.substring(start, end);
                boolean centred = line.length() > 0 && line.charAt(0) == '\u0016';
                if (centred) {
                    line = line.substring(1);
                }
                int avail = scrollAreaWidth;
                int split = line.indexOf('\u0015');
                if (split >= 0) {
                    String right = line.substring(split + 1);
                    line = line.substring(0, split);
                    avail -= getTextWidth(font, right) + getTextWidth(font, " ");
                    drawText(font, right, x + scrollAreaWidth - getTextWidth(font, right), lineY, 20);
                }
                drawText(font, line, centred ? x + ((avail - getTextWidth(font, line)) >> 1) : x, lineY, 20);
            }
            lineY += lineH;
            start = end + 1;
        }
        setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }
    private static void scrollText(int code) {
        // 1 and 2 scroll down, 3 and 4 up: odd codes (arrow nodes 1011/1010) by one line, even
        // codes (page keys) by the box height.
        if (code < 1 || code > 4 || scrollStopCount < 1) {
            return;
        }
        // From the end of a timed scroll still running, so repeated presses add up.
        int from = (isScrollRunning() ? scrollBase + scrollOffset : scrollPos) >> 10;
        int target = -1;
        int i;
        if (code <= 2) {
            for (i = 0; i < scrollStopCount; i++) {
                if (scrollStops[i] > from && (target < 0 || code == 2 && scrollStops[i] <= from + textHeight)) {
                    target = scrollStops[i];
                }
            }
        } else {
            for (i = scrollStopCount - 1; i >= 0; i--) {
                if (scrollStops[i] < from && (target < 0 || code == 4 && scrollStops[i] >= from - textHeight)) {
                    target = scrollStops[i];
                }
            }
        }
        if (target < 0) {
            return;
        }
        startScroll(250, (target << 10) - scrollPos);
    }
    private static int pageTitleIndex() {
        // pageTitleId is the open page's title string, -1 when it has none.
        return pageTitleId < 0 ? 0 : pageTitleId;
    }
}
