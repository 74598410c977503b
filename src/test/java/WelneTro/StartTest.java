/*
 * Boots the game in the host, gets past the intro, and checks through simulated key presses that
 * the main menu's selection wraps around.
 */
package WelneTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsInTheHostAndReachesTheMainMenuThroughKeys() throws Exception {
        GameCanvas canvas = Emulator.start();
        assertEquals(2, Emulator.screen());
        Emulator.skipIntro(canvas);
        assertEquals("0", GameCanvas.playMode);
        // the full game's six items: down from Quit wraps to Play
        for (int i = 0; i < 5; i++) {
            Emulator.press(canvas, 2);
        }
        // Five downward presses from index 0 land on index 5, the last of the six items.
        assertEquals(5, Emulator.menu("menuIndex"));
        Emulator.press(canvas, 2);
        assertEquals(0, Emulator.menu("menuIndex"));
    }
}
