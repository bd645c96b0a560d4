/*
 * Checks the start of the game: keys lead from the logos on screen 0 to the first board, whose
 * controller holds a Stalker as player and one enemy. Left alone, the logos move to screen 1 and
 * clear logosLoaded, and then a key opens the main menu on screen 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void keysLeadFromTheLogosToTheFirstBoard() throws Exception {
        Emulator game = Emulator.start();
        assertEquals(0, game.screenNumber());
        game.toBoard();
        Object controller = Emulator.get(game.screen, "controller");
        Object player = Emulator.get(controller, "player");
        assertEquals("Stalker", player.getClass().getName());
        assertEquals(1, Emulator.getInt(controller, "enemyCount"));
        game.paint();
        game.stop();
    }

    @Test
    public void theLogosGiveWayByThemselvesAndAKeyOpensTheMenu() throws Exception {
        Emulator game = Emulator.start();
        game.paint();
        assertEquals(1, Emulator.getInt(game.state, "logosLoaded"));
        game.waitForScreen(1);
        assertEquals(0, Emulator.getInt(game.state, "logosLoaded"));
        game.paint();
        game.key('9');
        assertEquals(2, game.screenNumber());
        game.stop();
    }
}
