/*
 * Runs one race: each tick reads player input, advances AI and player units, settles unit-to-unit
 * and unit-to-obstacle contacts, applies the mode's checkpoint, finish and scoring rules, reorders
 * ranks and moves a camera; render then draws the tile scene, effect layers, units, aim arrow and
 * HUD. initGame must run first, since it builds the scene, terrain, unit pool and effect arrays;
 * startLevel then loads a level's tables and spatial grids and calls resetLevel to place the units
 * and clear the effect pools. All state is static and shared, with positions kept in fixed point
 * with 10 fraction bits (1024 per pixel). The remaining methods serve the level-select and result
 * menus, storing earned medals and unlocks as Renderer flags.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Race main loop: unit update, camera, scene and effect rendering, HUD and level menus.
 */
public final class GameCore
{
    /**
     * resetLevel sets this back to true, and Gfx.consumeKey(32) flips it. While true, tickGame
     * forces the throttle to -1 unless only the down key is held; while false, the throttle drifts
     * toward the cruise level.
     */
    private static boolean autoThrottle = true;
    /**
     * Pool of four Renderer racers built once in loadAll with slots 0 to 3; resetLevel copies the
     * first N of them into activeUnits, so units[0] is always the player.
     */
    private static Renderer[] units;
    /**
     * Units taking part in the current race, with index 0 always playerUnit. Its length, 1 to 4,
     * is the bit count of the level's start mask; drawOrder, unitScreenY and pastLastCheckpoint are
     * allocated with the same length.
     */
    private static Renderer[] activeUnits;
    /**
     * Set for a unit once its checkpoint index runs past the last checkpoint; while it is set and
     * finish-line markers exist, updateAll tests that unit for crossing the finish line instead of
     * measuring distance to a checkpoint.
     */
    public static boolean[] pastLastCheckpoint;
    public static Renderer playerUnit;
    /**
     * Preview unit used only by drawModelPreview to draw a rotating model in menus; its type is
     * compared so the model is loaded only when it changes.
     */
    private static Renderer previewUnit;
    /**
     * animTick of the latest contact between active units a and b, with a below b. The entry is
     * refreshed on every touching tick, so a contact counts as a new hit only after more than 20
     * ticks without touching.
     */
    private static int[][] lastHitTick = new int[4][4];
    /**
     * animTick at which each unit last touched Minimap; it is updated no more often than every
     * third tick.
     */
    private static int[] lastMinimapTouchTick = new int[4];
    /**
     * Painter order for units: updateAll refills it with 0..n-1 each tick and Gfx.sortByKey orders
     * it by unitScreenY, then render draws activeUnits in this order.
     */
    private static int[] drawOrder;
    private static int[] unitScreenY;
    /**
     * Camera top-left in fixed point, eased toward targetX and targetY by centerCamera.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Camera at the end of the previous render; drawDecor scrolls the decor sprites by the
     * difference to the current camera.
     */
    private static int prevCameraX;
    private static int prevCameraY;
    /**
     * Desired camera position: the unit's projected position, minus half the playfield, plus a
     * clamped lead in the direction of motion.
     */
    private static int targetX;
    private static int targetY;
    /**
     * Integer pixel view origin for this frame, taken from the camera and clamped to mapBounds in
     * render.
     */
    private static int viewX;
    private static int viewY;
    /**
     * View origin of the previous render; drawLayerSprites uses the change to move effects along
     * with the scrolling.
     */
    private static int lastViewX;
    private static int lastViewY;
    /**
     * Pixel rectangle filled by Renderer.setBounds in startLevel; render reads indices 0 and 1 as the
     * lowest view x and y, and indices 2 and 3 as the right and bottom limits.
     */
    private static final int[] mapBounds = new int[4];
    /**
     * Fixed-point rectangle filled from the terrain in startLevel; afterwards indices 0 and 1 are
     * raised by 20000 and 40000, and indices 2 and 3 are lowered by the same amounts.
     */
    public static final int[] worldBounds = new int[4];
    /**
     * Half the playfield width and height in pixels; the height leaves out the softkey bar, which
     * is as tall as image 29.
     */
    private static int halfScreenW;
    private static int halfScreenH;
    private static TileScroller scene;
    public static Terrain level;
    private static SpriteRenderer hud;
    /**
     * Five lists of effectSlots indices, one per draw layer, rebuilt by bucketLayers at each
     * render; layerCounts holds how many entries of each list are valid.
     */
    private static short[][] layerIndexList;
    private static short[] layerCounts;
    /**
     * 128 decor entries placed in world space by initDecor; decorCursor wraps through them
     * with a mask of 0x7f.
     */
    private static int[][] decorSlots;
    private static int decorCursor;
    /**
     * Ring of 512 effects of nine ints each: [0] and [1] position, [2] a kind-specific value, [3]
     * remaining life, [4] kind, [5] initial life or speed, [6] and [7] offset or velocity, [8]
     * band. effectCursor wraps with mask 0x1ff, so each new effect overwrites the oldest slot.
     */
    private static int[][] effectSlots;
    private static int effectCursor;
    /**
     * Screen-size divisors that pad the label redraw rectangles in drawLabels; on a 240 by 320
     * screen they add 5 px on the left, 16 px on the right, 17 px below and 4 px above.
     */
    private static int zoneDivX = 45;
    private static int zoneDivRight = 15;
    private static int zoneDivBottom = 18;
    private static int zoneDivTop = 66;
    private static int[] decorImageIds;
    private static int[] decorSpriteIds;
    /**
     * Colours picked by vertical screen band for kind-5 streaks; index 0 is used near the top, and
     * the index is capped at the last entry.
     */
    private static int[] heatColors = { -1, -3355427, -5592389, -6710870, -8947832, -10066313, -11184794 };
    /**
     * Frame numbers for kind-4 effects, chosen by the absolute wobble offset modulo 9 and drawn
     * with one subtracted.
     */
    private static int[] flashPattern = { 1, 2, 3, 4, 5, 4, 3, 2, 1 };
    public static int[] hitDelayTable = { 0, 7, 8, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 16, 16 };
    public static int[] skidLifeByCombo = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 6, 7, 7, 8, 8, 9, 10 };
    /**
     * Indexed by the elapsed life (initial minus remaining) of kind-3 effects, so such an effect
     * must not age past index 9 while it is still alive.
     */
    public static int[] boostTrailColors;
    /**
     * Divisors set in loadAll as 20 or 10 over a frame count; drawLayerSprites divides elapsed
     * life by them to step the animation frames of kinds 1, 10 and 2.
     */
    private static int kind1FrameStep;
    private static int kind10FrameStep;
    private static int kind2FrameStep;
    /**
     * Holds the animTick of each unit's last counted obstacle hit, used by updateAll as a 20-tick
     * cooldown.
     */
    private static int[] lastObstacleHitTick;
    /**
     * Random rolls for the three weather effects of a level. Each lies between the level's column
     * value and 100, or is -1 when that column is not positive; the highest roll wins.
     */
    private static int[] weatherRolls;
    /**
     * Boost shown on the arc gauge, from 0 to 100. It moves by one per frame toward boost times
     * 10; -1 makes it jump to the real value on the next draw.
     */
    private static int lastGaugeValue;
    /**
     * Previous point of the strand-1 kind-3 polyline; drawLayerSprites resets it to -1, so the
     * first point of each frame only starts the line.
     */
    private static int trailStartX;
    private static int trailStartY;
    /**
     * Previous point of the strand-2 kind-3 polyline, handled like trailStartX.
     */
    private static int trail2StartX;
    private static int trail2StartY;
    /**
     * Previous points of the two kind-9 strands; trail3Segment and trail4Segment keep the segment
     * number of those points.
     */
    private static int trail3StartX;
    private static int trail3StartY;
    private static int trail4StartX;
    private static int trail4Segment;
    private static int trail3Segment;
    private static int trail4StartY;
    /**
     * startLevel sets at most one of these three per level. bonusActive and rapidActive make
     * spawnAmbientFx emit weather effects; shieldActive turns on the decor sprites of drawDecor.
     */
    private static boolean bonusActive;
    private static boolean rapidActive;
    private static boolean shieldActive;
    /**
     * Colour of kind-9 segment lines, read per map from table 286 column 5.
     */
    private static int trailColor;
    /**
     * Wrap size in fixed point for the decor positions in decorSlots.
     */
    private static int worldW;
    private static int worldH;
    /**
     * One seventh of the wrap size; initDecor places one decor sprite per step.
     */
    private static int zoneStepX;
    private static int zoneStepY;
    /**
     * Largest width and height among the decor images, found in initDecor.
     */
    private static int maxSpriteWidth;
    private static int maxSpriteHeight;
    /**
     * Three faces of four unit bands of bounds. Faces 0 and 1 collect the extents of kind-2 and
     * kind-1 effects drawn in layer 0; face 2 receives their padded union, which drawLabels
     * redraws.
     */
    private static int[][][] bandBounds;
    /**
     * Text key of the sliding message; messageTimer counts its life down each render, and messageY
     * eases toward messageTargetY.
     */
    private static int messageId;
    private static int messageTimer;
    private static int messageTargetY;
    private static int messageY;
    /**
     * A fire press seen near the end of the start countdown, kept so that the first racing tick
     * turns it into a boost.
     */
    private static boolean queuedFire;
    private static int lastPlayerY;
    private static int lastPlayerX;
    /**
     * Race tick counter, reset by resetLevel and advanced only by tickGame while racing;
     * cooldowns, ambient effects and the gauge animation are timed by it.
     */
    public static int animTick;
    /**
     * True from resetLevel until the countdown ends in onIntroEnd; tickGame skips the simulation
     * while it is set.
     */
    private static boolean countingDown;
    /**
     * Scratch for transformed mesh vertices; a mesh's vertex count times polyStride must not
     * exceed 96.
     */
    private static final int[] tmpPoints;
    /**
     * Per-vertex texture coordinates of one face for PolyRenderer, so a textured face may have at
     * most 32 vertices.
     */
    private static final int[] texU;
    private static final int[] texV;
    /**
     * View direction tested against face normals; drawMesh copies it into meshViewDir and rotates the
     * copy, leaving this vector unchanged.
     */
    private static Vec3 viewDir;
    private static Vec3 meshViewDir;
    /**
     * Light direction; drawMesh rotates a copy held in meshLightDir, so the shading follows the mesh
     * orientation.
     */
    private static Vec3 lightDir;
    private static Vec3 meshLightDir;
    /**
     * Row of table 287 describing the map, taken from column 0 of the level row.
     */
    private static int levelIndex;
    /**
     * Level being raced; startLevel copies selectedLevel into it, so menus can preview another
     * level without changing the running one.
     */
    private static int currentLevel;
    private static int selectedLevel;
    public static int mapId;
    /**
     * Waves sent by scatterToFarCheckpoint in this race; outside rules mode 5, the race ends when this
     * reaches the level's column 4.
     */
    private static int spawnCount;
    /**
     * Row of table 54 for the level's game mode; startLevel copies the rule fields below from its
     * columns.
     */
    private static int modeId;
    /**
     * Per-tick timer rule: 4 counts each unit's time up, 5 counts it down, and 6 counts down and
     * gives the token holder one point per tick.
     */
    private static int rulesMode;
    /**
     * A nonzero value turns on a repeating timer reloaded from timerReload; value 1 makes each
     * expiry spawn a wave.
     */
    private static int timedMode;
    private static int timerReload;
    private static int timerCounter;
    /**
     * Chooses how sortPair ranks units and which figure checkWin grades.
     */
    private static int scoreMode;
    /**
     * Action applied by applyUnitRule when a unit comes within 150 px of its checkpoint.
     */
    private static int unitRule;
    /**
     * Action applied by applyFinishRule when a unit crosses the finish line.
     */
    private static int finishRule;
    /**
     * Model chosen for the player; resetLevel gives the other units only models different from it.
     */
    private static int playerModel;
    private static boolean hasNewHighscore;
    /**
     * Resource table of start positions; row a gives the x and y in pixels of active unit a.
     */
    private static int startTable;
    /**
     * Resource table of path points, drawn on the minimap and used as targets by getTargetPoint
     * mode 2.
     */
    public static int pathId;
    /**
     * Placed objects as triples of kind, x and y; tileInfo holds four shorts per kind: image,
     * solid flag, centred flag and spark size.
     */
    private static short[] tileMap;
    private static short[] tileInfo;
    /**
     * Resource id of the checkpoint table, not a length; Renderer.getHeight(checkpointTable) gives the checkpoint
     * count, and each row holds an x and a y.
     */
    public static int checkpointTable;
    /**
     * Fixed-point multiplier (1024 is one) applied to a unit's speed once for each checkpoint it
     * leads the player by, plus once more at a tie.
     */
    private static int speedFactor;
    /**
     * Shared result of getTargetPoint; every call overwrites it, so a caller must read both values
     * before making the next call.
     */
    private static final int[] targetOut;
    /**
     * Mesh data per row of table 98: vertex lists, face normals, face lists, face colours, flat
     * colour, vertex counts, normal counts, texture ids and texture coordinates, all filled by
     * loadAll.
     */
    private static int[][] meshVertices;
    private static int[][] meshNormals;
    private static int[][] meshFaces;
    private static int[][] meshFaceColours;
    private static int[] meshFlatColour;
    private static int[][] meshUvs;
    private static int[] meshVertexCount;
    private static int[] meshNormalCount;
    private static int[] meshTexture;
    /**
     * Ints per vertex, taken from the column count of each mesh's vertex table; the last mesh
     * loaded sets it for all meshes.
     */
    private static int polyStride;
    /**
     * Medal of the most recent result (1 to 3, or 0), used by drawMenuEntry for the icon in menu
     * 13.
     */
    private static int lastMedal;
    /**
     * Up to four cell indices written by collectCellsForRect or collectCellsForPoint.
     */
    private static int[] cellBuffer;
    /**
     * 4096-int output shared by collectObstacles, four ints per obstacle, and collectSprites,
     * eight ints per sprite.
     */
    private static int[] cellOutBuffer;
    /**
     * Row shift of the obstacle grid, log2 of its width in 128-px cells.
     */
    private static int cellShift;
    /**
     * Obstacle indices per 128-px cell of unprojected map space, built by buildCellGrid; null for
     * empty cells.
     */
    private static short[][] cellSpriteLists;
    /**
     * Size and row shift of the sprite grid built by buildSpriteGrid, whose cells are 128 px of
     * projected screen space.
     */
    private static int gridCellsX;
    private static int gridCellsY;
    private static int gridRowShift;
    private static short[][] gridCellLists;
    /**
     * Projected bottom y of each placed object, used as its depth by collectSprites.
     */
    private static short[] spriteDepths;
    /**
     * Window of the last 32 sprite ids returned by collectSprites, used to skip a sprite listed in
     * several cells.
     */
    private static short[] seenSpriteIds;
    /**
     * The nine HUD numbers: minutes, seconds, fraction, rank, unit count, total, current, needle
     * and boost.
     */
    private static final int[] hudValues;
    /**
     * Values last split into digits; resetLevel fills it with -1 so every value counts as changed
     * once.
     */
    private static final int[] hudPrevValues;
    /**
     * Digits of all HUD numbers in one array; each table 50 row owns a run whose length is its
     * column 6.
     */
    private static final int[] hudDigits;
    /**
     * Redraw bits gathered from table 50 column 4; when all 16 low bits are set, as
     * markDirty(65535) does, drawStatusPanel repaints the softkey bar.
     */
    private static int dirtyMask;
    /**
     * Cumulative approximate distance from the first start position to each checkpoint, with the
     * total repeated in the last entry.
     */
    private static int[] pathCumLength;
    private static boolean pendingMessage;
    /**
     * Becomes true after the first full render of a race, so the pending hint waits until the
     * scene has been shown.
     */
    private static boolean introDone;
    /**
     * Model unlocked by the last kind-2 reward, or -1; drawMenuEntry previews it in menu 14.
     */
    private static int unlockedModel;
    /**
     * Start countdown in ticks: resetLevel sets 60, the race starts at 0, and counting goes on
     * down to -6, where tickGame stops changing it.
     */
    private static int countdownTicks;
    /**
     * Ticks left after the race ends before the result screen opens; -1 when idle.
     */
    private static int dialogTimer;
    /**
     * Minimap panel rectangle in screen pixels, set by initMinimap.
     */
    public static int minimapX;
    public static int minimapY;
    public static int minimapHeight;
    public static int minimapWidth;
    /**
     * Units whose x or y differs from the player's by this many pixels or more are left off the
     * minimap.
     */
    public static int minimapRange;
    public static int playerDotColor;
    public static int rivalDotColor;
    /**
     * Minimap scale as a right shift; 5 maps 32 world pixels to one panel pixel.
     */
    public static int minimapShift;
    /**
     * Minimap centre, the player's pixel position, refreshed by drawMiniMap.
     */
    public static int minimapCenterX;
    public static int minimapCenterY;
    /**
     * Closed path drawn on the minimap: the path points followed by the first point again.
     * minimapPointCount is the number of stored points, and minimapRivalCount is the number of
     * non-player units to plot.
     */
    public static int pathPointCount;
    public static int[] minimapXs;
    public static int[] minimapYs;
    public static int minimapPointCount;
    public static int minimapRivalCount;
    /**
     * Pixel offsets that crossesFinishLine combines into four probe points around a unit.
     */
    private static final int[] probeOffsets;
    /**
     * Ends of the finish line in map pixels, with z taken from the terrain height, found by
     * findFinishLine; hasFinishLine tells whether any were found.
     */
    private static Vec3[] finishLineEnds;
    private static boolean hasFinishLine;
    /**
     * True while the player's aim arrow should point at the finish line through solveAimPoint
     * instead of at a checkpoint.
     */
    private static boolean aimingAtFinishLine;
    public static int sideGrip;
    public static int startCount;
    /**
     * True when the level has a path table and mode column 9 is nonzero.
     */
    public static boolean aiFollowsPath;
    /**
     * requestFullRedraw sets both: needsRedraw makes the next render show only a message, and
     * justRedrawn pauses tickGame until a full render has run.
     */
    private static boolean needsRedraw;
    private static boolean justRedrawn;
    /**
     * decorSpriteIds holds baseSpriteCount images from decorImageIds followed by extraSpriteCount more.
     */
    private static int extraSpriteCount;
    private static int baseSpriteCount;
    private static int unitDrawMode;

    /**
     * Default field values; pools and tables that depend on the screen or the level are created
     * later in loadAll, startLevel and resetLevel.
     */
    static
    {
        int[] unusedTable = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 8 };
        // Image ids of the four decor sprites; startLevel releases and preloads the same ids.
        decorImageIds = new int[] { 46, 47, 48, 49 };
        boostTrailColors = new int[] { -1, -2236929, -4473857, -6710785, -7829249, -8947713, -10066177, -11184641, -12303105, -13421569 };
        lastObstacleHitTick = new int[4];
        kind1FrameStep = 0;
        kind10FrameStep = 0;
        kind2FrameStep = 0;
        weatherRolls = new int[3];
        lastGaugeValue = -1;
        trailStartX = 0;
        trailStartY = 0;
        trail2StartX = 0;
        trail2StartY = 0;
        trail3StartX = 0;
        trail3StartY = 0;
        trail4StartX = 0;
        trail4Segment = 0;
        trail3Segment = 0;
        trail4StartY = 0;
        bonusActive = false;
        rapidActive = false;
        shieldActive = false;
        trailColor = -16777216;
        worldW = 0;
        worldH = 0;
        queuedFire = false;
        countingDown = true;
        tmpPoints = new int[96];
        texU = new int[32];
        texV = new int[32];
        targetOut = new int[2];
        cellBuffer = new int[4];
        seenSpriteIds = new short[32];
        hudValues = new int[9];
        hudPrevValues = new int[9];
        hudDigits = new int[14];
        minimapX = 0;
        minimapY = 0;
        minimapHeight = 0;
        minimapWidth = 0;
        minimapRange = 0;
        playerDotColor = 0;
        rivalDotColor = 0;
        minimapShift = 0;
        minimapCenterX = 0;
        minimapCenterY = 0;
        pathPointCount = 0;
        minimapPointCount = 0;
        minimapRivalCount = 0;
        probeOffsets = new int[] { 10, -10 };
        finishLineEnds = new Vec3[] { new Vec3(), new Vec3() };
        hasFinishLine = false;
        aimingAtFinishLine = false;
        // Direction used for back-face tests in drawMesh, in fixed point.
        viewDir = new Vec3(0, 1024, 512);
        meshViewDir = new Vec3();
        // Light direction for face shading in drawMesh.
        lightDir = new Vec3(-1024, 1024, 1024);
        meshLightDir = new Vec3(-1024, 1024, 1024);
        needsRedraw = false;
        justRedrawn = false;
        extraSpriteCount = 0;
        baseSpriteCount = 0;
    }

    /**
     * The class holds only static state and methods, so no instances are made.
     */
    private GameCore()
    {
    }

    /**
     * Called by resetLevel: when column 3 of the mode row is 2, every active unit's timer starts
     * at column 3 of the level row; other values leave the timers as reset.
     */
    private static final void initUnitTimers()
    {
        int rule = Renderer.getValue(54, modeId, 3);
        int count = activeUnits.length;
        for (int i = 0; i < count; i++)
        {
            Renderer unit = activeUnits[i];
            switch (rule)
            {
                case 2:
                    unit.setRaceTime(Renderer.getValue(290, currentLevel, 3));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Per-tick rule step, run at the end of updateAll. Mode 4 counts time up and skips the
     * countdown; modes 5 and 6 count it down, and mode 6 first gives the token holder a point. A
     * unit whose time reaches 0 is finished, and for the player that starts game over. Finished
     * units are skipped.
     */
    private static final void applyTimerRules()
    {
        int count = activeUnits.length;
        for (int i = 0; i < count; i++)
        {
            Renderer unit;
            if (!(unit = activeUnits[i]).isFinished())
            {
                switch (rulesMode)
                {
                    case 4:
                        unit.setRaceTime(unit.getRaceTime() + 1);
                        continue;
                    case 5:
                        break;
                    case 6:
                        if (unit.hasToken())
                        {
                            unit.setScore(unit.getScore() + 1);
                        }
                        break;
                    default:
                        continue;
                }
                // Reached only in modes 5 and 6, because case 4 and the default both use continue.
                unit.setRaceTime(unit.getRaceTime() - 1);
                if (unit.getRaceTime() <= 0)
                { // countdown ran out
                    unit.setFinished(true);
                    if (unit == playerUnit)
                    {
                        onGameOver();
                    }
                }
            }
        }

        // The counter starts at 0 in resetLevel and drops below zero on the first tick, so the
        // first expiry comes at once; with timerReload 100, each later expiry comes 101 ticks
        // apart.
        if (timedMode != 0)
        {
            timerCounter--;
            if (timerCounter < 0)
            {
                timerCounter = timerReload;
                switch (timedMode)
                {
                    case 1:
                        scatterToFarCheckpoint(playerUnit.getCheckpoint());
                        break;
                    default:
                        break;
                }
            }
        }

        // Runs after the timers so the follow modes reflect token changes made this tick.
        assignTargets();
    }

    /**
     * Returns the first active unit holding the token, or null when none does.
     */
    private static final Renderer findTokenHolder()
    {
        Renderer unit = null;
        int count = activeUnits.length;
        for (int a = 0; a < count; a++)
        {
            if (activeUnits[a].hasToken())
            {
                unit = activeUnits[a];
                break;
            }
        }
        return unit;
    }

    /**
     * Only mode 6 sets follow modes: with no token holder every unit gets mode 1; otherwise the
     * holder gets mode 3 and all others mode 2.
     */
    private static final void assignTargets()
    {
        if (modeId == 6)
        {
            Renderer selectedUnit = findTokenHolder();
            int count = activeUnits.length;
            for (int a = 0; a < count; a++)
            {
                if (selectedUnit == null)
                {
                    activeUnits[a].setAiMode(1);
                }
                else if (activeUnits[a] == selectedUnit)
                {
                    activeUnits[a].setAiMode(3);
                }
                else
                {
                    activeUnits[a].setAiMode(2);
                }
            }
        }
    }

    /**
     * Applied when a unit comes within 150 px of its checkpoint. Rules 0 and 3 fall out of the
     * switch and advance the checkpoint; rule 3 also adds column 4 of the level row to the time,
     * except at the last checkpoint under finish rule 2. Rule 1 steps the checkpoint back, rule 2
     * scores and moves everyone, rule 4 only scores, and rule 5 hands out the token.
     */
    private static final void applyUnitRule(Renderer unit)
    {
        switch (unitRule)
        {
            case 0:
                break;
            case 1:
                unit.setCheckpoint(unit.getCheckpoint() - 1);
                if (unit == playerUnit)
                {
                    return;
                }
                return;
            case 2:
                // After scoring, every unit is sent to a random checkpoint at least a screen width
                // away.
                unit.setScore(unit.getScore() + 1);
                scatterToFarCheckpoint(unit.getCheckpoint());
                return;
            case 3:
            {
                int pathSteps = Renderer.getHeight(checkpointTable);
                if (unit.getCheckpoint() == pathSteps - 1 && finishRule == 2)
                {
                    break;
                }
                unit.setRaceTime(unit.getRaceTime() + Renderer.getValue(290, currentLevel, 4));
                break;
            }
            case 4:
                // The checkpoint is left unchanged, so a unit scores again on every tick it stays
                // within the radius.
                unit.setScore(unit.getScore() + 1);
                return;
            case 5:
            {
                if (findTokenHolder() == null)
                {
                    unit.setToken(true);
                }
                // Every checkpoint index is set to the count, one past the last row, so
                // getTargetPoint finds no target and updateAll wraps the index and switches the
                // unit to the finish-line test.
                int count = activeUnits.length;
                for (int i = 0; i < count; i++)
                {
                    activeUnits[i].setCheckpoint(Renderer.getHeight(checkpointTable));
                }
                return;
            }
            default:
                return;
        }
        unit.setCheckpoint(unit.getCheckpoint() + 1);
        unit.passCheckpoint();
        if (unit == playerUnit)
        {
            return;
        }
    }

    /**
     * Called when updateAll sees a unit cross the finish line. Rule 1 counts laps against column 4
     * of the level row: with 3 laps, the third crossing brings the lap to 3 and finishes the unit.
     * Rule 2 finishes on the first crossing, and rule 3 does nothing. A finished player starts
     * game over.
     */
    private static final void applyFinishRule(Renderer unit)
    {
        if (unit == playerUnit)
        {
            Renderer.playIfEnabled(62);
        }

        switch (finishRule)
        {
            case 1:
                if (!unit.isFinished())
                {
                    int laps = Renderer.getValue(290, currentLevel, 4);
                    unit.setLap(unit.getLap() + 1);
                    if (unit.getLap() == laps)
                    {
                        unit.setFinished(true);
                        if (unit == playerUnit)
                        {
                            onGameOver();
                        }
                    }
                    return;
                }
                break;
            case 2: // reaching the finish ends the race
                unit.setFinished(true);
                if (unit == playerUnit)
                {
                    onGameOver();
                }
                break;
            case 3:
                return;
            default:
                break;
        }
    }

    // what happens after two units collide
    private static final void applyContactRule(Renderer unit1, Renderer unit2)
    {
        // Called once per counted contact between two units, chosen by column 10 of the mode row.
        // Value 1 gives the other unit a hit when unit1 is the player. Value 3 swaps token
        // ownership, so a holder touching another unit passes the token on, while two holders or
        // two non-holders stay as they were.
        switch (Renderer.getValue(54, modeId, 10))
        {
            case 0:
                return;
            case 1:
                if (unit1 == playerUnit)
                {
                    unit2.setHitCount(unit2.getHitCount() + 1);
                    return;
                }
                break;
            case 3:
            {
                boolean selected = unit1.hasToken();
                unit1.setToken(unit2.hasToken());
                unit2.setToken(selected);
                break;
            }
            default:
                break;
        }
    }

    // what happens after a unit hits an obstacle
    private static final void applyObstacleRule(Renderer unit)
    {
        // Called once per counted obstacle hit, chosen by column 11 of the mode row; value 2 adds
        // one to the player's bonus count and leaves other units alone.
        switch (Renderer.getValue(54, modeId, 11))
        {
            case 0:
                return;
            case 2:
                if (unit == playerUnit)
                {
                    unit.setBonusCount(unit.getBonusCount() + 1);
                }
                break;
            default:
                break;
        }
    }

    private static final void scatterToFarCheckpoint(int step)
    {
        // Rules mode 5 has no wave limit; otherwise reaching the limit in column 4 of the level
        // row ends the race instead of spawning a wave.
        if (rulesMode != 5 && spawnCount >= Renderer.getValue(290, currentLevel, 4))
        {
            onGameOver();
            return;
        }

        int pointCount = Renderer.getHeight(checkpointTable);
        int startX = Renderer.getValue(checkpointTable, step, 0);
        int startY = Renderer.getValue(checkpointTable, step, 1);
        int randIndex = -1;

        // pick a random checkpoint far enough from the current point
        while (randIndex < 0)
        {
            randIndex = Gfx.randomInt(0, pointCount);
            if (Gfx.approxDistance(startX - Renderer.getValue(checkpointTable, randIndex, 0), startY - Renderer.getValue(checkpointTable, randIndex, 1)) < Gfx.getWidth())
            {
                randIndex = -1;
            }
        }

        int count = activeUnits.length;
        for (int a = 0; a < count; a++)
        {
            activeUnits[a].setCheckpoint(randIndex);
        }

        spawnCount++;
    }

    /**
     * @param mode
     *            0 nearest unit, 1 player, 2 path point, 3 checkpoint, 5 unit holding the token
     * @param unit
     *            current unit
     * @param index
     *            path point or checkpoint index
     * @return target coordinates; x is Integer.MIN_VALUE when there is no target
     */
    public static final int[] getTargetPoint(int mode, Renderer unit, int index)
    {
        // Writes pixel coordinates into the shared targetOut, converting unit positions from fixed
        // point with >> 10. When there is no target, only index 0 is set to Integer.MIN_VALUE.
        // Mode 4 and unknown modes return the buffer as the last call left it. Mode 5 falls back
        // to checkpoint 0 when nobody else holds the token.
        switch (mode)
        {
            case 0:
            {
                Renderer targetUnit;
                if ((targetUnit = findNearestUnit(unit)) != null)
                {
                    targetOut[0] = targetUnit.getPosX() >> 10;
                    targetOut[1] = targetUnit.getPosY() >> 10;
                    break;
                }
                targetOut[0] = Integer.MIN_VALUE;
                break;
            }
            case 1:
                targetOut[0] = playerUnit.getPosX() >> 10;
                targetOut[1] = playerUnit.getPosY() >> 10;
                break;
            case 2:
            {
                int c = Renderer.getHeight(pathId);
                if (c > index && index >= 0)
                {
                    targetOut[0] = Renderer.getValue(pathId, index, 0);
                    targetOut[1] = Renderer.getValue(pathId, index, 1);
                    break;
                }
                targetOut[0] = Integer.MIN_VALUE;
                break;
            }
            case 3:
            {
                int c = Renderer.getHeight(checkpointTable);
                if (c > index && index >= 0)
                {
                    targetOut[0] = Renderer.getValue(checkpointTable, index, 0);
                    targetOut[1] = Renderer.getValue(checkpointTable, index, 1);
                    break;
                }
                targetOut[0] = Integer.MIN_VALUE;
                break;
            }
            case 5:
            {
                Renderer targetUnit;
                if ((targetUnit = findTokenHolder()) != null && targetUnit != unit)
                {
                    targetOut[0] = targetUnit.getPosX() >> 10;
                    targetOut[1] = targetUnit.getPosY() >> 10;
                    break;
                }
                return getTargetPoint(3, unit, 0);
            }
            default:
                break;
        }
        return targetOut;
    }

    /**
     * Linear scan by squared pixel distance; on a tie the earlier unit wins, and null is returned
     * when from is the only unit.
     */
    private static final Renderer findNearestUnit(Renderer from)
    {
        int best = Integer.MAX_VALUE;
        Renderer unit = null;
        int count = activeUnits.length;
        for (int a = 0; a < count; a++)
        {
            int distance;
            if (activeUnits[a] != from && (distance = distanceSquared(from, activeUnits[a])) < best)
            {
                best = distance;
                unit = activeUnits[a];
            }
        }
        return unit;
    }

    /**
     * Terrain height at a pixel position, used as the z of placed objects and of the finish-line
     * ends.
     */
    public static final int getHeightAt(int x, int y)
    {
        return level.sampleHeight(x, y);
    }

    /**
     * True once the start countdown has ended, because onIntroEnd clears countingDown; isMenuAvailable
     * case 13 uses it.
     */
    private static boolean hasRaceStarted()
    {
        if (!countingDown)
        {
            return true;
        }
        return false;
    }

    // the camera follows the unit, offset forward in its direction of motion
    private static final void centerCamera(Renderer unit, boolean smooth)
    {
        // Screen y is y/2 minus z, as in drawMesh. The lead is the per-tick screen motion times
        // 1024/341 times 4, about 12 times, clamped to a quarter of the half screen. Example:
        // moving 2 px in x gives (2048 << 10) / 341 = 6149, and times 4 gives 24596, about 24 px,
        // under the 30 px limit of a 240-px screen. Smooth mode closes 341/1024, about a third, of
        // the gap per call; resetLevel snaps instead.
        int offsetX = halfScreenW << 10;
        int offsetY = halfScreenH << 10;
        int limitX = offsetX >> 2;
        int limitY = offsetY >> 2;

        int prevX = unit.getLastX();
        int prevY = (unit.getLastY() >> 1) - unit.getLastZ();
        int curX = unit.getPosX();
        int curY = (unit.getPosY() >> 1) - unit.getZ();

        int leadX = ((curX - prevX) << 10) / 341 << 2;
        int leadY = ((curY - prevY) << 10) / 341 << 2;

        targetX = curX - offsetX;
        targetY = curY - offsetY;

        targetX += Gfx.clamp(leadX, -limitX, limitX);
        targetY += Gfx.clamp(leadY, -limitY, limitY);

        int diffX = targetX - cameraX;
        int diffY = targetY - cameraY;

        if (smooth)
        {
            cameraX += diffX * 341 >> 10;
            cameraY += diffY * 341 >> 10;
            return;
        }
        cameraX += diffX;
        cameraY += diffY;
    }

    /**
     * Despite its name, this orders ranks: every pair of unfinished units goes through sortPair,
     * which swaps their ranks when the ranks disagree with the score. Finished units keep the rank
     * they had when they finished.
     */
    private static final void updateRanks()
    {
        int count = activeUnits.length;
        for (int a = 0; a < count - 1; a++)
        {
            if (!activeUnits[a].isFinished())
            {
                for (int b = a + 1; b < count; b++)
                {
                    if (!activeUnits[b].isFinished())
                    {
                        sortPair(activeUnits[a], activeUnits[b]);
                    }
                }
            }
        }
    }

    /**
     * A higher mark should hold the smaller rank number. Modes 0, 2 and 5 compare lap, then
     * progress, then each unit's squared distance to its own checkpoint, with the marks crossed so
     * the unit nearer its checkpoint scores higher. Mode 1 prefers more time, mode 3 fewer points
     * and mode 4 more points. Example: unit1 on lap 2 ranked 3 and unit2 on lap 1 ranked 2 give
     * marks 1 and -1, so they swap and unit1 becomes rank 2.
     */
    private static final void sortPair(Renderer unit1, Renderer unit2)
    {
        int mark1 = 0;
        int mark2 = 0;

        switch (scoreMode)
        {
            case 0:
            case 2:
            case 5:
                if (unit1.getLap() != unit2.getLap())
                {
                    mark1 = unit1.getLap() - unit2.getLap();
                    mark2 = unit2.getLap() - unit1.getLap();
                    break;
                }
                if (unit1.getCheckpointsPassed() != unit2.getCheckpointsPassed())
                {
                    mark1 = unit1.getCheckpointsPassed() - unit2.getCheckpointsPassed();
                    mark2 = unit2.getCheckpointsPassed() - unit1.getCheckpointsPassed();
                    break;
                }
                mark1 = distanceSqToCheckpoint(unit2);
                mark2 = distanceSqToCheckpoint(unit1);
                break;
            case 1:
                mark1 = unit1.getRaceTime();
                mark2 = unit2.getRaceTime();
                break;
            case 3:
                mark1 = -unit1.getScore();
                mark2 = -unit2.getScore();
                break;
            case 4:
                mark1 = unit1.getScore();
                mark2 = unit2.getScore();
                break;
            default:
                break;
        }

        if (mark1 > mark2 && unit1.getRank() > unit2.getRank() || mark1 < mark2 && unit1.getRank() < unit2.getRank())
        {
            int temp = unit2.getRank();
            unit2.setRank(unit1.getRank());
            unit1.setRank(temp);
        }
    }

    /**
     * Squared pixel distance from the unit to its current checkpoint; 0 when the checkpoint index
     * has no row.
     */
    private static final int distanceSqToCheckpoint(Renderer unit)
    {
        int[] target;
        if ((target = getTargetPoint(3, unit, unit.getCheckpoint()))[0] == Integer.MIN_VALUE)
        {
            return 0;
        }

        int upx = unit.getPosX() >> 10;
        int upy = unit.getPosY() >> 10;

        int diffx = target[0] - upx;
        int diffy = target[1] - upy;

        return diffx * diffx + diffy * diffy;
    }

    /**
     * Squared distance in whole pixels, after dropping the 10 fraction bits of each coordinate.
     */
    private static final int distanceSquared(Renderer unit1, Renderer unit2)
    {
        int unit1X = unit1.getPosX() >> 10;
        int unit1Y = unit1.getPosY() >> 10;
        int unit2X = unit2.getPosX() >> 10;
        int unit2Y = unit2.getPosY() >> 10;

        int diffx = unit2X - unit1X;
        int diffy = unit2Y - unit1Y;

        return diffx * diffx + diffy * diffy;
    }

    /**
     * Transforms a mesh's vertices by skew into tmpPoints, projects them (y halved, minus z) and
     * optionally grows bounds. A mesh without a face list is drawn as one polygon filled with
     * meshFlatColour as its colour, which is how drawArrowMesh colours arrows. Otherwise faces[0]
     * is the face count, followed by each face's vertex count and indices, with normals stored
     * three per face. Visible faces are lit, then either filled with a scaled face colour or
     * textured with meshUvs when meshTexture is positive.
     */
    public static final void drawMesh(Graphics graphics, int layer, Matrix3 skew, Vec3 position, int[] bounds)
    {
        int polyVertexCount = meshVertexCount[layer];
        int[] processArray = meshVertices[layer];
        int stride = polyStride;
        int[] coordinates = tmpPoints;

        skew.transformPoints(processArray, 0, coordinates, 0, polyVertexCount, stride);

        int b = 0;
        int posX = position.x;
        int posY = position.y;
        int posZ = position.z;

        // project to the screen: halve y, then subtract the height
        for (int vertexIdx = 0; vertexIdx < polyVertexCount; vertexIdx++)
        {
            int x = coordinates[b] + posX;
            int y = coordinates[b + 1] + posY;
            int z = coordinates[b + 2] + posZ;
            // Same projection as the camera uses: y is halved for the oblique view, and height z
            // lifts the point.
            int vy = (y >> 1) - z;
            coordinates[b] = x;
            coordinates[b + 1] = vy;
            if (bounds != null)
            {
                Renderer.extendBounds(bounds, x, vy);
            }
            b += stride;
        }

        int[] xCoordinates = Gfx.scratchBuffer1;
        int[] yCoordinates = Gfx.scratchBuffer2;

        if (meshFaces[layer] == null)
        {
            b = 0;
            for (int vertexIdx = 0; vertexIdx < polyVertexCount; vertexIdx++)
            {
                xCoordinates[vertexIdx] = coordinates[b];
                yCoordinates[vertexIdx] = coordinates[b + 1];
                b += stride;
            }
            Gfx.fillPolygon(xCoordinates, 0, yCoordinates, 0, polyVertexCount, meshFlatColour[layer]);
            return;
        }

        int[] faceNormals = meshNormals[layer];
        int[] faces = meshFaces[layer];
        int[] faceColours = meshFaceColours[layer];
        int texture = meshTexture[layer];
        int faceNum = faces[0];

        // Both direction vectors are rotated by the mesh matrix, so shading and culling need no
        // per-normal transform.
        meshViewDir.copyFrom(viewDir);
        skew.rotate(meshViewDir);
        meshLightDir.copyFrom(lightDir);
        skew.rotate(meshLightDir);

        int eyeX = meshViewDir.x;
        int eyeY = meshViewDir.y;
        int eyeZ = meshViewDir.z;
        int lightX = meshLightDir.x;
        int lightY = meshLightDir.y;
        int lightZ = meshLightDir.z;

        int colour = 0;
        int uvKey = 0;
        int faceKey = 1;
        int faceNormalsIdx = 0;

        for (int currentFace = 0; currentFace < faceNum; currentFace++)
        {
            int faceType = faces[faceKey++];
            int nx = faceNormals[faceNormalsIdx++];
            int ny = faceNormals[faceNormalsIdx++];
            int nz = faceNormals[faceNormalsIdx++];

            // back-face culling
            if (eyeX * nx + eyeY * ny + eyeZ * nz > 0)
            {
                // Example: a dot product of 1024*1024 gives >> 10 = 1024, then >> 3 = 128, plus
                // 100 = 228; faces turned away from the light stay at 100.
                int light = ((lightX * nx + lightY * ny + lightZ * nz >> 10) >> 3) + 100;
                if (light < 100)
                {
                    light = 100;
                }

                int[] stops = null;
                if (texture > 0)
                {
                    stops = meshUvs[layer];
                }
                else
                {
                    colour = Gfx.scaleColor(faceColours[currentFace], light);
                }
                for (int a = 0; a < faceType; a++)
                {
                    int offset = faces[faceKey++] * stride;
                    xCoordinates[a] = coordinates[offset];
                    yCoordinates[a] = coordinates[offset + 1];
                    if (texture > 0)
                    {
                        texU[a] = stops[uvKey++];
                        texV[a] = stops[uvKey++];
                    }
                }
                if (texture > 0)
                {
                    PolyRenderer.drawTextured(graphics, xCoordinates, yCoordinates, texU, texV, texture, faceType, light);
                }
                else
                {
                    Gfx.fillPolygon(xCoordinates, 0, yCoordinates, 0, faceType, colour);
                }
            }
            else
            {
                // A culled face still moves the face cursor and the texture-coordinate cursor past
                // its vertices, two coordinates per vertex, so the next face reads the right data.
                faceKey += faceType;
                uvKey += faceType << 1;
            }
        }
    }

    /**
     * Right after requestFullRedraw, only a message is drawn. Otherwise world-space drawing,
     * translated by the view, goes: tiles, effect layers 3 and 4, units in painter order, layer 0
     * and its label regions, aim arrow, layer 1 and decor. Screen-space drawing follows: the
     * sliding message, the countdown image, the isCheat overlays, layer 2 and the status panel.
     * The view and camera are then stored for the next frame's scroll deltas.
     */
    public static final void render(Graphics graphics)
    {
        if (needsRedraw)
        {
            Renderer.drawMessage(graphics, Renderer.getText(114));
            needsRedraw = false;
            return;
        }

        int screenWidth = Gfx.getWidth();
        // The playfield stops above the softkey bar, which is as tall as image 29.
        int screenHeight = Gfx.getHeight() - Gfx.getAnimationFrameHeight(29);
        graphics.setClip(0, 0, screenWidth, screenHeight);

        viewX = cameraX >> 10;
        viewY = cameraY >> 10;

        // Clamps so the view never shows anything outside the mapBounds rectangle.
        if (viewX < mapBounds[0])
        {
            viewX = mapBounds[0];
        }
        if (viewX + screenWidth > mapBounds[2])
        {
            viewX = mapBounds[2] - screenWidth;
        }
        if (viewY < mapBounds[1])
        {
            viewY = mapBounds[1];
        }
        if (viewY + screenHeight > mapBounds[3])
        {
            viewY = mapBounds[3] - screenHeight;
        }

        scene.setScroll(viewX, viewY);
        scene.paint(graphics);
        // Until the matching translate below, drawing uses world pixel coordinates.
        graphics.translate(-viewX, -viewY);
        bucketLayers();
        drawLayerSprites(graphics, 3, layerIndexList[3]);
        Minimap.drawVisibleProps();
        drawLayerSprites(graphics, 4, layerIndexList[4]);

        int count = activeUnits.length;
        for (int i = 0; i < count; i++)
        {
            Renderer unit;
            // Units outside the view are skipped; the test uses the full screen size.
            if (Renderer.intersects((unit = activeUnits[drawOrder[i]]).getScreenBounds(), viewX, viewY, Gfx.getWidth(), Gfx.getHeight()))
            {
                unit.draw(graphics, unitDrawMode);
                int[] bounds = unit.getSpriteBounds();
                hud.drawSprites(graphics, bounds);
                Minimap.drawRegion(graphics, bounds);
            }
        }

        drawLayerSprites(graphics, 0, layerIndexList[0]);
        drawLabels(graphics);
        Minimap.drawSprites(graphics, hud);

        if (!playerUnit.isFinished())
        {
            drawAimMarker(graphics);
        }
        drawLayerSprites(graphics, 1, layerIndexList[1]);

        if (shieldActive)
        {
            drawDecor(graphics);
        }

        graphics.translate(viewX, viewY);
        // messageTimer counts down each frame, and each frame the text moves a quarter of the
        // remaining way to messageTargetY. At 30 frames left, the target becomes two font heights
        // above the top, so the text slides back out.
        if (--messageTimer > 0)
        { // the message slides in
            int c = messageTargetY - messageY >> 2;
            messageY += c;
            if (messageTimer <= 30 && messageTargetY > 0)
            {
                messageTargetY = -Gfx.getFontHeight(Gfx.SMALL_FONT) << 1;
            }
            Renderer.drawText(graphics, Gfx.SMALL_FONT, -6226166, Renderer.getText(messageId), halfScreenW, messageY, 17);
        }
        if (countdownTicks > 0)
        {
            // With countdownTicks counting down from 60, frames 0, 1 and 2 each last 20 ticks: 60 to
            // 41, 40 to 21, and 20 to 1.
            int frame = (60 - countdownTicks) / 20;
            int x = Gfx.getWidth() >> 1;
            int y = Gfx.getHeight() >> 2;
            if (frame > 2)
            {
                frame = 2;
            }
            Gfx.drawAnimationFrame(26, x, y, frame);
        }

        int top = Renderer.getImageResource(21).getHeight();
        if (Gfx.isCheatEnabled(3))
        {
            graphics.setFont(Gfx.SMALL_FONT);
            graphics.setColor(0);
            graphics.fillRect(0, top, Gfx.getStringWidth("1PL4Y        ", Gfx.SMALL_FONT) + 2, Gfx.getFontHeight(Gfx.SMALL_FONT) + 2);
            Gfx.drawText("1PL4Y        ", 1, 1 + top, 0);
        }

        // Prints the player's pixel position in the top-left corner.
        if (Gfx.isCheatEnabled(8))
        {
            int rx = playerUnit.getPosX() >> 10;
            int ry = playerUnit.getPosY() >> 10;
            String msg = rx + ", " + ry;
            int offset = Gfx.getStringWidth(msg, Gfx.SMALL_FONT) + 2;
            graphics.setFont(Gfx.SMALL_FONT);
            graphics.setColor(0);
            graphics.fillRect(0, 0, offset, Gfx.getFontHeight(Gfx.SMALL_FONT));
            graphics.setColor(-1);
            graphics.drawString(msg, 1, 0, 0);
        }

        graphics.setClip(0, 0, Gfx.getWidth(), Gfx.getHeight());
        // Layer 2 holds the screen-space weather and is drawn with a full-screen clip; its effects
        // set their own clip.
        drawLayerSprites(graphics, 2, layerIndexList[2]);
        drawStatusPanel(graphics, playerUnit);
        // Lets tickGame show its pending hint after this first full frame.
        introDone = true;
        lastViewX = viewX;
        lastViewY = viewY;
        prevCameraX = cameraX;
        prevCameraY = cameraY;
        if (justRedrawn)
        {
            justRedrawn = false;
        }
    }

    /**
     * View origin in pixels as clamped by the last render.
     */
    public static final int getCameraX()
    {
        return viewX;
    }

    public static final int getCameraY()
    {
        return viewY;
    }

    // draw the arrow model pointing at the target
    private static final void drawArrowMesh(Graphics graphics, int layer, int colour, int unitX, int unitY, int unitZ, int endX, int endY,
            int lineLength)
    {
        // Builds a basis whose forward axis points from the unit toward the target in the ground
        // plane, with Z as up and side as their cross product. The direction is scaled by 32
        // before normalising to keep precision for short distances. The mesh is placed at an
        // offset of (0, lineLength, 7168) in that frame from the unit, and the colour reaches the
        // flat-fill path of drawMesh through meshFlatColour.
        int dx = endX - (unitX >> 10);
        int dy = endY - (unitY >> 10);
        int dirX = dx << 5;
        int dirY = dy << 5;

        Matrix3 basis = Matrix3.scratch;
        Vec3 aimVector = Vec3.scratchA;

        Vec3 side = basis.rowX;
        Vec3 aim = basis.rowY;
        Vec3 up = basis.rowZ;

        up.copyFrom(Vec3.UNIT_Z);
        aim.set(dirX, dirY, 0);
        aim.normalize();

        side.cross(aim, up);
        side.normalize();

        aimVector.set(0, lineLength, 7168);
        basis.transform(aimVector);
        aimVector.add(unitX, unitY, unitZ);

        meshFlatColour[layer] = colour;
        drawMesh(graphics, layer, basis, aimVector, null);
    }

    private static final void drawAimMarker(Graphics graphics)
    {
        // Aims at the current checkpoint by default; aim mode 2 aims at the token holder, and aim
        // mode 3 shows no arrow.
        Renderer selected = playerUnit;
        int mode = 3;
        int slot = selected.getCheckpoint();
        switch (selected.getAiMode())
        {
            case 2:
                mode = 5;
                slot = -1;
                break;
            case 3:
                return;
            default:
                break;
        }

        int[] targetPoint;
        if (aimingAtFinishLine)
        {
            targetPoint = solveAimPoint();
        }
        else
        {
            targetPoint = getTargetPoint(mode, selected, slot);
        }

        if (targetPoint[0] != Integer.MIN_VALUE)
        {
            // Drawn twice, first 2048 (2 px) lower and then at unit height, each time in its own
            // colour.
            drawArrowMesh(graphics, 7, -16119286, selected.getPosX(), selected.getPosY(), selected.getZ() - 2048, targetPoint[0], targetPoint[1], 36864);
            drawArrowMesh(graphics, 7, -16711936, selected.getPosX(), selected.getPosY(), selected.getZ(), targetPoint[0], targetPoint[1], 36864);
        }
    }

    // bisect towards the point on the finish line equally far from the player
    private static final int[] solveAimPoint()
    {
        // Bisects the finish line between its two ends, replacing the farther end with the
        // midpoint, until the player's squared distances to both ends differ by no more than 25600
        // or 15 steps have passed. The result approaches the point on the line nearest the player.
        // If the player is more than 500 px away on either axis from either end, the search stops
        // at once and the midpoint is used unscaled. A new array is allocated on every call.
        int[] out = new int[2];
        out[0] = Integer.MIN_VALUE;

        Vec3 anchorA = Vec3.scratchA;
        Vec3 anchorB = Vec3.scratchB;
        Vec3 playerPos = Vec3.scratchC;
        Vec3 mid = Vec3.scratchD;

        anchorA.set(finishLineEnds[0].x << 10, finishLineEnds[0].y << 10, finishLineEnds[0].z << 10);
        anchorB.set(finishLineEnds[1].x << 10, finishLineEnds[1].y << 10, finishLineEnds[1].z << 10);
        playerPos.set(playerUnit.getPosX(), playerUnit.getPosY(), playerUnit.getZ());

        // 512000 is 500 px in fixed point.
        int epsilon = 512000;
        boolean done = false;
        boolean tooFar = false;
        int iterations = 0;

        do
        {
            int dxA = playerPos.x - anchorA.x;
            int dyA = playerPos.y - anchorA.y;
            int dxB = playerPos.x - anchorB.x;
            int dyB = playerPos.y - anchorB.y;
            if (Math.abs(dxA) <= epsilon && Math.abs(dyA) <= epsilon && Math.abs(dxB) <= epsilon && Math.abs(dyB) <= epsilon)
            {
                int closest = playerPos.distanceSquared(anchorA);
                int farest = playerPos.distanceSquared(anchorB);
                if (Math.abs(closest - farest) <= 25600)
                {
                    done = true;
                }
                else
                {
                    mid.set(anchorA.x + (anchorB.x - anchorA.x >> 1), anchorA.y + (anchorB.y - anchorA.y >> 1),
                            anchorA.z + (anchorB.z - anchorA.z >> 1));
                    if (closest < farest)
                    {
                        anchorB.copyFrom(mid);
                    }
                    else
                    {
                        anchorA.copyFrom(mid);
                    }
                }
            }
            else
            { // too far from the anchors
                done = true;
                tooFar = true;
            }
        }
        while (!done && ++iterations < 15);

        int midX = anchorA.x + (anchorB.x - anchorA.x >> 1);
        int midY = anchorA.y + (anchorB.y - anchorA.y >> 1);
        int dox = playerUnit.getPosX();
        int doy = playerUnit.getPosY();
        int dx;
        int dy;

        // Near the line, the offset toward it is scaled by 32 so the arrow's direction stays clear
        // even when the point is just ahead.
        if (!tooFar)
        { // enlarge the offset so the direction shows
            dx = dox + (midX - playerUnit.getPosX() << 5);
            dy = doy + (midY - playerUnit.getPosY() << 5);
        }
        else
        {
            dx = dox + (midX - playerUnit.getPosX());
            dy = doy + (midY - playerUnit.getPosY());
        }

        out[0] = dx >> 10;
        out[1] = dy >> 10;
        return out;
    }

    private static final void markDirty(int bits)
    {
        dirtyMask |= bits;
    }

    // draw the status panel
    private static final void drawStatusPanel(Graphics graphics, Renderer unit)
    {
        // A full dirty mask repaints the black softkey bar and both softkey images, which are
        // swapped when Gfx reports swapped keys. The gauge, minimap, top images and digits are
        // drawn every frame. Each table 50 row places one number: columns 0 and 1 give its base
        // position (row 7 sits beside the speed gauge instead), 2 and 3 an offset, 5 its first
        // digit in hudDigits, and 6 its digit count. Row 8 draws no digits.
        boolean fill = (dirtyMask & 0xffff) == 65535;

        if (fill)
        {
            boolean swapped = Gfx.areSoftKeysSwapped();
            int leftMenuItem = swapped ? 30 : 29;
            int rightMenuItem = swapped ? 29 : 30;
            int rightX = Gfx.getWidth() - Gfx.getAnimationWidth(29);
            int bottom = Gfx.getHeight();
            int menuHeight = Gfx.getAnimationFrameHeight(29);

            graphics.setColor(0);
            graphics.fillRect(0, bottom - menuHeight, Gfx.getWidth(), menuHeight);

            Gfx.drawAnimationFrame(leftMenuItem, 0, bottom - menuHeight, 0);
            Gfx.drawAnimationFrame(rightMenuItem, rightX, bottom - menuHeight, 0);
        }

        updateHudValues(playerUnit);
        drawSpeedGauge(graphics, unit);
        drawMiniMap(graphics);

        Gfx.drawSprite(21, 0, 0);
        Gfx.drawSprite(19, 87, 0);
        Gfx.drawSprite(20, 209, 0);

        int digitWidth = Gfx.getAnimationWidth(28);
        int count = Renderer.getHeight(50);

        for (int a = 0; a < count; a++)
        {
            Renderer.getValue(50, a, 4);
            int x;
            int y;
            if (a == 7)
            { // speedometer position near the bottom-right corner
                x = Gfx.getWidth() - Renderer.getWidth(17);
                y = Gfx.getHeight() - Renderer.getHeight(17) - Gfx.getAnimationFrameHeight(29) - 2;
            }
            else
            {
                x = Renderer.getValue(50, a, 0);
                y = Renderer.getValue(50, a, 1);
            }

            x += Renderer.getValue(50, a, 2);
            y += Renderer.getValue(50, a, 3);

            if (a != 8)
            {
                int digitCur = Renderer.getValue(50, a, 5);
                int digits = Renderer.getValue(50, a, 6);
                for (int b = 0; b < digits; b++)
                {
                    Gfx.drawAnimationFrame(28, x, y, hudDigits[digitCur++]);
                    x += digitWidth;
                }
            }
        }

        // Cleared after each frame, so only new changes request a repaint.
        dirtyMask = 0;
    }

    // speedometer and boost gauge
    private static final void drawSpeedGauge(Graphics graphics, Renderer unit)
    {
        // The boost arc follows lastGaugeValue: boost 5 aims at 50, and once that is reached the
        // arc drawn over the gauge image spans 233 - 50*233/100 = 117 degrees. The needle angle
        // starts a quarter cycle back and adds the scaled speed, capped at half a cycle plus a
        // ninth. Table 101 is read twice, a quarter cycle apart, for the two components, and the &
        // (cycle - 1) wrap needs a power-of-two cycle. The needle is about 15 px long.
        int speed = unit.getSpeed();
        int x = Gfx.getWidth() - Renderer.getWidth(17);
        int y = Gfx.getHeight() - Renderer.getHeight(17) - Gfx.getAnimationFrameHeight(29) - 2;
        int frame = animTick % Gfx.getAnimationFrameCount(14);
        int boost = unit.getBoosts() * 10;

        if (lastGaugeValue == -1)
        {
            lastGaugeValue = boost;
        }
        if (boost > lastGaugeValue)
        {
            lastGaugeValue++;
        }
        if (boost < lastGaugeValue)
        {
            lastGaugeValue--;
        }

        Gfx.drawAnimationFrame(graphics, 14, x + 30, y - 2, frame);
        graphics.setColor(-10263709);
        graphics.fillArc(x + 30 - 30, y - 2 + 3, 59, 59, 0, 233 - lastGaugeValue * 233 / 100);
        Gfx.drawAnimationFrame(27, x, y, 0);

        int cycle = Renderer.getWidth(101);
        int start = -(cycle / 4);
        int needle = Gfx.fixedDiv(speed >> 5, 3072);
        int maxNeedle = (cycle >> 1) + cycle / 9;
        if (needle > maxNeedle)
        {
            needle = maxNeedle;
        }
        int angle = start + needle;
        int cosval = Renderer.getElement(101, angle & (cycle - 1));
        int sinval = Renderer.getElement(101, (angle + (cycle >> 2)) & (cycle - 1));
        int endX = 15 * cosval - 15 * sinval >> 10;
        int endY = -15 * cosval - 15 * sinval >> 10;
        int startX = 30 + x;
        int startY = 30 + y;

        graphics.setColor(-256);
        graphics.drawLine(startX, startY, endX + startX, endY + startY);
    }

    private static final void initMinimap()
    {
        // Called by resetLevel. Copies the path table into the minimap arrays and places the 42 by
        // 42 panel 2 px from the left, just above the softkey bar, at 1/32 scale with a range of
        // 1000 px.
        pathPointCount = Renderer.getHeight(pathId);
        minimapXs = new int[pathPointCount + 1];
        minimapYs = new int[pathPointCount + 1];
        minimapPointCount = 0;
        minimapRivalCount = activeUnits.length - 1;
        minimapX = 2;
        minimapY = Gfx.getHeight() - Gfx.getAnimationFrameHeight(29) - 42 - 2;
        minimapHeight = 42;
        minimapWidth = 42;
        minimapRange = 1000;
        minimapShift = 5;
        rivalDotColor = -65536;
        playerDotColor = -16711936;

        int b = 0;
        for (int a = 0; a < pathPointCount; a++)
        {
            minimapXs[b] = Renderer.getValue(pathId, a, 0);
            minimapYs[b] = Renderer.getValue(pathId, a, 1);
            b++;
        }

        // close the path
        minimapXs[b] = Renderer.getValue(pathId, 0, 0);
        minimapYs[b] = Renderer.getValue(pathId, 0, 1);
        b++;
        minimapPointCount = b;
    }

    private static void drawMiniMap(Graphics graphics)
    {
        // Draws the path relative to the player, shifted right by minimapShift and centred in the
        // panel: a point 320 px to the right lands 10 px right of centre at shift 5. Other units
        // within minimapRange appear as 4-px squares in rivalDotColor, and the player is a square at the
        // centre. Gfx.pushClip and popClip bracket the panel's clip.
        Gfx.pushClip(graphics);
        minimapCenterX = playerUnit.getPosX() >> 10;
        minimapCenterY = playerUnit.getPosY() >> 10;
        Gfx.drawSprite(22, minimapX, minimapY);

        graphics.clipRect(minimapX + 2, minimapY + 2, minimapWidth - 4, minimapHeight - 4);
        graphics.setColor(-1);

        if (minimapPointCount >= 2)
        {
            for (int a = 0; a < minimapPointCount - 1; a++)
            {
                int x1 = minimapXs[a] - minimapCenterX;
                int y1 = minimapYs[a] - minimapCenterY;
                int x2 = minimapXs[a + 1] - minimapCenterX;
                int y2 = minimapYs[a + 1] - minimapCenterY;

                int sx1 = x1 >> minimapShift;
                int sy1 = y1 >> minimapShift;
                int sx2 = x2 >> minimapShift;
                int sy2 = y2 >> minimapShift;

                graphics.drawLine(minimapX + sx1 + (minimapWidth >> 1), minimapY + sy1 + (minimapHeight >> 1), minimapX + sx2 + (minimapWidth >> 1),
                        minimapY + sy2 + (minimapHeight >> 1));
            }
        }

        if (minimapRivalCount > 0)
        {
            for (int a = 1; a < minimapRivalCount + 1; a++)
            {
                int ux = activeUnits[a].getPosX() >> 10;
                int uy = activeUnits[a].getPosY() >> 10;

                if (Math.abs(ux - minimapCenterX) < minimapRange && Math.abs(uy - minimapCenterY) < minimapRange)
                {
                    int rx = ux - minimapCenterX >> minimapShift;
                    int ry = uy - minimapCenterY >> minimapShift;

                    graphics.setColor(rivalDotColor);
                    graphics.fillRect(minimapX + (minimapWidth >> 1) + rx - 2, minimapY + (minimapHeight >> 1) + ry - 2, 4, 4);
                }
            }
        }

        graphics.setColor(playerDotColor);
        graphics.fillRect(minimapX + (minimapWidth >> 1) - 2, minimapY + (minimapWidth >> 1) - 2, 4, 4);

        Gfx.popClip();
    }

    private static final boolean advancesCheckpoints()
    {
        // Only unit rules 0 and 3 move checkpoints forward; startLevel builds pathCumLength only
        // for them.
        if (unitRule != 0 && unitRule != 3)
        {
            return false;
        }
        return true;
    }

    private static final void drawLabels(Graphics graphics)
    {
        // For each band, merges the kind-1 and kind-2 extents gathered in layer 0, pads the union
        // by screen size over the zone divisors, and redraws hud and Minimap content inside it.
        for (int i = 0; i < units.length; i++)
        {
            int tx = bandBounds[0][i][0] < bandBounds[1][i][0] ? bandBounds[0][i][0] : bandBounds[1][i][0];
            int mx = bandBounds[0][i][2] > bandBounds[1][i][2] ? bandBounds[0][i][2] : bandBounds[1][i][2];
            int ty = bandBounds[0][i][1] < bandBounds[1][i][1] ? bandBounds[0][i][1] : bandBounds[1][i][1];
            int my = bandBounds[0][i][3] > bandBounds[1][i][3] ? bandBounds[0][i][3] : bandBounds[1][i][3];

            bandBounds[2][i][0] = tx - Gfx.getWidth() / zoneDivX;
            bandBounds[2][i][2] = mx + Gfx.getWidth() / zoneDivRight;
            bandBounds[2][i][3] = my + Gfx.getHeight() / zoneDivBottom;
            bandBounds[2][i][1] = ty - Gfx.getHeight() / zoneDivTop;

            hud.drawSprites(graphics, bandBounds[2][i]);
            Minimap.drawRegion(graphics, bandBounds[2][i]);
        }
    }

    // sort effects into draw layers by kind
    private static final void bucketLayers()
    {
        // Resets the counts, then scans all 512 slots in index order and sorts them by kind: 0, 1,
        // 2, 6, 8 and 10 go to layer 0 (over units), 3 to layer 4 (under units), 4 and 5 to the
        // screen-space layer 2, and 9 to layer 3. Slots cleared to -1 join no layer, and nothing
        // is put in layer 1 here.
        int[][] d = effectSlots;

        for (int a = 0; a < layerCounts.length; a++)
        {
            layerCounts[a] = 0;
            for (int b = 0; b < layerIndexList.length; b++)
            {
                layerIndexList[a][b] = -1;
            }
        }

        for (short s = 0; s < 512; s++)
        {
            switch (d[s][4])
            {
                case 0:
                case 1:
                case 2:
                case 6:
                case 8:
                case 10:
                    layerIndexList[0][layerCounts[0]] = s;
                    layerCounts[0]++;
                    break;
                case 3:
                    layerIndexList[4][layerCounts[4]] = s;
                    layerCounts[4]++;
                    break;
                case 4:
                case 5:
                    layerIndexList[2][layerCounts[2]] = s;
                    layerCounts[2]++;
                    break;
                case 9:
                    layerIndexList[3][layerCounts[3]] = s;
                    layerCounts[3]++;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Grows a band's bounds to include a point; the bounds start at MAX_VALUE and MIN_VALUE each
     * frame, so the first point sets them.
     */
    private static void expandBand(int face, int slot, int x, int y)
    {
        if (x < bandBounds[face][slot][0])
        {
            bandBounds[face][slot][0] = x;
        }
        if (x > bandBounds[face][slot][2])
        {
            bandBounds[face][slot][2] = x;
        }
        if (y < bandBounds[face][slot][1])
        {
            bandBounds[face][slot][1] = y;
        }
        if (y > bandBounds[face][slot][3])
        {
            bandBounds[face][slot][3] = y;
        }
    }

    private static int getWobbleOffset(int phase)
    {
        // Uses every fourth entry over a quarter of table 105, so the wobble repeats every
        // length/4 ticks: with 256 entries the index is ((animTick + phase) % 64) * 4. The entry
        // is then divided by 256.
        int sinTableLength = Renderer.getResourceArea(105);
        return Renderer.getElement(105, (animTick + phase) % (sinTableLength >> 2) << 2) >> 8;
    }

    private static void spawnAmbientFx()
    {
        // Runs every second tick: bonus weather emits one kind-4 effect, and rapid weather emits
        // four kind-5 streaks and six kind-6 effects.
        if (bonusActive && animTick % 2 == 0)
        {
            for (int a = 0; a < 1; a++)
            {
                spawnParticle(4);
            }
        }

        if (rapidActive && animTick % 2 == 0)
        {
            for (int a = 0; a < 4; a++)
            {
                spawnParticle(5);
            }
        }

        if (rapidActive && animTick % 2 == 0)
        {
            for (int a = 0; a < 6; a++)
            {
                spawnParticle(6);
            }
        }
    }

    private static final void drawLayerSprites(Graphics graphics, int layer, short[] entities)
    {
        // Draws and advances one layer's effects. Only slots with life above 0 run, and each kind
        // is handled only in its own layer. w is the elapsed life (start minus remaining), and h
        // adds three quarters of the remaining life to it. World-space effects drift by a share of
        // the view's scroll since the last frame (rx, ry). Strand cursors and band bounds are
        // reset on each call, so the bands reflect layer 0 when drawLabels runs right after it.
        int[][] b = effectSlots;
        int rx = lastViewX - viewX;
        int ry = lastViewY - viewY;
        int windowWidth = Gfx.getWidth();
        int windowHeight = Gfx.getHeight();

        trail2StartX = -1;
        trailStartX = -1;
        trail2StartY = -1;
        trailStartY = -1;
        trail4StartX = -1;
        trail3StartX = -1;
        trail4StartY = -1;
        trail3StartY = -1;

        for (int a = 0; a < units.length; a++)
        {
            bandBounds[1][a][0] = Integer.MAX_VALUE;
            bandBounds[0][a][0] = Integer.MAX_VALUE;

            bandBounds[1][a][2] = Integer.MIN_VALUE;
            bandBounds[0][a][2] = Integer.MIN_VALUE;

            bandBounds[1][a][1] = Integer.MAX_VALUE;
            bandBounds[0][a][1] = Integer.MAX_VALUE;

            bandBounds[1][a][3] = Integer.MIN_VALUE;
            bandBounds[0][a][3] = Integer.MIN_VALUE;
        }

        for (int a = 0; a < layerCounts[layer]; a++)
        {
            int[] t;
            if ((t = b[entities[a]])[3] > 0)
            {
                int i = t[8];
                int tx = t[0] >> 10;
                int ty = t[1] >> 10;
                int w = t[5] - t[3];
                int h = t[5] - (t[3] >> 2);

                // Kind 1 jitters, rises with age and records band 1. Its frame counts down from
                // the last one as elapsed life grows in steps of kind1FrameStep, and it drifts a
                // quarter of the scroll.
                if (t[4] == 1 && layer == 0)
                {
                    t[3]--;
                    int oy = ty - Gfx.randomInt(0, w >> 3);
                    int ox = tx - Gfx.randomInt(-w >> 3, w >> 3);
                    tx = ox + t[6];
                    ty = oy - (t[7] + h + w);
                    expandBand(1, i, tx, ty);
                    Gfx.drawAnimationFrame(graphics, 13, tx, ty, Gfx.getAnimationFrameCount(13) - w / kind1FrameStep);
                    t[0] -= rx >> 2 << 10;
                    t[1] -= ry >> 2 << 10;
                }
                if (t[4] == 10 && layer == 0)
                {
                    t[3]--;
                    int oy = ty - Gfx.randomInt(-w >> 3, w >> 3);
                    int ox = tx - Gfx.randomInt(-w >> 3, w >> 3);
                    tx = ox + t[6];
                    ty = oy - t[7];
                    // Any exception while drawing is swallowed, so a kind-10 effect whose frame
                    // falls out of range is simply not drawn that frame.
                    try
                    {
                        Gfx.drawAnimationFrame(graphics, 12, tx, ty, Gfx.getAnimationFrameCount(12) - w / kind10FrameStep);
                    }
                    catch (Exception ex)
                    {
                    }
                }
                // Kind 2 works like kind 1 with image 11, but records band 0 and drifts half of
                // the scroll.
                if (t[4] == 2 && layer == 0)
                {
                    t[3]--;
                    int oy = ty - Gfx.randomInt(0, w >> 3);
                    int ox = tx - Gfx.randomInt(-w >> 3, w >> 3);
                    tx = ox + t[6];
                    ty = oy - (t[7] + h + w);
                    Gfx.drawAnimationFrame(graphics, 11, tx, ty, Gfx.getAnimationFrameCount(11) - (w + 1) / kind2FrameStep);
                    expandBand(0, i, tx, ty);
                    t[0] -= rx - (rx >> 1) << 10;
                    t[1] -= ry - (ry >> 1) << 10;
                }
                if (t[4] == 8 && layer == 0)
                { // spark line segment
                    t[3]--;
                    tx = t[0] >> 10;
                    ty = t[1] >> 10;
                    // Fade runs from 255 down as life runs out: at 9 of 18 ticks left, (9 << 7) /
                    // 18 = 64, and << 8 >> 7 gives 128, so red 256 clamps to 255 and green is 96 +
                    // 32 = 128. The line then moves by its velocity.
                    int fade = ((t[3] << 7) / t[5]) << 8 >> 7;
                    graphics.setColor(packRgb(128 + fade, 96 + (fade >> 2), 0));
                    graphics.drawLine(tx, ty, tx + t[6], ty + t[7]);
                    t[0] += t[6] << 10;
                    t[1] += t[7] << 10;
                }
                // Kind 4 is screen-space: life drops by 3, and the drawn x wobbles by twice the
                // offset. y grows by [5] and [7] and x by [6], both plus the scroll delta, and the
                // position wraps at the screen edges. Drawing is clipped to the playfield.
                if (t[4] == 4 && layer == 2)
                {
                    t[3] -= 3;
                    int px = t[0];
                    int py = t[1];
                    int offset = getWobbleOffset(t[3]);
                    int flash = flashPattern[Math.abs(offset) % flashPattern.length];
                    int drawX = px + (offset << 1);

                    graphics.setClip(0, 0, Gfx.getWidth(), Gfx.getHeight() - Gfx.getAnimationFrameHeight(29));
                    if (py > 0)
                    {
                        Gfx.drawAnimationFrame(graphics, 10, drawX, py, flash - 1);
                    }
                    graphics.setClip(0, 0, Gfx.getWidth(), Gfx.getHeight());

                    t[1] += t[5];
                    t[0] += t[6] + rx;
                    t[1] += t[7] + ry;

                    if (t[0] > windowWidth)
                    {
                        t[0] -= windowWidth;
                    }
                    if (t[1] > windowHeight)
                    {
                        t[1] -= windowHeight;
                    }
                    if (t[0] < 0)
                    {
                        t[0] += windowWidth;
                    }
                    if (t[1] < 0)
                    {
                        t[1] += windowHeight;
                    }
                }
                if (t[4] == 5 && layer == 2)
                {
                    t[3]--;
                    int px = t[0];
                    int py = t[1];
                    int offset = getWobbleOffset(t[3]);
                    int ext = t[2];
                    int drawX;
                    if ((drawX = px + offset) - (rx >> 1) > 0 && drawX < Gfx.getWidth() && py > 0 && py + ext < Gfx.getHeight())
                    {
                        int scale;
                        // The colour index is the screen band of the top end: on a 320-px screen
                        // with 6 bands of 53 px, y 106 gives (106 + 1) / 53 = 2.
                        if ((scale = (py + 1) / (Gfx.getHeight() / (heatColors.length - 1))) >= heatColors.length)
                        {
                            scale = heatColors.length - 1;
                        }
                        graphics.setColor(heatColors[scale]);
                        graphics.setClip(0, 0, Gfx.getWidth(), Gfx.getHeight() - Gfx.getAnimationFrameHeight(29));
                        graphics.drawLine(drawX - (rx >> 1), py, drawX, py + ext);
                        graphics.setClip(0, 0, Gfx.getWidth(), Gfx.getHeight());
                    }
                    // Kind 5 moves down by its speed and by [7], each reduced by the wobble.
                    t[1] += t[5] - offset;
                    t[1] += t[7] - offset;
                }
                if (t[4] == 6 && layer == 0)
                {
                    t[3]--;
                    // Shows frame 1 while life is at least 4, and frame 0 for the last ticks.
                    int frame = t[3] >= 4 ? 1 : 0;
                    if (ty > 0)
                    {
                        Gfx.drawAnimationFrame(graphics, 9, tx, ty, frame);
                    }
                }
                if (boostTrailColors != null && t[4] == 3 && layer == 4)
                { // two polyline trails
                    // Kind 3 forms up to two polylines, chosen by [6] being 1 or 2, linking each
                    // live point to the previous point of the same strand in slot order. Life
                    // drops by a random 2 to 5, and each segment is drawn twice, 1 px apart, for
                    // thickness.
                    t[3] -= Gfx.randomInt(2, 5);
                    graphics.setColor(boostTrailColors[w]);
                    boolean firstStrand = t[6] == 1;
                    boolean secondStrand = t[6] == 2;
                    if (firstStrand && trailStartX == -1 && trailStartY == -1)
                    {
                        trailStartX = tx;
                        trailStartY = ty;
                    }
                    if (secondStrand && trail2StartX == -1 && trail2StartY == -1)
                    {
                        trail2StartX = tx;
                        trail2StartY = ty;
                    }
                    if (t[3] > 0)
                    {
                        graphics.drawLine(firstStrand ? trailStartX : trail2StartX, firstStrand ? trailStartY : trail2StartY, tx, ty);
                        graphics.drawLine(firstStrand ? trailStartX + 1 : trail2StartX + 1, firstStrand ? trailStartY : trail2StartY, tx + 1, ty);
                    }
                    if (firstStrand)
                    {
                        trailStartX = tx;
                        trailStartY = ty;
                    }
                    if (secondStrand)
                    {
                        trail2StartX = tx;
                        trail2StartY = ty;
                    }
                }
                if (t[4] == 9 && layer == 3)
                { // segmented lines, joining only neighbouring segments
                    // Kind 9 links points like kind 3, but only when the segment numbers in [2]
                    // differ by exactly one and the second life count in [5] is still positive, so
                    // gaps between non-adjacent segments stay open.
                    t[3]--;
                    t[5]--;
                    graphics.setColor(trailColor);
                    int segment = t[2];
                    int life = t[5];
                    boolean firstStrand = t[6] == 1;
                    boolean secondStrand = t[6] == 2;
                    if (firstStrand && trail3StartX == -1 && trail3StartY == -1)
                    {
                        trail3StartX = tx;
                        trail3StartY = ty;
                    }
                    if (secondStrand && trail4StartX == -1 && trail4StartY == -1)
                    {
                        trail4StartX = tx;
                        trail4StartY = ty;
                    }
                    if (t[3] > 0 && Math.abs(segment - (firstStrand ? trail3Segment : trail4Segment)) == 1 && life > 0)
                    {
                        graphics.drawLine(firstStrand ? trail3StartX : trail4StartX, firstStrand ? trail3StartY : trail4StartY, tx, ty);
                        graphics.drawLine(firstStrand ? trail3StartX + 1 : trail4StartX + 1, firstStrand ? trail3StartY : trail4StartY, tx + 1, ty);
                    }
                    if (firstStrand)
                    {
                        trail3StartX = tx;
                        trail3StartY = ty;
                        trail3Segment = segment;
                    }
                    if (secondStrand)
                    {
                        trail4StartX = tx;
                        trail4StartY = ty;
                        trail4Segment = segment;
                    }
                }
                if (t[4] == 0 && layer == 0)
                {
                    // spawnMarker gives kind 0 a life of twice the frame count, so life / 2 steps
                    // the frames down by one every two frames.
                    t[3]--;
                    Gfx.drawAnimationFrame(t[2], tx, ty, t[3] >> 1);
                }
            }
        }
    }

    private static final void drawDecor(Graphics graphics)
    {
        // Moves each active decor entry by the camera change, wraps it into the world size, and
        // draws it when its image overlaps the view. The drawing position is read before the move,
        // so a sprite appears where it was one frame earlier.
        if (extraSpriteCount > 0 || baseSpriteCount > 0)
        {
            int[][] d = decorSlots;
            int rx = prevCameraX - cameraX;
            int ry = prevCameraY - cameraY;
            int windowWidth = Gfx.getWidth();
            int windowHeight = Gfx.getHeight();

            for (int a = 0; a < 128; a++)
            {
                int[] t;
                if ((t = d[a])[3] == 1)
                {
                    int x = t[0] >> 10;
                    int y = t[1] >> 10;
                    t[0] += rx;
                    t[1] += ry;

                    if (t[0] > worldW)
                    {
                        t[0] -= worldW;
                    }
                    if (t[1] > worldH)
                    {
                        t[1] -= worldH;
                    }
                    if (t[0] < 0)
                    {
                        t[0] += worldW;
                    }
                    if (t[1] < 0)
                    {
                        t[1] += worldH;
                    }

                    int id = decorSpriteIds[t[6]];
                    int width = Renderer.getImageResource(id).getWidth();
                    int height = Renderer.getImageResource(id).getHeight();

                    if (x > viewX - width && y > viewY - height && x < viewX + windowWidth && y < viewY + windowHeight)
                    {
                        Gfx.drawSprite(graphics, id, x, y, false, 0);
                    }
                }
            }
        }
    }

    private static void initDecor()
    {
        // Builds the decor image list and scatters one entry per step of a seven-by-seven division
        // of the world, skipping the outer step. This gives 5 by 5 = 25 sprites, each moved by up
        // to a sixth of a step at random and given a random image. Entries are marked active with
        // [3] = 1 and kind 7.
        baseSpriteCount = decorImageIds.length;

        if (extraSpriteCount > 0 || baseSpriteCount > 0)
        {
            int b = 0;
            decorSpriteIds = new int[extraSpriteCount + baseSpriteCount];

            for (int a = 0; a < baseSpriteCount; a++)
            {
                decorSpriteIds[b] = decorImageIds[a];
                b++;
            }

            maxSpriteWidth = Renderer.getImageResource(decorSpriteIds[0]).getWidth();
            maxSpriteHeight = Renderer.getImageResource(decorSpriteIds[0]).getHeight();

            for (int a = 1; a < decorSpriteIds.length; a++)
            {
                int width = Renderer.getImageResource(decorSpriteIds[a]).getWidth();
                int height = Renderer.getImageResource(decorSpriteIds[a]).getHeight();

                maxSpriteWidth = width > maxSpriteWidth ? width : maxSpriteWidth;
                maxSpriteHeight = height > maxSpriteHeight ? height : maxSpriteHeight;
            }

            worldW = level.pixelWidth() << 10;
            worldH = level.pixelHeight() << 10;

            zoneStepX = worldW / 7;
            zoneStepY = worldH / 7;

            // scatter points evenly over the grid, with a small random offset
            for (int y = zoneStepX; y < worldH - zoneStepY; y += zoneStepY)
            {
                for (int x = zoneStepY; x < worldW - zoneStepX; x += zoneStepX)
                {
                    int[] slot = decorSlots[decorCursor++];
                    decorCursor &= 0x7f;

                    int offsetX = Gfx.randomInt(-zoneStepX / 6, zoneStepX / 6);
                    int offsetY = Gfx.randomInt(-zoneStepY / 6, zoneStepY / 6);

                    slot[0] = x + offsetX;
                    slot[1] = y + offsetY;
                    slot[3] = 1;
                    slot[4] = 7;
                    slot[6] = Gfx.randomInt(0, decorSpriteIds.length);
                }
            }
        }
    }

    private static void spawnParticle(int kind)
    {
        // Takes the next ring slot, overwriting whatever was there. Kinds 4 and 5 start at a
        // random x on the top screen edge: kind 4 lives 100 to 400 frames and falls 2 to 6 px per
        // frame, while kind 5 lives 100 to 300 frames, falls 20 to 30 px and is 12 to 25 px long.
        // Kind 6 lives 5 to 9 frames, placed within -100000 to 200000 fixed-point units of the
        // camera origin.
        int[] slotData = effectSlots[effectCursor++];
        effectCursor &= 0x1ff;
        if (kind == 4)
        {
            slotData[0] = Gfx.randomInt(0, Gfx.getWidth());
            slotData[1] = 0;
            slotData[3] = Gfx.randomInt(100, 400);
            slotData[5] = Gfx.randomInt(2, 6);
            slotData[4] = kind;
            return;
        }
        if (kind == 5)
        {
            slotData[0] = Gfx.randomInt(0, Gfx.getWidth());
            slotData[1] = 0;
            slotData[3] = Gfx.randomInt(100, 300);
            slotData[5] = Gfx.randomInt(20, 30);
            slotData[4] = kind;
            slotData[2] = Gfx.randomInt(12, 25);
            return;
        }
        if (kind == 6)
        {
            slotData[3] = Gfx.randomInt(5, 9);
            slotData[4] = kind;
            int x = cameraX;
            int y = cameraY;
            int vx = Gfx.randomInt(-100000, 200000);
            int vy = Gfx.randomInt(-100000, 200000);
            slotData[0] = x + vx;
            slotData[1] = y + vy;
        }
    }

    public static final void spawnSpark(int fromX, int fromY, int fromZ, int toX, int toY, int toZ, int sparkLength)
    {
        // Places a kind-8 line at the midpoint of the two projected points, with life and length
        // both sparkLength. Velocity is random around a quarter of a third of the pixel gap, then
        // halved: with length 18 and a 30-px gap in x, vx is 10, the range runs from -9 + 2 to 9 +
        // 2, and the result lies roughly between -4 and 5.
        int fromScreenY = (fromY >> 1) - fromZ;
        int[] slot = effectSlots[effectCursor++];
        effectCursor &= 0x1ff;

        int dx = toX - fromX;
        int toScreenY = (toY >> 1) - toZ;
        int dy = toScreenY - fromScreenY;

        slot[0] = fromX + toX >> 1;
        slot[1] = fromScreenY + toScreenY >> 1;

        int vx = (dx >> 10) / 3;
        int vy = (dy >> 10) / 3;

        slot[2] = sparkLength;
        slot[5] = sparkLength;
        slot[3] = sparkLength;
        slot[4] = 8;

        int minX = (-slot[3] >> 1) + (vx >> 2);
        int maxX = (slot[3] >> 1) + (vx >> 2);
        int minY = (-slot[3] >> 1) + (vy >> 2);
        int maxY = (slot[3] >> 1) + (vy >> 2);

        slot[6] = Gfx.randomInt(minX, maxX) >> 1;
        slot[7] = Gfx.randomInt(minY, maxY) >> 1;
    }

    public static final void spawnMarker(int x, int y, int z, int sprite, int kind, int band)
    {
        // Generic effect at a projected point. For kind 0, life is twice the sprite's frame count;
        // for other kinds, life is the sprite value itself. Offsets are random within half the
        // life, on both sides in x but only one way in y.
        int screenY = (y >> 1) - z;
        int[] slot = effectSlots[effectCursor++];
        effectCursor &= 0x1ff;

        slot[0] = x;
        slot[1] = screenY;
        slot[2] = sprite;
        slot[5] = sprite;
        slot[3] = kind == 0 ? Gfx.getAnimationFrameCount(sprite) << 1 : sprite;
        slot[4] = kind;
        slot[6] = Gfx.randomInt(-slot[3] >> 1, slot[3] >> 1);
        slot[7] = Gfx.randomInt(0, slot[3] >> 1);
        slot[8] = band;
    }

    public static final void spawnBoostTrail(int x, int y, int z, int length, int strand)
    {
        // Does nothing until loadAll has created effectSlots. Adds a kind-3 point on the given
        // strand, with life and length both set to length.
        if (effectSlots != null)
        {
            int screenY = (y >> 1) - z;
            int[] slot = effectSlots[effectCursor++];
            effectCursor &= 0x1ff;

            slot[0] = x;
            slot[1] = screenY;
            slot[2] = length;
            slot[5] = length;
            slot[3] = length;
            slot[4] = 3;
            slot[6] = strand;
        }
    }

    private static int packRgb(int red, int green, int blue)
    {
        // Clamps each channel to 0..255 and packs it as 0xRRGGBB with a zero top byte:
        // packRgb(300, -5, 10) gives 0xFF000A.
        if (red > 255)
        {
            red = 255;
        }
        if (red < 0)
        {
            red = 0;
        }
        if (green > 255)
        {
            green = 255;
        }
        if (green < 0)
        {
            green = 0;
        }
        if (blue > 255)
        {
            blue = 255;
        }
        if (blue < 0)
        {
            blue = 0;
        }
        return red << 16 & 0xFF0000 | green << 8 & 0xFF00 | blue & 0xFF;
    }

    private static final void onIntroEnd()
    {
        // Starts the race: clearing countingDown lets tickGame simulate, and message 148 slides in.
        countingDown = false;
        Renderer.playIfEnabled(59);
        setMessage(31, 148);
    }

    public static final void tickGame()
    {
        // One tick per frame. After requestFullRedraw the tick is skipped until a full render has run.
        // Touch taps in the left or right eighth of the softkey bar act as softkeys. The countdown
        // runs down from 60, and the race starts at 0; a fire press while countdownTicks is strictly
        // between -5 and 5 is kept as queuedFire. While countingDown is set, nothing more happens.
        // Gfx.isCheatEnabled(4) or (7) ends the race at once through openResultScreen; otherwise input is read,
        // the world updated and the result delay counted.
        if (justRedrawn)
        {
            return;
        }

        if (Gfx.getPointerEvent() == 1)
        { // touch taps on the left and right soft key areas
            int top = Gfx.getHeight() - Renderer.getImageResource(32).getHeight() - 1;
            int leftEnd = Gfx.getWidth() >> 3;
            int bottom = Gfx.getHeight();
            int rightStart = Gfx.getWidth() - (Gfx.getWidth() >> 3);
            int ptrx = Gfx.getPointerX();
            int ptry = Gfx.getPointerY();
            if (ptrx > 0 && ptrx < leftEnd && ptry > top && ptry < bottom)
            {
                Renderer.openPauseMenu();
            }
            else if (ptrx > rightStart && ptrx < Gfx.getWidth() && ptry > top && ptry < bottom)
            {
                Renderer.showScreen(7, true);
            }
            // The press is used up here, so the menu just opened does not take it as a soft key.
            Gfx.setPointerRelease(ptrx, ptry);
        }

        if (pendingMessage && introDone)
        {
            pendingMessage = false;
            Gfx.setCommands(6, 20);
        }

        if (countdownTicks >= -5)
        {
            if (countdownTicks == 0)
            {
                onIntroEnd();
            }
            countdownTicks--;
        }

        if (!queuedFire && Gfx.consumeFire() && countdownTicks < 5 && countdownTicks > -5)
        {
            queuedFire = true;
        }

        if (countingDown)
        {
            return;
        }

        if (!Gfx.isCheatEnabled(4) && !Gfx.isCheatEnabled(7))
        {
            animTick++;
            boolean throttleHeld = false;
            Renderer unit;
            if (!(unit = playerUnit).isFinished())
            {
                int steer = 0;
                int throttle = 0;

                if (Gfx.consumeKey(32))
                {
                    autoThrottle = !autoThrottle;
                }
                if (Gfx.isUpPressed())
                {
                    throttle--;
                    throttleHeld = true;
                }
                if (Gfx.isDownPressed())
                {
                    throttle++;
                    throttleHeld = true;
                }
                if (Gfx.isLeftPressed())
                {
                    steer--;
                }
                if (Gfx.isRightPressed())
                {
                    steer++;
                }
                // With auto-throttle on, only holding down without up (throttle 1) avoids the
                // forced -1, and a stunned unit is forced to -1 in every case. With auto-throttle
                // off and no key held, the throttle steps toward the cruise level.
                if (autoThrottle && throttle != 1 || unit.getBoostTime() > 0)
                {
                    throttle = -1;
                }
                else if (throttle == 0 && unit.getCruiseLevel() != unit.getForwardSpeed())
                {
                    throttle = unit.getCruiseLevel() - unit.getForwardSpeed() > 0 ? -1 : 1;
                }

                boolean firePressed = false;
                if (!queuedFire && Gfx.consumeFire())
                {
                    firePressed = true;
                    if (Gfx.isCheatEnabled(6) && playerUnit.getBoosts() == 0)
                    {
                        playerUnit.setBoosts(1);
                    }
                }
                // A queued press counts as fire and adds one boost.
                if (queuedFire)
                {
                    firePressed = true;
                    queuedFire = false;
                    playerUnit.setBoosts(playerUnit.getBoosts() + 1);
                }

                if (unit.getBoostTime() == 0 && firePressed && unit.getBoosts() > 0)
                {
                    Renderer.playIfEnabled(63);
                }

                unit.steer(steer, throttle, false, firePressed);
            }

            updateAll();

            // In manual mode, the speed level reached while a throttle key is held becomes the new
            // cruise level.
            if (!autoThrottle && throttleHeld)
            {
                unit.setCruiseLevel(unit.getForwardSpeed());
            }

            if (dialogTimer >= 0)
            {
                // 25 ticks after onGameOver, the result screen opens.
                if (dialogTimer == 0)
                {
                    openResultScreen();
                }
                dialogTimer--;
            }
            return;
        }
        openResultScreen();
    }

    private static final void updateAll()
    {
        // For each unit: run the AI for non-player units, count unit contacts with a 20-tick
        // cooldown (sparks, combo up to 20, boost up to 10), push the unit out of nearby
        // obstacles, update it, then test its checkpoint or the finish line. Afterwards Minimap is
        // updated, ranks are reordered, units ahead of the player are slowed, the draw order is
        // sorted, the camera moves and the timer rules run.
        int unitCount = activeUnits.length;

        spawnAmbientFx();
        for (int a = 0; a < unitCount; a++)
        {
            Renderer unit;
            if ((unit = activeUnits[a]) != playerUnit)
            {
                // A finished AI unit still updates while its checkpoint is 0, and loses grip once
                // its checkpoint passes 1.
                if (!unit.isFinished() || unit.isFinished() && unit.getCheckpoint() == 0)
                {
                    unit.think();
                }
                if (unit.isFinished() && unit.getCheckpoint() > 1)
                {
                    unit.setDrifting(true);
                }
            }
            unit.move(a);
            unit.applyConstraints();
            if (animTick - lastMinimapTouchTick[a] > 2 && Minimap.touches(unit))
            {
                lastMinimapTouchTick[a] = animTick;
            }
            for (int b = a + 1; b < unitCount; b++)
            {
                if (unit.collide(activeUnits[b], animTick))
                {
                    if (animTick - lastHitTick[a][b] > 20)
                    {
                        applyContactRule(unit, activeUnits[b]);
                        for (int c = 0; c < 4; c++)
                        {
                            spawnSpark(activeUnits[b].getPosX(), activeUnits[b].getPosY(), activeUnits[b].getZ(), unit.getPosX(), unit.getPosY(), unit.getZ(), 18);
                        }
                        if (unit.getCombo() < 20)
                        {
                            unit.setCombo(unit.getCombo() + 1);
                        }
                        if (unit.getBoosts() < 10)
                        {
                            unit.setBoosts(unit.getBoosts() + 1);
                        }
                    }
                    lastHitTick[a][b] = animTick;
                }
            }

            int keepout;
            if ((keepout = collectObstacles(unit.getPosX(), unit.getPosY())) > 0)
            {
                int b = 0;
                int[] outBuf = cellOutBuffer();
                for (; keepout > 0; keepout--)
                {
                    int ox = outBuf[b + 0];
                    int oy = outBuf[b + 1];
                    int oz = outBuf[b + 2];
                    int sparkSize = outBuf[b + 3];
                    int depth;
                    // pushAway's result minus 8192 is the penetration, and only a positive
                    // value counts; more than 28 beyond that also raises combo and boost. The unit
                    // is always pushed out, whether the hit counted or not.
                    if ((depth = unit.pushAway(ox, oy, oz, animTick) - 8192) > 0)
                    {
                        if (animTick - lastObstacleHitTick[a] > 20)
                        {
                            applyObstacleRule(unit);
                            if (sparkSize > 0)
                            {
                                for (int c = 0; c < 4; c++)
                                {
                                    spawnSpark(ox, oy, 0, unit.getPosX(), unit.getPosY(), unit.getZ(), sparkSize);
                                }
                            }
                            if (depth > 28)
                            {
                                if (unit.getCombo() < 20)
                                {
                                    unit.setCombo(unit.getCombo() + 1);
                                }
                                if (unit.getBoosts() < 10)
                                {
                                    unit.setBoosts(unit.getBoosts() + 1);
                                }
                            }
                        }
                        lastObstacleHitTick[a] = animTick;
                    }
                    unit.avoid(ox, oy, oz, animTick);
                    b += 4;
                }
            }
            unit.applyConstraints();
            unit.update(animTick);

            drawOrder[a] = a;
            unitScreenY[a] = unit.getPosY();

            int[] target;
            int tx = (target = getTargetPoint(3, unit, unit.getCheckpoint()))[0];
            int ty = target[1];

            if (tx != Integer.MIN_VALUE)
            {
                if (awaitsFinishLine(a))
                {
                    if (crossesFinishLine(unit))
                    {
                        applyFinishRule(unit);
                        pastLastCheckpoint[a] = false;
                        if (unit == playerUnit)
                        {
                            aimingAtFinishLine = false;
                        }
                    }
                }
                else
                {
                    int dx = tx - (unit.getPosX() >> 10);
                    int dy = ty - (unit.getPosY() >> 10);
                    // 22500 is 150 squared, so reaching a checkpoint means coming within 150 px of
                    // it.
                    if (dx * dx + dy * dy < 22500)
                    { // checkpoint reached
                        applyUnitRule(unit);
                        // Once the player's checkpoint passes the last row, the arrow points at
                        // the finish line.
                        if (unit == playerUnit && hasFinishLine && unit.getCheckpoint() >= Renderer.getHeight(checkpointTable))
                        {
                            aimingAtFinishLine = true;
                        }
                    }
                }
            }
            else
            { // past the last checkpoint
                // Past the last checkpoint the index wraps with a modulo, so 12 of 12 becomes 0,
                // and the unit waits for the finish-line crossing.
                unit.setCheckpoint(unit.getCheckpoint() % Renderer.getHeight(checkpointTable));
                pastLastCheckpoint[a] = true;
                if (unit == playerUnit && hasFinishLine)
                {
                    aimingAtFinishLine = true;
                }
            }
        }

        Minimap.update();
        Minimap.tick(animTick);
        updateRanks();

        Renderer player;
        int playerCheckpoint = (player = playerUnit).getCheckpoint();
        player.setSpeedScale(1024);
        // units ahead of the player slow down by their rank difference
        for (int a = 0; a < unitCount; a++)
        {
            Renderer unit;
            if ((unit = activeUnits[a]) != playerUnit)
            {
                int gap;
                // In mode 0 the gap counts laps times checkpoints plus the checkpoint, so being a
                // lap ahead counts as a full checkpoint count.
                if (modeId == 0)
                {
                    int steps = Renderer.getHeight(checkpointTable);
                    gap = unit.getLap() * steps + unit.getCheckpoint() - (playerUnit.getLap() * steps + playerCheckpoint);
                }
                else
                {
                    gap = unit.getCheckpoint() - playerCheckpoint;
                }

                int scale = 1024;
                // The loop runs gap + 1 times, so even a tie slows the unit: with speedFactor 972
                // and gap 1, 1024 becomes 972 and then 972 * 972 >> 10 = 922. Units behind the
                // player keep 1024.
                for (; gap >= 0; gap--)
                {
                    scale = scale * speedFactor >> 10;
                }
                unit.setSpeedScale(scale);
            }
        }
        Gfx.sortByKey(unitScreenY, drawOrder);
        centerCamera(playerUnit, true);
        applyTimerRules();

        lastPlayerX = playerUnit.getPosX() >> 10;
        lastPlayerY = playerUnit.getPosY() >> 10;
    }

    // collect the obstacles in the containing cell into cellOutBuffer (4 values each)
    public static final int collectObstacles(int x, int y)
    {
        // Returns the obstacles of the single 128-px cell holding the point, in unprojected
        // pixels, with 1 << cellShift cells per row: x 300 and y 200 with cellShift 4 give cell 2
        // + (1 << 4) = 18. Each result holds x and the top (y - 24, raised by half the image
        // height when centred) in fixed point, a fixed height of 24 px (24576), and the spark
        // size. Returns 0 when the cell lies beyond the grid or is empty.
        int tileX = x >> 10;
        int tileY = y >> 10;

        short[] d = tileMap;
        short[] e = tileInfo;
        int[] f = cellOutBuffer;
        int o = 0;

        int cell;
        if ((cell = (tileX >> 7) + (tileY >> 7 << cellShift)) >= cellSpriteLists.length)
        {
            return 0;
        }
        short[] entry;
        if ((entry = cellSpriteLists[cell]) == null)
        {
            return 0;
        }
        int count = entry.length;

        for (int a = 0; a < count; a++)
        {
            int offs = entry[a] * 3;
            short kind = d[offs + 0];
            short ox = d[offs + 1];
            short oy = d[offs + 2];
            int infoOffs = kind * 4;
            short centered = e[infoOffs + 2];
            short image = e[infoOffs + 0];
            short spark = e[infoOffs + 3];
            int top = oy - 24;
            if (centered == 1)
            {
                top -= Renderer.getHeight(image) >> 1;
            }

            f[o++] = ox << 10;
            f[o++] = top << 10;
            f[o++] = 24576;
            f[o++] = spark;
        }
        return count;
    }

    // collect the sprites that intersect the region into cellOutBuffer (8 values each)
    public static final int collectSprites(int[] range)
    {
        // Finds placed objects whose image rectangle meets range, a pixel rectangle in projected
        // space. The range's corner cells are clamped to the grid, and ids already returned are
        // skipped using seenSpriteIds. Each hit writes left, top, right, bottom and image into an
        // 8-int record. The seen window wraps after 32 ids, so a later duplicate can be returned
        // again.
        int found = 0;
        short[] d = tileMap;
        short[] e = tileInfo;
        int[] f = cellOutBuffer;
        int o = 0;

        int minX = range[0] >> 7;
        int maxX = range[2] >> 7;
        int minZ = range[1] >> 7;
        int maxZ = range[3] >> 7;
        int maxXCells = gridCellsX - 1;
        int maxZCells = gridCellsY - 1;

        if (minX < 0)
        {
            minX = 0;
        }
        if (minX > maxXCells)
        {
            minX = maxXCells;
        }
        if (maxX < 0)
        {
            maxX = 0;
        }
        if (maxX > maxXCells)
        {
            maxX = maxXCells;
        }
        if (minZ < 0)
        {
            minZ = 0;
        }
        if (minZ > maxZCells)
        {
            minZ = maxZCells;
        }
        if (maxZ < 0)
        {
            maxZ = 0;
        }
        if (maxZ > maxZCells)
        {
            maxZ = maxZCells;
        }

        int seen = 0;
        for (int cz = minZ; cz <= maxZ; cz++)
        {
            for (int cx = minX; cx <= maxX; cx++)
            {
                int cellIndex = cx + (cz << gridRowShift);
                short[] list;
                if ((list = gridCellLists[cellIndex]) != null)
                {
                    for (int n = 0; n < list.length; n++)
                    {
                        short spriteIndex = list[n];
                        boolean fresh = true;
                        for (int j = 0; j < seen; j++)
                        {
                            if (seenSpriteIds[j] == spriteIndex)
                            {
                                fresh = false;
                                break;
                            }
                        }
                        if (fresh)
                        {
                            seenSpriteIds[seen] = spriteIndex;
                            seen++;
                            // The mask keeps the write index inside the 32-entry window.
                            seen &= 0x1f;
                            int offs = spriteIndex * 3;
                            short kind = d[offs + 0];
                            int px = d[offs + 1];
                            short depth = spriteDepths[spriteIndex];
                            short image = e[kind * 4 + 0];
                            int width = Renderer.getWidth(image);
                            int height = Renderer.getHeight(image);
                            int left = px - (width >> 1);
                            int top = depth - height;
                            if (Renderer.intersects(range, left, top, width, height))
                            {
                                f[o + 0] = left;
                                f[o + 1] = top;
                                f[o + 2] = left + width;
                                f[o + 3] = depth;
                                f[o + 4] = image;
                                o += 8;
                                found++;
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Results of the last collectObstacles or collectSprites call; the next call overwrites them.
     */
    public static final int[] cellOutBuffer()
    {
        return cellOutBuffer;
    }

    private static final void onGameOver()
    {
        // The results open 25 ticks later through dialogTimer, while message 149 slides in. The
        // race ends once: a unit still at its checkpoint after the last wave does not restart it.
        if (dialogTimer >= 0)
        {
            return;
        }
        dialogTimer = 25;
        setMessage(33, 149);
    }

    /**
     * Opens screen 13 when checkWin awards a medal, and screen 12 otherwise.
     */
    private static final void openResultScreen()
    {
        if (checkWin())
        {
            Renderer.showScreen(13, false);
            return;
        }
        Renderer.showScreen(12, false);
    }

    // settle the result and decide the placing
    private static final boolean checkWin()
    {
        // Grades the result against level columns 6, 7 and 8, the third, second and first
        // thresholds. Both sides are multiplied by the mode's scale, so a negative scale reverses
        // the test: with scale -1, a time of 500 against a limit of 600 gives -500 >= -600, which
        // earns a medal. Score mode 2 grades by rank but shows the time. Gfx.isCheatEnabled(4) or (7)
        // forces the first threshold. The result texts, stored best medal and high-score flag are
        // set, and the menu selection decides what follows.
        int thirdLimit = Renderer.getValue(290, currentLevel, 6);
        int secondLimit = Renderer.getValue(290, currentLevel, 7);
        int firstLimit = Renderer.getValue(290, currentLevel, 8);
        int limitFormat = Renderer.getValue(53, scoreMode, 2);
        int scoreFormat = Renderer.getValue(53, scoreMode, 0);
        int scale = Renderer.getValue(53, scoreMode, 1);
        int labelId = Renderer.getValue(53, scoreMode, 3);
        int score;
        int scored;

        switch (scoreMode)
        {
            case 2:
                score = playerUnit.getRaceTime();
                scored = playerUnit.getRank();
                break;
            case 3:
            case 4:
                scored = score = playerUnit.getScore();
                break;
            case 5:
                scored = score = leaderGap();
                break;
            default:
                scored = playerUnit.getRaceTime();
                score = playerUnit.getRaceTime();
                break;
        }

        if (Gfx.isCheatEnabled(4) || Gfx.isCheatEnabled(7))
        {
            if (Gfx.isCheatEnabled(7))
            {
                Gfx.toggleCheat(7);
            }
            scored = firstLimit;
        }

        int rank = 0;
        int testc;
        if ((testc = scored * scale) >= thirdLimit * scale)
        {
            rank = 3;
            if (testc >= secondLimit * scale)
            {
                rank = 2;
                if (testc >= firstLimit * scale)
                {
                    rank = 1;
                }
            }
        }

        String timeStr = formatTime(score, scoreFormat);
        Renderer.formatText(8, Renderer.getText(labelId), timeStr);

        hasNewHighscore = false;
        if (rank == 0)
        {
            Renderer.formatText(7, formatTime(thirdLimit, limitFormat));
            Renderer.setSelection(5, Renderer.findItem(5, 142));
            return false;
        }

        String rankTag = Renderer.getText(Renderer.getValue(51, rank, 0));
        Renderer.formatText(9, rankTag);
        storeMedal(currentLevel, rank);
        lastMedal = rank;
        if (hasNewHighscore = Renderer.prepareScore(currentLevel, score, null, scale))
        {
            Renderer.formatText(20, rankTag, timeStr);
        }
        Renderer.setSelection(5, Renderer.findItem(5, 143));
        return true;
    }

    // distance between first and second place (negative when the player is behind)
    private static final int leaderGap()
    {
        // Pixel distance between the units ranked 1 and 2, divided by 8, and negative when the
        // leader is not the player. Both ranks must be present among the active units.
        Renderer u1 = null;
        Renderer u2 = null;
        int count = activeUnits.length;
        for (int a = 0; a < count; a++)
        {
            Renderer u;
            if ((u = activeUnits[a]).getRank() == 1)
            {
                u1 = u;
            }
            if (u.getRank() == 2)
            {
                u2 = u;
            }
        }
        int i = Gfx.approxDistance(u1.getPosX() - u2.getPosX(), u1.getPosY() - u2.getPosY()) >> 10;
        if (u1 != playerUnit)
        {
            i *= -1;
        }
        return i >> 3;
    }

    private static final void storeMedal(int index, int rank)
    {
        // Stores a medal only when it beats the stored one. Flags 12, 10 and 8 stand for first,
        // second and third; earlier flags stay set, so storedMedal reads the best.
        int current = storedMedal(index);
        if (rank != 0 && (rank < current || current == 0))
        {
            switch (rank)
            {
                case 1:
                    Renderer.setFlag(12, index);
                    break;
                case 2:
                    Renderer.setFlag(10, index);
                    return;
                case 3:
                    Renderer.setFlag(8, index);
                    return;
                default:
                    break;
            }
        }
    }

    private static int storedMedal(int index)
    {
        // Best medal stored for a level index: 1, 2 or 3, or 0 when there is none.
        if (Renderer.hasFlag(12, index))
        {
            return 1;
        }
        if (Renderer.hasFlag(10, index))
        {
            return 2;
        }
        if (Renderer.hasFlag(8, index))
        {
            return 3;
        }
        return 0;
    }

    private static final void updateHudValues(Renderer unit)
    {
        // Fills hudValues and splits each changed value into digits. Time is multiplied by 60
        // before Gfx splits it into minutes, seconds and fraction. In mode 0 the counter shows lap
        // of laps, with the lap shown one higher while racing; other modes show checkpoint of
        // count. An exception in the needle step leaves the old value.
        int time = unit.getRaceTime() * 60;
        hudValues[0] = Gfx.getMinutes(time);
        hudValues[1] = Gfx.getSeconds(time);
        hudValues[2] = Gfx.getCentiseconds(time);
        hudValues[3] = unit.getRank();
        hudValues[4] = activeUnits.length;
        hudValues[8] = unit.getBoosts();

        if (modeId == 0)
        {
            hudValues[5] = Renderer.getValue(290, currentLevel, 4);
            if (!unit.isFinished())
            {
                hudValues[6] = unit.getLap() + 1;
            }
            else
            {
                hudValues[6] = unit.getLap();
            }
        }
        else
        {
            hudValues[5] = Renderer.getHeight(checkpointTable);
            hudValues[6] = unit.getCheckpoint();
        }

        try
        {
            int mag = unit.getSpeed();
            int cycle = Renderer.getWidth(101);
            int offset = Gfx.fixedDiv(mag >> 5, 3072);
            int ox = (cycle >> 1) + cycle / 9;
            if (offset > ox)
            {
                offset = ox;
            }
            hudValues[7] = offset;
        }
        catch (Exception ex)
        {
        }

        // update only the changed entries and split them into digits
        int digitIndex = 0;
        for (int a = 0; a < 9; a++)
        {
            int digits = Renderer.getValue(50, a, 6);
            int c;
            if ((c = hudValues[a]) != hudPrevValues[a])
            {
                hudPrevValues[a] = c;
                markDirty(Renderer.getValue(50, a, 4));
                if (a != 8)
                {
                    // Values are clamped to column 7 and split from the top digit down: with max
                    // 99 and two digits the divisor is 10, so 47 gives 4 and 7.
                    int max = Renderer.getValue(50, a, 7);
                    int z = c < max ? c : max;
                    int divisor = (max + 1) / 10;
                    int k = digitIndex;
                    for (int d = 0; d < digits; d++)
                    {
                        int digit = z / divisor;
                        z -= digit * divisor;
                        divisor /= 10;
                        hudDigits[k++] = digit;
                    }
                }
            }
            // Advances even for unchanged values, so each number keeps its fixed run in hudDigits.
            digitIndex += digits;
        }
    }

    public static final void initGame()
    {
        // One-time setup; it must run before startLevel, which uses the scene, terrain, units and
        // pools built here.
        loadAll();
    }

    private static void loadAll()
    {
        // Builds the scene with its terrain and sprite layers, the effect pools, the unit pool and
        // a preview unit, then loads every mesh from table 98. Per row, column 0 is the vertex
        // table, 1 the normals, 2 the faces, 3 the face colours, 4 the flat colour, 5 the texture
        // and 6 the texture coordinates; negative ids mean that part is absent. System.gc and
        // Thread.yield run between large allocations.
        initScene();
        System.gc();
        Thread.yield();

        level = new Terrain();
        scene.setPainter(0, level);
        hud = new SpriteRenderer();
        scene.setPainter(1, hud);

        effectSlots = new int[512][9];
        decorSlots = new int[128][9];
        layerIndexList = new short[5][512];
        layerCounts = new short[5];
        bandBounds = new int[3][4][5];

        kind1FrameStep = 20 / Gfx.getAnimationFrameCount(13);
        kind10FrameStep = 20 / Gfx.getAnimationFrameCount(12);
        kind2FrameStep = 10 / Gfx.getAnimationFrameCount(11);

        units = new Renderer[4];
        for (int q = 0; q < 4; q++)
        {
            units[q] = new Renderer();
            units[q].setSlot(q);
            units[q].setCombo(0);
        }

        System.gc();
        Thread.yield();

        previewUnit = new Renderer();

        int res;
        meshVertices = new int[res = Renderer.getHeight(98)][];
        meshNormals = new int[res][];
        meshFaces = new int[res][];
        meshFaceColours = new int[res][];
        meshFlatColour = new int[res];
        meshVertexCount = new int[res];
        meshNormalCount = new int[res];
        meshTexture = new int[res];
        meshUvs = new int[res][];

        for (int q = 0; q < res; q++)
        {
            int t = Renderer.getValue(98, q, 0);
            int u = Renderer.getValue(98, q, 2);
            int w = Renderer.getValue(98, q, 1);
            int e = Renderer.getValue(98, q, 3);
            int y = Renderer.getValue(98, q, 5);
            int o = Renderer.getValue(98, q, 6);
            meshVertexCount[q] = Renderer.getHeight(t);
            meshVertices[q] = Renderer.getInts(t);
            // Meshes 0, 3 and 4 are lowered by 2048 (2 px) in z; the arrays are edited in place.
            if (q == 0 || q == 3 || q == 4)
            {
                int[] vertices = meshVertices[q];
                for (int r = 0; r < vertices.length; r += 3)
                {
                    vertices[r + 2] -= 2048;
                }
            }
            if (u >= 0)
            {
                meshFaces[q] = Renderer.getInts(u);
            }
            if (w >= 0)
            {
                meshNormalCount[q] = Renderer.getHeight(w);
                meshNormals[q] = Renderer.getInts(w);
            }
            meshFlatColour[q] = Renderer.getValue(98, q, 4);
            if (e >= 0)
            {
                meshFaceColours[q] = Renderer.getInts(e);
            }
            if (o >= 0)
            {
                meshUvs[q] = Renderer.getInts(o);
            }
            if (y >= 0)
            {
                meshTexture[q] = y;
            }
            polyStride = Renderer.getWidth(t);
        }

        cellOutBuffer = new int[4096];
    }

    private static void resetBackbuffer()
    {
        // The playfield height leaves out the softkey bar; the half sizes feed the camera offset
        // and the sliding message target.
        int usableHeight = Gfx.getHeight() - Gfx.getAnimationFrameHeight(29);
        System.out.println("backbuffer height : " + usableHeight);
        if (scene != null)
        {
            scene.setViewport(0, 0, Gfx.getWidth(), usableHeight);
        }
        halfScreenW = Gfx.getWidth() >> 1;
        halfScreenH = usableHeight >> 1;
    }

    public static final void startLevel(boolean reconfig)
    {
        // Loads a level. Earlier images are released first. The level row in table 290 then gives
        // the map row (table 287), the mode row (table 54) and the speed factor, and the map row
        // gives the terrain, object tables and paths. After the terrain is built, the bounds are
        // set, the grids and finish line built, checkpoint distances summed and one weather effect
        // chosen, and resetLevel places the units.
        if (reconfig)
        {
            Renderer.showBusy(114);
        }

        // release the previous level's resources
        Renderer.unloadResource(40);
        if (Renderer.isLoaded(-1))
        {
            Renderer.unloadResource(-1);
        }
        if (Renderer.isLoaded(-1))
        {
            Renderer.unloadResource(-1);
        }
        if (Renderer.isLoaded(-1))
        {
            Renderer.unloadResource(-1);
        }
        if (Renderer.isLoaded(-1))
        {
            Renderer.unloadResource(-1);
        }
        if (Renderer.isLoaded(46))
        {
            Renderer.unloadResource(46);
        }
        if (Renderer.isLoaded(47))
        {
            Renderer.unloadResource(47);
        }
        if (Renderer.isLoaded(48))
        {
            Renderer.unloadResource(48);
        }
        if (Renderer.isLoaded(49))
        {
            Renderer.unloadResource(49);
        }

        System.gc();
        Thread.yield();

        currentLevel = selectedLevel;

        levelIndex = Renderer.getValue(290, currentLevel, 0);
        modeId = Renderer.getValue(290, currentLevel, 1);
        speedFactor = Renderer.getValue(290, currentLevel, 5);
        mapId = Renderer.getValue(287, levelIndex, 0);
        int heightMapId = Renderer.getValue(287, levelIndex, 1);
        int tileLayoutId = Renderer.getValue(287, levelIndex, 3);
        int tileListId = Renderer.getValue(287, levelIndex, 5);
        startTable = Renderer.getValue(287, levelIndex, 4);
        pathId = Renderer.getValue(287, levelIndex, 6);
        checkpointTable = Renderer.getValue(287, levelIndex, 7);

        scoreMode = Renderer.getValue(54, modeId, 2);
        timedMode = Renderer.getValue(54, modeId, 7);
        timerReload = Renderer.getValue(54, modeId, 8);
        rulesMode = Renderer.getValue(54, modeId, 4);
        unitRule = Renderer.getValue(54, modeId, 5);
        finishRule = Renderer.getValue(54, modeId, 6);

        int textureId = Renderer.getValue(286, mapId, 0);
        int tileInfoId = Renderer.getValue(286, mapId, 1);
        startCount = Renderer.getValue(286, mapId, 4);
        sideGrip = Renderer.getValue(286, mapId, 3);

        level.release();
        level.load(heightMapId);
        Renderer.unloadResource(heightMapId);
        level.setTiles(tileLayoutId, textureId);
        level.computeBounds();

        int worldTop = level.worldTopY;
        int worldBottom = level.worldBottomY;
        int worldRight = level.pixelWidth() - 32 << 10;
        Renderer.setBounds(worldBounds, 0, worldTop, worldRight, worldBottom);

        int top = level.topY;
        int bottom = level.bottomY;
        Renderer.setBounds(mapBounds, 0, top, worldRight >> 10, bottom - top);

        aiFollowsPath = pathId > 0 && Renderer.getValue(54, modeId, 9) != 0;

        // Dropping the old object list before loading the new one lets the old list be collected
        // first.
        tileMap = null;
        System.gc();
        Thread.yield();

        tileMap = Renderer.getShorts(tileListId);
        tileInfo = Renderer.getShorts(tileInfoId);

        buildCellGrid();
        buildSpriteGrid();
        findFinishLine();

        worldBounds[0] += 20000;
        worldBounds[2] -= 20000;
        worldBounds[1] += 40000;
        worldBounds[3] -= 40000;

        pathCumLength = null;
        // Example: a start at (0,0) with checkpoints at (100,0) and (100,50) gives about [100,
        // 150, 150], since the distances are approximate.
        if (advancesCheckpoints())
        { // cumulative distance to each checkpoint
            int n;
            pathCumLength = new int[(n = Renderer.getHeight(checkpointTable)) + 1];
            int cumu = 0;
            for (int a = 0; a < n; a++)
            {
                int prex;
                int prey;
                if (a == 0)
                {
                    prex = Renderer.getValue(startTable, 0, 0);
                    prey = Renderer.getValue(startTable, 0, 1);
                }
                else
                {
                    prex = Renderer.getValue(checkpointTable, a - 1, 0);
                    prey = Renderer.getValue(checkpointTable, a - 1, 1);
                }
                cumu += Gfx.approxDistance(Renderer.getValue(checkpointTable, a, 0) - prex, Renderer.getValue(checkpointTable, a, 1) - prey);
                pathCumLength[a] = cumu;
            }
            pathCumLength[n] = cumu;
        }

        rapidActive = false;
        int d = Renderer.getValue(290, currentLevel, 11);
        weatherRolls[0] = d > 0 ? Gfx.randomInt(d, 100) : -1;

        bonusActive = false;
        d = Renderer.getValue(290, currentLevel, 12);
        weatherRolls[1] = d > 0 ? Gfx.randomInt(d, 100) : -1;

        shieldActive = false;
        d = Renderer.getValue(290, currentLevel, 13);
        weatherRolls[2] = d > 0 ? Gfx.randomInt(d, 100) : -1;

        // take the weather effect with the highest random value
        int w = -1;
        // The highest roll picks the weather; on a tie the earlier entry wins, because the test is
        // strict. A level whose three columns are off (rolls of -1) gets no weather.
        int best = -1;
        for (int a = 0; a < weatherRolls.length; a++)
        {
            if (best < weatherRolls[a])
            {
                best = weatherRolls[a];
                w = a;
            }
        }

        if (w != -1)
        {
            if (w == 0)
            {
                rapidActive = true;
            }
            if (w == 1)
            {
                bonusActive = true;
            }
            if (w == 2)
            {
                shieldActive = true;
            }
        }

        // Decor images are preloaded only when the decor layer will be used.
        if (shieldActive)
        {
            Renderer.getImageResource(46);
            Renderer.getImageResource(47);
            Renderer.getImageResource(48);
            Renderer.getImageResource(49);
        }

        trailColor = Renderer.getValue(286, mapId, 5);

        resetLevel(false);

        if (reconfig)
        {
            Renderer.hideBusy();
        }
    }

    /**
     * True when the unit has passed the last checkpoint and the map has finish-line markers.
     */
    private static final boolean awaitsFinishLine(int unit)
    {
        if (hasFinishLine && pastLastCheckpoint[unit])
        {
            return true;
        }
        return false;
    }

    /**
     * For map ids 0 to 2, returns the object kind that findFinishLine treats as a finish-line
     * marker, and -1 for other maps; otherFinishMarkerKind gives the other marker kind.
     */
    private static final int finishMarkerKind(int map)
    {
        int kind = -1;
        switch (map)
        {
            case 0:
            case 1:
            case 2:
                kind = 7;
                break;
            default:
                break;
        }
        return kind;
    }

    private static final int otherFinishMarkerKind(int map)
    {
        int kind = -1;
        switch (map)
        {
            case 0:
            case 1:
            case 2:
                kind = 6;
                break;
            default:
                break;
        }
        return kind;
    }

    // find the markers at both ends of the finish line
    private static final void findFinishLine()
    {
        // Scans the placed objects for the two marker kinds and stores each position, with terrain
        // height, in finishLineEnds in object order.
        hasFinishLine = false;
        int count = tileMap.length / 3;
        int ez = 0;

        for (int a = 0; a < count; a++)
        {
            int offs = a * 3;
            short kind;
            if ((kind = tileMap[offs + 0]) == finishMarkerKind(mapId) || kind == otherFinishMarkerKind(mapId))
            {
                short x = tileMap[offs + 1];
                short y = tileMap[offs + 2];
                int z = getHeightAt(x, y);
                finishLineEnds[ez].x = x;
                finishLineEnds[ez].y = y;
                finishLineEnds[ez].z = z;
                ez++;
                hasFinishLine = true;
            }
        }
    }

    // test whether the unit has crossed the finish line
    private static final boolean crossesFinishLine(Renderer unit)
    {
        // Tests whether the unit straddles the finish line. The unit's projected pixel point is
        // compared with four probes placed 10 px away diagonally: when the point or the unit lies
        // inside the line's bounding box and the two fall on different sides of the line by
        // orientation, a crossing is reported.
        Vec3 point = Vec3.scratchA;
        point.x = unit.getPosX() >> 10;
        point.y = (unit.getPosY() >> 1) - unit.getZ() >> 10;
        Vec3 a = Vec3.scratchB;
        a.x = finishLineEnds[0].x;
        a.y = (finishLineEnds[0].y >> 1) - finishLineEnds[0].z;
        Vec3 b = Vec3.scratchC;
        b.x = finishLineEnds[1].x;
        b.y = (finishLineEnds[1].y >> 1) - finishLineEnds[1].z;
        Vec3 probe = Vec3.scratchD;

        int count = probeOffsets.length;
        for (int i = 0; i < count; i++)
        {
            probe.x = point.x + probeOffsets[i];
            for (int j = 0; j < count; j++)
            {
                probe.y = point.y + probeOffsets[j];
                if (boxContains(probe, a, b) || boxContains(point, a, b))
                {
                    int alt = orientation(a, b, probe);
                    if (orientation(a, b, point) != alt)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Side of r relative to the line from p to q, from the sign of the cross product: with p (0,0)
     * and q (10,0), r (5,3) gives 30 > 0, so 1, and r (5,-3) gives -1. For collinear points it
     * returns 1 beyond q, 0 between p and q, and -1 behind p.
     */
    private static final int orientation(Vec3 p, Vec3 q, Vec3 r)
    {
        int i1 = q.x - p.x;
        int i2 = q.y - p.y;
        int i3 = r.x - p.x;
        int i4 = r.y - p.y;
        int cross1 = i1 * i4;
        int cross2 = i2 * i3;
        if (cross1 > cross2)
        {
            return 1;
        }
        if (cross1 < cross2)
        {
            return -1;
        }
        if (i1 * i3 >= 0 && i2 * i4 >= 0)
        {
            if (i1 * i1 + i2 * i2 < i3 * i3 + i4 * i4)
            {
                return 1;
            }
            return 0;
        }
        return -1;
    }

    /**
     * Inclusive box around two points, widened by 12 px on each side of any axis thinner than 25
     * px, so a vertical or horizontal line still has area: ends at x 100 and 100 give 88 to 112.
     */
    private static final boolean boxContains(Vec3 p, Vec3 tl, Vec3 br)
    {
        int minX = tl.x <= br.x ? tl.x : br.x;
        int maxX = br.x >= tl.x ? br.x : tl.x;
        int minY = tl.y <= br.y ? tl.y : br.y;
        int maxY = br.y >= tl.y ? br.y : tl.y;
        if (maxX - minX < 25)
        {
            minX -= 12;
            maxX += 12;
        }
        if (maxY - minY < 25)
        {
            minY -= 12;
            maxY += 12;
        }
        if (p.x >= minX && p.x <= maxX && p.y >= minY && p.y <= maxY)
        {
            return true;
        }
        return false;
    }

    private static int getCurrentLevel()
    {
        return currentLevel;
    }

    /**
     * Starts the sliding message: 60 frames of life, a target a quarter of the playfield height
     * down, and a start two font heights above the top.
     */
    private static final void setMessage(int context, int textKey)
    {
        messageId = textKey;
        messageTimer = 30;
        messageTargetY = halfScreenH - (halfScreenH >> 1);
        messageTimer <<= 1;
        messageY = -Gfx.getFontHeight(Gfx.SMALL_FONT) << 1;
    }

    /**
     * Restarts the race on the loaded level: the countdown and flags are reset, units chosen,
     * placed and ranked in start order, and the camera snapped. The minimap path and tiles are
     * loaded, the HUD marked dirty, the effect pools and bands cleared to -1, and the decor
     * scattered when shieldActive is set.
     */
    public static final void resetLevel(boolean reload)
    {
        if (reload)
        {
            Renderer.showBusy(114);
        }

        countdownTicks = 60;
        dialogTimer = -1;
        countingDown = true;
        messageTimer = -1;
        spawnCount = 0;
        timerCounter = 0;
        lastMedal = 0;
        unlockedModel = -1;
        queuedFire = false;
        aimingAtFinishLine = false;

        int startStr = Renderer.getValue(290, currentLevel, 2);
        int count2;
        // Column 2 of the level row is a bit mask of models; its bit count, capped at 4 and at
        // least 1, is the number of units.
        if ((count2 = Math.min(4, Gfx.bitCount(startStr))) == 0)
        {
            count2 = 1;
        }

        activeUnits = new Renderer[count2];
        unitScreenY = new int[count2];
        drawOrder = new int[count2];
        pastLastCheckpoint = new boolean[count2];
        for (int a = 0; a < 4; a++)
        {
            lastObstacleHitTick[a] = 0;
            for (int b = 0; b < 4; b++)
            {
                lastHitTick[a][b] = 0;
            }
        }

        for (int a = 0; a < 4; a++)
        {
            lastMinimapTouchTick[a] = 0;
        }

        playerUnit = units[0];
        playerUnit.setType(playerModel);
        activeUnits[0] = playerUnit;
        autoThrottle = true;

        // the other units take, in mask order, the models the player is not using
        int nextModel = 0;
        for (int a = 1; a < count2; a++)
        {
            Renderer ax = units[a];
            activeUnits[a] = ax;
            drawOrder[a] = a;
            for (int c = nextModel; c < 5; c++)
            {
                if (c != playerModel && (startStr & 1 << c) != 0)
                {
                    ax.setType(c);
                    nextModel = c + 1;
                    break;
                }
            }
        }

        for (int a = 0; a < count2; a++)
        {
            Renderer ax = activeUnits[a];
            int x = Renderer.getValue(startTable, a, 0) << 10;
            int y = Renderer.getValue(startTable, a, 1) << 10;
            ax.setSpawnX(x);
            ax.setSpawnY(y);
            // Every unit starts facing (0, 1024, 0), with a rank equal to its start slot plus one.
            ax.setStartDirection(0, 1024);
            ax.resetStats();
            ax.setRank(a + 1);
            ax.spawn();
            ax.setCombo(0);
        }

        centerCamera(playerUnit, false);
        scene.invalidate();

        animTick = 0;
        introDone = false;
        initUnitTimers();
        updateRanks();
        initMinimap();

        prevCameraX = cameraX;
        prevCameraY = cameraY;

        loadTiles();

        for (int a = 0; a < hudPrevValues.length; a++)
        {
            hudPrevValues[a] = -1;
        }
        markDirty(65535);

        // A kind and life of -1 keep every cleared slot out of bucketLayers and drawLayerSprites.
        for (int a = 0; a < 512; a++)
        {
            for (int b = 0; b < 9; b++)
            {
                effectSlots[a][b] = -1;
            }
        }
        for (int a = 0; a < 128; a++)
        {
            for (int b = 0; b < 9; b++)
            {
                decorSlots[a][b] = -1;
            }
        }
        for (int a = 0; a < 5; a++)
        {
            for (int b = 0; b < 512; b++)
            {
                layerIndexList[a][b] = -1;
            }
        }
        for (int a = 0; a < 5; a++)
        {
            layerCounts[a] = -1;
        }
        for (int a = 0; a < 3; a++)
        {
            for (int b = 0; b < 4; b++)
            {
                for (int c = 0; c < 5; c++)
                {
                    bandBounds[a][b][c] = -1;
                }
            }
        }

        if (shieldActive)
        {
            initDecor();
        }

        if (reload)
        {
            Renderer.hideBusy();
        }
    }

    private static final void loadTiles()
    {
        // Prepares the images of this level's placed sprites. Each object's kind selects a row of
        // 7 shorts in the map's image table; column 1 of that row is a row of 6 shorts in table
        // 155. Column 5 of the table 155 row flags an image still to prepare and is cleared
        // afterwards, so later objects sharing that row skip it. The lists then go to Minimap
        // along with the map size.
        Minimap.reset();
        short[] spriteSrc = null;
        short[] imageSrc = null;

        int spritesId;
        if ((spritesId = Renderer.getValue(287, levelIndex, 9)) != -1)
        {
            spriteSrc = Renderer.getShorts(spritesId);
        }
        int imagesId;
        if ((imagesId = Renderer.getValue(286, mapId, 2)) != -1)
        {
            imageSrc = Renderer.getShorts(imagesId);
        }

        int count = spriteSrc == null || imageSrc == null ? 0 : spriteSrc.length / 3;
        short[] frames = Renderer.getShorts(155);
        for (int a = 0; a < count; a++)
        {
            short frameIndex;
            if ((frameIndex = imageSrc[spriteSrc[a * 3 + 0] * 7 + 1]) != -1)
            {
                int off = frameIndex * 6;
                short pending = frames[off + 5];
                short image = frames[off + 0];
                if (pending == 1)
                { // prepare the image on first use
                    Gfx.initAnimation(frames, off, image);
                    frames[off + 5] = 0;
                }
            }
        }

        Minimap.load(spriteSrc, imageSrc);
        Minimap.setSize(level.pixelWidth(), level.pixelHeight());

        System.gc();
        Thread.yield();
    }

    // build a spatial grid from the sprites' bounding boxes
    private static final void buildSpriteGrid()
    {
        // Two passes over the objects: the first counts how many land in each cell, arrays of
        // exactly that size are made, and the second fills them. Cells are 128 px wide, and
        // because projected y is halved, the row count is the map height over 256: a 2048 by 2048
        // map has 16 by 8 cells and row shift 4. Each object's depth is stored for collectSprites.
        int mapWidth = level.pixelWidth();
        int mapHeight = level.pixelHeight();
        gridCellsX = mapWidth >> 7;
        gridCellsY = mapHeight >> 8;
        gridRowShift = Gfx.highestBitIndex(gridCellsX);
        int cellTotal;
        short[] counts = new short[cellTotal = gridCellsX * gridCellsY];
        int spriteCount;
        spriteDepths = new short[spriteCount = tileMap.length / 3];

        for (int a = 0; a < spriteCount; a++)
        {
            int b = a * 3;
            short kind = tileMap[b + 0];
            short image;
            if ((image = tileInfo[kind * 4 + 0]) >= 0)
            {
                short x = tileMap[b + 1];
                short y = tileMap[b + 2];
                int w = Renderer.getWidth(image);
                int h = Renderer.getHeight(image);
                int z = getHeightAt(x, y);
                int bottom = (y >> 1) - z;
                int mx = x - (w >> 1);
                int n = collectCellsForRect(cellBuffer, mx, bottom - h, mx + w, bottom, gridCellsX - 1, gridCellsY - 1, 7, gridRowShift);
                for (int j = 0; j < n; j++)
                {
                    counts[cellBuffer[j]]++;
                }
            }
        }

        gridCellLists = new short[cellTotal][];
        for (int a = 0; a < cellTotal; a++)
        {
            short c = counts[a];
            counts[a] = 0;
            if (c > 0)
            {
                gridCellLists[a] = new short[c];
            }
        }

        for (int a = 0; a < spriteCount; a++)
        {
            int b = a * 3;
            short kind = tileMap[b + 0];
            short image;
            if ((image = tileInfo[kind * 4 + 0]) >= 0)
            {
                short x = tileMap[b + 1];
                short y = tileMap[b + 2];
                int w = Renderer.getWidth(image);
                int h = Renderer.getHeight(image);
                int z = getHeightAt(x, y);
                int bottom = (y >> 1) - z;
                int mx = x - (w >> 1);
                spriteDepths[a] = (short) bottom;
                int n = collectCellsForRect(cellBuffer, mx, bottom - h, mx + w, bottom, gridCellsX - 1, gridCellsY - 1, 7, gridRowShift);
                for (int j = 0; j < n; j++)
                {
                    int c = cellBuffer[j];
                    gridCellLists[c][counts[c]++] = (short) a;
                }
            }
        }
    }

    private static final int collectCellsForRect(int[] outCells, int x0, int y0, int x1, int y1, int maxCellX, int maxCellY, int cellShiftLocal,
            int rowShiftLocal)
    {
        // Records only the corner cells of the rectangle, giving one, two or four distinct
        // indices; this covers the rectangle when it spans at most two cells on each axis.
        // Example: x 100 to 200 and y 50 to 60 with shift 7 give cells 0 and 1, so 2 is returned.
        int cx0 = x0 >> cellShiftLocal;
        int cx1 = x1 >> cellShiftLocal;
        int cy0 = y0 >> cellShiftLocal;
        int cy1 = y1 >> cellShiftLocal;

        if (cx0 < 0)
        {
            cx0 = 0;
        }
        if (cx0 > maxCellX)
        {
            cx0 = maxCellX;
        }
        if (cx1 < 0)
        {
            cx1 = 0;
        }
        if (cx1 > maxCellX)
        {
            cx1 = maxCellX;
        }
        if (cy0 < 0)
        {
            cy0 = 0;
        }
        if (cy0 > maxCellY)
        {
            cy0 = maxCellY;
        }
        if (cy1 < 0)
        {
            cy1 = 0;
        }
        if (cy1 > maxCellY)
        {
            cy1 = maxCellY;
        }

        int o = 0;
        outCells[o++] = cx0 + (cy0 << rowShiftLocal);

        if (cx0 == cx1)
        {
            if (cy0 != cy1)
            {
                outCells[o++] = cx0 + (cy1 << rowShiftLocal);
            }
        }
        else
        {
            outCells[o++] = cx1 + (cy0 << rowShiftLocal);
            if (cy0 != cy1)
            {
                outCells[o++] = cx0 + (cy1 << rowShiftLocal);
                outCells[o++] = cx1 + (cy1 << rowShiftLocal);
            }
        }
        return o;
    }

    // build the collision grid from the obstacle positions
    private static final void buildCellGrid()
    {
        // Two-pass bucketing like buildSpriteGrid, but only for solid kinds (image present and
        // column 1 nonzero) and in unprojected map space with 128-px rows. Each obstacle's point
        // is raised 24 px, as in collectObstacles, and covered with a 64-px square. The counts
        // are bytes, so a cell holds at most 127 obstacles.
        int mapWidth = level.pixelWidth();
        int mapHeight = level.pixelHeight();
        int w = mapWidth >> 7;
        int y = mapHeight >> 7;
        cellShift = Gfx.highestBitIndex(w);
        int d;
        byte[] c = new byte[d = w * y];
        int u = tileMap.length / 3;

        for (int q = 0; q < u; q++)
        {
            int e = q * 3;
            short r = tileMap[e + 0];
            if (tileInfo[r * 4 + 0] >= 0 && tileInfo[r * 4 + 1] != 0)
            {
                short x = tileMap[e + 1];
                int i = tileMap[e + 2];
                i -= 24;
                int n = collectCellsForPoint(cellBuffer, x, i, w - 1, y - 1, 7, 32, cellShift);
                for (int j = 0; j < n; j++)
                {
                    c[cellBuffer[j]]++;
                }
            }
        }

        cellSpriteLists = new short[d][];
        for (int q = 0; q < d; q++)
        {
            byte e = c[q];
            c[q] = 0;
            if (e > 0)
            {
                cellSpriteLists[q] = new short[e];
            }
        }

        for (int q = 0; q < u; q++)
        {
            int e = q * 3;
            short r = tileMap[e + 0];
            if (tileInfo[r * 4 + 0] >= 0 && tileInfo[r * 4 + 1] != 0)
            {
                short x = tileMap[e + 1];
                int i = tileMap[e + 2];
                i -= 24;
                int n = collectCellsForPoint(cellBuffer, x, i, w - 1, y - 1, 7, 32, cellShift);
                for (int j = 0; j < n; j++)
                {
                    int cell = cellBuffer[j];
                    cellSpriteLists[cell][c[cell]++] = (short) q;
                }
            }
        }
    }

    private static final int collectCellsForPoint(int[] outCells, int x, int y, int maxCellX, int maxCellY, int cellShiftLocal, int halfSize,
            int rowShiftLocal)
    {
        // Corner cells of the square of halfSize around the point: x 120 and y 40 with halfSize 32
        // span x 88 to 152 and y 8 to 72, which gives cells 0 and 1.
        int cx0 = x - halfSize >> cellShiftLocal;
        int cx1 = x + halfSize >> cellShiftLocal;
        int cy0 = y - halfSize >> cellShiftLocal;
        int cy1 = y + halfSize >> cellShiftLocal;
        if (cx0 < 0)
        {
            cx0 = 0;
        }
        if (cx0 > maxCellX)
        {
            cx0 = maxCellX;
        }
        if (cx1 < 0)
        {
            cx1 = 0;
        }
        if (cx1 > maxCellX)
        {
            cx1 = maxCellX;
        }
        if (cy0 < 0)
        {
            cy0 = 0;
        }
        if (cy0 > maxCellY)
        {
            cy0 = maxCellY;
        }
        if (cy1 < 0)
        {
            cy1 = 0;
        }
        if (cy1 > maxCellY)
        {
            cy1 = maxCellY;
        }
        int o = 0;
        outCells[o++] = cx0 + (cy0 << rowShiftLocal);
        if (cx0 == cx1)
        {
            if (cy0 != cy1)
            {
                outCells[o++] = cx0 + (cy1 << rowShiftLocal);
            }
        }
        else
        {
            outCells[o++] = cx1 + (cy0 << rowShiftLocal);
            if (cy0 != cy1)
            {
                outCells[o++] = cx0 + (cy1 << rowShiftLocal);
                outCells[o++] = cx1 + (cy1 << rowShiftLocal);
            }
        }
        return o;
    }

    public static final void requestFullRedraw(boolean clearScreen)
    {
        // With clearScreen, the next render only shows message 114 and returns early, and tickGame
        // stays paused until the following full render clears justRedrawn. The full dirty mask
        // makes the softkey bar repaint in either case.
        if (clearScreen)
        {
            scene.invalidate();
            needsRedraw = true;
            justRedrawn = true;
            Gfx.repaintNow();
        }
        markDirty(65535);
    }

    public static final void resetModelChoice()
    {
        // Setting 17 is set to 1, a single owned-model bit, so isMenuAvailable case 12 reports the
        // model menu as unavailable unless Gfx.isCheatEnabled(2) holds.
        Renderer.setSetting(14, 7);
        Renderer.setSetting(17, 1);
        playerModel = 0;
    }

    public static final void onMenuAction(int invoker, int item)
    {
        // Menu commands by invoker. Invokers 10 and 11 start the selected level through the common
        // tail, with 11 first restoring the selection. 12 starts with the chosen model. 13
        // continues from the results, showing one pending unlock, name entry or completion screen
        // per call. 15 selects the next level, 46 and 52 fill labels and open menus, 47 selects a
        // level, and 49 grades the result again.
        switch (invoker)
        {
            case 10:
                break;
            case 11:
                if (selectedLevel != currentLevel)
                {
                    selectLevel(currentLevel);
                }
                break;
            case 12:
                playerModel = item;
                Renderer.runCommand(9);
                return;
            case 13:
            {
                if (tryUnlock(Renderer.getValue(290, currentLevel, 9)))
                {
                    return;
                }
                if (tryUnlock(Renderer.getValue(290, currentLevel, 10)))
                {
                    return;
                }
                if (hasNewHighscore)
                {
                    hasNewHighscore = false;
                    Renderer.execute(6, 15);
                    Renderer.submitScore();
                    return;
                }
                // Setting 18 records that the all-levels screen has been shown: it opens once,
                // when every level in table 290 has a medal.
                if (Renderer.getSetting(18) == 0)
                { // every level has a placing
                    int total = Renderer.getHeight(290);
                    int count = 0;
                    for (int a = 0; a < total; a++)
                    {
                        int n;
                        if ((n = storedMedal(a)) > 0 && n < 4)
                        {
                            count++;
                        }
                    }
                    if (count == total)
                    {
                        Renderer.setSetting(18, 1);
                        Renderer.setText(172, Renderer.getText(159));
                        Renderer.execute(6, 14);
                        return;
                    }
                }
                Renderer.saveSettings();
                if (storedMedal(currentLevel) != 0)
                {
                    Renderer.execute(7, 5);
                    return;
                }
                return;
            }
            case 15:
                onMenuAction(47, currentLevel + 1);
                return;
            case 46:
                applyCurrent(item);
                Renderer.execute(6, item);
                return;
            case 47:
                selectLevel(item);
                Renderer.setParent(12, Renderer.getScreen());
                Renderer.execute(6, 8);
                return;
            case 49:
                if (checkWin())
                {
                    Renderer.execute(7, 13);
                    return;
                }
                Renderer.execute(7, 12);
                return;
            case 52:
            {
                int menu = countRival(getCurrentLevel());
                int count = Renderer.getItemCount(menu);
                for (int a = 0; a < count; a++)
                {
                    if (Renderer.getItemArgument(menu, a) == getCurrentLevel())
                    {
                        Renderer.setSelection(menu, a);
                        break;
                    }
                }
                applyCurrent(menu);
                Renderer.execute(7, menu);
                return;
            }
            default:
                return;
        }
        // The common tail opens menu 6 when Renderer.checkCondition(12, -1) holds; otherwise the race
        // starts with model 0.
        if (Renderer.checkCondition(12, -1))
        {
            Renderer.execute(6, 6);
            return;
        }
        playerModel = 0;
        Renderer.runCommand(9);
    }

    public static final void onMenuRefresh(int menu, int data)
    {
        // In menu 6, enabled items get their name from table 289 column 0 and the current model is
        // selected, while disabled items get text 124. Menu 5 with data 8 restores the level
        // selection to the running level.
        if (menu == 6)
        {
            int count = Renderer.getItemCount(menu);
            for (int i = 0; i < count; i++)
            {
                int id;
                if ((id = Renderer.getItemArgument(menu, i)) != -1)
                {
                    if (Renderer.isItemEnabled(menu, i))
                    {
                        Renderer.setItemTextId(menu, i, Renderer.getValue(289, id, 0));
                        if (id == playerModel)
                        {
                            Renderer.setSelection(menu, i);
                        }
                    }
                    else
                    {
                        Renderer.setItemTextId(menu, i, 124);
                    }
                }
            }
        }
        if (menu == 6 || menu == 14 && unlockedModel >= 0)
        {
            Renderer.setHeaderOffset(60);
        }
        if (menu == 5 && data == 8 && selectedLevel != currentLevel)
        {
            selectLevel(currentLevel);
            Renderer.updateItemStates(menu);
        }
    }

    private static final void applyCurrent(int index)
    {
        // Sets each item's label text to the mode name of the level it stands for; the last item
        // is left out.
        int count = Renderer.getItemCount(index) - 1;
        for (int i = 0; i < count; i++)
        {
            int id;
            if (Renderer.isBaseText(id = Renderer.getItemTextId(index, i)))
            {
                applyLevelSetting(id, Renderer.getItemArgument(index, i));
            }
        }
    }

    private static final int countRival(int value)
    {
        // Returns the first of menus 2, 3 and 4 that lists the level among its items, last item
        // excluded, or 1 when none does.
        if (hasTarget(value, 2))
        {
            return 2;
        }
        if (hasTarget(value, 3))
        {
            return 3;
        }
        if (hasTarget(value, 4))
        {
            return 4;
        }
        return 1;
    }

    private static final boolean hasTarget(int value, int index)
    {
        int count = Renderer.getItemCount(index);
        for (int i = 0; i < count - 1; i++)
        {
            if (Renderer.getItemArgument(index, i) == value)
            {
                return true;
            }
        }
        return false;
    }

    private static final boolean tryUnlock(int id)
    {
        // Id 0 means no reward, and flag 16 makes each reward award only once. Returns true when a
        // reward screen opened, so onMenuAction stops there.
        if (id != 0 && !Renderer.hasFlag(16, id))
        {
            Renderer.setFlag(16, id);
            applyReward(id);
            Renderer.execute(6, 14);
            return true;
        }
        return false;
    }

    private static final void applyLevelSetting(int value, int level)
    {
        // Mode name of a level: its mode comes from column 1, then the text id from column 0 of
        // that mode row.
        Renderer.formatText(value, Renderer.getText(Renderer.getValue(54, Renderer.getValue(290, level, 1), 0)));
    }

    private static final void applyReward(int index)
    {
        // Reward row in table 291: column 0 is the text, 1 the kind and 2 the target. Kind 1 sets
        // flag 14 for a level, which isMenuAvailable case 7 reads. Kind 2 sets flag 17 for a
        // model, read by case 11, and remembers the model for the preview in menu 14.
        int kind = Renderer.getValue(291, index, 1);
        int field = Renderer.getValue(291, index, 0);
        int menu = Renderer.getValue(52, kind, 0);
        switch (kind)
        {
            case 1:
                Renderer.setFlag(14, Renderer.getValue(291, index, 2));
                break;
            case 2:
                unlockedModel = Renderer.getValue(291, index, 2);
                Renderer.setFlag(17, unlockedModel);
                break;
            default:
                break;
        }
        if (Renderer.isBaseText(menu))
        {
            Renderer.formatText(menu, Renderer.getText(field));
        }
        Renderer.setText(172, Renderer.getText(menu));
    }

    private static final void selectLevel(int index)
    {
        // Fills the level info texts: slots 6, 5 and 4 get the third, second and first thresholds,
        // slot 171 the first reward's text or the second's when the first has none, and slot 20
        // the best medal and score, or placeholders when the level is unranked.
        selectedLevel = index;
        int mode = Renderer.getValue(290, index, 1);
        int thirdLimit = Renderer.getValue(290, index, 6);
        int secondLimit = Renderer.getValue(290, index, 7);
        int firstLimit = Renderer.getValue(290, index, 8);
        int rewardA = Renderer.getValue(290, index, 9);
        int rewardB = Renderer.getValue(290, index, 10);
        int rule = Renderer.getValue(54, mode, 2);
        int type = Renderer.getValue(53, rule, 0);
        int format = Renderer.getValue(53, rule, 2);
        Renderer.formatText(6, formatTime(thirdLimit, format));
        Renderer.formatText(5, formatTime(secondLimit, format));
        Renderer.formatText(4, formatTime(firstLimit, format));
        int reward;
        if ((reward = Renderer.getValue(52, Renderer.getValue(291, rewardA, 1), 1)) == -1)
        {
            reward = Renderer.getValue(52, Renderer.getValue(291, rewardB, 1), 1);
        }
        Renderer.setText(171, reward != -1 ? Renderer.getText(reward) : "");
        if (isMenuAvailable(9, index))
        {
            int best = Renderer.getHighScore(index, 0);
            Renderer.formatText(20, Renderer.getText(Renderer.getValue(51, storedMedal(index), 0)), formatTime(best, type));
            return;
        }
        Renderer.formatText(20, Renderer.getText(85), Renderer.getText(190));
    }

    private static String formatTime(int value, int mode)
    {
        // Mode 0 multiplies by 60 and formats the ticks with Renderer.formatTime, using text 190 for
        // negative values. Mode 1 gives a plain number. Mode 2 maps ranks 1, 2 and 3 to texts and
        // returns null for other values. Unknown modes also return null.
        String text = null;
        switch (mode)
        {
            case 0:
                if (value < 0)
                {
                    text = Renderer.getText(190);
                    break;
                }
                text = Renderer.formatTime(value * 60);
                break;
            case 1:
                text = String.valueOf(value);
                break;
            case 2:
                switch (value)
                {
                    case 1:
                        text = Renderer.getText(84);
                        return text;
                    case 2:
                        text = Renderer.getText(83);
                        return text;
                    case 3:
                        text = Renderer.getText(82);
                        return text;
                    default:
                        return text;
                }
            default:
                break;
        }
        return text;
    }

    public static final boolean isMenuAvailable(int invoker, int item)
    {
        // Case 6 is true when any level in the menu is available; case 7 for a level below 24 that
        // is unlocked, or when Gfx.isCheatEnabled(1) holds; case 8 for the next level; case 9 when the
        // selected level has a medal; case 11 for an unlocked model; case 12 when more than one
        // model is owned; and case 13 once the countdown has ended.
        switch (invoker)
        {
            case 6:
            {
                int count = Renderer.getItemCount(item);
                for (int a = 0; a < count; a++)
                {
                    if (isMenuAvailable(7, Renderer.getItemArgument(item, a)))
                    {
                        return true;
                    }
                }
                return false;
            }
            case 7:
                if (item < 24 && (Gfx.isCheatEnabled(1) || Renderer.hasFlag(14, item)))
                {
                    return true;
                }
                return false;
            case 8:
                return isMenuAvailable(7, currentLevel + 1);
            case 9:
                if (storedMedal(selectedLevel) != 0)
                {
                    return true;
                }
                return false;
            case 11:
                if (!Gfx.isCheatEnabled(2) && !Renderer.hasFlag(17, item))
                {
                    return false;
                }
                return true;
            case 12:
            {
                int owned = Renderer.getSetting(17);
                if (!Gfx.isCheatEnabled(2) && Gfx.bitCount(owned) <= 1)
                {
                    return false;
                }
                return true;
            }
            case 13:
                return hasRaceStarted();
            default:
                return true;
        }
    }

    public static final boolean drawMenuEntry(int menu, int item, int pos)
    {
        // Draws a medal icon at the right edge for award menus (title 140) and for menu 13, taken
        // from column 1 of table 51, where a negative value means no icon. Menus 6 and 14 also
        // draw the model preview. Always returns false.
        int icon = -1;

        if (isAwardItem(menu))
        {
            icon = Renderer.getValue(51, storedMedal(Renderer.getItemArgument(menu, item)), 1);
        }
        else if (menu == 13)
        {
            icon = Renderer.getValue(51, lastMedal, 1);
        }

        if (icon >= 0)
        {
            Gfx.drawSprite(icon, Gfx.getWidth() - 10, Renderer.itemY, 24);
        }

        switch (menu)
        {
            case 6:
                if (item >= 0 && item < 5 && Renderer.getItemCommand(menu, item) != 3)
                {
                    int id = Renderer.getItemArgument(menu, item);
                    Renderer.clearPreview();
                    drawModelPreview(id);
                }
                break;
            case 14:
                if (unlockedModel >= 0)
                {
                    Renderer.clearPreview();
                    drawModelPreview(unlockedModel);
                }
                break;
            default:
                break;
        }

        return false;
    }

    // draw a turning car preview in the menu
    private static final void drawModelPreview(int index)
    {
        // The model is loaded only when the requested one differs from the current one. Rotation
        // comes from table 104, read twice a quarter length apart, and advances with the tick.
        // y is shifted by 11 because the projection halves y: y 100 becomes 204800, and
        // 204800 >> 11 lands at 100 px.
        int x = Gfx.getWidth() >> 1;
        int y = 60 + Renderer.getTitleBarHeight() / 2;

        Renderer preview;
        if ((preview = previewUnit).getType() != index)
        {
            preview.setType(index);
            preview.spawn();
        }

        int length = Renderer.getResourceArea(104);
        int offset = Gfx.getFrameCount() % length;
        preview.setHeading(Renderer.getElement(104, offset), Renderer.getElement(104, (offset + (length >> 2)) % length));
        preview.moveTo(x << 10, y << 11);
        preview.update(0);
        preview.draw(Gfx.getGraphics(), 0);
    }

    private static boolean isAwardItem(int invoker)
    {
        // Award menus are those whose title is text 140.
        if (Renderer.getTitleTextId(invoker) == 140)
        {
            return true;
        }
        return false;
    }

    public static final boolean alwaysEnabled(int a)
    {
        return true;
    }

    public static final boolean isDisabled()
    {
        return false;
    }

    private static void initScene()
    {
        // The scene is created only once, but the viewport is recomputed on every call.
        if (scene == null)
        {
            scene = createScene();
        }
        resetBackbuffer();
    }

    private static final TileScroller createScene()
    {
        return new TileScroller();
    }
}
