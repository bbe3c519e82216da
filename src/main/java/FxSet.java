/**
 * One of the 10 score popups; a plain holder like GameState.
 */
final class FxSet {

    /** Milliseconds left; zero or less frees the slot. */
    int timer;
    int x;
    int y;
    int value;
}
