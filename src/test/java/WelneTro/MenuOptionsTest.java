/*
 * Drives the Options screen. Reset data asks first and is cancelled, then confirmed, which clears
 * the gems once the pop-up closes. Select toggles sound, and backing out writes the setting, so a
 * new SaveData reads it back.
 */
package WelneTro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Options (screen 13): sound, reset data, and saving on the way out. */
public class MenuOptionsTest {

    @Test
    public void resetDataAfterAConfirmTogglesSoundAndSavesOnBack() throws Exception {
        GameCanvas canvas = Emulator.toMainMenu();
        SaveData.gems = 77;
        Emulator.press(canvas, 2, 2, 256);              // Options
        assertEquals(13, Emulator.screen());
        Emulator.press(canvas, 2, 256);                 // Reset data
        assertEquals(1, Emulator.menu("confirmFlag"));
        Emulator.press(canvas, 512);                    // no
        assertEquals(0, Emulator.menu("confirmFlag"));
        assertEquals(77, SaveData.gems);
        Emulator.press(canvas, 256, 256);               // Reset data, yes: the pop-up runs
        // Reset runs behind a pop-up, so the gems are checked only after the confirm flag and the
        // pop-up state are both 0.
        Emulator.waitFor("the pop-up to close",
                () -> Emulator.menu("confirmFlag") == 0 && GameAssets.popupState == 0);
        assertEquals(0, SaveData.gems);

        Emulator.press(canvas, 1);                      // Sound
        assertEquals(1, SaveData.soundOn);
        Emulator.press(canvas, 256);
        assertEquals(0, SaveData.soundOn);
        Emulator.press(canvas, 256);
        assertEquals(1, SaveData.soundOn);
        Emulator.press(canvas, 256, 512);               // off, and back: saved
        assertEquals(4, Emulator.screen());
        // soundOn is forced to 1 so that reading 0 after the constructor can only come from the
        // stored value.
        SaveData.soundOn = 1;
        new SaveData();
        assertEquals(0, SaveData.soundOn);
    }
}
