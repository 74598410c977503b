package WelneTro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * WelneTro_2 — MIDlet entry point.
 *
 * Responsibilities:
 *  - Creates the game canvas and makes it the current Displayable.
 *  - Satisfies the MIDP lifecycle contract (startApp / pauseApp /
 *    destroyApp) by delegating to the canvas.
 */
public class WelneTro_2 extends MIDlet {

    /** Reference to self passed to canvas objects that need a MIDlet handle */
    private WelneTro_2 midlet  = null;

    /** The active canvas */
    private GameCanvas canvas = null;

    public WelneTro_2() {
        // Holds this instance for the canvas and for exitApp.
        midlet = this;
    }

    // -----------------------------------------------------------------------
    // MIDlet lifecycle
    // -----------------------------------------------------------------------

    /** Called by the runtime to start (or resume) the application. */
    protected final void startApp() {
        // The canvas is created only on the first call. Later calls, such as a resume after
        // pauseApp, change nothing.
        if (canvas == null) {
            // First-time initialisation
            canvas = new GameCanvas(midlet);
            // give the canvas a handle to the MIDlet
            canvas.setMidlet(midlet);
            canvas.initGame();
            // initGame runs before the canvas is shown and before the loop starts.
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start(); // launch the main game loop
        }
    }

    /** Called by the runtime to destroy the application (free resources). */
    public final void destroyApp(boolean unconditional) {
        // Dropping the reference lets the canvas be collected by the gc call.
        canvas = null;
        System.gc();
        notifyDestroyed();
    }

    /** Called by the runtime when the app is paused (e.g. phone call). */
    public final void pauseApp() {
        // pauseApp needs startApp to have created the canvas first.
        canvas.suspend();
    }

    // -----------------------------------------------------------------------
    // Public helpers
    // -----------------------------------------------------------------------

    /** Terminates the MIDlet cleanly. */
    public final void exitApp() {
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
        midlet = null;
    }
}
