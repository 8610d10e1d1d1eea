import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: builds the game, shows its canvas full-screen and runs the game loop thread.
public class GameMidlet extends MIDlet {
    public static GameMidlet instance;
    // free SMS of the distributor; null fields = nothing to send
    public SmsInfo smsInfo;
    private GameCanvas game;
    private Thread loop;
    private boolean destroyed = false;

    public GameMidlet() {
        instance = this;
        GameCanvas.account = this;
        smsInfo = new SmsInfo(null, null);
    }

    protected void startApp() {
        if (game == null) {
            GameCanvas.running = true;
            game = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(GameCanvas.keyInput);
        if (loop == null) {
            loop = new Thread(game);
            loop.start();
        }
    }

    protected void pauseApp() {
    }

    // Ends the game loop and leaves; public because the loop calls it when it stops.
    public void destroyApp(boolean unconditional) {
        GameCanvas.running = false;
        if (!destroyed) {
            destroyed = true;
            notifyDestroyed();
        }
    }
}
