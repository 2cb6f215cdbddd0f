import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the one MainCanvas, whose thread runs the whole game. */
public class WPT2 extends MIDlet {
    // Read by MainCanvas.run, which opens exitUrl (if any) and closes the MIDlet on its own thread.
    public static boolean exitPending;
    public static String exitUrl;

    private MainCanvas canvas;

    protected void startApp() {
        // startApp runs again after every pause; the game must not restart then.
        if (canvas == null) {
            canvas = new MainCanvas(this);
        }
        // Set on every start, so a resumed MIDlet shows the same canvas again.
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // destroyApp can arrive before startApp ever built the canvas.
        if (canvas != null) {
            canvas.stop();
        }
    }

    /**
     * With noExit the phone opens the URL beside the game, which goes on; otherwise the game
     * loop opens it and closes, as phones that cannot run both need.
     */
    public void requestExit(String url, boolean noExit) {
        // A null URL always ends the game, even with noExit, since nothing would be opened beside
        // it.
        if (url != null && noExit) {
            try {
                platformRequest(url);
            } catch (Exception e) {
                // A phone that cannot open the link simply stays in the game.
            }
            return;
        }
        exitUrl = url;
        exitPending = true;
    }
}
