/*
 * Checks the in-game pause menu, resuming after hideNotify, and saving to and loading from slots
 * that survive an emulator restart. Each test starts its own Emulator because the save test stops
 * one and restarts another midway. The shared teardown stops whichever instance game last refers
 * to. The helpers open the pause menu with the right soft key and step its cursor down to an item.
 * They also save into a slot chosen by a key and check that the game returns to the paused board
 * on screen 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class PauseSaveLoadTest {
    private Emulator game;

    @After
    public void stop() throws Exception {
        game.stop();
    }

    /**
     * pauseMenu reads 1 while the menu is open and 0 once it closes.
     */
    private void toPauseMenu() throws Exception {
        game.press(Emulator.SOFT_RIGHT);
        assertEquals(1, Emulator.getInt(game.state, "pauseMenu"));
    }

    private int pauseItem() throws Exception {
        return Emulator.getInt(game.state, "pauseCursor");
    }

    /**
     * Steps down until pauseCursor equals item, then confirms; the cursor wraps over items 0 to 4,
     * so item must lie in that range or the loop never ends.
     */
    private void choosePauseItem(int item) throws Exception {
        while (pauseItem() != item) {
            game.key(Emulator.DOWN);
        }
        game.key(Emulator.SELECT);
    }

    @Test
    public void thePauseMenuResumesAndReturnsToTheMainMenu() throws Exception {
        game = Emulator.start();
        game.toBoard();
        toPauseMenu();
        game.paint();
        // Up from item 0 wraps to item 4 and down wraps back to 0; selecting 0 resumes the board,
        // while item 4 returns to the main menu and resets the cursor to 0.
        game.key(Emulator.UP);
        assertEquals(4, pauseItem());
        game.key(Emulator.DOWN);
        assertEquals(0, pauseItem());
        game.key(Emulator.SELECT);
        assertEquals(0, Emulator.getInt(game.state, "pauseMenu"));
        assertEquals(5, game.screenNumber());
        toPauseMenu();
        game.key(Emulator.UP);
        game.key(Emulator.SELECT);
        assertEquals(2, game.screenNumber());
        assertEquals(0, Emulator.getInt(game.state, "pauseMenu"));
        assertEquals(0, pauseItem());
    }

    @Test
    public void afterHideNotifyAnyKeyResumes() throws Exception {
        game = Emulator.start();
        game.toBoard();
        // hideNotify pauses the game and sets phase to 0; any key, here a digit, then clears
        // paused and keeps screen 5.
        Emulator.call(game.screen, "hideNotify", new Object[0]);
        assertEquals(0, Emulator.getInt(game.state, "phase"));
        game.paint();
        game.key('7');
        assertEquals(Boolean.FALSE, Emulator.get(game.screen, "paused"));
        assertEquals(5, game.screenNumber());
    }

    @Test
    public void withNothingSavedLoadSelectsNothingAndBackReturns() throws Exception {
        game = Emulator.start();
        game.toMainMenu();
        game.key('3');
        game.key(Emulator.SELECT);
        assertEquals(12, game.screenNumber());
        game.paint();
        // slotMask has a bit per filled slot, so 0 means nothing is saved and SELECT stays on
        // screen 12.
        assertEquals(0, Emulator.getInt(game.state, "slotMask"));
        game.key(Emulator.SELECT);
        assertEquals(12, game.screenNumber());
        game.key(Emulator.SOFT_RIGHT);
        assertEquals(2, game.screenNumber());
    }

    private void saveInSlot(int key) throws Exception {
        // Pause item 1 opens screen 14; the key moves the slot choice, and SELECT writes it and
        // returns to the paused board with the menu still open.
        choosePauseItem(1);
        assertEquals(14, game.screenNumber());
        game.key(key);
        game.paint();
        game.key(Emulator.SELECT);
        assertEquals(1, Emulator.getInt(game.state, "pauseMenu"));
        assertEquals(5, game.screenNumber());
    }

    @Test
    public void savedSlotsAreReadBackAfterARestartAndLoadTheirStage() throws Exception {
        game = Emulator.start();
        game.toBoard();
        toPauseMenu();
        saveInSlot('1');
        // A store that was closed opens again, and the next save reaches it.
        Object storage = Emulator.get(game.screen, "storage");
        Emulator.call(storage, "closeStore", new Object[0]);
        Emulator.call(storage, "openStore", new Object[0]);
        // Chapter 2 and stage 3 are set before the second save so the load can tell the two slots
        // apart.
        Emulator.set(game.state, "chapter", Integer.valueOf(2));
        Emulator.set(game.state, "stage", Integer.valueOf(3));
        // Up wraps from the first slot to the third.
        saveInSlot(Emulator.UP);
        // Back to the main menu, and quit.
        choosePauseItem(4);
        // Up on the main menu moves from item 0 to item 3, which quits and closes the store before
        // the emulator stops.
        game.key(Emulator.UP);
        game.selectToQuit();
        game.stop();

        game = Emulator.restart();
        game.toMainMenu();
        game.key('3');
        game.key(Emulator.SELECT);
        game.paint();
        // Mask 5 is binary 101: slots 0 and 2 are filled and slot 1 is empty. One DOWN from slot 0
        // lands on 2, skipping the empty slot, and loading it gives screen 6 with chapter 2 and
        // stage 3.
        assertEquals(5, Emulator.getInt(game.state, "slotMask"));
        game.key(Emulator.DOWN);
        assertEquals(2, Emulator.getInt(game.state, "loadCursor"));
        game.key(Emulator.SELECT);
        assertEquals(6, game.screenNumber());
        assertEquals(2, Emulator.getInt(game.state, "chapter"));
        assertEquals(3, Emulator.getInt(game.state, "stage"));
        // The first slot was saved on the first stage, which starts with the intro.
        game.key(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.getInt(game.state, "pauseMenu") == 1);
        // Pause item 3 opens the same slot screen, 12, from inside a stage; SELECT there loads
        // slot 0, giving screen 3 with chapter and stage 0.
        choosePauseItem(3);
        assertEquals(12, game.screenNumber());
        game.paint();
        game.key(Emulator.SELECT);
        assertEquals(3, game.screenNumber());
        assertEquals(0, Emulator.getInt(game.state, "chapter"));
        assertEquals(0, Emulator.getInt(game.state, "stage"));
    }
}
