package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Cheats: # 2 0 0 and a digit toggle the cheat of table 57 with the "<name> On/Off" message, or run
 * its action.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        Phone.toMainMenu(true);
    }

    @Test
    public void a_menuCheatsOpenLevelsAndCarsAndShowTheFrameRate() {
        Phone.cheat('1');
        assertEquals("All races On", Phone.get("Gfx", "message"));
        Phone.press(Phone.DOWN); // '2' moved the selection up to Exit
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.screen());
        for (int level = 0; level < 7; level++) {
            assertTrue("level " + level, Renderer.isItemEnabled(2, level));
        }
        Phone.cheat('2');
        assertTrue(Gfx.isCheatEnabled(2));
        Phone.cheat('5'); // 5 is also Fire: it opens the level info
        Phone.waitFor(() -> Phone.get("Gfx", "fpsText") != null, 5000);
        Phone.press(Phone.FIRE);
        assertEquals(6, Phone.screen()); // more than one car: the car choice
        for (int car = 0; car < 5; car++) {
            assertTrue("car " + car, Renderer.isItemEnabled(6, car));
        }
    }

    @Test
    public void b_theTextBrowserOpensInMenusAndRaces() {
        Phone.cheat('9');
        Phone.waitForScreen(32);
        int count = ((String[]) Phone.get("Renderer", "texts")).length;
        assertEquals("1/" + count, Renderer.getText(23));
        Phone.press(Phone.RIGHT);
        assertEquals("2/" + count, Renderer.getText(23));
        assertEquals(Renderer.getText(1), Renderer.getText(167));
        Phone.press(Phone.LEFT, 2);
        assertEquals(count + "/" + count, Renderer.getText(23));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(6);
        Phone.press(Phone.FIRE); // the first car
        Phone.waitFor(() -> Phone.state() == 2 && !(Boolean) Phone.get("GameCore", "countingDown"), 15000);
        Phone.cheat('9');
        Phone.waitForScreen(32);
        assertEquals(1, Phone.state());
        Phone.press(Phone.UP); // the last item, back to the race
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state() == 2, 5000);
    }

    @Test
    public void c_raceCheatsChangeTheRace() {
        Phone.waitFor(() -> Phone.state() == 2 && !(Boolean) Phone.get("GameCore", "countingDown"), 15000);
        Phone.cheat('6'); // a boost on Fire when none is left
        assertEquals(0, GameCore.playerUnit.getBoosts());
        Phone.press(Phone.FIRE);
        assertTrue(GameCore.playerUnit.getBoostTime() > 0);
        Phone.cheat('7'); // the race ends at once with gold, and the cheat goes off again
        Phone.waitFor(() -> Phone.screen() == 13, 5000);
        assertFalse(Gfx.isCheatEnabled(7));
        Phone.cheat('1');
        assertEquals("All races Off", Phone.get("Gfx", "message"));
        assertFalse(Gfx.isCheatEnabled(1));
    }
}
