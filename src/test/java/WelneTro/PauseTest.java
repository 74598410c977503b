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
        // The third back answers no, which leaves both the question and the pause and goes
        // straight back to play.
        Emulator.press(canvas, 512);                // no: back to play
        assertFalse(GameCanvas.paused);
        assertFalse(GameCanvas.confirmQuit);

        Emulator.press(canvas, 512, 256);           // pause, select: resume
        assertFalse(GameCanvas.paused);

        SaveData.gems = 50;
        Emulator.press(canvas, 512);                // pause
        // Flag 0x20000 marks the player dead, the case in which quitting a campaign level gives
        // back the gems won in it.
        Stage.playerUnit.flags |= 0x20000;          // the player had just died
        Emulator.press(canvas, 512, 256);           // quit, yes
        assertFalse(GameCanvas.paused);
        assertEquals(4, Emulator.screen());
        assertEquals(4, Emulator.state(canvas));
        assertNull(canvas.hud);
        assertEquals("a single level leaves the gems alone", 50, SaveData.gems);

        Emulator.press(canvas, 256, 256, 256);      // Play, campaign, new game
        // 50 is the count held when the level starts, and quitting dead restores it: the 80 set
        // below is undone.
        SaveData.gems = 50;
        Emulator.press(canvas, 256, 256);           // level 1, difficulty
        Emulator.waitFor("the campaign level", () -> Emulator.state(canvas) == 8);
        SaveData.gems = 80;                         // as if gems had been won in it: quitting dead gives them back
        Emulator.press(canvas, 512);
        Stage.playerUnit.flags |= 0x20000;
        Emulator.press(canvas, 512, 256);
        assertEquals(50, SaveData.gems);
    }
}
