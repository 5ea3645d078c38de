/*
 * Runs a MIDP game's frame loop and the display, key and math helpers around it. run calls
 * runFrame repeatedly until running is cleared. Each pass latches the keys, updates GameEngine,
 * forces a synchronous repaint through paint and paintFrame, then sleeps to pace the frame. Canvas
 * key events arrive through handleKey and releaseKey and build keyState, which latchKeys snapshots
 * once per frame for the is and consume queries; the same path drives a cheat sequence that
 * toggles option bits. Sprite drawing reads table 45 through a fixed clip stack that is emptied at
 * every paint. initDisplay must run before the loop, because canvas and ticker are used on every
 * frame.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GraphicsClips implements Runnable {

  public static final int MBOOSTER_MAX_INSTANCES = 0;

  /**
   * The loop in run continues while this is true; it is volatile so a clear from another thread
   * ends the loop after the current frame.
   */
  public volatile static boolean running = false;

  private static int bandCount;  // Number of frames painted
  /**
   * Milliseconds accumulated by trackPlayTime while the canvas is shown; reset to 0 when run
   * starts.
   */
  private static long playTime;

  public static int width;
  public static int height;

  /**
   * Set by the first setSize call that changes the size; from then on applySize leaves width and
   * height alone.
   */
  private static boolean sizeChanged = false;

  private static int releasedKeys;  // Keys released since the last latch
  private static int keyState;  // This is internal state of keys pressed (no SK)
  private static int lastKeyState;  // Key state latched for the current frame

  private static Canvas canvas;
  private static Graphics graphics;

  public static final Font dotFont = Font.getFont(
    Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM); // For dot(.)
  public static final Font titleFont = Font.getFont(
    Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM); // For title
  public static final Font textFont = Font.getFont(
    Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM); // For text
  
  /**
   * Holds bit 17 or bit 18 from the two soft key codes until takePendingFlags reads and clears
   * them.
   */
  private static int pendingKeys;

  /**
   * bandCount at the last accepted bit 17 event; both values start at 0, so that event is accepted
   * only after at least one frame has been painted.
   */
  public static int lastEventFrame = 0;

  public static byte[][] asStrings;

  /**
   * Row indexes into asStrings for the soft key labels; -1 leaves that label undrawn.
   */
  private static int leftSk = -1;
  private static int rightSk = -1;

  private static Font currentFont = textFont;

  public static boolean hideSoftKeys;
  public static boolean leftHanded;  // Soft keys swapped

  /**
   * Each entry holds corners x0, y0, x1, y1 rather than a width and height; at most 8 pushes can
   * be nested, and clipDepth -1 means empty.
   */
  private static final int[][] clipStack = new int[8][4];
  private static int clipDepth = -1;

  /**
   * Time from the end of the previous sleep to the end of this frame's repaint, so it measures
   * work and excludes the sleep.
   */
  public static long frameDuration;

  private static long lastFpsTime;
  private static long lastShownTime;

  /**
   * Counts down 16 painted frames between fps recalculations.
   */
  private static int fpsCounter = 0x10;

  private static String sFps;
  private static StringBuffer fpsBuffer;
  private static String msgText;
  /**
   * Frames left during which msgText is drawn; each paint decrements it.
   */
  private static int msgTimer;
  private static int mFlags;  // Flags for option items on and off
  // Key masks of the cheat sequence: #, 2, 0, 0
  private static final int[] CHEAT_CODE = {65536, 128, 32, 32};
  /**
   * Number of CHEAT_CODE entries matched in a row; at 4 the next key is looked up as an option
   * toggle.
   */
  private static int cheatIndex;
  private static long mLastFrameTime;
  private static long lastFrameTime;

  private static long sleepTime;
  private static FrameLimiter frameLimiter;
  private static FrameTicker ticker;

  public static volatile boolean started;

  private static Random mRandom;

  public static final int[] scratchA;
  public static final int[] scratchB;

  static {
    new StringBuffer().append(" ").append(String.valueOf('(')).append(String.valueOf(' '))
        .append(String.valueOf(')')).toString();
    new StringBuffer().append(" ").append(String.valueOf('(')).append(String.valueOf(' '))
        .append(String.valueOf(')')).toString();
    frameLimiter = new FrameLimiter(1);
    scratchA = new int[16];
    scratchB = new int[16];
  }

  // Change the size of the drawing area
  public static final void setSize(int w, int h) {
    // Because applySize does nothing once sizeChanged is true, only the first differing size
    // passed here changes width and height.
    if (w != width || h != height) {
      applySize(w, h);
      sizeChanged = true;
    }
  }

  // Ignored once the size has been set explicitly
  public static final void applySize(int w, int h) {
    if (!sizeChanged) {
      width = w;
      height = h;
    }
  }

  // Initialise the canvas and draw objects
  public static final void initDisplay(MIDlet midlet) {
    // canvas and ticker are dereferenced by repaintNow, trackPlayTime, runFrame and run, so this
    // must be called before the loop starts.
    canvas = new GameCanvas();
    Display.getDisplay(midlet).setCurrent(canvas);

    ticker = new FrameTicker();
  }

  public static final void refreshSprites() { resolveSprites(); }

  private static final void latchKeys() {
    // The snapshot is taken before released keys are cleared, so a key pressed and released
    // between two latches still reads as pressed for one frame.
    lastKeyState = keyState;
    keyState &= ~releasedKeys;
    releasedKeys = 0;
  }

  public static final void resetKeys() {
    pendingKeys = 0;
    releasedKeys = 0;
    keyState = 0;
    lastKeyState = 0;
  }

  public static final int takePendingFlags() {
    // Returns and clears the accumulated soft key bits, so each event is reported once.
    int result = pendingKeys;
    pendingKeys = 0;
    return result;
  }

  // Y coord of the top of the soft key labels
  public static final int getSoftKeyBaseline() {
    // Example: height 320 and a font height of 16 give 320 - 18 = 302.
    return height - (2 + getFontHeight(currentFont));
  }

  public static final void paint(Graphics g) {
    g.setColor(0xFFFFFFFF);
    g.setFont(dotFont);
    // Anchor 0x14 is Graphics.TOP | Graphics.LEFT; the dot is drawn before paintFrame, so anything
    // painted over that spot covers it.
    g.drawString(".", dotFont.stringWidth(".") + 0,
                 dotFont.stringWidth(".") + 70, 0x0014);

    graphics = g;
    synchronized (g) {
      paintFrame();
    }
  }

  // Paint all the graphic objects on canvas
  private static void paintFrame() {
    // The clip stack starts empty each frame, so pushes left unpopped by a previous frame do not
    // accumulate.
    clipDepth = -1;
    graphics.setClip(0, 0, width, height);
    // translate is cumulative in MIDP, so subtracting the current translation returns the origin
    // to 0, 0.
    graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());

    // Swallowing engine errors still lets the soft keys, overlays, frame count and frameDone run
    // for this frame.
    try {
      GameEngine.paint(graphics);
    } catch (Throwable error) {
      // Paint must not throw
    }

    if (!hideSoftKeys) drawSoftKeys();

    long l1 = System.currentTimeMillis();

    // Option 5 shows the frame rate
    if (isOptionOn(5)) {
      if (--fpsCounter == 0) {
        fpsCounter = 0x10;
        // dt spans 16 frames; the shift by 4 turns it into the average milliseconds per frame.
        int dt = (int) (l1 - lastFpsTime);
        lastFpsTime = l1;
        dt >>= 4;
        if (dt > 0) {
          // Example: an average of 30 ms gives 1024000 / 30 = 34133, plus 51 (about 0.05 × 1024)
          // gives 34184.
          int iFps = 1024000 / dt + 51; // fps * 1024, rounded to a tenth

          // fps in format 0.0
          int fps = iFps >> 10;
          // * binds tighter than >>, so this is (10 × remainder) >> 10; for 34184, fps is 33, the
          // remainder 392 gives 3, and the text is 33.3.
          int fra = 10 * (iFps - (fps << 10)) >> 10;

          if (fpsBuffer == null) fpsBuffer = new StringBuffer();
          fpsBuffer.setLength(0);
          fpsBuffer.append(fps);
          fpsBuffer.append('.');
          fpsBuffer.append(fra);
          sFps = fpsBuffer.toString();
        }
      }

      if (sFps != null) {
        graphics.setColor(0xFF000000);
        // The black box starts 2 px above and to the left of the text drawn at 2, 0x28, and is 4
        // and 6 px larger than the text.
        graphics.fillRect(0, 0x26, getStringWidth(sFps, textFont) + 4, getFontHeight(textFont) + 6);
        graphics.setColor(0xFFFFFFFF);
        graphics.setFont(textFont);
        graphics.drawString(sFps, 2, 0x28, 0x0014);
      }
    }

    trackPlayTime(l1);

    if (msgTimer>0) {
      graphics.setColor(0xFF000000);
      graphics.fillRect(0, (height >> 1) - 2, width, textFont.getHeight() + 4);
      graphics.setColor(0xFFFFFFFF);
      graphics.setFont(textFont);
      // Anchor 0x11 is TOP | HCENTER, centring the message horizontally on the screen.
      graphics.drawString(msgText, width >> 1, height >> 1, 0x0011);
      msgTimer--;
    }
    // bandCount rises once per paint; handleKey compares it with lastEventFrame to drop repeated
    // soft key events.
    bandCount++;

    frameLimiter.frameDone();
  }

  // Accumulate play time while the canvas is shown; gaps of 672 ms or more are not counted
  private static final void trackPlayTime(long l1) {
    // While the canvas is hidden lastShownTime is not updated, so the first gap after it returns
    // is measured from the last shown frame and is dropped if it reaches 672 ms.
    if (!canvas.isShown()) return;

    long checkinterval;
    // Example: a 40 ms gap is added and a 1000 ms gap is skipped; Math.abs keeps a clock step
    // backwards from giving a negative gap.
    if ((checkinterval = Math.abs(l1 - lastShownTime)) < 0x2a0L) playTime += checkinterval;

    lastShownTime = l1;
  }

  // Draw the soft key labels
  private static void drawSoftKeys() {
    if (leftSk != -1) {
      int color = 0xFFFFFFFF;
      int x = 0 + 0, y = (height - 1) + 0;

      // Value 0 of the asStrings row is a text id that TileImages turns into the label string.
      String tmpText = TileImages.getText(TileImages.readValue(asStrings[leftSk], 0));

      // Anchor 0x24 is BOTTOM | LEFT, placing the label 3 px in from the left edge with its bottom
      // on the last row.
      drawTextWith(graphics, currentFont, color, tmpText, x + 3, y, 0x24);

    }
    if (rightSk != -1) {
      int color = 0xFFFFFFFF;
      int x = width - 3, y = (height - 1) + 0;

      String tmpText = TileImages.getText(TileImages.readValue(asStrings[rightSk], 0));

      // Anchor 0x28 is BOTTOM | RIGHT, so the label ends 3 px before the right edge.
      drawTextWith(graphics, currentFont, color, tmpText, x, y, 0x28);
    }
  }

  // Mflags - used with cheat codes etc. - check bit number t is set
  public final static boolean isOptionOn(int t) { return (mFlags & (1 << t)) != 0; }

  // Flash up a message on screen
  private static void showMessage(String string) {
    // A new message is dropped while another is still counting down.
    if (msgTimer<=0) {
      msgText = string;
      msgTimer = 30;  // in frames

      // A paint runs here at once, so the message appears before the next loop pass.
      repaintNow();      // Force repaint
      Thread.yield();
    }
  }

  public static final long getElapsedTime() { return playTime; }

  // One pass of the main loop
  private static void runFrame() {
    updateGame();  // Read key events and update the game
    repaintNow();  // Update canvas

    mLastFrameTime = System.currentTimeMillis();

    // Example: an update and repaint that finish 30 ms after the previous frame ended give 30, so
    // the sleep below is 12 ms; 50 ms gives a 2 ms sleep.
    frameDuration = Math.abs(mLastFrameTime - lastFrameTime);

    if (GameEngine.getFrameMode() == 2) {}

    // Sleep out the rest of a 42 ms frame, but at least 2 ms
    sleepTime = Math.max(2L, 0x2aL - frameDuration);

    sleep(sleepTime);

    // The ticker advances here only in frame mode 1.
    if (GameEngine.getFrameMode() == 1) ticker.tick();

    lastFrameTime = System.currentTimeMillis();
  }

  private static void updateGame() {
    try {
      // Latching first gives GameEngine.update a key snapshot that stays fixed while it runs.
      latchKeys();
      GameEngine.update();
    } catch (Throwable error) {
      // Run must not throw
    }
  }

  public static final void repaintNow() {
    canvas.repaint();
    canvas.serviceRepaints();

    // Called after every forced repaint, including the one from showMessage.
    frameLimiter.limit(500);
  }

  public static final void resetTimers() {
    if (ticker != null) ticker.tick();
    trackPlayTime(System.currentTimeMillis());
  }

  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
    }
  }

  public static final void handleKey(int keyCode) {
    // Translate
    int action = 0;
    // Codes -6, -7 and 0 keep action 0, so they skip the key mask path and reach the soft key
    // branch below.
    if (keyCode != -6 && keyCode != 0 && keyCode != -7) {
      action = keyToMask(keyCode);
    }

    // Do cheat code checks
    if (GameEngine.getFrameMode() != 0) {
      // If length of CHEAT array has been reached
      if (cheatIndex == CHEAT_CODE.length) {
        // Only rows 0 to 8 of table 22 are checked, against column 0 masked to 16 bits, so the #
        // mask 65536 can never select an option.
        for (int i = 0; i<9; i++) {// Check which option this key toggles
          if (action == (TileImages.getTableValue(22, i, 0) & 0xFFFF)) {
            toggleOption(i);
            break;
          }
        }
        // After the lookup the sequence restarts, and this same key is then tested against the
        // first cheat entry.
        cheatIndex = 0;
      }
      // Advance if key matches cheat code
      if (CHEAT_CODE[cheatIndex] == action) cheatIndex++;
      else cheatIndex = 0;
    }

    // Create mask of keys pressed
    if (action != 0) {
      // Mapped keys return here, so they never add soft key bits.
      keyState |= action;
      return;
    }

    // Soft key events
    if ((keyCode == -6 && !leftHanded) || (keyCode == -7 && leftHanded)) {
      // Ignore repeats within the same frame
      if (bandCount - lastEventFrame > 0) {
        pendingKeys |= (1 << 17);
        lastEventFrame = bandCount;
      }
    } else if ((keyCode == -6 && leftHanded) || (keyCode == -7 && !leftHanded)) {
      // Unlike bit 17, this bit has no per-frame repeat check.
      pendingKeys |= (1 << 18);
    }
  }

  // Toggle on/off the option with bit i
  public static final void toggleOption(int i) {
    int msgTxt = -1;
    int bit = 1 << i;
    if ((mFlags & bit) != 0) {
      // Turn off
      mFlags &= ~bit;
      msgTxt = 56;
    } else {
      // Check if should do onEnable effects
      int j = TileImages.getTableValue(22, i, 2);
      // If column 2 is nonzero its effect runs and the bit stays off; msgTxt stays -1, so no
      // message is shown and onOptionChanged is not called.
      if (j!=0) GameEngine.applyOptionEffect(j, i);
      else {
        j = TileImages.getTableValue(22, i, 3);
        if (j!=0) GameEngine.applyOptionEffect(j, i);

        mFlags |= bit;
        msgTxt = 55;
      }
    }
    int nameTxt = TileImages.getTableValue(22, i, 1);
    // A name of -1 in column 1 suppresses both the message and the change callback.
    if (nameTxt!=-1 && msgTxt!=-1) {
      String msgName = TileImages.getText(nameTxt) + " " + TileImages.getText(msgTxt);
      showMessage(msgName);
      GameEngine.onOptionChanged();
    }
  }

  // Mark key as released; it is cleared from keyState at the next latch
  public static final void releaseKey(int keyCode) {
    // Unmapped codes give mask 0 and change nothing.
    releasedKeys |= keyToMask(keyCode);
  }

  private static boolean isKeyLatched(int keyMask) {
    return (lastKeyState & keyMask) != 0;
  }

  // Each direction is the game action or its number key
  public final static boolean isUpPressed()        { return (0x81 & lastKeyState) != 0; }
  /**
   * 0x802 combines the RIGHT mask 2 and the NUM6 mask 2048; likewise 0x81 is 1 | 128, 0x2004 is 4
   * | 8192, 0x208 is 8 | 512 and 0x410 is 16 | 1024.
   */
  public final static boolean isRightPressed()     { return (0x802 & lastKeyState) != 0; }
  public final static boolean isDownPressed()      { return (0x2004 & lastKeyState) != 0; }
  public final static boolean isLeftPressed()      { return (0x208 & lastKeyState) != 0; }
  private static boolean isFirePressed()           { return (0x410 & lastKeyState) != 0; }

  public final static boolean consumeKey(int mask) {
    // The test uses the latched snapshot but clears the live keyState, so the key still reads as
    // pressed for the rest of this frame and is not reported next frame unless handleKey sets it
    // again.
    if (isKeyLatched(mask)) {
      keyState &= ~mask;
      return true;
    }
    return false;
  }

  public final static boolean consumeUp() {
    // Clears both the game action bit and the number key bit, so either one counts as a single
    // press.
    if (isUpPressed()) {
      keyState &= ~0x81;
      return true;
    }
    return false;
  }

  public final static boolean consumeDown() {
    if (isDownPressed()) {
      keyState &= ~0x2004;
      return true;
    }
    return false;
  }

  public final static boolean consumeLeft() {
    if (isLeftPressed()) {
      keyState &= ~0x208;
      return true;
    }
    return false;
  }

  public final static boolean consumeRight() {
    if (isRightPressed()) {
      keyState &= ~0x802;
      return true;
    }
    return false;
  }

  public final static boolean consumeFire() {
    if (isFirePressed()) {
      keyState &= ~0x410;
      return true;
    }
    return false;
  }

  // Convert key to internal representation
  private static final int nokiaKeyToMask(int keyCode) {
    switch (keyCode) {
      case Canvas.KEY_POUND: return 65536;
      case Canvas.KEY_STAR: return 32768;
      case Canvas.KEY_NUM0: return 32;
      case Canvas.KEY_NUM1: return 64;
      case Canvas.KEY_NUM2: return 128;
      case Canvas.KEY_NUM3: return 256;
      case Canvas.KEY_NUM4: return 512;
      case Canvas.KEY_NUM5: return 1024;
      case Canvas.KEY_NUM6: return 2048;
      case Canvas.KEY_NUM7: return 4096;
      case Canvas.KEY_NUM8: return 8192;
      case Canvas.KEY_NUM9: return 16384;
    }
    // Any other code gives 0, which lets keyToMask fall back to the game action.
    return 0;
  }

  private static final int gaKeyToMask(int keyCode) {
    int action = 0;
    try {
      // A failing lookup leaves action 0, which yields mask 0.
      action = canvas.getGameAction(keyCode);
    } catch (Exception e) {
    }
    switch (action) {
      case Canvas.UP: return 1;
      case Canvas.LEFT: return 8;
      case Canvas.RIGHT: return 2;
      case Canvas.DOWN: return 4;
      case Canvas.FIRE: return 16;
    }
    return 0;
  }

  // Returns the mask of the key pressed - by number or action
  private static final int keyToMask(int keyCode) {
    // Number keys win over game actions; a key mapped to UP that is also 2 yields 128, which
    // isUpPressed still accepts through 0x81.
    int key = nokiaKeyToMask(keyCode);
    if (key != 0) return key;
    if (keyCode != -6 && keyCode != -7) return gaKeyToMask(keyCode);

    return 0;
  }

  public static final void stop() {
    try {
      // Engine errors are swallowed so that started is always cleared.
      GameEngine.stop();
    } catch (Exception e) {}
    started = false;
  }

  public static final void start() {
    // Only the flag is set here; the loop itself runs in run.
    if (!started) {
      started = true;
    }
  }

  // Main game loop
  public final void run() {
    running = true;

    // Seeding both timestamps with the start time keeps the first frameDuration and the first play
    // time gap short.
    long millis = System.currentTimeMillis();
    lastFrameTime = millis;
    lastShownTime = millis;
    playTime = 0;

    while (running) {
      runFrame();
    }
    if (!running) {
      // The ticker is turned off before notifyDestroyed is called on MidletHolder.midlet.
      ticker.active = false;
      Thread.yield();
      ((MIDlet)MidletHolder.midlet).notifyDestroyed();
    }
  }

  public static final int getFontHeight(Font font) {
    return font.getHeight();
  }

  public static final int getSubstringWidth(String str, int from, int to, Font font) {
    return font.substringWidth(str, from, to);
  }

  public static final int getCharWidth(char ch, Font font) {
    return font.charWidth(ch);
  }

  public static final int getStringWidth(String str, Font font) {
    return font.stringWidth(str);
  }

  public static final int getLabelWidth(int labelId, Font font) {
    String label = TileImages.getText(labelId);
    return getStringWidth(label, font);
  }

  // Soft key labels are swapped for left handed use
  public static final void setSoftKeyCodes(int left, int right) {
    // The swap uses leftHanded as it is at the time of the call; changing it later does not move
    // the labels until this is called again.
    boolean swapped = leftHanded;
    leftSk = swapped ? right : left;
    rightSk = swapped ? left : right;
  }

  public static final void drawImageAt(int imageId, int x, int y) { drawImage(imageId, x, y, 0x14); }

  public static final void drawImage(int imageId, int x, int y, int anchor) { drawImageOn(graphics, imageId, x, y, anchor); }

  private static void drawImageOn(Graphics g, int imageId, int x, int y, int anchor) {
    g.drawImage(TileImages.getImage(imageId), x, y, anchor);
  }

  public static final void drawText(String text, int x, int y, int anchor) {
    drawTextWith(graphics, textFont, 0x00FFFFFF, text, x, y, anchor);
  }

  public static final void drawTextWith(Graphics g, Font font, int color, String text, int x, int y, int anchor) {
    g.setFont(font);
    g.setColor(color);
    g.drawString(text, x + 0, y + 0, anchor);
  }

  public static final void drawTiles(int[] tileData, int ptr, int[] circ, int circCount, final int col, final int row) {
    SpriteRenderer.draw(graphics, tileData, ptr, circ, circCount, col, row);
  }

  public static final void drawSpriteAt(int mapIndex, int x, int y, int dup) {
    drawSprite(graphics, mapIndex, x, y, dup);
  }

  // Draw frame dup of a sprite, clipped to its frame.
  // Sprite table 45 rows: image, frames, xoff, yoff, frame height, resolved flag
  private static void drawSprite(Graphics g, int mapIndex, int x, int y, int dup) {

    short[] sprites = TileImages.getTable(45);
    int offset = mapIndex * 6;

    int imageIndex = sprites[offset + 0];
    int xoffs = sprites[offset + 2];
    int yoffs = sprites[offset + 3];

    int spriteHeight = sprites[offset + 4];
    // This local width is the image width and hides the screen width field inside this method.
    int width = TileImages.getImageWidth(imageIndex);

    // After resolveSprite the offsets are pixels, so x and y become the sprite's top left corner.
    x = x - xoffs;
    y = y - yoffs;

    // For another Graphics, the clip is saved and restored from that object instead of the shared
    // graphics.
    if (g != graphics) {
      pushClip(g);
      if (intersectClip(g, x, y, width, spriteHeight)) {
        // The frames are stacked vertically; with a frame height of 16 and dup 2 the image is
        // drawn 32 px higher, and the clip shows its rows 32 to 47.
        drawImageOn(g, imageIndex, x, y - (dup * spriteHeight), 0x14);
      }
      popClip(g);
      return;
    }

    pushCurrentClip();
    if (intersectCurrentClip(x, y, width, spriteHeight)) {
      drawImage(imageIndex, x, y - (dup * spriteHeight), 0x14);
    }
    popCurrentClip();
  }

  public static final int getSpriteWidth(int mapIndex) {
    return TileImages.getImageWidth(TileImages.getTableValue(45, mapIndex, 0));
  }

  public static final int getSpriteHeight(int mapIndex) {
    return TileImages.getTableValue(45, mapIndex, 4);
  }

  public static final int getSpriteFrames(int mapIndex) {
    return TileImages.getTableValue(45, mapIndex, 1);
  }

  private static void resolveSprites() {
    short[] sprites = TileImages.getTable(45);

    // Only the first 25 rows of table 45 are resolved.
    for (int i = 0; i<25; i++) {
      int offset = i * 6;

      boolean isResolved = sprites[offset + 5] != 0;

      int imageIndex = sprites[offset + 0];

      // Rows with a negative image index are skipped.
      if (!isResolved && imageIndex >= 0) {
        resolveSprite(sprites, offset, imageIndex);
      }
    }
  }

  // Work out frame height and turn special offsets (-2 centred, -3/-5 full size) into pixels
  private static void resolveSprite(short[] sprites, int offset, int imageIndex) {
    int xoffs = sprites[offset + 2];
    int yoffs = sprites[offset + 3];
    int nframes = sprites[offset + 1];
    int imageWidth = TileImages.getImageWidth(imageIndex);
    int imageHeight = TileImages.getImageHeight(imageIndex);

    // Images without a size leave the row unchanged.
    if (imageWidth <= 0 || imageHeight <= 0) return;

    // nframes must be nonzero, since it divides. Example: a 64 × 96 image with 3 frames gives 32;
    // xoffs -2 gives 32 and yoffs -5 gives 32.
    int spriteHeight = imageHeight / nframes;
    int xo, yo;

    if (xoffs == -2) {
      xo = imageWidth >> 1;
    } else if (xoffs == -3) {
      xo = imageWidth;
    } else {
      xo = xoffs;
    }

    if (yoffs == -2) {
      yo = spriteHeight >> 1;
    } else if (yoffs == -5) {
      yo = spriteHeight;
    } else {
      yo = yoffs;
    }

    sprites[offset + 4] = (short)spriteHeight;
    sprites[offset + 2] = (short)xo;
    sprites[offset + 3] = (short)yo;
  }

  // Index of the highest set bit of v, -1 for 0
  public static final int log2Floor(int v) {
    // Smear the highest set bit into all lower bits, then count them
    v |= v >> 1;
    // Example: 20 (10100) smears to 31 (11111), which has 5 bits, giving 4; 0 stays 0 and gives
    // -1, and any negative value becomes all ones and gives 31.
    v |= v >> 2;
    v |= v >> 4;
    v |= v >> 8;
    v |= v >> 16;

    return bitCount(v) - 1;
  }

  /**
   * Example: 3 / 2 gives 3072 / 2 = 1536, which is 1.5; b = 0 throws ArithmeticException.
   */
  public static final int fixedDivide(int a, int b) {
    // 10 bit fixed point
    return (int)(((long)a << 10) / b);
  }

  // Square root of a 10 bit fixed point value, rounded, result in the same format
  private static final int isqrt(int value) {
    // Bit-by-bit integer square root: each pass tries adding bit to the root, starting from 1 <<
    // 30 and stepping two bit positions down.
    int root = 0;
    int rest = value;
    int bit = 1 << 30;

    do {
      int trial = root + bit;
      root >>= 1;
      if (trial <= rest) {
        rest -= trial;
        root += bit;
      }
    } while ((bit >>= 2) != 0);

    // rest is value - root², so root < rest means the true root lies nearer root + 1 and the
    // result is rounded up.
    if (root < rest) {
      ++root;
    }

    // sqrt(x × 1024) is sqrt(x) × 32, so shifting left by 5 restores the 1024 scale; 4096 (4.0)
    // gives 64, then 2048 (2.0).
    return root << 5;
  }

  public static final int sqrt(int a) { return isqrt(a); }

  // Get a random number from min (inclusive) to max (exclusive)
  public static final int randomRange(int min, int max) {
    if (mRandom == null) mRandom = new Random();
    // Returning early avoids a modulo by zero.
    if (max == min) return min;
    int offset = mRandom.nextInt();
    if (offset < 0) offset = -offset;
    // Example: min 3 and max 7 give 3 plus a value from 0 to 3, so 3 to 6.
    return min + (offset % (max - min));
  }

  public static final int squaredDistance(int dx, int dy) {
    // The long math avoids overflow, and the shift keeps the 10-bit format: dx = dy = 3072 (3.0)
    // give 18432 (18.0).
    return (int)(((long)dx * dx + (long)dy * dy) >> 10);
  }

  /**
   * Example: 18432 has a root of 135.76, rounded to 136, shifted to 4352, which is 4.25; the exact
   * value is about 4.243.
   */
  public static final int distance(int dx, int dy) { return sqrt(squaredDistance(dx, dy)); }

  // Return approximation to sqrt(a*a+b*b)
  public static final int approxLength(int a, int b) {
    a = (a >= 0 ? a : -a);
    b = (b >= 0 ? b : -b);
    int min, max;
    // The shifts give 246 × max + 102 × min, and because + binds tighter than >> the whole sum is
    // shifted by 8; a = 3 and b = 4 give (984 + 306) >> 8 = 5.
    if (a < b) {
      min = a;
      max = b;
    } else {
      min = b;
      max = a;
    }
    // coefficients equivalent to ( 123/128 * max ) + ( 51/128 * min )
    return (max << 8) + (max << 3) - (max << 4) - (max << 1) + (min << 7) - (min << 5) + (min << 3)
      - (min << 1) >> 8;
  }

  // Number of bits set in a
  public static final int bitCount(int a) {
    // Counts bits in parallel: first in 2-bit fields, then 4-bit and 8-bit fields, then folds the
    // bytes together.
    a -= ((a >>> 1) & 0x55555555);
    a = (((a >>> 2) & 0x33333333) + (a & 0x33333333));
    a = (((a >>> 4) + a) & 0x0F0F0F0F);
    a += (a >>> 8);
    a += (a >>> 16);
    // The total is at most 32 and fits in 6 bits; the higher bits hold leftover partial sums.
    return a & 0x3F;
  }

  public static final int clamp(int a, int min, int max) {
    if (a < min) return min;
    if (a > max) return max;
    return a;
  }

  public static final int getMinutes(int millis) {
    return millis / 60000;
  }

  public static final int getSeconds(int millis) {
    // Example: 125430 ms gives 2 minutes, 5 seconds and 43 centiseconds.
    return millis % 60000 / 1000;
  }

  public static final int getCentiseconds(int millis) {
    return millis % 1000 / 10;
  }

  public static final int getFrameCount() { return bandCount; }

  public static final int getWidth() { return width; }

  public static final int getHeight() { return height; }

  public static final boolean isLeftHanded() { return leftHanded; }

  private static void pushCurrentClip() {
    pushClip(graphics);
  }

  // Push curr clip setting onto stack
  public static final void pushClip(Graphics g) {
    // No more than 8 clips may be pushed before a pop; clipDepth must be below 7 on entry.
    int[] clip = clipStack[++clipDepth];
    int x0 = g.getClipX();
    int y0 = g.getClipY();

    clip[0] = x0;
    clip[2] = x0 + g.getClipWidth();
    clip[1] = y0;
    clip[3] = y0 + g.getClipHeight();
  }

  public static final boolean intersectCurrentClip(int x, int y, int w, int h) {
    return intersectClip(graphics, x, y, w, h);
  }

  // Set clip intersection
  public static final boolean intersectClip(Graphics g, int x, int y, int w, int h) {
    // Intersects with the top of the stack, so a push must come first. Example: a clip of 0,0 to
    // 240,320 and a rectangle at 230,10 of size 20 × 16 set the clip to 230,10 with size 10 × 16.
    int[] clip = clipStack[clipDepth];

    int x0 = clip[0];
    int y0 = clip[1];
    int x1 = clip[2];
    int y1 = clip[3];

    int xend = x + w;
    int yend = y + h;

    if (x0 < x) x0 = x;
    if (y0 < y) y0 = y;
    if (x1 > xend) x1 = xend;
    if (y1 > yend) y1 = yend;

    // On an empty intersection the clip is left unchanged, but the matching pop is still needed to
    // balance the stack.
    if (x1 <= x0) return false;
    if (y1 <= y0) return false;

    g.setClip(x0, y0, x1 - x0, y1 - y0);

    return true;
  }

  /**
   * clip uses the same corner layout as the stack entries.
   */
  public static final boolean intersectClipRect(Graphics g, int[] clip) {
    int x0 = clip[0];
    int y0 = clip[1];
    return intersectClip(g, x0, y0, clip[2] - x0, clip[3] - y0);
  }

  private static void popCurrentClip() {
    popClip(graphics);
  }

  // Restore clip from stack
  public static final void popClip(Graphics g) {
    // Restores the saved clip and lowers the depth, so pops must match pushes in reverse order.
    restoreClip(g, clipStack[clipDepth--]);
  }

  private static void restoreClip(Graphics g, int[] clip) {
    int x0 = clip[0];
    int y0 = clip[1];
    g.setClip(x0, y0, clip[2] - x0, clip[3] - y0);
  }

  // Selection sort of keys ascending, permuting values the same way
  public static final void sortByKey(int[] key, int[] value) {
    // Empty or one-element arrays pass through unchanged; value must be at least as long as key.
    int n = key.length;
    for (int i = 0; i < n - 1; i++) {
      int k = i;
      for (int j = i + 1; j < n; j++) {
        // The strict < keeps the first of several equal minimums, but the swaps can still reorder
        // equal keys.
        if (key[j] < key[k]) k = j;
      }
      
      int t;
      t = key[k]; key[k] = key[i]; key[i] = t;
      t = value[k]; value[k] = value[i]; value[i] = t;
    }
  }

}
