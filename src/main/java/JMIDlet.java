/*
 * Runs the MIDlet lifecycle: the first startApp builds the GameScreen and starts Display2, later
 * starts call onShow, pauseApp calls onHide, and destroyApp stops Display2.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates GameScreen on the first start and starts the game loop.
 */
public class JMIDlet extends MIDlet {

    static JMIDlet instance;

    private GameScreen screen;

    public JMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // screen is null only until the first start, so a resume after pauseApp reuses the
        // existing screen instead of building a second one.
        if (screen == null) {
            screen = new GameScreen(this, Display.getDisplay(this));
            Display2.start();
        } else {
            screen.onShow();
        }
    }

    protected void pauseApp() {
        if (screen != null) {
            screen.onHide();
        }
    }

    protected void destroyApp(boolean unconditional) {
        Display2.stop();
    }
}
