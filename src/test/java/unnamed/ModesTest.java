/*
 * Drives the MIDlet in MicroEmulator through levels 1 to 6. In each test, race picks the level
 * from the level list, and the cars are pushed about with moveTo and reach. GameCore and Renderer
 * fields are read through Phone.get. All tests share one start of the MIDlet, so the level list
 * must be on screen between them: startPhone leaves it there and backToTheList brings it back
 * after each test. Test order is not fixed here, so race scrolls the list to its level instead of
 * relying on the last selection. Positions given to moveTo are in 1/1024 px, so the map point
 * (300, 1024) becomes 300 << 10 = 307200.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;

/**
 * The game modes of table 54, each in its own level (table 290 rows 1-6), started from the level
 * list and played to its result; the weather rolled by levels 1-3. Level 0 (the lap race) is
 * RaceTest's.
 */
public class ModesTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start("UNITYFORCELANGUAGE: EN");
        // Waits for screen 27, the start-up sound question, before the level flags are set.
        Phone.waitFor(() -> Phone.getInt("Renderer", "screen") == 27, 10000);
        for (int level = 3; level < 7; level++) {
            Renderer.setFlag(14, level); // as the rewards of levels 0-3 unlock them
        }
        Phone.toMainMenu(false);
        Phone.press(Phone.FIRE); // Play
        Phone.waitFor(() -> Phone.screen() == 2, 2000);
    }

    /** From the result screens back to the level list, as a player continues. */
    @After
    public void backToTheList() {
        Phone.waitFor(() -> Phone.getInt("Renderer", "state") == 1, 5000);
        // Fire moves on from each result screen. On screen 5 the selection is first stepped down
        // to the item with text 49, so Fire takes that item.
        while (Phone.screen() != 2) {
            if (Phone.screen() == 5) {
                while (Renderer.getItemTextId(5, Phone.selection()) != 49) {
                    Phone.press(Phone.DOWN);
                }
            }
            Phone.press(Phone.FIRE);
        }
    }

    /**
     * Rapid level: the race time counts down, and the result opens when it hits zero.
     */
    @Test
    public void countdownGainsTimeAtCheckpointsAndEndsAtZeroInTheRain() {
        Renderer player = race(1);
        assertTrue((Boolean) Phone.get("GameCore", "rapidActive"));
        Phone.waitFor(() -> Phone.countEffects(5) > 0 && Phone.countEffects(6) > 0, 2000);
        assertTrue(player.getRaceTime() < 1000);
        int time = player.getRaceTime();
        reach(player, RaceTest.CHECKPOINTS[0]);
        assertTrue("+300 at a checkpoint", player.getRaceTime() > time + 250);
        // A time of 2 runs out within a few frames, so the result screen 12 follows quickly.
        player.setRaceTime(2);
        Phone.waitFor(() -> Phone.screen() == 12, 5000);
        assertTrue(player.isFinished());
        assertEquals("Time left: 00:00.00", Renderer.getText(8));
    }

    @Test
    public void sprintEndsAtTheFirstCrossingAndGradesTheRankInTheSnow() {
        Renderer player = race(2);
        assertEquals(3, cars().length);
        assertTrue((Boolean) Phone.get("GameCore", "bonusActive"));
        Phone.waitFor(() -> Phone.countEffects(4) > 0, 2000);
        for (int[] point : RaceTest.CHECKPOINTS) {
            reach(player, point);
        }
        player.moveTo(300 << 10, 1024 << 10); // on the finish line
        Phone.waitFor(player::isFinished, 2000);
        assertEquals(0, player.getLap());
        Phone.waitFor(() -> Phone.getInt("Renderer", "state") == 1, 3000);
        // The medal text is indexed by rank, so ranks 1 to 3 give Gold, Silver and Bronze.
        assertEquals("Medal: " + new String[] {"", "Gold", "Silver", "Bronze"}[player.getRank()], Renderer.getText(9));
    }

    @Test
    public void keepAwayCountsPointsInsideTheCheckpointUnderShields() {
        Renderer player = race(3);
        assertEquals(1, cars().length);
        assertTrue((Boolean) Phone.get("GameCore", "shieldActive"));
        assertEquals(1, ((int[][]) Phone.get("GameCore", "decorSlots"))[0][3]); // decor scattered
        player.moveTo(RaceTest.CHECKPOINTS[0][0] << 10, RaceTest.CHECKPOINTS[0][1] << 10);
        Phone.waitFor(() -> player.getScore() > 3, 2000);
        // Two frames let the move take effect before the score is read. The five frames after that
        // must add nothing outside the checkpoint.
        player.moveTo(700 << 10, 1000 << 10);
        Phone.frames(2);
        int points = player.getScore();
        Phone.frames(5);
        assertEquals("no points outside", points, player.getScore());
        player.setRaceTime(2);
        Phone.waitFor(() -> Phone.getInt("Renderer", "state") == 1, 5000);
        assertEquals("Points: " + points, Renderer.getText(8));
        // Called here so the list can be checked. The @After call that follows then finds state 1
        // and screen 2 already, and returns at once.
        backToTheList();
        Phone.frames(2);
        // The selection is still on level 3. The gold 0xFFD700 pixel, 16 px from the right edge
        // and 6 px below itemY, is the medal drawn on that row.
        assertEquals(3, Renderer.getItemArgument(2, Phone.selection()));
        assertEquals("the list shows the level's gold medal", 0xFFD700, pixel(Gfx.getWidth() - 16, Renderer.itemY + 6));
    }

    @Test
    public void wavesScoreAndSendEveryoneOnUntilTheLimit() {
        Renderer player = race(4);
        Renderer rival = cars()[1];
        // Each pass sends the car to its current checkpoint from table 61, columns 0 and 1. The
        // loop stops once dialogTimer is no longer negative.
        while ((Integer) Phone.get("GameCore", "dialogTimer") < 0) {
            int checkpoint = player.getCheckpoint();
            int points = player.getScore();
            player.moveTo(Renderer.getValue(61, checkpoint, 0) << 10, Renderer.getValue(61, checkpoint, 1) << 10);
            // A wave of the timer or of a rival may move the checkpoint first: then the next one.
            Phone.waitFor(() -> player.getScore() > points || player.getCheckpoint() != checkpoint, 2000);
            // A wave that scores must have moved the rival to the player's checkpoint as well.
            if (player.getScore() > points) {
                assertEquals("everyone to the same checkpoint", player.getCheckpoint(), rival.getCheckpoint());
            }
        }
        assertEquals(5, Phone.getInt("GameCore", "spawnCount"));
        // The results open even while the car stays at its checkpoint after the last wave.
        int checkpoint = player.getCheckpoint();
        // The car is put back on the checkpoint every frame until the results open.
        Phone.waitFor(() -> {
            player.moveTo(Renderer.getValue(61, checkpoint, 0) << 10, Renderer.getValue(61, checkpoint, 1) << 10);
            Phone.frames(1);
            return Phone.getInt("Renderer", "state") == 1;
        }, 3000);
        assertEquals("Points: " + player.getScore(), Renderer.getText(8));
    }

    @Test
    public void leadDuelGradesTheGapToTheSecondCar() {
        Renderer player = race(5);
        Renderer rival = cars()[1];
        reach(player, RaceTest.CHECKPOINTS[0]);
        assertEquals("a checkpoint steps the index back", -1, player.getCheckpoint());
        // 160 << 10 puts the player 160 px past the rival in x. The lead shown must then exceed 10
        // in size, and be positive only when the player ranks first.
        player.moveTo(rival.getPosX() + (160 << 10), rival.getPosY());
        Phone.frames(2);
        player.setRaceTime(1);
        Phone.waitFor(() -> Phone.getInt("Renderer", "state") == 1, 5000);
        int lead = Integer.parseInt(Renderer.getText(8).substring("Lead: ".length()));
        assertTrue(Renderer.getText(8), Math.abs(lead) > 10 && (lead > 0) == (player.getRank() == 1));
    }

    @Test
    public void tokenGoesToTheFirstAtACheckpointScoresAndPassesOnContact() {
        Renderer player = race(6);
        Renderer rival = cars()[1];
        reach(player, RaceTest.CHECKPOINTS[0]);
        assertTrue("token", player.hasToken());
        Phone.frames(2);
        assertEquals("the holder flees", 3, player.getAiMode());
        assertEquals("the others chase", 2, rival.getAiMode());
        int points = player.getScore();
        Phone.frames(5);
        // Holding the token must add at least 4 points in 5 frames.
        assertTrue(player.getScore() >= points + 4);
        Phone.frames(20); // the contact cool-down
        // 6144 >> 10 is 6 px, close enough for contact, so the token should pass to the rival.
        rival.moveTo(player.getPosX() + 6144, player.getPosY());
        Phone.waitFor(rival::hasToken, 1000);
        assertFalse(player.hasToken());
        player.setRaceTime(2);
        Phone.waitFor(() -> Phone.getInt("Renderer", "state") == 1, 5000);
        assertEquals("Points: " + player.getScore(), Renderer.getText(8));
    }

    /** Picks the level in the list and starts it as a player does; returns the player's car. */
    private static Renderer race(int level) {
        // Each poll that does not find the level presses Down once, so the selection cycles until
        // its item argument equals level.
        Phone.waitFor(() -> {
            if (Phone.screen() == 2 && Renderer.getItemArgument(2, Phone.selection()) == level) {
                return true;
            }
            Phone.press(Phone.DOWN);
            return false;
        }, 10000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 8, 2000);
        Phone.press(Phone.FIRE); // Start
        // Screen 6, the car choice, appears only when more than one car is open; Fire there takes
        // the first car.
        if (Phone.screen() == 6) {
            Phone.press(Phone.FIRE); // the car
        }
        Phone.waitFor(() -> Phone.getInt("Renderer", "state") == 2 && !(Boolean) Phone.get("GameCore", "countingDown"), 5000);
        assertEquals(level, Phone.getInt("GameCore", "currentLevel"));
        return GameCore.playerUnit;
    }

    private static void reach(Renderer car, int[] point) {
        // Both the checkpoint index and the token flag are recorded. In level 6 a checkpoint hands
        // over the token, and in level 5 it steps the index back, so a change in either one ends
        // the wait.
        int checkpoint = car.getCheckpoint();
        boolean token = car.hasToken();
        car.moveTo(point[0] << 10, point[1] << 10);
        Phone.waitFor(() -> car.getCheckpoint() != checkpoint || car.hasToken() != token, 2000);
    }

    private static Renderer[] cars() {
        return (Renderer[]) Phone.get("GameCore", "activeUnits");
    }

    /** A pixel of the phone's screen as last painted (MicroEmulator's headless display image). */
    private static int pixel(int x, int y) {
        try {
            // MicroEmulator keeps its emulator context in private fields of Common. They are read
            // here by reflection to reach the headless display image.
            Field field = Common.class.getDeclaredField("instance");
            field.setAccessible(true);
            Object common = field.get(null);
            field = Common.class.getDeclaredField("emulatorContext");
            field.setAccessible(true);
            Image screen = ((NoUiDisplayComponent) ((EmulatorContext) field.get(common)).getDisplayComponent()).getDisplayImage();
            int[] rgb = new int[1];
            screen.getRGB(rgb, 0, 1, x, y, 1, 1);
            // Masks off the alpha byte so the result compares with plain RGB values such as
            // 0xFFD700.
            return rgb[0] & 0xFFFFFF;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
