package WelneTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecordTest {

    @Test
    public void aNewBestScoreIsSavedWithItsInitials() throws Exception {
        GameCanvas canvas = Emulator.toMainMenu();
        // With a best score of 0, any positive score counts as a new record.
        SaveData.levelScores[0] = 0;
        Stage stage = Emulator.playLevel(canvas, 1);
        Emulator.killAndWalkToTheEnd(canvas);
        // a single level ends two seconds after the route's end
        Emulator.waitFor("the results", () -> Emulator.menu("scoreAppliedFlag") == 1);
        int score = GameAssets.score;
        assertTrue(score > 0);
        assertEquals(1, stage.endFlag);
        assertEquals(score, GameAssets.lastScore);
        assertEquals(1, Emulator.menu("newRecordFlag"));

        Emulator.press(canvas, 1, 8, 2, 8, 2, 2, 256);  // up: A->Z; right, down: A->B; right, down twice: A->C
        // The fields are blanked with -1 and zero bytes, so the asserts can only pass on values
        // read back from RMS.
        SaveData.levelScores[0] = -1;
        SaveData.initials[0] = new byte[3];
        new SaveData();                             // read back from RMS
        assertEquals(score, SaveData.levelScores[0]);
        assertEquals("ZBC", new String(SaveData.initials[0]));
        assertEquals(8, Emulator.screen());         // back to level select
    }
}
