import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Starts the game: shows the one GameCanvas, pauses it with the application and ends the MIDlet
 * when GameCanvas.run calls destroyApp after the player confirms Exit.
 */
public class JMIDlet extends MIDlet {

    static JMIDlet midlet;
    private GameCanvas canvas;

    public JMIDlet() {
        midlet = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        canvas.pauseGame();
        GameCanvas.hideDisplay();
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        notifyDestroyed();
    }
}
