import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main game canvas: moves the balls between the tiles, draws them and
 * drives the particle effects.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    /** CRC lookup table. */
    private static int[] crcTable;
    /** Running chunk checksum. */
    private static int chunkCrc;
    /** Chunk type of PNG image data. */
    private static byte[] idatChunk = "IDAT".getBytes();
    /** Physical screen width. */
    private static int screenWidth;
    /** Physical screen height. */
    private static int screenHeight;
    private static int gameTimer;
    /** Milliseconds elapsed in the current frame. */
    private static int frameTime;
    private static int viewOffset;
    private static int menuSelection;
    private static int menuItemCount;
    private static int loadingStep;
    private static boolean paused;
    private static Settings settings;
    /** The game thread. */
    public static Thread solveThread;
    private static int lastScore;
    private static int scoreDisplay;
    private static int levelTimer;
    private static String statusMessage;
    /** Tutorial mode is running. */
    private static boolean tutorial;
    /** Sine table, 512 steps per full circle. */
    private static short[] sineTable;
    private static int[] columnOffsets;
    private static int[] rowOffsets;
    /** Current game mode. */
    private static int gameMode;
    /** Particles are not animated. */
    private static boolean particlesFrozen;
    /** Balls may not leave the first column sideways. */
    private static boolean edgeLocked;
    /** The level has been cleared. */
    private static boolean levelCleared;
    /** State of the running game. */
    private static GameState state;
    /** Board offset, x. */
    private static int boardX;
    /** Board offset, y. */
    private static int boardY;
    /** Launcher position, y. */
    private static int launcherY;
    /** Scroll offset, y. */
    private static int scrollY;
    /** Scroll offset, x. */
    private static int scrollX;
    /** Display time of the combo message. */
    private static int comboDisplayTime;
    /** Balls drop to the bottom of the screen. */
    private static boolean dropMode;
    /** The tiles of the board. */
    private static Tile[] tiles;
    /** Neighbour tile of each tile in each of its six directions, -1 for none. */
    private static int[] neighbors;
    /** Ball speed of the last update. */
    private static int ballSpeed;
    /** The moving balls. */
    private static Ball[] balls;
    /** The particles. */
    private static Particle[] particles;
    /** Current tutorial step. */
    private static int tutorialStep;

    /**
     * Moves a ball towards its target.
     *
     * @return true when the ball has reached its target
     */
    private static boolean moveBall(int ball, int elapsed) {
        int speed;
        if (tutorial) {
            speed = elapsed * 512 * 3;
        } else {
            int baseSpeed;
            switch (gameMode) {
                case 184:
                    {
                        // Speed grows with level and hits and is capped at 4096 below. (level - 1)
                        // / 5 shortens the shot interval by 100 once every five levels, and each
                        // hit takes off 40 more. For example, level 11 with 5 hits gives 10000 -
                        // 200 - 200 = 9600. The interval never falls below 1000.
                        baseSpeed = 512 + 6 * (state.level - 1) + state.levelHits * 10;
                        state.shotInterval = 10000 - 100 * ((state.level - 1) / 5);
                        state.shotInterval -= state.levelHits * 40;
                        if (state.shotInterval < 1000) {
                            state.shotInterval = 1000;
                        }
                        break;
                    }
                case 189:
                case 190:
                    baseSpeed = 512 + 10 * state.progress;
                    break;
                case 191:
                    baseSpeed = 768 + 15 * state.progress;
                    break;
                case 192:
                    baseSpeed = 1024 + 20 * state.progress;
                    break;
                case 193:
                    baseSpeed = 1024;
                    break;
                default:
                    baseSpeed = 512;
                    break;
            }
            if (baseSpeed > 4096) {
                baseSpeed = 4096;
            }
            speed = baseSpeed * elapsed;
        }
        // ballSpeed keeps the mode speed, set before the fixed arc speed below overrides it.
        ballSpeed = speed;
        if (balls[ball].arcing) {
            speed = elapsed * 4608;
        }
        // In drop mode, a ball heading for a type 7 tile falls to the bottom edge of the screen
        // (8192).
        if (dropMode && tiles[balls[ball].target].type == 7) {
            balls[ball].targetY = 8192;
        }
        int dx = balls[ball].targetX - balls[ball].posX;
        int dy = balls[ball].targetY - balls[ball].posY;
        int dist;
        // The shift by 16 gives vectorLength extra precision, so dx and dy must stay within ±32767
        // to fit in an int. A zero length is raised to 1 because dist is used as a divisor below.
        if ((dist = vectorLength(dx << 16, dy << 16) >> 16) == 0) {
            dist = 1;
        }
        // half a cell, in board units
        int nearDistance = (((screenWidth > screenHeight ? 58 : 70) + 2 >> 1) << 13) / screenWidth;
        // A ball whose target is above it and more than half a cell away jumps straight onto the
        // target. Its speed and distance for this step become zero.
        if (dy < 0 && dist > nearDistance) {
            balls[ball].posX = balls[ball].targetX;
            balls[ball].posY = balls[ball].targetY;
            speed = 0;
            dist = 0;
        }
        if (dist < nearDistance) {
            balls[ball].nearTarget = true;
        } else {
            balls[ball].nearTarget = false;
        }
        int multiplier;
        if (balls[ball].special) {
            multiplier = 2;
        } else {
            multiplier = 1;
        }
        int step;
        if (state.speedBoost && balls[ball].special) {
            // A special ball moves twice as fast, and eight times as fast while speedBoost is on.
            step = speed * multiplier << 2;
        } else {
            step = speed * multiplier;
        }
        balls[ball].distance += step;
        // Step is scaled by 1024, so step >> 10 is the move in board units. Dividing by dist turns
        // dx and dy into that length along the direction. For example, baseSpeed 512 with a 20 ms
        // frame gives 10240, which is 10 units.
        int stepX = dx * step >> 10;
        int stepY = dy * step >> 10;
        if (dist != 0) {
            stepX /= dist;
            stepY /= dist;
        }
        int stepLength = step >> 10;
        if (balls[ball].arcing && balls[ball].arcTime < 400) {
            balls[ball].arcTime += elapsed;
            // rise for the first half of the arc, fall for the second
            if (balls[ball].arcTime < 400) {
                stepY = -(stepLength * (200 - balls[ball].arcTime)) / 200;
            } else {
                stepY = stepLength * (balls[ball].arcTime - 200) / 200;
            }
            // The arc doubles the sideways speed.
            stepX = stepX * 100 / 50;
        }
        balls[ball].posX += stepX;
        balls[ball].posY += stepY;
        // A downward step longer than a quarter cell also counts as near the target.
        if (stepY > nearDistance >> 1) {
            balls[ball].nearTarget = true;
        }
        // When an arcing ball lands, it is given a new target at the centre of its target cell. It
        // returns false, so it goes on to move there before it counts as arrived.
        if (dist <= stepLength) {
            if (balls[ball].arcing) {
                balls[ball].arcing = false;
                int cellY = (tiles[balls[ball].target].row + 1) * ((screenWidth > screenHeight ? 58 : 70) + 2) + ((screenWidth > screenHeight ? 58 : 70) + 2 >> 1);
                // Even columns sit half a cell lower than odd ones. The same offset is applied
                // wherever a cell centre is computed.
                if ((tiles[balls[ball].target].column & 1) == 0) {
                    cellY += (screenWidth > screenHeight ? 58 : 70) + 2 >> 1;
                }
                int targetY = ((cellY + (boardY + scrollY)) << 13) / screenHeight;
                balls[ball].targetY = targetY;
                return false;
            }
            return true;
        }
        return false;
    }

    /** Launches a ball from a tile in the given direction. */
    private static void launchBall(int tile, int direction, boolean special, int kind) {
        // Special balls ignore the shot count. Ordinary balls need at least one shot and a
        // non-zero shot interval.
        if (state.shots > 0 && state.shotInterval != 0 || special) {
            if (state.firingLocked) {
                return;
            }
            if (tiles[tile].cooldown > 0 && !special) {
                return;
            }
            int startX = tiles[tile].posX;
            int startY = tiles[tile].posY;
            // At most 50 balls fly at once. If no slot is free, nothing is launched.
            for (int slot = 0; slot < 50; slot++) {
                if (!balls[slot].active) {
                    balls[slot].source = tile;
                    balls[slot].target = neighbors[tile * 6 + direction];
                    if (balls[slot].target == -1) {
                        spawnBallParticles(slot, 2);
                        balls[slot].active = false;
                        if (balls[slot].special) {
                            addShot();
                        }
                        return;
                    }
                    balls[slot].active = true;
                    balls[slot].posX = startX;
                    balls[slot].posY = startY;
                    balls[slot].highlighted = false;
                    balls[slot].arcing = false;
                    balls[slot].arcTime = 0;
                    balls[slot].direction = direction;
                    int cellX = tiles[balls[slot].target].column * columnWidth();
                    int cellY = (tiles[balls[slot].target].row + 1) * rowHeight();
                    // An ordinary shot from a type 8 tile aims half a cell higher than the cell
                    // centre.
                    if (gameMode != 193 && !special && !dropMode && state.shots > 0 && tiles[tile].type == 8) {
                        cellY -= (screenWidth > screenHeight ? 58 : 70) + 2 >> 1;
                    }
                    int centerY = cellY + ((screenWidth > screenHeight ? 58 : 70) + 2 >> 1);
                    if ((tiles[balls[slot].target].column & 1) == 0) {
                        centerY += (screenWidth > screenHeight ? 58 : 70) + 2 >> 1;
                    }
                    int pixelX = cellX + (boardX + scrollX);
                    int pixelY = centerY + (boardY + scrollY);
                    int targetX = (pixelX << 13) / screenWidth;
                    int targetY = (pixelY << 13) / screenHeight;
                    balls[slot].targetX = targetX;
                    balls[slot].targetY = targetY;
                    balls[slot].special = special;
                    balls[slot].kind = kind;
                    balls[slot].source = kind;
                    balls[slot].moving = true;
                    if (tiles[tile].type == 8 || tiles[tile].type == 3) {
                        if (special) {
                            state.combo++;
                            if (state.combo > state.maxCombo) {
                                state.maxCombo = state.combo;
                            }
                            if (!tutorial) {
                                state.totalHits++;
                                state.levelHits++;
                                if (state.combo > 1) {
                                    comboDisplayTime = 1250;
                                }
                            }
                            int variant = nextRandom() & 1;
                            vibrate(1);
                            switch (variant) {
                                case 0:
                                    playSound(2);
                                    break;
                                default:
                                    playSound(3);
                                    playVoice(1);
                                    break;
                            }
                            state.bonusCount++;
                            // After a special shot from a type 8 tile, that tile's timer restarts.
                            // The other tile of the pair 1 and 3 gets half the shot interval, so
                            // the two alternate.
                            if (tiles[tile].type == 8) {
                                tiles[tile].timer = 0;
                                if (tile == 1) {
                                    tiles[3].timer = state.shotInterval >> 1;
                                } else {
                                    tiles[1].timer = state.shotInterval >> 1;
                                }
                                tiles[1].phase = 0;
                                tiles[3].phase = 0;
                            }
                        }
                        if (gameMode != 193 && state.shots > 0 && !special) {
                            state.shots--;
                            // For frames shorter than 150 ms, an ordinary shot starts from the
                            // horizontal middle of the screen at launcherY instead of the tile.
                            // From a type 8 tile it then flies in an arc.
                            if (!dropMode && frameTime < 150) {
                                balls[slot].posX = (screenWidth >> 1 << 13) / screenWidth;
                                balls[slot].posY = (launcherY << 13) / screenHeight;
                                if (tiles[tile].type == 8) {
                                    balls[slot].arcing = true;
                                    balls[slot].arcTime = 0;
                                }
                            }
                        }
                    }
                    spawnBallParticles(slot, 7);
                    return;
                }
            }
            return;
        }
    }

    /** Gives back one shot, up to 14. */
    private static void addShot() {
        state.shots++;
        // Shots never exceed 14.
        if (state.shots > 14) {
            state.shots = 14;
        }
    }

    /** Checks whether a ball on a tile may move on in the given direction. */
    private static boolean canMove(int ball, int tile, int direction, int mode) {
        int next = neighbors[tile * 6 + direction];
        if (tiles[tile].column == 0 && edgeLocked && (direction == 1 || direction == 2)) {
            return false;
        }
        if (next == -1) {
            return false;
        }
        // An ordinary ball only needs an open exit. A special ball also needs a targetable
        // neighbour that has room left (capacity minus arrivals), unless mode is 1.
        if (isExitOpen(tile, direction) && (!balls[ball].special || tiles[next].targetable && (mode == 1 || tiles[next].capacity - tiles[next].arrivals > 0))) {
            return true;
        }
        return false;
    }

    /** Sends a ball on to the neighbour of a tile in the given direction. */
    private static boolean moveToNeighbor(int ball, int tile, int direction) {
        boolean moved = false;
        int next = neighbors[tile * 6 + direction];
        // The source must be taken from the old target before the target is replaced.
        balls[ball].source = balls[ball].target;
        balls[ball].target = next;
        // With no neighbour, the target stays -1 and false is returned, so the caller must not
        // index tiles with it.
        if (balls[ball].target != -1) {
            balls[ball].direction = direction;
            int cellX = tiles[balls[ball].target].column * columnWidth();
            int cellY = (tiles[balls[ball].target].row + 1) * rowHeight();
            int centerY = cellY + ((screenWidth > screenHeight ? 58 : 70) + 2 >> 1);
            if ((tiles[balls[ball].target].column & 1) == 0) {
                centerY += (screenWidth > screenHeight ? 58 : 70) + 2 >> 1;
            }
            int pixelX = cellX + (boardX + scrollX);
            int pixelY = centerY + (boardY + scrollY);
            int targetX = (pixelX << 13) / screenWidth;
            int targetY = (pixelY << 13) / screenHeight;
            balls[ball].targetX = targetX;
            balls[ball].targetY = targetY;
            moved = true;
            if (balls[ball].special) {
                // This counts against the capacity checked in canMove.
                tiles[balls[ball].target].arrivals++;
            }
            if (tutorial) {
                if (tutorialStep == 6 && tile == 12) {
                    advanceTutorial();
                }
                if (tutorialStep == 12 && tile == 11) {
                    advanceTutorial();
                }
                if (tutorialStep == 17 && tile == 15) {
                    advanceTutorial();
                }
                if (tutorialStep == 27 && tile == 18) {
                    advanceTutorial();
                }
            }
        }
        return moved;
    }

    /** Draws all active balls. */
    private static void drawBalls() {
        for (int ball = 0; ball < balls.length; ball++) {
            if (balls[ball].active && !state.hideBalls) {
                int boardPosX = balls[ball].posX;
                int boardPosY = balls[ball].posY;
                int x = boardPosX * screenWidth >> 13;
                int y = boardPosY * screenHeight >> 13;
                if (balls[ball].direction == 4) {
                    if (balls[ball].special) {
                        // Directions 4 and 2 use frames 37, 39 and 41, each with its own last
                        // argument. All other directions use 36, 38 and 40. Special beats
                        // highlighted.
                        drawSprite(41, x, y, 3, 4);
                    } else if (balls[ball].highlighted) {
                        drawSprite(39, x, y, 3, 4);
                    } else {
                        drawSprite(37, x, y, 3, 4);
                    }
                } else if (balls[ball].direction == 2) {
                    if (balls[ball].special) {
                        drawSprite(41, x, y, 3, 0);
                    } else if (balls[ball].highlighted) {
                        drawSprite(39, x, y, 3, 0);
                    } else {
                        drawSprite(37, x, y, 3, 0);
                    }
                } else if (balls[ball].special) {
                    drawSprite(40, x, y, 3, 0);
                } else if (balls[ball].highlighted) {
                    drawSprite(38, x, y, 3, 0);
                } else {
                    drawSprite(36, x, y, 3, 0);
                }
            }
        }
    }

    /** Moves one particle by the time of the current frame. */
    private static void updateParticle(int index) {
        // Particles stand still when frozen, or when effects are reduced past level 5 and
        // effectTimer is negative. Once the level is cleared, they always move.
        if (!levelCleared && (state.effectsReduced && state.level > 5 && state.effectTimer < 0 || particlesFrozen)) {
            return;
        }
        // The net drag factor is 61 * frameTime / (62 * frameTime), about 61/62 for each update
        // whatever the frame length. frameTime only guards against a zero divisor.
        int drag = 61 * frameTime;
        // Y grows downwards, so subtracting this negative value pulls a particle down, and adding
        // it pushes the particle up.
        int gravity = -1024 * frameTime;
        int dragDivisor;
        if ((dragDivisor = 62 * frameTime) == 0) {
            dragDivisor = 1;
        }
        if (particles[index].life > 0) {
            particles[index].life -= frameTime;
            // A particle with zero velocity only ages, and its type-specific update is skipped.
            if (particles[index].velocityX != 0 || particles[index].velocityY != 0) {
                // Velocity is kept in board units shifted left by 13 per 16 ms. A particle started
                // with speed 32 moves at most 32 board units in a 16 ms frame.
                particles[index].posX += particles[index].velocityX * frameTime / 16 >> 13;
                particles[index].posY += particles[index].velocityY * frameTime / 16 >> 13;
                switch (particles[index].type) {
                    case 1:
                        particles[index].posY += -6 * frameTime / 16;
                        return;
                    case 2:
                        particles[index].velocityY -= gravity << 1;
                        particles[index].velocityX *= drag;
                        particles[index].velocityY *= drag;
                        particles[index].velocityX /= dragDivisor;
                        particles[index].velocityY /= dragDivisor;
                        return;
                    case 3:
                        return;
                    case 4:
                    case 12:
                        particles[index].velocityX *= drag;
                        particles[index].velocityY *= drag;
                        particles[index].velocityX /= dragDivisor;
                        particles[index].velocityY /= dragDivisor;
                        return;
                    case 7:
                        particles[index].posY += -7 * frameTime / 16;
                        return;
                    case 9:
                        particles[index].velocityY += gravity >> 1;
                        particles[index].velocityX *= drag;
                        particles[index].velocityY *= drag;
                        particles[index].velocityX /= dragDivisor;
                        particles[index].velocityY /= dragDivisor;
                        return;
                    case 10:
                        particles[index].velocityY -= gravity >> 1;
                        // When the rocket's life runs out it bursts into one type 12 flash and up
                        // to 30 type 11 sparks. With no power-up timer running and the level not
                        // cleared, it gives 2 sparks per combo, so a combo of 0 gives none.
                        if (particles[index].life <= 0) {
                            // burst: one flash and a number of sparks
                            for (int other = 0; other < 500; other++) {
                                // The rocket's own slot is skipped because its life has already
                                // dropped to zero or below. Setting other to 500 ends the search
                                // after the first free slot. A full pool yields fewer particles.
                                if (index != other && particles[other].life <= 0) {
                                    initParticle(other, 12, particles[index].posX, particles[index].posY);
                                    other = 500;
                                }
                            }
                            int sparkCount;
                            if (state.bombTime <= 0 && state.freezeTime <= 0 && state.multiTime <= 0 && state.shieldTime <= 0 && !levelCleared) {
                                if ((sparkCount = state.combo << 1) > 30) {
                                    sparkCount = 30;
                                }
                            } else {
                                sparkCount = 30;
                            }
                            for (int spark = 0; spark < sparkCount; spark++) {
                                for (int other = 0; other < 500; other++) {
                                    if (index != other && particles[other].life <= 0) {
                                        initParticle(other, 11, particles[index].posX, particles[index].posY);
                                        other = 500;
                                    }
                                }
                            }
                            return;
                        }
                        // While flying, each update leaves two type 2 trail particles. Their life
                        // is 400 + 30 per combo, capped at 1000, so a combo of 10 gives 700. It is
                        // a full 1000 while a power-up timer runs.
                        for (int trail = 0; trail < 2; trail++) {
                            for (int other = 0; other < 500; other++) {
                                if (index != other && particles[other].life <= 0) {
                                    initParticle(other, 2, particles[index].posX, particles[index].posY);
                                    int life;
                                    if (state.bombTime <= 0 && state.freezeTime <= 0 && state.multiTime <= 0 && state.shieldTime <= 0) {
                                        if ((life = 400 + state.combo * 30) > 1000) {
                                            life = 1000;
                                        }
                                    } else {
                                        life = 1000;
                                    }
                                    particles[other].life = life;
                                    other = 500;
                                }
                            }
                        }
                        return;
                    case 11:
                        {
                            int sparkDrag = 58 * frameTime;
                            particles[index].velocityY -= gravity >> 1;
                            particles[index].velocityX *= sparkDrag;
                            particles[index].velocityY *= sparkDrag;
                            particles[index].velocityX /= dragDivisor;
                            particles[index].velocityY /= dragDivisor;
                            return;
                        }
                    default:
                        particles[index].velocityY -= gravity;
                        particles[index].velocityX *= drag;
                        particles[index].velocityY *= drag;
                        particles[index].velocityX /= dragDivisor;
                        particles[index].velocityY /= dragDivisor;
                        break;
                }
            }
        }
    }

    /** Starts a particle of the given type at a board position. */
    private static void initParticle(int index, int type, int x, int y) {
        // This draw is discarded and only advances the random sequence.
        nextRandom();
        int speedX = 0;
        int speedY = 0;
        particles[index].type = type;
        particles[index].posX = x;
        particles[index].posY = y;
        particles[index].spin = 64 + scaleToScreen(nextRandom() & 0x3f);
        int speed = 32;
        switch (type) {
            case 0:
                speed = 0;
                particles[index].life = 500;
                particles[index].spin = 16 + scaleToScreen(nextRandom() & 0xf);
                break;
            case 2:
                speed = 32 + nextRandom() % 32;
                particles[index].life = 800;
                particles[index].spin = 0;
                break;
            case 3:
            case 12:
                speed = 0;
                particles[index].life = 500;
                particles[index].spin = 0;
                break;
            case 4:
                speed = 64 + nextRandom() % 64;
                particles[index].life = 400;
                particles[index].spin = 0;
                break;
            case 5:
                speed = 0;
                particles[index].life = 1000;
                particles[index].spin = 0;
                break;
            case 6:
                speed = 0;
                particles[index].life = 2000;
                particles[index].spin = 0;
                break;
            case 7:
                speed = 8;
                particles[index].life = 800;
                break;
            case 8:
                speed = 0;
                particles[index].life = 500;
                particles[index].spin = 16 + scaleToScreen(nextRandom() & 0xf);
                break;
            case 9:
                {
                    speed = 32 + nextRandom() % 32;
                    int life;
                    if (state.bombTime <= 0 && state.freezeTime <= 0 && state.multiTime <= 0 && state.shieldTime <= 0) {
                        if ((life = 400 + state.combo * 30) > 1000) {
                            life = 1000;
                        }
                    } else {
                        life = 1000;
                    }
                    particles[index].life = life;
                    particles[index].spin = 0;
                    break;
                }
            case 10:
                // Rockets starting in the lowest quarter of the board (y above 6144) launch
                // faster, at 96 to 127 instead of 64 to 95.
                if (y > 6144) {
                    speed = 96 + nextRandom() % 32;
                } else {
                    speed = 64 + nextRandom() % 32;
                }
                particles[index].life = 1600;
                particles[index].spin = 0;
                break;
            case 11:
                speed = 64 + nextRandom() % 128;
                particles[index].life = 800;
                particles[index].spin = 0;
                break;
            default:
                particles[index].life = 400;
                break;
        }
        if ((nextRandom() & 1) == 1) {
            particles[index].spin = -particles[index].spin;
        }
        if (speed != 0) {
            // The angle covers the 512-step circle. Adding 128 (a quarter circle) reads the
            // cosine, and & 0x1ff wraps the index. The shift by 14 treats table entries as
            // fractions of 16384.
            int angle = nextRandom() & 0x1ff;
            if (type == 10) {
                // rockets fly towards the middle of the board
                if (x > 4096) {
                    angle = 128 + (nextRandom() & 0x1f);
                } else if (x < 4096) {
                    angle = 128 - (nextRandom() & 0x1f);
                } else {
                    angle = 96 + (nextRandom() & 0x3f);
                }
            }
            speedX = sineTable[angle] * speed >> 14;
            speedY = sineTable[angle + 128 & 0x1ff] * speed >> 14;
            // A type 9 particle never starts downwards: a downward speed is flipped and doubled.
            if (type == 9 && speedY > 0) {
                speedY = -(speedY << 1);
            }
        }
        particles[index].velocityX = speedX << 13;
        particles[index].velocityY = speedY << 13;
    }

    /** Spawns particles of the given type on a tile. */
    private static void spawnTileParticles(int tile, int type) {
        // While edges are locked, only tiles in the first column emit particles.
        if (edgeLocked && tiles[tile].column > 0) {
            return;
        }
        switch (type) {
            case 3:
            case 8:
                for (int slot = 0; slot < 500; slot++) {
                    if (particles[slot].life <= 0) {
                        initParticle(slot, type, tiles[tile].posX, tiles[tile].posY);
                        return;
                    }
                }
                return;
            case 9:
                for (int count = 0; count < 3; count++) {
                    int slot = 0;
                    while (slot < 500) {
                        if (particles[slot].life > 0) {
                            slot++;
                            continue;
                        }
                        // In drop mode, these particles start at the bottom edge of the screen.
                        if (type == 9 && dropMode) {
                            initParticle(slot, type, tiles[tile].posX, 8192);
                        } else {
                            initParticle(slot, type, tiles[tile].posX, tiles[tile].posY);
                        }
                        break;
                    }
                }
                return;
            default:
                for (int count = 0; count < 6; count++) {
                    for (int slot = 0; slot < 500; slot++) {
                        if (particles[slot].life <= 0) {
                            initParticle(slot, type, tiles[tile].posX, tiles[tile].posY);
                            break;
                        }
                    }
                }
                break;
        }
    }

    /** Spawns particles of the given type at an active ball. */
    private static void spawnBallParticles(int ball, int type) {
        // Inactive balls emit nothing.
        if (!balls[ball].active) {
            return;
        }
        switch (type) {
            case 0:
            case 5:
            case 6:
                for (int slot = 0; slot < 500; slot++) {
                    if (particles[slot].life <= 0) {
                        initParticle(slot, type, balls[ball].posX, balls[ball].posY);
                        return;
                    }
                }
                return;
            case 7:
                for (int count = 0; count < 3; count++) {
                    for (int slot = 0; slot < 500; slot++) {
                        if (particles[slot].life <= 0) {
                            initParticle(slot, type, balls[ball].posX, balls[ball].posY);
                            break;
                        }
                    }
                }
                return;
            case 10:
                // Rockets take the highest free slot, while every other type fills from the
                // lowest.
                for (int slot = 499; slot >= 0; slot--) {
                    if (particles[slot].life <= 0) {
                        initParticle(slot, type, balls[ball].posX, balls[ball].posY);
                        return;
                    }
                }
                return;
            default:
                for (int count = 0; count < 15; count++) {
                    for (int slot = 0; slot < 500; slot++) {
                        if (particles[slot].life <= 0) {
                            initParticle(slot, type, balls[ball].posX, balls[ball].posY);
                            break;
                        }
                    }
                }
                break;
        }
    }
}
