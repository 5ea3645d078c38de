package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Start-up, main menu, options, help, about and exit, used with the phone's keys
 * in the order a player meets them (the tests run in name order on one start of the MIDlet).
 * Screen ids are those of data/menu.txt.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start("UNITYGAMECATALOGURL: http://example.com/games");
    }

    @Test
    public void step1StartUpShowsSplashLanguageSoundQuestionSplashesAndMainMenu() {
        Phone.waitFor(() -> Phone.getInt("Renderer", "splashIndex") == 0, 5000);
        // First start: the loading bar full (every resource read), the language list, then the
        // sound question, which goes on by itself.
        Phone.waitForScreen(28);
        assertEquals(Phone.getInt("Renderer", "progressTotal"), Phone.getInt("Renderer", "loadProgress"));
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(27);
        assertTrue(Renderer.getText(3).startsWith("Turn sound on?\nNow: Off"));
        long asked = System.currentTimeMillis();
        Phone.waitFor(() -> Phone.getInt("Renderer", "state") == 0, 20000);
        long waited = System.currentTimeMillis() - asked;
        assertTrue("sound question lasted " + waited + " ms", waited > 9500);
        assertEquals(0, Renderer.getSetting(0));
        // The two splashes: fire skips one, key 5 the other.
        Phone.waitFor(() -> Phone.getInt("Renderer", "splashIndex") == 1, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.getInt("Renderer", "splashIndex") == 2, 5000);
        Phone.press('5');
        Phone.waitForScreen(0);
        assertEquals(1, Phone.getInt("Renderer", "state"));
    }

    @Test
    public void step2MainMenuMovesAndOpensItsScreens() {
        // Play, Options, Help, About, More games (the catalogue URL is set), Exit.
        assertEquals(6, Renderer.getItemCount(0));
        assertEquals(4, Renderer.findItem(0, 128));
        Phone.press(Phone.UP);
        assertEquals(5, Phone.selection());
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.selection());
        // Fire runs Play; the back soft key (-6: soft keys are swapped) returns.
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(2);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(0);
        int[] targets = {11, 17, 21};
        for (int n = 0; n < targets.length; n++) {
            Phone.press(Phone.DOWN);
            assertEquals(n + 1, Phone.selection());
            // The select soft key (-7) runs the item.
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitForScreen(targets[n]);
            Phone.press(Phone.SOFT_LEFT);
            Phone.waitForScreen(0);
        }
    }

    @Test
    public void step3OptionsToggleSoundChooseLanguageResetAndSave() throws Exception {
        Phone.press(Phone.UP, 2);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(11);
        assertEquals("Sound: Off", Renderer.getText(2));
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Renderer.getSetting(0) == 1 && "Sound: On".equals(Renderer.getText(2)), 3000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(28);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(11);
        assertEquals(0, Renderer.getSetting(4));
        // Progress to clear: a medal, an unlocked level, a second car and a best score.
        Renderer.setFlag(12, 1);
        Renderer.setFlag(14, 5);
        Renderer.setSetting(17, 3);
        ((int[][]) Phone.get("Renderer", "highScores"))[1][0] = 4321;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(26);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(11);
        assertFalse(Renderer.hasFlag(12, 1));
        assertFalse(Renderer.hasFlag(14, 5));
        assertEquals(7, Renderer.getSetting(14));
        assertEquals(1, Renderer.getSetting(17));
        assertEquals(0, Renderer.getHighScore(1, 0));
        assertEquals(1, Renderer.getSetting(0));
        assertEquals(0, Renderer.getSetting(4));
        // Leaving options writes the settings to the record store.
        Renderer.setSetting(5, 1);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(0);
        assertEquals(Arrays.toString(Renderer.settings), Arrays.toString(storedSettings()));
    }

    @Test
    public void step4HelpScrollsAboutShowsNameAndVersion() {
        // A help text longer than the screen scrolls with down and up.
        Renderer.setText(53, Renderer.getText(53) + "\n" + Renderer.getText(53) + "\n" + Renderer.getText(53));
        assertEquals(1, Phone.selection());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(17);
        assertEquals(0, Phone.getInt("Renderer", "scrollTarget"));
        Phone.press(Phone.DOWN, 3);
        int scrolled = Phone.getInt("Renderer", "scrollTarget");
        assertTrue(scrolled < 0);
        Phone.press(Phone.UP);
        assertTrue(Phone.getInt("Renderer", "scrollTarget") > scrolled);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(21);
        assertEquals("Racing 2D 1.0", ((String[]) Phone.get("Renderer", "wrappedLines"))[0]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(0);
    }

    @Test
    public void step5EveryScreenOfTheMenuDataOpens() {
        // Screen 27 (the sound question) belongs to start-up and was opened there.
        for (int target = 0; target < Renderer.screenInfo.length; target++) {
            if (target != 27) {
                Renderer.showScreen(target, false);
                Phone.frames(2);
                assertEquals(target, Phone.getInt("Renderer", "screen"));
                assertTrue("screen " + target, Renderer.getItemCount(target) > 0);
                assertTrue("screen " + target, Renderer.screenInfo[target][1] == 2 || Renderer.isItemEnabled(target, Phone.selection()));
            }
        }
        Renderer.showScreen(0, false);
        Phone.frames(2);
    }

    @Test
    public void step6ExitAsksThenNoReturnsAndYesSavesAndCloses() throws Exception {
        Thread engine = Phone.engineThread();
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(22);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(0);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(22);
        // A settings record kept but not yet written is written by the exit.
        int[] values = Renderer.settings.clone();
        values[5] = 7;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int value : values) {
            out.writeInt(value);
        }
        Renderer.storeRecord(0, bytes.toByteArray());
        assertEquals(1, storedSettings()[5]);
        MIDlet midlet = Phone.midlet();
        // The engine paints no more frames after "yes", so the key is handed on without Phone.press.
        Gfx.keyPressed(Phone.FIRE);
        engine.join(5000);
        assertFalse(engine.isAlive());
        assertEquals(7, storedSettings()[5]);
        // The loop's notifyDestroyed has ended the MIDlet.
        assertNull(MIDletBridge.getMIDletContext(midlet));
        assertFalse(Gfx.running);
    }

    private static int[] storedSettings() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Racing 2D_opt", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        int[] values = new int[data.length / 4];
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        for (int n = 0; n < values.length; n++) {
            values[n] = in.readInt();
        }
        return values;
    }
}
