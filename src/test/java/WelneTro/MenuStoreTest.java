package WelneTro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The full game with a store list (storeMode 1): seven items, the second opens the store. */
public class MenuStoreTest {

    @Test
    public void theStoreMenuHasSevenItemsAndItsSecondOpensTheStoreList() throws Exception {
        GameCanvas canvas = Emulator.toMainMenu("playMode: 0", "storeMode: 1");
        // storeMode is held as a string, "1", not as a number.
        assertEquals("1", GameCanvas.storeMode);
        Emulator.press(canvas, 1);                      // up from the first wraps to the seventh
        assertEquals(6, Emulator.menu("menuIndex"));
        // From index 6, two downs wrap to 0 and then reach 1, the second item.
        Emulator.press(canvas, 2, 2, 256);              // More games
        assertEquals(15, Emulator.screen());
        Emulator.press(canvas, 512);
        assertEquals(4, Emulator.screen());
    }
}
