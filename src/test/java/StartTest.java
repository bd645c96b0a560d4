import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void keysLeadFromTheLogosToTheFirstBoard() throws Exception {
        Emulator game = Emulator.start();
        assertEquals(0, game.screenNumber());
        game.toBoard();
        Object controller = Emulator.get(game.screen, "resources");
        Object player = Emulator.get(controller, "player");
        assertEquals("Stalker", player.getClass().getName());
        assertEquals(1, Emulator.getInt(controller, "enemyCount"));
        game.paint();
        game.stop();
    }
}
