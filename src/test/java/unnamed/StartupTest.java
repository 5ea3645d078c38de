/*
 * Starts the MIDlet with no extra properties, waits for its GameCanvas and three painted frames,
 * then checks that the canvas is 240 pixels wide.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartupTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void midletStartsAndShowsItsCanvas() {
        Phone.waitFor(() -> Phone.current() instanceof GameCanvas, 5000);
        Phone.frames(3);
        assertEquals(240, Gfx.getWidth());
    }
}
