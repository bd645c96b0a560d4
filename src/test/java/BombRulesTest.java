import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BombRulesTest {
    @Test
    public void theBlastTurnsWallsStopsAtPillarsKillsAndClears() {
        Board b = new Board(new String[] {
            ".........",
            ".........",
            "....E....",
            ".........",
            "..W.P.L..",
            ".........",
            ".........",
            ".........",
            ".........",
        });
        Walker player = b.controller.player;
        player.counters[2] = 4;
        b.bombs.addBomb(player);
        assertEquals("..W.U.L..", b.row(4));
        assertTrue(b.bombs.isInBlastRange(2, 4));
        b.tick(39);
        assertEquals("..W.U.L..", b.row(4));
        b.tick(1);
        // Reach 2 each way: the wall becomes blast and ends its arm, the pillar ends its arm.
        assertEquals("..XXDXL..", b.row(4));
        assertEquals('X', b.map.tiles[4][3]);
        assertEquals('X', b.map.tiles[4][5]);
        assertEquals('X', b.map.tiles[4][6]);
        assertTrue(player.dead);
        assertTrue(b.enemy(0).dead);
        assertEquals('D', b.map.tiles[4][2]);
        b.tick(4);
        assertEquals("....D.L..", b.row(4));
        assertEquals('N', b.map.tiles[4][6]);
        assertFalse(b.bombs.isInBlastRange(4, 4));
        assertEquals(0, player.load);
    }

    @Test
    public void aBlastSetsOffTheBombsOnItsArms() {
        Board b = new Board(new String[] {
            ".........",
            ".........",
            ".........",
            ".........",
            "..P......",
            ".........",
            ".........",
            ".........",
            ".........",
        });
        Walker player = b.controller.player;
        b.bombs.addBomb(player);
        b.tick(20);
        player.moveDown();
        b.bombs.addBomb(player);
        b.tick(20);
        // The first bomb's arm reaches the second, which blasts with it though its fuse is short
        // and kills the player standing on it.
        assertEquals(".XXDX....", b.row(4));
        assertEquals('X', b.map.tiles[3][3]);
        assertEquals('X', b.map.tiles[3][5]);
        b.tick(4);
        assertEquals(0, b.bombs.countBombsNear(3, 4, 1));
    }

    @Test
    public void removeAllEmptiesTheTables() {
        Board b = new Board(new String[] {
            ".........",
            ".........",
            ".........",
            ".........",
            "....P....",
            ".........",
            ".........",
            ".........",
            ".........",
        });
        b.bombs.addBomb(b.controller.player);
        b.bombs.removeAll();
        assertEquals(0, b.bombs.countBombsNear(4, 4, 1));
        assertFalse(b.bombs.isInBlastRange(4, 4));
        b.tick(50);
        assertEquals('U', b.map.tiles[4][4]);
    }

    @Test
    public void aThrowBouncesAlongTheFacingAndNotOntoABomb() {
        Board b = new Board(new String[] {
            ".........",
            ".........",
            ".........",
            ".........",
            "L...P...L",
            ".........",
            ".........",
            ".........",
            ".........",
        });
        Walker player = b.controller.player;
        // Three free cells each side: the swing reaches -3 at phase 3 and holds it at phase 4.
        // With that bomb the left side has two, and phase 10 of 12 swings back to +2.
        player.counters[0] = 4;
        assertTrue(b.bombs.throwBomb(player));
        assertEquals("LB..P...L", b.row(4));
        player.counters[0] = 10;
        assertTrue(b.bombs.throwBomb(player));
        assertEquals("LB..P.B.L", b.row(4));
        // Phase 0 lands under the thrower, where its own bomb refuses it.
        b.bombs.addBomb(player);
        player.counters[0] = 0;
        assertFalse(b.bombs.throwBomb(player));
        assertEquals(3, b.bombs.countBombsNear(4, 4, 4));
    }
}
