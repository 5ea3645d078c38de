package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The settings chosen on the first start are read back from the record store after the phone ends
 * the MIDlet (destroyApp) and starts it again.
 */
public class SettingsTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void soundAndLanguageLastAfterARestart() throws Exception {
        Phone.waitForScreen(28);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(27);
        // "Yes" is the screen's left command, drawn on the right and fired by -7 (soft keys swapped).
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.getInt("Renderer", "state") == 0, 2000);
        assertEquals(1, Renderer.getSetting(0));
        while (Phone.getInt("Renderer", "state") == 0) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitForScreen(0);
        // Without UNITYGAMECATALOGURL the main menu has no "More games".
        assertEquals(-1, Renderer.findItem(0, 128));

        Phone.restart();
        // The phone's exit ran destroyApp: the old engine loop has ended.
        assertFalse(Gfx.running);
        // No language list this time: start-up goes on to the sound question, which shows the
        // saved setting.
        Phone.waitForScreen(27);
        int[] settings = (int[]) Phone.get("Renderer", "settings");
        assertEquals(1, settings[0]);
        assertEquals(0, settings[4]);
        assertEquals("Turn sound on?\nNow: On", ((String) Phone.call("Renderer", "getText", 3)).substring(0, 22));
        // "No" (-6) turns the sound off.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.getInt("Renderer", "state") == 0, 2000);
        assertEquals(0, ((int[]) Phone.get("Renderer", "settings"))[0]);
    }
}
