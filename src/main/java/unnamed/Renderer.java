/*
 * Runs a MIDP game's front end and, for each instance, one racer. The static half reads packed
 * resources and localized texts, steps through a start-up phase sequence from tick, lays out and
 * paints splash and menu screens, and turns keys, soft keys and pointer presses into menu commands
 * that execute runs. It also keeps settings and high scores in record stores. tick, paint and the
 * menu methods share static state such as state, screen, selection, the scroll values and the
 * resource arrays, and in game state both hand over to GameCore. Each racer is a two-point body:
 * think calls steer to set steering and throttle, move takes a damped verlet step,
 * applyConstraints holds the link length and the track bounds, and update derives position, speed
 * and heading from the points; spawn must run first, since it builds params, points and links.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Instances are racers: setType, setSpawnX, setSpawnY and setAiMode fill in what spawn reads,
 * while the static members are shared by every racer and by the menus.
 */
public final class Renderer {
    /**
     * While set, paint draws only busyMessage over a cleared canvas and tick does nothing;
     * showBusy sets it and hideBusy or hideBusyAndRefresh clear it. volatile makes a change made
     * on one thread visible to the thread that paints.
     */
    private static volatile boolean busy;
    /**
     * Two scrolling-label states, [0] for the screen title and [1] for the selected item, each
     * holding: active flag, current offset, upper and lower offset (offsets have 10 fraction
     * bits), frames to wait before moving, and direction +1 or -1.
     */
    private static final int[][] marquees;
    /**
     * Scratch rectangle [left, top, right, bottom] used by drawRgb for the current clip;
     * imageBounds below holds the image rectangle.
     */
    private static final int[] clipArea = new int[4];
    private static final int[] imageBounds;
    /**
     * One-element out value for steerTowards, which stores the cross value there for think to
     * read.
     */
    private final int[] scratch;
    /**
     * Character order of the bitmap fonts: the character at position n is drawn from glyph cell n.
     */
    private static char[] charset;
    private static char[][] keyChars;
    /**
     * Character produced by the pending multi-tap key; '\0' when nothing is pending.
     */
    private static char typedChar;
    private static Font textFont;
    private static TileLayer sound;
    /**
     * One byte per resource: the low six bits are the type, 0x80 marks a body kept in its own file
     * /res/r<index>.bin and read on demand, and 0x40 marks an entry with no body.
     */
    private static byte[] resourceFlags;
    /**
     * Loaded resource per index: an Image for type 1; byte arrays for types 2, 9 and 8 (type 8
     * keeps its encoded bytes); short[] for 3; int[] for 4. Type 7 stores nothing here.
     */
    private static Object[] resources;
    /**
     * Width of each resource; for tables it is the row length getValue uses.
     */
    private static short[] resWidths;
    private static long splashStart;
    /**
     * The one decoded image of an in-pack type 8 resource, whose index is lastImageIndex.
     */
    private static Image cachedImage;
    /**
     * Cached bytes of each record store: index 0 holds settings, 1 high scores.
     */
    private static byte[][] recordData;
    private static boolean demoMode;
    private static String catalogUrl;
    private static long timerStart;
    /**
     * Strings of the current language; setText and formatText overwrite entries in place.
     */
    private static String[] texts;
    /**
     * Item rows of the current text screen, one per wrapped line, built by showScreen.
     */
    private static byte[][] textRows;
    /**
     * Screen that command 3 returns to; -2 starts the game and -3 returns to start-up state.
     */
    private static byte[] parentScreens;
    private static short[] resHeights;
    private static boolean interrupted;
    /**
     * Selection to restore for each screen when it is shown again.
     */
    private static byte[] savedSelection;
    private static String forcedLanguage;
    /**
     * 24 tables of one score each; 0 means the table is empty.
     */
    private static int[][] highScores;
    /**
     * The first 27 texts as loaded; formatText fills these templates into texts, so a text can be
     * refilled any number of times.
     */
    private static String[] baseTexts;
    /**
     * Wrapped lines of the current text screen; byte 0 of each row in textRows indexes into it.
     */
    private static String[] wrappedLines;
    private static String busyMessage;
    /**
     * Per font slot: the advance width of every glyph, and below the size of one glyph cell.
     */
    private static byte[][] glyphWidths;
    private static byte[] glyphCellHeights;
    /**
     * Upper limit of the steering damping factor; damping at this value cancels all of steerAccum.
     */
    private static int dampingScale;
    private static byte[] glyphCellWidths;
    /**
     * Label drawn for each menu item, shortened with "..." when wider than the list.
     */
    private static String[] menuLabels;
    /**
     * Record store names, the MIDlet name plus "_opt" for settings and "_his" for high scores.
     */
    private static String[] recordNames;
    private static String[] appInfo;
    private static boolean askSound;
    /**
     * Wrapped lines of the legal text shown on the splash.
     */
    private static String[] splashLines;
    private static boolean canScrollUp;
    /**
     * Whether the left and right soft keys act on the current menu screen.
     */
    private static boolean leftSoftKey;
    private static boolean rightSoftKey;
    /**
     * Full width of each item's label, which select uses to decide whether it scrolls.
     */
    private static int[] labelWidths;
    private static boolean musicOn;
    private static boolean splashWrapped;
    private static boolean splashHasLines;
    private static boolean canScrollDown;
    /**
     * Lowest y the list may use, above the room kept for the down arrow.
     */
    private static int menuBottom;
    /**
     * Largest scroll distance in pixels: total list height minus the visible height.
     */
    private static int scrollMax;
    private static int listHeight;
    private static int menuIcon;
    private static int loadIndex;
    private static int cursor;
    private static int elapsed;
    private static int lineCount;
    private static int resourceCapacity;
    /**
     * 0 start-up, 1 menus, 2 game.
     */
    private static int state;
    private static int keyCycle;
    private static int splashElapsed;
    private static int loadProgress;
    private static int arrowSpace;
    private static int selection;
    /**
     * Current menu screen, an index into screenInfo and screenTable.
     */
    private static int screen;
    private static int listTop;
    private static int splashDuration;
    private static int keyTimeout;
    private static int splashFrames;
    private static int headerOffset;
    /**
     * Decremented on each tick that no key handled; reaching exactly 0 returns to screen 0. The
     * game ticks only while it is negative, and openPauseMenu sets it to -1.
     */
    private static int exitCountdown;
    /**
     * Bit n set when record n has been read or stored; dirtyMask holds bit n when record n has
     * unsaved changes.
     */
    private static int loadedMask;
    private static int lastImageIndex;
    /**
     * Outcome of the last record store call: 0 success, 1 missing or empty, 2 store full, 3 any
     * other failure.
     */
    private static int recordStatus;
    private static int pendingTable;
    /**
     * Drawn list offset with 10 fraction bits, moved toward scrollTarget by updateScroll.
     */
    private static int scrollPos;
    private static int caseMode;
    private static int canvasHeight;
    private static int dirtyMask;
    private static int lastKey;
    /**
     * List offset in pixels: positive to center a short list, otherwise between -scrollMax and 0.
     */
    private static int scrollTarget;
    /**
     * Start-up step, advanced by nextPhase from 0 to 13; phase 13 and later mean start-up is over.
     */
    private static int phase;
    private static int savedCaseMode;
    /**
     * 0 removes the catalog item from the main menu during start-up phase 3.
     */
    private static int catalogMode = -1;
    private static int textIndex;
    private static int pendingScore;
    private static int splashIndex;
    private static int viewHeight;
    /**
     * Denominator of the loading bar; phase 2 replaces it with the resource count.
     */
    private static int progressTotal;
    private static int textLength;
    private static int listWidth;
    /**
     * Elapsed time at which the sound question's countdown text was last refreshed; -1 before the
     * first one.
     */
    private static int lastTimerUpdate;
    private static int pendingOrder;
    private static int resourceCount;
    private static int busyFrames;
    /**
     * Soft key label rectangles from registerHotspot: [0] the left label, [1] the right one.
     */
    private static final int[][] hotspots = new int[2][4];
    /**
     * Image whose palette and indices are held in palette and paletteIndices; -1 when none.
     */
    private static int paletteId = -1;
    private static byte[] paletteIndices;
    private static int[] palette;
    public static String language;
    /**
     * Per screen, its item rows of 5 bytes: text id, command, argument, enabled flag and
     * condition.
     */
    public static byte[][][] screenTable;
    public static String[] languageCodes;
    public static int speedSum;
    public static int speedSamples;
    /**
     * Per screen, 4 bytes: title text id, screen type, and the left and right soft key command
     * indices.
     */
    public static byte[][] screenInfo;
    /**
     * 26 values: [0] sound on, [1] and [2] volumes, [4] language index with 5 meaning none chosen
     * yet.
     */
    public static int[] settings;
    public static int languageIndex;
    public static int listBottom;
    public static int itemY;
    /**
     * Last frame number for which predict computed the look-ahead point.
     */
    private int lastFrame;
    private int swayAngle;
    private int swayTicks;
    /**
     * Throttle from steer: -1 drives along the heading, +1 pushes against it.
     */
    private int thrust;
    private int wanderSteer;
    private int forwardSpeed;
    private int cruiseLevel;
    private int startDirX;
    private int startDirY;
    private int spriteId;
    /**
     * Unit heading from the rear point to the front, length 1024.
     */
    private int dirX;
    private int dirY;
    /**
     * Heading turned by the steering, applied to the front point in move.
     */
    private int steerX;
    private int steerY;
    private int rank;
    /**
     * 1 follows the route, 2 chases a target, 3 flees or wanders; spawn and think read it.
     */
    private int aiMode;
    private int waypoint;
    private int checkpoint;
    private int lap;
    private int score;
    private int checkpointsPassed;
    private int waypointsPassed;
    private int hitCount;
    private int bonusCount;
    private boolean finished;
    /**
     * 19 values copied from the type's row of table 289 and read by index in steer, move, collide
     * and spawn.
     */
    private int[] params;
    /**
     * Two points, [0] front and [1] rear, each holding x, y, previous x, previous y, force x,
     * force y, heading x, heading y, side x, side y; positions have 10 fraction bits.
     */
    private int[][] points;
    /**
     * Triples of first point, second point and squared rest length >> 10, kept by
     * applyConstraints.
     */
    private int[] links;
    private int[] spriteBounds = new int[4];
    private boolean drifting;
    private int[] shadowBounds = new int[4];
    private boolean tokenHeld;
    private int[] extent = new int[4];
    /**
     * Steering built up by steer, in steps through the rotation tables.
     */
    private int steerAccum;
    private int[] screenBounds = new int[4];
    private boolean hardMode;
    private int typeIndex;
    private int spawnX;
    private int spawnY;
    private int posX;
    private int posY;
    private int lastX;
    private int lastY;
    /**
     * Look-ahead point from predict; aimX and aimY start equal to it and avoid may move them,
     * which think detects by comparing the two.
     */
    private int predictX;
    private int predictY;
    private int aimX;
    private int aimY;
    private int aimDist;
    private int speed;
    private int avgSpeed;
    private int prevAvgSpeed;
    private int raceTime;
    private int boosts;
    /**
     * Boost strength left, starting at 400 and falling 16 per move.
     */
    private int boostTime;
    /**
     * Engine scale in 1/1024 steps; move raises it to at least 600.
     */
    private int speedScale;
    /**
     * Boosts spent while one was running, started one after another as each ends.
     */
    private int boostQueue;
    private int combo;
    /**
     * Racer slot; slot 0 alone emits skid particles.
     */
    public int slot;

    static {
        appInfo = new String[2];
        // Menus start on screen 21 until start-up shows another.
        screen = 21;
        savedCaseMode = caseMode;
        marquees = new int[2][6];
        lastTimerUpdate = -1;
        // characters cycled through by each numeric key
        keyChars = new char[][]{{'0'}, {'1'}, {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'},
                {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'}, {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'},
                {'w', 'x', 'y', 'z', '9'}};
        // Placeholder denominator for the loading bar until res.bin gives the resource count.
        progressTotal = 170;
        imageBounds = new int[4];
        // Position in this array is the language index stored in settings[4] and matched against
        // text.lng; index 5 stands for none chosen.
        languageCodes = new String[]{"EN", "FR", "IT", "DE", "ES"};
        dampingScale = 256;
    }

    /**
     * Reads one entry whose type byte was already taken from stream and stores it in slot index
     * with its width and height. The same method serves res.bin during start-up and the
     * per-resource files read by getResource, so the stream must sit at the entry's body. Type 1
     * is decoded to an Image now, 2 and 9 are byte tables, 3 a short table, 4 an int table, 7 the
     * menu definition, 8 an encoded image kept as bytes; any other type leaves the slot empty with
     * size 0.
     */
    private static final void readResource(DataInputStream stream, int index, byte type) throws IOException {
        int height = 0;
        int width = 0;
        // 0x40 entries have no body: only the flag is kept and the slot and size stay as they
        // were.
        if ((type & 0x40) != 0) {
            resourceFlags[index] = type;
            return;
        }
        // With 0x80 set the body is in /res/r<index>.bin, so nothing more is read here; the flag
        // and size 0 are recorded until getResource reads that file.
        if ((type & 0x80) == 0) {
            if (type == 1) {
                // The encoded bytes follow an unsigned 16-bit length, so such an entry holds at
                // most 65535 bytes.
                byte[] data = new byte[stream.readUnsignedShort()];
                readFully(stream, data);
                Image image = createImageFrom(data);
                width = image.getWidth();
                height = image.getHeight();
                resources[index] = image;
            }
            // Tables hold width × height values row by row; getValue reads row r, column c at r ·
            // width + c, and reads type 9 bytes as unsigned.
            if (type == 2 || type == 9) {
                width = stream.readUnsignedShort();
                height = stream.readUnsignedShort();
                byte[] data = new byte[width * height];
                readFully(stream, data);
                resources[index] = data;
            }
            if (type == 3) {
                width = stream.readUnsignedShort();
                height = stream.readUnsignedShort();
                short[] data = new short[width * height];
                int length = data.length;
                for (int n = 0; n < length; n++) {
                    data[n] = stream.readShort();
                }
                resources[index] = data;
            }
            if (type == 4) {
                width = stream.readUnsignedShort();
                height = stream.readUnsignedShort();
                int[] data = new int[width * height];
                readInts(stream, data);
                resources[index] = data;
            }
            if (type == 7) {
                // menu definition: soft key commands, screens and their items
                int commandCount = stream.readUnsignedByte();
                byte[][] commands = new byte[commandCount][4];
                for (int n = 0; n < commandCount; n++) {
                    readFully(stream, commands[n]);
                }
                // This count-prefixed block is read only to move past it.
                readFully(stream, new byte[stream.readUnsignedByte()]);
                // The pairs are read to keep the stream in step but are not stored.
                int pairCount = stream.readUnsignedByte();
                byte[][] pairs = new byte[pairCount][2];
                for (int n = 0; n < pairCount; n++) {
                    readFully(stream, pairs[n]);
                }
                // Screen and item counts are signed bytes, so each is at most 127.
                byte screenCount = stream.readByte();
                byte[][] infos = new byte[screenCount][4];
                for (int n = 0; n < screenCount; n++) {
                    readFully(stream, infos[n]);
                }
                // items[n] holds the rows of screen n, 5 bytes each, in the layout screenTable
                // documents.
                byte[][][] items = new byte[screenCount][][];
                for (int n = 0; n < screenCount; n++) {
                    byte itemCount = stream.readByte();
                    items[n] = new byte[itemCount][5];
                    for (int k = 0; k < itemCount; k++) {
                        readFully(stream, items[n][k]);
                    }
                }
                // Only the first menu definition read is installed; any later one is parsed and
                // dropped.
                if (screenTable == null) {
                    Gfx.commands = commands;
                    screenInfo = infos;
                    screenTable = items;
                }
            }
            if (type == 8) {
                byte[] data = new byte[stream.readUnsignedShort()];
                readFully(stream, data);
                // The first in-pack type 8 image met is decoded now and becomes cachedImage;
                // entries flagged 0x80 are not decoded here.
                if (cachedImage == null && (resourceFlags[index] & 0x80) == 0) {
                    cachedImage = createImageFrom(data);
                    lastImageIndex = index;
                }
                // The size recorded here comes from the image held in cachedImage. decodeImage
                // overwrites it with the real size when it decodes this resource.
                width = cachedImage.getWidth();
                height = cachedImage.getHeight();
                resources[index] = data;
            }
        }
        // The type is stored only into an empty flag byte, so an on-demand entry keeps its 0x80
        // mark after its own file is read and decodeImage goes on treating it as on-demand.
        if (resourceFlags[index] == 0) {
            resourceFlags[index] = type;
        }
        resWidths[index] = (short) width;
        resHeights[index] = (short) height;
    }

    /**
     * Draws one frame for the current state: 0 the start-up splash with a loading bar or the legal
     * text, 1 the menu screen, 2 the game through GameCore.render; while busy it draws only
     * busyMessage. Besides drawing, it advances the selected label's marquee and, through
     * updateScroll, the smooth scroll, so both move once per painted frame.
     */
    public static final void paint(Graphics graphics) {
        if (!busy) {
            switch (state) {
                case 0:
                    {
                        int background;
                        // Phases before 12 clear to one fixed color, phases 12 and later to the
                        // color the menus use.
                        if (phase < 12) {
                            background = -1;
                        } else {
                            background = -11534336;
                        }
                        graphics.setColor(background);
                        graphics.fillRect(0, 0, Gfx.screenWidth, Gfx.screenHeight);
                        // Only splash slots 0 to 2 have an image (resources 10 to 12); it is drawn
                        // centered once startSplash has loaded it and skipped while its slot is
                        // still empty.
                        if (splashIndex >= 0 && splashIndex <= 2) {
                            int splashId = splashImageId(splashIndex);
                            boolean loaded;
                            if (splashId >= 0 && resources != null && resources[splashId] != null) {
                                loaded = true;
                            } else {
                                loaded = false;
                            }
                            if (loaded) {
                                Gfx.drawSprite(splashId, Gfx.screenWidth >> 1, Gfx.screenHeight >> 1, 3);
                            }
                        }
                        // The legal text replaces the bar on phases 11 and 12, and on phase 5
                        // while splash 0 runs, that is while 0 < splashElapsed < splashDuration.
                        boolean showText;
                        if (phase != 11 && phase != 12 && (phase != 5 || splashElapsed >= splashDuration || splashElapsed == 0)
                                || busy) {
                            showText = false;
                        } else {
                            showText = true;
                        }
                        if (phase >= 2 && phase <= 5 && !showText) {
                            // loading progress bar
                            int barWidth = Gfx.screenWidth * 819 >> 10;
                            int barHeight = Gfx.screenHeight * 41 >> 10;
                            int barX = Gfx.screenWidth * 102 >> 10;
                            int barY = Gfx.screenHeight * 921 >> 10;
                            int fillWidth = Gfx.screenWidth * 798 >> 10;
                            int fillHeight = Gfx.screenHeight * 20 >> 10;
                            // Even sizes make the (bar - fill) >> 1 margins exact, so the fill
                            // sits centered with equal borders.
                            if ((barWidth & 1) != 0) {
                                barWidth--;
                            }
                            if ((barHeight & 1) != 0) {
                                barHeight--;
                            }
                            if ((fillWidth & 1) != 0) {
                                fillWidth--;
                            }
                            if ((fillHeight & 1) != 0) {
                                fillHeight--;
                            }
                            // The fill is kept at least 2 pixels smaller than the bar, so a border
                            // of at least 1 pixel shows on each side.
                            if (barWidth - fillWidth < 2) {
                                fillWidth = barWidth - 2;
                            }
                            if (barHeight - fillHeight < 2) {
                                fillHeight = barHeight - 2;
                            }
                            if (barHeight < 4) {
                                fillHeight = 2;
                                barHeight = 4;
                            }
                            // Filled width is fillWidth · loadProgress / progressTotal with 10
                            // fraction bits. With fillWidth 186, progressTotal 170 and
                            // loadProgress 85: (186 << 10) / 170 = 1120, times 85 = 95200, >> 10 =
                            // 92 pixels, about half.
                            int filled = (fillWidth << 10) / progressTotal * loadProgress >> 10;
                            graphics.setColor(-4144960);
                            graphics.fillRect(barX, barY, barWidth, barHeight);
                            graphics.setColor(-864252);
                            graphics.fillRect(barX + (barWidth - fillWidth >> 1), barY + (barHeight - fillHeight >> 1), filled,
                                    fillHeight);
                        } else if (showText) {
                            int textY = Gfx.getHeight() - Gfx.SMALL_FONT.getHeight() - 5 + 0 + 10;
                            graphics.setFont(Gfx.SMALL_FONT);
                            String text = getText(61);
                            int centerX = Gfx.getWidth() >> 1;
                            // Wrapping runs once: splashWrapped stays set, so later frames reuse
                            // splashLines even if text 61 changes.
                            if (!splashWrapped) {
                                // split the text into lines that fit the screen width
                                Vector lines = new Vector();
                                Font font = Gfx.SMALL_FONT;
                                int maxWidth = Gfx.getWidth();
                                int end = 0;
                                while (true) {
                                    int start = end;
                                    if (start < 0) {
                                        break;
                                    }
                                    int length = text.length();
                                    if (start < length) {
                                        end = start;
                                        int pos = start;
                                        while (true) {
                                            if (pos < length) {
                                                char ch = text.charAt(pos);
                                                if (ch > ' ' || ch == '\u0093') {
                                                    pos++;
                                                    continue;
                                                }
                                                if (pos < length - 1) {
                                                    char next = text.charAt(pos + 1);
                                                    if (next == '!' || next == '?' || next == ':'
                                                            || next == '\u00bb') {
                                                        pos += 2;
                                                        continue;
                                                    }
                                                    if (pos > 0 && text.charAt(pos - 1) == '\u00ab') {
                                                        pos++;
                                                        continue;
                                                    }
                                                }
                                            }
                                            int lineWidth;
                                            if (1 == 0) {
                                                lineWidth = Gfx.getSubstringWidth(text, start, pos - start, font);
                                            } else {
                                                lineWidth = font.substringWidth(text, start, pos - start);
                                            }
                                            if (end == start && lineWidth > maxWidth) {
                                                while (true) {
                                                    int shrunkWidth;
                                                    if (1 != 0) {
                                                        pos--;
                                                        shrunkWidth = font.substringWidth(text, start, pos - start);
                                                    } else {
                                                        pos--;
                                                        shrunkWidth = Gfx.getSubstringWidth(text, start, pos - start, font);
                                                    }
                                                    if (shrunkWidth < maxWidth) {
                                                        end = pos;
                                                        break;
                                                    }
                                                    char last = text.charAt(pos);
                                                    if (last != '.' && last != ',' && last != '\u3002') {
                                                        continue;
                                                    }
                                                    pos--;
                                                }
                                            } else {
                                                if (lineWidth <= maxWidth) {
                                                    end = pos;
                                                }
                                                if (lineWidth <= maxWidth && pos < length && text.charAt(pos) != '\n') {
                                                    pos++;
                                                    continue;
                                                }
                                            }
                                            if (end < length) {
                                                end++;
                                            }
                                            break;
                                        }
                                    } else {
                                        end = -1;
                                    }
                                    if (end < 0) {
                                        break;
                                    }
                                    String line = text.substring(start, end).trim();
                                    if (line.length() > 0) {
                                        lines.addElement(line.replace('\u0093', ' '));
                                    }
                                }
                                int size = lines.size();
                                splashLines = new String[size];
                                for (int n = 0; n < lines.size(); n++) {
                                    splashLines[n] = (String) lines.elementAt(n);
                                }
                                splashWrapped = true;
                                if (size > 0) {
                                    splashHasLines = true;
                                }
                            }
                            if (splashHasLines) {
                                for (int n = 0; n < splashLines.length; n++) {
                                    int lineY = Gfx.getHeight() - Gfx.SMALL_FONT.getHeight() * (n + 1) - 5 + 0 + 10;
                                    drawSplashText(graphics, splashLines[n], centerX, lineY, 17);
                                }
                            } else {
                                drawSplashText(graphics, text, centerX, textY, 17);
                            }
                        }
                        splashFrames++;
                        break;
                    }
                case 1:
                    {
                        // Menu frame: background fill, tiled borders from animation 17 (frame 3
                        // body, 0 top row, 1 and 2 below it on titled screens, 4 bottom row),
                        // optional logo and icon, then the item list, GameCore's overlay and the
                        // scroll arrows.
                        int current = screen;
                        graphics.setColor(-11534336);
                        graphics.fillRect(0, 0, Gfx.screenWidth, Gfx.screenHeight);
                        int type = getScreenType(current);
                        byte[][] items = getItems(current);
                        if (items != null) {
                            int count = items.length;
                            int clipWidth = listWidth - 0;
                            int centerX = 0 + (Gfx.getWidth() - 0 >> 1);
                            int tileHeight = Gfx.getAnimationFrameHeight(17);
                            int titleHeight = getTitleHeight();
                            tileArea(17, 3, 0, titleHeight, Gfx.screenWidth, Gfx.screenHeight - tileHeight);
                            tileArea(17, 0, 0, 0, Gfx.screenWidth, tileHeight);
                            int rowY = 0 + tileHeight;
                            // getTitleHeight is three tile rows with a title and one without, so
                            // this band and logo 28 appear only on titled screens.
                            if (titleHeight > tileHeight) {
                                tileArea(17, 1, 0, rowY, Gfx.screenWidth, rowY + tileHeight);
                                int width = Gfx.screenWidth;
                                int nextY = rowY + tileHeight;
                                tileArea(17, 2, 0, nextY, width, nextY + tileHeight);
                                int logoHeight = getImageResource(28).getHeight();
                                int logoWidth = getImageResource(28).getWidth();
                                // Image 28 is centered in the second tile row; when the screen is
                                // taller than it, the strips left and right of it are filled with
                                // color 0.
                                Gfx.drawSprite(28, (Gfx.screenWidth >> 1) - (logoWidth >> 1),
                                        tileHeight + (tileHeight >> 1) - (logoHeight >> 1));
                                if (Gfx.getHeight() > logoHeight) {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, tileHeight + (tileHeight >> 1) - (logoHeight >> 1),
                                            Gfx.getWidth() - logoWidth >> 1, logoHeight);
                                    graphics.fillRect(Gfx.getWidth() - (Gfx.getWidth() - logoWidth >> 1),
                                            tileHeight + (tileHeight >> 1) - (logoHeight >> 1),
                                            Gfx.getWidth() - logoWidth >> 1, logoHeight);
                                }
                            }
                            tileArea(17, 4, 0, Gfx.screenHeight - tileHeight, Gfx.screenWidth, Gfx.screenHeight);
                            // menuIcon, -1 when none, sits 4 pixels in from the right edge and
                            // from the bottom of the header.
                            if (menuIcon >= 0) {
                                graphics.drawImage(getImageResource(menuIcon), Gfx.screenWidth - getWidth(menuIcon) - 4,
                                        getHeaderHeight() - getHeight(menuIcon) - 4, 20);
                            }
                            // itemY is the top of the selected row, where GameCore draws its icons.
                            itemY = (scrollPos + 512 >> 10) + listTop + getRowHeight(items[0], type)
                                    * (hidesDisabled(type) ? visibleIndex(current, selection) : selection);
                            if (count > 0) {
                                updateScroll(screen, true, false);
                                // scrollPos has 10 fraction bits; adding 512 before the shift
                                // rounds to the nearest pixel: scrollPos -2560 (-2.5) gives
                                // (-2048) >> 10 = -2.
                                int y = (scrollPos + 512 >> 10) + listTop;
                                // The list is clipped to the band from listTop, listHeight high,
                                // so rows scrolled out of it are cut off.
                                graphics.setClip(0 + 4, listTop, clipWidth, listHeight);
                                // Types 3 and 5 take the branches below; every other type, text
                                // screens of type 2 included, is drawn row by row here.
                                if (type != 3) {
                                    if (type != 5) {
                                        int labelX = 0 + (Gfx.getWidth() - 0 >> 1);
                                        Font font;
                                        if (type != 2) {
                                            font = Gfx.MEDIUM_FONT;
                                        } else {
                                            font = textFont;
                                        }
                                        int fontHeight = Gfx.getFontHeight(font);
                                        int[] marquee = marquees[1];
                                        int clipY = graphics.getClipY();
                                        int clipBottom = clipY + graphics.getClipHeight();
                                        int rowHeight = fontHeight + 2;
                                        for (int n = 0; n < count; n++) {
                                            byte[] item = items[n];
                                            boolean enabled;
                                            if (item[3] == 0) {
                                                enabled = false;
                                            } else {
                                                enabled = true;
                                            }
                                            // For types 1 and 4 a disabled row is not drawn and y
                                            // does not advance, so it takes no space; other types
                                            // draw it in the disabled color.
                                            if (isVisible(type, item)) {
                                                // Rows above the clip are skipped but still advance
                                                // y.
                                                if (y > clipY - fontHeight) {
                                                    int textId = getTextId(item);
                                                    if (textId != -1) {
                                                        int color;
                                                        // The selected row of a menu gets one color and the
                                                        // others another; a disabled row's color overrides
                                                        // both.
                                                        if (n == selection && type != 2 && type != 5) {
                                                            color = -1;
                                                        } else {
                                                            color = -1138688;
                                                        }
                                                        if (!enabled) {
                                                            color = -10524839;
                                                        }
                                                        if (type != 2) {
                                                            // The highlight bar spans the whole screen width, so
                                                            // the list clip is widened for it and restored
                                                            // afterwards.
                                                            if (n == selection) {
                                                                // highlight bar behind the selected item
                                                                Gfx.pushClip(graphics);
                                                                graphics.setClip(0, graphics.getClipY(), Gfx.screenWidth - 0,
                                                                        graphics.getClipHeight());
                                                                graphics.setColor(-8454144);
                                                                graphics.fillRect(0, y - 1, Gfx.screenWidth - 0, fontHeight + 2);
                                                                Gfx.popClip(graphics);
                                                            }
                                                            // marquee[0] is set by select when the selected
                                                            // label is wider than the list; the full text then
                                                            // scrolls instead of the shortened label. x = screen
                                                            // width - offset, which starts 4 + margin pixels
                                                            // from the left.
                                                            if (n == selection && marquee[0] != 0) {
                                                                // scroll a label that is wider than the list
                                                                int width = Gfx.screenWidth;
                                                                int offset = marquee[1];
                                                                int shift = offset >> 10;
                                                                // marquee[4] counts 7 frames down before the first
                                                                // move; afterwards it stays negative and the offset
                                                                // moves 1.5 pixels (1536/1024) per frame, reversing
                                                                // at [2] or below [3].
                                                                if (--marquee[4] < 0) {
                                                                    int max = marquee[2];
                                                                    int min = marquee[3];
                                                                    int next = offset + 1536 * marquee[5];
                                                                    marquee[1] = next;
                                                                    if (next >= max || next < min) {
                                                                        marquee[5] *= -1;
                                                                    }
                                                                }
                                                                drawText(graphics, font, color, getText(textId), width - shift, y, 20);
                                                            } else {
                                                                // Other rows are centered using menuLabels, which
                                                                // showScreen shortened with "..." when too wide.
                                                                int x = labelX - (Gfx.getStringWidth(menuLabels[n], font) >> 1);
                                                                drawText(graphics, font, color, menuLabels[n], x, y, 20);
                                                            }
                                                        } else {
                                                            Font lineFont = textFont;
                                                            String line;
                                                            if (textId != -1) {
                                                                // On text screens row byte 0 indexes wrappedLines;
                                                                // rows holding -1 are blank and were skipped above.
                                                                line = wrappedLines[textId];
                                                            } else {
                                                                line = null;
                                                            }
                                                            Gfx.drawText(graphics, lineFont, color, line, labelX, y, 17);
                                                        }
                                                    }
                                                }
                                                y += rowHeight;
                                            }
                                            // Once y is past the clip bottom no later row can
                                            // show, so the loop stops.
                                            if (y >= clipBottom) {
                                                break;
                                            }
                                        }
                                    } else {
                                        Gfx.getFontHeight(Gfx.MEDIUM_FONT);
                                        getText(156);
                                        if (0 < 5) {
                                            // always throws a NullPointerException
                                            int rowTotal = ((Object[]) null).length;
                                        }
                                    }
                                } else {
                                    Gfx.getFontHeight(Gfx.MEDIUM_FONT);
                                    Font inputFont = Gfx.MEDIUM_FONT;
                                    getListTop();
                                    int bottom = menuBottom;
                                    getListTop();
                                    int width = listWidth;
                                    // always throws a NullPointerException
                                    int rowTotal = ((Object[]) null).length;
                                }
                                // The clip is reset to the whole screen before GameCore's overlay
                                // and the arrows.
                                graphics.setClip(0, 0, Gfx.screenWidth, Gfx.screenHeight);
                                // GameCore's medal icon and car preview go over the list, so the
                                // highlight bar of the selected row does not hide them.
                                GameCore.drawMenuEntry(current, selection, 0);
                                // Arrows come from animation 18: frames 0 and 1 when rows are
                                // hidden above or below, frames 2 and 3 on plain menus at the
                                // first or last item when nothing is hidden in that direction.
                                int arrowOffset = (Gfx.getAnimationFrameHeight(18) >> 1) - 1;
                                int upY = arrowOffset + getHeaderHeight() + 3;
                                int downY = arrowOffset + listBottom - 3;
                                boolean plainList;
                                if (type != 2 && type != 3 && type != 5) {
                                    plainList = true;
                                } else {
                                    plainList = false;
                                }
                                if (!canScrollUp && plainList && selection == 0) {
                                    Gfx.drawAnimationFrame(18, centerX, upY, 2);
                                }
                                if (!canScrollDown && plainList && selection == count - 1) {
                                    Gfx.drawAnimationFrame(18, centerX, downY, 3);
                                }
                                if (canScrollUp) {
                                    Gfx.drawAnimationFrame(18, centerX, upY, 0);
                                }
                                if (canScrollDown) {
                                    Gfx.drawAnimationFrame(18, centerX, downY, 1);
                                    return;
                                }
                            }
                        }
                        break;
                    }
                case 2:
                    GameCore.render(graphics);
                    return;
                default:
                    break;
            }
            return;
        }
        // busyFrames counts frames shown with the busy message; showBusy resets it to 0.
        busyFrames++;
        drawMessage(graphics, busyMessage);
    }

    /**
     * Clears the whole canvas and writes text, if any, at the bottom left.
     */
    public static final void drawMessage(Graphics graphics, String text) {
        // Saving and restoring the clip leaves the caller's clip as it was.
        Gfx.pushClip(graphics);
        graphics.setClip(0, 0, Gfx.getWidth(), Gfx.getHeight());
        graphics.setColor(-11534336);
        graphics.fillRect(0, 0, Gfx.screenWidth, Gfx.screenHeight);
        if (text != null) {
            drawText(graphics, Gfx.SMALL_FONT, -1, text, 5,
                    Gfx.screenHeight - Gfx.getFontHeight(Gfx.SMALL_FONT) - 5 - 0, 20);
        }
        Gfx.popClip(graphics);
    }

    /**
     * Makes target the current menu screen and rebuilds its layout. With remember, the selection
     * of the screen being left is saved (except on text screens) and that screen becomes target's
     * parent, so command 3 comes back to it. Without remember, the screen being left stores 0, or
     * its current selection when target is the same screen, which is how refreshScreen keeps the
     * cursor. Then it runs screen hooks, wraps text screens into rows, measures labels, restores
     * target's saved selection and scroll, and plays screen sounds.
     */
    public static final void showScreen(int target, boolean remember) {
        Gfx.resetInput();
        menuIcon = -1;
        headerOffset = 0;
        if (!remember) {
            int index;
            if (screen != target) {
                index = 0;
            } else {
                index = selection;
            }
            byte saved = (byte) index;
            // Type 4 screens store 0 even when redrawn.
            if (screenInfo[screen][1] == 4) {
                saved = 0;
            }
            savedSelection[screen] = saved;
        } else {
            if (getScreenType(screen) != 2) {
                savedSelection[screen] = (byte) selection;
            }
            if (target != screen) {
                setParent(target, screen);
            }
        }
        // Leaving screen 22, the parent of screen 0 set in start-up phase 3, puts the main menu
        // back on its first item.
        if (screen == 22) {
            savedSelection[0] = 0;
        }
        boolean jump;
        // jump is false only when the current screen is redrawn in menu state; select then keeps
        // the previous selection if its search for an enabled item runs off the list, and does not
        // snap the scroll.
        if (target == screen && state == 1) {
            jump = false;
        } else {
            jump = true;
        }
        int previous = screen;
        // The language menu opens on the current language unless a language is forced or none is
        // chosen yet (5).
        if (forcedLanguage == null && target == 28 && languageIndex != 5) {
            savedSelection[28] = (byte) languageIndex;
        }
        // Entering screen 32 from another screen starts its browser at the first text: textIndex
        // -1 plus 1 gives 0.
        if (target == 32 && target != previous) {
            textIndex = -1;
            execute(37, 1);
        }
        // Settings are saved when screen 11 is left back to its parent.
        if (previous == 11 && target == parentScreens[11]) {
            saveSettings();
        }
        // Text 2 gets the on or off label for settings[0].
        if (askSound && target == 11) {
            String value;
            if (settings[0] == 0) {
                value = getText(59);
            } else {
                value = getText(58);
            }
            formatText(2, value);
        }
        // Enabled flags are recomputed before the layout below, since visibility and row counts
        // depend on them.
        updateItemStates(target);
        GameCore.onMenuRefresh(target, previous);
        if (state != 1) {
            setState(1, target);
        }
        boolean returnedToMain = false;
        if (target == 0 && screen != 0) {
            returnedToMain = true;
        }
        // textRows and wrappedLines are rebuilt for every screen shown.
        textRows = null;
        resetLines(0);
        // Text screens, and screen -1, get one item row per wrapped line.
        if (getScreenType(target) == 2 || target == -1) {
            // text screen: wrap every entry into lines of the list width
            boolean longText;
            // Screens 17 and 21 show busy text 109 while they are wrapped.
            if (target != 17 && target != 21) {
                longText = false;
            } else {
                longText = true;
            }
            Font font = textFont;
            // Lines are kept one 'X' narrower than the list.
            int maxWidth = listWidth - 0 - Gfx.getCharWidth('X', Gfx.MEDIUM_FONT);
            if (longText) {
                showBusy(109);
            }
            int entry = 0;
            int lastLength = 0;
            System.gc();
            textFont = font;
            Vector lines = new Vector(10, 2);
            byte[][] entries = screenTable[target];
            int entryCount = entries.length;
            // Each entry's text is wrapped by the rules used for the splash text; an over-wide
            // first word is cut until it is narrower than maxWidth.
            while (entry < entryCount) {
                int end = 0;
                String text = getText(getTextId(entries[entry]));
                int previousLength;
                while (true) {
                    previousLength = lastLength;
                    int start = end;
                    if (start < 0) {
                        break;
                    }
                    int length = text.length();
                    if (start < length) {
                        end = start;
                        int pos = start;
                        while (true) {
                            if (pos < length) {
                                char ch = text.charAt(pos);
                                if (ch > ' ' || ch == '\u0093') {
                                    pos++;
                                    continue;
                                }
                                if (pos < length - 1) {
                                    char next = text.charAt(pos + 1);
                                    if (next == '!' || next == '?' || next == ':' || next == '\u00bb') {
                                        pos += 2;
                                        continue;
                                    }
                                    if (pos > 0 && text.charAt(pos - 1) == '\u00ab') {
                                        pos++;
                                        continue;
                                    }
                                }
                            }
                            int lineWidth = Gfx.getSubstringWidth(text, start, pos - start, font);
                            if (end == start && lineWidth > maxWidth) {
                                do {
                                    pos--;
                                } while (Gfx.getSubstringWidth(text, start, pos - start, font) >= maxWidth);
                                end = pos;
                            } else {
                                if (lineWidth <= maxWidth) {
                                    end = pos;
                                }
                                if (lineWidth <= maxWidth && pos < length && text.charAt(pos) != '\n') {
                                    pos++;
                                    continue;
                                }
                            }
                            if (end < length) {
                                end++;
                            }
                            break;
                        }
                    } else {
                        end = -1;
                    }
                    if (end < 0) {
                        break;
                    }
                    String line = text.substring(start, end).trim();
                    lastLength = line.length();
                    // A blank line is kept only after a non-blank one, so a run of blank lines
                    // collapses to one.
                    if (lastLength <= 0 && previousLength <= 0) {
                        continue;
                    }
                    lines.addElement(line.replace('\u0093', ' '));
                }
                // An entry that ends in text gets one blank line after it as a separator.
                if (previousLength > 0) {
                    previousLength = 0;
                    lines.addElement("");
                }
                entry++;
                lastLength = previousLength;
            }
            byte[] template = screenTable[target][0];
            int templateLength = template.length;
            int size = lines.size();
            // Trailing blank lines do not become rows.
            for (int n = size - 1; n >= 0; n--) {
                if (((String) lines.elementAt(n)).length() > 0) {
                    size = n + 1;
                    break;
                }
            }
            byte[][] rows = new byte[size][templateLength];
            int n = 0;
            resetLines(size);
            for (; n < size; n++) {
                byte[] row = rows[n];
                System.arraycopy(template, 0, row, 0, templateLength);
                String line = (String) lines.elementAt(n);
                int lineIndex;
                if (line != null && line.length() != 0) {
                    wrappedLines[lineCount] = line;
                    lineIndex = lineCount;
                    lineCount = lineIndex + 1;
                } else {
                    lineIndex = -1;
                }
                row[0] = (byte) lineIndex;
            }
            textRows = rows;
            if (longText) {
                hideBusy();
            }
        }
        // For each visible item, menuLabels gets its label, shortened if needed, and labelWidths
        // its full width; hidden items get width 0.
        byte[][] items = screenTable[target];
        int count = items.length;
        int type = getScreenType(target);
        for (int n = 0; n < count; n++) {
            byte[] item = items[n];
            int labelWidth = 0;
            if (isVisible(type, item)) {
                int padding = 0 << 1;
                String label = getText(getTextId(item));
                int available = listWidth - 0 - padding;
                Font font = Gfx.MEDIUM_FONT;
                if (menuLabels == null) {
                    menuLabels = new String[24];
                }
                // cut stops at the first prefix at least as wide as the room left for "..."; one
                // more character is dropped before "..." is appended, so label and dots stay
                // within available.
                if (Gfx.getStringWidth(label, font) > available) {
                    // shorten the label and end it with an ellipsis
                    int limit = available - Gfx.getCharWidth('.', font) * 3;
                    int length = label.length();
                    int cut;
                    for (cut = 0; cut < length && Gfx.getSubstringWidth(label, 0, cut, font) < limit; cut++) {}
                    menuLabels[n] = new StringBuffer().append(label.substring(0, cut - 1)).append("...").toString();
                } else {
                    menuLabels[n] = label;
                }
                labelWidth = padding + Gfx.getStringWidth(label, Gfx.MEDIUM_FONT);
            }
            labelWidths[n] = labelWidth;
        }
        // target's saved selection is restored, stepping forward past disabled items.
        select(target, savedSelection[target], 1, jump);
        updateScroll(target, false, false);
        // A title wider than the list gets marquee 0 with a 2-pixel margin.
        int titleId = getTitleTextId(target);
        if (titleId != -1) {
            int titleWidth = Gfx.getTextWidth(titleId, Gfx.LARGE_FONT);
            setupMarquee(marquees[0], titleWidth, 2);
        } else {
            marquees[0][0] = 0;
        }
        // screen changes only here, so code above that reads screen rather than target sees the
        // screen being left.
        screen = target;
        // Screens 13 and 12 each play their own sound when shown, if sound is on.
        if (target == 13) {
            sound.preparePlayer(39, false);
            playIfEnabled(39);
        }
        if (target == 12) {
            sound.preparePlayer(38, false);
            playIfEnabled(38);
        }
        // Music restarts on returning to screen 0 from another screen when it is not already
        // playing.
        if (returnedToMain && !musicOn) {
            startMusic(false);
        }
    }

    /**
     * Sets selection on target to index, moving by step past disabled items, then updates the soft
     * keys (or the input mode on type 3 screens) and the selected label's marquee. Menus wrap an
     * out-of-range index to the other end; types 2 and 5 clamp it. With enabled flags 1, 0, 1,
     * step 1 and index 1: item 1 is disabled, so index becomes 2.
     */
    private static final void select(int target, int index, int step, boolean jump) {
        int fallback = -1;
        byte[][] items = screenTable[target];
        // fallback is the current selection, restored when a search without jump runs off either
        // end.
        if (!jump) {
            fallback = selection;
        }
        int type = getScreenType(target);
        if (type == 2) {
            items = textRows;
        }
        int length = items.length;
        // Screen -1 has 5 rows more than its text rows.
        if (target == -1) {
            length = 5 + textRows.length;
        }
        boolean wrapAround;
        if (type != 2 && type != 5 && (index < 0 || index >= length)) {
            wrapAround = true;
        } else {
            wrapAround = false;
        }
        if (!wrapAround) {
            if (index < 0) {
                index = 0;
            }
            if (index >= length) {
                index = length - 1;
            }
        } else {
            if (index < 0) {
                index = length - 1;
            }
            if (index >= length) {
                index = 0;
            }
        }
        // With jump, running off either end restarts the search at 0 with step reversed; without
        // it the previous selection is kept. step 0 is treated as 1.
        if (type != 2 && target != -1 && index >= 0) {
            // skip disabled items
            while (items[index][3] == 0) {
                if (step == 0) {
                    step = 1;
                }
                index += step;
                outOfRange: {
                    if (index < 0) {
                        if (!jump) {
                            break outOfRange;
                        }
                        step = -step;
                        index = 0;
                    }
                    if (index < length) {
                        continue;
                    }
                    if (jump) {
                        step = -step;
                        index = 0;
                        continue;
                    }
                }
                index = fallback;
                break;
            }
        }
        selection = index;
        // After a wrap or a jump the scroll is placed on the selection at once; ordinary moves are
        // followed by updateScroll's one-row stepping.
        if ((wrapAround || jump) && 0 == 0) {
            updateScroll(target, false, true);
        }
        if (type != 3) {
            leftSoftKey = true;
            rightSoftKey = true;
            // On screen 28 the right soft key acts only when the screen was reached from screen
            // 11.
            if (target == 28 && parentScreens[target] != 11) {
                rightSoftKey = false;
            }
            // Soft key commands come from bytes 2 and 3 of the screen info, or -1 for a key that
            // does not act.
            if (!Gfx.softKeysHidden) {
                byte[] info = screenInfo[target];
                byte left;
                if (leftSoftKey) {
                    left = info[2];
                } else {
                    left = -1;
                }
                byte right;
                if (rightSoftKey) {
                    right = info[3];
                } else {
                    right = -1;
                }
                Gfx.setCommands(left, right);
            }
        } else {
            // Input row 0 uses the saved case mode; other rows use mode 2, where each key types
            // its last character. Text 158 shows the mode name, text 159 + mode.
            if (selection != 0) {
                caseMode = 2;
            } else {
                caseMode = savedCaseMode;
            }
            setText(158, getText(159 + caseMode));
            resetKeyInput();
            cursor = 0;
            textLength = getInputLength(getInputBuffer());
        }
        int currentType = getScreenType(target);
        // The selected label's marquee uses margin 4; text screens have none.
        if (currentType != 2 && currentType != 5) {
            setupMarquee(marquees[1], labelWidths[selection] - 0, 4 + 0);
            return;
        }
        marquees[1][0] = 0;
    }

    /**
     * Computes listTop, listHeight, scrollMax and scrollTarget for target and moves scrollPos
     * toward scrollTarget, by a quarter of the gap per call when smooth and at once otherwise.
     * follow snaps the target onto the selection. Also sets canScrollUp and canScrollDown for the
     * arrows.
     */
    private static final void updateScroll(int target, boolean smooth, boolean follow) {
        int type = getScreenType(target);
        canScrollUp = false;
        canScrollDown = false;
        byte[][] items = getItems(target);
        if (items != null) {
            int length = items.length;
            if (target == -1) {
                length = 7;
            }
            // available is the room between the list top and menuBottom, less 4.
            int available = menuBottom - getListTop() - 4;
            byte[][] rows = getItems(target);
            int total;
            if (rows != null && rows.length > 0) {
                int rowsType = getScreenType(target);
                // Types 1 and 4 hide disabled rows, so only enabled rows count toward the height.
                if (!hidesDisabled(rowsType)) {
                    if (target == -1) {
                        total = getRowHeight(rows[0], rowsType) * (5 + textRows.length);
                    } else {
                        total = getRowHeight(rows[0], rowsType) * rows.length;
                    }
                } else {
                    int rowHeight = getRowHeight(rows[0], rowsType);
                    total = 0;
                    for (byte[] row : rows) {
                        if (row[3] != 0) {
                            total += rowHeight;
                        }
                    }
                }
            } else {
                total = Gfx.getFontHeight(Gfx.MEDIUM_FONT);
            }
            listTop = getListTop() + 2;
            listHeight = menuBottom - 2 - listTop;
            // A list that fits is centered: available 200 and total 120 give scrollTarget 40 and
            // scrollPos 40960.
            if (available >= total) {
                // everything fits: center the list
                scrollTarget = available - total >> 1;
                scrollPos = scrollTarget << 10;
                scrollMax = total - listHeight;
                return;
            }
            // listHeight is cut to whole rows and the spare split above and below: 100 with rows
            // of 14 gives 7 rows, 98 pixels, and listTop moves down 1.
            int rowHeight = getRowHeight(items[0], type);
            int oldHeight = listHeight;
            int visibleRows = listHeight / rowHeight;
            listHeight = visibleRows * rowHeight;
            listTop += (oldHeight - listHeight) / 2;
            scrollMax = total - listHeight;
            if (type != 2 && type != 5) {
                if (follow) {
                    scrollToSelection(rowHeight, type);
                }
                // offset is the scroll in pixels from the top. The list moves one row when the
                // selection reaches the first or last visible row, so one more row shows beyond
                // it; with 2 visible rows or fewer only when it is outside. Rows of 14, 5 visible,
                // offset 0: selecting index 4 scrolls to 14, showing rows 1 to 5.
                int index = selection;
                if (type == 1) {
                    index = visibleIndex(screen, selection);
                }
                int offset = -scrollTarget;
                int first = offset / rowHeight;
                int last = first + visibleRows;
                if (visibleRows <= 2) {
                    if (index < first) {
                        offset -= rowHeight;
                    }
                    if (index > last - 1) {
                        offset += rowHeight;
                    }
                } else {
                    if (index <= first) {
                        offset -= rowHeight;
                    }
                    if (index >= last - 1) {
                        offset += rowHeight;
                    }
                }
                if (offset > scrollMax) {
                    offset = scrollMax;
                }
                if (offset < 0) {
                    offset = 0;
                }
                scrollTarget = -offset;
            } else {
                // On text screens selection is the first row shown, clamped so the last page stays
                // full: 20 rows with 7 visible allow 0 to 13.
                if (selection > length - visibleRows) {
                    selection = length - visibleRows;
                }
                scrollToSelection(rowHeight, type);
            }
            if (smooth) {
                // Gaps of 3 or less (in 1/1024 pixel) close at once; larger ones shrink by a
                // quarter per call, from 0 toward -28672 giving -7168, then -12544.
                int delta = (scrollTarget << 10) - scrollPos;
                if (delta >= -3 && delta <= 3) {
                    scrollPos += delta;
                } else {
                    scrollPos += delta / 4;
                }
            } else {
                scrollPos = scrollTarget << 10;
            }
            canScrollUp = scrollTarget < 0;
            canScrollDown = scrollTarget > -scrollMax;
        }
    }

    /**
     * Draws text from the bitmap fonts of table 8, one row per font slot: column 0 image id, 1
     * width table id, 2 size mask, 3 color. Anchor bits follow Graphics: 1 centers, 8 aligns
     * right, 0x20 bottom, and 0x40 baseline, taken as 2 pixels above the cell bottom.
     */
    public static void drawBitmapText(Graphics graphics, Font font, int color, String text, int x, int y, int anchor) {
        int pos = 0;
        int length = text.length();
        if (anchor != 0) {
            if ((anchor & 1) == 0) {
                if ((anchor & 8) != 0) {
                    x -= stringWidth(font, text);
                }
            } else {
                x -= stringWidth(font, text) >> 1;
            }
            if ((anchor & 0x20) == 0) {
                if ((anchor & 0x40) != 0) {
                    y -= fontHeight(font) - 2;
                }
            } else {
                y -= fontHeight(font);
            }
        }
        // Font.SIZE_MEDIUM is 0, so it is counted as 1 to match a size mask bit.
        int size = font.getSize();
        if (size == 0) {
            size++;
        }
        // pick the bitmap font matching color and size
        int slot = 0;
        while (true) {
            if (slot >= 4) {
                slot = fontIndex(font);
                break;
            }
            if (getValue(8, slot, 3) == color && (size & getValue(8, slot, 2)) != 0) {
                break;
            }
            slot++;
        }
        Image image = getImageResource(getValue(8, slot, 0));
        byte cellWidth = glyphCellWidths[slot];
        byte cellHeight = glyphCellHeights[slot];
        byte[] widths = glyphWidths[slot];
        if (length > text.length()) {
            length = text.length();
        }
        Gfx.pushClip(graphics);
        for (; pos < length; pos++) {
            char ch = text.charAt(pos);
            int glyph;
            if (ch != '\u0093') {
                glyph = glyphIndex(ch);
                switch (glyph) {
                    case 144:
                    case 145:
                    case 146:
                    case 148:
                        glyph = -1;
                        break;
                    default:
                        break;
                }
            } else {
                glyph = 0;
            }
            if (glyph != -1) {
                byte advance = widths[glyph];
                if (advance > 0) {
                    // Glyph n is cell (n & 15, n >> 4) of a 16-column sheet, drawn shifted so that
                    // cell lands at (x, y) and clipped to it: glyph 35 with 8 × 10 cells draws the
                    // sheet at (x - 24, y - 20).
                    int column = glyph & 0xf;
                    int row = glyph >> 4;
                    if (Gfx.clipRect(graphics, x, y, cellWidth, cellHeight)) {
                        graphics.drawImage(image, x - column * cellWidth, y - row * cellHeight, 20);
                    }
                    // Glyphs with an advance of 0 or less are neither drawn nor move x.
                    x += advance + 0;
                }
            }
        }
        Gfx.popClip(graphics);
    }

    /**
     * Draws this racer's sprite and records its screen rectangle in spriteBounds. Screen x is
     * posX/1024 and screen y is posY/2048, so y is shown at half the x scale: posX = posY = 204800
     * maps to (200, 100).
     */
    public final void draw(Graphics graphics, int offsetY) {
        resetBounds(spriteBounds);
        resetBounds(shadowBounds);
        // dirX >> 8 is the heading in quarters, -4 to 4, clamped below to -3..3.
        int dx = dirX >> 8;
        int dy = dirY >> 8;
        int clampedX = Gfx.clamp(dx, -3, 3);
        int clampedY = Gfx.clamp(dy, -3, 3);
        int screenX = posX >> 10;
        int screenY = posY >> 11;
        // sprite frame from the heading
        int frame;
        if (clampedY >= 0) {
            if (clampedY <= 0) {
                if (clampedX >= 0) {
                    frame = 0;
                } else {
                    frame = 8;
                }
            } else {
                frame = 12 + clampedX;
            }
        } else {
            frame = 4 - clampedX;
        }
        int sprite = spriteId;
        int spriteWidth = getWidth(sprite);
        int halfWidth = spriteWidth >> 1;
        int frameWidth = spriteWidth;
        int frameHeight = getHeight(sprite) >> 4;
        // offsetY is halved to the scale of screen y.
        int y = screenY + offsetY / 2;
        Gfx.pushClip(graphics);
        int halfHeight = frameHeight >> 1;
        if (Gfx.clipRect(graphics, screenX - halfWidth, y - halfHeight, frameWidth, frameHeight)) {
            graphics.drawImage(getImageResource(sprite), screenX - halfWidth, y - halfHeight - frame * frameHeight, 20);
        }
        Gfx.popClip(graphics);
        // spriteBounds holds the drawn frame's rectangle, returned by getSpriteBounds.
        spriteBounds[0] = screenX - halfWidth;
        spriteBounds[1] = y - halfHeight;
        spriteBounds[2] = screenX + halfWidth;
        spriteBounds[3] = y + halfHeight;
    }

    /**
     * Turns steering input into the front point's heading. turn adds 2 to steerAccum per call up
     * to a limit of 23 - speed / 256, never below 18, so at speed 1280 and above the limit is 18;
     * with turn 0 the steering centers at once.
     */
    public final void steer(int turn, int throttle, boolean drifting, boolean boost) {
        if (turn != 0) {
            steerAccum += turn * 2;
            int limit = 23 - (speed >> 8);
            if (limit < 18) {
                limit = 18;
            }
            steerAccum = Gfx.clamp(steerAccum, -limit, limit);
        } else {
            steerAccum = 0;
        }
        if (params[18] != -1) {
            // With params[18] not -1, a share of steerAccum is taken off as speed rises, up to all
            // of it at dampingScale: damping 128 of 256 takes steerAccum 10 down by 5.
            int damping = Gfx.fixedDiv(speed >> 5, 3072);
            if (damping > dampingScale) {
                damping = dampingScale;
            }
            int reduction = damping * 100 / dampingScale * steerAccum / 100;
            if (steerAccum != 0) {
                steerAccum -= reduction;
            }
        }
        int tableWidth = getWidth(102);
        // Index into the rotation tables: the middle of table 102 plus the steering.
        int angle = (tableWidth >> 1) + steerAccum;
        // Sway is a random walk within ±swayLimit, params[16] percent of the table width; its sign
        // flips after more than params[15] ticks with non-zero sway.
        int swayLimit = tableWidth * params[16] / 100;
        swayAngle = Gfx.randomInt(-swayLimit, swayLimit) + swayAngle;
        if (swayAngle >= swayLimit) {
            swayAngle = swayLimit;
        }
        if (swayAngle < -swayLimit) {
            swayAngle = -swayLimit;
        }
        if (0 == 0 && swayAngle != 0) {
            swayTicks++;
        }
        if (swayTicks > params[15]) {
            swayAngle = -swayAngle;
            swayTicks = 0;
        }
        // Sway counts with a weight of combo · 5 percent: combo 4 and sway 10 add 2 to the index.
        int tableIndex = angle + this.combo * 100 / 20 * swayAngle / 100;
        // Tables 103 and 102 give the two rotation factors, scaled by 1024, for tableIndex; the
        // heading is rotated by them into steerX and steerY.
        int cosValue = getElement(103, tableIndex);
        int sinValue = getElement(102, tableIndex);
        int[] front = points[0];
        int x = dirX;
        int y = dirY;
        front[6] = steerX = cosValue * x - sinValue * y >> 10;
        front[7] = steerY = cosValue * y + sinValue * x >> 10;
        thrust = throttle;
        this.drifting = drifting;
        // A press with no boost running spends one boost and starts 400 of boost; a press while
        // one runs (boostTime not 400, so not the call that started it) spends one more into
        // boostQueue, which move starts when the current boost ends.
        if (boost && boostTime == 0 && boosts > 0) {
            boosts--;
            boostTime = 400;
        }
        if (boost && boosts > 0 && boostTime > 0 && boostTime != 400) {
            boostQueue++;
            boosts--;
        }
    }

    /**
     * Applies engine force to the driven points and takes one verlet step: each point moves by its
     * last movement plus force, less the damped parts along its heading and sideways.
     * collisionCount lowers the engine power; boostTime both raises the force and counts down
     * here.
     */
    public final void move(int collisionCount) {
        int[] front = this.points[0];
        int[] rear = this.points[1];
        int headingDamping = params[8];
        // Side damping is scaled by GameCore.sideGrip / 1024; hardMode uses params 13 and 14 for
        // both dampings instead.
        int sideDamping = params[9] * GameCore.sideGrip >> 10;
        if (hardMode) {
            headingDamping = params[13];
            sideDamping = params[14];
        }
        // Axes per point: [6,7] heading and [8,9] the heading turned a quarter; the front uses the
        // steered heading, the rear the body heading.
        front[6] = steerX;
        front[7] = steerY;
        front[8] = -steerY;
        front[9] = steerX;
        rear[6] = dirX;
        rear[7] = dirY;
        rear[8] = -dirY;
        rear[9] = dirX;
        int driveMode = params[10];
        if (thrust != 0) {
            int base;
            if (hardMode) {
                base = params[12];
            } else {
                base = params[4];
            }
            int power;
            // Power is base less a random share of params[12] when nothing collides, or less
            // params[12] / (count + 1) with collisions; then up to params[12] is added at random.
            if (collisionCount == 0) {
                power = base - Gfx.randomInt(params[12] / 3, params[12] / 2);
            } else {
                power = base - params[12] / (collisionCount + 1);
            }
            int force = power + Gfx.randomInt(0, params[12]);
            if (boostTime > 0) {
                // A boost adds params[5] percent; while going backwards force is capped at 1200.
                force += force * params[5] / 100;
            }
            if (forwardSpeed < 0 && force > 1200) {
                force = 1200;
            }
            // boostTime is added to the force as it counts down, so a fresh boost adds 400.
            int push = thrust * (force + boostTime);
            // speedScale is raised to at least 600 and scales push by speedScale/1024.
            if (speedScale < 600) {
                speedScale = 600;
            }
            if (speedScale != 1024) {
                push = push * speedScale >> 10;
            }
            // impulse is -push, so throttle -1, which think uses to drive, pushes along the
            // heading and +1 against it.
            int impulse = -push;
            // params[10] chooses the driven points: 0 the rear, 2 the front, 1 both.
            if (driveMode == 0 || driveMode == 1) {
                rear[4] = rear[6] * impulse >> 10;
                rear[5] = rear[7] * impulse >> 10;
            }
            if (driveMode == 2 || driveMode == 1) {
                front[4] = front[6] * impulse >> 10;
                front[5] = front[7] * impulse >> 10;
            }
        }
        int[][] points = this.points;
        // verlet step with separate damping along and across the heading
        for (int n = 0; n < 2; n++) {
            int[] point = points[n];
            int x = point[0];
            int y = point[1];
            int vx = x - point[2];
            int vy = y - point[3];
            int ax = vx + point[4];
            int ay = vy + point[5];
            int sideX = point[8];
            int sideY = point[9];
            int headX = point[6];
            int headY = point[7];
            // Forces act for one step and are cleared.
            point[4] = 0;
            point[5] = 0;
            // Damping 1024 removes a component entirely and 0 keeps it: side damping 768 removes
            // three quarters of sideways motion each step.
            int side = (ax * sideX + ay * sideY >> 10) * sideDamping >> 10;
            int ahead = (ax * headX + ay * headY >> 10) * headingDamping >> 10;
            int moveX = ax - ((ahead * headX >> 10) + (sideX * side >> 10));
            int moveY = ay - ((headY * ahead >> 10) + (sideY * side >> 10));
            // While drifting the rear point moves half as far.
            if (drifting && n == 1) {
                moveY >>= 1;
                moveX >>= 1;
            }
            point[0] += moveX;
            point[1] += moveY;
            point[2] = x;
            point[3] = y;
        }
        // boostTime falls 16 per step, so 400 lasts 25 steps; a queued boost starts when it
        // reaches 0.
        if (boostTime > 0) {
            boostTime -= 16;
            if (boostTime < 0) {
                boostTime = 0;
            }
        }
        if (boostQueue > 0 && boostTime == 0) {
            boostQueue--;
            boostTime = 400;
        }
    }

    /**
     * Keeps each link near its rest length, then pulls the points back inside GameCore.worldBounds.
     * links holds triples: first point, second point, squared rest length >> 10.
     */
    public final void applyConstraints() {
        int[][] points = this.points;
        int[] links = this.links;
        int length = links.length;
        for (int n = 0; n < length; n += 3) {
            int first = links[n];
            int second = links[n + 1];
            int[] p1 = points[first];
            int[] p2 = points[second];
            long rest = links[n + 2];
            long dx = p2[0] - p1[0];
            long dy = p2[1] - p1[1];
            // factor is 0 when the squared length >> 10 equals rest, positive when the points are
            // closer (pushed apart) and negative when farther (pulled together), with no square
            // root. rest 1000 and 3000 now give 1024000 / 4000 - 512 = -256, so each point moves a
            // quarter of the gap toward the other.
            long factor = (rest << 10) / ((dx * dx + dy * dy >> 10) + rest) - 512;
            long shiftX = dx * factor >> 10;
            long shiftY = dy * factor >> 10;
            p1[0] = (int) (p1[0] - shiftX);
            p1[1] = (int) (p1[1] - shiftY);
            p2[0] = (int) (p2[0] + shiftX);
            p2[1] = (int) (p2[1] + shiftY);
        }
        int n = 0;
        // The heading is taken from the constrained points, before the bounds pull.
        updateDirection();
        int[] bounds = GameCore.worldBounds;
        int minX = bounds[0];
        int maxX = bounds[2];
        int minY = bounds[1];
        int maxY = bounds[3];
        // pull points back inside the track
        for (; n < 2; n++) {
            int[] point = points[n];
            int x = point[0];
            int y = point[1];
            // A point outside moves back a quarter of its overshoot per call, so it eases in
            // rather than snapping.
            if (x < minX) {
                x += minX - x >> 2;
            }
            if (x > maxX) {
                x += maxX - x >> 2;
            }
            if (y < minY) {
                y += minY - y >> 2;
            }
            if (y > maxY) {
                y += maxY - y >> 2;
            }
            point[0] = x;
            point[1] = y;
        }
    }

    /**
     * Pushes this racer's points away from a round obstacle at (x, y). Returns 0 when nothing came
     * close, else 8192 plus the last push strength, so any hit gives a non-zero result.
     */
    public final int pushAway(int x, int y, int radius, int frame) {
        // Rough test in whole units (>> 10): reach 20 plus the radius.
        int range = 20 + (radius >> 10);
        int force = 0;
        int dx = posX - x >> 10;
        boolean hit = false;
        int dy = posY - y >> 10;
        if (dx <= range && dy <= range) {
            predict(frame);
            int length = points.length;
            // 409600 is (20 << 10)² >> 10, the squared 20-unit reach in the scale of distance,
            // widened by the radius.
            int limit = 409600 + (radius * radius >> 10);
            for (int n = 0; n < length; n++) {
                long offsetX = points[n][0] - x;
                long offsetY = points[n][1] - y;
                long distance = offsetX * offsetX + offsetY * offsetY >> 10;
                // Above speed 8000 distance counts half, above 12000 a quarter, so faster racers
                // are pushed harder and from farther out.
                if (speed > 8000) {
                    distance -= distance / 2;
                }
                if (speed > 12000) {
                    distance -= distance / 2;
                }
                if (distance < limit) {
                    // Strength follows the applyConstraints curve, 512 at distance 0 and 0 at the
                    // limit, taken to 60 percent and, above 150, to 60 percent again: distance 0
                    // gives 512, 307, 184, and the method returns 8376.
                    force = (int) ((limit << 10) / (distance + limit) - 512) * 60 / 100;
                    hit = true;
                    if (force > 150) {
                        force = force * 60 / 100;
                    }
                    int[] point = points[n];
                    point[0] = (int) (point[0] + (offsetX * force >> 10));
                    point[1] = (int) (point[1] + (offsetY * force >> 10));
                }
            }
            if (hit) {
                return 8192 + force;
            }
        }
        return 0;
    }

    /**
     * Separates overlapping points of two racers, testing each point of one against each of the
     * other; returns true when any pair overlapped, false for the racer itself.
     */
    public final boolean collide(Renderer other, int frame) {
        boolean hit = false;
        if (other != this) {
            predict(frame);
            other.predict(frame);
            int mass = params[7];
            int otherMass = other.params[7];
            int length = points.length;
            for (int n = 0; n < length; n++) {
                for (int k = 0; k < length; k++) {
                    int dx = points[n][0] - other.points[k][0];
                    int dy = points[n][1] - other.points[k][1];
                    int absX;
                    if (dx < 0) {
                        absX = -dx;
                    } else {
                        absX = dx;
                    }
                    int absY;
                    if (dy < 0) {
                        absY = -dy;
                    } else {
                        absY = dy;
                    }
                    // A box test comes first, then the squared distance from Gfx.lengthSquared.
                    if (absX < 409600 && absY < 409600) {
                        int distance = Gfx.lengthSquared(dx, dy);
                        if (distance < 409600) {
                            // 419430400 is 409600 << 10, so strength is the same 0..512 curve,
                            // divided by the summed masses. Each side moves by its partner's mass,
                            // so the lighter racer is moved more.
                            int strength = (419430400 / (distance + 409600) - 512 << 10) / (mass + otherMass);
                            int pushY = dy * strength >> 10;
                            int[] ownPoint = points[n];
                            int pushX = dx * strength >> 10;
                            int[] otherPoint = other.points[k];
                            otherPoint[0] -= pushX * mass >> 10;
                            otherPoint[1] -= pushY * mass >> 10;
                            ownPoint[0] += pushX * otherMass >> 10;
                            ownPoint[1] += pushY * otherMass >> 10;
                            hit = true;
                        }
                    }
                }
            }
            return hit;
        }
        return false;
    }

    /**
     * Draws an ARGB array clipped by hand to the current clip: the anchor is applied, the
     * translation removed so clip and image share absolute coordinates, their overlap found, and
     * only that part drawn from the matching offset in rgb. Exceptions from drawRGB are ignored
     * and the translation is restored either way.
     */
    public static final void drawRgb(Graphics graphics, int[] rgb, int x, int y, int width, int height, int scanLength,
            boolean alpha, int anchor) {
        if ((anchor & 8) != 0) {
            x -= width;
        }
        if ((anchor & 0x20) != 0) {
            y -= height;
        }
        if ((anchor & 1) != 0) {
            x -= width >> 1;
        }
        if ((anchor & 2) != 0) {
            y -= height >> 1;
        }
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        int absY = y + translateY;
        graphics.translate(-translateX, -translateY);
        int absX = x + translateX;
        int[] clip = clipArea;
        setBounds(clip, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
        setBounds(imageBounds, absX, absY, width, height);
        int[] area = imageBounds;
        if (clip[0] < area[0]) {
            clip[0] = area[0];
        }
        if (clip[1] < area[1]) {
            clip[1] = area[1];
        }
        if (clip[2] > area[2]) {
            clip[2] = area[2];
        }
        if (clip[3] > area[3]) {
            clip[3] = area[3];
        }
        boolean empty;
        if (clip[2] > clip[0] && clip[3] > clip[1]) {
            empty = false;
        } else {
            empty = true;
        }
        if (!empty) {
            int left = clip[0];
            int top = clip[1];
            int visibleWidth = clip[2] - left;
            int visibleHeight = clip[3] - top;
            // offset starts at the overlap's first pixel: 5 columns and 2 rows into the image give
            // 5 + 2 · scanLength.
            int offset = left - absX + (top - absY) * scanLength;
            try {
                graphics.drawRGB(rgb, offset, scanLength, left, top, visibleWidth, visibleHeight, alpha);
            } catch (Exception e) {}
        }
        graphics.translate(translateX, translateY);
    }

    /**
     * Derives position, speed and heading from the points after a step, and rebuilds extent and
     * screenBounds. frame drives particle emission.
     */
    public final void update(int frame) {
        int[] front = points[0];
        int[] rear = points[1];
        posX = front[0] + rear[0] >> 1;
        posY = front[1] + rear[1] >> 1;
        lastX = front[2] + rear[2] >> 1;
        lastY = front[3] + rear[3] >> 1;
        int dx = posX - lastX;
        int dy = posY - lastY;
        speed = Gfx.approxDistance(dx, dy);
        // speedSum and speedSamples are static, so every racer updated adds to one shared sum.
        // Every ninth call stores sum / 8 as avgSpeed and restarts without adding its own speed.
        if (speedSamples >= 8) {
            prevAvgSpeed = avgSpeed;
            avgSpeed = speedSum / 8;
            speedSamples = 0;
            speedSum = 0;
        } else {
            speedSum += speed;
            speedSamples++;
        }
        updateDirection();
        rear[6] = dirX;
        rear[7] = dirY;
        // forwardSpeed is the last step measured along the heading, negative when going backwards.
        forwardSpeed = dx * dirX + dy * dirY >> 10;
        resetBounds(this.extent);
        for (int n = 0; n < 2; n++) {
            int[] point = points[n];
            boolean player = false;
            if (slot == 0) {
                player = true;
            }
            // Only slot 0 emits skid particles, from the front point on odd frames.
            if ((frame & 1) == 1 && player && n == 0 && GameCore.skidLifeByCombo[combo] > 0) {
                for (int k = 0; k < 2; k++) {
                    GameCore.spawnMarker(point[0], point[1], 0, GameCore.skidLifeByCombo[combo], 2, slot);
                }
            }
            if (frame > 0 && n == 1 && boostTime > 0) {
                // Two trails start on either side of the rear point, offset across the heading by
                // dirY << 3 and dirX << 3: 8 whole units each way for a heading of 1024.
                GameCore.spawnBoostTrail(point[0] + (dirY << 3), point[1] - (dirX << 3), 0, 10, 1);
                GameCore.spawnBoostTrail(point[0] - (dirY << 3), point[1] + (dirX << 3), 0, 10, 2);
            }
            extendBounds(this.extent, point[0], point[1]);
        }
        // extent is the bounding box of the points in whole units, plus 2 on each side. screenBounds
        // keeps x and halves y, the same scale draw uses.
        shiftAll(this.extent, 10);
        int[] extent = this.extent;
        extent[0] -= 2;
        extent[1] -= 2;
        extent[2] += 2;
        extent[3] += 2;
        screenBounds[0] = this.extent[0];
        screenBounds[2] = this.extent[2];
        screenBounds[1] = this.extent[1] >> 1;
        screenBounds[3] = this.extent[3] >> 1;
    }

    /**
     * Places this racer at (spawnX, spawnY) with the stats of type typeIndex. params is row
     * typeIndex of int table 289, 19 values per row.
     */
    public final void spawn() {
        boostTime = 0;
        boostQueue = 0;
        int[] table = getInts(289);
        params = new int[19];
        System.arraycopy(table, typeIndex * 19, params, 0, 19);
        // Bit mapId of params[11] selects hard handling: mapId 2 with params[11] = 4 sets
        // hardMode.
        hardMode = (1 << GameCore.mapId & params[11]) != 0;
        int[] target = null;
        switch (aiMode) {
            case 1:
                target = GameCore.getTargetPoint(3, this, checkpoint);
                break;
            case 2:
                target = GameCore.getTargetPoint(5, this, -1);
                break;
            case 3:
                target = GameCore.getTargetPoint(0, this, -1);
                break;
            default:
                break;
        }
        // target[0] == Integer.MIN_VALUE means no target, giving the default heading (0, -1024).
        // Otherwise the heading is the target-to-spawn vector turned a quarter and scaled to
        // length 1024, computed at << 5 with Gfx.fixedLength.
        if (target != null && target[0] != Integer.MIN_VALUE) {
            // face the first target
            int x = spawnX >> 10;
            int y = spawnY >> 10;
            int dx = x - target[0] << 5;
            int dy = y - target[1] << 5;
            int length = Gfx.fixedLength(dx, dy);
            int startY = -((dx << 10) / length);
            startDirX = (dy << 10) / length;
            startDirY = startY;
        } else {
            startDirX = 0;
            startDirY = -1024;
        }
        dirX = startDirX;
        dirY = startDirY;
        points = new int[2][10];
        for (int n = 0; n < 2; n++) {
            int[] point = points[n];
            // Local offsets from table 99 are scaled by 1330 and rotated by the heading. The
            // previous position equals the current one, so the racer starts at rest.
            int localX = getValue(99, n, 0) * 1330;
            int localY = getValue(99, n, 1) * 1330;
            point[0] = point[2] = localX * dirX - localY * dirY >> 10;
            point[1] = point[3] = localX * dirY + localY * dirX >> 10;
        }
        // The one link is made once per racer from row 0 of table 100; its rest value is the
        // squared spacing of the points at spawn, >> 10.
        if (links == null) {
            int n = 0;
            links = new int[3];
            for (; n < 1; n++) {
                int first = getValue(100, 0, 0);
                int second = getValue(100, 0, 1);
                int[] p1 = points[first];
                int[] p2 = points[second];
                long dx = p2[0] - p1[0];
                long dy = p2[1] - p1[1];
                int rest = (int) (dx * dx + dy * dy >> 10);
                links[0] = first;
                links[1] = second;
                links[2] = rest;
            }
        }
        // The points are built around the origin and moved to the spawn point; update then derives
        // position and heading, and predict(0) resets lastFrame so the look-ahead point is
        // computed at once.
        translate(spawnX, spawnY);
        translate(0, 0);
        update(0);
        predict(0);
    }

    /**
     * Chooses turn and throttle for a computer racer and hands them to steer. Targets come from
     * GameCore.getTargetPoint in whole units, measured from this racer's position with a random
     * offset added or taken away, so paths vary. Unless avoid moved the aim point this frame, the
     * racer follows its aiMode; otherwise it steers toward the moved aim point and drives only
     * below speed 2048.
     */
    public final void think() {
        int x = posX >> 10;
        int y = posY >> 10;
        int throttle = 0;
        int turn = 0;
        int jitterX;
        int jitterY;
        if (Gfx.randomInt(0, 3) > 0) {
            jitterX = x + Gfx.randomInt(0, 50);
            jitterY = y + Gfx.randomInt(0, 50);
        } else {
            jitterX = x - Gfx.randomInt(0, 50);
            jitterY = y - Gfx.randomInt(0, 50);
        }
        if (predictX == aimX && predictY == aimY) {
            if (aiMode == 1) {
                // follow the route waypoints
                int[] target;
                if (!GameCore.aiFollowsPath) {
                    target = GameCore.getTargetPoint(3, this, checkpoint);
                } else {
                    target = GameCore.getTargetPoint(2, this, waypoint);
                }
                int targetX = target[0];
                int targetY = target[1];
                if (targetX != Integer.MIN_VALUE) {
                    int dx = targetX - jitterX;
                    int dy = targetY - jitterY;
                    // 4900 is 70²: within 70 units the waypoint counts as reached and the next one
                    // is taken.
                    if (dx * dx + dy * dy >= 4900) {
                        turn = steerTowards(this.scratch, dx, dy);
                        // scratch[0] is the sine of the angle to the target, scale 1024. Fast and
                        // off course while going forward, the racer brakes with throttle 1: speed
                        // 8000 at a right angle gives 8000 > 6000.
                        if (Math.abs(speed * this.scratch[0] >> 10) > 6000 && forwardSpeed > 0) {
                            throttle = 1;
                        } else {
                            throttle = -1;
                        }
                    } else {
                        waypoint++;
                        waypointsPassed++;
                    }
                } else if (GameCore.aiFollowsPath) {
                    // The waypoint index wraps at the path length, the height of
                    // GameCore.pathId.
                    waypoint %= getHeight(GameCore.pathId);
                }
            }
            if (aiMode == 2) {
                int[] target = GameCore.getTargetPoint(5, this, -1);
                int targetX = target[0];
                int targetY = target[1];
                if (targetX != Integer.MIN_VALUE) {
                    int dy = targetY - jitterY;
                    int[] scratch = this.scratch;
                    int dx = targetX - jitterX;
                    turn = steerTowards(scratch, dx, dy);
                    // Mode 2 drives only while farther than 32 units (1024 = 32²).
                    if (dx * dx + dy * dy > 1024) {
                        throttle = -1;
                    }
                }
            }
            if (aiMode == 3) {
                // flee from the target, or wander when it is far away
                int[] target = GameCore.getTargetPoint(0, this, -1);
                int targetX = target[0];
                int targetY = target[1];
                if (targetX != Integer.MIN_VALUE) {
                    int dx = jitterX - targetX;
                    int dy = jitterY - targetY;
                    // Within 65536 of the target the racer flees; edges marks the walls it is
                    // within 131072 of: 1 left, 2 top, 4 right, 8 bottom.
                    if (Gfx.approxDistance(dx, dy) < 65536) {
                        int edges = 0;
                        int[] bounds = GameCore.worldBounds;
                        int minX = bounds[0] + 131072;
                        int maxX = bounds[2] - 131072;
                        int minY = bounds[1] + 131072;
                        int maxY = bounds[3] - 131072;
                        if (posX >= minX) {
                            if (posX > maxX) {
                                edges = 4;
                            }
                        } else {
                            edges = 1;
                        }
                        if (posY >= minY) {
                            if (posY > maxY) {
                                edges |= 8;
                            }
                        } else {
                            edges |= 2;
                        }
                        // Near a wall, a flee vector pointing into it is shifted 65536 away from
                        // it, turning the racer along or off the wall.
                        if (edges != 0) {
                            if ((edges & 1) == 0) {
                                if ((edges & 4) != 0 && dx > 0) {
                                    dx -= 65536;
                                }
                            } else if (dx < 0) {
                                dx += 65536;
                            }
                            if ((edges & 2) == 0) {
                                if ((edges & 8) != 0 && dy > 0) {
                                    dy -= 65536;
                                }
                            } else if (dy < 0) {
                                dy += 65536;
                            }
                        }
                        turn = steerTowards(this.scratch, dx, dy);
                    } else {
                        // Far from the target, a random wander heading is chosen when none is set
                        // or on every 16th frame (lastFrame & 15), and kept in between.
                        if (wanderSteer == 0 || (lastFrame & 0xf) == 0) {
                            int[] bounds = GameCore.worldBounds;
                            int wanderX = (Gfx.randomInt(bounds[0], bounds[2]) >> 10) - targetX;
                            int wanderY = (Gfx.randomInt(bounds[1], bounds[3]) >> 10) - targetY;
                            wanderSteer = steerTowards(this.scratch, wanderX, wanderY);
                        }
                        turn = wanderSteer;
                    }
                    throttle = -1;
                }
            }
        } else {
            int dx = (aimX >> 10) - jitterX;
            int dy = (aimY >> 10) - jitterY;
            turn = steerTowards(this.scratch, dx, dy);
            if (speed < 2048) {
                throttle = -1;
            } else {
                throttle = 0;
            }
        }
        steer(turn, throttle, false, false);
    }

    /**
     * Drops the first item of screen target showing textId; a screen without such an item is left
     * as it is.
     */
    private static void removeItem(int target, int textId) {
        byte[][] items = screenTable[target];
        int length = items.length;
        int n = 0;
        int found;
        while (true) {
            if (n >= length) {
                found = -1;
                break;
            }
            if (getTextId(items[n]) == textId) {
                found = n;
                break;
            }
            n++;
        }
        if (found >= 0) {
            int kept = 0;
            byte[][] remaining = new byte[length - 1][];
            for (int source = 0; source < length; source++) {
                if (source != found) {
                    remaining[kept++] = items[source];
                }
            }
            screenTable[target] = remaining;
        }
    }

    /**
     * Writes the score kept by prepareScore into its table and saves all 24 tables to record 1.
     * Returns the position found, or -1 when the score does not qualify and nothing is stored.
     */
    public static final int submitScore() {
        int table = pendingTable;
        int score = pendingScore;
        int position = findScorePosition(table, score, pendingOrder);
        int[] scores = highScores[table];
        if (position >= 0) {
            for (int n = -1; n >= position; n--) {
                scores[n + 1] = scores[n];
            }
            scores[position] = score;
            // Each table's single score is written as a 4-byte int, 96 bytes in all; a failed
            // write still returns the position.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                for (int n = 0; n < 24; n++) {
                    for (int k = 0; k < 1; k++) {
                        out.writeInt(highScores[n][k]);
                    }
                }
                out.close();
                storeRecord(1, bytes.toByteArray());
                writeRecord(1);
            } catch (Exception e) {
                return position;
            } finally {
                close(out);
            }
        }
        return position;
    }

    /**
     * Serializes settings as 4-byte ints into record 0. storeRecord marks the record dirty only
     * when the bytes changed, and writeRecord writes only a dirty, loaded record, so unchanged
     * settings cost no write.
     */
    public static final void saveSettings() {
        int[] values = settings;
        int length = values.length;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(length << 2);
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int n = 0; n < length; n++) {
                out.writeInt(values[n]);
            }
        } catch (Exception e) {} finally {
            close(out);
        }
        storeRecord(0, bytes.toByteArray());
        writeRecord(0);
    }

    /**
     * Advances the front end one step. In start-up state it runs one phase per call; otherwise it
     * updates sound, turns pointer and soft key presses into commands, and then either runs the
     * game tick or handles menu navigation and text input. Nothing runs while busy.
     */
    public static final void tick() {
        if (!busy) {
            if (state != 0) {
                if (sound != null) {
                    sound.update();
                }
                // A pointer press on a soft key label acts once as that soft key.
                for (int n = 0; n < 2; n++) {
                    if (!Gfx.softKeysHidden && Gfx.getPointerEvent() == 1
                            && intersects(hotspots[n], Gfx.getPointerX(), Gfx.getPointerY(), 0, 0)) {
                        Gfx.keyPressed(-6 - n);
                        Gfx.setPointerRelease(Gfx.getPointerX(), Gfx.getPointerY());
                    }
                }
                boolean handled;
                // Fire on a menu runs the screen's left soft key command.
                if (state == 1 && Gfx.consumeFire()) {
                    byte command = screenInfo[screen][2];
                    if (command >= 0) {
                        execute(Gfx.commands[command][3], -1);
                    }
                    handled = true;
                } else {
                    int key = Gfx.consumeCommands();
                    if (key != 0) {
                        switch (state) {
                            case 1:
                                {
                                    int slot = -1;
                                    // 131072 runs the left soft key command and 262144 the right
                                    // one; 524288 acts as the right one, or as the left on text
                                    // screens that have no right command.
                                    if (key == 131072 && leftSoftKey) {
                                        slot = 2;
                                    }
                                    if (key == 262144 && rightSoftKey) {
                                        slot = 3;
                                    }
                                    if (key == 524288 && rightSoftKey) {
                                        slot = 3;
                                        if (getScreenType(screen) == 2 && screenInfo[screen][3] < 0) {
                                            slot = 2;
                                        }
                                    }
                                    if (slot != -1) {
                                        byte command = screenInfo[screen][slot];
                                        if (command >= 0) {
                                            execute(Gfx.commands[command][3], -1);
                                        }
                                    }
                                    handled = true;
                                    break;
                                }
                            case 2:
                                // In game, 131072 and 524288 open the pause menu and 262144 shows
                                // screen 7.
                                if (key == 131072 || key == 524288) {
                                    openPauseMenu();
                                }
                                if (key == 262144) {
                                    showScreen(7, false);
                                }
                                handled = true;
                                break;
                            default:
                                handled = false;
                                break;
                        }
                    } else {
                        handled = false;
                    }
                }
                if (!handled) {
                    // The game ticks only while no exit countdown runs (negative); the countdown
                    // reaching exactly 0 returns to screen 0.
                    if (state == 2 && exitCountdown < 0) {
                        GameCore.tickGame();
                    }
                    if (--exitCountdown == 0) {
                        showScreen(0, false);
                    }
                    if (state == 1) {
                        if (getScreenType(screen) == 3) {
                            // text input screen
                            if (screen == -1) {
                                if (Gfx.consumeKey(1)) {
                                    select(screen, selection - 1, -1, false);
                                }
                                if (Gfx.consumeKey(4)) {
                                    select(screen, selection + 1, 1, false);
                                }
                            }
                            // Input keys: 32768 toggles case (command 62), 65536 types '_' and
                            // moves on, 8 moves the cursor left, 2 right, and the digit keys type
                            // by multi-tap.
                            if (Gfx.consumeKey(32768)) {
                                execute(62, -1);
                                return;
                            }
                            if (!Gfx.consumeKey(65536)) {
                                if (!Gfx.consumeKey(8)) {
                                    if (!Gfx.consumeKey(2)) {
                                        // Multi-tap: the same key again within the timeout cycles
                                        // through its characters, while another key commits the
                                        // pending one first. Keys with several characters wait 12
                                        // ticks and single-character keys 1, so those commit in
                                        // the same tick. Mode 0 upper-cases the letter and mode 2
                                        // types the digit: key 2 pressed twice quickly gives 'A'
                                        // then 'B'.
                                        for (int digit = 0; digit <= 9; digit++) {
                                            if (Gfx.consumeKey(32 << digit)) {
                                                int timeout;
                                                if (keyChars[digit].length <= 1) {
                                                    timeout = 1;
                                                } else {
                                                    timeout = 12;
                                                }
                                                keyTimeout = timeout;
                                                if (digit == lastKey && caseMode != 2) {
                                                    keyCycle++;
                                                    keyCycle %= keyChars[digit].length;
                                                } else {
                                                    if (typedChar != '\0') {
                                                        moveCursor(1);
                                                    }
                                                    lastKey = digit;
                                                    keyCycle = 0;
                                                }
                                                typedChar = keyChars[digit][keyCycle];
                                                if (caseMode != 0) {
                                                    if (caseMode == 2) {
                                                        typedChar = keyChars[digit][keyChars[digit].length - 1];
                                                    }
                                                } else {
                                                    typedChar = Character.toUpperCase(typedChar);
                                                }
                                                insertChar(typedChar);
                                            }
                                        }
                                        if (--keyTimeout == 0) {
                                            moveCursor(1);
                                            resetKeyInput();
                                        }
                                        // On input screens both soft key commands are cleared in
                                        // screenInfo itself, so they stay off for that screen.
                                        rightSoftKey = true;
                                        leftSoftKey = false;
                                        screenInfo[screen][2] = -1;
                                        screenInfo[screen][3] = -1;
                                        Gfx.setCommands(-1, -1);
                                        return;
                                    }
                                    moveCursor(1);
                                    return;
                                }
                                moveCursor(-1);
                                return;
                            }
                            insertChar('_');
                            moveCursor(1);
                            resetKeyInput();
                        } else {
                            if (Gfx.consumeUp()) {
                                select(screen, selection - 1, -1, false);
                            }
                            if (Gfx.consumeDown()) {
                                select(screen, selection + 1, 1, false);
                            }
                            if (Gfx.consumeFire()) {
                                activateSelection();
                            }
                            if (GameCore.isDisabled() && !Gfx.consumeLeft()) {
                                Gfx.consumeRight();
                            }
                            if (screen == 27) {
                                // sound question times out after about eleven seconds
                                elapsed = (int) (Gfx.getMillis() - timerStart);
                                if (lastTimerUpdate == -1) {
                                    lastTimerUpdate = elapsed;
                                }
                                if (elapsed < 10999) {
                                    if (elapsed - lastTimerUpdate >= 1000) {
                                        lastTimerUpdate = elapsed;
                                        updateTimerText();
                                        refreshScreen();
                                    }
                                } else {
                                    nextPhase();
                                    setState(0, -1);
                                }
                            }
                            // On screen 32 left and right page through the texts.
                            if (screen == 32) {
                                if (Gfx.consumeLeft()) {
                                    execute(37, -1);
                                }
                                if (Gfx.consumeRight()) {
                                    execute(37, 1);
                                    return;
                                }
                            }
                        }
                    }
                }
            } else {
                // start-up sequence, one phase per tick
                if (phase == 0) {
                    // Phase 0 marks no splash as running and moves on.
                    splashIndex = -1;
                    nextPhase();
                    return;
                }
                // Phase 1 names the record stores after the MIDlet, loads settings and high
                // scores, and loads the saved or forced language.
                if (phase == 1) {
                    recordNames = new String[]{new StringBuffer().append(appInfo[0]).append("_opt").toString(),
                            new StringBuffer().append(appInfo[0]).append("_his").toString()};
                    recordData = new byte[recordNames.length][];
                    byte[] data = readRecord(0, false);
                    int[] values = null;
                    // recordStatus 0 means the settings record was read; its bytes are taken as
                    // ints and the cached copy dropped.
                    if (recordStatus == 0) {
                        DataInputStream stream = openStream(data);
                        values = new int[data.length >> 2];
                        try {
                            readInts(stream, values);
                        } catch (Exception e) {} finally {
                            close(stream);
                        }
                        recordData[0] = null;
                    }
                    settings = values;
                    if (settings != null && takeRecordStatus() != 1) {
                        // Settings of the wrong size, anything but 26 ints, are deleted and
                        // replaced by defaults marked dirty, so they are written back.
                        if (settings.length != 26) {
                            deleteRecord(0);
                            settings = null;
                            initSettings(true);
                            markDirty(0);
                        }
                    } else {
                        initSettings(true);
                    }
                    loadHighScores();
                    int savedLanguage = settings[4];
                    if (forcedLanguage == null) {
                        // 5 means no language chosen yet; texts load in language 0 until the
                        // player picks one in phase 6.
                        if (savedLanguage == 5) {
                            savedLanguage = 0;
                        }
                        selectLanguage(savedLanguage);
                    } else {
                        loadLanguage(forcedLanguage);
                        settings[4] = languageIndex;
                    }
                    nextPhase();
                    return;
                }
                if (phase != 2) {
                    if (phase == 3) {
                        // Phase 3 sets up fonts and list geometry, screen parents and selection
                        // arrays, removes menu items that do not apply and creates the sound
                        // layer.
                        Gfx.init();
                        textFont = Gfx.SMALL_FONT;
                        arrowSpace = Gfx.getAnimationFrameHeight(18) + 3;
                        Gfx.getFontHeight(Gfx.LARGE_FONT);
                        canvasHeight = Gfx.getContentHeight();
                        viewHeight = canvasHeight;
                        menuBottom = viewHeight - arrowSpace;
                        listBottom = menuBottom;
                        listWidth = Gfx.screenWidth - 8;
                        // parentScreens and savedSelection are sized from screenInfo, so res.bin
                        // must have been read in phase 2.
                        parentScreens = new byte[screenInfo.length];
                        setParent(0, 22);
                        savedSelection = new byte[screenInfo.length];
                        labelWidths = new int[24];
                        if (forcedLanguage != null) {
                            // Item 57 goes when a language is forced, items 1 and 2 without the
                            // sound question, item 128 when there is no catalog URL or catalogMode
                            // is 0.
                            removeItem(11, 57);
                        }
                        if (!askSound) {
                            removeItem(11, 1);
                            removeItem(11, 2);
                        }
                        boolean noCatalog;
                        if (catalogUrl != null) {
                            noCatalog = false;
                        } else {
                            noCatalog = true;
                        }
                        boolean hideCatalog = false;
                        if (noCatalog) {
                            hideCatalog = true;
                        }
                        if (catalogMode == 0) {
                            hideCatalog = true;
                        }
                        if (hideCatalog) {
                            removeItem(0, 128);
                        }
                        setupSoftKeyTexts();
                        // Screen 30 keeps a single row, a copy of its first item.
                        byte[] template = screenTable[30][0];
                        byte[][] rows = new byte[1][5];
                        for (int n = 0; n < 1; n++) {
                            System.arraycopy(template, 0, rows[n], 0, 5);
                        }
                        screenTable[30] = rows;
                        sound = new TileLayer(false, false, false);
                        nextPhase();
                        return;
                    }
                    if (phase == 4) {
                        GameCore.initGame();
                        nextPhase();
                        return;
                    }
                    // Phase 5 waits for splash 0, started while loading, to end or be skipped.
                    if (phase == 5) {
                        updateSplash(isBackPressed());
                        return;
                    }
                    if (phase == 6) {
                        // Phase 6 opens the language menu when none was chosen; command 25 then
                        // moves start-up on.
                        if (settings[4] == 5) {
                            showScreen(28, false);
                            return;
                        }
                        nextPhase();
                        return;
                    }
                    if (phase == 7) {
                        // Phase 7 asks about sound with a countdown; answers 50 and 51, or the
                        // timeout, move on.
                        if (askSound) {
                            updateTimerText();
                            timerStart = Gfx.getMillis();
                            showScreen(27, false);
                            return;
                        }
                        nextPhase();
                        return;
                    }
                    if (phase == 8) {
                        // Phase 8 steps over phase 9 as well.
                        nextPhase();
                        nextPhase();
                        return;
                    }
                    if (phase != 9) {
                        if (phase == 10) {
                            nextPhase();
                            return;
                        }
                        if (phase == 11) {
                            // Phases 11 and 12 show splashes 1 and 2 for 2 and 10 seconds; the
                            // back key skips them.
                            if (splashIndex >= 0) {
                                updateSplash(isBackPressed());
                                return;
                            }
                            startSplash(1, 2000);
                            return;
                        }
                        if (phase == 12) {
                            if (splashIndex >= 0) {
                                updateSplash(isBackPressed());
                                return;
                            }
                            startSplash(2, 10000);
                            return;
                        }
                        if (phase == 13) {
                            // Phase 13 opens the main menu, or in demo mode runs command 64.
                            if (!demoMode) {
                                showScreen(0, false);
                                return;
                            }
                            execute(64, -1);
                            return;
                        }
                    }
                } else if (resourceCount == 0) {
                    // Phase 2 reads res.bin: a 16-bit count, then the type and body of each entry.
                    // The arrays get 16 spare slots, splash 0 starts once its image (index 10) is
                    // loaded, and the screen repaints every 32 entries. An exception or running
                    // out of memory stops loading there, leaving later slots empty, and start-up
                    // goes on.
                    DataInputStream stream = openResource("/res/res.bin");
                    try {
                        int n = 0;
                        resourceCount = stream.readShort();
                        resourceCapacity = resourceCount + 16;
                        resourceFlags = new byte[resourceCapacity];
                        resWidths = new short[resourceCapacity];
                        resHeights = new short[resourceCapacity];
                        resources = new Object[resourceCapacity];
                        progressTotal = resourceCount;
                        Gfx.repaintNow();
                        loadIndex = 0;
                        while (n < resourceCount) {
                            byte type = stream.readByte();
                            readResource(stream, loadIndex, type);
                            loadIndex++;
                            int loaded = loadIndex;
                            loadProgress = loaded;
                            if (loadIndex > splashImageId(0) && splashIndex < 0) {
                                startSplash(0, 2000);
                            }
                            if ((loaded & 0x1f) == 0) {
                                Gfx.repaintNow();
                            }
                            n++;
                            Gfx.updateTime();
                        }
                    } catch (OutOfMemoryError | Exception e) {} finally {
                        close(stream);
                    }
                    System.gc();
                    nextPhase();
                    return;
                }
            }
        }
    }

    /**
     * Runs a menu command with its argument. Commands not handled here go to GameCore.onMenuAction.
     */
    public static final void execute(int command, int argument) {
        switch (command) {
            case 0:
                break;
            case 1:
                activateSelection();
                return;
            case 2:
                execute(3, -1);
                return;
            case 3:
                // Back: parent -2 starts the game, -3 returns to start-up state, and any other
                // value shows that parent screen.
                if (parentScreens[screen] == -2) {
                    execute(5, -1);
                    return;
                }
                if (parentScreens[screen] != -3) {
                    showScreen(parentScreens[screen], false);
                    return;
                }
                setState(0, -1);
                return;
            case 4:
                // Commands 4 and 7 show a screen without remembering the current one; 6 remembers
                // it, so back returns there.
                showScreen(argument, false);
                return;
            case 5:
                setState(2, -1);
                return;
            case 6:
                showScreen(argument, true);
                return;
            case 7:
                showScreen(argument, false);
                return;
            case 9:
                stopSounds();
                Gfx.setCommands(-1, -1);
                // state is already 2 while GameCore.startLevel runs; setState then does the full
                // switch.
                state = 2;
                GameCore.startLevel(true);
                setState(2, -1);
                return;
            case 14:
                GameCore.resetLevel(true);
                setState(2, -1);
                return;
            case 16:
                execute(4, 0);
                return;
            case 17:
                saveAll();
                return;
            case 26:
                {
                    // Command 26 deletes both records and clears settings 6 to 18; sound, volumes
                    // and language stay in memory and are saved again.
                    showBusy(111);
                    int length = recordNames.length;
                    for (int n = 0; n < length; n++) {
                        deleteRecord(n);
                    }
                    initSettings(false);
                    saveSettings();
                    loadHighScores();
                    hideBusyAndRefresh();
                    execute(3, -1);
                    return;
                }
            case 28:
                {
                    // Toggles settings[argument] between 0 and 1.
                    int value = settings[argument];
                    int[] values = settings;
                    int toggled;
                    if (value == 0) {
                        toggled = 1;
                    } else {
                        toggled = 0;
                    }
                    values[argument] = toggled;
                    refreshScreen();
                    return;
                }
            case 36:
                {
                    int backCommand;
                    // Screen 32's right soft key becomes command 4 in game and 1 otherwise; a last
                    // item with text 29 runs command 5 (into the game) in game and 3 (back)
                    // elsewhere.
                    if (state == 2) {
                        backCommand = 4;
                    } else {
                        backCommand = 1;
                    }
                    screenInfo[32][3] = (byte) backCommand;
                    int last = getItemCount(32) - 1;
                    if (getItemTextId(32, last) == 29) {
                        int itemCommand;
                        if (state != 2) {
                            itemCommand = 3;
                        } else {
                            itemCommand = 5;
                        }
                        screenTable[32][last][1] = (byte) itemCommand;
                    }
                    showScreen(32, true);
                    return;
                }
            case 37:
                {
                    // browse through all texts
                    textIndex += argument;
                    if (textIndex < 0) {
                        textIndex = texts.length - 1;
                    }
                    if (textIndex >= texts.length) {
                        textIndex = 0;
                    }
                    int index = textIndex;
                    if (index < 0) {
                        index &= 0xff;
                    }
                    String text;
                    // Texts below 27 are shown from baseTexts, as loaded, not as formatText last
                    // filled them.
                    if (index >= 27) {
                        text = texts[index];
                    } else {
                        text = baseTexts[index];
                    }
                    setText(167, text);
                    // Text 23 shows the 1-based index and the count.
                    formatText(23, String.valueOf(textIndex + 1), String.valueOf(texts.length));
                    refreshScreen();
                    return;
                }
            default:
                if (command != 25) {
                    if (command != 62) {
                        if (command == 18) {
                            // always throws a NullPointerException
                            int length = ((Object[]) null).length;
                            return;
                        }
                        if (command != 19) {
                            if (command == 27) {
                                // Command 27 toggles sound when argument is 0, then applies the
                                // volumes; music restarts unless the screen's parent is 10.
                                int value = settings[argument];
                                if (argument == 0) {
                                    int[] values = settings;
                                    int toggled;
                                    if (value != 0) {
                                        toggled = 0;
                                    } else {
                                        toggled = 1;
                                    }
                                    values[argument] = toggled;
                                }
                                applyVolume();
                                if (parentScreens[screen] != 10) {
                                    startMusic(false);
                                    refreshScreen();
                                    return;
                                }
                                refreshScreen();
                                return;
                            }
                            if (command != 50) {
                                if (command != 51) {
                                    if (command != 31) {
                                        if (command != 33) {
                                            if (command != 32 && command != 34) {
                                                GameCore.onMenuAction(command, argument);
                                                return;
                                            }
                                            break;
                                        }
                                        // Command 33 hands catalogUrl to the platform and then
                                        // calls saveAll, which ends the engine loop.
                                        try {
                                            MIDlet midlet = GameMidlet.instance;
                                            String url = catalogUrl;
                                            try {
                                                midlet.platformRequest(url);
                                            } catch (Throwable e) {}
                                            saveAll();
                                            return;
                                        } catch (Exception e) {
                                            break;
                                        }
                                    }
                                    showScreen(26, true);
                                    return;
                                }
                                // Commands 51 and 50 answer the sound question, off and on;
                                // start-up continues and settings are saved.
                                settings[0] = 0;
                                nextPhase();
                                setState(0, -1);
                                saveSettings();
                                return;
                            }
                            settings[0] = 1;
                            nextPhase();
                            setState(0, -1);
                            saveSettings();
                            return;
                        }
                        if (textLength <= 0) {
                            execute(3, -1);
                        }
                        getInputBuffer().getClass();
                        return;
                    }
                    // Command 62 on input row 0 toggles between case modes 0 and 1.
                    if (selection == 0) {
                        if (savedCaseMode != 0) {
                            savedCaseMode = 0;
                        } else {
                            savedCaseMode = 1;
                        }
                        setText(158, getText(159 + savedCaseMode));
                        caseMode = savedCaseMode;
                        resetKeyInput();
                        return;
                    }
                    break;
                }
                // Command 25 loads language argument, saves it and refills the soft key texts.
                // During start-up it continues with the next phase at once; afterwards it goes
                // back a screen.
                showBusy(109);
                selectLanguage(argument);
                settings[4] = languageIndex;
                saveSettings();
                setupSoftKeyTexts();
                hideBusyAndRefresh();
                if (phase >= 13) {
                    execute(3, -1);
                    return;
                }
                nextPhase();
                setState(0, -1);
                tick();
                return;
        }
    }

    /**
     * Reads launch properties: name and version for the record names, a two-letter forced language
     * (the second property used when the first is absent), demo mode, the catalog URL, a forced
     * screen size and the soft key swap, which defaults to swapped.
     */
    public static final void readAppProperties() {
        appInfo[0] = new StringBuffer().append(getAppProperty("MIDlet-Name")).append("").toString();
        appInfo[1] = new StringBuffer().append(getAppProperty("MIDlet-Version")).append("").toString();
        forcedLanguage = getAppProperty("UNITYFORCELANGUAGE");
        if (forcedLanguage == null) {
            forcedLanguage = getAppProperty("UNITYLANGUAGE");
        }
        // A language code that is not exactly two characters long is ignored.
        if (forcedLanguage != null && forcedLanguage.length() != 2) {
            forcedLanguage = null;
        }
        boolean demo;
        if (getIntProperty("UNITYDEMOMODE", 0) == 0) {
            demo = false;
        } else {
            demo = true;
        }
        demoMode = demo;
        int width = Gfx.screenWidth;
        int height = Gfx.screenHeight;
        catalogUrl = getAppProperty("UNITYGAMECATALOGURL");
        askSound = true;
        Gfx.setScreenSize(getIntProperty("FORCEDSCREENWIDTH", width), getIntProperty("FORCEDSCREENHEIGHT", height));
        boolean swap;
        if (getIntProperty("SOFTKEYSWAP", 1) == 0) {
            swap = false;
        } else {
            swap = true;
        }
        Gfx.softKeysSwapped = swap;
    }

    /**
     * Loads every text of language code from text.lng unless it is already loaded. The file holds
     * a header, a language count, a text count and a 2-byte offset per language, then UTF strings;
     * the offset counts from the end of that table. languageIndex becomes the position picked.
     */
    public static void loadLanguage(String code) {
        if (language == null || !language.equals(code)) {
            texts = null;
            baseTexts = null;
            DataInputStream stream = openResource("/res/text.lng");
            try {
                stream.readShort();
                stream.readByte();
                int languageCount = stream.readUnsignedByte();
                int offset = 0;
                boolean found = false;
                short textCount = stream.readShort();
                for (int n = 0; n < languageCount; n++) {
                    stream.readByte();
                    stream.readByte();
                    // Languages are matched by their position in languageCodes, not by the code
                    // bytes in the file. A file with a single language serves every code. The
                    // first language is taken until a later one matches, so an unknown code gets it.
                    if (n != 0 && !code.equals(languageCodes[n]) && languageCount != 1) {
                        stream.read();
                        stream.read();
                    } else {
                        found = true;
                        languageIndex = n;
                        offset = stream.readShort() & 0xffff;
                    }
                }
                if (found) {
                    if (texts == null) {
                        texts = new String[textCount];
                    }
                    int n = 0;
                    language = code;
                    stream.skipBytes(offset);
                    for (; n < textCount; n++) {
                        texts[n] = stream.readUTF();
                    }
                }
            } catch (Exception e) {} finally {
                close(stream);
            }
            // baseTexts keeps the first 27 texts as loaded, the templates formatText fills.
            baseTexts = new String[27];
            System.arraycopy(texts, 0, baseTexts, 0, 27);
        }
    }

    /**
     * Writes cached record index to its store when it is both loaded and dirty, overwriting the
     * store's first record or adding one. recordStatus ends 0 on success, 2 when the store is full
     * and 3 on other failures; the dirty bit is cleared unless the write failed, so a failed write
     * is tried again next time.
     */
    public static final void writeRecord(int index) {
        boolean dirty;
        if ((dirtyMask & loadedMask & 1 << index) == 0) {
            dirty = false;
        } else {
            dirty = true;
        }
        if (dirty) {
            RecordStore store = null;
            String name = recordNames[index];
            byte[] data = recordData[index];
            recordStatus = 0;
            if (data != null) {
                try {
                    store = RecordStore.openRecordStore(name, true);
                    if (store.getNumRecords() != 0) {
                        RecordEnumeration records = store.enumerateRecords(null, null, false);
                        int recordId = records.nextRecordId();
                        records.destroy();
                        store.setRecord(recordId, data, 0, data.length);
                    } else {
                        store.addRecord(data, 0, data.length);
                    }
                } catch (RecordStoreFullException e) {
                    recordStatus = 2;
                } catch (Exception e) {
                    recordStatus = 3;
                } finally {
                    if (store != null) {
                        try {
                            store.closeRecordStore();
                        } catch (Exception e) {}
                    }
                }
            }
            if (recordStatus == 0) {
                dirtyMask &= ~(1 << index);
            }
        }
    }

    /**
     * Starts from 24 empty tables and fills them from record 1 when present; a short or unreadable
     * record leaves the rest at 0.
     */
    private static final void loadHighScores() {
        highScores = new int[24][1];
        byte[] data = readRecord(1, false);
        if (data != null && takeRecordStatus() != 1) {
            DataInputStream stream = openStream(data);
            try {
                for (int n = 0; n < 24; n++) {
                    for (int k = 0; k < 1; k++) {
                        highScores[n][k] = stream.readInt();
                    }
                }
            } catch (Exception e) {
                return;
            } finally {
                close(stream);
            }
        }
    }

    /**
     * Runs only while Gfx.running is set. Records are written only once start-up has finished
     * (phase 13), but running is cleared either way, which ends the engine loop and the MIDlet.
     */
    public static void saveAll() {
        if (Gfx.running) {
            if (phase >= 13) {
                showBusy(110);
                int length = recordNames.length;
                for (int n = 0; n < length; n++) {
                    writeRecord(n);
                }
                stopSounds();
            }
            Gfx.running = false;
        }
    }

    /**
     * Returns the cached bytes of record index, reading record id 1 of its store the first time.
     * Only a successful read sets the loaded bit, so a missing or failed store is read again on
     * the next call. recordStatus gives the outcome: 0 read, 1 missing or empty, 2 full, 3 other,
     * and callers take it with takeRecordStatus.
     */
    public static final byte[] readRecord(int index, boolean dirty) {
        int bit = 1 << index;
        if ((loadedMask & bit) == 0) {
            byte[][] cache = recordData;
            byte[] data = null;
            String name = recordNames[index];
            recordStatus = 0;
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore(name, false);
                if (store.getNumRecords() != 0) {
                    data = store.getRecord(1);
                } else {
                    recordStatus = 1;
                    data = null;
                }
            } catch (RecordStoreNotFoundException e) {
                recordStatus = 1;
            } catch (RecordStoreFullException e) {
                recordStatus = 2;
            } catch (Exception e) {
                recordStatus = 3;
            } finally {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (Exception e) {}
                }
            }
            cache[index] = data;
            if (recordStatus == 0) {
                loadedMask |= bit;
            }
        }
        if (dirty) {
            markDirty(index);
        }
        return recordData[index];
    }

    /**
     * Switches state. Entering the game clears the pause menu selection, enables both soft keys
     * and requests a full redraw; entering start-up clears the soft key commands.
     */
    private static void setState(int newState, int target) {
        Gfx.resetInput();
        if (newState != 2) {
            if (newState == 1) {
                // Leaving the game for a menu pauses it, and stops sounds when GameCore.alwaysEnabled
                // says so for target.
                if (state == 2) {
                    if (GameCore.alwaysEnabled(target)) {
                        stopSounds();
                    }
                    GameCore.requestFullRedraw(false);
                }
            } else if (newState == 0) {
                Gfx.setCommands(-1, -1);
            }
        } else {
            interrupted = false;
            stopSounds();
            savedSelection[10] = 0;
            leftSoftKey = true;
            rightSoftKey = true;
            GameCore.requestFullRedraw(true);
        }
        // Soft keys show only in menu state.
        Gfx.softKeysHidden = newState == 2 || newState == 0;
        state = newState;
    }

    /**
     * Creates settings when absent. With defaults it sets language 5 (none chosen), sound 0 and
     * both volumes 50; either way values 6 to 18 are cleared and GameCore's model choice reset.
     */
    private static final void initSettings(boolean defaults) {
        if (settings == null) {
            settings = new int[26];
        }
        if (defaults) {
            settings[4] = 5;
        }
        if (defaults) {
            int[] values = settings;
            int soundOn;
            if (0 != 0) {
                soundOn = 1;
            } else {
                soundOn = 0;
            }
            values[0] = soundOn;
            settings[1] = 50;
            settings[2] = 50;
            int[] moreValues = settings;
            int third;
            if (0 == 0) {
                third = 0;
            } else {
                third = 1;
            }
            moreValues[3] = third;
        }
        for (int n = 6; n < 19; n++) {
            settings[n] = 0;
        }
        GameCore.resetModelChoice();
    }

    /**
     * Ends the busy message; in game a full redraw is requested, in menus the screen is left to
     * the caller, unlike hideBusyAndRefresh.
     */
    public static final void hideBusy() {
        busy = false;
        busyMessage = null;
        Gfx.softKeysHidden = state == 2;
        Gfx.resetInput();
        if (state == 2) {
            GameCore.requestFullRedraw(true);
        }
    }

    private static void hideBusyAndRefresh() {
        busy = false;
        busyMessage = null;
        Gfx.resetInput();
        Gfx.softKeysHidden = state == 2;
        if (state == 2) {
            GameCore.requestFullRedraw(true);
            return;
        }
        refreshScreen();
    }

    /**
     * Rebuilds the current screen after texts or settings changed while keeping the cursor:
     * showScreen on the same screen keeps the selection, and it is set again when that item still
     * exists and is enabled, or in any case on types 2 and 5.
     */
    public static final void refreshScreen() {
        if (state == 1) {
            boolean keep = true;
            int previous = selection;
            showScreen(screen, false);
            int type = getScreenType(screen);
            if (type != 2 && type != 5) {
                if (previous < screenTable[screen].length && screenTable[screen][previous][3] != 0) {
                    keep = true;
                } else {
                    keep = false;
                }
            }
            if (keep) {
                select(screen, previous, 0, false);
            }
        }
    }

    /**
     * Runs the command and argument of the selected item, both read unsigned. A negative selection
     * goes back; text screens and screen -1 use their first row.
     */
    private static final void activateSelection() {
        if (selection < 0) {
            execute(3, -1);
            return;
        }
        int index;
        if (getScreenType(screen) != 2 && screen != -1) {
            index = selection;
        } else {
            index = 0;
        }
        byte[] item = screenTable[screen][index];
        execute(item[1] & 0xff, item[2] & 0xff);
    }

    /**
     * Each item's enabled byte [3] comes from checkCondition on its condition byte [4] and
     * unsigned argument byte [2].
     */
    public static final void updateItemStates(int target) {
        for (byte[] item : screenTable[target]) {
            int enabled;
            if (checkCondition(item[4], item[2] & 0xff)) {
                enabled = 1;
            } else {
                enabled = 0;
            }
            item[3] = (byte) enabled;
        }
    }

    /**
     * Each table keeps one score, so the result is 0 or -1. order sets the direction, with -1
     * meaning lower is better: order -1, stored 5000, new 4800 gives -5000 <= -4800, position 0.
     * An empty table (0) takes any score.
     */
    private static int findScorePosition(int table, int score, int order) {
        int scaled = score * order;
        for (int n = 0; n < 1; n++) {
            int existing = highScores[table][0] * order;
            if (existing == 0 || existing <= scaled) {
                return 0;
            }
        }
        return -1;
    }

    /**
     * Builds the glyph tables once: charset gives each character's cell index, and each of the 4
     * fonts in table 8 is a 16 × 9 cell sheet whose cell size comes from the image size and whose
     * advances come from the byte table in column 1.
     */
    public static void initCharset() {
        if (charset == null) {
            charset = " !\"#$%&'()+,-./0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz\u00a1\u00a3\u00a9\u00aa\u00ab\u00ba\u00bb\u00bf\u00c0\u00c1\u00c2\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00e0\u00e1\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc\u201c\u201e\u20ac*\u00bd\u00bc\u00be  \u0082\u200b\n\u00a0\u00ad"
                    .toCharArray();
            glyphCellWidths = new byte[4];
            glyphCellHeights = new byte[4];
            glyphWidths = new byte[4][];
            for (int n = 0; n < 4; n++) {
                int imageId = getValue(8, n, 0);
                int widthsId = getValue(8, n, 1);
                glyphCellWidths[n] = (byte) (getWidth(imageId) / 16);
                glyphCellHeights[n] = (byte) (getHeight(imageId) / 9);
                glyphWidths[n] = getBytes(widthsId);
            }
        }
    }

    /**
     * Ends the running splash, moving start-up on and freeing its image; with no splash running it
     * does nothing.
     */
    private static void endSplash() {
        if (splashIndex >= 0) {
            nextPhase();
            int splashId = splashImageId(splashIndex);
            if (splashId >= 0) {
                unloadResource(splashId);
            }
            splashIndex = -1;
        }
    }

    /**
     * Starts splash index for duration ms, freeing the previous splash's image and loading this
     * one, then repaints.
     */
    private static final void startSplash(int index, int duration) {
        splashStart = Gfx.getMillis();
        splashDuration = duration;
        splashIndex = index;
        int previousId = splashImageId(splashIndex - 1);
        if (previousId >= 0) {
            unloadResource(previousId);
        }
        getResource(splashImageId(splashIndex));
        Gfx.repaintNow();
    }

    /**
     * -1 means no text; other ids are read unsigned.
     */
    public static final int getItemTextId(int target, int index) {
        byte textId = screenTable[target][index][0];
        if (textId == -1) {
            return -1;
        }
        return textId & 0xff;
    }

    static int getTitleTextId(int target) {
        byte textId = screenInfo[target][0];
        if (textId == -1) {
            return -1;
        }
        return textId & 0xff;
    }

    /**
     * True for ids below 27, the templates kept in baseTexts.
     */
    public static final boolean isBaseText(int textId) {
        if (textId != -1) {
            if (textId < 0) {
                textId &= 0xff;
            }
            if (textId < 27) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ids passed as negative bytes are read unsigned; -1, or no texts loaded, gives null.
     */
    public static final String getText(int textId) {
        if (texts != null && textId != -1) {
            if (textId < 0) {
                textId &= 0xff;
            }
            return texts[textId];
        }
        return null;
    }

    /**
     * Text screens use the rows built by showScreen instead of screenTable.
     */
    private static final byte[][] getItems(int target) {
        if (getScreenType(target) != 2) {
            return screenTable[target];
        }
        return textRows;
    }

    /**
     * headerOffset, plus the icon height and 4 when an icon is shown, plus the title height.
     */
    private static int getHeaderHeight() {
        int height = headerOffset;
        if (menuIcon >= 0) {
            height = height + getHeight(menuIcon) + 4;
        }
        return height + getTitleHeight();
    }

    private static int getTitleHeight() {
        // Three tile rows of animation 17 when the current screen has a title, one otherwise:
        // tiles 10 high give 30 or 10.
        int tileHeight = Gfx.getAnimationFrameHeight(17);
        boolean hasTitle;
        if (getTitleTextId(screen) != -1) {
            hasTitle = true;
        } else {
            hasTitle = false;
        }
        int extra;
        if (!hasTitle) {
            extra = 0;
        } else {
            extra = tileHeight << 1;
        }
        return tileHeight + extra;
    }

    /**
     * Puts the selected row at the top, clamped to [-scrollMax, 0]; type 1 counts only the enabled
     * rows above it.
     */
    private static final void scrollToSelection(int rowHeight, int type) {
        if (type == 1) {
            scrollTarget = -visibleIndex(screen, selection) * rowHeight;
        } else {
            scrollTarget = -selection * rowHeight;
        }
        if (scrollTarget < -scrollMax) {
            scrollTarget = -scrollMax;
        }
        if (scrollTarget > 0) {
            scrollTarget = 0;
        }
    }

    static void openPauseMenu() {
        // In game a running exit countdown is cancelled and screen 0 shown; otherwise pause screen
        // 10 opens.
        if (state == 2) {
            if (exitCountdown > 0) {
                exitCountdown = -1;
                showScreen(0, false);
                return;
            }
            showScreen(10, false);
        }
    }

    /**
     * Handles an interruption once: interrupted stays set until the game is entered again. Sounds
     * stop on every call, and the pause menu opens only when in game.
     */
    public static final void pause() {
        Gfx.resetInput();
        stopSounds();
        if (!interrupted) {
            interrupted = true;
            if (state != 0 && (state == 2 || getScreenType(screen) != 4)) {
                openPauseMenu();
            }
        }
    }

    /**
     * Types 1 and 4 hide disabled items; other types show them in the disabled color.
     */
    private static final boolean hidesDisabled(int type) {
        if (type != 1 && type != 4) {
            return false;
        }
        return true;
    }

    public static final boolean isItemEnabled(int target, int index) {
        if (screenTable[target][index][3] == 0) {
            return false;
        }
        return true;
    }

    /**
     * Advance width of ch in the font's slot, 0 for characters that are not drawn.
     */
    public static final int charWidth(Font font, char ch) {
        int glyph;
        if (ch != '\u0093') {
            glyph = glyphIndex(ch);
            switch (glyph) {
                case 144:
                case 145:
                case 146:
                case 148:
                    glyph = -1;
                    break;
                default:
                    break;
            }
        } else {
            glyph = 0;
        }
        if (glyph != -1) {
            int slot = fontIndex(font);
            return glyphWidths[slot][glyph];
        }
        return 0;
    }

    private static final int getTextId(byte[] item) {
        byte textId = item[0];
        if (textId != -1) {
            return textId & 0xff;
        }
        return -1;
    }

    public static final void setSetting(int index, int value) {
        if (value != settings[index]) {
            settings[index] = value;
        }
    }

    /**
     * Bits from 32 up count backwards into earlier settings: setFlag(18, 40) sets bit 8 of
     * settings[17].
     */
    public static final void setFlag(int index, int bit) {
        while (bit >= 32) {
            bit -= 32;
            index--;
        }
        setSetting(index, settings[index] | 1 << bit);
    }

    /**
     * Same bit rule as setFlag.
     */
    public static final boolean hasFlag(int index, int bit) {
        for (; bit >= 32; bit -= 32) {
            index--;
        }
        if ((settings[index] & 1 << bit) == 0) {
            return false;
        }
        return true;
    }

    private static final boolean isVisible(int type, byte[] item) {
        boolean enabled;
        if (item[3] == 0) {
            enabled = false;
        } else {
            enabled = true;
        }
        if (hidesDisabled(type) && !enabled) {
            return false;
        }
        return true;
    }

    /**
     * Reads row, column of table id, the row length being the table's width; ids that are not
     * tables give 0.
     */
    public static final int getValue(int id, int row, int column) {
        switch (getResourceType(id)) {
            case 2:
                return getBytes(id)[row * getWidth(id) + column];
            case 3:
                return getShorts(id)[row * getWidth(id) + column];
            case 4:
                return getInts(id)[row * getWidth(id) + column];
            case 9:
                return getByteData(id)[row * getWidth(id) + column] & 0xff;
            default:
                return 0;
        }
    }

    public static final int getElement(int id, int index) {
        switch (getResourceType(id)) {
            case 2:
                return getBytes(id)[index];
            case 3:
                return getShorts(id)[index];
            case 4:
                return getInts(id)[index];
            case 9:
                return getByteData(id)[index] & 0xff;
            default:
                return 0;
        }
    }

    /**
     * -1 and 0 always hold. 2 and 3 hold when screen 11's parent is 0. 4 holds when high score
     * table argument is set. All other conditions are decided by GameCore.
     */
    public static final boolean checkCondition(int condition, int argument) {
        switch (condition) {
            case -1:
            case 0:
                return true;
            case 2:
                if (0 == 0 && parentScreens[11] == 0) {
                    return true;
                }
                break;
            case 4:
                if (highScores[argument][0] == 0) {
                    break;
                }
                return true;
            default:
                if (condition == 3) {
                    if (parentScreens[11] != 0) {
                        return false;
                    }
                    return true;
                }
                return GameCore.isMenuAvailable(condition, argument);
        }
        return false;
    }

    /**
     * Numeric values parse as ints, "Y" and "N" give 1 and 0, and anything else, or no value,
     * gives defaultValue.
     */
    private static int getIntProperty(String key, int defaultValue) {
        String value = getAppProperty(key);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                if ("Y".equals(value)) {
                    return 1;
                }
                if ("N".equals(value)) {
                    return 0;
                }
            }
        }
        return defaultValue;
    }

    private static String getAppProperty(String key) {
        String value = GameMidlet.instance.getAppProperty(key);
        if (value != null) {
            return value.trim();
        }
        return value;
    }

    /**
     * Computes the look-ahead point once per frame: aimDist = speed · 9 + 16000 ahead along the
     * heading, stored as predictX/Y and as the aim point avoid may shift. Speed 1000 gives 25000,
     * about 24 whole units. frame 0 resets lastFrame so it runs.
     */
    public final void predict(int frame) {
        if (frame == 0) {
            lastFrame = -1;
        }
        if (frame > lastFrame) {
            lastFrame = frame;
            aimDist = speed * 9 + 16000;
            predictX = aimX = posX + (dirX * aimDist >> 10);
            predictY = aimY = posY + (dirY * aimDist >> 10);
        }
    }

    public static final void formatText(int textId, String value) {
        formatText(textId, new String[]{value});
    }

    public static final void formatText(int textId, String value, String value2) {
        formatText(textId, new String[]{value, value2});
    }

    /**
     * Text 0 gets the MIDlet name and version; texts 21 and 11 get the two soft key names in
     * screen order, swapped when the keys are.
     */
    private static final void setupSoftKeyTexts() {
        formatText(0, appInfo);
        boolean swap = Gfx.softKeysSwapped;
        String first;
        if (swap) {
            first = getText(150);
        } else {
            first = getText(151);
        }
        String second;
        if (!swap) {
            second = getText(150);
        } else {
            second = getText(151);
        }
        formatText(21, new String[]{first, second});
        formatText(11, new String[]{first, second});
    }

    /**
     * Clears wrappedLines and lineCount; count 0 or less leaves no array.
     */
    public static final void resetLines(int count) {
        lineCount = 0;
        String[] lines;
        if (count <= 0) {
            lines = null;
        } else {
            lines = new String[count];
        }
        wrappedLines = lines;
    }

    /**
     * Drops the resource so it can be collected; the next getResource reads an on-demand one
     * again, while an in-pack one stays empty.
     */
    public static final void unloadResource(int index) {
        try {
            resources[index] = null;
        } catch (Exception e) {}
        System.gc();
    }

    /**
     * False for -1 and for a resource not read yet, such as an on-demand file before its first use.
     */
    public static final boolean isLoaded(int index) {
        return index >= 0 && resources != null && index < resources.length && resources[index] != null;
    }

    /**
     * Shows text textId instead of the screen: paint draws only the message, tick idles and the
     * soft keys hide. It repaints at once and waits 50 ms before returning, so the message is up
     * before the caller's work.
     */
    public static final void showBusy(int textId) {
        busy = true;
        busyMessage = getText(textId);
        Gfx.setCommands(-1, -1);
        Gfx.softKeysHidden = true;
        busyFrames = 0;
        if (state == 2) {
            GameCore.requestFullRedraw(false);
        }
        Gfx.repaintNow();
        try {
            Thread.sleep(50);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Deletes the store and clears its cache, dirty and loaded bits, so the next readRecord finds
     * it missing.
     */
    public static final void deleteRecord(int index) {
        String name = recordNames[index];
        if (name != null) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {}
        }
        recordData[index] = null;
        int bit = 1 << index;
        dirtyMask = ~bit & dirtyMask;
        loadedMask = ~bit & loadedMask;
    }

    /**
     * Returns image index decoded. In-pack images share one cache: a new index drops the old image
     * and runs the collector before decoding, so only one is held, and its real size is stored.
     * On-demand images are decoded anew on each call.
     */
    public static final Image decodeImage(int index) {
        if ((resourceFlags[index] & 0x80) == 0) {
            // only one such image is kept decoded at a time
            if (index != lastImageIndex) {
                byte[] data = (byte[]) getResource(index);
                cachedImage = null;
                System.gc();
                Thread.yield();
                cachedImage = createImageFrom(data);
                resWidths[index] = (short) cachedImage.getWidth();
                resHeights[index] = (short) cachedImage.getHeight();
                lastImageIndex = index;
            }
            return cachedImage;
        }
        return createImageFrom((byte[]) getResource(index));
    }

    /**
     * Returns slot index, first reading /res/r<index>.bin for an on-demand entry whose slot is
     * empty; the result stays until unloadResource. A read error leaves the slot null.
     */
    private static final Object getResource(int index) {
        Object resource = resources[index];
        if (resource == null && (resourceFlags[index] & 0x80) != 0) {
            // resource stored in its own file, loaded on demand
            DataInputStream stream = openResource(new StringBuffer().append("/res/r").append(index).append(".bin").toString());
            try {
                readResource(stream, index, stream.readByte());
            } catch (Exception e) {} finally {
                close(stream);
            }
            return resources[index];
        }
        return resource;
    }

    /**
     * Fills template 25 with two-digit minutes, seconds and hundredths and returns that text: 1
     * minute 5.43 seconds gives "01", "05", "43".
     */
    public static final String formatTime(int time) {
        int minutes = Gfx.getMinutes(time);
        int seconds = Gfx.getSeconds(time);
        int hundredths = Gfx.getCentiseconds(time);
        String minutesText;
        if (minutes < 10) {
            minutesText = new StringBuffer().append('0').append(String.valueOf(minutes)).toString();
        } else {
            minutesText = String.valueOf(minutes);
        }
        String secondsText;
        if (seconds < 10) {
            secondsText = new StringBuffer().append('0').append(String.valueOf(seconds)).toString();
        } else {
            secondsText = String.valueOf(seconds);
        }
        String hundredthsText;
        if (hundredths < 10) {
            hundredthsText = new StringBuffer().append('0').append(String.valueOf(hundredths)).toString();
        } else {
            hundredthsText = String.valueOf(hundredths);
        }
        formatText(25, new String[]{minutesText, secondsText, hundredthsText});
        return getText(25);
    }

    public static final int[] getInts(int index) {
        return (int[]) getResource(index);
    }

    public static final short[] getShorts(int index) {
        return (short[]) getResource(index);
    }

    private static byte[] getByteData(int index) {
        return (byte[]) getResource(index);
    }

    public static final byte[] getBytes(int index) {
        return (byte[]) getResource(index);
    }

    public static final Image getImageResource(int index) {
        return (Image) getResource(index);
    }

    /**
     * One byte per pixel of type 1 image index, row-major, each an index into readPalette(index).
     * Both are built from the pixels on the first call for an index and kept until another index
     * is read.
     */
    public static final byte[] readIndices(int index) {
        if (index != paletteId) {
            Image image = getImageResource(index);
            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = new int[width * height];
            image.getRGB(pixels, 0, width, 0, 0, width, height);
            int[] colors = new int[256];
            int count = 0;
            int length = pixels.length;
            paletteIndices = new byte[length];
            // Colors are searched linearly: pixels A, B, A give palette A, B and indices 0, 1, 0.
            for (int n = 0; n < length; n++) {
                int k = 0;
                while (k < count && colors[k] != pixels[n]) {
                    k++;
                }
                if (k == count) {
                    colors[count++] = pixels[n];
                }
                paletteIndices[n] = (byte) k;
            }
            palette = new int[count];
            System.arraycopy(colors, 0, palette, 0, count);
            paletteId = index;
        }
        return paletteIndices;
    }

    /**
     * The distinct colors of type 1 image index, in order of first appearance.
     */
    public static final int[] readPalette(int index) {
        readIndices(index);
        return palette;
    }

    private static final Image createImageFrom(byte[] data) {
        return Image.createImage(data, 0, data.length);
    }

    public static final DataInputStream openStream(byte[] data) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        return new DataInputStream(stream);
    }

    private static DataInputStream openResource(String name) {
        InputStream resourceAsStream = GameMidlet.instance.getClass().getResourceAsStream(name);
        return new DataInputStream(resourceAsStream);
    }

    /**
     * Frees the players of sounds 39 and 38 and starts sound 36 as music.
     */
    private static void startMusic(boolean loop) {
        sound.releasePlayer(39);
        sound.releasePlayer(38);
        playSound(36, true, loop);
        musicOn = true;
    }

    private static void stopSounds() {
        try {
            if (sound != null) {
                sound.stopPlayer();
            }
        } catch (Exception e) {}
        musicOn = false;
    }

    /**
     * Tiles frame of animation tile over the area row by row, with one extra column so the right
     * edge is covered; an exception stops drawing.
     */
    private static void tileArea(int tile, int frame, int left, int top, int right, int bottom) {
        try {
            int tileHeight = Gfx.getAnimationFrameHeight(tile);
            for (; top < bottom; top += tileHeight) {
                for (int x = left; x < right + Gfx.getAnimationWidth(tile); x += Gfx.getAnimationWidth(tile)) {
                    Gfx.drawAnimationFrame(tile, x, top, frame);
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static final void close(InputStream stream) {
        try {
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static final void close(OutputStream stream) {
        try {
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static final int getInputLength(StringBuffer buffer) {
        buffer.getClass();
        return 0;
    }

    private static final void insertChar(char ch) {
        getInputBuffer().getClass();
    }

    public static final void setItemTextId(int target, int index, int textId) {
        screenTable[target][index][0] = (byte) textId;
    }

    public static final int getResourceArea(int index) {
        return resWidths[index] * resHeights[index];
    }

    public static final int getSetting(int index) {
        return settings[index];
    }

    public static final int getItemCount(int target) {
        return screenTable[target].length;
    }

    public Renderer() {
        scratch = new int[1];
    }

    public static void selectLanguage(int index) {
        loadLanguage(languageCodes[index]);
    }

    /**
     * The low six bits; 0x40 and 0x80 are flags, not part of the type.
     */
    public static final int getResourceType(int index) {
        return resourceFlags[index] & 0x3f;
    }

    /**
     * Font height plus 2; text screens use textFont, other screens MEDIUM_FONT.
     */
    private static final int getRowHeight(byte[] item, int type) {
        Font font;
        if (type != 2 && type != 5) {
            font = Gfx.MEDIUM_FONT;
        } else {
            font = textFont;
        }
        return Gfx.getFontHeight(font) + 2;
    }

    /**
     * Moves current and previous positions alike, so velocity is unchanged.
     */
    private void translate(int dx, int dy) {
        int n = 0;
        int length = points.length;
        while (n < length) {
            int[] point = points[n];
            point[0] += dx;
            point[1] += dy;
            point[2] += dx;
            n++;
            point[3] += dy;
        }
    }

    /**
     * -1 until the first spawn, so a new racer is spawned before it is first updated.
     */
    public final int getType() {
        if (points == null) {
            return -1;
        }
        return typeIndex;
    }

    /**
     * Moves both points so that the position becomes (x, y), keeping the velocity.
     */
    public final void moveTo(int x, int y) {
        translate(x - posX, y - posY);
    }

    /**
     * Places both points around the position as spawn does, facing (dx, dy) of length 1024, at
     * rest.
     */
    public final void setHeading(int dx, int dy) {
        for (int n = 0; n < 2; n++) {
            int[] point = points[n];
            int localX = getValue(99, n, 0) * 1330;
            int localY = getValue(99, n, 1) * 1330;
            point[0] = point[2] = posX + (localX * dx - localY * dy >> 10);
            point[1] = point[3] = posY + (localX * dy + localY * dx >> 10);
        }
    }

    /**
     * Turns the marquee on only when width exceeds listWidth - margin + 4; it then runs between
     * screenWidth - 4 - margin and width + 10 (both << 10), starting at the former after 7 frames.
     * On a 176-pixel screen, listWidth 168 and margin 4, labels over 168 pixels scroll.
     */
    private static final void setupMarquee(int[] marquee, int width, int margin) {
        marquee[0] = 0;
        if (width > listWidth - margin - 0 + 4) {
            marquee[0] = 1;
            marquee[2] = width + 2 + 8 << 10;
            marquee[3] = Gfx.screenWidth - 4 - margin - 0 << 10;
            marquee[4] = 7;
            marquee[1] = marquee[3];
            marquee[5] = 1;
        }
    }

    /**
     * Draws count edges through count points from xs and ys (each >> 10), closing back to the
     * first: 3 points give p0-p1, p1-p2, p2-p0.
     */
    public static final void drawPolygon(Graphics graphics, int[] xs, int xOffset, int[] ys, int yOffset, int count, int color) {
        int x = xs[xOffset] >> 10;
        int y = ys[yOffset] >> 10;
        int yIndex = yOffset + 1;
        int n = 1;
        graphics.setColor(color);
        int xIndex = xOffset + 1;
        int last = count - 1;
        while (true) {
            int previousX = x;
            int previousY = y;
            if (n > count) {
                return;
            }
            x = xs[xIndex] >> 10;
            y = ys[yIndex] >> 10;
            graphics.drawLine(previousX, previousY, x, y);
            if (n != last) {
                yIndex++;
                xIndex++;
            } else {
                yIndex = yOffset;
                xIndex = xOffset;
            }
            n++;
        }
    }

    /**
     * Caches data for record index and sets its dirty bit only when the bytes differ from the
     * cached ones; the loaded bit is always set so writeRecord accepts it.
     */
    public static final void storeRecord(int index, byte[] data) {
        int bit = 1 << index;
        boolean changed = false;
        if (recordData[index] == null && data != null) {
            changed = true;
        }
        if (recordData[index] != null && data == null) {
            changed = true;
        }
        if (recordData[index] != null && data != null && recordData[index].length != data.length) {
            changed = true;
        }
        if (!changed && recordData[index] != null && data != null && recordData[index].length == data.length) {
            int length = data.length;
            for (int n = 0; n < length; n++) {
                if (recordData[index][n] != data[n]) {
                    changed = true;
                    break;
                }
            }
        }
        recordData[index] = data;
        if (changed) {
            dirtyMask |= bit;
        }
        loadedMask |= bit;
    }

    /**
     * Fills %1 to %9 in template textId from baseTexts (digit d takes values[d - 1]) and stores
     * the result in texts; a null value just removes its placeholder. "%1 of %2" with "3" and "10"
     * gives "3 of 10". At most values.length placeholders are replaced.
     */
    public static final void formatText(int textId, String[] values) {
        // replaces %1, %2, ... with the given values
        StringBuffer buffer = new StringBuffer(baseTexts[textId]);
        int replaced = 0;
        int count = values.length;
        for (int n = 0; n < buffer.length() - 1 && replaced < count; n++) {
            if (buffer.charAt(n) == '%' && Character.isDigit(buffer.charAt(n + 1))) {
                int index = buffer.charAt(n + 1) - 48 - 1;
                buffer.deleteCharAt(n);
                buffer.deleteCharAt(n);
                if (values[index] != null) {
                    buffer.insert(n, values[index]);
                }
                replaced++;
            }
        }
        setText(textId, buffer.toString());
    }

    public static final void shiftAll(int[] values, int shift) {
        int length = values.length;
        for (int n = 0; n < length; n++) {
            values[n] >>= shift;
        }
    }

    private static void readInts(DataInputStream stream, int[] values) throws IOException {
        int length = values.length;
        for (int n = 0; n < length; n++) {
            values[n] = stream.readInt();
        }
    }

    /**
     * Returns the number of bytes read, fewer than buffer.length when the stream ends first.
     */
    private static int readFully(DataInputStream stream, byte[] buffer) throws IOException {
        int total = 0;
        int length = buffer.length;
        do {
            int read = stream.read(buffer, total, length - total);
            if (read == -1) {
                return total;
            }
            total += read;
        } while (total < length);
        return total;
    }

    /**
     * Returns a steering step toward (dx, dy). cross is the sine of the angle from the heading
     * (scale 1024) and goes to out[0]; the turn is -(23 · cross >> 11) / 2, so cross 1024 gives -5
     * and -1024 gives 5. A zero-length vector gives 0.
     */
    private final int steerTowards(int[] out, int dx, int dy) {
        int length = Gfx.approxDistance(dx, dy);
        if (length == 0) {
            length = Gfx.fixedLength(dx << 10, dy << 10);
        }
        if (length > 0) {
            int cross = (-dirX * dy + dirY * dx) / length;
            if (out != null) {
                out[0] = cross;
            }
            if (cross < 0) {
                return (-(23 * cross) >> 11) / 2;
            }
            if (cross > 0) {
                return (-(23 * cross) >> 11) / 2;
            }
        }
        return 0;
    }

    /**
     * Keeps table, score and order for submitScore when the score would enter the table.
     */
    public static final boolean prepareScore(int table, int score, byte[] name, int order) {
        boolean qualifies = findScorePosition(table, score, order) > -1;
        if (qualifies) {
            pendingTable = table;
            pendingScore = score;
            pendingOrder = order;
        }
        return qualifies;
    }

    /**
     * Edges count: a point on the border intersects.
     */
    public static final boolean intersects(int[] bounds, int x, int y, int width, int height) {
        if (bounds[2] >= x && bounds[3] >= y && bounds[0] <= x + width && bounds[1] <= y + height) {
            return true;
        }
        return false;
    }

    /**
     * Sums bitmap advances of the characters, a count past the end being cut to the text length.
     */
    public static final int substringWidth(Font font, String text, int start, int count) {
        int end = start + count;
        int width = 0;
        int length = text.length();
        if (end > length) {
            end = length;
        }
        for (; start < end; start++) {
            int charWidth = charWidth(font, text.charAt(start));
            if (charWidth > 0) {
                width += charWidth;
            }
        }
        return width;
    }

    private static final int glyphIndex(char ch) {
        char[] chars = charset;
        for (int n = 0; n < chars.length; n++) {
            if (ch == chars[n]) {
                return n;
            }
        }
        return -1;
    }

    /**
     * First slot whose size mask shares a bit with the font size, SIZE_MEDIUM (0) counted as 1;
     * slot 0 when none matches.
     */
    private static final int fontIndex(Font font) {
        int size = font.getSize();
        if (size == 0) {
            size++;
        }
        for (int n = 0; n < 4; n++) {
            if ((size & getValue(8, n, 2)) != 0) {
                return n;
            }
        }
        return 0;
    }

    /**
     * Number of enabled items before index: flags 1, 0, 1, 1 and index 3 give 2.
     */
    private static final int visibleIndex(int target, int index) {
        int visible = 0;
        byte[][] items = screenTable[target];
        int end = Gfx.clamp(index, 0, items.length);
        for (int n = 0; n < end; n++) {
            if (items[n][3] != 0) {
                visible++;
            }
        }
        return visible;
    }

    public static final int findItem(int target, int textId) {
        int count = getItemCount(target);
        for (int n = 0; n < count; n++) {
            if (getItemTextId(target, n) == textId) {
                return n;
            }
        }
        return -1;
    }

    private static final int splashImageId(int index) {
        switch (index) {
            case 0:
                return 10;
            case 1:
                return 11;
            case 2:
                return 12;
            default:
                return -1;
        }
    }

    /**
     * Ends the splash when skipped or once it has run past its duration.
     */
    private static final void updateSplash(boolean skip) {
        if (!skip) {
            splashElapsed = (int) (Gfx.getMillis() - splashStart);
            if (splashElapsed > splashDuration) {
                endSplash();
            }
            return;
        }
        endSplash();
    }

    /**
     * Both volumes are 0 while sound is off, since they are multiplied by settings[0].
     */
    private static final void applyVolume() {
        if (sound != null) {
            int enabled = settings[0];
            sound.setVolumes(settings[1] * enabled, settings[2] * enabled);
        }
    }

    /**
     * Text 3 shows the sound state and the seconds left of the 10999 ms countdown.
     */
    private static final void updateTimerText() {
        String value = getText(59);
        if (settings[0] != 0) {
            value = getText(58);
        }
        formatText(3, value, String.valueOf(Gfx.getSeconds(10999 - elapsed)));
    }

    public static final void playIfEnabled(int id) {
        if (settings[0] != 0) {
            playSound(id, false, false);
        }
    }

    /**
     * A changed offset moves the list layout, so scrolling is redone smoothly around the
     * selection.
     */
    public static final void setHeaderOffset(int offset) {
        if (offset != headerOffset) {
            headerOffset = offset;
            updateScroll(screen, true, true);
        }
    }

    private static final void playSound(int id, boolean music, boolean loop) {
        if (sound != null) {
            applyVolume();
            if (id >= 0) {
                sound.playSound(id, music, loop);
            }
        }
    }

    /**
     * Pushes the aim point away from an obstacle near the look-ahead point, with twice the 0..512
     * strength of pushAway's curve; think then steers toward the moved point.
     */
    public final void avoid(int x, int y, int radius, int frame) {
        predict(frame);
        long dx = predictX - x;
        long dy = predictY - y;
        long distance = dx * dx + dy * dy >> 10;
        int limit = 409600 + (radius * radius >> 10);
        if (distance < limit) {
            int force = (int) ((limit << 10) / (distance + limit) - 512) << 1;
            aimX = (int) ((force * dx >> 10) + aimX);
            aimY = (int) ((dy * force >> 10) + aimY);
        }
    }

    public final void resetStats() {
        aiMode = 1;
        wanderSteer = 0;
        waypoint = 0;
        checkpoint = 0;
        lap = 0;
        checkpointsPassed = 0;
        waypointsPassed = 0;
        boosts = 0;
        raceTime = 0;
        score = 0;
        tokenHeld = false;
        hitCount = 0;
        bonusCount = 0;
        cruiseLevel = 0;
        forwardSpeed = 0;
        finished = false;
    }

    /**
     * An empty box, so the first extendBounds sets all four sides.
     */
    public static final void resetBounds(int[] bounds) {
        bounds[1] = Integer.MAX_VALUE;
        bounds[0] = Integer.MAX_VALUE;
        bounds[3] = Integer.MIN_VALUE;
        bounds[2] = Integer.MIN_VALUE;
    }

    /**
     * [left, top, right, bottom] from position and size.
     */
    public static final void setBounds(int[] bounds, int x, int y, int width, int height) {
        bounds[0] = x;
        bounds[2] = x + width;
        bounds[1] = y;
        bounds[3] = y + height;
    }

    /**
     * Grows [left, top, right, bottom] to take in (x, y).
     */
    public static final void extendBounds(int[] bounds, int x, int y) {
        if (bounds[0] > x) {
            bounds[0] = x;
        }
        if (bounds[1] > y) {
            bounds[1] = y;
        }
        if (bounds[2] < x) {
            bounds[2] = x;
        }
        if (bounds[3] < y) {
            bounds[3] = y;
        }
    }

    /**
     * Cuts [left, top, right, bottom] down to the rectangle at (x, y) of the given size.
     */
    public static final void limitRect(int[] bounds, int x, int y, int width, int height) {
        bounds[0] = Math.max(bounds[0], x);
        bounds[1] = Math.max(bounds[1], y);
        bounds[2] = Math.min(bounds[2], x + width);
        bounds[3] = Math.min(bounds[3], y + height);
    }

    public static final void drawText(Graphics graphics, Font font, int color, String text, int x, int y, int anchor) {
        Gfx.drawText(graphics, font, color, text, x, y, anchor);
    }

    private static void drawSplashText(Graphics graphics, String text, int x, int y, int anchor) {
        Gfx.drawText(graphics, Gfx.SMALL_FONT, -91354, text, x, y, anchor);
    }

    public final void setStartDirection(int x, int y) {
        startDirX = x;
        startDirY = y;
    }

    /**
     * Unit heading from the rear point to the front, length 1024.
     */
    private final void updateDirection() {
        int[] front = points[0];
        int[] rear = points[1];
        int dx = front[0] - rear[0];
        int dy = front[1] - rear[1];
        int length = Gfx.fixedLength(dx, dy);
        int unitX = (dx << 10) / length;
        int unitY = (dy << 10) / length;
        dirX = unitX;
        dirY = unitY;
    }

    public final void passCheckpoint() {
        checkpointsPassed++;
    }

    public static final void markDirty(int index) {
        dirtyMask |= 1 << index;
    }

    /**
     * Commits pending input and moves the cursor by step, kept within 0..textLength.
     */
    private static final void moveCursor(int step) {
        keyTimeout = -1;
        resetKeyInput();
        textLength = getInputLength(getInputBuffer());
        cursor = Math.max(0, Math.min(cursor + step, textLength));
    }

    public static final void runCommand(int command) {
        execute(command, -1);
    }

    public final void setRaceTime(int raceTime) {
        this.raceTime = raceTime;
    }

    public final void setRank(int value) {
        rank = value;
    }

    public final void setSpawnY(int spawnY) {
        this.spawnY = spawnY;
    }

    public final void setCheckpoint(int value) {
        checkpoint = value;
    }

    public final void setSpawnX(int spawnX) {
        this.spawnX = spawnX;
    }

    public final void setAiMode(int value) {
        aiMode = value;
    }

    public final void setCombo(int combo) {
        this.combo = combo;
    }

    public final void setScore(int value) {
        score = value;
    }

    public final void setBoosts(int boosts) {
        this.boosts = boosts;
    }

    public final void setSlot(int slot) {
        this.slot = slot;
    }

    public final void setSpeedScale(int speedScale) {
        this.speedScale = speedScale;
    }

    public final void setBonusCount(int value) {
        bonusCount = value;
    }

    public final void setLap(int value) {
        lap = value;
    }

    public final void setCruiseLevel(int value) {
        cruiseLevel = value;
    }

    public final void setHitCount(int value) {
        hitCount = value;
    }

    public final void setDrifting(boolean drifting) {
        this.drifting = drifting;
    }

    public final void setFinished(boolean finished) {
        this.finished = finished;
    }

    public final void setToken(boolean tokenHeld) {
        this.tokenHeld = tokenHeld;
    }

    public static final Image createImage(int width, int height) {
        return Image.createImage(width, height);
    }

    /**
     * Big-endian signed 16 bits: bytes 0x01, 0xFF give 511; 0xFF, 0x00 give -256.
     */
    public static final int readShort(byte[] data, int offset) {
        return data[offset] << 8 | data[offset + 1] & 0xff;
    }

    public static final int stringWidth(Font font, String text) {
        return substringWidth(font, text, 0, text.length());
    }

    /**
     * The glyph cell height of the font's slot.
     */
    public static final int fontHeight(Font font) {
        int slot = fontIndex(font);
        return glyphCellHeights[slot];
    }

    private static int getScreenType(int target) {
        return screenInfo[target][1];
    }

    public static final int getWidth(int index) {
        return resWidths[index] & 0xffff;
    }

    public static final int getHeight(int index) {
        return resHeights[index] & 0xffff;
    }

    public static final void setParent(int target, int parent) {
        parentScreens[target] = (byte) parent;
    }

    public static final void setSelection(int target, int index) {
        savedSelection[target] = (byte) index;
    }

    public static final int getHighScore(int table, int index) {
        return highScores[table][index];
    }

    public static final int getItemCommand(int target, int index) {
        return screenTable[target][index][1];
    }

    public static final int getItemArgument(int target, int index) {
        return screenTable[target][index][2];
    }

    public static final int takeRecordStatus() {
        int status = recordStatus;
        recordStatus = 0;
        return status;
    }

    public final int getPosY() {
        return posY;
    }

    public final int getLastY() {
        return lastY;
    }

    public final int getCombo() {
        return combo;
    }

    public final int getLastX() {
        return lastX;
    }

    public final int getScore() {
        return score;
    }

    public final int getRaceTime() {
        return raceTime;
    }

    public final int getBonusCount() {
        return bonusCount;
    }

    public final int getSpeed() {
        return speed;
    }

    public final int getBoosts() {
        return boosts;
    }

    public final int getBoostTime() {
        return boostTime;
    }

    public final int getForwardSpeed() {
        return forwardSpeed;
    }

    public final int getPosX() {
        return posX;
    }

    public final int getHitCount() {
        return hitCount;
    }

    public final int getCheckpointsPassed() {
        return checkpointsPassed;
    }

    public final int getRank() {
        return rank;
    }

    public final int getCruiseLevel() {
        return cruiseLevel;
    }

    public final int getAiMode() {
        return aiMode;
    }

    public final boolean hasToken() {
        return tokenHeld;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final int[] getScreenBounds() {
        return screenBounds;
    }

    public final int[] getSpriteBounds() {
        return spriteBounds;
    }

    public final int getLap() {
        return lap;
    }

    public final int getCheckpoint() {
        return checkpoint;
    }

    public final int getZ() {
        return 0;
    }

    public final int getLastZ() {
        return 0;
    }

    public static int getState() {
        return state;
    }

    public static final int getScreen() {
        return screen;
    }

    public static final int getTitleBarHeight() {
        return getTitleHeight();
    }

    /**
     * Called on screens 6 and 14 before the car preview is drawn; nothing is kept to clear.
     */
    public static final void clearPreview() {}

    /**
     * Keeps the rectangle of soft key label id (1 left, 3 right), given from x1, y1 as if anchored
     * TOP|LEFT and moved here to its anchor (8 RIGHT, 0x20 BOTTOM). tick checks pointer presses
     * against it.
     */
    public static final void registerHotspot(int x1, int y1, int x2, int y2, int flags, int id, int anchor) {
        int width = x2 - x1;
        int height = y2 - y1;
        if ((anchor & 8) != 0) {
            x1 -= width;
        }
        if ((anchor & 0x20) != 0) {
            y1 -= height;
        }
        setBounds(hotspots[id >> 1], x1, y1, width, height);
    }

    private static final boolean isBackPressed() {
        return Gfx.consumeKey(1040);
    }

    public static final void setText(int textId, String text) {
        texts[textId] = text;
    }

    /**
     * The sprite id is column 2 of the type's row in table 289; the image is loaded now.
     */
    public final void setType(int typeIndex) {
        this.typeIndex = typeIndex;
        spriteId = getValue(289, typeIndex, 2);
        getImageResource(spriteId);
    }

    /**
     * Runs a new Gfx on its own thread.
     */
    public static void startEngine() {
        new Thread(new Gfx()).start();
    }

    private static final void nextPhase() {
        Gfx.resetInput();
        phase++;
    }

    /**
     * No key pending: keyCycle -1, typedChar '\0' and no timeout.
     */
    private static final void resetKeyInput() {
        keyTimeout = -1;
        typedChar = '\0';
        keyCycle = -1;
        lastKey = 0;
    }

    private static final StringBuffer getInputBuffer() {
        if (selection == 0) {
            return null;
        }
        return null;
    }

    /**
     * The list starts below the header and the room kept for the up arrow.
     */
    private static final int getListTop() {
        return getHeaderHeight() + arrowSpace;
    }
}
