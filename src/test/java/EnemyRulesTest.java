/*
 * Checks enemy moves, enemy bombs, spawn spacing and the end of a round on boards built by Board,
 * with no emulator loop and no screen, by calling the controller's methods once and reading the
 * tiles and fields. Each board is written as nine strings of nine cells, with an enemy's or the
 * player's x as the first index of tiles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Enemies as EnemyController.moveEnemies moves them. */
public class EnemyRulesTest {
    /**
     * Steps along both axes added together: (0,0) to (4,4) is 8.
     */
    private static int distance(Walker a, Walker b) {
        return Math.abs(a.row - b.row) + Math.abs(a.col - b.col);
    }

    @Test
    public void anEnemyWithNoBombsLeftWalksTowardThePlayer() {
        Board b = new Board(new String[] {
            "E........",
            ".........",
            ".........",
            ".........",
            "....P....",
            ".........",
            ".........",
            ".........",
            ".........",
        });
        Walker enemy = b.enemy(0);
        // With load at 3 the enemy walks rather than bombing; from distance 8, one move brings it
        // to 7.
        enemy.load = 3;
        b.controller.moveEnemies();
        assertTrue(enemy.moving);
        assertEquals(7, distance(enemy, b.controller.player));
        // The tiles already show the enemy in its new cell and floor in its old one while the move
        // is still under way.
        assertEquals('E', b.map.tiles[enemy.row][enemy.col]);
        assertEquals('N', b.map.tiles[0][0]);
    }

    @Test
    public void anEnemyNextToThePlayerDropsABomb() {
        Board b = new Board(new String[] {
            ".........",
            ".........",
            ".........",
            ".........",
            "...EP....",
            ".........",
            ".........",
            ".........",
            ".........",
        });
        b.controller.moveEnemies();
        // The enemy at (3,4) drops a 'V' bomb on its own cell, and its load becomes 1; the player
        // at (4,4) is within the blast.
        assertEquals('V', b.map.tiles[3][4]);
        assertEquals(1, b.enemy(0).load);
        assertTrue(b.bombs.isInBlastRange(4, 4));
    }

    @Test
    public void anEnemyInABlastRangeStepsOutOfIt() {
        Board b = new Board(new String[] {
            ".........",
            ".........",
            ".........",
            ".........",
            "...E.P...",
            ".........",
            ".........",
            ".........",
            ".........",
        });
        Walker enemy = b.enemy(0);
        enemy.load = 3;
        // The row is moved to 4 just for addBomb, so the bomb lands at (4,4), and is then put
        // back, leaving the enemy beside its own bomb.
        enemy.row = 4;
        b.bombs.addBomb(enemy);
        enemy.row = 3;
        assertTrue(b.bombs.isInBlastRange(3, 4));
        b.controller.moveEnemies();
        assertTrue(enemy.moving);
        assertFalse(b.bombs.isInBlastRange(enemy.row, enemy.col));
    }

    @Test
    public void spawningKeepsMoreThanThreeCellsFromAUnitOnEverySide() {
        Board b = new Board(new String[] {
            ".........",
            ".........",
            ".........",
            ".........",
            "....E....",
            ".........",
            ".........",
            ".........",
            ".........",
        });
        // The enemy is at (4,4); (1,1) is 3 away on each axis and counts as near, while (0,0) is 4
        // away on each axis and does not.
        assertTrue(b.map.hasCharNear(1, 1, 3, 'E'));
        assertTrue(b.map.hasCharNear(7, 7, 3, 'E'));
        assertFalse(b.map.hasCharNear(0, 0, 3, 'E'));
        assertFalse(b.map.hasCharNear(8, 8, 3, 'E'));
    }

    @Test
    public void theRoundEndsWhenTheLastEnemyOrThePlayerHasFallen() {
        Board b = new Board(new String[] {
            "E.......E",
            ".........",
            ".........",
            ".........",
            "....P....",
            ".........",
            ".........",
            ".........",
            ".........",
        });
        b.enemy(0).die();
        // After a death, updateState returns 0 for four calls and gives its result on the fifth: 1
        // while enemies remain, 3 once the last has fallen, and 2 with lost set to 1 once the
        // player has fallen.
        for (int i = 0; i < 4; i++) {
            assertEquals(0, b.controller.updateState());
        }
        assertEquals(1, b.controller.updateState());
        b.enemy(1).die();
        for (int i = 0; i < 4; i++) {
            b.controller.updateState();
        }
        assertEquals(3, b.controller.updateState());
        assertEquals(0, b.map.lost);
        b.controller.player.die();
        for (int i = 0; i < 4; i++) {
            b.controller.updateState();
        }
        assertEquals(2, b.controller.updateState());
        assertEquals(1, b.map.lost);
    }
}
