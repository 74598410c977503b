package WelneTro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's Headless mode, with the test's own
 * classes (--usesystemclassloader), and presses its keys as a player would.
 */
final class Emulator {

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts WelneTro; each line given is an application property ("name: value"). */
    static GameCanvas start(String... properties) throws Exception {
        // The emulator runs the same classes the test loads, so the game's static fields read here
        // are the ones the game uses.
        String[] args = {"--usesystemclassloader", "WelneTro.WelneTro_2"};
        if (properties.length > 0) {
            // Properties go through a temporary JAD that is deleted when the JVM exits.
            File jad = File.createTempFile("welnetro", ".jad");
            jad.deleteOnExit();
            FileWriter out = new FileWriter(jad);
            for (String p : properties) {
                out.write(p + "\n");
            }
            out.close();
            args = new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "WelneTro.WelneTro_2"};
        }
        Headless.main(args);
        // Headless.main returns before the MIDlet shows its canvas, so wait for it.
        waitFor("the game canvas", () -> MIDletBridge.getCurrentMIDlet() != null
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
        return (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Starts WelneTro and goes through the splash and the intro to the main menu. */
    static GameCanvas toMainMenu(String... properties) throws Exception {
        return skipIntro(start(properties));
    }

    static GameCanvas skipIntro(GameCanvas canvas) throws Exception {
        // Each fire press moves one picture through the splash and intro, as long as the menu
        // stays on screen 2.
        while (screen() == 2) {
            press(canvas, 16);
        }
        press(canvas, 256);
        waitFor("the main menu", () -> screen() == 4);
        return canvas;
    }

    /**
     * From the main menu, starts level 0 of a mode (0 campaign, 1 single
     * level) at the difficulty shown, and waits until it plays.
     */
    static Stage playLevel(GameCanvas canvas, int mode) throws Exception {
        press(canvas, 256);                 // Play
        if (mode == 1) {
            press(canvas, 8, 256);          // single levels
        } else {
            press(canvas, 256, 256);        // campaign, new game
        }
        press(canvas, 256, 256);            // level, difficulty
        waitFor("the level to play", () -> state(canvas) == 8);
        return canvas.hud;
    }

    /** Puts an enemy of the level next to the player, dx pixels to its right. */
    static GameObject enemyBeside(int type, int dx) {
        for (int i = 0; i < LevelManager.objects.size(); i++) {
            GameObject obj = LevelManager.objects.get(i);
            // Skips objects with bit 0x20000 set. killAndWalkToTheEnd waits on that bit as the
            // walker's death.
            if (obj.type == type && (obj.flags & 0x20000) == 0) {
                return enemyBeside(obj, dx);
            }
        }
        throw new AssertionError("no enemy of type " + type);
    }

    static GameObject enemyBeside(GameObject obj, int dx) {
        // Stopped so it stays where it is put.
        obj.motion.velocity.x = obj.motion.velocity.y = 0;
        // Positions are 12-bit fixed point: dx 40 becomes 40 << 12 = 163840.
        obj.motion.position.x = Stage.playerUnit.motion.position.x + (dx << 12);
        obj.motion.position.y = Stage.playerUnit.motion.position.y;
        return obj;
    }

    /** Kills a walker beside the player, then walks a route cut to its first two waypoints. */
    static void killAndWalkToTheEnd(GameCanvas canvas) throws Exception {
        waitFor("the player on its route", () -> Stage.playerUnit.targeted == 1);
        canvas.hud.setAngle(0);
        GameObject walker = enemyBeside(2, 40);
        waitFor("the walker to die", () -> (walker.flags & 0x20000) != 0);
        IntSeries route = LevelManager.routes[Stage.playerUnit.route];
        // Only steps[0] and steps[1] are kept, so the player reaches the route's end after two
        // waypoints.
        LevelManager.routes[Stage.playerUnit.route] = new IntSeries(new int[] {2, route.steps[0], route.steps[1]});
        press(canvas, 1, 1);
    }

    /** Presses a key (the game's key bits) and lets a few frames run. */
    static void press(GameCanvas canvas, int bits) throws InterruptedException {
        int code;
        switch (bits) {
            case 1: code = canvas.getKeyCode(Canvas.UP); break;
            case 2: code = canvas.getKeyCode(Canvas.DOWN); break;
            case 4: code = canvas.getKeyCode(Canvas.LEFT); break;
            case 8: code = canvas.getKeyCode(Canvas.RIGHT); break;
            case 16: code = canvas.getKeyCode(Canvas.FIRE); break;
            case 256: code = -6; break;
            // Any other value, 512 included, presses the right soft key.
            default: code = -7; break;
        }
        canvas.keyPressed(code);
        // Four frames give the frame thread time to take the key and change screen before the next
        // press.
        Thread.sleep(4 * Coral.World.FRAME_MS);
    }

    static void press(GameCanvas canvas, int... keys) throws InterruptedException {
        for (int bits : keys) {
            press(canvas, bits);
        }
    }

    static void waitFor(String what, Condition condition) throws Exception {
        waitFor(what, condition, 20000);
    }

    static void waitFor(String what, Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Polls every 10 ms, and gives up with an AssertionError after ms milliseconds (20 s by
        // default).
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** A private field of the game. */
    static Object field(Class<?> owner, Object of, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        // The fields read are private. of is null for static fields.
        f.setAccessible(true);
        return f.get(of);
    }

    static int intField(Class<?> owner, Object of, String name) throws Exception {
        // Going through Number accepts byte, short and int fields alike, such as the canvas's byte
        // state.
        return ((Number) field(owner, of, name)).intValue();
    }

    /** A private static field of GameMenu. */
    static int menu(String name) throws Exception {
        return intField(GameMenu.class, null, name);
    }

    /** The canvas's state: 4 the menu, 5 loading a level, 8 playing it. */
    static int state(GameCanvas canvas) throws Exception {
        return intField(GameCanvas.class, canvas, "state");
    }

    static GameAssets assets(GameCanvas canvas) throws Exception {
        return (GameAssets) field(GameCanvas.class, canvas, "assets");
    }

    /** The screen's list is strings[index], wrapped as the menu wraps it. */
    static void assertList(GameCanvas canvas, int index) throws Exception {
        assertArrayEquals(assets(canvas).loadList(GameAssets.font, GameAssets.strings[index], 100, 900, 2),
                GameAssets.listItems);
    }

    /** Presses select and waits until the canvas loads (5), then plays (8), the chosen level. */
    static void selectStartsTheLevel(GameCanvas canvas) throws Exception {
        canvas.keyPressed(-6);      // not press(): it would sleep through the loading
        waitFor("the level to load", () -> state(canvas) == 5);
        waitFor("the level to play", () -> state(canvas) == 8);
    }

    static void backToMainMenu(GameCanvas canvas) throws Exception {
        // A pause first shows its message, and select leaves it.
        if (GameCanvas.paused) {
            press(canvas, 256);
        }
        // Each right soft key press goes back one screen, up to four times.
        for (int i = 0; i < 4 && screen() != 4; i++) {
            press(canvas, 512);
        }
        assertEquals(4, screen());
    }

    /** The menu's screen: 2 splash, 4 main menu, 5 play, ..., 99 results. */
    static int screen() throws Exception {
        return menu("screenState");
    }
}
