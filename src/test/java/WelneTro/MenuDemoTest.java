package WelneTro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The demo (playMode 1, no store): five items, the first opens the demo level, which ends on screen 17. */
public class MenuDemoTest {

    @Test
    public void theDemoMenuHasFiveItemsAndStartsTheFirstLevelEasy() throws Exception {
        GameCanvas canvas = Emulator.toMainMenu("playMode: 1", "storeMode: 0");
        assertEquals("1", GameCanvas.playMode);
        Emulator.press(canvas, 1);                      // up from the first wraps to the fifth
        assertEquals(4, Emulator.menu("menuIndex"));
        Emulator.press(canvas, 2);
        assertEquals(0, Emulator.menu("menuIndex"));
        Emulator.press(canvas, 256);                    // Demo level
        assertEquals(16, Emulator.screen());
        // Difficulty 2 and mode 0 are set beforehand, so the asserts below show the demo forcing
        // mode 1 and easy (0) itself.
        SaveData.difficulty = 2;
        GameAssets.mode = 0;
        Emulator.selectStartsTheLevel(canvas);
        assertEquals(1, GameAssets.mode);
        assertEquals(0, GameAssets.level);
        assertEquals(0, SaveData.difficulty);
        // The demo ends on screen 17 instead of the results.
        Emulator.killAndWalkToTheEnd(canvas);
        Emulator.waitFor("the demo's last screen", () -> Emulator.screen() == 17);
    }
}
