/*
 * Drives the real game headless through Emulator and checks the board as its loop plays it:
 * walking, held keys, bombs and blasts, throwing, losing, the enemy's own bomb, and the run of
 * stages and chapters to the ending. Each test starts a new emulator on the board in setup and
 * pauses its loop afterwards. The game's objects live in the emulator's class loader, so they are
 * held as plain Objects and read through Emulator's reflection helpers. Tests that must not be
 * disturbed first call quietBoard, and then pick their direction with longestWay so they work on
 * any map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The board as the running game plays it. Enemies are taken off the roster where a test needs a
 * quiet board.
 */
public class BoardTest {
    /**
     * A new emulator per test, so no state carries from one test to the next.
     */
    private Emulator game;
    /**
     * The screen's enemy controller; it must be read again whenever a new stage replaces it.
     */
    private Object controller;
    private Object player;
    /**
     * The running game's own tile array, indexed [column][row], so writes here change the live
     * board and reads see each tick.
     */
    private char[][] tiles;

    /**
     * Drives the new game from the first logo to the board before every test, so each test begins
     * on a stage with its enemy and the player placed.
     */
    @Before
    public void toBoard() throws Exception {
        game = Emulator.start();
        game.toBoard();
        controller = Emulator.get(game.screen, "controller");
        player = Emulator.get(controller, "player");
        tiles = (char[][]) Emulator.get(game.state, "tiles");
    }

    /**
     * Pausing the loop keeps finished emulators from running on while later tests start.
     */
    @After
    public void stop() throws Exception {
        game.stop();
    }

    /** Takes the enemies off the roster and clears what they left on the board. */
    private void quietBoard() throws Exception {
        // Nulling the roster's entries leaves the array's length as it was, while its enemies are
        // gone.
        Object[] enemies = (Object[]) Emulator.get(controller, "enemies");
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = null;
        }
        // Two more ticks, so a move the loop had begun is over before the board is cleared.
        final int frame = Emulator.getInt(game.screen, "frameCount");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt(game.screen, "frameCount") > frame + 1;
            }
        });
        // Bombs are dropped from BombManager's tables as well as from the tiles, or a pending fuse
        // could still blast later.
        Emulator.call(Emulator.get(game.screen, "bombs"), "removeAll", new Object[0]);
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                // Only bomb, enemy, blast and 'D' marks are cleared; floor, pillars, walls and the
                // player's 'P' stay as they were.
                if ("BVEXD".indexOf(tiles[i][j]) >= 0) {
                    tiles[i][j] = 'N';
                }
            }
        }
    }

    /** The arrow whose way from the player is open longest, and how many cells that is. */
    private int[] longestWay() throws Exception {
        // Each row is {key code, column step, row step}.
        int[][] ways = { {Emulator.LEFT, -1, 0}, {Emulator.RIGHT, 1, 0}, {Emulator.UP, 0, -1}, {Emulator.DOWN, 0, 1} };
        // The starting length of -1 lets the first direction win even when it has no open cell, so
        // a key is always returned; on a tie the earlier direction stays.
        int[] best = {0, -1};
        for (int i = 0; i < 4; i++) {
            int n = 0;
            while (open(x() + ways[i][1] * (n + 1), y() + ways[i][2] * (n + 1))) {
                n++;
            }
            if (n > best[1]) {
                // Result layout is {key, open cells, column step, row step}; for example, left
                // open 2 and right open 3 gives {RIGHT, 3, 1, 0}.
                best = new int[] {ways[i][0], n, ways[i][1], ways[i][2]};
            }
        }
        return best;
    }

    private boolean open(int column, int row) {
        // Only floor counts as open, so pillars, walls, bombs, enemies and the board's edge all
        // end a way.
        return column >= 0 && column < 9 && row >= 0 && row < 9 && tiles[column][row] == 'N';
    }

    private void waitForPlayerAt(final int column, final int row) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                // Position alone is not enough: the player also has to have stopped moving, so the
                // next key press is not lost mid-step.
                return x() == column && y() == row && !((Boolean) Emulator.get(player, "moving")).booleanValue();
            }
        });
    }

    @Test
    public void anArrowWalksOneCellAndWallsBlock() throws Exception {
        quietBoard();
        int[] way = longestWay();
        int startX = x();
        int startY = y();
        game.press(way[0]);
        // The first press moves exactly one cell, and the old cell is set back to floor while the
        // new one is set to 'P'.
        waitForPlayerAt(startX + way[2], startY + way[3]);
        assertEquals('P', tiles[x()][y()]);
        assertEquals('N', tiles[startX][startY]);
        // Walk to the end of the way; the next press meets the wall and leaves the player there.
        for (int i = 1; i < way[1]; i++) {
            game.press(way[0]);
            waitForPlayerAt(startX + way[2] * (i + 1), startY + way[3] * (i + 1));
        }
        // Two presses at the wall, with a half-second pause, check that neither press moves the
        // player past the last open cell.
        game.press(way[0]);
        game.press(way[0]);
        Thread.sleep(500);
        assertEquals(startX + way[2] * way[1], x());
        assertEquals(startY + way[3] * way[1], y());
    }

    @Test
    public void aHeldArrowKeepsWalkingToTheWall() throws Exception {
        quietBoard();
        int[] way = longestWay();
        // At least two open cells are needed, so reaching the end proves that the key repeat, and
        // not the first press alone, kept the player moving.
        assertTrue(way[1] >= 2);
        final int endX = x() + way[2] * way[1];
        final int endY = y() + way[3] * way[1];
        // Pressed on the display directly and not through press, so the key stays down and
        // keyRepeated can be sent every 100 ms until the end is reached or ten seconds pass.
        game.display.keyPressed(way[0]);
        long end = System.currentTimeMillis() + 10000;
        while ((x() != endX || y() != endY) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            game.display.keyRepeated(way[0]);
        }
        game.display.keyReleased(way[0]);
        waitForPlayerAt(endX, endY);
    }

    /**
     * Returns the player's row field, which the tests use as the first index of tiles.
     */
    private int x() throws Exception {
        return Emulator.getInt(player, "row");
    }

    /**
     * Returns the player's col field, which the tests use as the second index of tiles.
     */
    private int y() throws Exception {
        return Emulator.getInt(player, "col");
    }

    @Test
    public void stageStartLoadsTheMapAndSpawnsOnFloor() throws Exception {
        assertEquals('L', tiles[1][1]);
        assertEquals('W', tiles[2][2]);
        assertEquals(1, Emulator.getInt(controller, "enemyCount"));
        Object enemy = ((Object[]) Emulator.get(controller, "enemies"))[0];
        assertEquals('E', tiles[Emulator.getInt(enemy, "row")][Emulator.getInt(enemy, "col")]);
        assertEquals('P', tiles[x()][y()]);
        game.paint();
        // Floor and the standing player are drawn on every frame.
        int floor = 0;
        // Scans cells in order, index = row * 9 + column, for the first floor cell; for example,
        // index 10 is column 1, row 1.
        while (tiles[floor % 9][floor / 9] != 'N') {
            floor++;
        }
        assertEquals(0xC8B888, pixel(floor % 9, floor / 9));
        assertEquals(0x00A0FF, pixel(x(), y()));
    }

    /** The colour at the middle of a cell of the last paint. */
    private int pixel(int column, int row) {
        // Cells are 14 pixels wide after a 1-pixel margin, so the middle of column 2 is x = 1 + 28
        // + 7 = 36; masking with 0xFFFFFF drops the alpha byte.
        int[] rgb = new int[1];
        game.image.getRGB(rgb, 0, 1, 1 + column * 14 + 7, 1 + row * 14 + 7, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    private void waitForTile(final int column, final int row, final char tile) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return tiles[column][row] == tile;
            }
        });
    }

    @Test
    public void aBombBlastsItsArmsStopsAtPillarsAndClears() throws Exception {
        quietBoard();
        int[] way = longestWay();
        int bombX = x();
        int bombY = y();
        // SELECT drops a bomb under the player, which shows as 'U' while the player stands on it.
        game.press(Emulator.SELECT);
        waitForTile(bombX, bombY, 'U');
        game.press(way[0]);
        waitForPlayerAt(bombX + way[2], bombY + way[3]);
        game.press(way[0]);
        waitForPlayerAt(bombX + way[2] * 2, bombY + way[3] * 2);
        // Once the player has left, the bomb's cell shows 'B'.
        assertEquals('B', tiles[bombX][bombY]);
        waitForTile(bombX + way[2], bombY + way[3], 'X');
        assertEquals('X', tiles[bombX][bombY]);
        // Across the way the arms meet pillars or floor; pillars stay.
        int[][] sides = { {way[3], way[2]}, {-way[3], -way[2]} };
        for (int i = 0; i < 2; i++) {
            int sx = bombX + sides[i][0];
            int sy = bombY + sides[i][1];
            if (sx >= 0 && sx < 9 && sy >= 0 && sy < 9) {
                assertTrue("LX".indexOf(tiles[sx][sy]) >= 0);
            }
        }
        // Two cells along the way keeps the player alive after the blast.
        assertFalse(((Boolean) Emulator.get(player, "dead")).booleanValue());
        // After the blast clears, the arm's cell is floor again and the player's bomb count is
        // back to zero.
        waitForTile(bombX, bombY, 'N');
        assertEquals('N', tiles[bombX + way[2]][bombY + way[3]]);
        assertEquals(0, Emulator.getInt(player, "load"));
    }

    @Test
    public void keyZeroThrowsABombAlongTheFacing() throws Exception {
        quietBoard();
        final Object bombs = Emulator.get(Emulator.get(game.screen, "bombs"), "bombs");
        // The digit '0' throws a bomb, which is the only bomb on the quiet board.
        game.press('0');
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !((java.util.Hashtable) bombs).isEmpty();
            }
        });
        // Facing 0 throws along the column axis, so the bomb lands on the player's row.
        String key = (String) ((java.util.Hashtable) bombs).keys().nextElement();
        // Bomb keys are "first,second" strings, so the suffix ties the bomb to the player's second
        // coordinate.
        assertTrue(key.endsWith("," + y()));
        assertEquals(1, Emulator.getInt(player, "load"));
    }

    @Test
    public void standingInTheBlastLosesAndLeadsToTheSelectMenu() throws Exception {
        quietBoard();
        // The bomb is dropped under the standing player, who then waits in its blast.
        game.press(Emulator.SELECT);
        game.waitForScreen(6);
        // Losing leads to screen 6 with lost set to 1; SELECT then goes to screen 8, and DOWN and
        // SELECT there lead to screen 2.
        assertEquals(1, Emulator.getInt(game.state, "lost"));
        assertTrue(((Boolean) Emulator.get(player, "dead")).booleanValue());
        game.key(Emulator.SELECT);
        assertEquals(8, game.screenNumber());
        game.key(Emulator.DOWN);
        game.key(Emulator.SELECT);
        assertEquals(2, game.screenNumber());
    }

    @Test
    public void theEnemyLaysABombAndWalksOff() throws Exception {
        final Object enemy = ((Object[]) Emulator.get(controller, "enemies"))[0];
        // Folds the spawn cell into one number, row * 9 + col, so a later move on either axis
        // changes it.
        final int spawn = Emulator.getInt(enemy, "row") * 9 + Emulator.getInt(enemy, "col");
        final java.util.Hashtable bombs =
                (java.util.Hashtable) Emulator.get(Emulator.get(game.screen, "bombs"), "bombs");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return !bombs.isEmpty()
                        && Emulator.getInt(enemy, "row") * 9 + Emulator.getInt(enemy, "col") != spawn;
            }
        });
        Object bomb = bombs.elements().nextElement();
        // The enemy's bomb reports id 1 through its getId method.
        assertEquals(Integer.valueOf(1), Emulator.call(bomb, "getId", new Object[0]));
    }

    /**
     * Calls die on every enemy in the roster, so the stage ends as if it had been won.
     */
    private void killEnemies() throws Exception {
        Object[] enemies = (Object[]) Emulator.get(controller, "enemies");
        for (int i = 0; i < enemies.length; i++) {
            Emulator.call(enemies[i], "die", new Object[0]);
        }
    }

    @Test
    public void clearingStagesLeadsThroughChaptersToTheEnding() throws Exception {
        killEnemies();
        game.waitForScreen(6);
        // Clearing the first stage counts stage 1 and does not mark a loss.
        assertEquals(1, Emulator.getInt(game.state, "stage"));
        assertEquals(0, Emulator.getInt(game.state, "lost"));
        game.key(Emulator.SELECT);
        game.waitForScreen(5);
        // The next stage has a new controller, so the field is read again.
        controller = Emulator.get(game.screen, "controller");
        assertEquals(2, Emulator.getInt(controller, "enemyCount"));
        // The fourth stage of a chapter leads to the next chapter's story.
        Emulator.set(game.state, "stage", Integer.valueOf(3));
        killEnemies();
        // Screen 4 comes after the fourth stage, with the chapter advanced to 1 and the stage back
        // at 0.
        game.waitForScreen(4);
        assertEquals(1, Emulator.getInt(game.state, "chapter"));
        assertEquals(0, Emulator.getInt(game.state, "stage"));
        game.key(Emulator.SELECT);
        game.key(Emulator.SELECT);
        game.waitForScreen(5);
        playEnding();
        // A second game in the same session has the whole ending again.
        game.newGame();
        controller = Emulator.get(game.screen, "controller");
        playEnding();
    }

    /** The last stage of the last chapter leads to the ending's twelve steps, the epilogue and the select menu. */
    private void playEnding() throws Exception {
        // Chapter 3, stage 3 is set directly, so the ending is reached without playing the stages
        // before it.
        Emulator.set(game.state, "chapter", Integer.valueOf(3));
        Emulator.set(game.state, "stage", Integer.valueOf(3));
        killEnemies();
        game.waitForScreen(7);
        // Reaching the ending resets the chapter to 0 on screen 7.
        assertEquals(0, Emulator.getInt(game.state, "chapter"));
        // Eleven SELECTs keep screen 7 and the twelfth leaves it for 71; SOFT_LEFT then goes to 8
        // and SELECT to 3.
        for (int i = 0; i < 11; i++) {
            game.key(Emulator.SELECT);
        }
        assertEquals(7, game.screenNumber());
        game.key(Emulator.SELECT);
        assertEquals(71, game.screenNumber());
        game.key(Emulator.SOFT_LEFT);
        assertEquals(8, game.screenNumber());
        game.key(Emulator.SELECT);
        assertEquals(3, game.screenNumber());
    }
}
