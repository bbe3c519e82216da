/**
 * One of the 25 key bindings of the UI nodes; a plain holder like GameState.
 */
final class Effect {

    /** The key code that triggers the binding. */
    int keyMask;
    /** The node id it acts on. */
    int target;
    /** 0 focuses the node, 1 also clicks it. */
    int action;
    /** The frame the binding was made in; it does not fire in that frame. */
    int minTime;
}
