import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the splash while the assets load on a thread of their own, then the game
 * canvas.
 */
public final class GameMidlet extends MIDlet {
    public static GameMidlet instance;

    /** The game canvas, once loading is done; the loading worker repaints through it. */
    GameCanvas canvas;

    protected void startApp() {
        if (instance != null) {
            // Back from a pause: the game canvas comes back as it was.
            if (canvas != null) Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        instance = this;
        final SplashCanvas splash = new SplashCanvas();
        Display.getDisplay(this).setCurrent(splash);
        new Thread() {
            public void run() {
                if (splash.finishLoading()) {
                    canvas = new GameCanvas(!Display.getDisplay(instance).isColor());
                    Display.getDisplay(instance).setCurrent(canvas);
                } else {
                    exit();
                }
            }
        }.start();
    }

    protected void pauseApp() {
        if (Engine.isGameActive()) Engine.rightSoftAction(4);
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.setRunning(false);
        Thread t = GameCanvas.getGameThread();
        // exit() is reached from the game loop itself, which cannot wait for its own end.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
            }
        }
        TileView.release();
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
