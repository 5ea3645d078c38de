package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Pause in a race: the soft keys, and the phone pausing the MIDlet or hiding its canvas. */
public class PauseTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        Phone.toMainMenu(true);
        Phone.press(Phone.FIRE, 3); // Play, the first race, Start
    }

    /** Each test starts in a running race: a menu left open by the last one is closed by Fire. */
    @Before
    public void inRace() {
        if (Phone.state() == 1) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor(() -> Phone.state() == 2 && !(Boolean) Phone.get("GameCore", "countingDown"), 15000);
        Phone.frames(3);
    }

    @Test
    public void leftSoftKeyPausesAndContinueResumesWhereTheRaceStood() {
        // SOFTKEYSWAP is 1 by default, so key -7 gives the left command.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(10, Phone.screen());
        int tick = GameCore.animTick;
        Phone.frames(10);
        assertEquals(1, Phone.state());
        assertEquals(tick, GameCore.animTick);
        // Options and back keep the pause menu.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals(11, Phone.screen());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(10, Phone.screen());
        Phone.press(Phone.UP, 2);
        Phone.press(Phone.FIRE); // Resume
        assertEquals(2, Phone.state());
        Phone.frames(10);
        // The race goes on from the tick it stood at (a new race would count from 0 again).
        assertTrue(GameCore.animTick > tick && GameCore.animTick < tick + 20);
    }

    @Test
    public void rightSoftKeyOpensScreen7() {
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, Phone.state());
        assertEquals(7, Phone.screen());
    }

    @Test
    public void pauseAppAndHideNotifyShowThePauseMenuOnReturn() throws Exception {
        MIDletBridge.getMIDletAccess(Phone.midlet()).pauseApp();
        MIDletBridge.getMIDletAccess(Phone.midlet()).startApp();
        Phone.frames(5);
        assertEquals(1, Phone.state());
        assertEquals(10, Phone.screen());
        Phone.press(Phone.FIRE);
        inRace();
        Display display = Display.getDisplay(Phone.midlet());
        Displayable canvas = (Displayable) Phone.current();
        display.setCurrent(new Form("call"));
        Phone.waitFor(() -> Phone.state() == 1, 5000);
        display.setCurrent(canvas);
        Phone.waitFor(() -> Phone.current() == canvas, 5000);
        Phone.frames(5);
        assertEquals(10, Phone.screen());
    }
}
