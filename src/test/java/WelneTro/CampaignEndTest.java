/*
 * Plays the last campaign level from a continued save through the replay, skips the tally, then
 * checks that the stars grew by the level's gems, became the record, were written to storage with
 * initials, and that the campaign was closed.
 */
package WelneTro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CampaignEndTest {

    @Test
    public void afterLevelFiveTheRecordIsKeptAndTheCampaignEnds() throws Exception {
        GameCanvas canvas = Emulator.toMainMenu();
        // 0x1F sets five unlock bits, so continue lands on level index 4.
        SaveData.unlockFlags = 0x1F;
        SaveData.canContinue = 1;
        SaveData.stars = 2000;
        Emulator.press(canvas, 256, 256, 256);      // Play, campaign, continue
        assertEquals(8, Emulator.screen());
        assertEquals(4, GameAssets.level);
        Emulator.press(canvas, 256);
        Emulator.waitFor("level 5 to play", () -> Emulator.state(canvas) == 8);
        TallyTest.toTheReplay(canvas, canvas.hud);
        Emulator.press(canvas, 8, 256);             // skip
        Emulator.waitFor("the results", () -> Emulator.menu("scoreAppliedFlag") == 1);
        int stars = SaveData.stars;
        assertEquals(2000 + SaveData.gems, stars);
        assertEquals(stars, SaveData.bestStars);        // a new campaign record
        Emulator.press(canvas, 2, 256);             // initials "BAA"

        assertEquals(4, Emulator.screen());
        SaveData.bestStars = 0;
        // Zeroing bestStars first means the assertions below pass only if the constructor reads
        // the record back from storage.
        new SaveData();                             // read back from RMS
        assertEquals(stars, SaveData.bestStars);
        assertEquals("BAA", new String(SaveData.bestInitials));
        // The three values endCampaign() sets.
        assertEquals(0, SaveData.canContinue);            // no campaign to continue
        assertEquals(0x01, SaveData.unlockFlags);
        assertEquals(0, SaveData.stars);
    }
}
