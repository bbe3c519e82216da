import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
   private static int[] pixels;
   private static int pixelWidth;
   private static int pixelHeight;
   private static byte[] iendChunk = "IEND".getBytes();
   private static byte[] idatChunk = "IDAT".getBytes();
   private static byte[] chunkBuffer = new byte[4096];
   private static int chunkStart;
   private static int chunkLength;
   private static byte[] resourceData = new byte[1277890];
   private static int resourceLength;
   private static int readPos = 0;
   private static int loadProgress = 0;
   private static byte[] paletteData;
   private static int progressMax = 100;
   private static int screenWidth;
   private static int screenHeight;
   private static int viewOffset;
   private static Font smallFont = Font.getFont(0, 0, 8);
   private static int selectedIndex = -1;
   private static int previousIndex = -1;
   private static int pressedKey;
   private static int heldKeys;
   private static int releasedKeys;
   private static int frameDelta;
   private static boolean paused;
   private static int frameCount;
   private static int lastTime;
   private static byte[] mapData;
   private static byte[] attributes;
   private static short[] flags;
   private static boolean soundOn;
   private static boolean vibrationOn;
   private static int soundId;
   private static String[] stringTable = new String[253];
   private static boolean loaded = false;
   private static boolean pointerDown;
   private static boolean pointerDragged;
   private static Graphics graphics;
   private static boolean initDone = false;
   private static DataOutputStream outputStream;
   private static DataInputStream loadReader;
   private static boolean soundMuted;
   private static boolean soundForced;
   private static boolean hasSave;
   public static boolean running;
   private static boolean needsRepaint;
   private static boolean debugMode;
   private static boolean hasSelection;
   private static int[] selectionSlots = new int[5];
   private static int selectedSlot;
   private static int titleIndex;
   private static String messageText;
   private static LevelData[] nodes;
   private static int scrollStep;
   private static int scrollLimit;
   private static int[] eventQueue;
   private static int averageDelta;
   private static int debugX;
   private static int debugY;
   private static int debugValue;
   private static String gameTitle;
   private static int savedIndex;
   private static boolean savedFlag;
   private static boolean battleOver;
   private static boolean modeFlag;
   private static String caption;
   private static int currentIndex;
   private static int eventData;
   private static boolean centerMessage;
   private static int barHeight;
   private static int barVelocity;
   private static int barAccel;
   private static int tickerPos;
   private static int pendingAction;
   private static String tickerText;
   private static String lastTickerText;
   private static boolean infoShown;
   private static byte lastState2;
   private static int[] colorTable;
   private static String hintText;
   private static int scrollUpButton;
   private static int scrollDownButton;
   private static int eventIdx;
   private static int maxScroll;

   private static boolean drawMenuItem(int node, int[] item, int state, int x, int y, int width, int height) {
      // Only state 0 draws anything. Every other state returns true at once, so callers cannot
      // tell a skipped item from a drawn one.
      if (state != 0) {
         return true;
      }
      int kind = getNodeKind(node, 0);
      // Item records are four shorts each, starting at flags[2908]: type, parameter, visibility (2
      // means hidden) and label string index. item[1] is the record number.
      short itemType = flags[2908 + (item[1] << 2)];
      short itemParam = flags[2908 + ((item[1] << 2) + 1)];
      setNodeBounds(node, x, y, width, height);
      boolean highlighted = false;
      if (getNodeType(node) == 1 || getNodeType(node) == 2) {
         highlighted = true;
      }

      // The expression repeated throughout reads as the current screen id:
      // selectionSlots[selectedSlot] while a selection exists and the slot index is not negative,
      // otherwise 0.
      if (isFireKey(hasSelection && selectedSlot >= 0 ? selectionSlots[selectedSlot] : 0)) {
         String name = getNodeName(node);
         if (kind == 6) {
            int offset = 25;
            if (isFireKey(hasSelection && selectedSlot >= 0 ? selectionSlots[selectedSlot] : 0)) {
               // This inner check repeats the outer one, so it always holds here. That makes
               // offset equal fontHeight + 1; with a 16 px font the label's y is screenHeight -
               // 17.
               offset = screenHeight - (screenHeight - 1 - getFontHeight(3));
            }

            // The anchor becomes 24 only when the label's x lies right of the screen's middle. At
            // x = 25 that needs a screen narrower than 50 px.
            drawLabel(3, name, 25, screenHeight - offset, 25 > screenWidth >> 1 ? 24 : 20);
            return true;
         }

         if (kind == 5) {
            int labelX = screenWidth - 25;
            int offset = 25;
            if (isFireKey(hasSelection && selectedSlot >= 0 ? selectionSlots[selectedSlot] : 0)) {
               offset = screenHeight - (screenHeight - 1 - getFontHeight(3));
            }

            drawLabel(3, name, labelX, screenHeight - offset, labelX > screenWidth >> 1 ? 24 : 20);
            return true;
         }
      }

      if (kind == 1012) {
         // slider: framed caption above a track with a knob
         int fontHeight = getFontHeight(5);
         // The slider ignores the x passed in and centres itself. Its frame reaches 26 px past
         // each end of the track, so the 26 px knob still fits at either extreme.
         int left = (screenWidth >> 1) - (width >> 1);
         addChild(left - 26, y, width + 52, height, highlighted ? 10 : 1);
         if (highlighted) {
            fillGradient(left - 26, y + 13, width - 3 + 52, height - 13 - 13, 16497207, 16573696, 16);
            // The caption is raised by a quarter of the height so the track can sit below it.
            drawLabel(6, stringTable[32], left + (width >> 1), y + (height - fontHeight >> 1) + 6 - (height >> 2), 17);
         } else {
            fillGradient(left - 26, y + 13, width - 3 + 52, height - 13 - 13, 12982784, 16089600, 16);
            drawLabel(5, stringTable[32], left + (width >> 1), y + (height - fontHeight >> 1) + 6 - (height >> 2), 17);
         }

         int trackY = y + 13 + 6 + height / 3;
         addChild(left, trackY, width, 26, 1);
         fillGradient(left, trackY + 13 - 3, width - 3, 6, 12982784, 16089600, 4);
         int knobX = computeValue(node, 0);
         // The knob is centred on knobX: it starts 13 px to the left, half its 26 px width.
         addChild(left + knobX - 13, trackY - 13, 26, 52, 1);
         fillGradient(left + knobX - 13, trackY - 13 + 13, 23, 26, 12982784, 16089600, 16);
         return true;
      }

      if (kind == 1010) {
         if (!modeFlag || eventData >= 1000) {
            drawSprite(79, x + 22, y + 22, 20, 0);
         }
      } else if (kind == 1011) {
         if (!modeFlag || eventData >= 1000) {
            drawSprite(80, x + 22, y + 22, 20, 0);
         }
      } else if (kind == 1015) {
         // The up arrow appears only when mixChannels of the list is more than 1 away from zero.
         // The down arrow appears only while that value exceeds the list height minus maxScroll.
         if (absValue(mixChannels(eventIdx)) > 1) {
            drawSprite(79, x + 22, y + 22, 20, 0);
         }
      } else if (kind == 1016) {
         if (mixChannels(eventIdx) > getNodeHeight(eventIdx) - maxScroll) {
            drawSprite(80, x + 22, y + 22, 20, 0);
         }
      } else if (kind == 1013) {
         drawSprite(82, x + 22, y + 22, 20, 0);
      } else if (kind == 1014) {
         drawSprite(81, x + 22, y + 22, 20, 0);
      } else if (kind == 2 || kind == 3 || kind == 4 || kind == 5 || kind == 9 && eventData >= 1000 || kind == 999) {
         if (kind == 3 || kind == 4) {
            // widen to the longest child caption and center
            width = 0;
            int container = unlockItem(node);
            int index = 0;
            int child = nodes[findSlotById(container)].spawnTypes > 0 ? nodes[findSlotById(container)].spawnY[0] : -1;
            // The loop stops after spawnTypes children. The modulo on the last step makes the read
            // wrap to slot 0 instead of running past the end of spawnY.
            while (index < nodes[findSlotById(container)].spawnTypes) {
               int textWidth;
               // Each caption gets 60 px of padding. Kind 2 below uses 72 px and also skips
               // children without a name.
               if ((textWidth = getTextWidth(3, getNodeName(child)) + 60) > width) {
                  width = textWidth;
               }

               int[] children = nodes[findSlotById(container)].spawnY;
               index++;
               child = children[index % nodes[findSlotById(container)].spawnTypes];
            }

            x = (screenWidth >> 1) - (width >> 1);
         }

         if (kind == 2) {
            int container = unlockItem(node);
            int index = 0;
            int child = nodes[findSlotById(container)].spawnTypes > 0 ? nodes[findSlotById(container)].spawnY[0] : -1;
            while (index < nodes[findSlotById(container)].spawnTypes) {
               String childName = getNodeName(child);
               int textWidth;
               if (childName != null && (textWidth = getTextWidth(3, getNodeName(child)) + 72) > width) {
                  width = textWidth;
               }

               int[] children = nodes[findSlotById(container)].spawnY;
               index++;
               child = children[index % nodes[findSlotById(container)].spawnTypes];
            }

            x = (screenWidth >> 1) - (width >> 1);
         }

         // Option 15 counts as on when mapData[15] is even. For example, 4 + 1 = 5 has parity 1,
         // so stringTable[63] is shown.
         byte nextState = (byte) (mapData[15] + 1);
         byte parity = (byte) (nextState & 1);
         byte firstOption = mapData[0];
         byte secondOption = mapData[1];
         String caption;
         if (itemType != 4 && itemType != 5) {
            caption = getNodeName(node);
         } else {
            // toggle items show their on/off state after the name
            switch (itemParam) {
            case 0:
               // Option 0 is on for any positive value, but option 1 only for exactly 1.
               caption = new StringBuffer().append(getNodeName(node)).append(" ").append(firstOption > 0 ? stringTable[63] : stringTable[64]).toString();
               break;
            case 1:
               caption = new StringBuffer().append(getNodeName(node)).append(" ").append(secondOption == 1 ? stringTable[63] : stringTable[64]).toString();
               break;
            case 15:
               caption = new StringBuffer().append(getNodeName(node)).append(" ").append(parity == 1 ? stringTable[63] : stringTable[64]).toString();
               break;
            default:
               caption = getNodeName(node);
            }
         }

         int fontHeight = getFontHeight(5);
         addChild(x, y, width, height, highlighted ? 10 : 1);
         if (highlighted) {
            fillGradient(x, y + 13, width - 3, height - 13 - 13, 16497207, 16573696, 16);
            drawLabel(6, caption, x + (width >> 1), y + (height - fontHeight >> 1) + 6, 17);
         } else {
            fillGradient(x, y + 13, width - 3, height - 13 - 13, 12982784, 16089600, 16);
            drawLabel(5, caption, x + (width >> 1), y + (height - fontHeight >> 1) + 6, 17);
         }
      }

      return true;
   }

   private static boolean isButtonKind(int kind) {
      return kind == 21 || kind == 22 || kind == 23 || kind == 24 || kind == 8 || kind == 9 || kind == 10 || kind == 11 || kind == 12 || kind == 13 || kind == 17;
   }

   private static void layoutItems(int screen) {
      if (!infoShown) {
         return;
      }
      resetScene();
      // The caption, index and centring flag are saved only once on entering screen 2 in mode.
      // battleOver blocks later entries from overwriting the saved values.
      if (screen == 2 && modeFlag && pendingAction != 17 && !battleOver) {
         gameTitle = caption;
         savedIndex = currentIndex;
         savedFlag = centerMessage;
         battleOver = true;
      }

      // Three routes: screens valued 1 or 4 that are button kinds open a trophy list; other
      // screens valued 1 or 4 show messageText; all remaining screens build a menu list.
      if (getNodeValue(screen) != 1 && getNodeValue(screen) != 4 || !isButtonKind(screen)) {
         if (getNodeValue(screen) != 1 && getNodeValue(screen) != 4) {
            int bottomMargin = 0;
            // Screens 20 and 18 draw the ticker at the bottom, so the list gives up one line plus
            // 18 px there.
            if ((hasSelection && selectedSlot >= 0 ? selectionSlots[selectedSlot] : 0) == 20 || (hasSelection && selectedSlot >= 0 ? selectionSlots[selectedSlot] : 0) == 18) {
               bottomMargin = getFontHeight(3);
               bottomMargin += 18;
            }
            // The list has a margin of screenWidth/32 on each side and starts 120 +
            // screenHeight/64 + 25 from the top. On a 240x320 screen that is x 7, width 226, top
            // 150.
            eventIdx = createNode(1, 0, screenWidth >> 5, 120 + (screenHeight >> 6) + 25, screenWidth - (screenWidth >> 5) - (screenWidth >> 5), screenHeight - 37 - (120 + (screenHeight >> 6) + 25) - bottomMargin, true);
            int list = eventIdx;
            short menu = flags[screen + 2883];
            short menuType;
            int itemCount;
            // Only menus of type 5 or 0 get items; every other type produces an empty list. A menu
            // record holds its count at +2 and entry numbers from +3 on, where -1 marks an empty
            // slot.
            if ((menuType = flags[2752 + menu]) != 5 && menuType != 0) {
               itemCount = 0;
            } else {
               // count entries that exist and are not hidden
               int visible = 0;
               for (int slot = 3; slot < flags[2752 + (menu + 2)] + 3; slot++) {
                  short entry;
                  if ((entry = flags[2752 + (menu + slot)]) != -1 && flags[2908 + ((entry << 2) + 2)] != 2) {
                     visible++;
                  }
               }
               itemCount = visible;
            }

            int listWidth = getNodeWidth(list);
            if (screen == 0) {
               eventData = -1;
               modeFlag = false;
            }

            if (screen == 18) {
               // Index 2 of records 34 and 40 becomes 0 (shown) and of records 25 and 26 becomes 2
               // (hidden). This runs after itemCount was counted, so the search loop below sees
               // the new visibility while the count did not.
               flags[3046] = 0;
               flags[3010] = 2;
               flags[3070] = 0;
               flags[3014] = 2;
            }

            int itemWidth;
            // Item width is capped at 362 px, however wide the list is.
            if ((itemWidth = listWidth - 45) > 362) {
               itemWidth = 362;
            }

            int focused = -1;
            int itemY = 0;
            // The search must use the same filter as the count above. Otherwise index could pass
            // the last match, entry would end up -1, and the record read below it would go out of
            // range.
            for (int index = 0; index < itemCount; index++) {
               // find the index-th visible entry of the menu
               short entries = flags[screen + 2883];
               int found = 0;
               int slot = 3;
               short entry;
               while (true) {
                  if (slot >= flags[2752 + (entries + 2)] + 3) {
                     entry = -1;
                     break;
                  }
                  short candidate;
                  if ((candidate = flags[2752 + (entries + slot)]) != -1 && flags[2908 + ((candidate << 2) + 2)] != 2) {
                     if (found == index) {
                        entry = candidate;
                        break;
                     }
                     found++;
                  }
                  slot++;
               }

               short label = flags[2908 + ((entry << 2) + 3)];
               int itemNode;
               if (flags[2908 + (entry << 2)] == 5) {
                  byte level = mapData[2];
                  int sliderWidth = itemWidth - 52;
                  int slider = createNode(1012, list, (listWidth - itemWidth >> 1) + 26, itemY, sliderWidth, 102, true);
                  nodes[findSlotById(slider)].itemCount = 1;
                  setSlotValue(slider, 0, 2);
                  setSlotValue(slider, 1, 0);
                  setSlotValue(slider, 2, 64);
                  setSlotValue(slider, 3, level);
                  setSlotValue(slider, 4, 0);
                  setSlotValue(slider, 5, 8);
                  setPriority(slider, 21, 2);
                  // The slider width is scaled by 256 and split into 63 steps. A 310 px slider
                  // gives 310*256/63 = 1259.
                  setPriority(slider, 24, (sliderWidth << 8) / 63);
                  setMaskBits(slider, 896);
                  setChildExtent(slider, 0, 0, sliderWidth, 0);
                  setMaskBits(slider, 4194304);
                  setNodeParam(slider, mapData[2]);
                  itemNode = slider;
                  // Rows are spaced by their height plus 11 px: 102 + 11 for a slider, 51 + 11 for
                  // a plain item.
                  itemY += 113;
                  setStateBits(itemNode, 128, true);
               } else {
                  setNodeData(itemNode = createNamedNode(2, list, stringTable[label], listWidth - itemWidth >> 1, itemY, itemWidth, 51), 1, entry);
                  itemY += 62;
               }

               // On screen 0, pending actions 41 to 44 are dropped, so the first item takes focus.
               if (screen == 0 && (pendingAction == 41 || pendingAction == 42 || pendingAction == 43 || pendingAction == 44)) {
                  pendingAction = -1;
               }

               // Focus goes to the first item when nothing is pending, otherwise to the entry
               // equal to pendingAction. Matching clears pendingAction, so only one item is
               // focused.
               if (pendingAction == -1 && index == 0 || entry == pendingAction && itemNode >= 0) {
                  setPendingFocus(itemNode);
                  focused = itemNode;
                  pendingAction = -1;
               }
            }

            arrangeChildren(list, 1);
            refreshNode(list);
            maxScroll = scrollLimit;
            scrollStep = 1;
            // The scroll arrows are created only when the list's height is below scrollLimit.
            if (getNodeHeight(list) < maxScroll) {
               // list overflows: add scroll arrows above and below it
               setMaskBits(list, 29568);
               int upX = getAbsoluteX(list, 0) + getNodeWidth(list) / 2 - 22 - 12;
               scrollUpButton = createNamedNode(1015, 0, "", upX, getAbsoluteY(list, 0) - 22 - 25, 69, 69);
               int downX = getAbsoluteX(list, 0) + getNodeWidth(list) / 2 - 22 - 12;
               scrollDownButton = createNamedNode(1016, 0, "", downX, getAbsoluteY(list, 0) + getNodeHeight(list) - 22, 69, 69);
               setStateBits(scrollUpButton, 128, false);
               setStateBits(scrollDownButton, 128, false);
               setNodeStyle(scrollUpButton, 43962);
               setNodeStyle(scrollDownButton, 43962);
            }

            // The list scrolls up by the focused item's top when that item would end below the
            // list's visible height.
            if (focused != -1 && getNodeHeight(eventIdx) < getNodeTop(focused) + getNodeHeight(focused)) {
               scrollNode(eventIdx, 0, -getNodeTop(focused));
            }
         } else {
            showMessage(messageText, 0, false, false);
         }
      } else {
         switch (screen) {
         case 8:
            openTrophyList(6, 0, true);
            break;
         case 9:
            openTrophyList(6, 1, true);
            break;
         case 10:
            openTrophyList(6, 2, true);
            break;
         case 11:
            openTrophyList(6, 3, true);
            break;
         case 12:
            openTrophyList(6, 4, true);
            break;
         case 13:
            openTrophyList(6, 5, true);
            break;
         case 17:
            openTrophyList(33, 0, true);
            break;
         case 21:
            openTrophyList(4, 1, false);
            break;
         case 22:
            openTrophyList(4, 2, false);
            break;
         case 23:
            openTrophyList(4, 3, false);
            break;
         case 24:
            openTrophyList(4, 0, false);
            break;
         default:
            break;
         }
      }

      if (screen != 2) {
         if (getStateCode() != -1) {
            int badgeWidth = getTextWidth(3, stringTable[getStateCode()]) + 45;
            int badge;
            setStateBits(badge = createNamedNode(5, 0, stringTable[getStateCode()], 0, 0, badgeWidth, 45), 128, false);
            reorderChild(badge);
            queueEvent(badge, 131102, 1);
         }

         if (isFireKey(hasSelection && selectedSlot >= 0 ? selectionSlots[selectedSlot] : 0) && getSecondaryCode() != -1) {
            int badgeWidth = getTextWidth(3, stringTable[getSecondaryCode()]) + 45;
            int badge;
            setStateBits(badge = createNamedNode(6, 0, stringTable[getSecondaryCode()], 0, 0, badgeWidth, 45), 128, false);
            reorderChild(badge);
            queueEvent(badge, 458768, 1);
         }
      }
   }

   private static void updateStatus(int index) {
      if (index == 2) {
         byte level = mapData[index];
         // The sound starts only when the level at index 2 is positive and lastState2 is 0.
         // Afterwards lastState2 records mapData[0], not the level.
         if ((soundForced || !soundMuted) && level > 0 && lastState2 == 0) {
            stopSounds();
            playSound(4, 200, 0);
         }

         if (mapData[0] == 0) {
            stopSounds();
            resetInput();
         }

         lastState2 = mapData[0];
      }
   }

   private static void paintScreen(int screen) {
      needsRepaint = false;
      // The whole screen is refilled every frame, so anything not drawn again below disappears.
      fillGradient(0, 0, screenWidth, screenHeight, 29629, 65535, 64);
      int fontHeight = getFontHeight(5);
      if (infoShown) {
         switch (hasSelection && selectedSlot >= 0 ? selectionSlots[selectedSlot] : 0) {
         case 0:
         case 2: {
            // bouncing logo with damping
            if (barAccel != 0) {
               barVelocity += barAccel * frameDelta;
               barHeight += barVelocity * frameDelta;
            }

            // The bar height is clamped at screenHeight/64. Each hit there reverses the velocity
            // and keeps 70 % of it; once it drops below 5 the acceleration is switched off and the
            // bounce stops.
            if (barHeight > screenHeight >> 6) {
               barHeight = screenHeight >> 6;
               if (absValue(barVelocity = -(barVelocity * 70 / 100)) < 5) {
                  barAccel = 0;
               }
            }

            int barY = barHeight * screenHeight / 81920;
            drawSprite(73, screenWidth - screenWidth / 4, screenHeight / 8, 24, 0);
            drawHeader();
            drawSprite(72, screenWidth >> 1, barY, 17, 0);
            break;
         }
         case 1:
         case 3:
         case 4:
         case 6:
         case 7:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20: {
            drawSprite(73, screenWidth - screenWidth / 4, screenHeight / 8, 24, 0);
            drawHeader();
            String title;
            switch (hasSelection && selectedSlot >= 0 ? selectionSlots[selectedSlot] : 0) {
            case 1:
               title = stringTable[12];
               break;
            case 7:
               title = stringTable[49];
               break;
            case 8:
               title = stringTable[36];
               break;
            case 9:
               title = stringTable[37];
               break;
            case 10:
               title = stringTable[38];
               break;
            case 11:
               title = stringTable[39];
               break;
            case 12:
               title = stringTable[40];
               break;
            case 13:
               title = stringTable[41];
               break;
            case 14:
            case 15:
               title = stringTable[196];
               break;
            case 16:
               title = stringTable[183];
               break;
            case 18:
               title = stringTable[195];
               break;
            default:
               // With titleIndex -1 the title is empty, which keeps toUpperCase below from failing
               // on null.
               title = titleIndex == -1 ? "" : stringTable[titleIndex];
               break;
            }

            drawLabel(5, title.toUpperCase(), screenWidth >> 1, 90, 33);
            // Only screens 20 and 18 with a non-null tickerText go on to draw the ticker.
            if ((hasSelection && selectedSlot >= 0 ? selectionSlots[selectedSlot] : 0) != 20 && (hasSelection && selectedSlot >= 0 ? selectionSlots[selectedSlot] : 0) != 18 || tickerText == null) {
               break;
            }

            // scrolling ticker along the bottom, position kept in 1/8192 of the screen width
            int textWidth = getTextWidth(3, tickerText);
            int lineHeight = getFontHeight(3);
            if (!tickerText.equals(lastTickerText)) {
               // The ticker restarts two thirds of the way across whenever its text changes. On a
               // 240 px screen that is 160*8192/240 = 5461.
               tickerPos = (screenWidth - screenWidth / 3 << 13) / screenWidth;
               lastTickerText = tickerText;
            }

            // The position moves 3 units per frame tick. Once the text has fully left the left
            // edge, adding textWidth + screenWidth (scaled) brings it back in at the right edge.
            if ((tickerPos -= 3 * frameDelta) < (-textWidth << 13) / screenWidth) {
               tickerPos += (textWidth + screenWidth << 13) / screenWidth;
            }

            graphics.setColor(47582);
            graphics.fillRect(0, screenHeight - 20 - 25, screenWidth, lineHeight);
            // Multiplying by screenWidth and shifting right by 13 turns the position back into
            // pixels.
            drawText(3, tickerText, tickerPos * screenWidth >> 13, screenHeight - 20 - 25 + 1, 20);
            setStatusTag("unset");
            break;
         }
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
            drawSprite(73, screenWidth - screenWidth / 4, screenHeight / 8, 24, 0);
            drawHeader();
            drawLabel(5, hintText, screenWidth >> 1, 90, 33);
            break;
         case 21:
         case 22:
         case 23:
         case 24:
            drawSprite(73, screenWidth - screenWidth / 4, screenHeight / 8, 24, 0);
            drawHeader();
            drawLabel(5, hintText, screenWidth >> 1, 90, 33);
            drawLabel(5, stringTable[30], screenWidth >> 1, fontHeight + 90, 33);
            break;
         default:
            break;
         }
      }

      if (getNodeValue(screen) == 1 || getNodeValue(screen) == 4) {
         graphics.setColor(16777215);
         // The overlay is drawn only for screens valued 1 or 4 that are not button kinds, and only
         // while modeFlag is set.
         if (!isButtonKind(screen) && modeFlag) {
            drawOverlay();
         }
      }

      paintNodes();
      if (debugMode) {
         getFontHeight(5);
         graphics.setColor(16777215);
         // averageDelta is shown shifted right by 10.
         drawDebugInfo(debugValue, debugX, debugY, averageDelta >> 10);
      }
   }
}
