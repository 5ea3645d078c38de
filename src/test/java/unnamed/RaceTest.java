/*
 * Plays one MIDlet, started once in startPhone, through a fixed sequence of tests that run in name
 * order, each going on from the screen and race state the one before it left. The tests press keys
 * and wait for frames through Phone, and they read or change the game both through Phone's
 * reflection helpers and by calling Renderer, GameCore, Vec3 and Vector3 directly, which works
 * because the classes are loaded by the system loader and never reloaded here. Positions are in
 * engine units of 1/1024 pixel, so pixel coordinates are shifted left by 10. CHECKPOINTS and
 * driveToTheFinish are also used by ProgressTest to finish a race.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level choice, the race on level 0 (the lap race), its end and the car choice, played through the
 * running MIDlet in the order a player meets them; then the same track without props or finish
 * markers, and the vectors the aim arrow is built from.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

    // Checkpoints of the sample track (table 61) and a point on its finish line (objects 6/7).
    static final int[][] CHECKPOINTS = {{300, 1648}, {724, 1648}, {724, 400}, {300, 400}};

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start("UNITYFORCELANGUAGE: EN");
        Phone.toMainMenu(false);
        Phone.press(Phone.FIRE); // Play
        // The level list is screen 2, which test a expects to be showing.
        Phone.waitFor(() -> Phone.screen() == 2, 2000);
    }

    @Test
    public void a_levelListsShowLocksAndLevelInfoShowsLimitsBestAndRewards() {
        assertEquals("Lap race", Renderer.getText(Renderer.getItemTextId(2, 0)));
        assertTrue(Renderer.isItemEnabled(2, 2));
        assertFalse(Renderer.isItemEnabled(2, 3)); // level 3 is locked
        // Three presses down from item 0 end on item 7, so the items in between that are not
        // enabled are passed over; three presses up come back to 0.
        Phone.press(Phone.DOWN, 3);
        assertEquals("a locked level is skipped", 7, Phone.selection());
        Phone.press(Phone.UP, 3);
        assertEquals(0, Phone.selection());
        Phone.press(Phone.FIRE);
        // Screen 8 is the level info, whose lines are read back by text id.
        Phone.waitFor(() -> Phone.screen() == 8, 2000);
        assertEquals("Gold: 00:54.00", Renderer.getText(4));
        assertEquals("Bronze: 01:30.00", Renderer.getText(6));
        assertEquals("Best: No medal --", Renderer.getText(20));
        assertEquals("A medal here opens a new race.", Renderer.getText(171));
    }

    @Test
    public void b_raceCountsDownAndTheCarObeysTheKeys() {
        Phone.press(Phone.FIRE); // Start: one car owned, so the race starts at once
        Phone.waitFor(() -> Phone.getInt("Renderer", "state") == 2, 3000);
        assertTrue("countdown", (Boolean) Phone.get("GameCore", "countingDown"));
        assertFalse("level 0 rolls no weather", (Boolean) Phone.get("GameCore", "rapidActive"));
        Phone.waitFor(() -> !(Boolean) Phone.get("GameCore", "countingDown"), 5000);
        assertEquals("start message", 148, Phone.getInt("GameCore", "messageId"));
        Renderer car = GameCore.playerUnit;
        // The heading is a vector with 1024 as its unit length, so a y part above 1000 means it
        // points almost straight along +y, down the screen.
        assertTrue("facing the first checkpoint, straight below", (Integer) Phone.field(car, "dirY") > 1000);
        assertTrue(turnWhileHolding(Phone.LEFT, car) < 0);
        assertTrue(turnWhileHolding(Phone.RIGHT, car) > 0);
        // With the automatic throttle off, speed changes below come only from the UP and DOWN
        // keys.
        Phone.press('0');
        assertFalse("key 0 turns the automatic throttle off", (Boolean) Phone.get("GameCore", "autoThrottle"));
        // Thirty frames let the car coast so that the reference speed is steady before the keys
        // are held.
        Phone.frames(30);
        int coasting = car.getForwardSpeed();
        hold(Phone.UP, 15);
        assertTrue(car.getForwardSpeed() > coasting + 1000);
        int driving = car.getForwardSpeed();
        hold(Phone.DOWN, 15);
        assertTrue(car.getForwardSpeed() < driving - 1000);
        // Two boosts are set so that one FIRE press shows the count going from 2 to 1 while a
        // boost is still left.
        car.setBoosts(2);
        Phone.press(Phone.FIRE);
        assertEquals(1, car.getBoosts());
        assertTrue("boost running", car.getBoostTime() > 0);
    }

    @Test
    public void c_aiCarsRaceAndContactsPushApartWithSparks() {
        Renderer[] cars = (Renderer[]) Phone.get("GameCore", "activeUnits");
        // Waits until the AI car in slot 1 has gone past a checkpoint or a lap, which shows it
        // drives by itself.
        Phone.waitFor(() -> cars[1].getCheckpoint() > 0 || cars[1].getLap() > 0, 15000);
        Renderer player = GameCore.playerUnit;
        int combo = player.getCombo();
        int boosts = player.getBoosts();
        // 6144 is 6 << 10, so the AI car is placed 6 pixels to the right of the player at the same
        // height, close enough to touch.
        cars[1].moveTo(player.getPosX() + 6144, player.getPosY());
        Phone.waitFor(() -> player.getCombo() > combo, 1000);
        Phone.frames(1);
        // One frame after the contact the cars are more than the 6 pixels apart they were placed
        // at.
        assertTrue("pushed apart", Math.abs(cars[1].getPosX() - player.getPosX()) > 6144);
        assertTrue(Phone.countEffects(8) > 0);
        assertEquals(combo + 1, player.getCombo());
        // A single contact adds exactly one to the combo and one boost.
        assertEquals(boosts + 1, player.getBoosts());
        // A corner post (table 60: kind 1 at 420,560, its contact point 24 px above) pushes a car
        // that touches it off sideways, with sparks.
        Phone.waitFor(() -> Phone.countEffects(8) == 0, 3000);
        player.setHeading(0, 1024); // facing right: the nose of table 99 is at -y
        // The car is placed at x 420, y 546 in pixels, at the post's x.
        player.moveTo(420 << 10, 546 << 10);
        Phone.waitFor(() -> Phone.countEffects(8) > 0, 1000); // sparks
        // A y above 552 means the post moved the car at least 6 pixels down.
        Phone.waitFor(() -> player.getPosY() >> 10 > 552, 1000); // pushed off the post
    }

    @Test
    public void d_hudAndCameraFollowThePlayer() {
        Renderer player = GameCore.playerUnit;
        Renderer[] cars = (Renderer[]) Phone.get("GameCore", "activeUnits");
        // Driving onto the first checkpoint moves the car's checkpoint index from 0 to 1.
        player.moveTo(CHECKPOINTS[0][0] << 10, CHECKPOINTS[0][1] << 10);
        Phone.waitFor(() -> player.getCheckpoint() == 1, 2000);
        Phone.frames(20);
        int[] hud = (int[]) Phone.get("GameCore", "hudValues");
        int time = player.getRaceTime() * 60;
        // The HUD shows minutes, seconds and hundredths, summed here to milliseconds; the race
        // time times 60 is compared with it, for example HUD 0, 54, 0 gives 54000, which a race
        // time of 900 matches, and up to 3000 apart is accepted.
        assertTrue(Math.abs(hud[0] * 60000 + hud[1] * 1000 + hud[2] * 10 - time) < 3000);
        assertEquals(player.getRank(), hud[3]);
        assertEquals(cars.length, hud[4]);
        assertEquals(2, hud[5]); // laps
        assertEquals(1, hud[6]); // lap shown
        assertEquals(player.getPosX() >> 10, Phone.getInt("GameCore", "minimapCenterX")); // minimap centre
        // The camera's x plus 120, half the 240 canvas width, should be near the player's pixel x;
        // its y plus 152 is compared with the player's y shifted by 11, half its pixel y.
        int viewX = GameCore.getCameraX() + 120, viewY = GameCore.getCameraY() + 152;
        assertTrue("camera on the player", Math.abs(viewX - (player.getPosX() >> 10)) < 40
                && Math.abs(viewY - (player.getPosY() >> 11)) < 40);
    }

    @Test
    public void e_finishGradesStoresAndRewards() {
        // Every other level already has a medal, so the all-medals message follows this one.
        for (int level = 1; level < 7; level++) {
            Renderer.setFlag(12, level);
        }
        Renderer player = GameCore.playerUnit;
        // The car is carried through both laps by moving it, not by driving.
        driveToTheFinish(player);
        assertEquals("finish message", 149, Phone.getInt("GameCore", "messageId"));
        Phone.waitFor(() -> Phone.screen() == 13, 3000);
        int time = player.getRaceTime();
        assertEquals("Medal: Gold", Renderer.getText(9));
        assertTrue(Renderer.getText(8).startsWith("Time: 00:"));
        // Each FIRE steps through the results: medal screen 13, the reward screen 14 for the new
        // race, again for the new car, the record screen 15, screen 14 for the all-medals message,
        // and then the results menu 5.
        Phone.press(Phone.FIRE);
        assertEquals(14, Phone.screen());
        assertEquals("New race: Keep away", Renderer.getText(172));
        // Flag 14 for level 3 is the lock test a saw closed; the gold here opens it.
        assertTrue(Renderer.hasFlag(14, 3));
        Phone.press(Phone.FIRE);
        assertEquals("New car: Blue car", Renderer.getText(172));
        assertTrue(Renderer.hasFlag(17, 1));
        Phone.press(Phone.FIRE);
        assertEquals("new best", 15, Phone.screen());
        assertEquals(time, Renderer.getHighScore(0, 0));
        Phone.press(Phone.FIRE);
        assertEquals(14, Phone.screen());
        assertEquals("Every race has a medal!", Renderer.getText(172));
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.screen());
        assertEquals("Next race", Renderer.getText(Renderer.getItemTextId(5, Phone.selection())));
        Phone.press(Phone.FIRE);
        assertEquals("next level's info", 8, Phone.screen());
        // Level 1 shows a gold because the loop above set its medal flag.
        assertTrue(Renderer.getText(20), Renderer.getText(20).startsWith("Best: Gold ")); // level 1's medal
        Phone.press(Phone.SOFT_LEFT); // back to the results
        assertEquals(5, Phone.screen());
        // From Next race, one step up selects Try again.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE); // Try again
        assertEquals("retry: two cars owned, so the car choice", 6, Phone.screen());
    }

    @Test
    public void f_carChoiceNamesCarsTurnsThePreviewAndStarts() throws Exception {
        assertEquals("Red car", Renderer.getText(Renderer.getItemTextId(6, 0)));
        assertEquals("Blue car", Renderer.getText(Renderer.getItemTextId(6, 1)));
        assertEquals("Locked", Renderer.getText(Renderer.getItemTextId(6, 2)));
        Renderer preview = (Renderer) Phone.get("GameCore", "previewUnit");
        int heading = (Integer) Phone.field(preview, "dirX");
        // The preview car turns by itself: its heading changes within two seconds without any key.
        Phone.waitFor(() -> (Integer) Phone.field(preview, "dirX") != heading, 2000);
        // From item 0, the first DOWN reaches the blue car at 1 and the second passes over the
        // locked items up to 5.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals("locked cars are skipped", 5, Phone.selection());
        Phone.press(Phone.UP);
        assertEquals(1, Phone.selection());
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.getInt("Renderer", "state") == 2, 3000);
        assertEquals(0, Phone.getInt("GameCore", "currentLevel"));
        // Type 1 is the blue car chosen above.
        assertEquals(1, GameCore.playerUnit.getType());
    }

    @Test
    public void g_aTrackWithoutPropsOrFinishMarkersStillStartsAndAimsAtCheckpoints() {
        // Goes on in the race test f started.
        Phone.waitFor(() -> !(Boolean) Phone.get("GameCore", "countingDown"), 5000);
        // The entry written is slot 9 of the ten-short row that getValue(290, 0, 0) picks in table
        // 287; the tables are edited before the next race so that it loads them changed.
        Renderer.getShorts(287)[Renderer.getValue(290, 0, 0) * 10 + 9] = -1; // no props table
        short[] objects = Renderer.getShorts(60);
        objects[0] = objects[3] = 0; // the finish-line markers (kinds 7 and 6) become kind 0
        Phone.press(Phone.SOFT_RIGHT); // pause
        // Four steps down in the pause menu reach Main menu.
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE); // Main menu
        Phone.press(Phone.FIRE); // Play
        Phone.press(Phone.FIRE); // the lap race
        Phone.press(Phone.FIRE); // Start
        // Two cars are owned now, so the car choice comes after Start.
        Phone.press(Phone.FIRE); // the car
        Phone.waitFor(() -> Phone.state() == 2 && !(Boolean) Phone.get("GameCore", "countingDown"), 5000);
        Renderer player = GameCore.playerUnit;
        // Each checkpoint is stepped on in turn, and each step waits until the checkpoint index
        // changes.
        for (int[] point : CHECKPOINTS) {
            int checkpoint = player.getCheckpoint();
            player.moveTo(point[0] << 10, point[1] << 10);
            Phone.waitFor(() -> player.getCheckpoint() != checkpoint, 2000);
        }
        Phone.waitFor(() -> GameCore.pastLastCheckpoint[0], 2000);
        assertFalse("no finish line to aim at", (Boolean) Phone.get("GameCore", "aimingAtFinishLine"));
        // Five more frames with no finish marker to aim at still leave the engine in race state 2.
        Phone.frames(5);
        assertEquals(2, Phone.state());
    }

    @Test
    public void h_aimDirectionsKeepLongVectorsAndLeaveZeroOnes() {
        // The vector is 5000 << 10 long, so normalizing to length 1024 gives x 3/5 and y 4/5 of
        // 1024, 614.4 and 819.2, cut to 614 and 819.
        Vec3 v = new Vec3(3000 << 10, 4000 << 10, 0);
        v.normalize();
        assertEquals(614, v.x); // 3/5 of 1024
        assertEquals(819, v.y);
        // A zero vector stays zero instead of being divided by its zero length.
        v.set(0, 0, 0);
        v.normalize();
        assertEquals(0, v.x);
        v.set(3000 << 10, 0, 0);
        // 2048 is 2.0 in the 1024 scale, so x doubles from 3000 << 10 to 6000 << 10.
        v.scale(2048);
        assertEquals(6000 << 10, v.x);
        // Vector3 must give the same 614 as Vec3 for the same input.
        Vector3 w = new Vector3();
        w.set(3000 << 10, 4000 << 10, 0);
        w.normalize();
        assertEquals(614, w.x);
        w.set(0, 0, 0);
        // No assertion follows: the test passes if normalizing the zero vector returns without
        // throwing.
        w.normalize();
    }

    /** Puts the car on each checkpoint and on the finish line in turn until it has finished. */
    static void driveToTheFinish(Renderer player) {
        // Each pass moves the car to its next target and waits until checkpoints passed plus laps
        // has grown, so a target that counts nothing fails after two seconds instead of looping
        // forever.
        while (!player.isFinished()) {
            int passed = player.getCheckpointsPassed() + player.getLap();
            // While the index is below 4 and the last checkpoint of the lap is not yet passed, the
            // target is that checkpoint; otherwise it is 300, 1024, a point on the finish line.
            int[] point = player.getCheckpoint() < 4 && !GameCore.pastLastCheckpoint[0] ? CHECKPOINTS[player.getCheckpoint()] : new int[] {300, 1024};
            player.moveTo(point[0] << 10, point[1] << 10); // a checkpoint, or on the finish line
            Phone.waitFor(() -> player.getCheckpointsPassed() + player.getLap() > passed, 2000);
        }
    }

    /**
     * Unlike Phone.press, the key stays down for the given number of frames; the two frames after
     * the release let the engine see it before the caller reads the car.
     */
    private static void hold(int key, int frames) {
        Phone.call("Gfx", "keyPressed", key);
        Phone.frames(frames);
        Phone.call("Gfx", "keyReleased", key);
        Phone.frames(2);
    }

    /** Holds the key and returns the sign of the turn of the car's heading (cross product). */
    private static int turnWhileHolding(int key, Renderer car) {
        int x = (Integer) Phone.field(car, "dirX"), y = (Integer) Phone.field(car, "dirY");
        hold(key, 8);
        // The z part of old heading cross new heading: from straight down (0, 1024) to (100, 1019)
        // it is 0 * 1019 - 1024 * 100, negative.
        return Integer.signum(x * (Integer) Phone.field(car, "dirY") - y * (Integer) Phone.field(car, "dirX"));
    }
}
