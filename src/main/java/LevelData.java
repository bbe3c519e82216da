/**
 * Arrays stay null until filled, so readers should check loaded or null before indexing.
 */
public final class LevelData {

    boolean loaded;

    int widthTiles;
    int heightTiles;

    int[] tilesMap;
    int tileCount;

    int[] collisionMap;

    int spawnCount;

    String title;

    int goalX;
    int goalY;
    int checkpointX;
    int checkpointY;

    int timeLimit;
    int bonus;

    /**
     * Only layerA is an array; layerB and layerC are single ints.
     */
    int[] layerA;
    int layerB, layerC;
    int layerACount, layerBCount, layerCCount;

    int[] spawnX, spawnY;
    int spawnTypes;

    int[] itemIds;
    int itemCount;
}
