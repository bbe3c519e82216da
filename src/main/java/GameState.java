/**
 * Plain mutable holder with package access and no methods; every field keeps the Java default of
 * zero, false or null until game code sets it.
 */
public final class GameState {

    int posX;
    int posY;
    int velX;
    int velY;
    int width;
    int height;
    int speed;

    /**
     * Tile coordinates are shorts, so they stay within -32768 to 32767, unlike the int pixel
     * position.
     */
    short tileX;
    short tileY;

    int score;
    short lives;
    short ammo;
    short health;
    short shield;
    short level;
    short stage;

    short spriteId;
    short frameIndex;
    short frameDelay;
    short animSpeed;
    short offsetX;
    short offsetY;
    short clipX;
    short clipY;
    short clipWidth;

    int timer;
    boolean paused;
    boolean visible;

    int startTime;
    int endTime;
    int delay;
    int count;
    int total;
    short mode;
    int index;

    int limit;
    int cursor;
    int origin;

    int startX;
    int startY;

    /**
     * Byte fields hold -128 to 127; values above 127 stored here read back negative.
     */
    short flags;
    byte direction;

    byte kind;
    byte tone;
    byte volume;
    byte pan;

    boolean flagC;
    boolean flagD;
    boolean flagE;
    boolean flagF;
    boolean flagG;
    boolean flagH;
    boolean flagI;
    boolean flagJ;

    boolean flagK;
    boolean flagL;
    boolean flagM;
    boolean flagN;
    boolean flagO;
    boolean flagP;
    boolean flagQ;

    /** Slide offset of the hearts on the HUD. */
    int livesSlide;
    /** Highest multiplier reached in this game. */
    int maxCombo;
}
