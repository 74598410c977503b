/*
 * Walks each of the five levels from the main menu into play and checks that the player unit
 * starts on a route of at least two waypoints. Each pass quits through the pause menu, so the next
 * pass starts from the main menu again.
 */
package WelneTro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelsTest {

    @Test
    public void everyLevelLoadsWithItsPlayerOnARoute() throws Exception {
        GameCanvas canvas = Emulator.toMainMenu();
        // Bit n opens level n, as 0x03 opens levels 0 and 1 elsewhere, so 0x1F opens all five and
        // no down press stops on a locked level.
        SaveData.achievementFlags = 0x1F;
        for (int level = 0; level < 5; level++) {
            Emulator.press(canvas, 256, 8, 256);    // Play, single levels
            for (int i = 0; i < level; i++) {
                // Each down press moves one level further, so level 3 takes three presses.
                Emulator.press(canvas, 2);
            }
            Emulator.press(canvas, 256, 256);       // level, difficulty
            Emulator.waitFor("level " + level, () -> Emulator.state(canvas) == 8);
            assertEquals(level, GameAssets.level);
            assertNotNull(Stage.playerUnit);
            IntSeries route = LevelManager.routes[Stage.playerUnit.route];
            assertTrue(route.length >= 2);
            assertEquals(route.length, route.steps.length);
            Emulator.waitFor("the player on its route", () -> Stage.playerUnit.targeted == 1);
            assertEquals(LevelManager.waypoints[route.steps[0]].x, Stage.playerUnit.mapX);
            if (level == 0) {                       // its last waypoint's flags repeat its row: the routes still follow
                assertEquals(16, LevelManager.waypoints[14].flags);
                assertEquals(16 * 24 + 24, LevelManager.waypoints[14].y);
                assertArrayEquals(new int[] {13, 14}, LevelManager.routes[3].steps);
            }
            // These presses return to the main menu, which the next pass starts from.
            Emulator.press(canvas, 512, 512, 256);  // pause, quit, yes
        }
    }
}
