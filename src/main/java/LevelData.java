/**
 * One node of the UI node tree (GameScreen.nodes): a menu, button, slider or text. Arrays stay
 * null until filled, so readers should check free or null before indexing.
 */
public final class LevelData {

    boolean free;

    int id;
    int parentId;

    int[] tokens;
    int tokenCount;

    int[] slotValues;

    int slotCount;

    String title;

    int x;
    int y;
    int width;
    int height;

    int stateBits;
    int motionFlags;

    /** layerA is never allocated and layerC is only reset to 0; type is the node type. */
    int[] layerA;
    int type, layerC;
    int priority, eventMask, removeFrame;

    int[] eventFrames, childIds;
    int childCount;

    int[] layout;
    int behaviour;
}
