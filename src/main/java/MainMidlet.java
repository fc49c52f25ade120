/*
 * Application entry point: the constructor stores static references to this MIDlet and its Display
 * and creates a GameCanvas; startApp shows GameCanvas.instance, and destroyApp stops sound before
 * reporting destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {

    public static MainMidlet midlet;
    public static Display display;
    public MainMidlet() {
        midlet = this;
        display = Display.getDisplay(this);
        new GameCanvas();
    }

    protected final void startApp() {        
        display.setCurrent(GameCanvas.instance);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        SoundPlayer.stopPlayback();
        notifyDestroyed();
    }

}
