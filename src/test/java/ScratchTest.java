import org.junit.Test;

public class ScratchTest {
    static Object pl(String m) { return Emulator.member(Emulator.field("player"), m); }
    @Test
    public void explore() throws Exception {
        Emulator.newGame("Levels");
        Emulator.setPlayer("posY", 2500);
        for (int t = 0; t < 40; t++) {
            Thread.sleep(1000);
            if (Emulator.shown().contains("OK")) Emulator.key(Emulator.SELECT);
            else if (t % 2 == 0) Emulator.key(Emulator.SELECT);
            System.out.println("### t" + t + " mode=" + Emulator.field("gameMode") + " action=" + Emulator.field("currentAction") + " score=" + pl("posY") + " level=" + pl("kind") + " dir=" + pl("direction") + " pan=" + pl("pan") + " hearts=" + pl("tileX") + " text=" + String.valueOf(Emulator.field("currentKey")).replace('\n', ' '));
        }
    }
}
