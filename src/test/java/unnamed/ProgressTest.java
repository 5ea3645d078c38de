package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Progress lasts: a won medal, the level and car it unlocks and the best score are read back after
 * the phone restarts the MIDlet, and the reset in the options clears them.
 */
public class ProgressTest {

    @Test
    public void progressSurvivesARestartAndTheResetClearsIt() throws Exception {
        Phone.start("UNITYFORCELANGUAGE: EN");
        Phone.toMainMenu(false);
        Phone.press(Phone.FIRE); // Play
        Phone.press(Phone.FIRE); // level 0
        Phone.press(Phone.FIRE); // Start
        Phone.waitFor(() -> Phone.getInt("Renderer", "state") == 2 && !(Boolean) Phone.get("GameCore", "countingDown"), 5000);
        Renderer player = GameCore.playerUnit;
        RaceTest.driveToTheFinish(player); // the two laps through the checkpoints and the line
        int time = player.getRaceTime();
        Phone.waitFor(() -> Phone.screen() == 13, 3000);
        while (Phone.screen() != 5) { // medal, new race, new car, new record
            Phone.press(Phone.FIRE);
        }

        Phone.restart();
        Phone.toMainMenu(false);
        assertEquals("gold", 1, Phone.call("GameCore", "storedMedal", 0));
        assertTrue("level 3 unlocked", (Boolean) Phone.call("Renderer", "hasFlag", 14, 3));
        assertTrue("car 1 owned", (Boolean) Phone.call("Renderer", "hasFlag", 17, 1));
        assertEquals(time, Phone.call("Renderer", "getHighScore", 0, 0));
        Phone.press(Phone.FIRE); // Play
        Phone.press(Phone.FIRE); // level 0
        assertTrue(Phone.call("Renderer", "getText", 20).toString().startsWith("Best: Gold 00:"));

        Phone.call("Renderer", "execute", 16, 0); // main menu
        Phone.waitFor(() -> Phone.screen() == 0, 2000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Options
        Phone.waitFor(() -> Phone.screen() == 11, 2000);
        while (!"Reset progress".equals(Phone.call("Renderer", "getText", Phone.call("Renderer", "getItemTextId", 11, Phone.selection())))) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 26, 2000);
        Phone.press(Phone.FIRE); // Reset everything
        Phone.waitFor(() -> Phone.screen() == 11, 3000);
        assertEquals(0, Phone.call("GameCore", "storedMedal", 0));
        assertFalse((Boolean) Phone.call("Renderer", "hasFlag", 14, 3));
        assertFalse((Boolean) Phone.call("Renderer", "hasFlag", 17, 1));
        assertEquals(0, Phone.call("Renderer", "getHighScore", 0, 0));
        Phone.restart();
        Phone.toMainMenu(false);
        assertEquals("the reset is stored", 0, Phone.call("GameCore", "storedMedal", 0));
    }
}
