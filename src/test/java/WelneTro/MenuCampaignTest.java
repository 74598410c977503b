package WelneTro;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Play (screen 5): its two modes, and the campaign's new game / continue (screen 6). */
public class MenuCampaignTest {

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
    public void leftAndRightSwitchTheModeAndItsDescription() throws Exception {
        Emulator.press(canvas, 256);                    // Play
        assertEquals(5, Emulator.screen());
        assertEquals(0, Emulator.menu("subIndex"));
        Emulator.assertList(canvas, 53);
        // With two modes, right from 1 wraps to 0 and left from 0 wraps to 1. The list shown is 53
        // plus the mode.
        int[] keys = {8, 8, 4};                         // right, right (wraps), left (wraps)
        int[] modes = {1, 0, 1};
        for (int i = 0; i < keys.length; i++) {
            Emulator.press(canvas, keys[i]);
            assertEquals(modes[i], Emulator.menu("subIndex"));
            Emulator.assertList(canvas, 53 + modes[i]);
        }
    }

    @Test
    public void continueOnlyWithASavedCampaignAndANewGameOverItIsConfirmed() throws Exception {
        // With no saved campaign and no gems, continue cannot be reached and new game asks
        // nothing.
        SaveData.canContinue = 0;
        SaveData.gems = 0;
        Emulator.press(canvas, 256, 256);               // Play, campaign
        assertEquals(6, Emulator.screen());
        Emulator.press(canvas, 2);                      // no continue to move to
        assertEquals(0, Emulator.menu("selection"));
        Emulator.press(canvas, 256);                    // new game, without a question
        assertEquals(0, Emulator.menu("confirmFlag"));
        assertEquals(8, Emulator.screen());
        assertEquals(0, GameAssets.mode);

        Emulator.press(canvas, 512, 512);               // back to the modes
        assertEquals(5, Emulator.screen());
        SaveData.canContinue = 1;
        // 0x07 sets bits 0..2, so continue starts at the highest of them, level 2.
        SaveData.unlockFlags = 0x07;                    // levels 0..2 reached
        Emulator.press(canvas, 256);
        assertEquals(1, Emulator.menu("selection"));       // the pointer starts on continue
        Emulator.press(canvas, 256);                    // continue: at the last level reached
        assertEquals(8, Emulator.screen());
        assertEquals(2, GameAssets.level);
        assertEquals(1, SaveData.canContinue);

        // canContinue is 1 here, so new game now asks first: confirmFlag is 1 while the question
        // is open.
        Emulator.press(canvas, 512, 1, 256);            // back, up to new game, select
        assertEquals(1, Emulator.menu("confirmFlag"));
        Emulator.press(canvas, 512);                    // no
        assertEquals(0, Emulator.menu("confirmFlag"));
        assertEquals(6, Emulator.screen());
        assertEquals(1, SaveData.canContinue);
        // A confirmed new game drops the saved campaign: canContinue 0, unlockFlags back to 1 so
        // only level 0 is open, and level 0.
        Emulator.press(canvas, 256, 256);               // new game, yes
        assertEquals(8, Emulator.screen());
        assertEquals(0, SaveData.canContinue);
        assertEquals(1, SaveData.unlockFlags);
        assertEquals(0, GameAssets.level);
    }
}
