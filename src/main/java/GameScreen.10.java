import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
   private static int[] intData;
   private static int dataOffset;
   private static int dataLength;
   private static byte[] iendChunk = "IEND".getBytes();
   private static byte[] idatChunk = "IDAT".getBytes();
   private static byte[] readBuffer = new byte[4096];
   private static byte[] resourceData = new byte[1277890];
   private static int resourceSize;
   private static int frameIndex = 0;
   private static int tickCounter = 0;
   private static int speed = 100;
   private static int screenWidth;
   private static int screenHeight;
   private static int screenMode;
   private static Font smallFont = Font.getFont(0, 0, 8);
   private static int inputState;
   private static int inputFlags;
   private static int frameTime;
   private static int timerStart;
   private static int timerElapsed;
   private static int timerLimit;
   private static byte[] saveData;
   private static int saveSize;
   private static int saveVersion;
   private static String[] texts = new String[253];
   private static boolean textsLoaded;
   private static Graphics graphics;
   private static DataOutputStream dataOut;
   private static ByteArrayInputStream dataIn;
   private static boolean touchSupported;
   private static boolean touchMode;
   private static boolean screenStackActive;
   private static int[] screenStack = new int[5];
   private static int[] slotValues = new int[9];
   private static int screenStackTop;
   private static int pendingScreen;
   private static LevelData[] levelNodes;
   private static int scrollStep;
   private static int scrollPosition;
   private static int scrollLimit;
   private static short[] lineStarts = new short[300];
   private static int lineCount;
   private static String statusText;
   private static int textHeight;
   private static int textX;
   private static int textY;
   private static int textLayout;
   private static boolean messageVisible;
   private static String messageText;
   private static int lastMessageId;
   private static int messageId;
   private static int messageAnimTime;
   private static int scrollUpButton;
   private static int scrollDownButton;
   private static int messageTimer;
   private static int messageHeight;
   private static boolean messageCancelable;
   private static int backdropDelay;
   private static int sliderNode;
   private static int sliderTop;
   private static int sliderBottom;
   private static int sliderLeft;
   private static int sliderRight;
   private static int sliderTargetX;
   private static int selectedPageNode;
   private static int leftArrowNode;
   private static int rightArrowNode;
   private static int pageCount;
   private static int sideMargin;
   private static int sliderTextTop;
   private static int[] trophyOrder;
   private static boolean storyMode;
   private static short[] easingTable;
   private static boolean backdropVisible;
   private static int gameMode;
   private static GameState player;
   private static boolean largeScreen;

   private static String formatNumber(String str, String unit) {
      StringBuffer sb = new StringBuffer();
      int length = str.length();
      // The leftmost group takes the remainder digits, so every following group has exactly three.
      // For "1234567" with ",", the result is "1" + ",234" + ",567". When the length is a multiple
      // of 3, the head is empty and no separator comes first.
      int head = length % 3;
      sb.append(str.substring(0, head));

      for (int i = head; i < length; i += 3) {
         if (i > 0) {
            sb.append(unit);
         }

         sb.append(str.substring(i, i + 3));
      }

      return sb.toString();
   }

   private static String formatScore(int value, String unit) {
      return formatNumber("" + value, unit);
   }

   private static String buildLeaderboardString(int type) {
      StringBuffer sb = new StringBuffer();
      switch (type) {
         case 22:
            loadScores(1);
            break;
         case 23:
            loadScores(2);
            break;
         case 24:
            loadScores(3);
            break;
         default:
            loadScores(0);
      }

      for (int i = 0; i < 10; i++) {
         sb.append('\u0019');
         // Entry numbers run from 100 to 109.
         sb.append(i + 100);
         sb.append(":\n");
      }

      return sb.toString();
   }

   private static void drawPanel(int x, int y, int width, int height, int style) {
      int t1 = getImageWidth(style);
      int t2 = getImageHeight(style);
      // The anchors 20, 24, 36 and 40 equal Graphics TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and
      // BOTTOM|RIGHT, so each corner sits flush with its own edge.
      drawSprite(style, x, y, 20, 0);
      drawSprite(style + 2, x + width, y, 24, 0);
      drawSprite(style + 5, x, y + height, 36, 0);
      drawSprite(style + 7, x + width, y + height, 40, 0);
      int tempW = getImageWidth(style + 1);

      int dx;
      // Whole edge tiles stop one tile short of the right corner, and the clipped draw below fills
      // the remainder. Tile width must be positive or this never ends.
      for (dx = x + t1; dx < x + width - t1 - tempW; dx += tempW) {
         drawSprite(style + 1, dx, y, 20, 0);
         drawSprite(style + 6, dx, y + height, 36, 0);
      }

      drawSpriteClipped(style + 1, dx, y, 20, x + width - t1 - dx, t2, 0, 0);
      drawSpriteClipped(style + 6, dx, y + height, 36, x + width - t1 - dx, t2, 0, 0);
      int dy = getImageHeight(style + 4);

      // dx is reused here as the y coordinate for the right edge.
      for (dx = y + t2; dx < y + height - t2 - dy; dx += dy) {
         drawSprite(style + 4, x + width, dx, 24, 0);
      }

      drawSpriteClipped(style + 4, x + width, dx, 24, t1, y + height - t2 - dx, 0, 0);
   }

   private static void showMessage(String msg, int id, boolean showCancel) {
      showMessageFull(msg, id, showCancel, false);
   }

   private static void showMessageFull(String msg, int id, boolean showCancel, boolean dialog) {
      // Message 1234 is shown only in story mode; for any other mode it is silently dropped.
      if (storyMode || id != 1234) {
         messageAnimTime = 0;
         messageHeight = 0;
         messageId = id;
         messageTimer = 1000;
         lastMessageId = id;
         messageText = msg;
         messageCancelable = showCancel;
         resetScene();
         StringBuffer buf = new StringBuffer();
         buf.append('\u0016');
         buf.append(msg);
         int dialogTop = 120 + screenHeight / 10 + 11;
         int dialogBottom = screenHeight - screenHeight / 9 - 22 - 12;
         int dialogLeft = screenWidth / 12 + 11;
         int dialogRight = screenWidth - screenWidth / 12 - 22;
         // For a large screen, this condition reduces to "touch mode on, or a dialog".
         if (largeScreen && (touchSupported && (touchMode || !touchSupported) || dialog)) {
            dialogTop = screenHeight / 16 + 11;
         } else if (messageId == 1234 || messageId == 1235) {
            dialogTop = 111;
         }

         // On large screens the box is capped at 240 px and centred.
         if (largeScreen && dialogRight - dialogLeft > 241) {
            dialogLeft = (screenWidth >> 1) - 120;
            dialogRight = (screenWidth >> 1) + 120;
         }

         // Together these terms mean "not in touch mode". Unless this is a dialog, they replace
         // every bound chosen above with the full-width key-mode layout.
         if ((!touchSupported || !touchMode && touchSupported) && !dialog) {
            dialogTop = 120 + (screenHeight >> 6) + 25;
            dialogBottom = screenHeight - screenHeight / 9;
            dialogLeft = screenWidth / 12;
            dialogRight = screenWidth - screenWidth / 12;
         }

         // The text is inset 11 px on each side, so it is 22 px narrower than the dialog bounds.
         setTextBox(3, buf.toString(), dialogLeft + 11, dialogTop, dialogRight - dialogLeft - 22, dialogBottom - dialogTop, 0, 0, 8, true);
         messageHeight = textHeight;
         setScrollTarget(-1, true);
         messageVisible = true;
         resetScene();
         layoutButtons(dialogTop, dialogTop + messageHeight, !messageCancelable);
         if (showCancel) {
            // The cancel button is its label width plus 45 px, centred, and placed 25 px below the
            // text.
            int buttonW = getTextWidth(3, texts[65]) + 45;
            setPendingFocus(createNamedNode(9, 0, texts[65], (screenWidth >> 1) - (buttonW >> 1), dialogTop + messageHeight + 25, buttonW, 45));
         }
      }
   }

   private static void drawBackdrop() {
      if (!storyMode || backdropDelay <= 0) {
         if (messageVisible || backdropVisible) {
            int bx = 0;
            int by = 0;
            if (storyMode || backdropVisible) {
               // Tiles sprite 35 on a 48 px grid, row by row, and stops once a row starts below
               // the screen.
               do {
                  drawSprite(35, bx, by, 20, 0);
                  bx = bx + 48;
                  if (bx >= screenWidth) {
                     bx = 0;
                     by = by + 48;
                     if (by >= screenHeight) {
                        return;
                     }
                  }
               } while (true);
            }
         }
      }
   }

   private static void drawHud() {
      if (storyMode && backdropDelay > 0) {
         // In story mode the panel stays hidden until this delay has run down by frame time.
         backdropDelay -= frameTime;
         return;
      }

      int slide = 0;
      if (isDialogSuppressed(screenStackActive && screenStackTop >= 0 ? screenStack[screenStackTop] : 0)) {
         return;
      }

      // Only animates in touch mode on frames faster than 150 ms. Slow frames or key mode jump
      // straight to the settled state by setting the time to 1000.
      if (frameTime < 150 && touchSupported && !(!touchMode && touchSupported)) {
         if (messageAnimTime < 1000) {
            // Slide-in offset taken from the easing table while the message animates
            short ease = easingTable[messageAnimTime % easingTable.length];
            messageAnimTime += frameTime;
            int amplitude = ease / 724;
            // Example: an ease of 7240 gives an amplitude of 10; with messageAnimTime at 500 after
            // the increment, slide is 500 * 10 / 1000 = 5 px, falling to 0 as the time reaches
            // 1000.
            slide = (1000 - messageAnimTime) * amplitude / 1000 * 362 / 362;
         }
      } else {
         messageAnimTime = 1000;
      }

      int left = screenWidth / 12 + slide;
      int right = screenWidth - screenWidth / 12 - slide;
      if (largeScreen && right - left > 241) {
         left = (screenWidth >> 1) - 120;
         right = (screenWidth >> 1) + 120;
      }

      int x = left;
      int y = 120 + screenHeight / 10 - 11 + slide;
      int width = right - left;
      if (largeScreen && touchSupported && (touchMode || !touchSupported)) {
         y = screenHeight / 16 - 11 + slide;
      } else if (messageId == 1234 || messageId == 1235) {
         y = slide + 89;
      }

      // The panel starts 22 px above and left of the text box that showMessageFull sets up, so the
      // 22 offsets here must track the dialogTop and dialogLeft values there. Height grows by 44
      // and shrinks by twice the slide, so the panel closes in evenly from top and bottom while
      // animating.
      int height = messageHeight + 44 - slide * 2;
      if (!touchSupported || !touchMode && touchSupported) {
         x = screenWidth / 12 - 11;
         y = 120 + (screenHeight >> 6) + 25 - 22;
         width = screenWidth - (x << 1);
      }

      drawPanel(x, y, width, height, 1);
      fillGradientRect(x, y + 13, width - 3, height - 13 - 13, 12982784, 16089600, 64);
      graphics.setColor(16777215);
      drawLayout(textLayout, textX, textY, scrollPosition >> 10);
      setStateBits(scrollUpButton, 64, scrollPosition > 0);
      // scrollPosition is fixed point with 10 fractional bits. Down stays enabled until it reaches
      // the last line start. lineCount must be at least 1 here.
      setStateBits(scrollDownButton, 64, scrollPosition < lineStarts[lineCount - 1] << 10);
   }

   private static void updateLevelState() {
      if (messageTimer <= 0) {
         setScrollTarget(0, true);
         resetScene();
         messageVisible = false;
         if (player.state > 40 && gameMode != 8 && player.ammo <= 0) {
            messageTimer = 1000;
            saveData[4] = 0;
            deleteSave();
            loadOptions();
            refreshProgress();
            // Refilling ammo keeps this reset from firing again on the next expiry.
            player.ammo = 2000;
         }

         // Runs only after the timer has expired, so the next story step follows the message
         // closing.
         if (messageId == 1234) {
            runStoryStep();
         }
      }
   }

   private static void drawTrophyList(int count, int selected, boolean raised) {
      int lineH = getFontHeight(5);
      if (raised) {
         // Raises the text by three quarters of a line. A 16 px font moves it up 12 px.
         sliderTextTop = 120 + (screenHeight >> 6) + 25 - lineH + (lineH >> 2);
      } else {
         sliderTextTop = 120 + (screenHeight >> 6) + 25;
      }

      if (largeScreen) {
         // Example: 640x360 exceeds 360 + 80, so the margin becomes 80.
         if (screenWidth > screenHeight + (screenWidth >> 3)) {
            sideMargin = screenWidth >> 3;
         }
      } else {
         sideMargin = 0;
      }

      pageCount = count;
      sliderTop = sliderTextTop;
      sliderBottom = screenHeight - 37;
      sliderLeft = 0;
      sliderRight = screenWidth;
      selectedPageNode = 0;
      setNodeName(sliderNode = createNode(7, 0, sliderLeft, sliderTop - 11, sliderRight - sliderLeft, sliderBottom - sliderTop + 22, true), "trophyslider");
      int slider = sliderNode;
      setMaskBits(slider, 1);
      setStateBits(sliderNode, 128, false);

      int pageW = screenWidth;
      int pageH = sliderBottom - sliderTop + 22;
      int pageX = 0;
      // Pages are laid side by side, one slider width apart; slot 1 of each page holds its page
      // index.
      for (int i = 0; i < count; i++) {
         int page = createNamedNode(8, sliderNode, texts[pageTitleIndex()], pageX, 0, pageW, pageH);
         setSlotSecond(page, 1, i);
         pageX += sliderRight;
         setStateBits(page, 128, false);
         if (i == selected) {
            selectedPageNode = page;
         }
      }

      setLayoutMode(sliderNode, 1);
      setMaskBits(sliderNode, 896);
      setFieldValue(sliderNode, 21, 1);
      setFieldValue(sliderNode, 24, 20);
      setFieldValue(sliderNode, 25, 0);
      // The arrows are 69 px square and vertically centred on the slider; the left one hangs 22 px
      // past the margin.
      leftArrowNode = createNamedNode(1013, 0, "", -22 + sideMargin, sliderTop + (sliderBottom - sliderTop >> 1) - 34, 69, 69);
      rightArrowNode = createNamedNode(1014, 0, "", screenWidth - 25 - 22 - sideMargin, sliderTop + (sliderBottom - sliderTop >> 1) - 34, 69, 69);
      setStateBits(leftArrowNode, 128, false);
      setStateBits(rightArrowNode, 128, false);
      layoutButtons(sliderTop, sliderBottom, true);
      setPriority(leftArrowNode, 1234);
      setPriority(rightArrowNode, 1234);

      // Scroll the slider so that the selected page is in view
      int selectedNode = selectedPageNode;
      // Shifts the slider left by the selected page's x so that page starts at the screen's left
      // edge.
      setPosition(sliderNode, -(selectedNode == -1 ? 0 : levelNodes[indexOfNode(selectedNode)].x), 0);
      sliderTargetX = interpolatePosition(sliderNode);
      drawTrophyLabel(getSlotSecond(selectedPageNode, 1));
   }

   private static void drawTrophyEntry(int index, int x, int y, int width, int height) {
      int id = getSlotSecond(index, 0);
      // Slot 0 holds the node type passed at creation: 7 is the slider and 8 is a page.
      if (id == 7) {
         setStateBits(scrollUpButton, 64, scrollPosition > 0);
         setStateBits(scrollDownButton, 64, scrollPosition < lineStarts[lineCount - 1] << 10);
         setStateBits(leftArrowNode, 64, getSlotSecond(selectedPageNode, 1) != 0);
         setStateBits(rightArrowNode, 64, getSlotSecond(selectedPageNode, 1) != pageCount - 1);
      }

      // Pages are drawn only while some part overlaps the screen horizontally.
      if (id == 8 && x < screenWidth && x > 0 - width) {
         drawPanel(x + 11 + sideMargin, y, width - 22 - 2 * sideMargin, height, 1);
         fillGradientRect(x + 11 + sideMargin, y + 13, width - 3 - 22 - 2 * sideMargin, height - 13 - 13, 12982784, 16089600, 64);
         y += 11;
         if ((screenStackActive && screenStackTop >= 0 ? screenStack[screenStackTop] : 0) == 17) {
            int objIndex = getSlotSecond(index, 1);
            // trophyOrder holds 1-based trophy numbers; var11 is the 0-based form used to index
            // texts.
            int var11 = trophyOrder[objIndex] - 1;
            int var12 = var11 + 1;
            // Trophy icon chosen by whether its save flag is set
            int c = 71;
            switch (var12) {
               case 1:
                  c = (saveData[6] & 1) != 0 ? 67 : 71;
                  break;
               case 4:
                  c = (saveData[6] & 2) != 0 ? 67 : 71;
                  break;
               case 5:
                  c = (saveData[8] & 1) != 0 ? 68 : 71;
                  break;
               case 6:
                  c = (saveData[10] & 1) != 0 ? 69 : 71;
                  break;
               case 7:
                  c = (saveData[6] & 4) != 0 ? 67 : 71;
                  break;
               case 8:
                  c = (saveData[6] & 8) != 0 ? 67 : 71;
                  break;
               case 9:
                  c = (saveData[8] & 2) != 0 ? 68 : 71;
                  break;
               case 10:
                  c = (saveData[10] & 2) != 0 ? 69 : 71;
                  break;
               case 11:
                  c = (saveData[12] & 1) != 0 ? 70 : 71;
                  break;
               case 12:
                  c = (saveData[6] & 16) != 0 ? 67 : 71;
                  break;
               case 13:
                  c = (saveData[8] & 4) != 0 ? 68 : 71;
                  break;
               case 14:
                  c = (saveData[10] & 4) != 0 ? 69 : 71;
                  break;
               case 15:
                  c = (saveData[10] & 8) != 0 ? 69 : 71;
                  break;
               case 16:
                  c = (saveData[12] & 2) != 0 ? 70 : 71;
                  break;
               case 17:
                  c = (saveData[6] & 32) != 0 ? 67 : 71;
                  break;
               case 18:
                  c = (saveData[8] & 8) != 0 ? 68 : 71;
                  break;
               case 19:
                  c = (saveData[10] & 16) != 0 ? 69 : 71;
                  break;
               case 20:
                  c = (saveData[12] & 4) != 0 ? 70 : 71;
                  break;
               case 21:
                  c = (saveData[12] & 8) != 0 ? 70 : 71;
                  break;
               case 34:
                  c = (saveData[7] & 2) != 0 ? 67 : 71;
                  break;
               case 35:
                  c = (saveData[8] & 64) != 0 ? 68 : 71;
                  break;
               case 36:
                  c = (saveData[10] & 64) != 0 ? 69 : 71;
                  break;
               case 39:
                  c = (saveData[7] & 16) != 0 ? 67 : 71;
                  break;
               case 40:
                  c = (saveData[8] & 128) != 0 ? 68 : 71;
                  break;
               case 41:
                  c = (saveData[10] & 128) != 0 ? 69 : 71;
                  break;
               case 42:
                  c = (saveData[13] & 2) != 0 ? 70 : 71;
                  break;
               case 43:
                  c = (saveData[7] & 4) != 0 ? 67 : 71;
                  break;
               case 44:
                  c = (saveData[7] & 8) != 0 ? 67 : 71;
                  break;
               case 45:
                  c = (saveData[9] & 1) != 0 ? 68 : 71;
                  break;
               case 46:
                  c = (saveData[11] & 2) != 0 ? 69 : 71;
                  break;
               case 47:
                  c = (saveData[11] & 4) != 0 ? 69 : 71;
                  break;
               case 48:
                  c = (saveData[13] & 4) != 0 ? 70 : 71;
                  break;
               case 49:
                  c = (saveData[13] & 8) != 0 ? 70 : 71;
                  break;
               default:
                  break;
            }

            int var13 = c;
            int var7 = (sliderRight - sliderLeft) / 2;
            // The title text drops its first three characters, so each entry needs at least three.
            drawLabel(3, texts[var11 + 122].substring(3), x + var7, y, 17);
            y += getFontHeight(3);
            int var10 = -1;
            switch (var13) {
               case 67:
                  var10 = 74;
                  break;
               case 68:
                  var10 = 75;
                  break;
               case 69:
                  var10 = 76;
                  break;
               case 70:
                  var10 = 77;
                  break;
               case 71:
                  var10 = 78;
                  break;
               default:
                  break;
            }

            drawSprite(var10, x + var7, y, 17, 0);
            // The 120 px skip past the icon matches the 120 added to the text top in
            // drawTrophyLabel.
            y += 120;
         }

         // There is only one shared text layout, so only the selected page draws the scrolling
         // text.
         if (index == selectedPageNode) {
            graphics.setColor(8947848);
            drawLayout(textLayout, x + 33 + sideMargin, y, scrollPosition >> 10);
         }
      }
   }

   private static void scrollTrophiesUp() {
      if (getSlotSecond(selectedPageNode, 1) == 0) {
         return;
      }

      // The target is based on the current interpolated position, one page width earlier. Nothing
      // happens on the first page.
      sliderTargetX = interpolatePosition(sliderNode) + (sliderRight - sliderLeft);
      setTargetPosition(sliderNode, sliderTargetX, 0);
   }

   private static void scrollTrophiesDown() {
      // Nothing happens on the last page.
      if (getSlotSecond(selectedPageNode, 1) >= pageCount - 1) {
         return;
      }

      sliderTargetX = interpolatePosition(sliderNode) - (sliderRight - sliderLeft);
      setTargetPosition(sliderNode, sliderTargetX, 0);
   }

   private static void drawTrophyLabel(int index) {
      int top = sliderTextTop;
      int bottomY = screenHeight - 37;
      int text_x1 = screenWidth >> 5;
      int text_x2 = screenWidth - (screenWidth >> 5);
      int screen;
      String label;
      if ((screen = screenStackActive && screenStackTop >= 0 ? screenStack[screenStackTop] : 0) == 17) {
         // The index wraps modulo 33 before indexing trophyOrder.
         int slot = index % 33;
         int trophy = trophyOrder[slot] - 1;
         StringBuffer sb = new StringBuffer();
         sb.append(texts[trophy + 72]);
         label = sb.toString();
         // Pushes the text below the title line and the 120 px icon drawn by drawTrophyEntry.
         top += 120 + getFontHeight(3);
      } else {
         // Map the page index to the screen whose description is shown
         switch (screen) {
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
               switch (index) {
                  case 0: screen = 8; break;
                  case 1: screen = 9; break;
                  case 2: screen = 10; break;
                  case 3: screen = 11; break;
                  case 4: screen = 12; break;
                  case 5: screen = 13; break;
                  default: break;
               }
               break;
            case 21:
            case 22:
            case 23:
            case 24:
               // Page 0 shows screen 24's description; pages 1–3 show 21–23. An out-of-range index
               // keeps the current screen.
               switch (index) {
                  case 0: screen = 24; break;
                  case 1: screen = 21; break;
                  case 2: screen = 22; break;
                  case 3: screen = 23; break;
                  default: break;
               }
               break;
            default:
               // Any other screen leaves the existing text box untouched.
               return;
         }

         label = getScreenDescription(screen);
      }

      // At 240 px with no margin, this gives x = 7 and width 233 - 7 - 44 = 182.
      setTextBox(3, label, text_x1 + sideMargin, top, text_x2 - text_x1 - 44 - (sideMargin << 1), bottomY - top, 0, 0, 8, true);
      setScrollTarget(-1, true);
   }
}
