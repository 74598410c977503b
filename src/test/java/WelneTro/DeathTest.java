package WelneTro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A campaign level in which the player stands in fire. */
public class DeathTest {

    @Test
    public void theDeadPlayerEndsTheLevelAndGetsItsGemsBack() throws Exception {
        GameCanvas canvas = Emulator.toMainMenu();
        Emulator.press(canvas, 256, 256, 256);      // Play, campaign, new game
        // Set before the level loads, so setState(5) keeps 50 as the gems held before the level.
        SaveData.gems = 50;
        Emulator.press(canvas, 256, 256);           // level 1, difficulty
        Emulator.waitFor("the level to play", () -> Emulator.state(canvas) == 8);
        Stage stage = canvas.hud;
        // Changed after loading: if 50 comes back, the gems won in a lost level were taken away.
        SaveData.gems = 80;                         // as if gems had been won in the level
        Emulator.waitFor("the player on its route", () -> Stage.playerUnit.targeted == 1);
        Stage.playerUnit.stackCount = 1;
        stage.setAngle(180);                        // aim away from the walker
        Emulator.enemyBeside(2, 40);
        Emulator.waitFor("the results", () -> Emulator.menu("scoreAppliedFlag") == 1);
        assertEquals(2, stage.endFlag);
        assertEquals(4, Emulator.state(canvas));

        Emulator.press(canvas, 256);
        assertEquals(50, SaveData.gems);            // as before the level
        assertEquals(1, SaveData.canContinue);            // the campaign can be continued
        assertEquals(9, Emulator.screen());         // gems left: the shop
    }
}
