/**
 * One of the 50 drops that run along the board's links; a plain holder like GameState.
 */
final class Bond {

    boolean active;
    /** Sent along a locked path from a source to a sink; such drops score double. */
    boolean playerOwned;

    /** The cell the drop is heading for, -1 for none, and the cell it came from. */
    int target;
    int source;
    /** One of the six hexagonal directions. */
    int direction;

    /** Position in 1/8192 of the screen. */
    int x;
    int y;
    /** The cell that launched the drop. */
    int originCell;
    int phase;

    int targetX;
    int targetY;
    int arcTime;
    int distance;

    boolean moving;
    boolean arcing;
    boolean highlighted;
    boolean nearTarget;
}
