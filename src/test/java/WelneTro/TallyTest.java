/*
 * Plays the campaign's first two levels as one ordered story. The tests run in name order, and
 * each depends on the state the previous one leaves: step1 ends in the shop, step2 spends gems
 * there and continues to level 1, and step3 plays that level. The canvas and the static game and
 * save state are shared across all the steps, so a step cannot run alone.
 */
package WelneTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The campaign's first two levels, from the kill to the replay, the results and the shop. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TallyTest {

    /**
     * Created once for the whole class and kept between steps, so the screen reached by one step
     * is where the next one starts.
     */
    private static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Emulator.toMainMenu();
    }

    /** Kills a walker, walks a short route and waits for the replay's panel, then closes it. */
    static void toTheReplay(GameCanvas canvas, Stage stage) throws Exception {
        Emulator.killAndWalkToTheEnd(canvas);
        // Waits until the game has finished and the panel is showing, because pressing earlier
        // would not hit the panel.
        Emulator.waitFor("the replay", () -> GameAssets.finished && stage.panelOpen == 1);
        Emulator.press(canvas, 256);                // closes the panel: the replay plays
        assertEquals(0, stage.panelOpen);
        assertEquals(1, stage.replayPlaying);
    }

    @Test
    public void step1_theReplayTalliesTheKillsIntoScoreAndGems() throws Exception {
        Stage stage = Emulator.playLevel(canvas, 0);
        toTheReplay(canvas, stage);
        // The target is read once the replay is under way, and the tally must raise the score to
        // exactly this value.
        int target = GameAssets.targetScore;
        assertTrue(target > 0);
        Emulator.waitFor("the results", () -> Emulator.menu("scoreAppliedFlag") == 1);
        assertEquals(1, stage.endFlag);
        assertEquals(target, GameAssets.score);
        assertEquals(2 * target, SaveData.gems);    // the take, doubled
        assertEquals(0x03, SaveData.unlockFlags);   // level 2 opens

        Emulator.press(canvas, 256);
        assertEquals(1, SaveData.canContinue);            // "continue"
        assertEquals(9, Emulator.screen());         // gems: the shop
        // Both are set to -1, a value the game never stores, so equal values afterwards prove the
        // reload overwrote them.
        int gems = SaveData.gems, stars = SaveData.stars;
        SaveData.gems = SaveData.stars = -1;
        new SaveData();                             // read back from RMS
        assertEquals(gems, SaveData.gems);
        assertEquals(stars, SaveData.stars);
        assertEquals(0x03, SaveData.unlockFlags);
        assertEquals(1, SaveData.canContinue);
    }

    @Test
    public void step2_theShopTradesGemsForStars() throws Exception {
        int gems = SaveData.gems, stars = SaveData.stars;
        // Integer halving, for example with 7 gems: stars grow by 3 and 4 gems remain, so an odd
        // gem stays with the gems.
        Emulator.press(canvas, 1, 1, 1, 1, 256);    // 50 %
        assertEquals(stars + gems / 2, SaveData.stars);
        assertEquals(gems - gems / 2, SaveData.gems);
        // Undo must put back both counts exactly as they were before the trade.
        Emulator.press(canvas, 2, 2, 256);          // undo
        assertEquals(stars, SaveData.stars);
        assertEquals(gems, SaveData.gems);
        Emulator.press(canvas, 2, 256);             // help
        assertEquals(12, Emulator.screen());
        Emulator.press(canvas, 512);
        assertEquals(9, Emulator.screen());
        Emulator.press(canvas, 1, 1, 1, 1, 1, 256); // 100 %
        assertEquals(stars + gems, SaveData.stars);
        assertEquals(0, SaveData.gems);
        // Leaving the shop advances the level index from 0 to 1.
        Emulator.press(canvas, 2, 2, 2, 2, 2, 256); // continue
        assertEquals(8, Emulator.screen());
        assertEquals(1, GameAssets.level);          // the next level
    }

    @Test
    public void step3_skipTalliesAtOnce() throws Exception {
        Emulator.press(canvas, 256);
        // The select press starts level 1, and waitFor holds the test until the canvas state
        // reports play.
        Emulator.waitFor("the level to play", () -> Emulator.state(canvas) == 8);
        // Reads the stage from the canvas because this level is entered through the shop rather
        // than through playLevel.
        Stage stage = canvas.hud;
        toTheReplay(canvas, stage);
        Emulator.press(canvas, 8, 256);             // pause -> skip, select
        assertEquals(1, stage.endFlag);
        // Skipping adds the whole target at once instead of tallying it during the replay.
        assertEquals(GameAssets.targetScore, GameAssets.score);
        assertTrue(GameAssets.score > 0);
        Emulator.waitFor("the results", () -> Emulator.screen() == 99);
    }
}
