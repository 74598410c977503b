package WelneTro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveDataTest {

    @Test
    public void progressSavedInRmsIsReadBackAndResetRestoresTheDefaults() throws Exception {
        Emulator.start();                           // RMS needs the emulator
        SaveData saved = GameAssets.storage;
        SaveData.gems = 1234;
        SaveData.stars = 56;
        SaveData.unlockFlags = 0x07;
        SaveData.lives = 1;
        SaveData.levelScores[3] = 999;
        SaveData.tag = new byte[] {'X', 'Y', 'Z'};
        SaveData.saveVersion = 0;
        saved.save();

        SaveData.gems = SaveData.stars = SaveData.unlockFlags = SaveData.levelScores[3] = 0;
        SaveData.lives = SaveData.saveVersion = 5;
        new SaveData();
        assertEquals(1234, SaveData.gems);
        assertEquals(56, SaveData.stars);
        assertEquals(0x07, SaveData.unlockFlags);
        assertEquals(1, SaveData.lives);
        assertEquals(999, SaveData.levelScores[3]);
        assertEquals("XYZ", new String(SaveData.tag));
        assertEquals(0, SaveData.saveVersion);

        saved.reset();
        new SaveData();
        assertEquals(0, SaveData.gems);
        assertEquals(0x01, SaveData.unlockFlags);
        assertEquals("BTI", new String(SaveData.tag));
    }
}
