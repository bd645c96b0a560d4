/*
 * Checks a TileMap's stage loading and cooldown timers, and a Walker's steps and bombs, each on a
 * fresh Board built from the nine-by-nine OPEN layout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The map a stage loads, and the player's steps and bombs on it. */
public class WalkerRulesTest {
    /**
     * Nine rows of nine cells; the step and bomb tests depend on the cells placed around the P.
     */
    private static final String[] OPEN = {
        ".........",
        ".........",
        ".........",
        ".....X...",
        "....P.L..",
        ".........",
        ".........",
        ".........",
        ".........",
    };

    @Test
    public void aStageMapLoadsAndAMissingOneFails() {
        TileMap map = new Board(OPEN).map;
        // loadMap replaces the OPEN layout with the named stage's cells and codes; a name with no
        // map returns false.
        assertTrue(map.loadMap("21"));
        assertEquals('L', map.tiles[3][5]);
        assertEquals('W', map.tiles[6][2]);
        assertEquals('N', map.tiles[8][8]);
        assertEquals(65, map.cellCodes[8][8]);
        assertFalse(map.loadMap("44"));
    }

    @Test
    public void cooldownsRunDownAndOnlyLiveCellsStayDrawn() {
        TileMap map = new Board(OPEN).map;
        // After resetTimers one update takes the cooldown set here from 3 to 2, while the other
        // cells checked read 1 or 0.
        map.resetTimers();
        map.cooldowns[0][0] = 3;
        map.updateCooldowns();
        assertEquals(2, map.cooldowns[0][0]);
        assertEquals(1, map.cooldowns[1][0]);
        assertEquals(0, map.cooldowns[6][4]);
        assertEquals(1, map.cooldowns[4][4]);
    }

    @Test
    public void stepsLeaveBombsBehindStopAtWallsAndDieInABlast() {
        Board b = new Board(OPEN);
        Walker player = b.controller.player;
        player.layBomb();
        player.moveDown();
        assertEquals("....BPL..", b.row(4));
        // A wall or a bomb turns the player without moving it.
        player.moving = false;
        player.moveDown();
        assertEquals(1, player.facing);
        player.moveUp();
        assertEquals(0, player.facing);
        assertEquals(5, player.row);
        // Moving left into the X kills the player: its cell becomes D and the X stays.
        player.moveLeft();
        assertTrue(player.dead);
        assertEquals('D', b.map.tiles[5][4]);
        assertEquals('X', b.map.tiles[5][3]);
    }

    @Test
    public void aWalkerCarriesAtMostThreeBombsAndNoneOnABomb() {
        Board b = new Board(OPEN);
        Walker player = b.controller.player;
        // A second bomb on the same cell is refused, so load stays 1; three more steps left try to
        // lay one each, but load stops at 3, and countBombsNear finds three bombs.
        player.layBomb();
        player.layBomb();
        assertEquals(1, player.load);
        for (int i = 0; i < 3; i++) {
            player.moving = false;
            player.moveLeft();
            player.moving = false;
            player.layBomb();
        }
        assertEquals(3, player.load);
        assertEquals(3, b.bombs.countBombsNear(4, 2, 2));
    }
}
