package WelneTro;

import Coral.AppState;
import Coral.World;

import javax.microedition.lcdui.Graphics;

/**
 * GameCanvas — the game's Canvas. It owns the assets, the menu and the
 * level being played, turns the device's keys into the game's key bits
 * (1 up, 2 down, 4 left, 8 right, 16 fire, 256 left soft key, 512 right
 * soft key) and runs one frame of the current screen at a time:
 * 4 the menu, 5 loading a level, 8 playing it.
 */
public final class GameCanvas extends World {

    /** The Graphics being painted. */
    public static Graphics screenGraphics;

    public static boolean paused;
    public static boolean confirmQuit;

    // Variants, from the MIDlet's application properties
    public static String playMode;      // "0" full game, "1"/"2" demo
    public static String storeMode;     // "0" no store item, "1" store list, "2" store link
    public static String fullVersion;   // "TRUE" skips the third intro picture
    public static String urlA;          // where a demo sends the player to buy the game
    public static String urlB;          // the store link

    public int width, height, centerX, centerY;
    public long deltaTime;              // milliseconds of the last frame

    public GameMenu menu;
    public Stage hud;
    public int gameStep;                // transition: 1 closing, 2 opening, 0 none

    private GameAssets assets;
    private LoadingScreen loading;
    private byte state;
    private long lastFrame;
    private long stepTime;              // milliseconds into the transition step
    private static final int STEP_MS = 400;

    private final int[] keys = new int[8];   // key bits pressed since the last frame
    private int keyCount;

    public GameCanvas(WelneTro_2 midlet) {
        // The canvas takes the whole screen, soft key rows included.
        setFullScreenMode(true);
        playMode = property(midlet, "playMode", "0");
        storeMode = property(midlet, "storeMode", "0");
        fullVersion = property(midlet, "fullVersion", "");
        urlA = property(midlet, "urlA", "");
        urlB = property(midlet, "urlB", "");
    }

    private static String property(WelneTro_2 midlet, String name, String absent) {
        String value = midlet.getAppProperty(name);
        // An absent property gets its default. Values are trimmed because JAD entries can carry
        // surrounding spaces.
        return value == null ? absent : value.trim();
    }

    /** Loads the assets and shows the splash. */
    public final void initGame() {
        // Width, height and centre are filled in before the assets and the menu are built, so
        // these are never zero.
        sizeChanged(getWidth(), getHeight());
        assets = new GameAssets(this);
        loading = new LoadingScreen(this);
        menu = new GameMenu(this, assets);
        menu.setState(2);
        state = 4;
    }

    protected final void sizeChanged(int w, int h) {
        width = w;
        height = h;
        centerX = w >> 1;
        centerY = h >> 1;
    }

    // ── Frame ────────────────────────────────────────────────────────────────

    protected final void frame() {
        long now = System.currentTimeMillis();
        // The first frame counts as 0 ms, so the transition does not jump by the whole time since
        // the epoch.
        deltaTime = lastFrame == 0 ? 0 : now - lastFrame;
        lastFrame = now;

        // Keys are handled here on the frame thread, oldest first. Keys pressed while loading
        // (state 5) are taken from the queue and dropped.
        for (int bits; (bits = nextKey()) != 0; ) {
            if (state == 4) {
                menu.onKey(bits);
            } else if (state == 8) {
                hud.handleKey(bits);
            }
        }

        // The transition stands still while paused. Each step lasts 400 ms and the steps run 1, 2,
        // then 0, so closing and opening take 800 ms.
        if (gameStep != 0 && !paused) {
            stepTime += deltaTime;
            if (stepTime >= STEP_MS) {
                // Resetting to 0 discards the overshoot, so the opening step always starts from
                // fully closed.
                stepTime = 0;
                gameStep = gameStep == 1 ? 2 : 0;
            }
        }

        if (state == 5) {
            // Nothing is repainted on this branch: the loading screen is drawn through
            // showLoading() at every load step.
            if (hud.load()) {
                loading.stopLoading();
                state = 8;
            } else {
                loading.update();
            }
        } else {
            repaint();
            serviceRepaints();
        }
    }

    protected final void paint(Graphics g) {
        // Only valid during this paint call.
        screenGraphics = g;
        switch (state) {
            case 4:
                menu.paint(g);
                break;
            case 5:
                loading.drawScreen(g);
                break;
            case 8:
                hud.draw(g);
                break;
        }
    }

    /** Draws the loading screen now: Stage.load calls it at every step. */
    public final void showLoading() {
        repaint();
        serviceRepaints();
    }

    /**
     * Changes the screen, and leaves a pause: 4 the menu, 5 load and play the
     * chosen level, 8 back to play.
     */
    public final void setState(byte s) {
        // Every screen change clears the pause and the quit prompt.
        paused = false;
        confirmQuit = false;
        if (s == 5) {
            if (GameAssets.mode == 0) {
                // The campaign's gems before the level are kept, so the results can compare
                // against them.
                GameAssets.lastScore = SaveData.gems;
            }
            if (hud != null) {
                // The previous level is released before the new Stage is built.
                hud.release();
            }
            hud = new Stage(this, assets);
            hud.levelView = new LevelManager(this, assets);
            loading.startLoading();
        } else if (s == 4 && GameAssets.mode == 1) {
            GameAssets.lastScore = GameAssets.score;
        }
        state = s;
    }

    // ── Keys ─────────────────────────────────────────────────────────────────

    protected final void keyPressed(int keyCode) {
        int bits = keyBits(keyCode);
        if (bits != 0) {
            // keyPressed runs on the event thread while frame() drains the queue, so both lock
            // keys. Presses beyond eight unhandled ones are dropped.
            synchronized (keys) {
                if (keyCount < keys.length) {
                    keys[keyCount++] = bits;
                }
            }
        }
    }

    /** The oldest key pressed and not yet handled, or 0. */
    private int nextKey() {
        synchronized (keys) {
            if (keyCount == 0) {
                return 0;
            }
            int bits = keys[0];
            // Shifts the rest down one place, so keys[0] is always the oldest.
            System.arraycopy(keys, 1, keys, 0, --keyCount);
            return bits;
        }
    }

    private int keyBits(int keyCode) {
        // -6 and -7 are taken as the soft keys before getGameAction is consulted. A code with no
        // game action makes getGameAction throw IllegalArgumentException, which yields 0 below.
        if (keyCode == -6) {
            return 256;
        }
        if (keyCode == -7) {
            return 512;
        }
        try {
            switch (getGameAction(keyCode)) {
                case UP:
                    return 1;
                case DOWN:
                    return 2;
                case LEFT:
                    return 4;
                case RIGHT:
                    return 8;
                case FIRE:
                    return 16;
            }
        } catch (IllegalArgumentException e) {
        }
        return 0;
    }

    // ── Pause ────────────────────────────────────────────────────────────────

    public final void pause() {
        paused = true;
        confirmQuit = false;
    }

    public final void resume() {
        paused = false;
        confirmQuit = false;
    }

    /** The host paused the MIDlet or hid the canvas. */
    public final void suspend() {
        pause();
    }

    /** Select on the menu's paused message: back to the menu. */
    public final void showExit() {
        resume();
    }

    protected final void showNotify() {
        AppState.active = 1;
    }

    protected final void hideNotify() {
        AppState.active = 0;
        // Hiding the canvas also pauses the game.
        suspend();
    }

    // ── Level ────────────────────────────────────────────────────────────────

    /** Per-level state: the loading steps and the level's counters. */
    public final void resetLevel() {
        // Zeroing every loading step makes the next Stage.load begin from its first step.
        Stage.initStep = 0;
        Stage.loadStep = 0;
        Stage.tileStep = 0;
        Stage.objectStep = 0;
        Stage.startStep = 0;
        GameAssets.sessionGems = 0;
        World.enemiesSeen = World.enemiesDown = 0;
        World.switchesSeen = World.switchesDown = 0;
        World.bouncersSeen = World.bouncersDown = 0;
        gameStep = 0;
        stepTime = 0;
    }

    /** Starts the transition from the route's end to the replay. */
    public final void resetStage() {
        gameStep = 1;
        stepTime = 0;
    }

    /** Draws the transition: black bands close over the screen, then open. */
    public final void drawOverlay(Graphics g) {
        if (gameStep == 0) {
            return;
        }
        // The band is centerY * t / 400. With centerY 160 and 200 ms into closing, the bands are
        // 80 pixels each, and at 400 ms they meet in the middle. Opening runs the same bands
        // backwards. stepTime is a long, so the product cannot overflow.
        int band = (int) (centerY * (gameStep == 1 ? stepTime : STEP_MS - stepTime) / STEP_MS);
        g.setColor(0);
        g.fillRect(0, 0, width, band);
        g.fillRect(0, height - band, width, band);
    }

    /** Leaves the level for the menu: the level is released. */
    public final void endGame() {
        if (hud != null) {
            hud.release();
            hud = null;
        }
        if (GameAssets.tileMap != null) {
            GameAssets.tileMap.release();
            GameAssets.tileMap = null;
        }
        // The level and the tile map are dropped first so this collection can reclaim them.
        System.gc();
    }

    /** After the intro: a fresh menu, and the intro's pictures freed. */
    public final void resetGame() {
        menu.reset(1);
        System.gc();
    }

    public final void drawBackground(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, width, height);
    }

    /** Leaves the MIDlet. */
    public final void closeApp() {
        // The frame loop stops before the record stores close, so no frame can use them
        // afterwards.
        stop();
        GameAssets.storage.closeAll();
        ((WelneTro_2) midlet).exitApp();
    }
}
