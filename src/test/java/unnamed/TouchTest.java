package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Taps on the canvas, handed on by GameCanvas as the phone does. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchTest {

    // Near the bottom corners of the 240 x 320 canvas: on the soft-key labels and the race's bar.
    private static final int LEFT = 8, RIGHT = 232, BOTTOM = 314;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        Phone.waitFor(() -> Phone.state() == 1 && Phone.screen() == 28, 20000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state() == 1 && Phone.screen() == 27, 5000);
        Phone.frames(3);
    }

    @Test
    public void a_tapOnASoftKeyLabelActsAsThatSoftKey() {
        tap(RIGHT, BOTTOM); // "Yes", drawn right (SOFTKEYSWAP 1)
        assertEquals(1, Renderer.getSetting(0));
        Phone.waitFor(() -> {
            if (Phone.state() == 0 && Phone.getInt("Renderer", "phase") >= 11) {
                Phone.press('5');
            }
            return Phone.state() == 1 && Phone.screen() == 0;
        }, 20000);
        Phone.frames(3);
        tap(RIGHT, BOTTOM); // "Select" on Play
        assertEquals(2, Phone.screen());
        tap(LEFT, BOTTOM); // "Back"
        assertEquals(0, Phone.screen());
    }

    @Test
    public void b_tapsOnTheRaceBarPauseOrOpenScreen7() {
        Phone.press(Phone.FIRE, 3); // Play, the first race, Start
        Phone.waitFor(() -> Phone.state() == 2 && !(Boolean) Phone.get("GameCore", "countingDown"), 15000);
        Phone.frames(3);
        // The press stays down for a while: the pause menu must not take it as its Continue key.
        GameCanvas canvas = (GameCanvas) Phone.current();
        canvas.pointerPressed(LEFT, BOTTOM);
        Phone.frames(6);
        canvas.pointerReleased(LEFT, BOTTOM);
        assertEquals(1, Phone.state());
        assertEquals(10, Phone.screen());
        tap(LEFT, BOTTOM); // "Continue", drawn left
        assertEquals(2, Phone.state());
        Phone.frames(3);
        tap(RIGHT, BOTTOM);
        assertEquals(1, Phone.state());
        assertEquals(7, Phone.screen());
    }

    private static void tap(int x, int y) {
        GameCanvas canvas = (GameCanvas) Phone.current();
        canvas.pointerPressed(x, y);
        Phone.frames(3);
        canvas.pointerReleased(x, y);
        Phone.frames(2);
    }
}
