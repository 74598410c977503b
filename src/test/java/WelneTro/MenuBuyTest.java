package WelneTro;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The second demo (playMode 2, no store): "Buy full game" heads the menu, on the row of its pointer. */
public class MenuBuyTest {

    @Test
    public void buyFullGameIsDrawnOnTheFirstRow() throws Exception {
        GameCanvas canvas = Emulator.toMainMenu("playMode: 2", "storeMode: 0");
        Image screen = Image.createImage(canvas.width, canvas.height);
        int[] pixel = new int[1];
        canvas.stop();                                  // the game loop paints through the same static Graphics
        // Three frames give the stopped loop time to finish a paint already under way before this
        // one is read.
        Thread.sleep(3 * Coral.World.FRAME_MS);
        canvas.paint(screen.getGraphics());
        // y 31 at the horizontal centre falls on the first row, where the pointer starts.
        screen.getRGB(pixel, 0, 1, canvas.centerX, 31, 1, 1);
        assertEquals(16502016, pixel[0] & 0xFFFFFF);   // strings[91]'s colour, where the pointer is
    }
}
