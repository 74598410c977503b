package WelneTro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

/** What the menu tests read of the game's private state, and how they get back to the main menu. */
final class Menus {

    static Object field(Class<?> owner, Object of, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    /** A private static int/byte field of GameMenu. */
    static int menu(String name) throws Exception {
        return Emulator.intField(GameMenu.class, null, name);
    }

    /** The canvas's state: 4 the menu, 5 loading a level, 8 playing it. */
    static int state(GameCanvas canvas) throws Exception {
        return Emulator.intField(GameCanvas.class, canvas, "state");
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
        canvas.keyPressed(-6);      // not Emulator.press: it would sleep through the loading
        Emulator.waitFor("the level to load", () -> state(canvas) == 5);
        Emulator.waitFor("the level to play", () -> state(canvas) == 8);
    }

    static void backToMainMenu(GameCanvas canvas) throws Exception {
        if (GameCanvas.paused) {
            Emulator.press(canvas, 256);
        }
        for (int i = 0; i < 4 && Emulator.screen() != 4; i++) {
            Emulator.press(canvas, 512);
        }
        assertEquals(4, Emulator.screen());
    }
}
