import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet Game headless in MicroEmulator, with an in-memory record store,
 * sends keys as the emulator does and reaches the game's objects, which belong to the emulator's
 * class loader, by reflection.
 */
public final class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, END = -11;

    public final DisplayAccess display;
    public final Object screen;
    public final Object state;
    public final Image image = Image.createImage(128, 128);

    private Emulator() throws Exception {
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        screen = display.getCurrent();
        state = get(screen, "state");
    }

    /** Starts Game in a new emulator. */
    public static Emulator start() throws Exception {
        Object before = current();
        Headless.main(new String[] {"--quiet", "Game"});
        return started(before);
    }

    /** Starts Game again in the running emulator, with the same record store. */
    public static Emulator restart() throws Exception {
        Object before = current();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return started(before);
    }

    private static Object current() {
        if (MIDletBridge.getMIDletAccess() == null || MIDletBridge.getMIDletAccess().getDisplayAccess() == null) {
            return null;
        }
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Waits for a new game's screen. */
    private static Emulator started(final Object before) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                Object screen = current();
                return screen != null && screen != before && "GameScreen".equals(screen.getClass().getName());
            }
        });
        return new Emulator();
    }

    /** Leaves the game's loop idle, so finished tests don't load the machine. */
    public void stop() throws Exception {
        set(screen, "paused", Boolean.TRUE);
    }

    /** Sends a key press and release and waits until the emulator's event thread has run both. */
    public void key(int code) throws Exception {
        display.keyPressed(code);
        display.keyReleased(code);
        settle();
    }

    /**
     * On the board the loop acts on a pressed key at its next tick and a release drops the key, so
     * the key is held until the loop has taken it.
     */
    public void press(int code) throws Exception {
        display.keyPressed(code);
        settle();
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return getInt(screen, "keyCode") == 0;
            }
        });
        display.keyReleased(code);
        settle();
    }

    /** Selects the chosen main-menu item, quit, and waits for the MIDlet to end. */
    public void selectToQuit() throws Exception {
        // The ended MIDlet's event thread runs nothing more, so this key is not settled.
        display.keyPressed(SELECT);
        waitFor(new Condition() {
            public boolean holds() {
                return !"Game".equals(MIDletBridge.getCurrentMIDlet().getClass().getName());
            }
        });
    }

    /** Waits until the event thread has handled everything queued before this call. */
    public void settle() throws Exception {
        onEventThread(null);
    }

    /** Paints the screen into image on the event thread, where the emulator paints it too. */
    public void paint() throws Exception {
        onEventThread(new Runnable() {
            public void run() {
                display.paint(image.getGraphics());
            }
        });
    }

    /** Runs work, if any, on the event thread after what is queued there, and waits for it. */
    private void onEventThread(final Runnable work) throws Exception {
        final boolean[] done = new boolean[1];
        display.getDisplay().callSerially(new Runnable() {
            public void run() {
                if (work != null) {
                    work.run();
                }
                synchronized (done) {
                    done[0] = true;
                }
            }
        });
        waitFor(new Condition() {
            public boolean holds() {
                synchronized (done) {
                    return done[0];
                }
            }
        });
    }

    public int screenNumber() throws Exception {
        return getInt(state, "screenNumber");
    }

    public void waitForScreen(final int number) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return screenNumber() == number;
            }
        });
    }

    /** From the first logo past the press-any-key screen to the main menu. */
    public void toMainMenu() throws Exception {
        key(SELECT);
        waitForScreen(1);
        key(SELECT);
        waitForScreen(2);
    }

    /** From the logos through the main menu, the intro, the prologue and the story to the board. */
    public void toBoard() throws Exception {
        toMainMenu();
        key(SELECT);
        waitForScreen(3);
        newGame();
    }

    /** From the main menu through the intro, the prologue and the story to the board. */
    public void newGame() throws Exception {
        key(SOFT_LEFT);
        waitForScreen(31);
        while (screenNumber() == 31) {
            key(SELECT);
        }
        waitForScreen(4);
        key(SELECT);
        waitForScreen(6);
        key(SELECT);
        waitForScreen(5);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    public static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    public static int getInt(Object target, String name) throws Exception {
        return ((Integer) get(target, name)).intValue();
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    public static Object call(Object target, String name, Object[] args) throws Exception {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                    methods[i].setAccessible(true);
                    return methods[i].invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class type, String name) throws Exception {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
