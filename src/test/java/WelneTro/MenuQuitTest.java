/*
 * Checks Quit on the main menu. Selecting it raises a question, and back clears it with input mode
 * at 1. Confirming makes the MIDlet drop its canvas and midlet fields, and input mode falls to 0.
 */
package WelneTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quit: asked, cancelled, then confirmed through WelneTro_2.exitApp. */
public class MenuQuitTest {

    @Test
    public void quitAsksAndLeavesTheMidlet() throws Exception {
        GameCanvas canvas = Emulator.toMainMenu();
        WelneTro_2 midlet = (WelneTro_2) MIDletBridge.getCurrentMIDlet();
        Emulator.press(canvas, 1, 256);                 // up to Quit, select
        // quitSelected is static, so it is read with a null instance.
        assertTrue((Boolean) Emulator.field(GameMenu.class, null, "quitSelected"));
        Emulator.press(canvas, 512);                    // no
        assertFalse((Boolean) Emulator.field(GameMenu.class, null, "quitSelected"));
        assertEquals(1, Coral.World.inputMode);
        Emulator.press(canvas, 256, 256);               // Quit, yes
        // Exit is polled rather than asserted at once, since the press may return before the
        // fields are cleared.
        Emulator.waitFor("the MIDlet to let its canvas go",
                () -> Emulator.field(WelneTro_2.class, midlet, "canvas") == null);
        assertEquals(null, Emulator.field(WelneTro_2.class, midlet, "midlet"));
        assertEquals(0, Coral.World.inputMode);
    }
}
