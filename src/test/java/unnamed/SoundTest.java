package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Sound through TileLayer's players. The test sees TileLayer's current player and the id it keeps
 * for a sound effect (-1 for the music); without an audio device MicroEmulator's player starts
 * silently.
 */
public class SoundTest {

    private static boolean started;

    @Test
    public void soundOnPlaysMenuMusicRaceAndResultSounds() throws Exception {
        startUp(true);
        assertPlaying(-1); // the menu music
        toRace();
        Phone.waitFor(() -> current() != -1, 5000);
        assertPlaying(59); // the start of the race
        Phone.cheat('4'); // ends the race at once with gold
        Phone.waitFor(() -> Phone.getInt("Renderer", "screen") == 13, 5000);
        assertPlaying(39); // the medal
    }

    @Test
    public void soundOffStartsNoPlayer() throws Exception {
        startUp(false);
        assertNull(player());
        toRace();
        Phone.frames(10);
        assertNull(player());
        Phone.cheat('4');
        Phone.waitFor(() -> Phone.getInt("Renderer", "screen") == 13, 5000);
        assertNull(player());
    }

    private static void assertPlaying(int id) throws Exception {
        Player player = player();
        assertEquals(Player.STARTED, player.getState());
        assertEquals("audio/midi", player.getContentType());
        assertEquals(id, current());
    }

    private static Player player() throws Exception {
        return (Player) Phone.field(Phone.get("Renderer", "sound"), "player");
    }

    private static int current() throws Exception {
        return (Integer) Phone.field(Phone.get("Renderer", "sound"), "tilesPerRow");
    }

    /** A fresh start (the first, or a restart), then start-up as a player with Yes or No to sound. */
    private static void startUp(boolean sound) throws Exception {
        if (started) {
            Phone.restart();
        } else {
            Phone.start();
        }
        started = true;
        Phone.toMainMenu(sound);
        Phone.frames(3);
    }

    private static void toRace() {
        Phone.press(Phone.FIRE, 3); // Play, the first race, Start
        Phone.waitFor(() -> Phone.state() == 2 && !(Boolean) Phone.get("GameCore", "countingDown"), 15000);
    }
}
