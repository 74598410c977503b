package WelneTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Records (10), Help (12), About (11), and the paused menu. */
public class MenuPagesTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Emulator.toMainMenu();
    }

    @Before
    public void atTheMainMenu() throws Exception {
        Emulator.backToMainMenu(canvas);
    }

    @Test
    public void recordsToggleTheModeAndShowTheSavedRecordOfTheChosenLevel() throws Exception {
        // Slot 3 gets known initials and a known score, so level 3's record line can be matched
        // exactly as "XYZ 4321".
        SaveData.initials[3] = new byte[] {'X', 'Y', 'Z'};
        SaveData.levelScores[3] = 4321;
        Emulator.press(canvas, 2, 256);                 // Records
        assertEquals(10, Emulator.screen());
        // Records opens in single-level mode (1) on level 0.
        assertEquals(1, GameAssets.mode);
        Emulator.press(canvas, 1);                      // up from level 0 wraps to 4
        assertEquals(4, GameAssets.level);
        Emulator.press(canvas, 2);                      // down from 4 wraps to 0
        assertEquals(0, GameAssets.level);
        // Two ups from 0 go 0 -> 4 -> 3.
        Emulator.press(canvas, 1, 1);
        assertEquals(3, GameAssets.level);
        assertEquals("XYZ 4321", Emulator.assets(canvas).getLevelRecord());

        Emulator.press(canvas, 8);                      // the campaign record: no levels
        assertEquals(0, GameAssets.mode);
        // In campaign mode down leaves the level at 0, because there are no levels to step
        // through.
        Emulator.press(canvas, 2);
        assertEquals(0, GameAssets.level);
        Emulator.press(canvas, 4);
        assertEquals(1, GameAssets.mode);
    }

    @Test
    public void helpPagesTurnBothWaysAndScroll() throws Exception {
        SaveData.canContinue = 1;                             // a saved campaign with gems: continue opens the shop
        SaveData.gems = 10;
        Emulator.press(canvas, 256, 256, 256);          // Play, campaign, continue
        assertEquals(9, Emulator.screen());
        Emulator.press(canvas, 1, 256);                 // the shop's help opens on its page
        // The shop's help opens on page 5. The main menu's Help below opens on page 0.
        assertEquals(5, Emulator.menu("pageIndex"));
        Emulator.press(canvas, 512, 512, 512, 512);     // back to the shop, the campaign, the modes, the menu
        assertEquals(4, Emulator.screen());
        Emulator.press(canvas, 2, 2, 2, 256);           // Help
        assertEquals(12, Emulator.screen());
        assertEquals(0, Emulator.menu("pageIndex"));
        // Page n shows list 52 + n: page 0 is 52, page 1 is 53, page 6 is 58.
        Emulator.assertList(canvas, 52);
        Emulator.press(canvas, 2);
        // Down scrolls one line. The two ups below stop at offset 0 rather than wrapping.
        assertEquals(1, Emulator.menu("listOffset"));
        Emulator.press(canvas, 1, 1);
        assertEquals(0, Emulator.menu("listOffset"));

        Emulator.press(canvas, 4);                      // left from page 0 wraps to 6
        assertEquals(6, Emulator.menu("pageIndex"));
        Emulator.assertList(canvas, 58);
        Emulator.press(canvas, 8);                      // right from 6 wraps to 0
        Emulator.assertList(canvas, 52);
        Emulator.press(canvas, 8);
        assertEquals(1, Emulator.menu("pageIndex"));
        Emulator.assertList(canvas, 53);
        // Scroll one line, then turn the page either way: the offset is back to 0.
        Emulator.press(canvas, 2, 4);                   // a page turned shows its top
        assertEquals(0, Emulator.menu("listOffset"));
        Emulator.press(canvas, 2, 8);
        assertEquals(0, Emulator.menu("listOffset"));
        Emulator.press(canvas, 512);
        assertEquals(4, Emulator.screen());
        // Leaving Help releases the list items.
        assertNull(GameAssets.listItems);
    }

    @Test
    public void aboutScrollsWithinItsTextAndGoesBack() throws Exception {
        GameAssets.aboutLines = new String[12];          // three lines more than the frame shows
        Arrays.fill(GameAssets.aboutLines, "line");
        Emulator.press(canvas, 2, 2, 2, 2, 256);        // About
        assertEquals(11, Emulator.screen());
        Emulator.press(canvas, 2);
        assertEquals(1, Emulator.menu("scrollOffset"));
        Emulator.press(canvas, 2, 2);                   // stops at the last line
        assertEquals(2, Emulator.menu("scrollOffset"));
        // Three ups from 2 stop at 0. Scrolling does not wrap the way menu selection does.
        Emulator.press(canvas, 1, 1, 1);
        assertEquals(0, Emulator.menu("scrollOffset"));
        Emulator.press(canvas, 512);
        assertEquals(4, Emulator.screen());
    }

    @Test
    public void aPausedMenuTakesOnlySelectWhichResumes() throws Exception {
        canvas.suspend();                               // what the host's pauseApp calls
        assertTrue(GameCanvas.paused);
        // While paused, down and back are ignored: paused stays true and menuIndex stays 0.
        Emulator.press(canvas, 2, 512);
        assertTrue(GameCanvas.paused);
        assertEquals(0, Emulator.menu("menuIndex"));
        Emulator.press(canvas, 256);
        assertFalse(GameCanvas.paused);
        assertEquals(4, Emulator.screen());             // select only resumed: Play did not open
    }
}
