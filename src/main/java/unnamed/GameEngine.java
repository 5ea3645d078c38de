/*
 * Runs a small MIDP game loop. The thread in run() copies key input into a per-frame snapshot,
 * calls Renderer.update, then forces a repaint. paint() draws the Renderer scene, soft-key labels,
 * an optional FPS readout and a popup, then clears frameUpdated so the loop runs the next update.
 * Key events enter through handleKeyCode, which sets button bits, queues next/prev actions and
 * tracks a four-key cheat sequence that toggles bits of sequenceMask. Drawing helpers share one
 * fixed clip stack, pushed and popped by saveClip/restoreClip around intersectClip. initialize
 * must run first, because run, paint and key mapping all use the canvas and layer it creates.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Core engine logic: timing, screen handling, input flags, clipping, drawing helpers.
 */
public final class GameEngine implements Runnable {

	/* =========================
	 * Frame flags (input/state)
	 * ========================= */

	private static final int FLAG_UP     = 1 << 0;
	/**
	 * RIGHT takes bit 1 and DOWN takes bit 2, so the four directions fill bits 0 to 3 in the order
	 * up, right, down, left.
	 */
	private static final int FLAG_DOWN   = 1 << 2;
	private static final int FLAG_LEFT   = 1 << 3;
	private static final int FLAG_RIGHT  = 1 << 1;

	private static final int FLAG_FIRE   = 1 << 4;

	/**
	 * Digit keys 0 to 9 take bits 5 to 14 in order.
	 */
	private static final int FLAG_KEY_0  = 1 << 5;
	private static final int FLAG_KEY_1  = 1 << 6;
	private static final int FLAG_KEY_2  = 1 << 7;
	private static final int FLAG_KEY_3  = 1 << 8;
	private static final int FLAG_KEY_4  = 1 << 9;
	private static final int FLAG_KEY_5  = 1 << 10;
	private static final int FLAG_KEY_6  = 1 << 11;
	private static final int FLAG_KEY_7  = 1 << 12;
	private static final int FLAG_KEY_8  = 1 << 13;
	private static final int FLAG_KEY_9  = 1 << 14;

	private static final int FLAG_STAR   = 1 << 15;
	private static final int FLAG_HASH   = 1 << 16;

	/**
	 * Action bits go into pendingActions, not pressedFlags, and callers read them through
	 * takePendingActions.
	 */
	private static final int ACTION_NEXT = 1 << 17;
	private static final int ACTION_PREV = 1 << 18;

	public static final Font FONT_LARGE  = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	public static final Font FONT_MEDIUM = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font FONT_SMALL  = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/* =========================
	 * Static state
	 * ========================= */

	public static volatile boolean running;
	/**
	 * In this class it is set only by markDirty and cleared only by stop.
	 */
	public static volatile boolean repaintPending;

	/**
	 * frameStartTime marks when the current loop pass began, after the previous sleep, so
	 * frameDelta measures update plus repaint time.
	 */
	private static long frameStartTime;
	private static long frameSleepMillis;

	/** Set once the input snapshot and update for the current frame are done; cleared after painting. */
	private static boolean frameUpdated;

	/**
	 * Snapshot of pressedFlags taken at the start of each update; every query reads it, so a key
	 * that arrives mid-update shows up on the next frame.
	 */
	private static int activeFlags;
	/**
	 * Bits build up from key events and are removed by the consume methods or by pendingKeys at
	 * the next snapshot.
	 */
	private static int pressedFlags;
	/**
	 * Bits added by setFlag. At the next snapshot they are removed from pressedFlags after being
	 * copied, so such a key lasts exactly one frame.
	 */
	private static int pendingKeys;
	private static int pendingActions;

	/** Bitmask of sequences that are currently on. */
	private static int sequenceMask;

	/** Soft key labels (swapped when mirrored). */
	private static int leftSoftKey = -1;
	/**
	 * -1 means no label; any other value indexes imageData, whose value at offset 0 is a string
	 * index.
	 */
	private static int rightSoftKey = -1;

	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Set by setScreenSize, after which setSizeIfUnlocked ignores every later size.
	 */
	private static boolean sizeLocked;

	/** Number of painted frames. */
	private static int frameCount;

	/** Frame at which the last "next" action was accepted. */
	public static int lastActionFrame = 0;

	/** When true, the left and right soft keys are swapped. */
	public static boolean mirrored;

	/** Saved clip rectangles as x1, y1, x2, y2. */
	private static final int[][] clipStack = new int[8][4];
	/**
	 * -1 means the stack is empty; paint resets it each frame. The array holds at most eight
	 * nested saves.
	 */
	private static int clipDepth = -1;

	private static long lastUpdateTime;
	private static long lastFpsTime;
	private static long currentTime;
	/**
	 * Counts painted frames down to the next FPS sample.
	 */
	private static int fpsCountdown = 16;

	private static StringBuffer fpsBuilder;
	private static String fpsText;

	/** Cached graphics for the currently active paint() call. */
	private static Graphics screenGraphics;

	/** Elapsed time, advanced only while the canvas is shown. */
	private static long elapsedTime;

	/** One-shot "popup" message shown on the game canvas. */
	private static String popupText;
	/**
	 * Paints left before the popup disappears.
	 */
	private static int popupFrames;

	/* ===== Cheat detection ===== */
	private static int cheatProgress;
	/**
	 * The flags must arrive in this order; cheatProgress counts how many have matched so far.
	 */
	private static final int[] cheatCodes = new int[] {
		FLAG_HASH, FLAG_KEY_2, FLAG_KEY_0, FLAG_KEY_0,
	};

	private static Font currentFont = FONT_SMALL;

	private static Random random;

	/* =========================
	 * Instances
	 * ========================= */

	private static Canvas gameCanvas;
	/**
	 * Touched by run() while the game state is 1, and by tick(); its running flag is cleared when
	 * the loop ends.
	 */
	private static TileLayer gameWorld;
	public static byte[][] imageData;

	/**
	 * Absolute difference, so a clock that steps backwards still gives a non-negative delta.
	 */
	public static long frameDelta;

	/**
	 * While false, paint draws only the loading screen. hideHud suppresses the soft-key labels.
	 */
	public static boolean ready;
	public static boolean hideHud;

	public static final int[] spriteSizes = new int[16];
	public static final int[] spriteOffsets = new int[16];

	/* =========================
	 * Sequence toggles / queries
	 * ========================= */

	public static final boolean hasFireFlags() {
		// True when this frame's snapshot holds DOWN or key 8. hasStartFlags, hasSelectFlags and
		// hasBackFlags test LEFT/4, UP/2 and RIGHT/6 the same way.
		return (activeFlags & (FLAG_DOWN | FLAG_KEY_8)) != 0;
	}

	public static final boolean hasStartFlags() {
		return (activeFlags & (FLAG_LEFT | FLAG_KEY_4)) != 0;
	}

	public static final boolean hasSelectFlags() {
		return (activeFlags & (FLAG_UP | FLAG_KEY_2)) != 0;
	}

	public static final boolean hasBackFlags() {
		return (activeFlags & (FLAG_RIGHT | FLAG_KEY_6)) != 0;
	}

	public static final boolean hasSequenceBit(final int bit) {
		// bit is a sequence index from 0 to 31.
		return (sequenceMask & (1 << bit)) != 0;
	}

	public static final boolean consumeFireFlags() {
		// Clears the bits only in pressedFlags, so activeFlags keeps them and a second call in the
		// same frame still returns true; the next snapshot no longer sees them unless the key is
		// pressed again.
		if (!hasFireFlags()) return false;
		pressedFlags &= ~(FLAG_DOWN | FLAG_KEY_8);
		return true;
	}

	public static final boolean consumeStartFlags() {
		if (!hasStartFlags()) return false;
		pressedFlags &= ~(FLAG_LEFT | FLAG_KEY_4);
		return true;
	}

	public static final boolean consumeBackFlags() {
		if (!hasBackFlags()) return false;
		pressedFlags &= ~(FLAG_RIGHT | FLAG_KEY_6);
		return true;
	}

	public static final boolean consumeSelectFlags() {
		if (!hasSelectFlags()) return false;
		pressedFlags &= ~(FLAG_UP | FLAG_KEY_2);
		return true;
	}

	public static final boolean consumeFireAltFlags() {
		// FIRE or key 5.
		final boolean hasAlt = (activeFlags & (FLAG_FIRE | FLAG_KEY_5)) != 0;
		if (!hasAlt) return false;
		pressedFlags &= ~(FLAG_FIRE | FLAG_KEY_5);
		return true;
	}

	public static final boolean consumeFlags(final int flags) {
		// Matches if any of the given bits is in the snapshot, then clears all of them.
		final boolean match = (activeFlags & flags) != 0;
		if (!match) return false;
		pressedFlags &= ~flags;
		return true;
	}

	/* =========================
	 * Sequence toggling
	 * ========================= */

	/** Toggles a sequence state and shows a short on-screen popup with the name + new state. */
	public static final void toggleSequence(final int sequenceIndex) {
		final int bit = 1 << sequenceIndex;

		final int toggledWord;
		// Turning on: if column 2 of this row in table 35 is zero, the bit is set, the non-zero
		// column 3 value is applied, and string 58 is chosen. Otherwise the column 2 value is
		// applied and the bit stays clear.
		if ((sequenceMask & bit) == 0) {
			// Turning it on.
			final int start = Renderer.getTableValue(35, sequenceIndex, 2);
			if (start == 0) {
				final int pending = Renderer.getTableValue(35, sequenceIndex, 3);
				if (pending != 0) {
					Renderer.applySequenceState(pending, sequenceIndex);
				}
				sequenceMask |= bit;
				toggledWord = 58;
			} else {
				Renderer.applySequenceState(start, sequenceIndex);
				// -1 suppresses both the popup and the onSequenceToggled call.
				toggledWord = -1;
			}
		} else {
			// Turning it off.
			toggledWord = 59;
			// Turning off clears the bit without calling applySequenceState.
			sequenceMask &= ~bit;
		}

		// Build "Name <On/Off>" popup and update state.
		final int nameIdx = Renderer.getTableValue(35, sequenceIndex, 1);
		// With no name (-1), the mask may still have changed, but no popup appears and
		// onSequenceToggled is not called.
		if (nameIdx != -1 && toggledWord != -1) {
			final String popup = new StringBuffer()
				.append(Renderer.getString(nameIdx))
				.append(" ")
				.append(Renderer.getString(toggledWord))
				.toString();

			// A running popup is not replaced; the new text is dropped, but the state change still
			// stands.
			if (popupFrames <= 0) {
				popupText = popup;
				popupFrames = 30;
				requestRepaint();
				// requestRepaint calls serviceRepaints, so the popup is painted before this
				// returns while the canvas is shown.
				Thread.yield();
			}

			Renderer.onSequenceToggled();
		}
	}

	/* =========================
	 * Misc accessors / utilities
	 * ========================= */

	public static final long getElapsedTime() {
		return elapsedTime;
	}

	public static final void setScreenSize(final int width, final int height) {
		// Example: the first call with 240x320 over 0x0 applies the size and locks it; a later
		// 320x240 call changes nothing.
		if (width != screenWidth || height != screenHeight) {
			setSizeIfUnlocked(width, height);
			sizeLocked = true;
		}
	}

	/* =========================
	 * Painting / input / timing
	 * ========================= */

	public static final void paint(final Graphics g) {
		// Helpers that take no Graphics draw into this cached object, so they are only meaningful
		// during paint.
		screenGraphics = g;

		synchronized (g) {
			// Resetting the depth each frame stops unmatched saves from a previous frame from
			// building up.
			clipDepth = -1;

			if (!ready) {
				// Loading screen.
				screenGraphics.setColor(0xFFFFFF);
				screenGraphics.fillRect(screenGraphics.getClipX(), screenGraphics.getClipY(),
					screenGraphics.getClipWidth(), screenGraphics.getClipHeight());

				g.setFont(FONT_MEDIUM);
				g.setColor(0x000000);
				// The bottom of the text sits 5 pixels above the screen bottom.
				g.drawString("Loading...", 5, screenHeight - FONT_MEDIUM.getHeight() - 5, Graphics.TOP | Graphics.LEFT);
				return;
			}

			screenGraphics.setClip(0, 0, screenWidth, screenHeight);
			// Undoing any leftover translation lets the Renderer draw in screen coordinates.
			screenGraphics.translate(-screenGraphics.getTranslateX(), -screenGraphics.getTranslateY());

			try {
				// Swallowing errors here still lets the HUD draw and frameCount advance, so run()
				// keeps cycling.
				Renderer.paint(screenGraphics);
			} catch (Throwable ignored) {
				// Errors while painting are ignored.
			}

			if (!hideHud) {
				// Draw soft keys at the bottom.
				if (leftSoftKey != -1) {
					final int x = 3;
					final int y = screenHeight - 1;
					// The label's string index is read from offset 0 of the soft key's imageData
					// entry.
					final int labelIdx = Renderer.readValue(imageData[leftSoftKey], 0);
					drawText(screenGraphics, currentFont, -1, Renderer.getString(labelIdx), x, y, Graphics.LEFT | Graphics.BOTTOM);
				}
				if (rightSoftKey != -1) {
					final int x = screenWidth - 3;
					final int y = screenHeight - 1;
					final int labelIdx = Renderer.readValue(imageData[rightSoftKey], 0);
					drawText(screenGraphics, currentFont, -1, Renderer.getString(labelIdx), x, y, Graphics.RIGHT | Graphics.BOTTOM);
				}
			}

			// FPS counter (sampled every 16 frames).
			final long now = System.currentTimeMillis();

			// The countdown runs only while sequence bit 5 is on, so the first sample after
			// enabling can span more than 16 frames.
			if (hasSequenceBit(5)) {
				if (--fpsCountdown == 0) {
					fpsCountdown = 16;

					// Example: 16 frames in 800 ms give dt16 50 and fpsFixed 1024000/50 + 51 =
					// 20531, so intPart 20 and fracPart (51*10)>>10 = 0, shown as "20.0". If all
					// 16 frames took under 16 ms, dt16 is 0 and the old text stays.
					final int dtMillis = (int) (now - lastFpsTime);
					final int dt16 = dtMillis >> 4;
					lastFpsTime = now;

					if (dt16 > 0) {
						// FPS in 10-bit fixed point, rounded to one decimal.
						final int fpsFixed = (1024 * 1000 / dt16) + 51;
						final int intPart = fpsFixed >> 10;
						final int fracPart = (fpsFixed - (intPart << 10)) * 10 >> 10;

						if (fpsBuilder == null) fpsBuilder = new StringBuffer();
						fpsBuilder.setLength(0);
						fpsBuilder.append(intPart).append('.').append(fracPart);
						fpsText = fpsBuilder.toString();
					}
				}

				if (fpsText != null) {
					screenGraphics.setColor(0x000000);
					// Black box behind the text, starting at y 38 with 2 pixels of padding.
					screenGraphics.fillRect(0, 38, Renderer.stringWidth(FONT_SMALL, fpsText) + 4, Renderer.fontHeight(FONT_SMALL) + 6);
					screenGraphics.setColor(0xFFFFFF);
					screenGraphics.setFont(FONT_SMALL);
					screenGraphics.drawString(fpsText, 2, 40, Graphics.TOP | Graphics.LEFT);
				}
			}

			// Uses the same timestamp as the FPS sample.
			updateTimer(now);

			// Popup text overlay.
			if (popupFrames > 0) {
				screenGraphics.setColor(0x000000);
				// A band across the full width, starting 2 pixels above the vertical center.
				screenGraphics.fillRect(0, (screenHeight >> 1) - 2, screenWidth, FONT_SMALL.getHeight() + 4);

				screenGraphics.setColor(0xFFFFFF);
				screenGraphics.setFont(FONT_SMALL);
				screenGraphics.drawString(popupText, screenWidth >> 1, screenHeight >> 1,
					Graphics.HCENTER | Graphics.TOP);

				// One less per painted frame, so a popup set to 30 lasts 30 paints.
				popupFrames--;
			}

			// frameCount throttles the "next" action; clearing frameUpdated lets run() do its next
			// update, so updates and paints alternate.
			frameCount++;
			frameUpdated = false;
		}
	}

	/**
	 * Handles a key event code.
	 *
	 * @param code
	 *            keyCode
	 */
	public static final void handleKeyCode(int code) {
		// Codes 21, 22 and 0 skip the mapping; their negatives reach mapKeyToFlag, which also
		// returns 0 for them.
		final int flag = (code == 21 || code == 0 || code == 22 || code == 0)
			? 0
			: mapKeyToFlag(code);

		// Once the cheat code has been entered, the next key selects the sequence to toggle.
		if (Renderer.getGameState() != 0) {
			if (cheatProgress == cheatCodes.length) {
				for (int i = 0; i < 9; i++) {
					final int want = Renderer.getTableValue(35, i, 0) & 0x0000FFFF;
					if (flag == want) {
						toggleSequence(i);
						break;
					}
				}
				cheatProgress = 0;
			}

			// The same key is then tested as the first step of a new sequence. Example: #, #, 2,
			// 0, 0 fails, because the second # does not match key 2 and the progress drops to 0.
			if (cheatCodes[cheatProgress] == flag) {
				cheatProgress++;
			} else {
				cheatProgress = 0;
			}
		}

		// Button keys stop here; only keys with no flag go on to the next/prev handling.
		if (flag != 0) {
			// Button flag.
			pressedFlags |= flag;
			return;
		}

		// Key codes 21 and 22 (either sign) trigger the actions below.
		if (Math.abs(code) == Math.abs(21)) code = 21;
		if (Math.abs(code) == Math.abs(22)) code = 22;
		if (Math.abs(code) == Math.abs(0)) code = 0;

		// mirrored swaps which soft key is "next" and which is "prev", matching the label swap in
		// setSoftKeys.
		if ((code == 21 && !mirrored) || (code == 22 && mirrored)) {
			// "Next" action (accepted at most once per painted frame).
			if (((frameCount - lastActionFrame) > 0)) {
				pendingActions |= ACTION_NEXT;
				lastActionFrame = frameCount;
			}
		} else if ((code == 21 && mirrored) || (code == 22 && !mirrored)) {
			// "Prev" action.
			pendingActions |= ACTION_PREV;
		}
	}

	private static final int mapKeyToFlag(final int keyCode) {
		int flag;

		switch (keyCode) {
			case GameCanvas.KEY_NUM0:
				flag = FLAG_KEY_0;
				break;
			case GameCanvas.KEY_NUM1:
				flag = FLAG_KEY_1;
				break;
			case GameCanvas.KEY_NUM2:
				flag = FLAG_KEY_2;
				break;
			case GameCanvas.KEY_NUM3:
				flag = FLAG_KEY_3;
				break;
			case GameCanvas.KEY_NUM4:
				flag = FLAG_KEY_4;
				break;
			case GameCanvas.KEY_NUM5:
				flag = 1 << 10;
				break;
			case GameCanvas.KEY_NUM6:
				flag = FLAG_KEY_6;
				break;
			case GameCanvas.KEY_NUM7:
				flag = FLAG_KEY_7;
				break;
			case GameCanvas.KEY_NUM8:
				flag = FLAG_KEY_8;
				break;
			case GameCanvas.KEY_NUM9:
				flag = FLAG_KEY_9;
				break;
			case GameCanvas.KEY_STAR:
				flag = FLAG_STAR;
				break;
			case GameCanvas.KEY_POUND:
				flag = FLAG_HASH;
				break;
			default:
				flag = 0;
				break;
		}

		// Digit, star and pound keys map directly; other keys fall through to game actions.
		if (flag != 0) return flag;

		// Key codes 21 and 22 (either sign) have no button flag.
		final int abs = Math.abs(keyCode);
		// Soft-key codes never reach getGameAction.
		if (abs == Math.abs(-21) || abs == Math.abs(-22)) return 0;

		int gameAction;
		try {
			gameAction = gameCanvas.getGameAction(keyCode);
		} catch (Exception e) {
			gameAction = 0;
		}

		switch (gameAction) {
			case GameCanvas.UP:
				return FLAG_UP;
			case GameCanvas.LEFT:
				return FLAG_LEFT;
			case GameCanvas.DOWN:
				return FLAG_DOWN;
			case GameCanvas.RIGHT:
				return FLAG_RIGHT;
			case GameCanvas.FIRE:
				return FLAG_FIRE;
			default:
				return 0;
		}
	}

	/* =========================
	 * Thread entrypoint
	 * ========================= */

	public final void run() {
		running = true;

		final long now = System.currentTimeMillis();
		frameStartTime = now;
		lastUpdateTime = now;
		elapsedTime = 0;

		while (running) {
			// Runs once per paint, because only paint clears frameUpdated. While the canvas is not
			// painted, updates pause but repaints are still requested.
			if (!frameUpdated) {
				try {
					// Latch input and apply "consume" behavior in one snapshot per frame.
					activeFlags = pressedFlags;
					pressedFlags &= ~pendingKeys;
					pendingKeys = 0;

					Renderer.update();
				} catch (Throwable ignored) {
					// Errors in the update are ignored.
				}
				// Set even after a failed update, so a failing Renderer.update does not run again
				// before the next paint.
				frameUpdated = true;
			}

			if (frameUpdated) {
				requestRepaint();
			}

			currentTime = System.currentTimeMillis();

			frameDelta = Math.abs(currentTime - frameStartTime);

			final int mode = Renderer.getGameState();
			if (mode != 2) {
				// no-op
			}

			// Pads each pass to about 42 ms: 30 ms of work gives a 12 ms sleep, and 50 ms gives
			// the 2 ms floor.
			frameSleepMillis = Math.max(2, 42 - frameDelta);

			try {
				Thread.sleep(frameSleepMillis);
			} catch (InterruptedException ignored) {
			}

			if (Renderer.getGameState() == 1) {
				gameWorld.touch();
			}

			// Taken after the sleep, so the next frameDelta excludes sleep time.
			frameStartTime = System.currentTimeMillis();
		}

		if (!running) {
			// Reached once running is cleared elsewhere: the layer is stopped and the MIDlet is
			// destroyed.
			gameWorld.running = false;
			Thread.yield();
			((MIDlet) GameMidlet.instance).notifyDestroyed();
		}
	}

	/* =========================
	 * Collision / query helpers
	 * ========================= */

	/** Computes per-sprite bounds. 
	 */
	public static final void computeSpriteSizes() {
		// Table 58 holds rows of six shorts. This pass rewrites rows 0 to 27 in place, turning
		// anchor codes into pixel offsets and storing the frame height, which drawSpriteAt then
		// reads directly.
		final short[] data = Renderer.getShortTable(58);

		for (int i = 0; i < 28; i++) {
			final int base = i * 6;

			final short atlasId = data[base + 5];
			final short tileId = data[base + 0];

			// Only handle "regular" sprites that are id >= 0 in the first word.
			if (atlasId != 0 || tileId < 0) continue;

			final int spriteW = data[base + 2];
			final short drawX = data[base + 3];
			final short drawY = data[base + 1];

			final int w = Renderer.getResourceWidth(tileId);
			final int h = Renderer.getResourceHeight(tileId);

			// Don't write garbage for missing images.
			if (w <= 0 || h <= 0) continue;

			// Field 1 splits the image height into equal, vertically stacked frames.
			int h2 = h / drawY;

			// Decode anchors:
			// x: -2 => half width, -3 => width; y: -2 => half frame height, -5 => frame height.
			int xOff = spriteW;
			// Example: a 32x96 image with field 1 = 3 gives h2 32; x code -2 gives 16, and y code
			// -5 gives 32.
			if (xOff == -2) xOff = w >> 1;
			else if (xOff == -3) xOff = w;

			int yOff = drawX;
			if (yOff == -2) yOff = h2 >> 1;
			else if (yOff == -5) yOff = h2;

			// Store frame height into field 4 and the decoded anchors into fields 2 and 3.
			data[base + 4] = (short) h2;
			data[base + 2] = (short) xOff;
			data[base + 3] = (short) yOff;
		}

		// Called only after every row has been rewritten.
		Renderer.onSpriteTableReady();
	}

	/* =========================
	 * Drawing helpers (public)
	 * ========================= */

	public static final void drawText(final Graphics g, final Font font, final int color, final String text, final int x,
		final int y, final int anchor) {
		Renderer.drawText(g, font, color, text, x, y, anchor);
	}

	public static final void drawTransformed(final int[] pixels, final int srcOffset, final int[] dstXPattern, final int dstXIndex,
		final int dstXCount, final int dstY) {
		// Draws into the cached paint Graphics, so it only works during paint.
		Renderer.drawTransformed(screenGraphics, pixels, srcOffset, dstXPattern, dstXIndex, dstXCount, dstY);
	}

	public static final void drawLabel(final String text, final int x, final int y, final int anchor) {
		drawText(screenGraphics, FONT_SMALL, 0xFFFFFF, text, x, y, anchor);
	}

	public static final void drawSpriteOnScreen(final int spriteIndex, final int x, final int y, final int frameIndex) {
		drawSpriteAt(screenGraphics, spriteIndex, x, y, frameIndex);
	}

	public static final int measureText(final String text, final int wrapWidth, final int lineSpacing, final Font font) {
		return Renderer.measureText(font, text, wrapWidth, lineSpacing);
	}

	public static final boolean intersectScreenClip(final int x, final int y, final int w, final int h) {
		// Intersects with the top of the clip stack, so a saveClip must come first.
		return intersectClip(screenGraphics, x, y, w, h);
	}

	public static final void drawTileOnScreen(final int tileIndex, final int x, final int y, final int anchor) {
		drawTile(screenGraphics, tileIndex, x, y, true, anchor);
	}

	public static final void drawTileDefault(final int tileIndex, final int x, final int y) {
		// Default anchor is TOP|LEFT.
		drawTileOnScreen(tileIndex, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws a sprite (frame-strip) at (x,y) with proper clipping.  */
	public static final void drawSpriteAt(final Graphics g, final int spriteIndex, final int x, final int y,
		final int frameIndex) {
		// Subtracts the stored anchors, clips to one frame rectangle, then draws the whole strip
		// shifted up by frameIndex*frameH. Example: with frameH 32 and frameIndex 2, the strip is
		// drawn 64 pixels higher, and only its rows 64 to 95 fall inside the clip.
		final int base = spriteIndex * 6;
		final short[] data = Renderer.getShortTable(58);

		final short tileId = data[base + 0];
		final int drawX = x - data[base + 2];
		final int drawY = y - data[base + 3];
		final short frameH = data[base + 4];

		final int atlasId = tileId;
		final int frameW = Renderer.getResourceWidth(atlasId);

		if (g == screenGraphics) {
			// The save/restore pair gives the caller its clip back, even when nothing is drawn.
			saveClip(screenGraphics);
			if (intersectScreenClip(drawX, drawY, frameW, frameH)) {
				drawTileOnScreen(atlasId, drawX, drawY - frameIndex * frameH, Graphics.TOP | Graphics.LEFT);
			}
			restoreClip(screenGraphics);
		} else {
			saveClip(g);
			if (intersectClip(g, drawX, drawY, frameW, frameH)) {
				drawTile(g, atlasId, drawX, drawY - frameIndex * frameH, true, Graphics.TOP | Graphics.LEFT);
			}
			restoreClip(g);
		}
	}

	/** Draws a resource by its type: 1 is an image, 4 is drawn from its data. */
	private static void drawTile(final Graphics g, final int id, final int x, final int y, final boolean indexed,
		final int anchor) {
		// Type 1 is decoded and drawn with the anchor; type 4 passes its data to drawPixels, with
		// the width as scan length; any other type draws nothing.
		final int kind = Renderer.getResourceType(id);

		if (kind != 1) {
			if (kind != 4) {
				if (kind == 5) return;
				return;
			}
			final int w = Renderer.getResourceWidth(id);
			Renderer.drawPixels(g, Renderer.getResourceData(id), x, y, w, Renderer.getResourceHeight(id), w, indexed, anchor);
			return;
		}

		// Full image.
		g.drawImage(Renderer.decodeImage(id), x, y, anchor);
	}

	/**
	 * Intersects current clip with a rectangle.
	 *
	 * @return false if empty.
	 */
	public static final boolean intersectClip(final Graphics g, final int x, final int y, final int w, final int h) {
		final int x2 = x + w;
		final int y2 = y + h;

		// Intersects with the saved top rectangle, not the Graphics' current clip.
		final int[] cur = clipStack[clipDepth];

		final int outX1 = cur[0];
		final int outY1 = cur[1];
		final int outX2 = cur[2];
		final int outY2 = cur[3];

		final int rx1 = (outX1 < x) ? x : outX1;
		final int ry1 = (outY1 < y) ? y : outY1;
		final int rx2 = (outX2 > x2) ? x2 : outX2;
		final int ry2 = (outY2 > y2) ? y2 : outY2;

		// Example: with top (0,0,240,320) and a rectangle x=-10, y=300, w=50, h=40, the clip
		// becomes (0,300,40,20). An empty result returns false and leaves the clip unchanged.
		if (rx2 <= rx1 || ry2 <= ry1) return false;
		g.setClip(rx1, ry1, rx2 - rx1, ry2 - ry1);
		return true;
	}

	/**
	 * Selection sort of {@code keys} in ascending order, applying the same swaps
	 * to {@code values}.
	 */
	public static final void sortByKey(final int[] keys, final int[] values) {
		// values must be at least as long as keys. Example: keys {3,1,2} and values {30,10,20}
		// become {1,2,3} and {10,20,30}. Equal keys may change order, and arrays of length 0 or 1
		// are left untouched.
		final int n = keys.length;
		final int last = n - 1;

		for (int i = 0; i < last; i++) {
			int minIndex = i;

			for (int j = i + 1; j < n; j++) {
				if (keys[j] < keys[minIndex]) minIndex = j;
			}

			final int k = keys[minIndex];
			keys[minIndex] = keys[i];
			keys[i] = k;

			final int v = values[minIndex];
			values[minIndex] = values[i];
			values[i] = v;
		}
	}

	/* =========================
	 * Internals
	 * ========================= */

	private static final void updateTimer(final long now) {
		// Update elapsed time only while the canvas is visible.
		if (((Displayable) gameCanvas).isShown()) {
			// While the canvas is hidden, lastUpdateTime stays old, so the first visible update
			// sees a large gap and skips it.
			final long dt = Math.abs(now - lastUpdateTime);

			// Ignore huge time jumps.
			if (dt < 672) {
				// Gaps of 672 ms or more are dropped, but lastUpdateTime still moves forward, so a
				// pause adds nothing.
				elapsedTime += dt;
			}

			lastUpdateTime = now;
		}
	}

	/* =========================
	 * Progress helpers (public)
	 * ========================= */

	public static final void markDirty() {
		if (!repaintPending) repaintPending = true;
	}

	public static final void tick() {
		// Advances the layer and the clock from outside paint.
		if (gameWorld != null) gameWorld.touch();
		updateTimer(System.currentTimeMillis());
	}

	public static final void stop() {
		try {
			// Shutdown errors are ignored; running is not touched here.
			Renderer.shutdown();
		} catch (Exception ignored) {
		}
		repaintPending = false;
	}

	public static final void resetInput() {
		// cheatProgress is not reset.
		activeFlags = pendingActions = pendingKeys = pressedFlags = 0;
	}

	public static final void requestRepaint() {
		gameCanvas.repaint();
		// serviceRepaints blocks until pending paints finish, which is why run() sees frameUpdated
		// cleared after this call.
		gameCanvas.serviceRepaints();
	}

	public static final int getStatusBarY() {
		// Top of a bar one font line plus 2 pixels high at the screen bottom.
		return screenHeight - (2 + Renderer.fontHeight(currentFont));
	}

	public static final int getCentiseconds(final int ticks) {
		// ticks are milliseconds. Example: 123456 gives 45 centiseconds, 3 seconds and 2 minutes.
		return (ticks % 1000) / 10; // 0..99
	}

	public static final int getSeconds(final int ticks) {
		return (ticks % 60000) / 1000;
	}

	public static final int getMinutes(final int ticks) {
		return ticks / 60000;
	}

	public static final int getFontHeight(final Font font) {
		return Renderer.fontHeight(font);
	}

	public static final int takePendingActions() {
		// Returns the queued action bits and clears them, so each action is delivered once.
		final int flags = pendingActions;
		pendingActions = 0;
		return flags;
	}

	public static final int getItemWidth(final int itemIndex) {
		return Renderer.getResourceWidth(Renderer.getTableValue(58, itemIndex, 0));
	}

	public static final int getItemKind(final int itemIndex) {
		// Field 1 of the sprite row; getItemValue reads field 4, which holds the frame height
		// after computeSpriteSizes.
		return Renderer.getTableValue(58, itemIndex, 1);
	}

	public static final int getItemValue(final int itemIndex) {
		return Renderer.getTableValue(58, itemIndex, 4);
	}

	/* =========================
	 * Math utilities (public)
	 * ========================= */

	public static final int countBits(int value) {
		// Parallel bit count: pairs, then nibbles, then bytes are summed; the result ranges from 0
		// to 32, and 0x3F keeps it.
		value -= (value >>> 1) & 0x55555555;
		value = ((value >>> 2) & 0x33333333) + (value & 0x33333333);
		value = (value + (value >>> 4)) & 0x0F0F0F0F;
		value += value >>> 8;
		value += value >>> 16;
		return value & 0x3F;
	}

	/** Returns index of highest set bit (0..31). */
	public static final int highestSetBitIndex(int mask) {
		// Copies the top set bit into all lower bits, then counts them. Example: 0x28 becomes
		// 0x3F, which gives 5; 0 gives -1, and any negative value gives 31.
		mask |= mask >> 1;
		mask |= mask >> 2;
		mask |= mask >> 4;
		mask |= mask >> 8;
		mask |= mask >> 16;
		return countBits(mask) - 1;
	}

	public static final int distance(final int a, final int b) {
		// Example: a=3072 and b=4096 (3 and 4 in 10-bit fixed point) give 26214400>>10 = 25600,
		// and integerSqrt returns 5120, which is 5.0.
		final long raw = (long) a * (long) a + (long) b * (long) b;
		return integerSqrt((int) (raw >> 10));
	}

	public static final int distanceSquared(final int a, final int b) {
		final long raw = (long) a * (long) a + (long) b * (long) b;
		// The same example returns 25600, which is 25.0 in fixed point.
		return (int) (raw >> 10);
	}

	public static final int divideFixed(final int a, final int b) {
		// Example: 1 and 2 give 512, which is 0.5; b must be non-zero.
		return (int) (((long) a << 10) / b);
	}

	public static final int getCharWidth(final char c, final Font font) {
		return Renderer.charWidth(font, c);
	}

	public static final int getStringWidth(final String s, final Font font) {
		return Renderer.stringWidth(font, s);
	}

	public static final int getCodeWidth(final int stringIndex, final Font font) {
		return Renderer.stringWidth(font, Renderer.getString(stringIndex));
	}

	/**
	 * Approximates the length of the vector (a, b) without sqrt, using absolute values.
	 */
	public static final int approximateLength(int a, int b) {
		if (a < 0) a = -a;
		if (b < 0) b = -b;

		int lo, hi;
		if (a < b) {
			lo = a;
			hi = b;
		} else {
			lo = b;
			hi = a;
		}

		// Weights the larger side by 246/256 and the smaller by 102/256. Example: (3,4) gives
		// (984+306)>>8 = 5.
		int out = hi << 8;
		out += hi << 3;
		out -= hi << 4;
		out -= hi << 1;
		out += lo << 7;
		out -= lo << 5;
		out += lo << 3;
		out -= lo << 1;

		return out >> 8;
	}

	public static final int integerSqrt(final int value) {
		int remaining = value;
		int result = 0;

		// Classic bit-pair square root: remaining ends up as value minus result squared.
		for (int bit = 0x40000000; bit != 0; bit >>= 2) {
			final int tmp = result + bit;
			result >>= 1;
			if (tmp <= remaining) {
				remaining -= tmp;
				result += bit;
			}
		}
		// Rounds to nearest: 30 stays at 5, while 31 leaves remaining 6 and becomes 6.
		if (result < remaining) result++;

		// Shifting by 5 turns the root of a 10-bit value into 10-bit fixed point.
		return result << 5;
	}

	/**
	 * Selects soft-key labels. When {@link GameEngine#mirrored} is true, the
	 * left/right values are swapped.
	 */
	public static final void setSoftKeys(final int leftKey, final int rightKey) {
		// The swap follows mirrored at call time; changing mirrored later does not re-swap the
		// labels.
		leftSoftKey = mirrored ? rightKey : leftKey;
		rightSoftKey = mirrored ? leftKey : rightKey;
	}

	/** Updates the screen size unless it has been locked. */
	public static final void setSizeIfUnlocked(final int width, final int height) {
		if (!sizeLocked) {
			screenWidth = width;
			screenHeight = height;
		}
	}

	/** Returns an int in [min, max) or exactly min if max==min (current behavior). */
	public static final int randomRange(final int min, final int max) {
		if (random == null) random = new Random();

		if (max != min) {
			int r = random.nextInt();
			if (r < 0) r = -r;
			// Example: min 5 and max 8 give a value from 5 to 7.
			return min + (r % (max - min));
		}

		return min;
	}

	/** Returns value clamped to [min, max]. */
	public static final int clampValue(int value, final int min, final int max) {
		if (value < min) value = min;
		else if (value > max) value = max;
		return value;
	}

	public static final void initialize(final MIDlet midlet) {
		// Every other path depends on this canvas and layer.
		gameCanvas = new GameCanvas();
		Display.getDisplay(midlet).setCurrent(gameCanvas);
		gameWorld = new TileLayer();
	}

	/* =========================
	 * Small inlined helpers (public)
	 * ========================= */

	public static final boolean isMirrored() {
		return mirrored;
	}

	public static final int getScreenWidth() {
		return screenWidth;
	}

	public static final int getScreenHeight() {
		return screenHeight;
	}

	public static final boolean intersectClipRect(final Graphics g, final int[] rect) {
		// rect uses the same x1, y1, x2, y2 layout as clipStack.
		return intersectClip(g, rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
	}

	public static final void restoreClip(final Graphics g) {
		// Pops the top entry, so it must pair with an earlier saveClip.
		final int[] saved = clipStack[clipDepth--];
		g.setClip(saved[0], saved[1], saved[2] - saved[0], saved[3] - saved[1]);
	}

	public static final void saveClip(final Graphics g) {
		// Pushes the current Graphics clip, stored as corner coordinates.
		final int[] dst = clipStack[++clipDepth];
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		dst[0] = clipX;
		dst[2] = clipX + g.getClipWidth();
		dst[1] = clipY;
		dst[3] = clipY + g.getClipHeight();
	}

	public static final void setFlag(final int keyCodeOrFlag) {
		// The argument goes through key mapping, so a code that maps to no flag adds nothing.
		pendingKeys |= mapKeyToFlag(keyCodeOrFlag);
	}
}
