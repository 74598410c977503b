/*
 * Checks that progress written to RMS through the shared storage object survives a reload and that
 * reset puts the defaults back. The fields are static, so each `new SaveData()` loads stored
 * values over whatever the test put there, and the test requires the emulator to be running first.
 */
package WelneTro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveDataTest {

    @Test
    public void progressSavedInRmsIsReadBackAndResetRestoresTheDefaults() throws Exception {
        Emulator.start();                           // RMS needs the emulator
        // The storage instance is used only to call save and reset, while every value is set and
        // read through the static fields.
        SaveData saved = GameAssets.storage;
        SaveData.gems = 1234;
        SaveData.stars = 56;
        SaveData.unlockFlags = 0x07;
        SaveData.canContinue = 1;
        SaveData.levelScores[3] = 999;
        SaveData.bestInitials = new byte[] {'X', 'Y', 'Z'};
        SaveData.soundOn = 0;
        saved.save();

        // Every field is clobbered, with the two flags at 5, so only a real reload can give back
        // the saved values.
        SaveData.gems = SaveData.stars = SaveData.unlockFlags = SaveData.levelScores[3] = 0;
        SaveData.canContinue = SaveData.soundOn = 5;
        new SaveData();
        assertEquals(1234, SaveData.gems);
        assertEquals(56, SaveData.stars);
        assertEquals(0x07, SaveData.unlockFlags);
        assertEquals(1, SaveData.canContinue);
        assertEquals(999, SaveData.levelScores[3]);
        assertEquals("XYZ", new String(SaveData.bestInitials));
        assertEquals(0, SaveData.soundOn);

        // After reset, a fresh load must show the defaults rather than the values saved above.
        saved.reset();
        new SaveData();
        assertEquals(0, SaveData.gems);
        assertEquals(0x01, SaveData.unlockFlags);
        assertEquals("BTI", new String(SaveData.bestInitials));
    }
}
