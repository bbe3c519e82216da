/**
 * One particle of the 500-particle pool; a plain holder like GameState.
 */
final class Particle {

    /** Milliseconds left; zero or less frees the slot. */
    int life;
    int type;

    /** Position in 1/8192 of the screen, and its speed. */
    int posX;
    int posY;
    int spin;
    int velocityX;
    int velocityY;
}
