/**
 * Field holder with no logic; every value starts at zero or false until set elsewhere.
 */
public final class PlayerData {

    byte typeA;
    byte typeB;
    byte typeC;
    byte typeD;

    int valueA;
    int valueB;
    int valueC;
    int valueD;
    int valueE;
    int valueF;
    int valueG;
    int valueH;
    int valueI;
    int valueJ;
    int valueK;

    boolean enabledA;
    boolean enabledB;
    boolean enabledC;
    boolean enabledD;
    boolean enabledE;
    boolean enabledF;
    boolean enabledG;
    boolean enabledH;
    boolean enabledI;
    boolean enabledJ;

    /** Launch cooldown of a source cell: ordinary drops wait while it is positive. */
    int cooldown;
}
