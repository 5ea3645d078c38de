package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: runs the real MIDlet in MicroEmulator's headless mode in this JVM (record store in
 * memory, the system class loader) and drives it through the engine's key entry points.
 */
final class Phone {

    static final String MIDLET = "com.sellaza.games.FlatoutRacing2D.FlatoutRacing2D";
    // MicroEmulator's default device key codes.
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Phone() {}

    /** Starts the MIDlet with the jar's properties plus the given "key: value" lines. */
    static void start(String... properties) throws IOException {
        File jad = File.createTempFile("racing2d", ".jad");
        jad.deleteOnExit();
        try (Writer out = new FileWriter(jad)) {
            out.write("MIDlet-1: Racing 2D, , " + MIDLET + "\nMIDlet-Name: Racing 2D\nMIDlet-Version: 1.0\n"
                    + "MIDlet-Vendor: Racing 2D developers\n");
            for (String line : properties) {
                out.write(line + "\n");
            }
        }
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "--propertiesjad", jad.getPath(), MIDLET});
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Object current() {
        return Display.getDisplay(midlet()).getCurrent();
    }

    /** Presses and releases a key as the canvas hands it on, a few frames apart. */
    static void press(int keyCode) {
        Gfx.keyPressed(keyCode);
        frames(2);
        Gfx.keyReleased(keyCode);
        frames(2);
    }

    static void press(int keyCode, int times) {
        for (int n = 0; n < times; n++) {
            press(keyCode);
        }
    }

    /** Waits until the engine has painted n more frames. */
    static void frames(int n) {
        int target = Gfx.getFrameCount() + n;
        waitFor(() -> Gfx.getFrameCount() >= target, 10000);
    }

    /** Waits up to ms for the condition; fails the test when it never holds. */
    static void waitFor(Callable<Boolean> condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out after " + ms + " ms");
                }
                Thread.sleep(5);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A private static field of one of the game's classes. */
    static Object get(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Class<?> owner, String name) {
        return ((Number) get(owner, name)).intValue();
    }
}
