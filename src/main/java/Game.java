/*
 * Starts the game as a MIDlet: the constructor creates the tile map and image bank and passes them
 * with the save data to a single GameScreen, startApp shows that screen, and destroyApp closes the
 * record store before signalling destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Game extends MIDlet {
    private Display display = Display.getDisplay(this);
    private GameScreen screen;
    private TileMap state;
    private ImageBank sprites;
    public SaveData store = new SaveData();

    public Game() {
        state = new TileMap();
        sprites = new ImageBank();
        screen = new GameScreen(this, store, sprites, state);
    }

    public final void startApp() throws MIDletStateChangeException {
        this.display.setCurrent(this.screen);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        store.closeStore();
        this.notifyDestroyed();
    }
}
