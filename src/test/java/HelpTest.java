/*
 * Checks the help pages in the running game: the help list on screen 11, how its cursor moves, the
 * four pages it opens and how they wrap and scroll, how text is split into lines, and going back
 * from help to where it was opened. Each emulator test starts at the main menu and pauses the loop
 * afterwards. One test builds a TextView directly, with no emulator.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HelpTest {
    private Emulator game;

    @Before
    public void start() throws Exception {
        game = Emulator.start();
        game.toMainMenu();
    }

    @After
    public void stop() throws Exception {
        game.stop();
    }

    @Test
    public void fourEntriesOpenWrappedScrollingPagesAndBackReturns() throws Exception {
        // The '2' key and then SELECT open the help list, screen 11.
        game.key('2');
        game.key(Emulator.SELECT);
        assertEquals(11, game.screenNumber());
        game.paint();
        // The cursor wraps both ways: UP from 0 gives 3, and DOWN from 3 gives 0 again.
        game.key(Emulator.UP);
        assertEquals(3, Emulator.getInt(game.state, "helpCursor"));
        game.key(Emulator.DOWN);
        // Cursor positions 0 to 3 open pages 100, 101, 102 and 104.
        int[] pages = {100, 101, 102, 104};
        for (int i = 0; i < 4; i++) {
            assertEquals(i, Emulator.getInt(game.state, "helpCursor"));
            game.key(Emulator.SELECT);
            assertEquals(pages[i], game.screenNumber());
            game.paint();
            Object view = Emulator.get(game.screen, "dialog");
            String[] lines = (String[]) Emulator.get(view, "lines");
            Font font = (Font) Emulator.get(game.state, "largeFont");
            for (int j = 0; j < lines.length; j++) {
                assertNotNull(lines[j]);
                // Every wrapped line must fit textWidth in the large font.
                assertTrue(font.stringWidth(lines[j]) <= Emulator.getInt(view, "textWidth"));
            }
            // A second paint keeps the page, so scrolling holds.
            game.key(Emulator.DOWN);
            game.paint();
            assertTrue(view == Emulator.get(game.screen, "dialog"));
            // One DOWN scrolls by a line only when the page has more lines than fit; for example,
            // 10 lines with 6 per page give firstLine 1, while 4 lines stay at 0.
            int lastFirst = Math.max(0, lines.length - Emulator.getInt(view, "linesPerPage"));
            assertEquals(Math.min(1, lastFirst), Emulator.getInt(view, "firstLine"));
            game.key(Emulator.UP);
            assertEquals(0, Emulator.getInt(view, "firstLine"));
            // SOFT_RIGHT goes back to the list and drops the dialog, and DOWN then moves to the
            // next entry.
            game.key(Emulator.SOFT_RIGHT);
            assertEquals(11, game.screenNumber());
            assertNull(Emulator.get(game.screen, "dialog"));
            game.key(Emulator.DOWN);
        }
        game.key(Emulator.SOFT_RIGHT);
        assertEquals(2, game.screenNumber());
    }

    @Test
    public void singleBreaksAndAClosingBreakEndLinesAndDropNoCharacter() {
        TileMap map = new TileMap();
        // Both "\n" and "\r\n" end a line, and a break at the end adds no empty line.
        map.label = "ab\ncd\r\ne\n";
        TextView view = new TextView(128, 128, map, "");
        assertArrayEquals(new String[] {"ab", "cd", "e"}, view.lines);
    }

    @Test
    public void helpOpenedFromThePauseMenuReturnsThere() throws Exception {
        game.key(Emulator.SELECT);
        game.key(Emulator.SOFT_RIGHT);
        // SOFT_RIGHT on screen 3 opens the pause menu, with pauseMenu set to 1; the third item
        // opens help with pauseMenu at 2, and going back returns to screen 3 with 1.
        assertEquals(1, Emulator.getInt(game.state, "pauseMenu"));
        game.key(Emulator.DOWN);
        game.key(Emulator.DOWN);
        game.key(Emulator.SELECT);
        assertEquals(11, game.screenNumber());
        assertEquals(2, Emulator.getInt(game.state, "pauseMenu"));
        game.paint();
        game.key(Emulator.SOFT_RIGHT);
        assertEquals(3, game.screenNumber());
        assertEquals(1, Emulator.getInt(game.state, "pauseMenu"));
    }
}
