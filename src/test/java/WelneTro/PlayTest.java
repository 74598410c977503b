/*
 * Starts level 1 once for all tests and checks movement, aiming and drawing against that shared
 * stage. Up and down move the gear within its limits. A standing player fires at an enemy inside
 * the aim arc and not at one behind. A sprite sheet draws a mirrored cell from the column asked
 * for.
 */
package WelneTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** A single level of level_11, played as the player would. */
public class PlayTest {

    /**
     * Set once in playLevel and shared by every test, as is the static player unit.
     */
    static GameCanvas canvas;
    static Stage stage;

    @BeforeClass
    public static void playLevel() throws Exception {
        canvas = Emulator.toMainMenu();
        stage = Emulator.playLevel(canvas, 1);
    }

    @Test
    public void theLevelLoadsAndThePlayerWalksItsRoute() throws Exception {
        assertNotNull(Stage.playerUnit);
        assertEquals(1, Stage.playerUnit.type);
        assertEquals(1, stage.stateCode);
        Emulator.waitFor("the player on its route", () -> Stage.playerUnit.targeted == 1);
        int x = Stage.playerUnit.mapX, y = Stage.playerUnit.mapY;
        Emulator.press(canvas, 1, 1, 1);           // up: the speed goes 1, 2, and no further
        assertEquals(2, Stage.playerUnit.gear);
        Emulator.waitFor("the player to walk", () -> Stage.playerUnit.mapX != x || Stage.playerUnit.mapY != y);
        Emulator.press(canvas, 2, 2);               // down: slowest is 1
        assertEquals(1, Stage.playerUnit.gear);
    }

    @Test
    public void aKillInsideTheArcRaisesTheScoreAndTheCombo() throws Exception {
        int aim = Stage.aimAngle;
        Emulator.press(canvas, 4);                  // left turns the arc 16 degrees
        // The modulo keeps the angle in 0..359, so from 350 one left press gives 6.
        assertEquals((aim + 16) % 360, Stage.aimAngle);
        // With gear 0 the player stays still, so both enemies stay at their placed offsets.
        Stage.playerUnit.gear = 0;                  // the player stands
        stage.setAngle(0);                          // aim right
        // Offsets of -40 and 40 put one enemy on each side, and with aim 0 only the one at +40
        // lies in the arc.
        GameObject behind = Emulator.enemyBeside(2, -40);    // left of the player: outside the arc
        GameObject walker = Emulator.enemyBeside(2, 40);
        Emulator.waitFor("the walker to die", () -> (walker.flags & 0x20000) != 0);
        assertTrue(GameAssets.score > 0);
        assertEquals(GameAssets.score, GameAssets.targetScore);
        assertTrue(Stage.comboCount >= 1);
        assertEquals("the enemy outside the arc was not fired at", 0, behind.flags & 0x10000);

        Emulator.press(canvas, 16);                 // fire turns the arc around
        assertEquals(180, Stage.aimAngle);
        Emulator.waitFor("the walker behind to be hit", () -> (behind.flags & 0x20000) != 0);
    }

    @Test
    public void aMirroredCellIsTheCellAskedForTurnedOver() throws Exception {
        // The colour sampled tells which column was drawn: red for column 0, blue for column 1.
        Image cells = Image.createImage(8, 16);         // a 2x4 grid of 4x4 cells: the left column red, the right blue
        Graphics g = cells.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 4, 16);
        g.setColor(0x0000FF);
        g.fillRect(4, 0, 4, 16);
        SpriteSheet sheet = new SpriteSheet(canvas, Emulator.assets(canvas), "enemy1.png");
        Field image = SpriteSheet.class.getDeclaredField("image");
        image.setAccessible(true);
        // The sheet's loaded image is replaced with the test grid through reflection.
        image.set(sheet, cells);
        sheet.setGrid(2, 4);
        Image screen = Image.createImage(4, 4);
        int[] pixel = new int[1];
        // Stopping the loop and waiting three frames keeps a pending frame from drawing into the
        // shared Graphics during the check.
        canvas.stop();                                  // the game loop paints through the same static Graphics
        Thread.sleep(3 * Coral.World.FRAME_MS);
        try {
            // The loop runs align 3, then align 1, and both must show the red column at pixel (1,
            // 1).
            for (int align = 3; align > 0; align -= 2) {    // mirror flag 5; direction 5 (row 3, mirrored)
                sheet.align = (byte) align;
                GameCanvas.screenGraphics = screen.getGraphics();
                sheet.drawCell(screen.getGraphics(), 0, 5, 0, 0);
                screen.getRGB(pixel, 0, 1, 1, 1, 1, 1);
                assertEquals("align " + align, 0xFF0000, pixel[0] & 0xFFFFFF);
            }
        } finally {
            // The loop restarts in finally, so a failed assertion does not leave the shared canvas
            // stopped for later tests.
            canvas.start();
        }
    }
}
