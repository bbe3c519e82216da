import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] workInts;
    private static int workIndex;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] pngInput = new byte[1277890];
    private static int pngInputLength;
    private static byte[] pngOutput = new byte[1277890];
    private static int pngOutputLength;
    private static int pngOutputPos;
    private static int bitBuffer = 0;
    private static int bitCount = 0;
    private static byte[] resourceData;
    private static int soundVolume = 100;
    private static int canvasWidth;
    private static int canvasHeight;
    private static int frameCounter;
    private static int selectedIndex = -1;
    private static int animFrame;
    private static int lastFrame;
    private static boolean paused;
    private static boolean repaintNeeded;
    private static byte[] mapData;
    private static byte[] saveData;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static byte loadStage;
    private static boolean loading;
    private static DataInputStream resourceStream;
    private static boolean running = false;
    private static boolean initialized;
    private static boolean exitRequested = false;
    private static boolean touchActive;
    private static boolean dragActive;
    private static int[] touchXs = new int[5];
    private static int[] touchYs = new int[5];
    private static NodeData[] nodes;
    private static int mouseY;
    private static int[] actorOrder;
    private static int actorCount;
    private static int[] g_FreeNodeStack;
    private static int freeNodeCount;
    private static int alpha;
    private static int activeNode;
    private static int hitNode;
    private static Effect[] effects;
    private static int effectCount;
    private static int navOffsetRight;
    private static int navOffsetDown;
    private static int navOffsetLeft;
    private static int navOffsetUp;
    private static String statusText;
    private static int[] sortBuffer;

    private static void nodeClamp(int nodeId) {
        NodeData node;
        // Walks up to the root, keeping each node inside its parent by moving the parent's target;
        // stops at the first parent without layout.
        while ((node = nodes[getNodeIndex(nodeId)]) .parentId != -1) {
            NodeData parent = nodes[getNodeIndex(node.parentId)];
            if (parent.layout == null) {
                return;
            }
            int snxX = snapX(node.widthTiles, parent.layout[0] >> 8);
            int snapY = snapY(node.widthTiles, parent.layout[1] >> 8);
            // x
            if (node.goalX + snxX < 0) {
                // 0x80000000 is passed for the axis that is not being adjusted.
                setTargetPosition(node.parentId, -node.goalX, 0x80000000);
            } else if (node.goalX + node.checkpointX + snxX > parent.checkpointX) {
                setTargetPosition(node.parentId, parent.checkpointX - node.checkpointX - node.goalX, 0x80000000);
            }
            if (node.goalY + snapY < 0) {
                setTargetPosition(node.parentId, 0x80000000, -node.goalY);
            } else if (node.goalY + node.checkpointY + snapY > parent.checkpointY) {
                setTargetPosition(node.parentId, 0x80000000, parent.checkpointY - node.checkpointY - node.goalY);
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
                int send = -1;
                int x = getNodeXTotal(nodeId, 0) + offsetX;
                int y = getNodeYTotal(nodeId, 0) + offsetY;

                // Distance is measured only along the dominant axis; when |dirX| equals |dirY| the
                // vertical axis is used. The strict < keeps the first of equally near nodes.
                boolean horizontal = (dirX < 0 ? -dirX : dirX) > (dirY < 0 ? -dirY : dirY);

                // scans all 250 node slots for the closest one along the main direction
                int j = 0;
                int w = nodes[0].widthTiles;
                while (j < 250) {
                    if (!nodes[j].loaded && w != nodeId && (nodes[getNodeIndex(w)].timeLimit & flags) == flags) {
                        int center;
                        if (horizontal) {
                            center = getNodeXTotal(w, 0) + (getNodeHeight(w) >> 1);
                            if ((dirX <= 0 || center > x) && (dirX >= 0 || center < x)
                                    && (x - center < 0 ? -(x - center) : x - center) < best) {
                                best = x - center < 0 ? -(x - center) : x - center;
                                send = w;
                            }
                        } else {
                            center = getNodeYTotal(w, 0) + (getNodeWidth(w) >> 1);
                            if ((dirY <= 0 || center > y) && (dirY >= 0 || center < y)
                                    && (y - center < 0 ? -(y - center) : y - center) < best) {
                                best = y - center < 0 ? -(y - center) : y - center;
                                send = w;
                            }
                        }
                    }

                    j++;
                    // w always trails j by one step; the modulo keeps the read after the last
                    // increment (j == 250) inside the array, and that value is never used.
                    w = nodes[j % 250].widthTiles;
                }

                hitNode = send;
                break;
            default:
                break;
        }
        return hitNode;
    }

    private static int findNodeInDirection(int nodeId, int originX, int originY, int dirX, int dirY, int flags, int bestScore) {
        NodeData node = nodes[getNodeIndex(nodeId)];
        for (int index = 0; index < node.spawnTypes; index++) {
            NodeData child = nodes[getNodeIndex(node.spawnY[index])];
            if (child.widthTiles != activeNode && !isControlKey(child.widthTiles)) {
                int left = child.goalX;
                int top = child.goalY;
                int width = child.checkpointX;
                int height = child.checkpointY;
                int right = left + width;
                int centerX = left + (width >> 1);
                int centerY = top + (height >> 1);
                if ((child.timeLimit & flags) != flags) {
                    // search inside the child, shifted into its coordinates
                    prepareNode(child.widthTiles);
                    int shiftX = 0;
                    int shiftY = 0;
                    if ((dirY < 0 ? -dirY : dirY) > (dirX < 0 ? -dirX : dirX)) {
                        if (dirY > 0) {
                            shiftY = 0 + navOffsetDown;
                        } else {
                            shiftY = 0 + navOffsetUp;
                        }
                    } else if (dirX > 0) {
                        shiftX = 0 + navOffsetRight;
                    } else {
                        shiftX = 0 + navOffsetLeft;
                    }
                    // The origin is moved into the child's coordinates, plus the nav offset for
                    // the dominant direction, and the best score is threaded through so a
                    // candidate must beat every earlier one.
                    bestScore = findNodeInDirection(child.widthTiles, originX - left + shiftX, originY - top + shiftY, dirX, dirY, flags, bestScore);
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
                                hitNode = child.widthTiles;
                            }
                        }
                    }
                }
            }
        }
        return bestScore;
    }

    /**
     * Argument order is (y, x); the effect slot at effectCount must already exist.
     */
    private static void queueEvent(int y, int x, int data) {
        effects[effectCount].x = x;
        effects[effectCount].y = y;
        effects[effectCount].kind = 1;
        effects[effectCount].startTime = animFrame;
        ++effectCount;
    }

    private static void moveNode(int canvas, int x, int y, int h, int w, int offsetX) {
        drawMenuItem(canvas, nodes[getNodeIndex(canvas)].tilesMap, x, y, h, w, offsetX);
    }

    private static int computeValue(int nodeId, int var) {
        NodeData node = nodes[getNodeIndex(nodeId)];
        switch(node.itemCount) {
            case 1:
                int mode = 0;
                switch(mode)
                {
                    case 0:
                        // Slot 4 nonzero selects the vertical axis, clamped to [0, checkpointY];
                        // otherwise the horizontal one, clamped to [0, checkpointX].
                        var =  getSlotValue(nodeId, 4) != 0 ? 1 : 0;
                        return var == 0 ? (interpolatePosition(nodeId) < 0 ? 0 : (interpolatePosition(nodeId) > nodes[getNodeIndex(nodeId)].checkpointX ? nodes[getNodeIndex(nodeId)].checkpointX : interpolatePosition(nodeId))) :
                                (mixChannels(nodeId) < 0 ? 0 : (mixChannels(nodeId) > nodes[getNodeIndex(nodeId)].checkpointY ? nodes[getNodeIndex(nodeId)].checkpointY : mixChannels(nodeId)));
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
        NodeData node = nodes[getNodeIndex(id)];
        int start = getSlotValue(id, 1);
        int length = getSlotValue(id, 2);
        int value = node.layout[24];

        // Rounds to nearest by adding half the divisor: position 3 with layout[24] = 512 gives
        // (768 + 256) / 512 = 2. Needs a layout with layout[24] nonzero.
        int off = ((interpolatePosition(id) << 8) + (value >> 1)) / value;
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
            // The previous offset is left in actorOrder[0] before the change flag is raised.
            actorOrder[0] = offset;
            applySpriteFlag(nodeId, 4<<20);
        }
    }


    private static void setOffsetFromValue(int nodeID, int value) {
        int i = value - getSlotValue(nodeID, 1);
        int h = getSlotValue(nodeID, 4) != 0 ? 1 : 0;
        NodeData node =  nodes[getNodeIndex(nodeID)];
        int value1 = node.layout[24];

        if (h!=0)
        {
            // Inverse of computeClampedOffset, truncating: value - start = 2 with layout[24] = 512
            // moves to 4. Only the axis chosen by slot 4 changes; the other coordinate is kept.
            setPosition(nodeID, interpolatePosition(nodeID),(i * value1)>>8);
            return;
        }

        setPosition(nodeID,(i * value1)>>8, mixChannels(nodeID));
    }



    private static boolean isEnabled(int nodeID) {
        return getSlotValue(nodeID, 1) != 0;
    }

    //set node to active status
    private static void setEnabled(int nodeID, boolean enabled) {
        boolean enable1 = enabled;
        int state = enable1 ? 1 : 0;
        // Only a real change writes the slot and raises the flag.
        if(state != getSlotValue(nodeID, 1))
        {
            setSlotValue(nodeID, 1, state);
            applySpriteFlag(nodeID, 4<<20);
            int x;
            // A non-negative slot 0 is an index into mapData, which mirrors the state; turning on
            // index 1 also vibrates for 100.
            if((x = getSlotValue(nodeID, 0)) >= 0)
            {
                mapData[x] = (byte)state;
                if(x == 1 && state > 0)
                {
                    vibrate(100);
                }
                handleStateChange(x);
                loadOptions();
            }
        }

    }

    private static void setStateBits(int nodeID, int flags, boolean state) {
        if(state) {
            addStateBits(nodeID, flags);
            return;
        }
        nodes[getNodeIndex(nodeID)].timeLimit &= ~flags;
    }

    private static void addStateBits(int nodeID, int flags) {
        nodes[getNodeIndex(nodeID)].timeLimit |= flags;
    }

    private static void addChangeFlags(int nodeID, int flags) {
        NodeData node = nodes[getNodeIndex(nodeID)];
        // these changes need layout data
        if ((flags & 0x7380) != 0) {
            initLayout(node);
        }
        node.layerBCount |= flags;
    }

    private static void removeNode(int nodeId, boolean parentRemoved) {
        applySpriteFlag(nodeId, 131072);
        NodeData node = nodes[getNodeIndex(nodeId)];
        // Children are removed with parentRemoved set so they do not splice themselves out of this
        // list while it is being iterated; the whole list is discarded anyway.
        for (int i = 0; i < node.spawnTypes; i++) {
            removeNode(node.spawnY[i], true);
        }
        if (activeNode == nodeId) {
            // move the focus to the nearest ancestor with flag 0x80
            int focus;
            if ((focus = activeNode) != 0) {
                // Focus climbs to the nearest ancestor with flag 0x80, stopping at node 0.
                while ((focus = nodes[getNodeIndex(focus)].parentId) != 0 && (nodes[getNodeIndex(focus)].timeLimit & 0x80) == 0) {}
            }
            setActiveNode(focus);
        }
        NodeData parent = nodes[getNodeIndex(node.parentId)];
        if (node.parentId != -1 && !parentRemoved) {
            for (int i = 0; i < parent.spawnTypes; i++) {
                if (parent.spawnY[i] == nodeId) {
                    for (int k = i; k < parent.spawnTypes - 1; k++) {
                        parent.spawnY[k] = parent.spawnY[k + 1];
                    }
                    parent.spawnTypes--;
                    break;
                }
            }
        }
        // The slot goes back on the free stack and the live count drops, undoing allocNode.
        g_FreeNodeStack[freeNodeCount] = getNodeIndex(nodeId);
        freeNodeCount++;
        releaseNode(node);
        mouseY--;
    }


    private static int getChildId(NodeData parent, int index) {
        return getNodeIndex(parent.spawnY[index]);
    }

    private static void setPriority(int nodeId, int priority) {
        NodeData node = nodes[getNodeIndex(nodeId)];
        boolean set = priority > node.layerACount;
        node.layerACount = priority;
        // Only a raised priority reorders, because reorderChild can only move a node forward.
        if(set){
            reorderChild(nodeId);
        }
    }

    private static void reorderChild(int nodeId) {

        NodeData node;
        while((node = nodes[getNodeIndex(nodeId)]).parentId != -1)
        {
            NodeData parentNode = nodes[getNodeIndex(node.parentId)];
            int k = -1;
            for(int i = 0; i < parentNode.spawnTypes; i++) {
                if(parentNode.spawnY[i] == node.widthTiles) {
                    k = i;
                    break;
                }
            }

            int nextK = -1;
            for(int i2 = k; i2>=0; i2--) {
                // Stops just after the nearest earlier sibling with strictly higher priority, so
                // the list stays in descending priority and the moved node goes ahead of equal
                // ones. Nodes only move toward the front.
                if((i2 == 0) || (nodes[getNodeIndex(parentNode.spawnY[i2-1])].layerACount > node.layerACount)) {
                    nextK = i2;
                    break;
                }
            }

            for(int i2 = k; i2 > nextK; i2--) {
                parentNode.spawnY[i2] = parentNode.spawnY[i2 - 1];
            }
            // The node must be in its parent's list; otherwise k stays -1 and this index is out of
            // range.
            parentNode.spawnY[nextK] = node.widthTiles;

            if(node.parentId == -1) {
                return;
            }
            // Repeats one level up until the root (parentId -1).
            nodeId = node.parentId;
        }


    }

    private static void initLayout(NodeData node) {

        //Adds layout info
        if (node.layout == null) {
            int arrayLength = 37;
            node.layout = new int[arrayLength];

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

    private static NodeData allocNode(int tile, int parentNodeId) {
        // Pops the free stack; node ids come from actorCount and never repeat, while slots are
        // reused, so lookups must go through getNodeIndex.
        int top = freeNodeCount - 1;
        freeNodeCount = top;
        int slot = g_FreeNodeStack[top];
        NodeData node = nodes[slot];
        nodes[slot].loaded = false;
        node.widthTiles = actorCount++;
        node.parentId = parentNodeId;
        node.tilesMap = null;
        node.tileCount = 0;
        node.snapX = null;
        node.spawnCount = 0;
        if (node.tilesMap == null || node.tileCount >= node.tilesMap.length) {
            node.tilesMap = growArray(node.tilesMap);
        }
        node.tilesMap[node.tileCount] = tile;
        node.tileCount++;
        node.itemCount = 0;
        node.title = null;
        node.layerACount = 0;
        node.checkpointY = 0;
        node.checkpointX = 0;
        node.goalY = 0;
        node.goalX = 0;
        node.layerC = 0;
        node.layeraList = null;
        node.timeLimit = 831;
        node.layerBCount = 12520575;
        node.layerCCount = -1;
        node.layout = null;
        node.bonus = 0;
        node.spawnY = null;
        node.spawnTypes = 0;
        node.spawnLimit = new int[24];
        mouseY++;
        // -1 differs from type 0, so the setNodeType call below always runs its transition and
        // raises its flags.
        node.layerB = -1;
        setNodeType(node.widthTiles, 0);
        if (parentNodeId != -1) {
            NodeData parent = nodes[getNodeIndex(parentNodeId)];
            NodeData node2 = nodes[getNodeIndex(node.widthTiles)];
            node2.parentId = parent.widthTiles;
            if (parent.spawnY == null || parent.spawnTypes >= parent.spawnY.length) {
                parent.spawnY = growArray(parent.spawnY);
            }
            // A new child is appended at the end of the parent's list without priority ordering.
            parent.spawnY[parent.spawnTypes] = node2.widthTiles;
            parent.spawnTypes++;
        }
        applySpriteFlag(node.widthTiles, 1024);
        return node;
    }


    private static int findClosestChild(int nodeId, int x1, int y1, int child) {
        NodeData node = nodes[getNodeIndex(nodeId)];
        long curShortestDist = Integer.MAX_VALUE;
        int newId = -1;

        int x = (node.layout[0] >> 8);
        int y = (node.layout[1] >> 8);

        for(int i = 0; i < node.spawnTypes; i++) {
            NodeData childNode;
            childNode = nodes[getNodeIndex(node.spawnY[i])];

            int x2 = childNode.goalX + snapX(childNode.widthTiles, x);
            int y2 = childNode.goalY + snapY(childNode.widthTiles, y);

            // Flags 1 and 8 shift the anchor by half or all of the width, 2 and 32 by half or all
            // of the height.
            if ((child & 1) != 0) {
                x2 += childNode.checkpointX >> 1;
            }

            if ((child & 8) != 0) {
                x2 += childNode.checkpointX ;
            }

            if ((child & 2) != 0) {
                y2 += childNode.checkpointY >> 1;
            }

            if ((child & 32) != 0) {
                y2 += childNode.checkpointY ;
            }

            long dx = x2 - x1;
            long dy = y2 - y1;

            long curDist;

            // Squares are taken in long to avoid int overflow; distances of Integer.MAX_VALUE or
            // more are never chosen, and -1 is returned when no child qualifies.
            if((curDist = (dx *dx + dy *dy)) < curShortestDist) {
                curShortestDist = curDist;
                newId = childNode.widthTiles;
            }
        }

        return newId;
    }

    private static void setNodeType(int nodeID, int type) {
        if (nodeID == -1) {
            return;
        }

        NodeData node = nodes[getNodeIndex(nodeID)];

        // Type 4 is final: once set, the type never changes again.
        if (node.layerB == 4) {
            return;
        }
        if (node.layerB != type) {
            // previous type
            int b = node.layerB;

            if (type == 4) {
                applySpriteFlag(nodeID, 2048);
            }

            if (type == 5) {
                applySpriteFlag(nodeID, 524288);
            } else if(node.layerB == 5) {
                applySpriteFlag(nodeID,262144);
            }

            if (type == 3) {
                initLayout(nodes[getNodeIndex(node.widthTiles)]);

                // When layout[21] is set, the current progress is stored in layout[36] on entering
                // type 3.
                if (nodes[getNodeIndex(node.widthTiles)].layout[21] != 0) {
                    node.layout[36] = getProgress(node.widthTiles);
                }

            } else if (node.layerB != 3) {
                if (node.layerB == 2) {
                    if (type == 0) {
                        applySpriteFlag(nodeID, 32);
                    }

                } else if (node.layerB == 0) {
                    if (type == 1) {
                        applySpriteFlag(nodeID, 4);
                    } else if (type == 2) {
                        applySpriteFlag(nodeID, 16);
                    }

                } else if (node.layerB == 1) {
                    if (type == 0) {
                        applySpriteFlag(nodeID, 8);
                    } else if (type == 2) {
                        applySpriteFlag(nodeID, 16);
                    }
                }
            }

            if (type == 2) {
                reorderChild(node.widthTiles);
            }
            node.layerB = type;

            // The old and new types are left in actorOrder[0] and [1] before the change flag is
            // raised.
            if (isValidNode(nodeID)) {
                actorOrder[0] = b;
                actorOrder[1] = type;
                applySpriteFlag(nodeID, 16<<16);
            }
        }
    }

    private static int getNodeType(int nodeID) {
        if(nodeID == -1) {
            return -1;
        }

        return nodes[getNodeIndex(nodeID)].layerB;
    }


    /**
     * For -1 this returns 0, while getNodeType returns -1.
     */
    private static int getParentId(int node) {
        if (node == -1) {
            return 0;
        }
        return (nodes[getNodeIndex(node)].parentId);
    }

    private static int getNodeY(int node) {
        if (node == -1) {
            return 0;
        }
        return (nodes[getNodeIndex(node)].goalY);
    }

    private static int getNodeHeight(int node) {
        if (node == -1) {
            return 0;
        }
        return nodes[getNodeIndex(node)].checkpointX;
    }

    private static int getNodeWidth(int node) {
        if(node == -1) {
            return 0;
        }

        return(nodes[getNodeIndex(node)].checkpointY);
    }

    private static int findSnapNode(int nodeId, int axis, int[] delta) {
        if (nodeId == -1) {
            return -1;
        }
        NodeData nodeData;
        int result = Integer.MIN_VALUE;
        switch ((nodeData = nodes[getNodeIndex(nodeId)]).itemCount) {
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
        if (result == Integer.MIN_VALUE) {
            if (axis == 2 && magnitude(delta[0]) > magnitude(delta[1])) {
                result = nodeId;
            }
        }
        return result;
    }

    private static int snapX(int nodeId, int fallback) {
        int findSnapNoderesnapx;
        return (((findSnapNoderesnapx = findSnapNode(nodeId, 0, null))) != Integer.MIN_VALUE) ? findSnapNoderesnapx : fallback;
    }

    private static int snapY(int nodeId, int fallback) {
        int snap;
        return (((snap = findSnapNode(nodeId, 1, null))) != Integer.MIN_VALUE) ? snap : fallback;
    }

    private static int interpolatePosition(int id) {
        NodeData node;
        // Blends layout[0] and layout[2] with weight alpha/16 scaled to 256; the >> 16 removes
        // both 8-bit scales. alpha 8 with layout[0] = 2560 and layout[2] = 5120 gives (2560*128 +
        // 5120*128) >> 16 = 15. A node without layout reads as 0.
        return (node = nodes[getNodeIndex(id)]).layout == null ? 0 : (int) (((node.layout[0] * (((long)alpha << 8L) / 16L)) + node.layout[2] * (256L - (((long)alpha << 8L) / 16L)))>>16);
    }

}
