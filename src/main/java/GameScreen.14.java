import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
  private static int[] pixelData;
  private static int frameCounter;
  private static int frameCounter2;

  // palette chunk tag for png writer
  private static byte[] chunkPlte = "PLTE".getBytes();
  // end-of-image chunk tag for png writer
  private static byte[] iendChunk = "IEND".getBytes();
  // image data chunk tag for png writer
  private static byte[] idatChunk = "IDAT".getBytes();

  private static byte[] readBuffer = new byte[4096];
  private static int bytesRead;
  private static byte[] backBuffer = new byte[1277890];
  private static int[] offsetTable = new int[1387];
  private static int readOffset = 0;
  private static int progressMax = 100;
  private static int screenWidth;
  private static int screenHeight;
  private static int displayMode;
  private static int selectedIndex = -1;
  private static int keyStates;
  private static int animFrame;
  private static int elapsedTime;
  // time passed since the previous frame
  private static int frameDelta;
  private static int lastTickTime;
  private static int startTime;
  private static byte[] mapData;
  private static short[] flags;
  private static int eventCount;
  private static String[] stringTable = new String[253];
  private static Graphics graphics2;
  private static DataOutputStream saveStream;
  private static boolean soundOn;
  private static boolean vibrationOn;
  private static int loopCount;
  private static int[] keyCodes = new int[9];
  private static int menuIndex;
  private static int menuTop;
  private static int menuCount;
  private static int scrollX;
  private static int scrollY;
  private static int selectTimer;
  private static int lastKey;
  private static int pauseTimer;
  private static int alertLevel;
  // score category whose table is currently loaded
  private static int cameraY;
  // loaded high score table
  private static int[] actionSlots;
  private static int unlockFlags;
  private static boolean modeFlag;
  private static String statusText;
  private static int buttonTimer;
  private static boolean autoFire;
  private static short[] sineTable;
  private static int[] barWidths;
  private static int[] rowHeights;
  private static boolean[] flagArray;
  private static int[] levelTable;
  private static int currentAction;
  private static boolean allowRespawn;
  private static int spawnTimer;
  private static boolean cheatMode;
  private static boolean flagY;
  private static int gameMode;
  private static boolean canContinue;
  private static GameState player;
  private static int comboMax;
  private static int cursorCol2;
  private static int barrelX;
  private static int barrelTop;
  private static int barrelBottom;
  private static int cursorCol;
  private static int cursorRow;
  private static int idleTicks2;
  // true when the screen is wider than high
  private static boolean portrait;
  private static boolean flagAD;
  private static int cycleTimer;
  private static int aimX1;
  private static int aimY1;
  private static int aimX2;
  private static int aimY2;
  private static int centerX;
  private static int centerY;
  private static int swayX;
  private static int swayY;
  private static int messageCode;
  private static int floorY;
  private static int ceilY;
  private static int difficultyTimer;
  private static int bobValue;
  private static PlayerData[] units;
  // six neighbour links per unit, -1 where there is none
  private static int[] cellLinks;
  private static Bond[] bonds;
  private static ParticleData[] particles;
  private static int currentStage;

  private static void  advanceWaypoint() {
    int waypoint = player.direction;
    // An out-of-range direction does nothing, so advancing stops after the last threshold.
    if (waypoint < 0 || waypoint >= levelTable.length) return;
    int lmt_col = levelTable[waypoint];
    // move on once the position passes the current threshold
    if (player.posY + player.posX > lmt_col) {
      ++player.direction;
      ++player.pan;
    }
  }


  private static void  destroyUnit(int index) {
    units[index].enabledI = false;
    player.kind++;
    int respawnThreshold;
    player.startY = 0;

    for (int nextEntity = 0; nextEntity < 30; nextEntity++) {
      if (units[nextEntity].typeC < 5) {
        emitParticles(nextEntity, 3);
        emitParticles(nextEntity, 4);

        units[nextEntity].typeC = 9;
        if (currentAction == 184) {
          if (units[nextEntity].enabledI) {
            units[index].enabledI = false;
            player.kind++;
          }
        }
        units[nextEntity].enabledJ = false;
        units[nextEntity].enabledE = true;
        units[nextEntity].enabledI = false;
        resolveBonds();
      }
    }

    // With flagC and kind above 5, this returns before the mapData, respawn and loadOptions
    // updates.
    if (player.flagC && player.kind > 5) {
      player.endDelay = 2000;
      player.velX = 2048000;
      return;
    }

    player.flagG = true;
    player.velX = 300;
    mapData[4] = player.kind;

    // Respawning stops at a kind of 3 with flagC and 5 without.
    respawnThreshold = (!player.flagC) ? 5 : 3;
    if (player.kind >= respawnThreshold) {
      allowRespawn = false;
    }

    if (player.kind > 40 && gameMode != 8) {
      spawnTimer = 500;
      cheatMode = true;
      if ((mapData[13] & 0x02) == 0) {
        checkUnlocks();
      } else if (player.kind > 40 && gameMode != 8) {
        resetWave();
        player.ammo = 2000;
        mapData[4] = 0;
        deleteSave();
      }
    }

    if (player.kind <= 40) {
      // Vibration and message 214 fire only when clipX is not positive; every call then sets clipX
      // to 4000.
      if (player.clipX <= 0) {
        vibrate(100);

        // Message 214 is set only when frameIndex is not positive, so it never replaces a running
        // message.
        if (player.frameIndex <= 0) {
          player.velY = 214;
          player.width = 0x2000;
        }
      }
      player.clipX = 4000;
    }
    loadOptions();
  }

  /**
   * Offers a high score entry for the current mode when the score beats a table slot.
   */
  private static void  showPrompt() {
    deleteSave();

    // Action 193 never records scores, and unlisted actions share category 0 with action 190.
    if (currentAction != 193) {
      int scoreCategory;
      switch (currentAction) {
        case 190:
          scoreCategory = 0;
          break;
        case 191:
          scoreCategory = 1;
          break;
        case 192:
          scoreCategory = 2;
          break;
        case 184:
          scoreCategory = 3;
          break;
        default:
          scoreCategory = 0;
      }

      int ix = player.posY;
      // The table is reloaded only when another category's table, or none, is held.
      if (cameraY != scoreCategory || actionSlots == null) {
        loadScores(scoreCategory);
      }

      // first table slot the score beats, -1 if none
      int hidx2 = -1;
      int i = 0;

      // The loop reads 10 entries, so the table must hold at least that many. A tie does not
      // qualify.
      for (; i < 10; i++) {
        if (ix > actionSlots[i]) {
          hidx2 = i;
          break;
        }
      }

      if (hidx2 != -1) {
        resetScene();
        String chelpString;
        chelpString = promptInput(stringTable[28], "", 25, 8);

        if (currentAction == 184) {
          // For action 184 the stored value is kind capped at 40; other actions store limit.
          insertScore(scoreCategory, chelpString, player.posY, player.kind > 40 ? 40 : (int) player.kind, player.speed, null);
        } else {
          insertScore(scoreCategory, chelpString, player.posY, player.limit, player.speed, null);
        }
      }
    }
    // Mode 8 is set whether or not a score was entered.
    gameMode = 8;
  }

  private static boolean updateFrame() {
    if (player.velX > 0) {
      player.velX -= frameDelta;
      player.mode = 2000;
    }

    if (flagY) {
      flagY = false;
      stopAllSounds();
      playSound(5, 200, 0);
    }

    playTrack();

    if (buttonTimer > 0) {
      buttonTimer -= frameDelta;
    }

    // With flagP the timer is zeroed and then still reduced, so it ends negative.
    if (player.mode > 0) {
      if (player.flagP) {
        player.mode = 0;
      }

      player.mode -= frameDelta;
    }

    if (player.flags > 0) {
      player.flags -= frameDelta;
    }
    // Per-frame fields are cleared before units update, so values from the last frame never carry
    // over.
    player.stage = 0;
    player.spriteId = 0;
    for (int nextEntity = 0; nextEntity < 30; nextEntity++) {
      units[nextEntity].typeD = 0;
      units[nextEntity].enabledB = false;
    }

    switch (gameMode) {
      case 0:

        player.flagD = true;
        gameMode = 2;
        break;

      case 2:

        player.flagH = false;
        for (int nextEntity = 0; nextEntity < 30; nextEntity++) {
          units[nextEntity].valueB = 0;
          units[nextEntity].valueC = 0;
          updateUnit(nextEntity);
          // Any unit still faster than 256 per frameDelta restarts the 300 countdown, so mode 2
          // ends only once every unit settles.
          if (absValue (units[nextEntity].valueF >> 10) > 256 * frameDelta) {
            player.velX = 300;
          }
        }

        player.flagD = false;

        if (player.velX <= 0 && !canContinue && !modeFlag) {
          gameMode = 3;
          // With autoFire, modes 3 and 4 are skipped.
          if (autoFire) {
            playSound(5, 200, 0);
            gameMode = 5;
            player.lives = 0;

            currentStage = 0;
            String text = stringTable[220];
            showMessageFull(text, 1234, true, false);
            flags[2974] = 0;
          }
        }
        break;

      case 3:
      case 4:
      case 5:
      case 6:
        player.flagH = false;
        for (int nextEntity = 0; nextEntity < 30; nextEntity++) {
          updateUnit(nextEntity);
        }

        // In modes 3 to 6, lives acts as a 1000 countdown per mode. It stands still while modeFlag
        // is set.
        if (player.lives <= 0) {
          gameMode++;
          player.lives = 1000;

          if (gameMode == 7) {
            playSound(5, 200, 0);
          }
        } else if (!modeFlag) {
          player.lives -= frameDelta;
        }

        checkUnlocks();

        break;

      case 7:
        finishStage();
        break;
      case 8: 
        if (cheatMode) for (int i = 0; i < 500; i++) updateParticle(i);
        // Only mode 8 without modeFlag makes the frame return false.
        if (modeFlag == false) return false;
        break;
    }

    if (flagAD) {
      mapData[5] = 1;
      loadOptions();
      flagAD = false;
    }

    if (!modeFlag || !autoFire) {
      if (screenWidth > screenHeight) portrait = true; //landscape
      else portrait = false;

      // idleTicks2 grows by four times frameDelta, so the start-up wobble lasts 128 of frame time
      // before the cursor offsets drop to 0.
      if (idleTicks2 < 512) {
        idleTicks2 += frameDelta << 2;
        cursorCol = sineTable[(idleTicks2 + 170) % 512] >> 14;
        cursorRow = cursorCol >> 1;
      } else {
        cursorRow = cursorCol = 0;
      }

      if (portrait) {
        if (currentAction == 193) {
          centerY = screenHeight >> 2;
        } else {
          centerY = screenHeight >> 1;
        }

        // Right edge of a 320 wide area centred on screen; a width of 400 gives 360.
        centerX = screenWidth - ((screenWidth - 320) >> 1);

        barrelX = 160;
        if (allowRespawn) {
          barrelX += getBarUnits();
        }

        // Only the landscape size applies in this branch, so the barrel spans 135 either side of
        // mid-screen ((58 + 2) * 9 / 4).
        barrelTop = (screenHeight >> 1) - (((screenWidth > screenHeight ? 58 : 70) + 2) * 9 >> 2);
        barrelBottom = (screenHeight >> 1) + (((screenWidth > screenHeight ? 58 : 70) + 2) * 9 >> 2);
      } else {
        centerY = 50;
        if (currentAction == 193) {
          centerX = screenWidth >> 1;
        } else {
          centerX = screenWidth / 29 + 50;
        }

        barrelX = screenWidth >> 1;
        if (allowRespawn) {
          barrelX += getBarUnits();
        }
        // Here the screen is never wider than high, so the top is screenHeight - 339, and the
        // bottom works out to exactly screenHeight (- 324 + 324).
        barrelTop = screenHeight - (screenWidth > screenHeight ? 322 : 386) + (screenWidth > screenHeight ? 38 : 47);
        barrelBottom = screenHeight - (((screenWidth > screenHeight ? 58 : 70) + 2) * 9 >> 1)
            + (((screenWidth > screenHeight ? 58 : 70) + 2) * 9 >> 1);
      }
      swayX = 9;
      swayY = 9;

      switch (floorY) {
        case 1:
          // vertical bounce
          centerY -= absValue (sineTable[(animFrame >> 1) % 512] * (swayX << 1)) >> 14;
          break;
        case 2:
          // horizontal swing
          centerX += (sineTable[animFrame % 512] * swayX) >> 14;
          break;
      }

      // tx is at least 1, so the divisions below never divide by zero. Each frame closes 1/tx of
      // the gap: with frameDelta 4, bobValue goes from 0 to 73728.
      int tx = frameDelta;
      if (tx == 0) tx = 1;
      // ease towards the target, faster with longer frames
      if (player.tileX == 0) bobValue += (294912 - bobValue) / tx;
      else bobValue += (0 - bobValue) / tx;

      int targetAngle_r = 0;
      int targetAngle_p = 0;
      int targetAngle_y = 0;
      int targetAngle_h = 0;
      switch (messageCode) {
        case 0:
          targetAngle_r = 0;
          targetAngle_p = 0;
          targetAngle_y = 0;
          targetAngle_h = 0;
          break;
        case 1:  // tracing
          int ox = comboMax * getBarUnits();
          int oy = (1 + cursorCol2) * getRowHeight();

          ox -= ((screenWidth > screenHeight ? 58 : 70) * 0x1000 / 4569) >> 1;
          ox += barrelX + cursorRow;
          oy += barrelTop + cursorCol;

          // Even columns sit half a cell lower: 30 in landscape, 36 otherwise.
          if ((comboMax & 1) == 0) { // even combo
            oy += ((screenWidth > screenHeight ? 58 : 70) + 2) >> 1;
          }

          ox += getBarUnits() >> 1;
          oy += getRowHeight() >> 1;

          // Addition binds tighter than the shift, so this subtracts (centerY + 100) / 2, not
          // centerY + 50.
          oy -= centerY + 100 >> 1;
          ox -= centerX + 100 >> 1;

          int len = weightedDistance(ox << 16, oy << 16) >> 16;
          ox = ox * swayX / len;
          oy = oy * swayX / len;

          targetAngle_r = ox << 13;
          targetAngle_p = oy << 13;
          targetAngle_y = ox << 13;
          targetAngle_h = oy << 13;
          break;
        case 2:
          // Indices 32, 160, 288 and 416 are a quarter cycle apart in the 512-step table, giving
          // four fixed directions.
          int vx = sineTable[32] * swayX >> 14;
          int vy = sineTable[ (160)] * swayX >> 14;
          targetAngle_r = vx << 13;
          targetAngle_p = vy << 13;

          vx = sineTable[ (288)] * swayX >> 14;
          vy = sineTable[ (416)] * swayX >> 14;
          targetAngle_y = vx << 13;
          targetAngle_h = vy << 13;
          break;
        case 3:
          targetAngle_r = 0;
          targetAngle_p = 0;
          targetAngle_y = 0;
          targetAngle_h = 0;
          break;
        case 4: // parallel circle double circle mode
          vx = sineTable[animFrame % 512] * swayX >> 14;
          // Adding 128 shifts by a quarter cycle, so with equal amplitude vx and vy trace a
          // circle.
          vy = sineTable[ (animFrame + 128) % 512] * swayX >> 14;
          targetAngle_r = vx << 13;
          targetAngle_p = vy << 13;
          targetAngle_y = -vx << 13;
          targetAngle_h = -vy << 13;
          break;

        case 5: // two circles
          vx = sineTable[animFrame % 512] * swayX >> 14;
          vy = sineTable[ (animFrame + 128) % 512] * swayX >> 14;
          targetAngle_r = vx << 13;
          targetAngle_p = vy << 13;
          vx = sineTable[ (animFrame + 128) % 512] * swayX >> 14;
          vy = sineTable[ (animFrame + 256) % 512] * swayX >> 14;
          targetAngle_y = -vx << 13;
          targetAngle_h = -vy << 13;
          break;

        case 6: // bouncing L/R
          // The left side is 0 or 128 and the right side 0 or 512, so they match only when bit 7
          // of animFrame and bit 9 of animFrame + 300 are both clear.
          if ( (animFrame & 128) == (animFrame + 300 & 512)) {
            targetAngle_r = swayX << 13;
            targetAngle_y = -swayX << 13;
          } else {
            targetAngle_r = -swayX << 13;
            targetAngle_y = swayX << 13;
          }
          // Bit 10 of animFrame picks which value both aims share, so the two aims always end
          // equal.
          if ( (animFrame & 1024) != 0) {
            targetAngle_r = targetAngle_y;
          } else {
            targetAngle_y = targetAngle_r;
          }
          break;
      }
      // rateTime is at least 1. A frameDelta of 30 gives 10, so each aim closes a tenth of its gap
      // per frame.
      int rateTime = 0;
      if (frameDelta < 3) {
        rateTime = 1;
      } else {
        rateTime = frameDelta / 3;
      }
      aimX1 += (targetAngle_r - aimX1) / rateTime;
      aimY1 += (targetAngle_p - aimY1) / rateTime;
      aimX2 += (targetAngle_y - aimX2) / rateTime;
      aimY2 += (targetAngle_h - aimY2) / rateTime;

      // Once the timer runs out, the tracing aim mode and these values are forced on every frame.
      if (difficultyTimer > 0) {
        difficultyTimer -= frameDelta;
      } else {
        messageCode = 1;
        floorY = 0;
        ceilY = 1;
      }

      cycleTimer += frameDelta;
      if (cycleTimer > 2000) {
        cycleTimer = 0;
      }
    }

    if (currentAction == 184 && cheatMode) {
      spawnSparks();
    }

    return true;
  }

  private static void  spawnSparks() {
    spawnTimer -= frameDelta;
    if (spawnTimer <= 0) {
      // Adding 500 instead of resetting keeps the leftover time, so sparks stay at one per 500
      // even with uneven frames.
      spawnTimer += 500;
      // Takes the highest free particle. When all 500 are live, nothing spawns this period.
      for (int i = 500 - 1; i >= 0; i--) {
        if (particles[i].life <= 0) {
          initParticle(i, 10, 4096, 8192);
          break;
        }
      }
    }

    // Units 25, 27 and 29 each emit on about one frame in four, independently.
    if ( (nextRandom() & 3) == 0) {
      emitParticles(25, 9);
    }

    if ( (nextRandom() & 3) == 0) {
      emitParticles(27, 9);
    }

    if ( (nextRandom() & 3) == 0) {
      emitParticles(29, 9);
    }
  }

  private static void  resolveBonds(){
    for (int j = 0; j < 5 * 10; j++) {
      if (!bonds[j].active)
        continue;

      boolean collide = false;
      int nearestAlien = -1;
      // The search radius is one row pitch: 60 in landscape, 72 otherwise.
      int nearestDist = (screenWidth > screenHeight ? 58 : 70) + 2;

      for (int i = 5; i < 25; i++) {
        int x = units[i].valueH;
        int y = units[i].valueI;

        int dist = weightedDistance(x - bonds[j].x << 16,
          y - bonds[j].y << 16) >> 16;
        if (dist < nearestDist) {
          nearestDist = dist;
          nearestAlien = i;
        }
      }

      // Candidates start at unit 5, so any match is above 0; this only tests that one was found
      // within range.
      if (nearestAlien > 0) {
        if (units[nearestAlien].typeC == 9 ||
          absValue (units[nearestAlien].valueF >> 10) > 256 * frameDelta) {
          collide = true;
        }
      }

      if (!collide)
        if (units[bonds[j].unitB].typeC == 9 ||
          units[bonds[j].unitA].typeC == 9) {
          int half = ( (getBarUnits() << 13) / screenWidth);
          int ax = units[bonds[j].unitB].valueH - (half >> 1);
          int ay = units[bonds[j].unitB].valueI - (half >> 1);
          int bx = units[bonds[j].unitA].valueH - (half >> 1);
          int by = units[bonds[j].unitA].valueI - (half >> 1);
          int sa = weightedDistance(bonds[j].x - ax << 16, bonds[j].y - ay << 16) >> 16;
          int sb = weightedDistance(bonds[j].x - bx << 16, bonds[j].y - by << 16) >> 16;
          // the end nearer to the bond decides
          if (sa < sb) {
            if (units[bonds[j].unitB].typeC == 9)
              collide = true;
          } else {
            if (units[bonds[j].unitA].typeC == 9)
              collide = true;
          }
        }
      if (!collide)
        continue;

      emitShotEffect(j, 1);
      raiseAlert();

      // The bond is deactivated before scoring, so each bond scores once.
      bonds[j].active = false;

      // Mirrored bonds add 2 to posX and others add 1; origin counts one per bond either way.
      if (bonds[j].mirrored) {
        player.origin++;
        player.posX += 2;
        spawnPopup(bonds[j].x, bonds[j].y, 2);
      } else {
        player.origin++;
        player.posX++;
        spawnPopup(bonds[j].x, bonds[j].y, 1);
      }
    }
  }

  private static void  trySpawnWave(){
    if (player.velX > 0)
      return;

    // All marks are cleared first, so only a path found in this pass stays enabled.
    for (int i = 0; i < 30; i++)
      units[i].enabledG = false;

    int startUnit = 0;
    if (player.flagI == true && allowRespawn == false) {
      startUnit = 3;
    } else {
      startUnit = 1;
    }

    if (startUnit == 3 && allowRespawn == true) {
      return;
    }

    boolean isValidWave = canReach(startUnit, 3);

    if (isValidWave == false && allowRespawn == false) {
      if (player.flagI == true) {
        startUnit = 1;
      } else {
        startUnit = 3;
      }
      isValidWave = canReach(startUnit, 3);
    }

    int i = startUnit;
    if (!isValidWave) {
      for (i = 0; i < 30; i++) {
        if (units[i].typeC == 3
            && ((isValidWave = canReach(i, 3))
              || (isValidWave = canReach(i, 4))
              || (isValidWave = canReach(i, 2)))) {
          break;
        }
      }
    }

    if (isValidWave) {
      units[i].enabledG = true;
    }

    if (isValidWave == false) {
      // This check keeps a no-path message that is already showing from restarting its slide every
      // frame.
      if (player.velY != 202) {
        player.frameIndex = 3000;
        player.velY = 202;
        player.width = 0x2000;
      }
      if (player.clipX > 0) {
        player.clipX = 7000;
      }

      for (i = 0; i < 30; i++) {
        if (units[i].typeC < 5) {
          emitParticles(i, 3);
          emitParticles(i, 4);

          units[i].typeC = 9;
          if (currentAction == 184) {
            if (units[i].enabledI) {
              destroyUnit(i);
            }
          }
          units[i].enabledJ = false;
          units[i].enabledE = true;
          resolveBonds();
        }
      }

      player.flagG = true;
      player.velX = 300;
    }
  }

  /**
   * Follows the link of unit idx in direction dir and marks the units on the way
   * when the chain ends at a unit of type 3.
   */
  private static boolean  canReach(int idx, int dir) {
    int i = idx;
    int parentDir = dir;

    // Links are stored six per unit, so unit 4 in direction 3 reads entry 27.
    int j = cellLinks[ (i * (5 + 1)) + parentDir];
    if (j == -1) {
      return false;
    }

    // Only directions 2, 3 and 4 are followed; any other direction ends the chain.
    if (parentDir == 0 || parentDir == 1 || parentDir == 5) {
      return false;
    }

    if (allowRespawn && (units[j].typeA > 0 || units[i].typeA > 0)) {
      return false;
    }

    // typeC 0 passes straight on. 1 tries straight, then one and two steps to either side. 2 and 4
    // turn one step either way. 3 ends the chain, and 7 ends it only when entered along direction
    // 3. Each caller marks its own unit as the calls return, so the whole path gets enabledG.
    switch (units[j].typeC) {
      case 0:
        if (canReach(j, parentDir)) {
          units[i].enabledG = true;
          return true;
        }
        break;
      case 1:
        if (canReach(j, wrapIndex(parentDir))) {
          units[i].enabledG = true;
          return true;
        }
        if (canReach(j, wrapIndex(parentDir + 1))) {
          units[i].enabledG = true;
          return true;
        }
        if (canReach(j, wrapIndex(parentDir - 1))) {
          units[i].enabledG = true;
          return true;
        }
        if (canReach(j, wrapIndex(parentDir + 2))) {
          units[i].enabledG = true;
          return true;
        }
        if (canReach(j, wrapIndex(parentDir - 2))) {
          units[i].enabledG = true;
          return true;
        }
        break;
      case 2:
      case 4:
        if (canReach(j, wrapIndex(parentDir + 1))) {
          units[i].enabledG = true;
          return true;
        }
        if (canReach(j, wrapIndex(parentDir - 1))) {
          units[i].enabledG = true;
          return true;
        }
        break;
      case 3:
        units[i].enabledG = true;
        units[j].enabledG = true;
        return true;
      case 7:
        if (parentDir == 3) {
          units[i].enabledG = true;
          units[j].enabledG = true;
          return true;
        }
        break;
    }

    return false;
  }


  /**
   * fontSize is used as the banner's y position and is overridden for message 214 and in
   * landscape.
   */
  private static void  drawEnergyBar(int fontSize, boolean forceDraw){
    int barSize = getFontHeight(5);
    if (modeFlag) {
      player.frameIndex = 0;
      player.frameDelay = 0;
      player.animSpeed = 0;
      player.offsetX = 0;
      player.clipX = 0;
      player.offsetY = 0;
      // -8193 is just below the -0x2000 floor tested next, so the banner stays hidden until width
      // is set again.
      player.width = -8193;
      return;
    }

    // Draws only while velY holds a message id and width has not passed -0x2000.
    if (!(player.velY != 0 && (player.width >= -0x2000))) return; // no message is set

    // The slide stops at centre unless forceDraw is set, in which case it carries on to the left.
    if (player.width <= 0 && forceDraw == false) {
      player.width = 0;
    } else {
      // The banner moves 30 per unit of frameDelta, so from 0x2000 it reaches the centre after
      // about 273.
      player.width -= 30 * frameDelta;
    }
    // horizontal slide offset of the banner
    int x1 = player.width * screenWidth / 8192;

    if (player.velY == 214) {
      fontSize = screenHeight >> 1;
    }
    if (portrait) {
      fontSize = screenHeight - barSize - 20 - 5;
    }

    player.height = (fontSize << 13) / screenHeight;
    player.visible = true;

    // The bar is full height while centred and thins to 0 as it slides a full width away.
    int push = barSize * (screenWidth - absValue(x1)) / screenWidth;
    int cA;
    int cB;

    if (player.velY == 214) {
      cA = 0x01080d;
      cB = 0x0896ff;
    } else {
      cA = 0xbc0400;
      cB = 0xf4b700;
    }

    fillGradientRect( 0, fontSize - (push >> 1) + (barSize / 3),
      screenWidth, push, cA, cB, 16);

    int nudge;
    // Thin strips of screenHeight / 64 above and below the bar, with the colours reversed.
    nudge = screenHeight >> 6;
    fillGradientRect( 0, fontSize - (push >> 1) + (barSize / 3) - nudge,
      screenWidth, nudge, cB, cA, 8);
    fillGradientRect( 0, fontSize - (push >> 1) + (barSize / 3) + push,
      screenWidth, nudge, cB, cA, 8);

    graphics2.setColor(0x00ffffff);
    String caption;
    if (player.velY != 214) {
      drawLabel(5, stringTable[player.velY], x1 + (screenWidth >> 1), fontSize, Graphics.TOP | Graphics.HCENTER);
    } else {
      caption = replacePlaceholder(stringTable[214], "" + player.kind, 1);
      int lengthcap = getTextWidth(5, stringTable[214]);
      drawSprite(1055,
        x1 + (screenWidth >> 1) - lengthcap,
        (fontSize - (push >> 1) + (barSize / 3)) + (push >> 1), 6, 0);

      drawLabel(5, caption, x1 + (screenWidth >> 1), fontSize, Graphics.TOP | Graphics.HCENTER);
    }

  }
}
