/*
 * Drives the game through an Emulator from the main menu and reads fields of its state and screen
 * objects to check several behaviours. It checks how the arrow and digit keys move and wrap the
 * menu selection, how the soft keys and SELECT open and leave other screens, and how quitting
 * closes the record store. It also checks how the intro plays into the prologue or is skipped.
 * Each test gets a fresh Emulator in setup, which must already show screen 2, and stops it
 * afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStoreNotOpenException;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    private Emulator game;

    @Before
    public void toMainMenu() throws Exception {
        game = Emulator.start();
        game.toMainMenu();
        assertEquals(2, game.screenNumber());
    }

    @After
    public void stop() throws Exception {
        game.stop();
    }

    /**
     * Reads the menu cursor from the game state's selectedMenu field; the tests show four items,
     * indices 0 to 3, which wrap at both ends.
     */
    private int item() throws Exception {
        return Emulator.getInt(game.state, "selectedMenu");
    }

    @Test
    public void quitClosesTheStoreAndEndsTheMidlet() throws Exception {
        // The store is taken from the screen's storage before quitting, so the test can still
        // probe it afterwards; a closed store throws RecordStoreNotOpenException, which the empty
        // catch accepts as success.
        RecordStore store = (RecordStore) Emulator.get(Emulator.get(game.screen, "storage"), "store");
        game.key(Emulator.UP);
        assertEquals(3, item());
        game.selectToQuit();
        try {
            store.getNumRecords();
            assertTrue("store still open", false);
        } catch (RecordStoreNotOpenException e) {
        }
    }

    @Test
    public void arrowsWrapDigitsPickAndSelectOpens() throws Exception {
        // Up from item 0 wraps to 3, and down from 3 wraps back to 0.
        game.key(Emulator.UP);
        assertEquals(3, item());
        game.key(Emulator.DOWN);
        assertEquals(0, item());
        game.key(Emulator.RIGHT);
        game.key(Emulator.RIGHT);
        assertEquals(2, item());
        game.key(Emulator.LEFT);
        assertEquals(1, item());
        // A digit picks an item counting from 1, so '3' gives index 2, but nothing opens until a
        // confirm key.
        game.key('3');
        assertEquals(2, item());
        assertEquals(2, game.screenNumber());
        game.key('2');
        // The left soft key opens the picked item, here index 1 giving screen 11, and the right
        // soft key brings the menu back.
        game.key(Emulator.SOFT_LEFT);
        assertEquals(11, game.screenNumber());
        game.key(Emulator.SOFT_RIGHT);
        assertEquals(2, game.screenNumber());
        game.key('3');
        game.key(Emulator.SELECT);
        assertEquals(12, game.screenNumber());
    }

    @Test
    public void theIntroPlaysIntoThePrologueWhoseKeysLeadToTheStageTitle() throws Exception {
        // Item 0 opens screen 3, which moves on to screen 31 by itself.
        game.key(Emulator.SELECT);
        assertEquals(3, game.screenNumber());
        game.waitForScreen(31);
        // Each SELECT advances storyIndex by one; after five pages the screen turns to 4, and one
        // more SELECT there gives 6.
        for (int i = 0; i < 5; i++) {
            assertEquals(i, Emulator.getInt(game.screen, "storyIndex"));
            game.paint();
            game.key(Emulator.SELECT);
        }
        assertEquals(4, game.screenNumber());
        game.paint();
        game.key(Emulator.SELECT);
        assertEquals(6, game.screenNumber());
    }

    @Test
    public void aSoftKeySkipsTheIntro() throws Exception {
        game.key(Emulator.SELECT);
        // The skip is pressed only once the intro has scrolled past 2, and it must land on 31 with
        // scrollX and letterbox both reset to 0.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt(game.screen, "scrollX") > 2;
            }
        });
        game.key(Emulator.SOFT_LEFT);
        assertEquals(31, game.screenNumber());
        assertEquals(0, Emulator.getInt(game.screen, "scrollX"));
        assertEquals(0, Emulator.getInt(game.screen, "letterbox"));
    }
}
