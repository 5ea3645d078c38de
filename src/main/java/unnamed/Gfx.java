/*
 * Runs a MIDP game's frame loop and acts as its platform layer, with all state held in static
 * fields. The game thread in run calls tick over and over: tick latches keys, runs Renderer.tick,
 * repaints, and then sleeps so that each frame takes about 42 ms. The canvas callbacks feed
 * keyPressed, keyReleased and the pointer setters, and paint calls render, which draws
 * Renderer.paint and then the soft keys, an optional FPS readout and a timed message. Text, sprite
 * and animation drawing go through a shared stack of clip rectangles. 22.10 fixed-point math
 * helpers fill the rest, and showMainCanvas must run before anything that touches gameCanvas.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * run is meant as the body of the game thread, and every other member is static.
 */
public final class Gfx implements Runnable {

    public static final int MBOOSTER_MAX_INSTANCES = 0;
    /**
     * run checks this before each tick and destroys the MIDlet once it turns false.
     */
    public static volatile boolean running;
    private static int frameCount;
    /**
     * Game clock in ms. run seeds it with wall time, and afterwards only accumulateTime advances
     * it.
     */
    private static long millis;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Set once setScreenSize has changed the size, so later setInitialScreenSize calls no longer
     * take effect.
     */
    private static boolean screenSizeLocked;
    /**
     * Bits of keys released since the last latch, removed from keyState at the next latchKeys.
     */
    private static int releasedKeys;
    /**
     * Bits of keys currently held. keyPressed and tapKeys set bits here, and the consume methods
     * clear them.
     */
    private static int keyState;
    private static int frameKeys;
    private static Canvas gameCanvas;
    private static Graphics graphics;
    /**
     * Font.getFont(face, style, size): 64 is FACE_PROPORTIONAL, 1 is STYLE_BOLD and 0 is
     * STYLE_PLAIN, while 16, 0 and 8 are SIZE_LARGE, SIZE_MEDIUM and SIZE_SMALL.
     */
    public static final Font LARGE_FONT = Font.getFont(64, 1, 16);
    public static final Font MEDIUM_FONT = Font.getFont(64, 1, 0);
    public static final Font SMALL_FONT = Font.getFont(64, 0, 8);
    /**
     * Bits 0x20000 and 0x40000 come from the two soft keys, and addCommand can OR in more.
     * consumeCommands reads the whole set and clears it.
     */
    private static int commandFlags;
    /**
     * frameCount at the last accepted primary soft key press, so that key fires at most once per
     * painted frame.
     */
    public static int lastSoftKeyFrame = 0;
    /**
     * Command rows: bytes 0-1 hold a short text id and byte 2 holds the soft key icon or a
     * negative marker.
     */
    public static byte[][] commands;
    /**
     * Index into commands shown on that side of the screen, where -1 leaves the side empty.
     */
    private static int leftCommand = -1;
    private static int rightCommand = -1;
    private static Font softKeyFont = Gfx.SMALL_FONT;
    public static boolean softKeysHidden;
    public static boolean softKeysSwapped;
    // Key codes keyPressed ignores; none by default
    public static int[] ignoredKeys;
    /**
     * Each entry holds left, top, right and bottom. Eight nested pushes fit, and a ninth indexes
     * past the array.
     */
    private static final int[][] clipStack = new int[8][4];
    private static int clipStackTop = -1;
    /**
     * Time from the end of the last sleep to the start of this one, so the logic and repaint cost
     * of the frame.
     */
    public static long frameDelta;
    private static long lastFpsTime;
    private static long lastDrawTime;
    /**
     * Counts down frames, and the FPS text is recomputed every 16th painted frame.
     */
    private static int fpsCounter = 16;
    private static String fpsText;
    private static StringBuffer stringBuffer;
    private static String message;
    private static int messageTimer;
    // Key masks of the sequence (#, 2, 0, 0) after which the next key toggles a cheat
    private static final int[] cheatSequence = {65536, 128, 32, 32};
    private static int cheatIndex;
    private static long frameStartTime;
    private static long lastFrameTime;
    private static long sleepTime;
    /**
     * Set by update and cleared by render, so logic never runs twice without a paint between them.
     */
    private static boolean frameUpdated;
    public static volatile boolean active;
    /**
     * 1 means press, 2 release, 3 drag and 0 nothing pending.
     */
    private static int pointerEvent;
    private static int pointerX;
    private static int pointerY;
    private static Random random;
    public static final int[] scratchBuffer1;
    public static final int[] scratchBuffer2;

    static {
        scratchBuffer1 = new int[16];
        scratchBuffer2 = new int[16];
    }

    /**
     * setInitialScreenSize is called before the lock is set, so the new size still gets stored.
     */
    public static final void setScreenSize(int width, int height) {
        if (width != screenWidth || height != screenHeight) {
            setInitialScreenSize(width, height);
            screenSizeLocked = true;
        }
    }

    public static final void setInitialScreenSize(int width, int height) {
        if (!screenSizeLocked) {
            screenWidth = width;
            screenHeight = height;
        }
    }

    public static final void showMainCanvas(MIDlet midlet) {
        gameCanvas = new GameCanvas();
        Display.getDisplay(midlet).setCurrent(gameCanvas);
    }

    /**
     * Resolves the animation table in place, then initializes BitmapFont.
     */
    public static final void init() {
        initAnimations();
        BitmapFont.init();
    }

    // Snapshots the key state for this frame and clears keys released since the last one
    private static final void latchKeys() {
        // Copying before clearing released bits lets a key pressed and released between two ticks
        // show as held for exactly one tick.
        frameKeys = keyState;
        keyState &= ~releasedKeys;
        releasedKeys = 0;
    }

    public static final void resetInput() {
        commandFlags = 0;
        releasedKeys = 0;
        keyState = 0;
        frameKeys = 0;
    }

    public static final int consumeCommands() {
        int flags = commandFlags;
        commandFlags = 0;
        return flags;
    }

    public static final void addCommand(int flags) {
        commandFlags |= flags;
    }

    public static final int getContentHeight() {
        // Leaves room for the soft key row: one line of the soft key font plus 2 pixels.
        return screenHeight - (2 + getFontHeight(softKeyFont));
    }

    public static final void paint(Graphics g) {
        graphics = g;
        synchronized (g) {
            render();
        }
    }

    private static void render() {
        // Resetting the stack each frame keeps an unbalanced push from an earlier frame from
        // carrying over.
        clipStackTop = -1;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Undoes any translation left over from earlier drawing, so Renderer.paint starts at the
        // screen origin.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        try {
            // Any exception from game drawing is swallowed, so the soft keys, counters and frame
            // bookkeeping below still run.
            Renderer.paint(graphics);
        } catch (Throwable t) {}
        if (!softKeysHidden) {
            drawSoftKeys();
        }
        long time = System.currentTimeMillis();
        // Cheat bit 5 turns on the FPS readout.
        if (isCheatEnabled(5)) {
            if (--fpsCounter == 0) {
                fpsCounter = 16;
                // The time covers 16 frames, so >>4 gives ms per frame. For 672 ms, frameTime is
                // 42, fpsFixed is 24380+51=24431, whole is 23 and tenths is 10*879>>10=8, which
                // gives "23.8". The +51 (about 0.05 in 1/1024 units) rounds to the nearest tenth.
                int elapsed = (int) (time - lastFpsTime);
                lastFpsTime = time;
                int frameTime;
                if ((frameTime = elapsed >> 4) > 0) {
                    // frames per second in 22.10 fixed point, rounded
                    int fpsFixed;
                    int whole = (fpsFixed = 1024000 / frameTime + 51) >> 10;
                    int tenths = 10 * (fpsFixed - (whole << 10)) >> 10;
                    if (stringBuffer == null) {
                        stringBuffer = new StringBuffer();
                    }
                    stringBuffer.setLength(0);
                    stringBuffer.append(whole);
                    stringBuffer.append('.');
                    stringBuffer.append(tenths);
                    fpsText = stringBuffer.toString();
                }
            }
            if (fpsText != null) {
                // setColor keeps only the low 24 bits, so -16777216 (0xFF000000) draws black and
                // -1 draws white.
                graphics.setColor(-16777216);
                graphics.fillRect(0, 38, getStringWidth(fpsText, SMALL_FONT) + 4, getFontHeight(SMALL_FONT) + 6);
                graphics.setColor(-1);
                graphics.setFont(SMALL_FONT);
                graphics.drawString(fpsText, 2, 40, 20);
            }
        }
        accumulateTime(time);
        if (messageTimer > 0) {
            graphics.setColor(-16777216);
            // Anchor 17 is TOP|HCENTER, centring the message on a black strip across mid-screen.
            graphics.fillRect(0, (screenHeight >> 1) - 2, screenWidth, SMALL_FONT.getHeight() + 4);
            graphics.setColor(-1);
            graphics.setFont(SMALL_FONT);
            graphics.drawString(message, screenWidth >> 1, screenHeight >> 1, 17);
            // A message set by showMessage stays for 30 painted frames.
            messageTimer--;
        }
        frameCount++;
        // Lets the next update run its logic.
        frameUpdated = false;
    }

    // Adds the elapsed time to the running clock while the canvas is visible, ignoring long gaps
    private static final void accumulateTime(long time) {
        // The clock stands still while the canvas is hidden.
        if (gameCanvas.isShown()) {
            long elapsed;
            // Gaps of 672 ms or more, such as after a pause, are dropped so the game clock does
            // not jump. lastDrawTime is still moved on, and abs keeps a backward wall clock from
            // subtracting.
            if ((elapsed = Math.abs(time - lastDrawTime)) < 672L) {
                millis += elapsed;
            }
            lastDrawTime = time;
        }
    }

    private static void drawSoftKeys() {
        if (leftCommand != -1) {
            // A negative icon byte means a text label, whose string id is the short stored at offset
            // 0 of the command. Otherwise the byte is a sprite id. Anchor 36 is BOTTOM|LEFT and 40
            // is BOTTOM|RIGHT.
            byte icon = commands[leftCommand][2];
            int y = screenHeight - 1;
            if (icon < 0) {
                String s = Renderer.getText(Renderer.readShort(commands[leftCommand], 0));
                drawText(graphics, softKeyFont, -1, s, 3, y, 36);
                Renderer.registerHotspot(3, y, 3 + getStringWidth(s, softKeyFont), y + getFontHeight(softKeyFont), 16777216, 1, 36);
            } else {
                drawSprite(icon, 3, y, true, 36);
                Renderer.registerHotspot(3, y, 3 + Renderer.getWidth(icon), y + Renderer.getHeight(icon), 16777216, 1, 36);
            }
        }
        if (rightCommand != -1) {
            byte icon = commands[rightCommand][2];
            int x = screenWidth - 3;
            int y = screenHeight - 1;
            if (icon < 0) {
                String s = Renderer.getText(Renderer.readShort(commands[rightCommand], 0));
                drawText(graphics, softKeyFont, -1, s, x, y, 40);
                Renderer.registerHotspot(x, y, x + getStringWidth(s, softKeyFont), y + getFontHeight(softKeyFont), 16777216, 3, 40);
                // Returns so the sprite path below runs only for a non-negative icon.
                return;
            }
            drawSprite(icon, x, y, true, 40);
            Renderer.registerHotspot(x, y, x + Renderer.getWidth(icon), y + Renderer.getHeight(icon), 16777216, 3, 40);
        }
    }

    public static final boolean isCheatEnabled(int cheat) {
        if ((cheatFlags & 1 << cheat) != 0) {
            return true;
        }
        return false;
    }

    private static int cheatFlags;

    private static void showMessage(String text) {
        // A new message while one is still showing is dropped rather than queued.
        if (messageTimer <= 0) {
            message = text;
            messageTimer = 30;
            // Paints at once so the message appears even if the loop is busy, and yields to let
            // other threads run.
            repaintNow();
            Thread.yield();
        }
    }

    public static final long getMillis() {
        return millis;
    }

    private static void tick() {
        // The repaint follows only if update ran logic this round.
        update();
        if (frameUpdated) {
            repaintNow();
        }
        frameStartTime = System.currentTimeMillis();
        frameDelta = Math.abs(frameStartTime - lastFrameTime);
        if (Renderer.getState() == 2) {}
        // Aims at 42 ms per frame with at least 2 ms of sleep: 30 ms of work gives a 12 ms sleep,
        // and 50 ms gives 2 ms.
        sleepTime = Math.max(2L, 42L - frameDelta);
        sleep(sleepTime);
        // Taken after the sleep, so the next frameDelta excludes sleep time.
        lastFrameTime = System.currentTimeMillis();
    }

    private static void update() {
        // The last update has not been painted yet, so logic is skipped until render clears the
        // flag.
        if (frameUpdated) {
            return;
        }
        try {
            latchKeys();
            Renderer.tick();
        } catch (Throwable t) {}
        frameUpdated = true;
    }

    public static final void repaintNow() {
        // serviceRepaints blocks until the pending paint has run.
        gameCanvas.repaint();
        gameCanvas.serviceRepaints();
    }

    public static final void updateTime() {
        accumulateTime(System.currentTimeMillis());
    }

    private static void sleep(long time) {
        try {
            Thread.sleep(time);
            return;
        } catch (InterruptedException ie) {
            return;
        }
    }

    public static final void tapKeys(int mask) {
        // Sets both bits, so the next latch reports the keys once and then drops them as if
        // released.
        keyState |= mask;
        releasedKeys |= mask;
    }

    public static final void keyPressed(int keyCode) {
        if (ignoredKeys != null) {
            for (int index = 0; index < ignoredKeys.length; index++) {
                if (keyCode == ignoredKeys[index]) {
                    return;
                }
            }
        }
        int mask = 0;
        // -6 and -7 are handled further down as the two soft keys, so they get no game mask.
        if (keyCode != -6 && keyCode != 0 && keyCode != -7 && keyCode != 0) {
            mask = keyMask(keyCode);
        }
        if (Renderer.getState() != 0) {
            // With the full sequence entered, this key picks the first of the 10 cheats whose
            // table 57 column 0, low 16 bits, equals its mask. For example, # 2 0 0 followed by
            // key 5 (mask 1024) toggles the cheat coded 1024.
            if (cheatIndex == cheatSequence.length) {
                for (int cheat = 0; cheat < 10; cheat++) {
                    if (mask == (Renderer.getValue(57, cheat, 0) & 0xffff)) {
                        toggleCheat(cheat);
                        break;
                    }
                }
                cheatIndex = 0;
            }
            // After a completed sequence the index is reset first, so the selecting key can also
            // start a new sequence.
            if (cheatSequence[cheatIndex] == mask) {
                cheatIndex++;
            } else {
                cheatIndex = 0;
            }
        }
        // Game keys stop here, and the soft key codes fall through with mask 0.
        if (mask != 0) {
            keyState |= mask;
            return;
        }
        if (keyCode == -6 && !softKeysSwapped || keyCode == -7 && softKeysSwapped) {
            // The primary soft key is accepted at most once per painted frame, while the secondary
            // one is not limited.
            if (frameCount - lastSoftKeyFrame > 0) {
                commandFlags |= 0x20000;
                lastSoftKeyFrame = frameCount;
                return;
            }
        } else if (keyCode == -6 && softKeysSwapped || keyCode == -7 && !softKeysSwapped) {
            commandFlags |= 0x40000;
        }
    }

    public static final void toggleCheat(int cheat) {
        // Remains -1 when a one-shot action runs, so no message is shown then.
        int messageId = -1;
        int bit = 1 << cheat;
        // Turning off clears the bit and picks text 59.
        if ((cheatFlags & bit) != 0) {
            cheatFlags &= ~bit;
            messageId = 59;
        } else {
            int action;
            // A non-zero column 2 is a one-shot action: it runs, and the cheat bit stays clear.
            if ((action = Renderer.getValue(57, cheat, 2)) != 0) {
                Renderer.execute(action, cheat);
            } else {
                int enableAction;
                // Otherwise the optional column 3 action runs, the bit is set, and text 58 is
                // picked.
                if ((enableAction = Renderer.getValue(57, cheat, 3)) != 0) {
                    Renderer.execute(enableAction, cheat);
                }
                cheatFlags |= bit;
                messageId = 58;
            }
        }
        int nameId;
        // A name id of -1 suppresses both the message and the refreshScreen callback.
        if ((nameId = Renderer.getValue(57, cheat, 1)) != -1 && messageId != -1) {
            // The message is the cheat's name text, a space, and then text 58 or 59.
            showMessage(new StringBuffer().append(Renderer.getText(nameId)).append(" ").append(Renderer.getText(messageId)).toString());
            Renderer.refreshScreen();
        }
    }

    public static final void keyReleased(int keyCode) {
        // The bit is only marked here, and keyState loses it at the next latchKeys.
        releasedKeys |= keyMask(keyCode);
    }

    private static boolean isKeyDown(int mask) {
        if ((frameKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isUpPressed() {
        // Up matches game action UP (mask 1) or digit 2 (128). The other directions pair the same
        // way: right with 6, down with 8, left with 4, and fire with 5.
        if ((0x81 & frameKeys) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isRightPressed() {
        if ((0x802 & frameKeys) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isDownPressed() {
        if ((0x2004 & frameKeys) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isLeftPressed() {
        if ((0x208 & frameKeys) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isFirePressed() {
        if ((0x410 & frameKeys) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Tests this tick's frameKeys but clears keyState, so a held key is reported once and stays
     * off until pressed again.
     */
    public static final boolean consumeKey(int mask) {
        if (isKeyDown(mask)) {
            keyState &= ~mask;
            return true;
        }
        return false;
    }

    public static final boolean consumeUp() {
        if (isUpPressed()) {
            keyState &= ~0x81;
            return true;
        }
        return false;
    }

    public static final boolean consumeDown() {
        if (isDownPressed()) {
            keyState &= ~0x2004;
            return true;
        }
        return false;
    }

    public static final boolean consumeLeft() {
        if (isLeftPressed()) {
            keyState &= ~0x208;
            return true;
        }
        return false;
    }

    public static final boolean consumeRight() {
        if (isRightPressed()) {
            keyState &= ~0x802;
            return true;
        }
        return false;
    }

    public static final boolean consumeFire() {
        if (isFirePressed()) {
            keyState &= ~0x410;
            return true;
        }
        return false;
    }

    private static final int numericKeyMask(int keyCode) {
        // '#' maps to 65536, '*' to 32768, and '0' to '9' to 32 up to 16384, each digit doubling
        // the previous one.
        switch (keyCode) {
            case 35:
                return 65536;
            case 42:
                return 32768;
            case 48:
                return 32;
            case 49:
                return 64;
            case 50:
                return 128;
            case 51:
                return 256;
            case 52:
                return 512;
            case 53:
                return 1024;
            case 54:
                return 2048;
            case 55:
                return 4096;
            case 56:
                return 8192;
            case 57:
                return 16384;
            default:
                return 0;
        }
    }

    private static final int gameActionMask(int keyCode) {
        int action = 0;
        try {
            // getGameAction may throw on codes it does not know, and those map to 0.
            action = gameCanvas.getGameAction(keyCode);
        } catch (Exception ex) {}
        // Canvas UP, LEFT, RIGHT, DOWN and FIRE (1, 2, 5, 6, 8) map to 1, 8, 2, 4 and 16.
        switch (action) {
            case 1:
                return 1;
            case 2:
                return 8;
            case 5:
                return 2;
            case 6:
                return 4;
            case 8:
                return 16;
            default:
                return 0;
        }
    }

    private static final int keyMask(int keyCode) {
        int mask;
        // Digits are tried first, so a digit key reports its digit bit even if the device also
        // gives it a game action.
        if ((mask = numericKeyMask(keyCode)) != 0) {
            return mask;
        }
        if (keyCode != -6 && keyCode != -7) {
            return gameActionMask(keyCode);
        }
        return 0;
    }

    public static final void pause() {
        try {
            Renderer.pause();
        } catch (Exception ex) {}
        // Cleared even if Renderer.pause throws.
        active = false;
    }

    public static final void resume() {
        if (!active) {
            active = true;
        }
    }

    public final void run() {
        running = true;
        // All three clocks start from the same instant, so the first frameDelta and the first
        // accumulateTime gap are near zero.
        long time = System.currentTimeMillis();
        lastFrameTime = time;
        lastDrawTime = time;
        millis = time;
        while (running) {
            tick();
        }
        if (!running) {
            // Ends the MIDlet once the loop stops.
            GameMidlet.instance.notifyDestroyed();
        }
    }

    public static final int getFontHeight(Font font) {
        return BitmapFont.lineHeight(font);
    }

    public static final int getSubstringWidth(String s, int start, int length, Font font) {
        return BitmapFont.rangeWidth(font, s, start, length);
    }

    public static final int getCharWidth(char c, Font font) {
        return BitmapFont.charAdvance(font, c);
    }

    public static final int getStringWidth(String s, Font font) {
        return BitmapFont.stringWidth(font, s);
    }

    public static final int getTextWidth(int textId, Font font) {
        return getStringWidth(Renderer.getText(textId), font);
    }

    // Scales each RGB channel by factor/256 and returns an opaque color
    public static final int scaleColor(int color, int factor) {
        // For example, 0x804020 with factor 128 gives 0xFF402010. A factor above 256 brightens,
        // and each channel is clamped at 255.
        return 0xff000000 | clamp(((color & 0xff0000) >> 16) * factor >> 8, 0, 255) << 16
                | clamp(((color & 0xff00) >> 8) * factor >> 8, 0, 255) << 8 | clamp((color & 0xff) * factor >> 8, 0, 255);
    }

    public static final void setCommands(int left, int right) {
        boolean swapped;
        // With swapped soft keys, the left command is shown on the right and the right one on the
        // left.
        leftCommand = (swapped = softKeysSwapped) ? right : left;
        rightCommand = swapped ? left : right;
    }

    public static final void drawSprite(int id, int x, int y) {
        drawSprite(id, x, y, 20);
    }

    public static final void drawSprite(int id, int x, int y, int anchor) {
        drawSprite(graphics, id, x, y, true, anchor);
    }

    private static void drawSprite(int id, int x, int y, boolean processAlpha, int anchor) {
        drawSprite(graphics, id, x, y, processAlpha, anchor);
    }

    public static final void drawSprite(Graphics g, int id, int x, int y, boolean processAlpha, int anchor) {
        int type;
        // Type 1 is drawn as an Image and type 4 as raw int pixels through Renderer.drawRgb. Type
        // 5 and any other type draw nothing.
        if ((type = Renderer.getResourceType(id)) == 1) {
            g.drawImage(Renderer.getImageResource(id), x, y, anchor);
            return;
        }
        if (type == 4) {
            int width = Renderer.getWidth(id);
            Renderer.drawRgb(g, Renderer.getInts(id), x, y, width, Renderer.getHeight(id), width, processAlpha, anchor);
            return;
        }
        if (type == 5) {
            return;
        }
    }

    public static final void drawText(String s, int x, int y, int anchor) {
        // Uses white small text.
        drawText(graphics, SMALL_FONT, 16777215, s, x, y, anchor);
    }

    public static final void drawText(Graphics g, Font font, int color, String s, int x, int y, int anchor) {
        BitmapFont.drawString(g, font, color, s, x, y, anchor);
    }

    public static final void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int count, int color) {
        ScanlineFill.fillPolygon(graphics, xs, xOffset, ys, yOffset, count, color);
    }

    public static final void drawAnimationFrame(int animation, int x, int y, int frame) {
        drawAnimationFrame(graphics, animation, x, y, frame);
    }

    // Animation table 155: 34 entries of 6 shorts each
    // (image id, frame count, anchor x, anchor y, frame height, flag)
    private static void initAnimations() {
        short[] table = Renderer.getShorts(155);
        for (int index = 0; index < 34; index++) {
            int offset = index * 6;
            short flag = table[offset + 5];
            short imageId = table[offset + 0];
            // Only entries with flag 0 and a non-negative image id are resolved here.
            if (flag == 0 && imageId >= 0) {
                initAnimation(table, offset, imageId);
            }
        }
    }

    /**
     * Frames are stacked vertically in one image. Anchor codes -2 (centre), -3 (right edge) and -5
     * (bottom) become pixels, and columns 2-4 are overwritten in place. For a 32x96 image with 3
     * frames and anchors -2,-5, the result is frame height 32, x 16, y 32. A frame count of 0
     * throws ArithmeticException.
     */
    public static final void initAnimation(short[] table, int offset, int imageId) {
        short anchorX = table[offset + 2];
        short anchorY = table[offset + 3];
        short frameCount = table[offset + 1];
        int width = Renderer.getWidth(imageId);
        int height = Renderer.getHeight(imageId);
        if (width > 0 && height > 0) {
            int frameHeight = height / frameCount;
            int frameX = 0;
            int frameY = 0;
            int resolvedX;
            if (anchorX == -2) {
                resolvedX = width >> 1;
            } else if (anchorX == -3) {
                resolvedX = width;
            } else {
                resolvedX = anchorX;
            }
            int resolvedY;
            if (anchorY == -2) {
                resolvedY = frameHeight >> 1;
            } else if (anchorY == -5) {
                resolvedY = frameHeight;
            } else {
                resolvedY = anchorY;
            }
            table[offset + 4] = (short) frameHeight;
            table[offset + 2] = (short) resolvedX;
            table[offset + 3] = (short) resolvedY;
        }
    }

    /**
     * Clips to one frame's rectangle, then draws the whole strip shifted up by frame*frameHeight.
     * For frame 2 with height 32, the strip's top sits at top-64. Both branches push and pop the
     * one shared clipStack.
     */
    public static final void drawAnimationFrame(Graphics g, int animation, int x, int y, int frame) {
        short[] table = Renderer.getShorts(155);
        int offset = animation * 6;
        short imageId = table[offset + 0];
        short anchorX = table[offset + 2];
        short anchorY = table[offset + 3];
        short frameHeight = table[offset + 4];
        int width = Renderer.getWidth(imageId);
        int left = x - anchorX;
        int top = y - anchorY;
        if (g != graphics) {
            pushClip(g);
            if (clipRect(g, left, top, width, frameHeight)) {
                drawSprite(g, imageId, left, top - frame * frameHeight, true, 20);
            }
            popClip(g);
            return;
        }
        pushClip();
        if (clipRect(left, top, width, frameHeight)) {
            drawSprite(imageId, left, top - frame * frameHeight, 20);
        }
        popClip();
    }

    public static final int getAnimationWidth(int animation) {
        return Renderer.getWidth(Renderer.getValue(155, animation, 0));
    }

    public static final int getAnimationFrameHeight(int animation) {
        return Renderer.getValue(155, animation, 4);
    }

    public static final int getAnimationFrameCount(int animation) {
        return Renderer.getValue(155, animation, 1);
    }

    // Index of the highest set bit
    public static final int highestBitIndex(int value) {
        // Smearing the bits down fills every bit below the highest one, so the count minus one is
        // its index. 40 becomes 63 and gives 5, 0 gives -1, and any negative value gives 31.
        value |= value >> 1;
        value |= value >> 2;
        value |= value >> 4;
        value |= value >> 8;
        value |= value >> 16;
        return bitCount(value) - 1;
    }

    public static final int fixedDiv(int a, int b) {
        // Widens to long before shifting, so a 22.10 value keeps its bits. fixedDiv(1024, 2048) is
        // 512 (0.5), and b = 0 throws.
        return (int) (((long) a << 10) / b);
    }

    public static final int fixedSquare(int value) {
        return (int) ((long) value * value >> 10);
    }

    /**
     * Builds the integer square root two bits at a time, then adds one when value - root² exceeds
     * root, which rounds to nearest. The <<5 scales it for 22.10 input, since sqrt(x*1024) =
     * 32*sqrt(x). For example, 4096 (4.0) gives 64<<5 = 2048 (2.0).
     */
    private static final int isqrt(int value) {
        int root = 0;
        int remainder = value;
        int bit = 1073741824;
        do {
            int trial = root + bit;
            root >>= 1;
            if (trial <= remainder) {
                remainder -= trial;
                root += bit;
            }
        } while ((bit >>= 2) != 0);
        if (root < remainder) {
            root++;
        }
        return root << 5;
    }

    public static final int fixedSqrt(int value) {
        return isqrt(value);
    }

    public static final int randomInt(int min, int max) {
        if (random == null) {
            random = new Random();
        }
        if (max == min) {
            return min;
        }
        int next;
        // When max > min, the result falls in min..max-1. When max equals min, min comes back
        // without drawing a number.
        return min + ((next = random.nextInt()) < 0 ? -next : next) % (max - min);
    }

    public static final int fixedLength(int x, int y) {
        long wideX = x;
        long wideY = y;
        // For (3.0, 4.0), 3072 and 4096 square to 26214400, and >>10 gives 25600. Its root is 160,
        // and <<5 gives 5120 (5.0).
        return fixedSqrt((int) (wideX * wideX + wideY * wideY >> 10));
    }

    // Squared length in 22.10, without the root
    public static int lengthSquared(int a, int b) { return (int)(((long)a*a + (long)b*b) >> 10); }

    // Approximate distance without a square root
    public static final int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int min;
        int max;
        if (dx < dy) {
            min = dx;
            max = dy;
        } else {
            min = dy;
            max = dx;
        }
        // Computes (246*max + 102*min) >> 8, about 0.961*max + 0.398*min. For (3, 4) that is
        // (984+306)>>8 = 5.
        return (max << 8) + (max << 3) - (max << 4) - (max << 1) + (min << 7) - (min << 5) + (min << 3) - (min << 1) >> 8;
    }

    public static final int bitCount(int value) {
        // Counts bits in parallel in 2-, 4- and 8-bit fields, then folds the bytes together. The
        // low 6 bits hold 0 to 32.
        value -= value >>> 1 & 0x55555555;
        value = (value >>> 2 & 0x33333333) + (value & 0x33333333);
        value = (value >>> 4) + value & 0xf0f0f0f;
        value += value >>> 8;
        value += value >>> 16;
        return value & 0x3f;
    }

    public static final int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * For time in ms, 125430 gives 2 minutes, 5 seconds and 43 centiseconds from these three
     * methods.
     */
    public static final int getMinutes(int time) {
        return time / 60000;
    }

    public static final int getSeconds(int time) {
        return time % 60000 / 1000;
    }

    public static final int getCentiseconds(int time) {
        return time % 1000 / 10;
    }

    public static final Graphics getGraphics() {
        return graphics;
    }

    public static final int getFrameCount() {
        return frameCount;
    }

    public static final int getWidth() {
        return screenWidth;
    }

    public static final int getHeight() {
        return screenHeight;
    }

    public static final boolean areSoftKeysSwapped() {
        return softKeysSwapped;
    }

    private static void pushClip() {
        pushClip(graphics);
    }

    public static final void pushClip(Graphics g) {
        int[] clip = clipStack[++clipStackTop];
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        clip[0] = clipX;
        // Stores right and bottom as exclusive edges, not width and height.
        clip[2] = clipX + g.getClipWidth();
        clip[1] = clipY;
        clip[3] = clipY + g.getClipHeight();
    }

    public static final boolean clipRect(int x, int y, int width, int height) {
        return clipRect(graphics, x, y, width, height);
    }

    // Intersects the rectangle with the clip on top of the stack; false if nothing is left
    public static final boolean clipRect(Graphics g, int x, int y, int width, int height) {
        int[] clip;
        int left = (clip = clipStack[clipStackTop])[0];
        int top = clip[1];
        int right = clip[2];
        int bottom = clip[3];
        int rectRight = x + width;
        int rectBottom = y + height;
        if (left < x) {
            left = x;
        }
        if (top < y) {
            top = y;
        }
        if (right > rectRight) {
            right = rectRight;
        }
        if (bottom > rectBottom) {
            bottom = rectBottom;
        }
        // The stack entry is left unchanged, so later clipRect calls intersect with the pushed
        // clip, not with each other. On false, g keeps its clip.
        if (right > left && bottom > top) {
            g.setClip(left, top, right - left, bottom - top);
            return true;
        }
        return false;
    }

    public static final boolean clipRect(Graphics g, int[] rect) {
        // The array holds edges, in the same layout as clipStack entries.
        int left = rect[0];
        int top = rect[1];
        return clipRect(g, left, top, rect[2] - left, rect[3] - top);
    }

    public static final void popClip() {
        popClip(graphics);
    }

    public static final void popClip(Graphics g) {
        // Restores the clip saved by the matching push and drops it from the stack.
        restoreClip(g, clipStack[clipStackTop--]);
    }

    private static void restoreClip(Graphics g, int[] rect) {
        int left = rect[0];
        int top = rect[1];
        g.setClip(left, top, rect[2] - left, rect[3] - top);
    }

    // Selection sort of keys ascending, applying the same swaps to values
    public static final void sortByKey(int[] keys, int[] values) {
        // values must be at least as long as keys. Equal keys may change order, since the sort is
        // not stable.
        int length;
        int last = (length = keys.length) - 1;
        for (int index = 0; index < last; index++) {
            int minIndex = index;
            for (int other = index + 1; other < length; other++) {
                if (keys[other] < keys[minIndex]) {
                    minIndex = other;
                }
            }
            int key = keys[minIndex];
            keys[minIndex] = keys[index];
            keys[index] = key;
            int value = values[minIndex];
            values[minIndex] = values[index];
            values[index] = value;
        }
    }

    public static final void setPointerPress(int x, int y) {
        pointerEvent = 1;
        setPointerPos(x, y);
    }

    public static final void setPointerDrag(int x, int y) {
        pointerEvent = 3;
        setPointerPos(x, y);
    }

    public static final void setPointerRelease(int x, int y) {
        pointerEvent = 2;
        setPointerPos(x, y);
    }

    private static final void setPointerPos(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    public static final int getPointerEvent() {
        // A drag is cleared once read, while a press or release stays until the next pointer event
        // replaces it.
        int event;
        if ((event = pointerEvent) == 3) {
            pointerEvent = 0;
        }
        return event;
    }

    public static final int getPointerX() {
        return pointerX;
    }

    public static final int getPointerY() {
        return pointerY;
    }
}
