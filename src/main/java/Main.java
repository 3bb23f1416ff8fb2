/*
 * Builds the game canvas, which starts its game thread, when the MIDlet is created and shows it on
 * start; pausing and destroying do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    private Display display;
    private GameScreen gameScreen;

    public Main() {
        display = Display.getDisplay(this);
        gameScreen = new GameScreen(true);
    }

    public void startApp() {
        display.setCurrent(gameScreen);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}
}
