import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

  private static int[] colorTable;
  private static int crc;
  private static int byteIndex;
  private static int byteCount;
  private static boolean imageDecoded;

  private static byte[] iendTag = "IEND".getBytes();
  private static byte[] idatTag = "IDAT".getBytes();
  private static byte[] chunkBuffer = new byte[4096];

  private static byte[] buffer = new byte[1277890];
  private static byte[] buffer2 = new byte[1277890];
  private static int dataLength;
  private static int frame = 0;
  private static int counter = 0;
  private static byte[] buf;
  private static int speed = 100;

  private static int screenWidth;
  private static int screenHeight;

  private static int canvasWidth;
  private static int hoverIndex = -1;
  private static int focusNode = -1;
  private static int clipX;
  private static int clipY;
  private static int clipWidth;
  private static int clipHeight;
  private static int animFrame;
  private static int cursorX4;
  private static int frameDelta;
  private static int eventY2;
  private static boolean dirty;
  private static byte[] mapData;
  private static boolean gameActive;
  private static boolean hasVibrated;
  private static byte mode;
  private static boolean gameOver;

  private static String[] stringTable = new String[253];
  private static boolean busy;
  private static boolean hasBackground = false;
  private static boolean exitRequested;

  private static DataInputStream loadReader;
  private static boolean initDone;
  private static boolean busy2;

  private static int[] selectionSlots = new int[5];
  private static int[] modeRanges = new int[5];
  private static int cursorIndex;
  private static int phase;
  private static LevelData[] nodes;
  private static int mouseY;
  private static int[] freeNodeStack;
  private static int freeNodeCount;
  private static int alpha;
  private static int dragMode;
  private static int bgColorIndex;
  private static int borderWidth;
  private static int bulletX;
  private static int bulletY;
  private static int bulletSpeed;

  private static int activeNode;
  private static int collisionMode;
  private static int effectCount;
  private static int pendingFocus;

  private static int boundsMinX;
  private static int boundsMinY;
  private static int boundsMaxX;
  private static int boundsMaxY;
  private static int[] changeLog;

  // Blends position values 1 and 3 of the node by alpha (8.8 fixed point)
  private static int mixChannels(int i) {
    LevelData slot;
    if ((slot = nodes[findSlotById(i)]).itemIds == null) {
      return 0;
    }

    // alpha is scaled by 16, so 0 gives weight 0 and 16 gives 256, which takes value 1 alone. 8
    // gives 128, an even mix.
    long weight = ((long) alpha << 8) / 16L;
    // The sum carries the 8-bit weight on top of the 8-bit fraction, hence the long and the shift
    // by 16. Example: 2560 and 5120 at weight 128 give 983040, shifted to 15.
    return (int) (slot.itemIds[1] * weight + slot.itemIds[3] * (256L - weight) >> 16);
  }

  /**
   * Adds goalX plus an offset for the node and each ancestor, turning a local x into a screen x.
   * heightTiles holds the parent id, and -1 ends the walk at the root.
   */
  private static int measureWidth(int i, int j) {
    int parent;
    for (; i != -1; i = parent) {
      LevelData slot = nodes[findSlotById(i)];

      int offset = 0;

      if (slot.heightTiles != -1) {
        offset = snapX(slot.widthTiles, interpolatePosition(slot.heightTiles));
      }

      parent = slot.heightTiles;

      j += slot.goalX + offset;
    }

    return j;
  }

  /**
   * Same walk as measureWidth, for y, with the offset taken from mixChannels of the parent.
   */
  private static int measureHeight(int i, int j) {
    int parent;
    for (; i != -1; i = parent) {
      LevelData slot = nodes[findSlotById(i)];

      int offset = 0;

      if (slot.heightTiles != -1) {
        offset = snapY(slot.widthTiles, mixChannels(slot.heightTiles));
      }

      parent = slot.heightTiles;

      j += slot.goalY + offset;
    }

    return j;
  }

  /**
   * Inverse walk, starting with the node itself: each level removes goalX and the whole-unit part
   * of itemIds[0]. The body runs at least once, so i must be a valid id.
   */
  private static int subtractOffsetX(int i, int j) {
    LevelData slot;
    for (; ; i = slot.heightTiles) {
      slot = nodes[findSlotById(i)];
      if (slot.itemIds != null) {
        j -= slot.itemIds[0] >> 8;
      }

      j -= slot.goalX;
      if (slot.heightTiles == -1) {
        break;
      }
    }

    return j;
  }

  private static int subtractOffsetY(int i, int j) {
    LevelData slot;
    for (; ; i = slot.heightTiles) {
      slot = nodes[findSlotById(i)];
      if (slot.itemIds != null) {
        j -= slot.itemIds[1] >> 8;
      }

      j -= slot.goalY;
      if (slot.heightTiles == -1) {
        break;
      }
    }

    return j;
  }

  /**
   * Zeroes each count along with its array, so later growth starts again at index 0.
   */
  private static void releaseNode(LevelData slot) {
    if (slot.spawnY != null) {
      slot.spawnY = null;
    }

    if (slot.tilesMap != null) {
      slot.tilesMap = null;
      slot.tileCount = 0;
    }

    if (slot.collisionMap != null) {
      slot.collisionMap = null;
      slot.spawnCount = 0;
    }

    if (slot.spawnX != null) {
      slot.spawnX = null;
    }

    if (slot.itemIds != null) {
      slot.itemIds = null;
    }

    if (slot.title != null) {
      slot.title = null;
    }

    // loaded = true marks the slot as released. dispatchPendingEvent and updateNodeState skip such
    // slots.
    slot.loaded = true;
  }

  private static void setPendingFocus(int i) {
    pendingFocus = i;
    // Applied at once only in phase 1, and only when no active node has timeLimit bit 128 set.
    // Otherwise the value is just stored.
    if (phase != 1 || pendingFocus == -1 || activeNode != -1 && (nodes[findSlotById(activeNode)].timeLimit & 128) != 0) {
      return;
    }

    setActiveSprite(pendingFocus);
  }

  private static void resetScene() {
    for (int i = 0; i < 250; ++i) {
      releaseNode(nodes[i]);
    }

    freeNodeCount = 0;

    int i2;
    // Pushed from 249 down, so the last entry of the stack is 0, with 1 below it.
    for (i2 = 249; i2 >= 0; --i2) {
      freeNodeStack[freeNodeCount] = i2;
      freeNodeCount += 1;
    }

    cursorIndex = 0;
    mouseY = 0;
    alpha = 0;
    LevelData slot;
    (slot = allocNode(0, -1)).widthTiles = 0;
    slot.goalY = 0;
    slot.goalX = 0;
    slot.checkpointX = screenWidth;
    slot.checkpointY = screenHeight;
    setStateBits(0, 1024, true);
    setNodeName(0, "ROOT");
    phase = 1;
    setPendingFocus(-1);
    phase = 0;
    dragMode = 1;
    bgColorIndex = -1;
    bulletSpeed = 0;
    bulletY = 0;
    borderWidth = -1;
    bulletX = -1;
    activeNode = -1;
    setActiveSprite(0);
    setWorldMode(1);
    effectCount = 0;
    pendingFocus = -1;
    i2 = 0;
    collisionMode = 0;
  }

  private static void setNodeName(int i, String s) {
    // Appending to an empty StringBuffer copies the text. A null name is stored as "null".
    nodes[findSlotById(i)].title = (new StringBuffer()).append("").append(s).toString();
  }

  private static String getNodeName(int i) {
    return nodes[findSlotById(i)].title;
  }

  private static void setSlotValue(int i, int j, int k) {
    int i2;
    // When index j is not yet present, j+1 zero entries are appended after the existing ones. The
    // array then holds at least j+1 values, and older values stay in place.
    if ((nodes[findSlotById(i)].spawnCount) <= j) {
      for (i2 = 0; i2 <= j; ++i2) {
        if ((nodes[findSlotById(i)].collisionMap) == null || nodes[findSlotById(i)].spawnCount >= nodes[findSlotById(i)].collisionMap.length) {
          nodes[findSlotById(i)].collisionMap = growArray(nodes[findSlotById(i)].collisionMap);
        }

        nodes[findSlotById(i)].collisionMap[nodes[findSlotById(i)].spawnCount] = 0;
        nodes[findSlotById(i)].spawnCount += 1;
      }
    }

    nodes[findSlotById(i)].collisionMap[j] = k;
  }

  private static int getSlotValue(int i, int j) {
    // No range check here, so j must be below spawnCount.
    return nodes[findSlotById(i)].collisionMap[j];
  }

  private static void setSlotSecond(int i, int j, int k) {
    int i2;
    // The value always lands at index 1, whatever j is. The array is first grown to at least two
    // entries.
    if ((nodes[findSlotById(i)].tileCount) <= 1) {
      for (i2 = 0; i2 <= 1; ++i2) {
        if ((nodes[findSlotById(i)].tilesMap) == null || nodes[findSlotById(i)].tileCount >= nodes[findSlotById(i)].tilesMap.length) {
          nodes[findSlotById(i)].tilesMap = growArray(nodes[findSlotById(i)].tilesMap);
        }

        nodes[findSlotById(i)].tilesMap[nodes[findSlotById(i)].tileCount] = 0;
        nodes[findSlotById(i)].tileCount += 1;
      }
    }

    nodes[findSlotById(i)].tilesMap[1] = k;
  }

  private static int getSlotSecond(int i, int j) {
    // Returns 0 when the array is absent or j is past tileCount.
    return nodes[findSlotById(i)].tilesMap != null && nodes[findSlotById(i)].tileCount > j?nodes[findSlotById(i)].tilesMap[j]:0;
  }

  private static void paintNode(LevelData node) {
    int savedClipX;
    int savedClipY;
    int savedClipWidth;
    // Only nodes with timeLimit bit 1 are drawn, children included.
    if ((node.timeLimit & 1) != 0) {
      savedClipX = clipX;
      savedClipY = clipY;
      savedClipWidth = clipWidth;
      int savedClipHeight = clipHeight;
      int left = measureWidth(node.widthTiles, 0);
      int top = measureHeight(node.widthTiles, 0);
      // With bit 64 the node draws pass 0 before its children and pass 1 after them. moveNode is
      // used when itemCount is nonzero.
      if ((node.timeLimit & 64) != 0) {
        if (node.itemCount != 0) {
          moveNode(node.widthTiles, 0, left, top, node.checkpointX, node.checkpointY);
        } else {
          drawMenuItem(node.widthTiles, node.tilesMap, 0, left, top, node.checkpointX, node.checkpointY);
        }
      }

      // clip the children to this node's box intersected with the current clip
      int boxW = node.checkpointX + 1;
      // The box is one pixel wider and taller than checkpointX/Y. Example: left 10 and width 20
      // reach 31, and a clip ending at 25 cuts that to 25.
      int boxH = node.checkpointY + 1;
      int drawW = boxW;
      int top0 = top;
      int left0 = left;
      int curClipX = clipX;
      int curClipY = clipY;
      int clipRight = curClipX + clipWidth;
      int clipBottom = curClipY + clipHeight;
      int fromX = left0;
      int fromY = top0;
      int right = left0 + drawW;
      int bottom = top0 + boxH;
      if(left0 < curClipX) {
        fromX = curClipX;
      }

      if(right > clipRight) {
        right = clipRight;
      }

      if(top0 < curClipY) {
        fromY = curClipY;
      }

      if(bottom > clipBottom) {
        bottom = clipBottom;
      }

      setClipRect(fromX, fromY, right - fromX, bottom - fromY);
      // Children are painted from the last index down, so index 0 ends on top.
      int child = node.spawnTypes - 1;

      while(true) {
        if(child < 0) {
          // The entry clip is restored before pass 1, so that pass is not limited to the node's
          // box.
          setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
          if((node.timeLimit & 64) != 0) {
            if(node.itemCount != 0) {
              moveNode(node.widthTiles, 1, left, top, node.checkpointX, node.checkpointY);
            } else {
              drawMenuItem(node.widthTiles, node.tilesMap, 1, left, top, node.checkpointX, node.checkpointY);
            }
          }

          return;
        }

        paintNode(nodes[getChildId(node, child)]);
        --child;
      }
    }
  }

  // Removes the first live node whose timer has run out (-2 means at once)
  private static void dispatchPendingEvent() {
    int i = 0;
    // j is the id stored in slot i, and the slot is then looked up again by that id.
    int j = nodes[0].widthTiles;

    while(i < 250) {
      LevelData slot;
      // layerCCount -1 means no timer. Comparing through the difference keeps the test right when
      // animFrame wraps. Only one node is removed per call.
      if (!nodes[i].loaded && (slot = nodes[findSlotById(j)]).layerCCount != -1 && (animFrame - slot.layerCCount >= 0 || slot.layerCCount == -2)) {
        removeNode(slot.widthTiles, false);
        return;
      }

      ++i;
      // The modulo keeps the read inside the array on the last step, when i is 250.
      j = nodes[i % 250].widthTiles;
    }
  }

  private static void updateChildren(LevelData node) {
    int index = 0;
    // Children are updated before the node itself.
    int childId = nodes[findSlotById(node.widthTiles)].spawnTypes > 0?nodes[findSlotById(node.widthTiles)].spawnY[0]:-1;

    while(true) {
      int current = childId;
      if(index >= nodes[findSlotById(node.widthTiles)].spawnTypes) {
        break;
      }

      updateChildren(nodes[findSlotById(current)]);
      // The next id is read ahead, and the modulo avoids reading past the last child.
      childId = nodes[findSlotById(node.widthTiles)].spawnY[(index + 1) % nodes[findSlotById(node.widthTiles)].spawnTypes];
      ++index;
    }

    if(node.itemIds != null) {
      boolean movingX;
      boolean movingY;

      // An axis counts as moving when its value has magnitude at least 128. Node type 3 always
      // counts as moving.
      movingX = (getSpriteX(node.widthTiles) < 0?-getSpriteX(node.widthTiles):getSpriteX(node.widthTiles)) >= 128 || getNodeType(node.widthTiles) == 3;
      movingY = (getSpriteY(node.widthTiles) < 0?-getSpriteY(node.widthTiles):getSpriteY(node.widthTiles)) >= 128 || getNodeType(node.widthTiles) == 3;

      int moving;
      if((movingX) || movingY) {
        moving = 1;
      } else {
        moving = 0;
      }

      boolean isMoving = moving != 0;
      boolean wasMoving = (node.bonus & 1) != 0;
      // Flag 8388608 is applied once, on the call where movement stops. Bonus bit 0 keeps the
      // state for the next call.
      if(!isMoving && wasMoving) {
        applySpriteFlag(node.widthTiles, 8388608);
      }

      node.bonus &= -2;
      if(isMoving) {
        node.bonus |= 1;
      }
    }

  }

  private static void updateNodeState(LevelData node) {
    // Pending removals run both before and after the walk, so a node removed by the first call is
    // skipped.
    dispatchPendingEvent();
    if((node.loaded)) {
      return;
    }

    int id = node.widthTiles;

    switch((nodes[findSlotById(id)]).itemCount) {
    case 1:
      syncOffset(id);
      break;
    case 3:
      int slotValue;
      // Slot 0 indexes mapData, and -1 means no link. The node needs at least one collisionMap
      // entry here.
      if((slotValue = getSlotValue(id, 0)) != -1) {
        setEnabled(id, mapData[slotValue] != 0);
      }
      break;
    default:
      break;
    }

    for(int index = 0; index < node.spawnTypes; ++index) {
      updateNodeState(nodes[getChildId(node, index)]);
    }

    dispatchPendingEvent();
  }

  private static void computeChildBounds(int id) {
    // With no children the bounds stay at these extremes. Results are in the parent's local
    // coordinates.
    boundsMinX = Integer.MAX_VALUE;
    boundsMinY = Integer.MAX_VALUE;
    boundsMaxX = Integer.MIN_VALUE;
    boundsMaxY = Integer.MIN_VALUE;
    LevelData parent = nodes[findSlotById(id)];

    for(int index = 0; index < parent.spawnTypes; ++index) {
      LevelData child = nodes[findSlotById(parent.spawnY[index])];
      if(boundsMinX > child.goalX) {
        boundsMinX = child.goalX;
      }

      if(boundsMinY > child.goalY) {
        boundsMinY = child.goalY;
      }

      if(boundsMaxX < child.goalX + child.checkpointX) {
        boundsMaxX = child.goalX + child.checkpointX;
      }

      if(boundsMaxY < child.goalY + child.checkpointY) {
        boundsMaxY = child.goalY + child.checkpointY;
      }
    }

  }

  private static void paintScene() {
    paintNode(nodes[0]); //base container
  }

  private static int createNode(int id, int parentId, int x, int y, int width, int height, boolean flag) {
    LevelData node;
    (node = allocNode(id, parentId)).goalX = x;
    node.goalY = y;
    node.checkpointX = width;
    node.checkpointY = height;
    // Bit 64 makes paintNode draw the node's own passes. flag is not read.
    node.timeLimit |= 64;

    return node.widthTiles;
  }

  private static void enableBranch(int id) {
    setNodeType(id, 1);

    for(int parent = (nodes[findSlotById(id)]).heightTiles; parent != -1; parent = (nodes[findSlotById(parent)]).heightTiles) {
      // Only ancestors of type 0 become 1. Other types are left as they are.
      if(getNodeType(parent) == 0) {
        setNodeType(parent, 1);
      }
    }

  }

  private static void disableBranch(int id) {
    setNodeType(id, 0);

    for(int parent = (nodes[findSlotById(id)]).heightTiles; parent != -1; parent = (nodes[findSlotById(parent)]).heightTiles) {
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

  private static boolean isContainerType(int i) {
    int nodeType;
    return (nodeType = getNodeType( i ) ) == 5 || nodeType == 4;
  }

  private static int findNodeAt(LevelData node, int x, int y) {
    int left = measureWidth(node.widthTiles, 0);
    int top = measureHeight(node.widthTiles, 0);

    // The box is half-open. Types 4 and 5 hide the node and its whole subtree from picking.
    // Children are tried from index 0, the one painted last, so the topmost hit wins.
    if(x >= left && y >= top && x < left + node.checkpointX && y < top + node.checkpointY && !isContainerType(node.widthTiles)) {
      for(int index = 0; index < node.spawnTypes; ++index) {
        int found;
        if((found = findNodeAt(nodes[getChildId(node, index)], x, y)) != -1) {
          return found;
        }
      }

      return node.widthTiles;
    } else {
      return -1;
    }
  }

  private static void setBounds(int id, int minX, int minY, int maxX, int maxY) {
    LevelData node;
    initLayout(node = nodes[findSlotById(id)]);
    // Bounds are kept in whole units, while positions are kept shifted left by 8.
    node.itemIds[8] = maxX;
    node.itemIds[10] = maxY;
    node.itemIds[9] = minX;
    node.itemIds[11] = minY;
  }

  private static boolean isValidNode(int id) {
    return findSlotById( id ) != -1;
  }

  private static void setLowerLimits(int id, int x, int y) {
    LevelData node = nodes[findSlotById(id)];
    // -1 leaves an axis unchanged. Without bit 16 for x, or bit 32 for y, the limit is set equal
    // to the other one, so that axis has no range. itemIds must already exist.
    if(x != -1) {
      if((node.timeLimit & 16) != 0) {
        node.itemIds[4] = subtractOffsetX(id, x) << 8;
      } else {
        node.itemIds[4] = node.itemIds[6];
      }
    }

    if(y != -1) {
      if((node.timeLimit & 32) != 0) {
        node.itemIds[5] = subtractOffsetY(id, y) << 8;
      } else {
        node.itemIds[5] = node.itemIds[7];
      }
    }

  }

  private static void setUpperLimits(int id, int x, int y) {
    LevelData node = nodes[findSlotById(id)];
    if(x != -1) {
      if((node.timeLimit & 16) != 0) {
        node.itemIds[6] = subtractOffsetX(id, x) << 8;
      } else {
        node.itemIds[6] = node.itemIds[4];
      }
    }

    if(y != -1) {
      if((node.timeLimit & 32) != 0) {
        node.itemIds[7] = subtractOffsetY(id, y) << 8;
      } else {
        node.itemIds[7] = node.itemIds[5];
      }
    }

  }

  private static int pickNodeAt(int x, int y) {
        return findNodeAt(nodes[0], x, y);
  }

  private static void setFieldValue(int id, int index, int value) {
    // bit 0x8000 of the index marks a value given in whole units
    if((index & 0x8000) != 0) {
      // Clears bit 15. Example: index 0x8003 with value 5 stores 1280 in itemIds[3].
      index &= -32769;
      value <<= 8;
    }

    initLayout(nodes[findSlotById(id)]);
    nodes[findSlotById(id)].itemIds[index] = value;
  }

  private static int clampDeltaX(LevelData node, int value) {
    int delta = 0;
    if(node.itemIds != null) {
      int min = node.itemIds[11];
      int max = node.itemIds[10];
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
    if(node.itemIds != null) {
      int min = node.itemIds[9];
      int max = node.itemIds[8];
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
      if(x < node.itemIds[9]) {
        x = node.itemIds[9];
      }

      if(x > node.itemIds[8]) {
        x = node.itemIds[8];
      }

      node.itemIds[2] = (node.itemIds[0] = x << 8);
      node.itemIds[28] = Integer.MIN_VALUE;
    }

    if(y != Integer.MIN_VALUE) {
      if(y < node.itemIds[11]) {
        y = node.itemIds[11];
      }

      if(y > node.itemIds[10]) {
        y = node.itemIds[10];
      }

      node.itemIds[3] = (node.itemIds[1] = y << 8);
      node.itemIds[29] = Integer.MIN_VALUE;
    }

  }

  private static void setTargetPosition(int id, int x, int y) {
    LevelData node = nodes[findSlotById(id)];
    if(x != Integer.MIN_VALUE) {
      if(x < node.itemIds[9]) {
        x = node.itemIds[9];
      }

      if(x > node.itemIds[8]) {
        x = node.itemIds[8];
      }

      // Only the target is set, and the current position is untouched.
      node.itemIds[28] = x << 8;
    }

    if(y != Integer.MIN_VALUE) {
      if(y < node.itemIds[11]) {
        y = node.itemIds[11];
      }

      if(y > node.itemIds[10]) {
        y = node.itemIds[10];
      }

      node.itemIds[29] = y << 8;
    }

  }

  private static int getProgress(int id) {
    LevelData node;
    int value = (node = nodes[findSlotById(id)]).itemIds[27];
    // Modes 2 and 3 divide by the whole-unit part of index 24. That value must then be at least
    // 256, or the division fails. Other modes give 0.
    switch(node.itemIds[21]) {
    case 1:
      return value;
    case 2:
    case 3:
      return value / (node.itemIds[24] >> 8);
    default:
      return 0;
    }
  }

  /**
   * Unlike measureWidth, only goalX is summed, with no offset.
   */
  private static int sumWidths(int id, int total) {
    int parent;
    for(; id != -1; id = parent) {
      LevelData node = nodes[findSlotById(id)];
      parent = nodes[findSlotById(id)].heightTiles;
      total += node.goalX;
    }

    return total;
  }

  /**
   * Adds each goalY plus the whole-unit part of itemIds[1] where present.
   */
  private static int sumHeights(int id, int total) {
    int parent;
    for(; id != -1; id = parent) {
      LevelData node = nodes[findSlotById(id)];
      int offset = 0;
      if(node.itemIds != null) {
        offset = node.itemIds[1] >> 8;
      }

      parent = nodes[findSlotById(id)].heightTiles;
      total += offset + node.goalY;
    }

    return total;
  }

}
