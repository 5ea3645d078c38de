package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test harness: runs the real MIDlet in MicroEmulator's headless mode in this JVM (record store in
 * memory, the system class loader) and drives it through the engine's key entry points.
 */
final class Phone {

    static final String MIDLET = "com.sellaza.games.FlatoutRacing2D.FlatoutRacing2D";
    // MicroEmulator's default device key codes.
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    // The loader of the running MIDlet's classes: the system one, then a fresh one per restart.
    private static ClassLoader app = Phone.class.getClassLoader();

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

    /**
     * Ends the MIDlet as the phone does (destroyApp), then starts it again from freshly loaded
     * classes, as a new run of the program would; the record store stays. After a restart, read
     * the game through get, getInt and call, which use the new classes.
     */
    static void restart() throws Exception {
        Thread engine = engineThread();
        MIDletBridge.getMIDletAccess(midlet()).destroyApp(true);
        // The engine loop ends and calls notifyDestroyed; MicroEmulator then shows its launcher.
        engine.join(5000);
        URL classes = Phone.class.getClassLoader().loadClass(MIDLET).getProtectionDomain().getCodeSource().getLocation();
        app = new URLClassLoader(new URL[] {classes}, Phone.class.getClassLoader()) {
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("unnamed.") && !name.startsWith("com.")) {
                    return super.loadClass(name, resolve);
                }
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : findClass(name);
            }
        };
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        start.setAccessible(true);
        start.invoke(instance.get(null), app.loadClass(MIDLET), null);
        waitFor(() -> midlet() != null && current() instanceof javax.microedition.lcdui.Canvas, 5000);
    }

    static MIDlet midlet() {
        return (MIDlet) get("GameMidlet", "instance");
    }

    static Object current() {
        return Display.getDisplay(midlet()).getCurrent();
    }

    /** Presses and releases a key as the canvas hands it on, a few frames apart. */
    static void press(int keyCode) {
        call("Gfx", "keyPressed", keyCode);
        frames(2);
        call("Gfx", "keyReleased", keyCode);
        frames(2);
    }

    static void press(int keyCode, int times) {
        for (int n = 0; n < times; n++) {
            press(keyCode);
        }
    }

    /** Waits until the engine has painted n more frames. */
    static void frames(int n) {
        int target = getInt("Gfx", "frameCount") + n;
        waitFor(() -> getInt("Gfx", "frameCount") >= target, 10000);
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

    /** A static field, private or not, of one of the running game's classes (simple name). */
    static Object get(String owner, String name) {
        try {
            Field field = app.loadClass("unnamed." + owner).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(String owner, String name) {
        return ((Number) get(owner, name)).intValue();
    }

    /** Calls a static method of one of the running game's classes; int and boolean arguments only. */
    static Object call(String owner, String name, Object... args) {
        try {
            for (Method method : app.loadClass("unnamed." + owner).getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                }
            }
            throw new AssertionError("no method " + owner + "." + name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The thread running the engine loop (Gfx.run). */
    static Thread engineThread() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals("unnamed.Gfx") && frame.getMethodName().equals("run")) {
                    return thread.getKey();
                }
            }
        }
        throw new AssertionError("no engine thread");
    }

    /** The engine state: 0 start-up, 1 menu, 2 race. */
    static int state() {
        return getInt("Renderer", "state");
    }

    /** The menu screen showing. */
    static int screen() {
        return getInt("Renderer", "screen");
    }

    /** The selected item of the menu screen. */
    static int selection() {
        return getInt("Renderer", "selection");
    }

    /** Waits for the menu state showing the given screen. */
    static void waitForScreen(int target) {
        waitFor(() -> state() == 1 && screen() == target, 5000);
    }

    /** Start-up as a player: the first language, Yes or No to sound, splashes skipped with 5. */
    static void toMainMenu(boolean sound) {
        waitFor(() -> {
            if (state() == 1 && screen() == 0) {
                return true;
            }
            if (state() == 1) {
                // Key -6 gives the right command, No, on the sound question (SOFTKEYSWAP 1).
                press(screen() == 27 && !sound ? SOFT_LEFT : FIRE);
            } else if (getInt("Renderer", "phase") >= 11) {
                press('5');
            } else {
                frames(1);
            }
            return false;
        }, 30000);
    }

    /** Types the cheat after the last message has gone, since a showing message is not replaced. */
    static void cheat(int key) {
        waitFor(() -> getInt("Gfx", "messageTimer") <= 0, 5000);
        for (int code : new int[] {'#', '2', '0', '0', key}) {
            press(code);
        }
    }

    /** Live effects of the given kind in the engine's effect slots. */
    static int countEffects(int kind) {
        int count = 0;
        for (int[] slot : (int[][]) get("GameCore", "effectSlots")) {
            if (slot[4] == kind && slot[3] > 0) {
                count++;
            }
        }
        return count;
    }

    /** An instance field, private or not, of the given object. */
    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
