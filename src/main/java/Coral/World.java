package Coral;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * World — the engine's canvas: holds the MIDlet, runs the game loop in a
 * thread of its own, one frame every FRAME_MS milliseconds, and keeps the
 * level's shared counters.
 */
public abstract class World extends Canvas implements Runnable {

    /** Milliseconds a frame aims to take. */
    public static final int FRAME_MS = 50;

    /** 1 while the game loop runs and the game takes keys. */
    public static int inputMode = 0;

    // ── Replay tallies, written by the level update ──────────────────────────
    public static int replayHits, replayKills, replayBonus, replayStep;
    public static int enemiesSeen, enemiesDown;
    public static int switchesSeen, switchesDown;
    public static int bouncersSeen, bouncersDown;

    /** Screen row below which an object counts as on screen. */
    public static int hudTop;

    /** The MIDlet this canvas belongs to. */
    public MIDlet midlet;

    private volatile boolean running;

    public final void setMidlet(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the game loop. */
    public final void start() {
        running = true;
        inputMode = 1;
        new Thread(this).start();
    }

    /** Ends the game loop after the frame it is in. */
    public final void stop() {
        running = false;
        inputMode = 0;
    }

    public final void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            frame();
            long spent = System.currentTimeMillis() - begin;
            try {
                Thread.sleep(spent < FRAME_MS - 5 ? FRAME_MS - spent : 5);
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }

    /** Runs one frame: input, update and drawing. */
    protected abstract void frame();
}
