package WelneTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    @Test
    public void pauseAsksBeforeQuittingToTheMenu() throws Exception {
        GameCanvas canvas = Emulator.toMainMenu();
        Emulator.playLevel(canvas, 1);
        Emulator.press(canvas, 512);                // pause
        assertTrue(GameCanvas.paused);
        Emulator.press(canvas, 512);                // asks to quit
        assertTrue(GameCanvas.confirmQuit);
        Emulator.press(canvas, 512);                // no: back to play
        assertFalse(GameCanvas.paused);
        assertFalse(GameCanvas.confirmQuit);

        Emulator.press(canvas, 512, 256);           // pause, select: resume
        assertFalse(GameCanvas.paused);

        Emulator.press(canvas, 512, 512, 256);      // pause, quit, yes
        assertFalse(GameCanvas.paused);
        assertEquals(4, Emulator.screen());
        assertEquals(4, Emulator.state(canvas));
        assertNull(canvas.hud);
    }
}
