package WelneTro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Play > Single level: level select (screen 8) over the open levels, difficulty, start. */
public class MenuSingleLevelTest {

    @Test
    public void anOpenLevelIsChosenAndStartsAtTheChosenDifficulty() throws Exception {
        GameCanvas canvas = Emulator.toMainMenu();
        // 0x03 opens levels 0 and 1 only, so level select cannot go past level 1.
        SaveData.achievementFlags = 0x03;               // levels 0 and 1 open
        SaveData.difficulty = 0;
        Emulator.press(canvas, 256, 8, 256);            // Play, single level
        assertEquals(8, Emulator.screen());
        assertEquals(1, GameAssets.mode);
        assertEquals(0, GameMenu.pickingDifficulty);
        // The first down reaches level 1. The second is refused because level 2 is locked, and it
        // does not wrap either.
        Emulator.press(canvas, 2, 2);                   // level 2 is locked
        assertEquals(1, GameAssets.level);
        Emulator.press(canvas, 1);
        assertEquals(0, GameAssets.level);
        Emulator.press(canvas, 2);
        assertEquals(1, GameAssets.level);

        // Select on a level switches to picking the difficulty, with pickingDifficulty set to 1.
        Emulator.press(canvas, 256);                    // difficulty
        assertEquals(1, GameMenu.pickingDifficulty);
        Emulator.press(canvas, 1);                      // up from easy wraps to hard
        assertEquals(2, SaveData.difficulty);
        Emulator.press(canvas, 2);                      // down from hard wraps to easy
        assertEquals(0, SaveData.difficulty);
        Emulator.press(canvas, 2);
        assertEquals(1, SaveData.difficulty);

        Emulator.selectStartsTheLevel(canvas);
        assertEquals(1, GameAssets.level);
        assertEquals(1, GameAssets.mode);
        // The chosen level, mode 1 and difficulty 1 are kept, unlike the demo, which forces easy.
        assertEquals(1, SaveData.difficulty);
    }
}
