/**
 * Field holder with no logic; every value starts at zero or false until set elsewhere.
 */
public final class PlayerData {

    byte column;
    byte row;
    byte pieceType;
    byte linkCount;

    int rotation;
    int launchCount;
    int arrivalCount;
    int launchTimer;
    int launchPause;
    int liftSpeed;
    int lift;
    int screenX;
    int screenY;
    int baseFrame;
    int turnProgress;

    boolean bounced;
    boolean linked;
    boolean justExpired;
    boolean launchPending;
    boolean marked;
    boolean turnReversed;
    boolean onHintPath;
    boolean tutorialActive;
    boolean levelPiece;
    boolean scored;

    /** Launch cooldown of a source cell: ordinary drops wait while it is positive. */
    int cooldown;
}
