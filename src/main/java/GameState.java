/**
 * Plain mutable holder with package access and no methods; every field keeps the Java default of
 * zero, false or null until game code sets it.
 */
public final class GameState {

    int pendingPoints;
    int totalScore;
    int velX;
    int bannerText;
    int bannerX;
    int bannerY;
    int startSeconds;

    /** Shots (hearts) left, 0 to 14, and the number of hearts drawn, which steps towards it. */
    short shotsLeft;
    short shownShots;

    int score;
    short countdownTimer;
    short gameOverTimer;
    short health;
    short multiplier;
    short level;
    short specialShotCount;

    short markedCount;
    short noMoveTimer;
    short newBestTimer;
    short bonusTimer;
    short chainTimer;
    short multiplierTimer;
    short levelUpTimer;
    short introTimer;
    short flashTimer;

    int bestScore;
    boolean newBestShown;
    boolean bannerDrawn;

    int scoreLabelX;
    int scoreLabelY;
    int multiplierLabelX;
    int multiplierLabelY;
    int shotInterval;
    short hintDelay;
    int specialDrops;

    int bonusDrops;
    int clearedPieces;
    int dropsCollected;

    int chainTotal;
    int levelSpecialDrops;

    /** 3000 ms after a hint tap; hints show while it runs. */
    short hintTapTimer;
    /**
     * Byte fields hold -128 to 127; values above 127 stored here read back negative.
     */
    byte thresholdIndex;

    byte kind;
    byte turnDirection;
    byte chainsThisTurn;
    byte levelPiecesDue;

    boolean flagC;
    boolean boardHidden;
    boolean chainMade;
    boolean leftButtonUsed;
    boolean boardChanged;
    boolean cellsMoving;
    boolean clearParity;
    boolean showSources;

    boolean justSettled;
    boolean savePending;
    boolean levelPieceHintShown;
    boolean wasBusy;
    boolean launchesBlocked;
    boolean hintsForced;
    boolean fastSpecialShots;

    /** Slide offset of the hearts on the HUD. */
    int livesSlide;
    /** Highest multiplier reached in this game. */
    int maxCombo;
}
