import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	private static int colorTable[];
	private static int frameCounter, frameCounter2;
	private static byte iendChunk[] = "IEND".getBytes();
	private static byte idatChunk[] = "IDAT".getBytes();
	private static int dataLength;
	private static byte dataBuffer[] = new byte[1277890];
	private static int frameIndex = 0;
	private static int speed = 100;

	private static int screenWidth, screenHeight;
	private static int animFrame, cursorX4;
	private static int bgOffsetX, bgOffsetY;
	private static byte[] mapData;
	private static short[] flags;
	private static boolean hasVibrated;
	private static String stringTable[] = new String[253];
	private static Graphics graphics2;
	private static DataOutputStream outputStream;
	private static boolean autoAim;
	private static int mouseY;
	private static int cameraX;
	private static int cameraY;
	private static int scrollPos;
	private static int scrollCount;
	private static int ammo;
	private static int scrollStart;
	private static int bonusTimer;
	private static int fireDelay;
	private static int hitTimer;
	private static boolean modeFlag;
	private static int dropCount;
	private static int cancelButtonId;
	private static boolean autoFire;
	private static int fireSubState;
	private static short[] sineTable;
	private static int currentAction;
	private static boolean extraRewards;
	private static boolean allowRespawn;
	private static short columns;
	private static GameState player;
	private static int comboMax;
	private static int cursorCol2;
	private static int delayMs;
	private static boolean portrait;
	private static PlayerData[] units;
	private static int[] cellLinks;
	private static int dropTimer;
	private static int dropIndex;
	private static ParticleData[] particles;
	private static FxSet[] effectList;
	private static int currentStage;
	private static boolean isDebugShown;

	private static void drawSprites() {
		// particles of kind 0 are drawn by drawNeutralSprites
		for (int i = 0; i < particles.length; ++i)
			if (particles[i].kind != 0 && particles[i].life > 0) {
				int x = particles[i].x;
				int y = particles[i].y;
				// Positions are 13-bit fixed point, so 0..8192 spans the full screen. For example,
				// x = 4096 on a 240-pixel-wide screen gives 120.
				int spriteX = (x * screenWidth) >> 13;
				int spriteY = (y * screenHeight) >> 13;
				int spriteId = 0;
				switch (particles[i].kind) {
				default:
					spriteId = 1207;
					break;
				case 1:
					spriteId = 1212;
					break;
				case 2:
					// Below 500 life this counts down through three frames as life runs out. Life
					// 1..166 gives 1247, 167..333 gives 1246, and 334..499 gives 1245. At 500 and
					// above it loops four frames every 64 life units.
					if (particles[i].life < 500)
						spriteId = 3 - particles[i].life * 3 / 500 + 1244;
					else
						spriteId = (particles[i].life / 64 & 3) + 1232;
					break;
				case 3:
					// For life under 500 the frame offset grows as life drops. For example, life
					// 250 gives 3 - 1 + 1228 = 1230.
					spriteId = 3 - particles[i].life * 3 / 500 + 1228;
					break;
				case 4:
					spriteId = 1219;
					break;
				case 5:
					spriteId = 1215;
					break;
				case 6:
					spriteId = 1216;
					break;
				case 7:
					spriteId = 1217;
					break;
				case 8:
					spriteId = 1218;
					break;
				case 9:
					// This uses the same three-frame countdown and four-frame loop as kind 2, on
					// its own sprite range.
					if (particles[i].life < 500)
						spriteId = 3 - particles[i].life * 3 / 500 + 1240;
					else
						spriteId = (particles[i].life / 64 & 3) + 1236;
					break;
				case 10:
					spriteId = 1222;
					break;
				case 11:
					// The sprite follows the slot index, not the particle, so a slot always shows
					// the same one of four sprites.
					switch (i & 3) {
					case 0:
						spriteId = 1221;
						break;
					case 1:
						spriteId = 1219;
						break;
					case 2:
						spriteId = 1225;
						break;
					default:
						spriteId = 1223;
						break;
					}
					break;
				case 12:
					// This is a six-step countdown over the last 500 life. For example, life 250
					// gives 6 - 3 + 1248 = 1251.
					spriteId = 6 - particles[i].life * 6 / 500 + 1248;
					break;
				case 0:
					spriteId = 1211;
					break;
				}
				drawSprite(spriteId, spriteX, spriteY, 3, 0);
			}
	}

	private static void drawNeutralSprites() {
		// This draws only the live kind-0 particles that drawSprites skips.
		for (int i = 0; i < particles.length; ++i) {
			if (particles[i].life > 0)
				switch (particles[i].kind) {
				case 0:
					int x = particles[i].x;
					int y = particles[i].y;
					int spriteX = (x * screenWidth) >> 13;
					int spriteY = (y * screenHeight) >> 13;
					drawSprite(1207, spriteX, spriteY, 3, 0);
					break;
				}
		}
	}

	private static void spawnPopup(int x, int y, int value) {
		// Popups take the first slot whose timer has run out. When every slot is busy, the popup
		// is dropped.
		for (int i = 0; i < effectList.length; ++i)
			if (effectList[i].timer <= 0) {
				effectList[i].x = x;
				effectList[i].y = y;
				effectList[i].timer = 600;
				effectList[i].value = value;
				break;
			}
	}

	private static void drawPopups() {
		for (int i = 0; i < effectList.length; ++i) {
			// While modeFlag is set, every popup is cancelled each frame, so none are drawn.
			if (modeFlag)
				effectList[i].timer = 0;
			if (effectList[i].timer > 0) {
				int x = effectList[i].x;
				int y = effectList[i].y;
				int textX = (x * screenWidth) >> 13;
				int textY = (y * screenHeight) >> 13;
				drawLabel(7, "" + effectList[i].value, textX, textY, 33);
			}
		}
	}

	private static void resetSelection() {
		// -1 marks "none" for both drop fields.
		dropTimer = -1;
		dropIndex = -1;
		isDebugShown = false;
		currentStage = 0;
		comboMax = 0;
		cursorCol2 = 0;
	}

	private static void showMessage(String text) {
		boolean wrap = true;
		int color = 1234;
		String copy = text;
		showMessageFull(text, color, wrap, false);
	}

	/**
	 * Each call handles one step and advances currentStage. Cases with several increments skip the
	 * steps in between, so 0 goes to 3, 6 to 8, 17 to 19, 20 to 22 and 36 to 38.
	 */
	private static void runStoryStep() {
		resetScene();
		switch (currentStage) {
		case 0:
			units[1].highlighted = true;
			units[27].highlighted = true;
			++currentStage;
			++currentStage;
			++currentStage;
			showMessage(stringTable[221]);
			break;
		case 1:
			++currentStage;
			break;
		case 2:
			++currentStage;
			break;
		case 3:
			++currentStage;
			showMessage(stringTable[222]);
			break;
		case 4:
			++currentStage;
			showMessage(stringTable[223]);
			break;
		case 5:
			++currentStage;
			break;
		case 6:
			++currentStage;
			++currentStage;
			showMessage(stringTable[224]);
			break;
		case 7:
			++currentStage;
			break;
		case 8:
			++currentStage;
			break;
		case 9:
			clearCellFlags();
			++currentStage;
			break;
		case 10:
			// clearCellFlags must run before the highlights are set, or it would wipe them.
			++currentStage;
			showMessage(stringTable[225]);
			clearCellFlags();
			units[1].highlighted = true;
			units[3].highlighted = true;
			units[25].highlighted = true;
			units[29].highlighted = true;
			units[6].highlighted = true;
			units[11].highlighted = true;
			units[10].highlighted = true;
			units[15].highlighted = true;
			units[20].highlighted = true;
			units[8].highlighted = true;
			units[9].highlighted = true;
			units[14].highlighted = true;
			units[19].highlighted = true;
			units[24].highlighted = true;
			dropTimer = 11;
			dropIndex = 9;
			break;
		case 11:
			++currentStage;
			break;
		case 12:
			showMessage(stringTable[226]);
			delayMs = 5000;
			++currentStage;
			break;
		case 13:
			++currentStage;
			break;
		case 14:
			clearCellFlags();
			++currentStage;
			break;
		case 15:
			++currentStage;
			showMessage(stringTable[228]);
			clearCellFlags();
			units[25].highlighted = true;
			units[20].highlighted = true;
			units[15].highlighted = true;
			units[16].highlighted = true;
			units[12].highlighted = true;
			dropTimer = 12;
			dropIndex = -1;
			// Rows 1 to 4 are disabled after clearing. Cells are laid out row-major as x + y *
			// columns.
			for (int y = 1; y < 5; ++y)
				for (int x = 0; x < columns; ++x) {
					int i = x + y * columns;
					units[i].enabled = false;
				}
			break;
		case 16:
			++currentStage;
			break;
		case 17:
			++currentStage;
			++currentStage;
			break;
		case 18:
			++currentStage;
			break;
		case 19:
			clearCellFlags();
			++currentStage;
			break;
		case 20:
			++currentStage;
			++currentStage;
			clearCellFlags();
			units[3].highlighted = true;
			units[12].highlighted = true;
			units[13].highlighted = true;
			units[8].highlighted = true;
			dropTimer = 12;
			dropIndex = -1;
			break;
		case 21:
			++currentStage;
			break;
		case 22:
			showMessage(stringTable[229]);
			++currentStage;
			break;
		case 23:
			++currentStage;
			break;
		case 24:
			clearCellFlags();
			++currentStage;
			break;
		case 25:
			++currentStage;
			showMessage(stringTable[230]);
			clearCellFlags();
			units[1].highlighted = true;
			units[3].highlighted = true;
			units[27].highlighted = true;
			units[29].highlighted = true;
			units[6].highlighted = true;
			units[7].highlighted = true;
			units[8].highlighted = true;
			units[9].highlighted = true;
			units[12].highlighted = true;
			units[14].highlighted = true;
			units[17].highlighted = true;
			units[18].highlighted = true;
			units[19].highlighted = true;
			units[22].highlighted = true;
			units[24].highlighted = true;
			dropTimer = 7;
			dropIndex = 14;
			break;
		case 26:
			++currentStage;
			break;
		case 27:
			showMessage(stringTable[231]);
			delayMs = 5000;
			++currentStage;
			break;
		case 28:
			++currentStage;
			break;
		case 29:
			clearCellFlags();
			++currentStage;
			break;
		case 30:
			showMessage(stringTable[233]);
			++currentStage;
			break;
		case 31:
		// These steps do not advance the stage. resetSelection sets currentStage back to 0, which
		// ends the sequence.
		case 32:
			clearCellFlags();
			autoFire = false;
			player.posX = 0;
			player.posY = 0;
			player.shield = 0;
			player.level = 0;
			player.index = 0;
			player.limit = 0;
			player.cursor = 0;
			player.origin = 0;
			player.startX = 0;
			player.clipY = 2000;
			currentAction = fireSubState;
			mapData[15] = 1;
			loadOptions();
			flags[2974] = 2;
			resetSelection();
			if ((mapData[6] & 1) == 0)
				unlockAchievement(0, 1, 122, 72);
			if (currentAction == 189)
				allowRespawn = true;
			for (int i = 0; i < 30; ++i)
				if (units[i].state < 5) {
					if (units[i].owner == 0 && allowRespawn) {
						cellLinks[i * 6 + 1] = -1;
						cellLinks[i * 6 + 2] = -1;
					}
					emitParticles(i, 3);
					units[i].state = 9;
					units[i].marked = false;
					units[i].enabled = true;
					resolveBonds();
				}
			break;
		case 34:
			++currentStage;
			break;
		case 35:
			clearCellFlags();
			++currentStage;
			break;
		case 36:
			++currentStage;
			++currentStage;
			clearCellFlags();
			units[3].highlighted = true;
			units[25].highlighted = true;
			units[27].highlighted = true;
			units[16].highlighted = true;
			units[20].highlighted = true;
			units[21].highlighted = true;
			units[22].highlighted = true;
			units[8].highlighted = true;
			units[13].highlighted = true;
			units[12].highlighted = true;
			units[17].highlighted = true;
			units[22].highlighted = true;
			break;
		case 37:
			++currentStage;
			break;
		case 38:
			clearCellFlags();
			++currentStage;
			break;
		case 39:
			showMessage(stringTable[232]);
			delayMs = 5000;
			++currentStage;
			break;
		case 40:
			showMessage(stringTable[233]);
			++currentStage;
			break;
		}
	}

	private static void startLevel() {
		clearCellFlags();
		autoFire = false;
		player.posX = 0;
		player.posY = 0;
		player.shield = 0;
		player.level = 0;
		player.index = 0;
		player.limit = 0;
		player.cursor = 0;
		player.origin = 0;
		player.startX = 0;
		player.clipY = 2000;
		// currentAction must be copied before the 189 test below. allowRespawn is only ever set
		// true here, never cleared.
		currentAction = fireSubState;
		mapData[15] = 1;
		loadOptions();
		flags[2974] = 2;
		resetSelection();
		if (currentAction == 189)
			allowRespawn = true;
		// This walks 30 units. clearCellFlags covers 6 rows of columns cells, so units must hold
		// at least both counts.
		for (int i = 0; i < 30; ++i)
			if (units[i].state < 5) {
				if (units[i].owner == 0 && allowRespawn) {
					// Each cell owns 6 ints in cellLinks. Entries 1 and 2 are cut only for owner 0
					// when respawn is allowed.
					cellLinks[i * 6 + 1] = -1;
					cellLinks[i * 6 + 2] = -1;
				}
				emitParticles(i, 3);
				units[i].state = 9;
				units[i].marked = false;
				units[i].enabled = true;
				// Bonds are resolved after every unit changes, not once at the end.
				resolveBonds();
			}
	}

	private static void clearCellFlags() {
		// This clears highlight and enabled flags on all 6 rows.
		for (int y = 0; y < 6; ++y)
			for (int x = 0; x < columns; ++x) {
				int i = x + y * columns;
				units[i].highlighted = false;
				units[i].enabled = false;
			}
	}

	private static void checkUnlocks() {
		// award every achievement whose threshold has been reached
		if (!autoFire) {
			switch (currentAction) {
			default:
				break;
			case 184:
				// Each achievement is a bit in mapData[6 + slot]. The bit test keeps it from being
				// awarded twice, because unlockAchievement sets that bit.
				if (player.kind > 5 && (mapData[7] & 4) == 0)
					unlockAchievement(1, 4, 164, 114);
				if (player.kind > 15 && (mapData[7] & 8) == 0)
					unlockAchievement(1, 8, 165, 115);
				if (player.kind > 25 && (mapData[9] & 1) == 0)
					unlockAchievement(3, 1, 166, 116);
				if (player.kind > 30 && (mapData[11] & 2) == 0)
					unlockAchievement(5, 2, 167, 117);
				if (player.kind > 35 && (mapData[11] & 4) == 0)
					unlockAchievement(5, 4, 168, 118);
				if (player.kind > 40 && (mapData[13] & 2) == 0)
					unlockAchievement(7, 2, 163, 113);
				break;
			case 190:
				if ((mapData[6] & 4) == 0 && player.posY > 2500)
					unlockAchievement(0, 4, 128, 78);
				if ((mapData[6] & 8) == 0 && player.posY > 5000)
					unlockAchievement(0, 8, 129, 79);
				if ((mapData[8] & 2) == 0 && player.posY > 7500)
					unlockAchievement(2, 2, 130, 80);
				if ((mapData[10] & 2) == 0 && player.posY > 10000)
					unlockAchievement(4, 2, 131, 81);
				if ((mapData[12] & 1) == 0 && player.posY > 15000)
					unlockAchievement(6, 1, 132, 82);
				break;
			case 191:
				if ((mapData[6] & 16) == 0 && player.posY > 2500)
					unlockAchievement(0, 16, 133, 83);
				if ((mapData[8] & 4) == 0 && player.posY > 5000)
					unlockAchievement(2, 4, 134, 84);
				if ((mapData[10] & 4) == 0 && player.posY > 7500)
					unlockAchievement(4, 4, 135, 85);
				if ((mapData[10] & 8) == 0 && player.posY > 10000)
					unlockAchievement(4, 8, 136, 86);
				if ((mapData[12] & 2) == 0 && player.posY > 15000)
					unlockAchievement(6, 2, 137, 87);
				break;
			case 192:
				if ((mapData[6] & 32) == 0 && player.posY > 2000)
					unlockAchievement(0, 32, 138, 88);
				if ((mapData[8] & 8) == 0 && player.posY > 3000)
					unlockAchievement(2, 8, 139, 89);
				if ((mapData[10] & 16) == 0 && player.posY > 4000)
					unlockAchievement(4, 16, 140, 90);
				if ((mapData[12] & 4) == 0 && player.posY > 5000)
					unlockAchievement(6, 4, 141, 91);
				if ((mapData[12] & 8) == 0 && player.posY > 6000)
					unlockAchievement(6, 8, 142, 92);
				break;
			}
			if (player.volume >= 3 && (mapData[7] & 2) == 0)
				unlockAchievement(1, 2, 155, 105);
			if (player.volume >= 4 && (mapData[8] & 64) == 0)
				unlockAchievement(2, 64, 156, 106);
			if (player.volume >= 5 && (mapData[10] & 128) == 0)
				unlockAchievement(4, 128, 157, 107);
			if ((mapData[7] & 16) == 0 && player.shield >= 10)
				unlockAchievement(1, 16, 160, 110);
			if ((mapData[9] & 128) == 0 && player.shield >= 20)
				unlockAchievement(3, 128, 161, 111);
			if ((mapData[11] & 1) == 0 && player.shield >= 25)
				unlockAchievement(5, 1, 162, 112);
			if ((mapData[13] & 4) == 0 && player.shield >= 30)
				unlockAchievement(7, 4, 169, 119);
			if ((mapData[13] & 8) == 0 && player.shield >= 35)
				unlockAchievement(7, 8, 170, 120);
		}
		if (currentStage == 33)
			if ((mapData[6] & 1) == 0)
				unlockAchievement(0, 1, 122, 72);
		if (!autoFire && extraRewards) {
			if (player.animSpeed > 0 && (mapData[10] & 1) == 0)
				unlockAchievement(4, 1, 127, 77);
			// Because of the else, only one of these two can fire per call. When both thresholds
			// are met, the lower one is awarded on a later call, once bit 1 of mapData[8] is set.
			if (player.shield >= 3 && (mapData[8] & 1) == 0)
				unlockAchievement(2, 1, 126, 76);
			else
			if (player.shield >= 1 && (mapData[6] & 2) == 0)
				unlockAchievement(0, 2, 125, 75);
			if (player.shield > 0 && player.offsetY <= 0) {
				vibrate(100);
				player.posX += 99;
				// offsetY is refilled only when clipX has run out. Otherwise this block repeats on
				// every call while shield is above 0.
				if (player.clipX <= 0) {
					player.offsetY = 3000;
					player.velY = 205;
					player.width = 8192;
				}
				playEffect(4);
				showNotice(1);
			}
		}
	}

	private static void unlockAchievement(int slot, int mask, int titleIndex, int textIndex) {
		resetInput();
		vibrate(300);
		// Slot n sets bits in mapData[6 + n], and the heading string is shared by each pair of
		// slots. An unknown slot shows the message but sets no bit, so it can be shown again.
		switch (slot) {
		case 0:
			mapData[6] |= mask;
			showTitledMessage(stringTable[titleIndex], stringTable[67], stringTable[textIndex]);
			break;
		case 1:
			mapData[7] |= mask;
			showTitledMessage(stringTable[titleIndex], stringTable[67], stringTable[textIndex]);
			break;
		case 2:
			mapData[8] |= mask;
			showTitledMessage(stringTable[titleIndex], stringTable[68], stringTable[textIndex]);
			break;
		case 3:
			mapData[9] |= mask;
			showTitledMessage(stringTable[titleIndex], stringTable[68], stringTable[textIndex]);
			break;
		case 4:
			mapData[10] |= mask;
			showTitledMessage(stringTable[titleIndex], stringTable[69], stringTable[textIndex]);
			break;
		case 5:
			mapData[11] |= mask;
			showTitledMessage(stringTable[titleIndex], stringTable[69], stringTable[textIndex]);
			break;
		case 6:
			mapData[12] |= mask;
			showTitledMessage(stringTable[titleIndex], stringTable[70], stringTable[textIndex]);
			break;
		case 7:
			mapData[13] |= mask;
			showTitledMessage(stringTable[titleIndex], stringTable[70], stringTable[textIndex]);
			break;
		default:
			showTitledMessage(stringTable[titleIndex], stringTable[67], stringTable[textIndex]);
		}
		loadOptions();
	}

	private static void showTitledMessage(String title, String body, String footer) {
		resetScene();
		StringBuffer buffer = new StringBuffer();
		// The control character \026 leads the text. Title, body and footer are joined with no
		// separators.
		buffer.append('\026');
		buffer.append(title);
		buffer.append(body);
		buffer.append(footer);
		String message = buffer.toString();
		boolean wrap = true;
		int color = 1235;
		String copy = message;
		showMessageFull(message, color, wrap, false);
	}

	private static void layoutButtons(int primaryY, int secondaryY, boolean centered) {
		// The right edge is capped in portrait so the buttons stay within 108 pixels of the
		// centre. For example, width 480 gives minX 51 and maxX 418; the span of 367 exceeds 216,
		// so maxX becomes 348.
		int minX = screenWidth / 12 + 11;
		int maxX = screenWidth - screenWidth / 12 - 22;
		if (portrait && maxX - minX > 216)
			maxX = (screenWidth >> 1) + 108;
		// Both buttons share one x, either centred or at the right edge minus 34. The primary sits
		// 58 above primaryY and the secondary 11 above secondaryY.
		dropCount = createNamedNode(1010, 0, "", centered ? (screenWidth / 2 - 12) - 22 : maxX - 12 - 22, primaryY - 25 - 33, 69, 69);
		cancelButtonId = createNamedNode(1011, 0, "", centered ? (screenWidth / 2 - 12) - 22 : maxX - 12 - 22, secondaryY - 11, 69, 69);
		setStateBits(dropCount, 128, false);
		setStateBits(cancelButtonId, 128, false);
		setPriority(dropCount, 1234);
		setPriority(cancelButtonId, 1234);
	}

	private static int levelStageCount(int level) {
		// Levels outside 1..5 get 3 stages, the same as level 1.
		switch (level) {
		default:
			return 3;
		case 1:
			return 3;
		case 2:
			return 4;
		case 3:
			return 5;
		case 4:
			return 6;
		case 5:
			return 7;
		}

	}

	private static void drawLoadingScreen() {
		fillGradientRect(0, 0, screenWidth, screenHeight, 0x73BD, 0xFFFF, 64);
		int radius = screenWidth >> 3;
		int dotSize = screenWidth >> 5;
		for (int i = 0; i < 8; ++i) {
			int alpha = (8 - i) * 255 / 8;
			int color = 0xFFFF00 | alpha;
			// sineTable has 512 steps per turn, and the shift by 14 treats 16384 as 1.0. Adding
			// 128 is a quarter turn, which gives the cosine. Dots sit 32 steps apart, and dividing
			// animFrame by 4 slows the spin.
			int dx = (sineTable[((animFrame >> 2) + (i << 5)) % 512] * radius) >> 14;
			int dy = (sineTable[(((animFrame >> 2) + (i << 5)) + 128) % 512] * radius) >> 14;
			graphics2.setColor(color);
			// The ring is centred at half the width and three quarters of the height, with radius
			// width/8.
			graphics2.fillArc((screenWidth >> 1) + dx, (screenHeight >> 1) + (screenHeight >> 2) + dy, dotSize, dotSize, 0, 360);
		}
		// The label appears only once hasVibrated is set.
		if (!hasVibrated)
			return;
		drawLabel(0, stringTable[19], screenWidth >> 1, screenHeight >> 3, 33);
	}
}
