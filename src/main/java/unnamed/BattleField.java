/*
 * Runs one race level from static state. Level tables read through TileImages supply rules,
 * waypoints, spawn points and cell entries, and these are sorted into two bucket grids: one for
 * tile collisions and one for drawing queries. Each frame, update reads input, drives the hero and
 * calls updateSimulation twice; that moves up to two Vehicles, scores contacts and arrivals, ranks
 * the units and moves the camera. paint then draws the scene, the units in depth order, the target
 * marker and the HUD. restart (initLevel) must run before loadLevel, and loadLevel ends by calling
 * reset; a finished race leads through showVictory and showEndScreen to checkGoal, which records
 * medals for the menu handlers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so there is one battlefield for the whole program and the private
 * constructor only blocks instances; state persists between levels until initLevel, loadLevel and
 * reset overwrite it.
 */
public final class BattleField {
    /**
     * While true, update forces the throttle to -1 unless fire is held; key 32 flips it on each
     * press and reset turns it back on.
     */
    private static boolean autoMove = true;

    /**
     * The two Vehicles that initLevel builds once, with ranks 0 and 1; reset reuses them, so units
     * holds the same objects after every restart.
     */
    private static Vehicle[] spareUnits;
    /**
     * One or two active Vehicles; reset always puts hero at index 0, so the hero is the first
     * argument of every pair that updateSimulation resolves.
     */
    private static Vehicle[] units;
    /**
     * Set for a unit when its target index runs past the path and is wrapped to 0; while set, and
     * if start points exist, the unit tests the start line instead of waypoints.
     */
    public static boolean[] unitWaiting;
    public static Vehicle hero;
    /**
     * Tick of the last contact for each unit pair, indexed [lower][higher]; the 2 by 2 size
     * matches the two-unit cap in reset.
     */
    private static int[][] lastAttackTick = new int[2][2];

    /**
     * unitOrder holds unit indexes sorted by unitYs (center Y in fixed point), so paint draws
     * units with smaller Y first.
     */
    private static int[] unitOrder;
    private static int[] unitYs;

    /**
     * camX, camY, targetX and targetY are in 1/1024 pixel units of the half-scale view; paint
     * shifts them right by 10 to get viewX and viewY in pixels.
     */
    private static int camX;
    private static int camY;
    private static int targetX;
    private static int targetY;
    private static int viewX;
    private static int viewY;

    /**
     * bounds holds the pixel scroll limits that paint clamps to; viewport holds a fixed-point
     * world box filled by loadLevel and then pulled in by 20000 on x and 40000 on y on each side.
     */
    private static final int[] bounds = new int[4];
    public static final int[] viewport = new int[4];

    /**
     * Half the screen width and half the backbuffer height, both set by initBackbuffer.
     */
    private static int centerX;
    private static int centerY;

    private static TileScroller scene;
    public static TileMap tileMap;
    private static Overlay overlay;
    /**
     * Tick of each unit's last scoring tile contact, for the 20-tick cooldown in updateSimulation.
     */
    private static int[] lastHitTick = new int[2];
    private static int messageId;
    private static int messageTimer;
    private static int messageY;
    private static int messageBaseY;
    private static boolean callPressed = false;
    private static boolean skipFrame = false;
    public static int tick;
    /**
     * True from reset until the countdown reaches zero and pauseGame clears it; update returns
     * early while it is set.
     */
    private static boolean paused = true;
    /**
     * Holds the transformed vertices of one model at vertexStride ints each, so a model's vertex
     * count times the stride must not exceed 96.
     */
    private static final int[] tempPoints = new int[96];
    private static Vec3 cameraOffset;
    private static Vec3 cameraMatrix;
    private static Vec3 scratchMatrix;
    private static Vec3 scratchVec;
    private static int levelType;
    private static int currentLevel;
    private static int nextLevel;
    public static int terrainId;
    private static int spawnCount;
    private static int ruleSet;
    private static int turnPhase;
    private static int timerMode;
    private static int timerPeriod;
    private static int timerCounter;
    private static int aiType;
    private static int onArriveMode;
    private static int onBlockedMode;
    private static int selectedSlot;
    private static boolean retryAvailable;
    private static int spawnSet;
    public static int waypointTable;
    /**
     * cellData holds entries of three shorts (type, x, y); cellInfo holds four shorts per type,
     * which the code reads as tile id, solid flag, kind and grip bonus.
     */
    private static short[] cellData;
    private static short[] cellInfo;
    public static int pathTable;
    private static int decayFactor;
    /**
     * Shared return buffer of locateTarget; the next call overwrites it, so a caller must read
     * both values before calling again.
     */
    private static final int[] pathResult = new int[2];
    private static int[][] modelVerts;
    private static int[][] modelNormals;
    private static int[][] faceGroups;
    private static int[][] modelExtra;
    private static int[] modelDepth;
    private static int[] modelVertexCount;
    private static int[] modelNormalCount;
    private static int vertexStride;
    /**
     * Receives up to four grid cell indexes from collectCells and collectCellsLow.
     */
    private static int[] tileIndexBuf = new int[4];
    /**
     * Output buffer of 4096 ints: collectTiles writes four ints per entry and queryTiles eight
     * ints per hit.
     */
    private static int[] tileIndexes;
    private static int tileStride;
    /**
     * tileBuckets groups solid entries by 128-pixel cells of world coordinates for collisions.
     * cellBuckets groups drawable entries by 128-pixel cells of map coordinates for queryTiles.
     * Each stride is log2 of its column count, so a cell index is col + (row << stride).
     */
    private static short[][] tileBuckets;
    private static int cellCols;
    private static int cellRows;
    private static int cellStride;
    private static short[][] cellBuckets;
    /**
     * Holds each entry's bottom edge in map pixels; buildCellGrid writes it and queryTiles reads
     * it.
     */
    private static short[] cellCenterX;
    /**
     * Ring of 32 entries already reported in one queryTiles call.
     */
    private static short[] visitedCells = new short[32];

    /**
     * hudValues holds the current numbers and hudCache the last drawn ones (reset sets it to -1 to
     * force a redraw); hudDigits holds the decimal digits of all slots laid end to end.
     */
    private static final int[] hudValues = new int[9];
    private static final int[] hudCache = new int[9];
    private static final int[] hudDigits = new int[14];
    private static int dirtyFlags;

    private static int[] pathLengths;
    private static boolean hudPending;
    private static boolean frameDrawn;
    private static int pendingItem;
    private static int fadeInTimer;
    private static int fadeOutTimer;
    /**
     * Halved to ±5 pixels, these place the four probes around a unit in canReachTarget.
     */
    private static final int[] thresholdOffsets = new int[] { 10, -10 };
    /**
     * The two endpoints of the start line, in cellData coordinates, filled by buildStartPoints.
     */
    private static Vec3[] startPoints = new Vec3[] { new Vec3(), new Vec3() };
    private static boolean hasStartPoints;
    private static boolean heroIdle;
    public static int mapScale;
    public static boolean hasRoutes;
    private static int renderMode;

    private BattleField() {
    }

    /**
     * Called from reset. Only when field 3 of the rule set's row is 2 does every unit's skid start
     * at the level's field 3 of table 119; otherwise skid keeps whatever Vehicle.reset left.
     */
    private static final void refreshUnits() {
        int skidRate = TileImages.getField(21, ruleSet, 3);
        int unitCount = units.length;

        for (int idx = 0; idx < unitCount; idx++) {
            Vehicle vehicle = units[idx];

            switch (skidRate) {
                case 2:
                    int duration = TileImages.getField(119, currentLevel, 3);
                    vehicle.setSkid(duration);
                default:
            }
        }
    }

    /**
     * Runs once per simulation step, so twice per update frame. turnPhase picks how skid moves: 5
     * counts down and finishes a unit at zero, 4 counts up, and 6 counts down and also adds a
     * penalty to the drifting unit. When the hero finishes, the end of the race starts.
     */
    private static final void updateUnits() {
        int unitCount = units.length;

        for (int idx = 0; idx < unitCount; idx++) {
            Vehicle vehicle = units[idx];
            if (vehicle.getFinished()) {
                continue;
            }

            switch (turnPhase) {
                case 5:
                    vehicle.setSkid(vehicle.getSkid() - 1);
                    if (vehicle.getSkid() <= 0) {
                        vehicle.setFinished(true);
                        if (vehicle == hero) {
                            showVictory();
                        }
                    }
                    break;
                case 4:
                    vehicle.setSkid(vehicle.getSkid() + 1);
                    break;
                case 6:
                    if (vehicle.getDrifting()) {
                        vehicle.setPenalty(vehicle.getPenalty() + 1);
                    }

                    vehicle.setSkid(vehicle.getSkid() - 1);
                    if (vehicle.getSkid() <= 0) {
                        vehicle.setFinished(true);
                        if (vehicle == hero) {
                            showVictory();
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // The counter falls by one per step and, once below zero, is reloaded with timerPeriod, so
        // mode 1 fires every timerPeriod + 1 steps. For example, period 9 fires every 10 steps;
        // reset leaves it at 0, so it fires on the first step.
        if (timerMode != 0) {
            timerCounter--;
            if (timerCounter < 0) {
                timerCounter = timerPeriod;
                switch (timerMode) {
                    case 1:
                        spawnUnit(hero.getTargetIndex());
                    default:
                }
            }
        }

        // Runs after the skid changes, so rule set 6 states follow this step's drifting flags.
        updateSelectionOrders();
    }

    /**
     * Returns the first unit whose drifting flag is set, or null if none is set; lower indexes
     * win, so the hero comes first.
     */
    private static final Vehicle findActiveUnit() {
        Vehicle active = null;
        int unitCount = units.length;

        for (int idx = 0; idx < unitCount; idx++) {
            if (units[idx].getDrifting()) {
                active = units[idx];
                break;
            }
        }

        return active;
    }

    /**
     * Only rule set 6 uses states. Every unit gets state 1 when nobody drifts; otherwise the
     * drifting unit gets 3 and the rest get 2. drawSelection reads these: state 3 hides the hero's
     * marker and state 2 points it at the active unit.
     */
    private static final void updateSelectionOrders() {
        if (ruleSet == 6) {
            Vehicle active = findActiveUnit();
            int unitCount = units.length;

            for (int idx = 0; idx < unitCount; idx++) {
                if (active == null) {
                    units[idx].setState(1);
                } else if (units[idx] == active) {
                    units[idx].setState(3);
                } else {
                    units[idx].setState(2);
                }
            }
        }
    }

    /**
     * Called by updateSimulation while a unit is within 150 pixels of its target waypoint. Modes 0
     * and 3 leave the switch and advance the target by one. Mode 1 walks the path backward. Mode 4
     * only adds a penalty and leaves the target unchanged, so it repeats on every step the unit
     * stays in range.
     */
    private static final void onUnitArrive(Vehicle unit) {
        int nextIndex;
        switch (onArriveMode) {
            case 0:
                break;
            case 1:
                nextIndex = unit.getTargetIndex();
                --nextIndex;
                unit.setTargetIndex(nextIndex);
                if (unit == hero) {
                    return;
                }
                return;
            // Adds a penalty and moves every unit's target to a new random far waypoint through
            // spawnUnit.
            case 2:
                unit.setPenalty(unit.getPenalty() + 1);
                spawnUnit(unit.getTargetIndex());
                return;
            // Adds the level's table 119 field 4 to skid at each waypoint, except at the last one
            // when onBlockedMode is 2, where crossing the line finishes the unit instead.
            case 3:
                int waypointCount = TileImages.getSize(pathTable);
                if (unit.getTargetIndex() != waypointCount - 1 || onBlockedMode != 2) {
                    int phaseDuration = TileImages.getField(119, currentLevel, 4);
                    unit.setSkid(unit.getSkid() + phaseDuration);
                }
                break;
            case 4:
                unit.setPenalty(unit.getPenalty() + 1);
                return;
            // The first unit to arrive while nobody drifts becomes the active one. Every unit's
            // target is then set to the path length, which is out of range: locateTarget returns
            // the sentinel, and updateSimulation wraps the index to 0 and marks the unit waiting.
            case 5:
                Vehicle active = findActiveUnit();
                if (active == null) {
                    unit.setDrifting(true);
                }

                int unitCount = units.length;

                for (nextIndex = 0; nextIndex < unitCount; nextIndex++) {
                    units[nextIndex].setTargetIndex(TileImages.getSize(pathTable));
                }

                return;
            default:
                return;
        }

        // Shared by modes 0 and 3: advance to the next waypoint and let the vehicle update from
        // its new target.
        nextIndex = unit.getTargetIndex();
        ++nextIndex;
        unit.setTargetIndex(nextIndex);
        unit.update();
        if (unit == hero) {
            return;
        }
    }

    /**
     * Called when a waiting unit crosses the start line. Mode 1 counts laps and finishes the unit
     * when the count reaches table 119 field 4; for example, with 3 the third crossing finishes
     * it. Mode 2 finishes on the first crossing. Event 27 is queued for the hero every time.
     */
    private static final void onUnitStall(Vehicle unit) {
        if (unit == hero) {
            GameEngine.queueEvent(27);
        }

        switch (onBlockedMode) {
            case 0:
            default:
                break;
            case 1:
                if (!unit.getFinished()) {
                    int phaseDuration = TileImages.getField(119, currentLevel, 4);
                    unit.setProgress(unit.getProgress() + 1);
                    if (unit.getProgress() == phaseDuration) {
                        unit.setFinished(true);
                        if (unit == hero) {
                            showVictory();
                        }
                    }
                }
                break;
            case 2:
                unit.setFinished(true);
                if (unit == hero) {
                    showVictory();
                }
                break;
            case 3:
                return;
        }

    }

    /**
     * Applied once per contact cooldown between two units. Mode 1 adds a crash to the second unit
     * only when the hero is the first; updateSimulation passes the lower index first and the hero
     * is index 0. Mode 3 swaps the two drifting flags, which hands the active role to the other
     * unit.
     */
    private static final void resolvePair(Vehicle vehicleA, Vehicle vehicleB) {
        int mode = TileImages.getField(21, ruleSet, 10);
        switch (mode) {
            case 0:
                return;
            case 1:
                if (vehicleA == hero) {
                    vehicleB.setCrashCount(vehicleB.getCrashCount() + 1);
                    return;
                }
                break;
            case 3:
                boolean wasDrifting = vehicleA.getDrifting();
                vehicleA.setDrifting(vehicleB.getDrifting());
                vehicleB.setDrifting(wasDrifting);
                break;
            default:
                break;
        }

    }

    /**
     * Applied on a scoring tile contact. In mode 2 only the hero's lap timer goes up by one; other
     * modes change nothing here.
     */
    private static final void boostUnit(Vehicle vehicle) {
        int mode = TileImages.getField(21, ruleSet, 11);
        switch (mode) {
            case 0:
                return;
            case 2:
                if (vehicle == hero) {
                    vehicle.setLapTimer(vehicle.getLapTimer() + 1);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Outside turn phase 5, reaching the level's spawn limit (table 119 field 4) ends the race
     * instead of retargeting. Otherwise a random waypoint is drawn until one lies at least a
     * screen width from waypoint index, and every unit then heads there.
     */
    private static final void spawnUnit(int index) {
        if (turnPhase != 5 && spawnCount >= TileImages.getField(119, currentLevel, 4)) {
            showVictory();
        } else {
            int waypointCount = TileImages.getSize(pathTable);
            int candidateX = TileImages.getField(pathTable, index, 0);
            int candidateY = TileImages.getField(pathTable, index, 1);
            int targetIndex = -1;

            // pick a random waypoint that is at least a screen width away
            while (targetIndex < 0) {
                targetIndex = GraphicsClips.randomRange(0, waypointCount);
                int deltaX = candidateX - TileImages.getField(pathTable, targetIndex, 0);
                int deltaY = candidateY - TileImages.getField(pathTable, targetIndex, 1);
                if (GraphicsClips.approxLength(deltaX, deltaY) < GraphicsClips.getWidth()) {
                    targetIndex = -1;
                }
            }

            int unitCount = units.length;

            for (int unitIdx = 0; unitIdx < unitCount; unitIdx++) {
                units[unitIdx].setTargetIndex(targetIndex);
            }

            ++spawnCount;
        }
    }

    /**
     * Returns a pixel position in the shared pathResult, with Integer.MIN_VALUE in slot 0 when
     * nothing applies. Mode 0 picks the nearest other unit, 1 the hero, 2 a waypointTable row, 3 a
     * pathTable row, and 5 the active unit. Modes 4 and above 5 return the array unchanged. An
     * index outside 0 to size-1 gives the sentinel.
     */
    public static final int[] locateTarget(int mode, Vehicle vehicle, int index) {
        Vehicle nearest = null;
        int waypointCount;
        switch (mode) {
            case 0:
                nearest = findNearestUnit(vehicle);
                if (nearest != null) {
                    pathResult[0] = nearest.getCenterX() >> 10;
                    pathResult[1] = nearest.getCenterY() >> 10;
                } else {
                    pathResult[0] = Integer.MIN_VALUE;
                }
                break;
            case 1:
                pathResult[0] = hero.getCenterX() >> 10;
                pathResult[1] = hero.getCenterY() >> 10;
                break;
            case 2:
                waypointCount = TileImages.getSize(waypointTable);
                if (waypointCount <= index || index < 0) {
                    pathResult[0] = Integer.MIN_VALUE;
                    break;
                }

                pathResult[0] = TileImages.getField(waypointTable, index, 0);
                pathResult[1] = TileImages.getField(waypointTable, index, 1);
                break;
            case 3:
                waypointCount = TileImages.getSize(pathTable);
                if (waypointCount <= index || index < 0) {
                    pathResult[0] = Integer.MIN_VALUE;
                    break;
                }

                pathResult[0] = TileImages.getField(pathTable, index, 0);
                pathResult[1] = TileImages.getField(pathTable, index, 1);
                break;
            case 4:
            default:
                break;
            // If no unit is active, or the vehicle itself is the active one, it falls back to the
            // first path waypoint.
            case 5:
                nearest = findActiveUnit();
                if (nearest != null && nearest != vehicle) {
                    pathResult[0] = nearest.getCenterX() >> 10;
                    pathResult[1] = nearest.getCenterY() >> 10;
                } else {
                    return locateTarget(3, vehicle, 0);
                }
        }

        return pathResult;
    }

    /**
     * Compares squared pixel distances and keeps the first minimum; returns null when the vehicle
     * is the only unit.
     */
    private static final Vehicle findNearestUnit(Vehicle vehicle) {
        int min = Integer.MAX_VALUE;
        Vehicle nearest = null;
        int unitCount = units.length;

        for (int idx = 0; idx < unitCount; idx++) {
            if (units[idx] != vehicle) {
                int score;
                if ((score = squaredDistance(vehicle, units[idx])) < min) {
                    min = score;
                    nearest = units[idx];
                }
            }
        }

        return nearest;
    }

    /**
     * Every elevation and cost offset that uses this is zero, so start points and tile bottoms sit
     * at ground level.
     */
    public static final int getDefaultCost() {
        return 0;
    }

    private static boolean isRunning() {
        return !paused;
    }

    /**
     * The target centers the view on the vehicle in half-scale coordinates, where y is projected
     * as (y >> 1) - z. It then leads by about twelve times the rear-to-center offset, capped at a
     * quarter of half the view. With focus the camera covers 341/1024 of the remaining gap per
     * call, so a gap of 3000 moves 999; without it, the camera snaps.
     */
    private static final void centerCameraOn(Vehicle vehicle, boolean focus) {
        int halfViewW = centerX << 10;
        int halfViewH = centerY << 10;
        int maxDx = halfViewW >> 2;
        int maxDy = halfViewH >> 2;
        int rearX = vehicle.getRearX();
        int rearY = (vehicle.getRearY() >> 1) - vehicle.getZeroOffset();
        int posX = vehicle.getCenterX();
        int posY = (vehicle.getCenterY() >> 1) - vehicle.getCenterZ();
        int halfRearX = rearX >> 1;
        int halfRearY = rearY >> 1;
        int halfPosX = posX >> 1;
        int halfPosY = posY >> 1;
        // look ahead in the direction of travel
        int leadX = (halfPosX - halfRearX << 10) / 341 << 2;
        int leadY = (halfPosY - halfRearY << 10) / 341 << 2;
        targetX = halfPosX - halfViewW;
        targetY = halfPosY - halfViewH;
        leadX = GraphicsClips.clamp(leadX, -maxDx, maxDx);
        leadY = GraphicsClips.clamp(leadY, -maxDy, maxDy);
        targetX += leadX;
        targetY += leadY;
        int moveX = targetX - camX;
        int moveY = targetY - camY;
        if (focus) {
            camX += moveX * 341 >> 10;
            camY += moveY * 341 >> 10;
        } else {
            camX += moveX;
            camY += moveY;
        }

    }

    /**
     * Compares every pair of unfinished units once. reset calls it so ranks are set before the
     * first frame, and updateSimulation calls it after every step.
     */
    private static final void collideUnits() {
        int unitCount = units.length;

        for (int i = 0; i < unitCount - 1; i++) {
            if (!units[i].getFinished()) {
                for (int j = i + 1; j < unitCount; j++) {
                    if (!units[j].getFinished()) {
                        orderPair(units[i], units[j]);
                    }
                }
            }
        }

    }

    /**
     * Ranks are kept in bestScore, where 1 is first. When the keys disagree with the current
     * ranks, the two ranks swap, so the higher key ends with the better rank. Equal keys never
     * swap.
     */
    private static final void orderPair(Vehicle vehicleA, Vehicle vehicleB) {
        int keyA = 0;
        int keyB = 0;
        switch (aiType) {
            case 0:
            case 2:
            case 5:
                // Modes 0, 2 and 5 compare laps, then getStuckTime, then distance to the current
                // waypoint. Each key is the other unit's remaining distance, so the unit closer to
                // its target gets the higher key.
                if (vehicleA.getProgress() != vehicleB.getProgress()) {
                    keyA = vehicleA.getProgress() - vehicleB.getProgress();
                    keyB = vehicleB.getProgress() - vehicleA.getProgress();
                } else if (vehicleA.getStuckTime() != vehicleB.getStuckTime()) {
                    keyA = vehicleA.getStuckTime() - vehicleB.getStuckTime();
                    keyB = vehicleB.getStuckTime() - vehicleA.getStuckTime();
                } else {
                    keyA = pathCost(vehicleB);
                    keyB = pathCost(vehicleA);
                }
                break;
            // Mode 1 ranks higher skid first, mode 3 lower penalty first, and mode 4 higher
            // penalty first.
            case 1:
                keyA = vehicleA.getSkid();
                keyB = vehicleB.getSkid();
                break;
            case 3:
                keyA = -vehicleA.getPenalty();
                keyB = -vehicleB.getPenalty();
                break;
            case 4:
                keyA = vehicleA.getPenalty();
                keyB = vehicleB.getPenalty();
        }

        if (keyA > keyB && vehicleA.getBestScore() > vehicleB.getBestScore() || keyA < keyB && vehicleA.getBestScore() < vehicleB.getBestScore()) {
            int swap = vehicleB.getBestScore();
            vehicleB.setBestScore(vehicleA.getBestScore());
            vehicleA.setBestScore(swap);
        }

    }

    /**
     * Squared pixel distance from the vehicle to its current path waypoint, or 0 when the target
     * index is out of range.
     */
    private static final int pathCost(Vehicle vehicle) {
        int[] coords = locateTarget(3, vehicle, vehicle.getTargetIndex());
        if (coords[0] == Integer.MIN_VALUE) {
            return 0;
        } else {
            int xCoord = vehicle.getCenterX() >> 10;
            int yCoord = vehicle.getCenterY() >> 10;
            int deltaX = coords[0] - xCoord;
            int deltaY = coords[1] - yCoord;
            return deltaX * deltaX + deltaY * deltaY;
        }
    }

    /**
     * Squared pixel distance between the two centers; coordinates drop their 10 fraction bits
     * first so the squares stay small.
     */
    private static final int squaredDistance(Vehicle vehicleA, Vehicle vehicleB) {
        int x1 = vehicleA.getCenterX() >> 10;
        int y1 = vehicleA.getCenterY() >> 10;
        int x2 = vehicleB.getCenterX() >> 10;
        int y2 = vehicleB.getCenterY() >> 10;
        int deltaX = x2 - x1;
        int deltaY = y2 - y1;
        return deltaX * deltaX + deltaY * deltaY;
    }

    /**
     * Transforms a model's vertices into tempPoints, adds half of vec3 and projects each point to
     * (x, (y >> 1) - z), which matches the camera space. A model with no face table becomes one
     * polygon through drawTiles in its modelDepth color. When image is not null, each projected
     * point is also stored there through TileImages.storePoint.
     */
    private static void drawModel(Graphics graphics, int index, Matrix matrix, Vec3 vec3, int[] image) {
        int vertexCount = modelVertexCount[index];
        int[] srcVerts = modelVerts[index];
        int stride = vertexStride;
        int[] outVerts = tempPoints;
        // Output keeps the source stride, so x, y and z of vertex v sit at v * stride.
        matrix.transformVerts(srcVerts, 0, outVerts, 0, vertexCount, stride);
        int write = 0;
        int offsetX = vec3.x >> 1;
        int offsetY = vec3.y >> 1;
        int offsetZ = vec3.z >> 1;

        int v;
        for (v = 0; v < vertexCount; v++) {
            int x = outVerts[write] + offsetX;
            int y = outVerts[write + 1] + offsetY;
            int z = outVerts[write + 2] + offsetZ;
            int projectedY = (y >> 1) - z;
            outVerts[write] = x;
            outVerts[write + 1] = projectedY;
            if (image != null) {
                TileImages.storePoint(image, x, projectedY);
            }

            write += stride;
        }

        int[] screenX = GraphicsClips.scratchA;
        int[] screenY = GraphicsClips.scratchB;
        int[] faces = faceGroups[index];
        if (faces == null) {
            write = 0;

            for (v = 0; v < vertexCount; v++) {
                screenX[v] = outVerts[write];
                screenY[v] = outVerts[write + 1];
                write += stride;
            }

            int color = modelDepth[index];
            GraphicsClips.drawTiles(screenX, 0, screenY, 0, vertexCount, color);
        } else {
            int[] normals = modelNormals[index];
            int faceCount = faces[0];
            // cameraOffset is run through the model's matrix so the face test works in model
            // space.
            cameraMatrix.set(cameraOffset);
            matrix.applyTransform(cameraMatrix);
            scratchVec.set(scratchMatrix);
            matrix.applyTransform(scratchVec);
            int viewDirX = cameraMatrix.x;
            int viewDirY = cameraMatrix.y;
            int viewDirZ = cameraMatrix.z;
            int faceRead = 1;
            int normalRead = 0;

            // faceRead must be advanced past skipped faces, or the next corner count would be read
            // from a vertex index.
            for (v = 0; v < faceCount; v++) {
                int cornerCount = faces[faceRead++];
                // only faces turned toward the viewer are drawn
                if (viewDirX * normals[normalRead++] + viewDirY * normals[normalRead++] + viewDirZ * normals[normalRead++] > 0) {
                    for (int corner = 0; corner < cornerCount; corner++) {
                        int vertex = faces[faceRead++];
                        int offset = vertex * stride;
                        screenX[corner] = outVerts[offset];
                        screenY[corner] = outVerts[offset + 1];
                    }
                    GraphicsClips.drawTiles(screenX, 0, screenY, 0, cornerCount, modelDepth[index]);
                } else {
                    faceRead += cornerCount;
                }
            }
        }

    }

    /**
     * The clip leaves out the top strip, one font-12 line high, and the bottom bar. The view is
     * clamped to bounds before scrolling. Units are drawn in unitOrder with world coordinates
     * after translate, and each one is skipped unless its mini box overlaps the screen. The HUD is
     * drawn last with the full clip restored.
     */
    public static final void paint(Graphics g) {
        int viewW = GraphicsClips.getWidth();
        int viewH = GraphicsClips.getHeight() - GraphicsClips.getSpriteFlags(23);
        int spriteH = TileImages.getFont(12).getHeight();
        g.setClip(0, spriteH, viewW, viewH - spriteH);
        viewX = camX >> 10;
        viewY = camY >> 10;
        // Left and top are clamped after right and bottom on each axis, so when the view is larger
        // than the map the right edge wins on x and the bottom edge wins on y.
        if (viewX < bounds[0]) {
            viewX = bounds[0];
        }

        if (viewX + viewW > bounds[2]) {
            viewX = bounds[2] - viewW;
        }

        if (viewY < bounds[1]) {
            viewY = bounds[1];
        }

        if (viewY + viewH > bounds[3]) {
            viewY = bounds[3] - viewH;
        }

        scene.setScroll(viewX, viewY);
        scene.render(g);
        g.translate(-viewX, -viewY);
        int unitCount = units.length;

        for (int drawIdx = 0; drawIdx < unitCount; drawIdx++) {
            Vehicle unit = units[unitOrder[drawIdx]];
            if (TileImages.overlapsRect(unit.getMiniBox(), viewX, viewY, GraphicsClips.getWidth(), GraphicsClips.getHeight())) {
                unit.draw(g, renderMode);
                int[] box = unit.getScreenBox();
                overlay.render(g, box);
            }
        }

        if (!hero.getFinished()) {
            drawSelection(g);
        }

        g.translate(viewX, viewY);
        // The timer falls once per painted frame; skipFrame, set by setMessage, hides the message
        // on its first frame.
        --messageTimer;
        if (messageTimer > 0) {
            if (skipFrame) {
                skipFrame = false;
            } else {
                GameEngine.drawLabel(g, GraphicsClips.textFont, -6226166, TileImages.getString(messageId), centerX, messageBaseY, 17);
            }
        }

        // Shows the countdown digit while fadeInTimer is positive: value = (28 - t) / 9, capped at
        // 2, gives "3" at t=28, "2" at t=19 and "1" from t=10 down to t=1.
        if (fadeInTimer > 0) {
            int value = (28 - fadeInTimer) / 9;
            int labelX = GraphicsClips.getWidth() >> 1;
            int labelY = GraphicsClips.getHeight() >> 2;
            if (value > 2) {
                value = 2;
            }

            GameEngine.drawLabel(g, GraphicsClips.textFont, -6226166, String.valueOf(3 - value), labelX, labelY, 17);
        }

        spriteH = TileImages.getFont(12).getHeight();
        // Option 3 draws a fixed label box under the top strip.
        if (GraphicsClips.isToggled(3)) {
            g.setFont(GraphicsClips.textFont);
            g.setColor(0);
            g.fillRect(0, spriteH, GraphicsClips.getStringWidth("TESTER       ", GraphicsClips.textFont) + 2, GraphicsClips.getFontHeight(GraphicsClips.textFont) + 2);
            GraphicsClips.drawText("TESTER       ", 1, 1 + spriteH, 0);
        }

        // Option 8 prints the hero's pixel coordinates in the top-left corner.
        if (GraphicsClips.isToggled(8)) {
            int heroX = hero.getCenterX() >> 10;
            int heroY = hero.getCenterY() >> 10;
            String label = new StringBuffer()
                    .append(heroX)
                    .append(", ")
                    .append(heroY)
                    .toString();
            int labelW = GraphicsClips.getStringWidth(label, GraphicsClips.textFont) + 2;
            g.setFont(GraphicsClips.textFont);
            g.setColor(0);
            g.fillRect(0, 0, labelW, GraphicsClips.getFontHeight(GraphicsClips.textFont));
            g.setColor(-1);
            g.drawString(label, 1, 0, 0);
        }

        g.setClip(0, 0, GraphicsClips.getWidth(), GraphicsClips.getHeight());
        drawHud(g);
        // update waits for this flag before it sets the soft key codes.
        frameDrawn = true;
    }

    /**
     * Points a marker model from a unit toward a focus pixel. The direction is scaled by 32 before
     * normalizing to keep precision; the scale vector is set to UNIT and the rotation vector is
     * their normalized cross product. The local point (0, stage, 7168) is transformed and then
     * offset by the unit's position. The given color is written into modelDepth for that model.
     */
    private static final void drawMarker(Graphics g, int modelIndex, int color, int unitX, int unitY, int unitZ, int focusX, int focusY, int stage) {
        int deltaX = focusX - (unitX >> 10);
        int deltaY = focusY - (unitY >> 10);
        int dirX = deltaX << 5;
        int dirY = deltaY << 5;
        Matrix matrix = Matrix.shared;
        Vec3 position = Vec3.scratch0;
        Vec3 rotation = matrix.rotation;
        Vec3 translation = matrix.translation;
        Vec3 scale = matrix.scale;
        scale.set(Vec3.UNIT);
        translation.set(dirX, dirY, 0);
        translation.normalize();
        rotation.cross(translation, scale);
        rotation.normalize();
        position.set(0, stage, 7168);
        matrix.setTransform(position);
        position.offset(unitX, unitY, unitZ);
        modelDepth[modelIndex] = color;
        drawModel(g, modelIndex, matrix, position, null);
    }

    /**
     * Chooses what the hero's marker points at. By default it is the current path waypoint; in
     * state 2 it is the active unit, and in state 3 there is no marker. While the hero waits for
     * the start line, the point comes from computeCameraTarget instead.
     */
    private static final void drawSelection(Graphics g) {
        Vehicle player = hero;
        int mode = 3;
        int targetIndex = player.getTargetIndex();
        switch (player.getState()) {
            case 2:
                mode = 5;
                targetIndex = -1;
                break;
            case 3:
                return;
            default:
                break;
        }

        int[] target;
        if (heroIdle) {
            target = computeCameraTarget();
        } else {
            target = locateTarget(mode, player, targetIndex);
        }

        if (target[0] != Integer.MIN_VALUE) {
            drawMarker(g, 0, -16711936, player.getCenterX(), player.getCenterY(), player.getCenterZ(), target[0], target[1], 36864);
        }

    }

    /**
     * Finds the start-line point nearest the hero by bisection, in fixed point. Each step keeps
     * the half whose endpoint is closer. It stops when the two endpoint distances differ by at
     * most 25600 (25 pixels), after 15 steps, or when an endpoint is more than 512000 (500 pixels)
     * from the hero on an axis. Returns a new array, so the shared pathResult is left untouched.
     */
    private static final int[] computeCameraTarget() {
        int[] result = new int[2];
        result[0] = Integer.MIN_VALUE;
        Vec3 start = Vec3.scratch0;
        Vec3 end = Vec3.scratch1;
        Vec3 heroPos = Vec3.scratch2;
        Vec3 middle = Vec3.scratch3;
        start.set(startPoints[0].x << 10, startPoints[0].y << 10, startPoints[0].z << 10);
        end.set(startPoints[1].x << 10, startPoints[1].y << 10, startPoints[1].z << 10);
        heroPos.set(hero.getCenterX(), hero.getCenterY(), hero.getCenterZ());
        int range = 512000;
        boolean done = false;
        boolean outOfRange = false;
        int steps = 0;

        // bisect the start line toward the point closest to the hero
        do {
            int startDx = heroPos.x - start.x;
            int startDy = heroPos.y - start.y;
            int endDx = heroPos.x - end.x;
            int endDy = heroPos.y - end.y;
            if (Math.abs(startDx) > range || Math.abs(startDy) > range || Math.abs(endDx) > range || Math.abs(endDy) > range) {
                done = true;
                outOfRange = true;
                break;
            }

            int startDist = heroPos.distanceTo(start);
            int endDist = heroPos.distanceTo(end);
            if (Math.abs(startDist - endDist) <= 25600) {
                done = true;
            } else {
                middle.set(start.x + (end.x - start.x >> 1), start.y + (end.y - start.y >> 1), start.z + (end.z - start.z >> 1));
                if (startDist < endDist) {
                    end.set(middle);
                } else {
                    start.set(middle);
                }
            }

            ++steps;
        } while (!done && steps < 15);

        int midX = start.x + (end.x - start.x >> 1);
        int midY = start.y + (end.y - start.y >> 1);
        int heroX = hero.getCenterX();
        int heroY = hero.getCenterY();
        // In range, the offset from the hero to the midpoint is stretched 32 times so the marker
        // gets a clear direction; out of range, the midpoint itself is used.
        if (!outOfRange) {
            midX = heroX + (midX - hero.getCenterX() << 5);
            midY = heroY + (midY - hero.getCenterY() << 5);
        } else {
            midX = heroX + (midX - hero.getCenterX());
            midY = heroY + (midY - hero.getCenterY());
        }

        result[0] = midX >> 10;
        result[1] = midY >> 10;
        return result;
    }

    /**
     * Flags add up until drawHud clears them; a mask of 65535 marks the whole HUD.
     */
    private static final void setDirty(int mask) {
        dirtyFlags |= mask;
    }

    /**
     * Full redraw happens only when all of the low 16 flag bits are set, as after reset or
     * redrawAll; then the background and both soft key icons are drawn, swapped for left-handed
     * play. After that, only the table 17 slots whose mask bits are dirty are drawn, and every
     * flag is cleared at the end.
     */
    private static final void drawHud(Graphics g) {
        boolean allDirty = (dirtyFlags & 0xffff) == 65535;
        if (allDirty) {
            GraphicsClips.drawImageAt(12, 0, 0);
        }

        if (allDirty) {
            boolean isLeftHanded = GraphicsClips.isLeftHanded();
            int leftIcon = isLeftHanded ? 24 : 23;
            int rightIcon = isLeftHanded ? 23 : 24;
            int rightX = GraphicsClips.getWidth() - GraphicsClips.getSpriteWidth(23);
            int screenH = GraphicsClips.getHeight();
            int barH = GraphicsClips.getSpriteFlags(23);
            g.setColor(0);
            g.fillRect(0, screenH - barH, GraphicsClips.getWidth(), barH);
            GraphicsClips.drawSpriteAt(leftIcon, 0, screenH - barH, 0);
            GraphicsClips.drawSpriteAt(rightIcon, rightX, screenH - barH, 0);
        }

        updateHud(hero);
        int digitWidth = GraphicsClips.getSpriteWidth(22) + 0;
        int slotCount = TileImages.getSize(17);

        for (int slot = 0; slot < slotCount; ++slot) {
            int mask = TileImages.getField(17, slot, 4);
            // Slot 7 is never drawn here, even though updateHud fills hudValues[7].
            if ((dirtyFlags & mask) != 0 && slot != 7) {
                int baseX = TileImages.getField(17, slot, 0);
                int baseY = TileImages.getField(17, slot, 1);
                int x = baseX + TileImages.getField(17, slot, 2);
                int y = baseY + TileImages.getField(17, slot, 3);
                if (slot == 8) {
                    // boost gauge: empty pips first, then the filled ones
                    int pipX = x;

                    // Ten empty pip frames are drawn first, then hudValues[8] filled ones over
                    // them, each 3 pixels apart; updateSimulation keeps boosts at or below 10
                    // during the race.
                    for (int pip = 0; pip < 10; ++pip) {
                        GraphicsClips.drawSpriteAt(16, pipX, y, 1);
                        pipX += 3;
                    }

                    pipX = x;

                    for (int pip = 0; pip < hudValues[8]; ++pip) {
                        GraphicsClips.drawSpriteAt(16, pipX, y, 0);
                        pipX += 3;
                    }
                } else {
                    // Field 5 is where the slot's digits start in hudDigits; it must equal the sum
                    // of field 6 over all earlier slots, which is the offset updateHud writes at.
                    int digitIndex = TileImages.getField(17, slot, 5);
                    int numDigits = TileImages.getField(17, slot, 6);

                    for (int digit = 0; digit < numDigits; ++digit) {
                        GraphicsClips.drawSpriteAt(22, x, y, hudDigits[digitIndex++]);
                        x += digitWidth;
                    }
                }
            }
        }

        dirtyFlags = 0;
    }

    /**
     * Only arrive modes 0 and 3 move forward through the path one waypoint at a time, so only they
     * get pathLengths.
     */
    private static final boolean isPhaseAllowed() {
        return onArriveMode == 0 || onArriveMode == 3;
    }

    /**
     * Ends the start countdown: clears paused, queues event 27's neighbour event 24 and shows text
     * 136.
     */
    private static final void pauseGame() {
        paused = false;
        GameEngine.queueEvent(24);
        setMessage(-1, 136);
    }

    /**
     * Called once per frame. fadeInTimer starts at 28 from reset and counts down; at 0 the race
     * starts, and it stops at -6. A down press within five frames of the start is latched in
     * callPressed and used as a boost on the first running frame. Options 4 and 7 end the race at
     * once.
     */
    public static final void update() {
        if (hudPending && frameDrawn) {
            hudPending = false;
            GraphicsClips.setSoftKeyCodes(6, 19);
        }

        // The countdown runs while paused, which is why it comes before the paused check.
        if (fadeInTimer >= -5) {
            if (fadeInTimer == 0) {
                pauseGame();
            }

            --fadeInTimer;
        }

        if (!callPressed && fadeInTimer < 5 && fadeInTimer > -5 && GraphicsClips.consumeDown()) {
            callPressed = true;
        }

        if (paused) {
            return;
        } else if (GraphicsClips.isToggled(4) || GraphicsClips.isToggled(7)) {
            showEndScreen();
        } else {
            ++tick;
            int throttleKey = 0;
            Vehicle player = hero;
            if (!player.getFinished()) {
                int steer = 0;
                int throttle = 0;
                if (GraphicsClips.consumeKey(32)) {
                    autoMove = !autoMove;
                }

                // Left soft brakes and fire accelerates; up steers by -1 and right soft by +1.
                if (GraphicsClips.isLeftSoftPressed()) {
                    --throttle;
                    throttleKey = 1;
                }

                if (GraphicsClips.isFirePressed()) {
                    ++throttle;
                    throttleKey = 1;
                }

                if (GraphicsClips.isUpPressed()) {
                    --steer;
                }

                if (GraphicsClips.isRightSoftPressed()) {
                    ++steer;
                }

                // In manual mode with no key held, throttle moves forwardDot back toward the
                // stored step count: a positive difference gives -1, a negative one +1. In auto
                // mode without fire, or while the boost timer runs, throttle is forced to -1.
                if ((!autoMove || throttle == 1) && player.getBoostTimer() <= 0) {
                    if (throttle == 0 && player.getStepCount() != player.getForwardDot()) {
                        int difference = player.getStepCount() - player.getForwardDot();
                        throttle = difference > 0 ? -1 : 1;
                    }
                } else {
                    throttle = -1;
                }

                boolean boost = false;
                // Option 6 grants one boost when the hero has none, so the press can still fire.
                if (!callPressed && GraphicsClips.consumeDown()) {
                    boost = true;
                    if (GraphicsClips.isToggled(6) && hero.getBoosts() == 0) {
                        hero.setBoosts(1);
                    }
                }

                if (callPressed) {
                    boost = true;
                    callPressed = false;
                    hero.setBoosts(hero.getBoosts() + 1);
                }

                // Event 28 is queued only when a boost can start: no boost running, one requested
                // and at least one stored.
                if (player.getBoostTimer() == 0 && boost && player.getBoosts() > 0) {
                    GameEngine.queueEvent(28);
                }

                player.drive(steer, throttle, false, boost);
            }

            // Two simulation passes per frame, so all per-step counters and ticks move by two each
            // frame.
            for (int pass = 0; pass < 2; ++pass) {
                updateSimulation();
            }

            // While a throttle key is held in manual mode, the step count follows forwardDot; when
            // the key is released, the correction above holds that value.
            if (!autoMove && throttleKey != 0) {
                player.setStepCount(player.getForwardDot());
            }

            // showVictory sets this to 25; the end screen opens when it reaches 0, and it then
            // rests at -1.
            if (fadeOutTimer >= 0) {
                if (fadeOutTimer == 0) {
                    showEndScreen();
                }

                --fadeOutTimer;
            }

        }
    }

    /**
     * One physics and rules step for every unit. Per unit it runs AI, movement, unit contacts,
     * tile contacts and target checks. After the loop it ranks the units, scales grip by lead,
     * sorts the draw order, moves the camera and applies turn rules. unitOrder is reset to
     * identity for each unit just before the sort.
     */
    private static final void updateSimulation() {
        int unitCount = units.length;

        for (int unitIdx = 0; unitIdx < unitCount; ++unitIdx) {
            Vehicle unit = units[unitIdx];
            if (unit != hero) {
                // A finished opponent still runs AI while its target is 0; once finished with a
                // target above 1 it loses grip.
                if (!unit.getFinished() || unit.getFinished() && unit.getTargetIndex() == 0) {
                    unit.updateAi();
                }

                if (unit.getFinished() && unit.getTargetIndex() > 1) {
                    unit.setLowGrip(true);
                }
            }

            unit.step();
            unit.constrainPoints();

            for (int otherIdx = unitIdx + 1; otherIdx < unitCount; ++otherIdx) {
                Vehicle other = units[otherIdx];
                // Each pair is tested once, from the lower index. The reward runs only if the
                // previous contact of that pair was more than 20 ticks ago; since the time is
                // stored on every touching tick, steady contact never pays out twice.
                if (unit.collideWith(other, tick)) {
                    if (tick - lastAttackTick[unitIdx][otherIdx] > 20) {
                        resolvePair(unit, other);
                        if (unit.getShift() < 20) {
                            unit.setShift(unit.getShift() + 1);
                        }

                        if (unit.getBoosts() < 10) {
                            unit.setBoosts(unit.getBoosts() + 1);
                        }
                    }

                    lastAttackTick[unitIdx][otherIdx] = tick;
                }
            }

            int numTiles;
            // collectTiles reads the unit's bucket from the collision grid and returns 4 ints per
            // entry; tileIndex steps by 4 through them.
            if ((numTiles = collectTiles(unit.getCenterX(), unit.getCenterY())) > 0) {
                int tileIndex = 0;
                int[] tileData = getTileIndexes();

                for (; numTiles > 0; --numTiles) {
                    int tileX = tileData[tileIndex + 0];
                    int tileY = tileData[tileIndex + 1];
                    int tileZ = tileData[tileIndex + 2];
                    // A pull above 8192 counts as a hit and starts a boost. One stronger than 8220
                    // also adds shift (up to 20) and a boost (up to 10), with the same 20-tick
                    // cooldown per unit as unit contacts.
                    int pull = unit.pullTowardGoal(tileX, tileY, tileZ, tick) - 8192;
                    if (pull > 0) {
                        if (tick - lastHitTick[unitIdx] > 20) {
                            boostUnit(unit);
                            if (pull > 28) {
                                if (unit.getShift() < 20) {
                                    unit.setShift(unit.getShift() + 1);
                                }

                                if (unit.getBoosts() < 10) {
                                    unit.setBoosts(unit.getBoosts() + 1);
                                }
                            }
                        }

                        lastHitTick[unitIdx] = tick;
                    }

                    unit.resolveTileContact(tileX, tileY, tileZ, tick);
                    tileIndex += 4;
                }
            }

            unit.constrainPoints();
            unit.updateCenter(tick);
            unitOrder[unitIdx] = unitIdx;
            unitYs[unitIdx] = unit.getCenterY();
            int[] target = locateTarget(3, unit, unit.getTargetIndex());
            int byX = target[0];
            int byY = target[1];
            // A sentinel target means the index ran past the path: it is wrapped with the path
            // length and the unit starts waiting for the start line.
            if (byX != Integer.MIN_VALUE) {
                if (isWaiting(unitIdx)) {
                    if (canReachTarget(unit)) {
                        onUnitStall(unit);
                        unitWaiting[unitIdx] = false;
                        if (unit == hero) {
                            heroIdle = false;
                        }
                    }
                } else {
                    int deltaX = byX - (unit.getCenterX() >> 10);
                    int deltaY = byY - (unit.getCenterY() >> 10);
                    // 22500 is 150 squared, so a unit arrives within 150 pixels of its waypoint.
                    if (deltaX * deltaX + deltaY * deltaY < 22500) {
                        onUnitArrive(unit);
                        // With a start line, a hero past the last waypoint waits for the line, so
                        // drawSelection aims at it.
                        if (unit == hero && hasStartPoints && unit.getTargetIndex() >= TileImages.getSize(pathTable)) {
                            heroIdle = true;
                        }
                    }
                }
            } else {
                unit.setTargetIndex(unit.getTargetIndex() % TileImages.getSize(pathTable));
                unitWaiting[unitIdx] = true;
                if (unit == hero) {
                    heroIdle = true;
                }
            }
        }

        collideUnits();
        Vehicle player = hero;
        int heroTarget = player.getTargetIndex();
        // The hero always keeps full grip, 1024.
        player.setGripScale(1024);

        // units ahead of the hero lose grip the further ahead they are
        for (int unitIdx = 0; unitIdx < unitCount; ++unitIdx) {
            Vehicle unit = units[unitIdx];
            if (unit != hero) {
                int lead;
                if (ruleSet == 0) {
                    int waypointCount = TileImages.getSize(pathTable);
                    // In rule set 0, lead counts whole laps plus waypoints; otherwise it counts
                    // waypoints only. A unit level with or behind the hero by fewer than one step
                    // still passes through the loop once.
                    lead = unit.getProgress() * waypointCount + unit.getTargetIndex() - (hero.getProgress() * waypointCount + heroTarget);
                } else {
                    lead = unit.getTargetIndex() - heroTarget;
                }

                int scale = 1024;

                // The loop runs lead + 1 times. For example, with decayFactor 900 and lead 1, it
                // gives 1024*900>>10 = 900, then 900*900>>10 = 791; a negative lead keeps 1024.
                while (lead >= 0) {
                    scale = scale * decayFactor >> 10;
                    --lead;
                }

                unit.setGripScale(scale);
            }
        }

        GraphicsClips.sortByKey(unitYs, unitOrder);
        centerCameraOn(hero, true);
        updateUnits();
    }

    /**
     * Looks up the collision bucket holding pixel (x >> 10, y >> 10) and writes, for each entry in
     * it, x << 10, (y - 24) << 10, the constant 24 << 10 and the grip bonus. Entries of kind 1 are
     * raised by half the tile size. Returns the entry count, or 0 past the grid or for an empty
     * bucket.
     */
    private static int collectTiles(int x, int y) {
        int cellX = x >> 10;
        int cellY = y >> 10;
        short[] data = cellData;
        short[] props = cellInfo;
        int[] out = tileIndexes;
        int offset = 0;
        int bucket = (cellX >> 7) + (cellY >> 7 << tileStride);
        if (bucket >= tileBuckets.length) {
            return 0;
        } else {
            short[] cellEntries = tileBuckets[bucket];
            if (cellEntries == null) {
                return 0;
            } else {
                int count = cellEntries.length;

                for (int idx = 0; idx < count; ++idx) {
                    int dataBase = cellEntries[idx] * 3;
                    short wall = data[dataBase + 0];
                    short tileX = data[dataBase + 1];
                    short tileY = data[dataBase + 2];
                    int propBase = wall * 4;
                    short type = props[propBase + 2];
                    short tileId = props[propBase + 0];
                    short gripBonus = props[propBase + 3];
                    int depthLeft = tileY - 24;
                    if (type == 1) {
                        depthLeft -= TileImages.getSize(tileId) >> 1;
                    }

                    out[offset++] = tileX << 10;
                    out[offset++] = depthLeft << 10;
                    out[offset++] = 24576;
                    out[offset++] = gripBonus;
                }

                return count;
            }
        }
    }

    /**
     * Area is a pixel box (left, top, right, bottom) in map coordinates; its corner cells are
     * clamped into the grid. Each distinct entry whose tile rectangle overlaps the area writes
     * left, top, right, bottom and tile id into an 8-int slot. Returns the number of hits.
     */
    public static final int queryTiles(int[] area) {
        int hitCount = 0;
        short[] data = cellData;
        short[] props = cellInfo;
        int[] out = tileIndexes;
        int offset = 0;
        int startX = area[0] >> 7;
        int endX = area[2] >> 7;
        int startY = area[1] >> 7;
        int endY = area[3] >> 7;
        int maxX = cellCols - 1;
        int maxY = cellRows - 1;
        if (startX < 0) {
            startX = 0;
        }

        if (startX > maxX) {
            startX = maxX;
        }

        if (endX < 0) {
            endX = 0;
        }

        if (endX > maxX) {
            endX = maxX;
        }

        if (startY < 0) {
            startY = 0;
        }

        if (startY > maxY) {
            startY = maxY;
        }

        if (endY < 0) {
            endY = 0;
        }

        if (endY > maxY) {
            endY = maxY;
        }

        int cached = 0;

        for (int row = startY; row <= endY; ++row) {
            for (int col = startX; col <= endX; ++col) {
                int cell = col + (row << cellStride);
                short[] cellEntries = cellBuckets[cell];
                if (cellEntries != null) {
                    for (int idx = 0; idx < cellEntries.length; ++idx) {
                        short entry = cellEntries[idx];
                        boolean isNew = true;

                        // skip entries already reported from a neighbouring cell
                        for (int seen = 0; seen < cached; ++seen) {
                            if (visitedCells[seen] == entry) {
                                isNew = false;
                                break;
                            }
                        }

                        if (isNew) {
                            visitedCells[cached] = entry;
                            ++cached;
                            // The ring wraps after 32 new entries and overwrites the oldest, so in
                            // a larger query an entry can be reported again.
                            cached &= 31;
                            int dataBase = entry * 3;
                            short type = data[dataBase + 0];
                            // Halving x turns world coordinates into the map coordinates that
                            // buildCellGrid used.
                            int tileCenterX = data[dataBase + 1] >> 1;
                            short bottom = cellCenterX[entry];
                            short tileId = props[type * 4 + 0];
                            int tileW = TileImages.getTileWidth(tileId);
                            int tileH = TileImages.getSize(tileId);
                            int left = tileCenterX - (tileW >> 1);
                            int top = bottom - tileH;
                            if (TileImages.overlapsRect(area, left, top, tileW, tileH)) {
                                out[offset + 0] = left;
                                out[offset + 1] = top;
                                out[offset + 2] = left + tileW;
                                out[offset + 3] = bottom;
                                out[offset + 4] = tileId;
                                offset += 8;
                                ++hitCount;
                            }
                        }
                    }
                }
            }
        }

        return hitCount;
    }

    public static final int[] getTileIndexes() {
        return tileIndexes;
    }

    /**
     * The end screen follows about 25 frames later, when update runs fadeOutTimer down to 0; text
     * 137 is shown meanwhile.
     */
    private static final void showVictory() {
        fadeOutTimer = 25;
        setMessage(-1, 137);
    }

    /**
     * Screen 13 follows a win and screen 12 a loss, as decided by checkGoal.
     */
    private static final void showEndScreen() {
        boolean won = checkGoal();
        if (won) {
            GameEngine.showScreen(13, false);
        } else {
            GameEngine.showScreen(12, false);
        }

    }

    /**
     * Scores the hero against three thresholds of table 119 and sets the result strings. scoreSign
     * flips the comparison for values where lower is better. For example, with sign -1, bronze 90,
     * silver 75 and gold 60, a value of 70 gives -70: it meets bronze and silver but not gold, so
     * medal 2, which the next rule turns into a loss.
     */
    private static final boolean checkGoal() {
        int bronze = TileImages.getField(119, currentLevel, 6);
        int silver = TileImages.getField(119, currentLevel, 7);
        int gold = TileImages.getField(119, currentLevel, 8);
        int failStyle = TileImages.getField(20, aiType, 2);
        int valueStyle = TileImages.getField(20, aiType, 0);
        int scoreSign = TileImages.getField(20, aiType, 1);
        int labelKey = TileImages.getField(20, aiType, 3);
        int shownValue;
        int rankedValue;
        switch (aiType) {
            // aiType 2 shows skid but ranks by race position; 3 and 4 use penalty; 5 uses the
            // signed gap from findActiveUnitProgress.
            case 2:
                shownValue = hero.getSkid();
                rankedValue = hero.getBestScore();
                break;
            case 3:
            case 4:
                rankedValue = shownValue = hero.getPenalty();
                break;
            case 5:
                rankedValue = shownValue = findActiveUnitProgress();
                break;
            default:
                rankedValue = hero.getSkid();
                shownValue = hero.getSkid();
        }

        // Options 4 and 7 force a gold result; option 7 is then switched off, so it lasts for one
        // race.
        if (GraphicsClips.isToggled(4) || GraphicsClips.isToggled(7)) {
            if (GraphicsClips.isToggled(7)) {
                GraphicsClips.toggleOption(7);
            }

            rankedValue = gold;
        }

        int medal = 0;
        int score = rankedValue * scoreSign;
        if (score >= bronze * scoreSign) {
            medal = 3;
            if (score >= silver * scoreSign) {
                medal = 2;
                if (score >= gold * scoreSign) {
                    medal = 1;
                }
            }
        }

        // only the top result counts as a win
        if (medal != 1) {
            medal = 0;
        }

        String valueText = formatLabel(shownValue, valueStyle);
        TileImages.setStringPair(6, TileImages.getString(labelKey), valueText);
        retryAvailable = false;
        if (medal == 0) {
            TileImages.setString(5, formatLabel(1, failStyle));
            GameEngine.setSlotValue(5, GameEngine.getMessageText(5, 130));
            return false;
        } else {
            String medalText = TileImages.getString(TileImages.getField(18, medal, 0));
            TileImages.setString(7, medalText);
            // Records the medal tier, and submitScore decides whether the retry menu in
            // handleCommand 13 is offered.
            applyCardEffect(currentLevel, medal);
            if (retryAvailable = GameEngine.submitScore(currentLevel, shownValue, null, scoreSign)) {
                TileImages.setStringPair(18, medalText, valueText);
            }

            GameEngine.setSlotValue(5, GameEngine.getMessageText(5, 131));
            return true;
        }
    }

    /**
     * Returns the pixel distance between the units ranked 1 and 2, divided by 8, and negative when
     * the hero is not first. Both ranks must be held, so this needs two units.
     */
    private static final int findActiveUnitProgress() {
        Vehicle first = null;
        Vehicle second = null;
        int unitCount = units.length;

        for (int idx = 0; idx < unitCount; ++idx) {
            Vehicle unit = units[idx];
            if (unit.getBestScore() == 1) {
                first = unit;
            }

            if (unit.getBestScore() == 2) {
                second = unit;
            }
        }

        int gap = GraphicsClips.approxLength(first.getCenterX() - second.getCenterX(), first.getCenterY() - second.getCenterY()) >> 10;
        if (first != hero) {
            gap *= -1;
        }

        return gap >> 3;
    }

    /**
     * Tiers run from 1 (best) to 3. A tier is recorded only if it beats the level's current one or
     * none exists: tier 1 goes to list 12, 2 to list 10 and 3 to list 8. Older entries stay, and
     * getUnlockTier checks the best list first.
     */
    private static final void applyCardEffect(int slot, int tier) {
        int currentTier = getUnlockTier(slot);
        if (tier != 0 && (tier < currentTier || currentTier == 0)) {
            switch (tier) {
                case 1:
                    GameEngine.addEntry(12, slot);
                    break;
                case 2:
                    GameEngine.addEntry(10, slot);
                    return;
                case 3:
                    GameEngine.addEntry(8, slot);
                    return;
            }

        }
    }

    /**
     * Returns 1, 2 or 3 from the best list holding the slot, or 0 when the level has no medal.
     */
    private static int getUnlockTier(int slot) {
        if (GameEngine.hasEntry(12, slot)) {
            return 1;
        } else if (GameEngine.hasEntry(10, slot)) {
            return 2;
        } else {
            return GameEngine.hasEntry(8, slot) ? 3 : 0;
        }
    }

    /**
     * Fills the nine HUD values for a vehicle. Skid times 60 goes through the minute, second and
     * centisecond helpers. Rule set 0 shows total laps and the current lap; others show path
     * length and target index. Only changed values mark their slot dirty and get their digits
     * recomputed.
     */
    private static final void updateHud(Vehicle vehicle) {
        int timeUnits = vehicle.getSkid() * 60;
        hudValues[0] = GraphicsClips.getMinutes(timeUnits);
        hudValues[1] = GraphicsClips.getSeconds(timeUnits);
        hudValues[2] = GraphicsClips.getCentiseconds(timeUnits);
        hudValues[3] = vehicle.getBestScore();
        hudValues[4] = units.length;
        hudValues[8] = vehicle.getBoosts();
        if (ruleSet == 0) {
            hudValues[5] = TileImages.getField(119, currentLevel, 4);
            if (!vehicle.getFinished()) {
                hudValues[6] = vehicle.getProgress() + 1;
            } else {
                hudValues[6] = vehicle.getProgress();
            }
        } else {
            hudValues[5] = TileImages.getSize(pathTable);
            hudValues[6] = vehicle.getTargetIndex();
        }

        // Any exception here keeps the previous hudValues[7]; the value is capped at half of tile
        // 34's width plus a ninth of it.
        try {
            int length = vehicle.getLength();
            int width = TileImages.getTileWidth(34);
            int ratio = GraphicsClips.fixedDivide(length >> 5, 3072);
            int limit = (width >> 1) + width / 9;
            if (ratio > limit) {
                ratio = limit;
            }

            hudValues[7] = ratio;
        } catch (Exception ignored) {
        }

        int slotOffset = 0;

        for (int i = 0; i < 9; ++i) {
            int slotCount = TileImages.getField(17, i, 6);
            int current = hudValues[i];
            if (current != hudCache[i]) {
                hudCache[i] = current;
                setDirty(TileImages.getField(17, i, 4));
                if (i != 8) {
                    int maxValue = TileImages.getField(17, i, 7);
                    int clamped;
                    if (current < maxValue) {
                        clamped = current;
                    } else {
                        clamped = maxValue;
                    }

                    // split the value into decimal digits, most significant first
                    int digitCount = (maxValue + 1) / 10;
                    int digitValue = clamped;
                    int write = slotOffset;

                    for (int j = 0; j < slotCount; ++j) {
                        int value = digitValue / digitCount;
                        digitValue -= value * digitCount;
                        digitCount /= 10;
                        hudDigits[write++] = value;
                    }
                }
            }

            // The offset advances for every slot, changed or not, so digit positions stay fixed.
            slotOffset += slotCount;
        }

    }

    /**
     * Rebuilds display state, layers, spare vehicles and model tables; loadLevel must follow
     * before the next race.
     */
    public static final void restart() {
        initLevel();
    }

    /**
     * Sets up the objects that loadLevel and reset need. The scene is reused if present, while a
     * new tile map and overlay are made its layers 0 and 1. It then builds two spare vehicles,
     * copies every model's tables from table 31 and allocates the tile output buffer. Garbage
     * collection and a yield run between the large allocations.
     */
    private static void initLevel() {
        initDisplayState();
        System.gc();
        Thread.yield();
        tileMap = new TileMap();
        tileMap.selectMap(0);
        scene.setLayer(0, tileMap);
        overlay = new Overlay();
        scene.setLayer(1, overlay);
        // Only called for their effect; the returned offsets are not kept.
        GraphicsClips.getSpriteOffset(13);
        GraphicsClips.getSpriteOffset(12);
        GraphicsClips.getSpriteOffset(11);
        spareUnits = new Vehicle[2];

        for (int idx = 0; idx < 2; ++idx) {
            spareUnits[idx] = new Vehicle();
            spareUnits[idx].setRank(idx);
        }

        System.gc();
        Thread.yield();
        int modelCount;
        modelVerts = new int[modelCount = TileImages.getSize(31)][];
        modelNormals = new int[modelCount][];
        faceGroups = new int[modelCount][];
        modelExtra = new int[modelCount][];
        modelDepth = new int[modelCount];
        modelVertexCount = new int[modelCount];
        modelNormalCount = new int[modelCount];

        for (int model = 0; model < modelCount; ++model) {
            int vertsId = TileImages.getField(31, model, 0);
            int facesId = TileImages.getField(31, model, 2);
            int normalsId = TileImages.getField(31, model, 1);
            int extraId = TileImages.getField(31, model, 3);
            TileImages.getField(31, model, 5);
            TileImages.getField(31, model, 6);
            modelVertexCount[model] = TileImages.getSize(vertsId);
            modelVerts[model] = TileImages.getIntArray(vertsId);
            if (model == -1 || model == -1 || model == -1) {
                int[] verts = modelVerts[model];

                for (int v = 0; v < verts.length; v += 3) {
                    verts[v + 2] -= 2048;
                }
            }

            if (facesId >= 0) {
                faceGroups[model] = TileImages.getIntArray(facesId);
            }

            if (normalsId >= 0) {
                modelNormalCount[model] = TileImages.getSize(normalsId);
                modelNormals[model] = TileImages.getIntArray(normalsId);
            }

            modelDepth[model] = TileImages.getField(31, model, 4);
            if (extraId >= 0) {
                modelExtra[model] = TileImages.getIntArray(extraId);
            }

            // The stride is taken from each model in turn, so the last model's vertex table sets
            // it for all of them; every model must share one stride.
            vertexStride = TileImages.getTileWidth(vertsId);
        }

        tileIndexes = new int[4096];
    }

    /**
     * Backbuffer height excludes the bottom bar (sprite 23's flag height); the center values feed
     * the camera and messages.
     */
    private static void initBackbuffer() {
        int bufferHeight = GraphicsClips.getHeight() - GraphicsClips.getSpriteFlags(23);
        System.out.println(new StringBuffer()
                .append("backbuffer height : ")
                .append(bufferHeight)
                .toString());
        if (scene != null) {
            scene.setViewport(0, 0, GraphicsClips.getWidth(), bufferHeight);
        }

        centerX = GraphicsClips.getWidth() >> 1;
        centerY = bufferHeight >> 1;
    }

    /**
     * Loads the level that selectLevel chose into nextLevel. It preloads images, reads rule
     * fields, sets up the tile map and bounds, loads cell data and builds the two grids and the
     * start line. pathLengths is built when the mode needs it, and reset starts the race.
     */
    public static final void loadLevel(boolean withMusic) {
        if (withMusic) {
            GameEngine.playMusic(105);
        }

        for (int idx = 0; idx < 5; ++idx) {
            int imageId = TileImages.getField(118, idx, 2);
            TileImages.preloadImage(imageId);
        }

        System.gc();
        Thread.yield();
        currentLevel = nextLevel;
        levelType = TileImages.getField(119, currentLevel, 0);
        ruleSet = TileImages.getField(119, currentLevel, 1);
        decayFactor = TileImages.getField(119, currentLevel, 5);
        terrainId = TileImages.getField(116, levelType, 0);
        TileImages.getField(116, levelType, 1);
        int variant = TileImages.getField(116, levelType, 3);
        int cellDataId = TileImages.getField(116, levelType, 5);
        spawnSet = TileImages.getField(116, levelType, 4);
        waypointTable = TileImages.getField(116, levelType, 6);
        pathTable = TileImages.getField(116, levelType, 7);
        aiType = TileImages.getField(21, ruleSet, 2);
        timerMode = TileImages.getField(21, ruleSet, 7);
        timerPeriod = TileImages.getField(21, ruleSet, 8);
        turnPhase = TileImages.getField(21, ruleSet, 4);
        onArriveMode = TileImages.getField(21, ruleSet, 5);
        onBlockedMode = TileImages.getField(21, ruleSet, 6);
        int groupId = TileImages.getField(115, terrainId, 0);
        int cellInfoId = TileImages.getField(115, terrainId, 1);
        mapScale = TileImages.getField(115, terrainId, 3);
        TileImages.selectGroup(groupId);
        int tileW = TileImages.getTileWidth(groupId);
        int tileH = TileImages.getTileWidth(groupId);
        tileMap.init(groupId, tileW, tileH >> 1);
        tileMap.setVariant(variant);
        // World coordinates are twice the map width and four times the map height, which the half
        // x and quarter y projection undoes; shifting by 11 and 12 stores them in 1/1024 units.
        TileImages.setBounds(viewport, 0, 0, tileMap.getWidth() << 11, tileMap.getHeight() << 12);
        int mapHeight = tileMap.getHeight();
        int top = 0 - TileImages.getFont(12).getHeight();
        TileImages.setBounds(bounds, 0, top, tileMap.getWidth(), mapHeight - top);
        hasRoutes = waypointTable > 0 && TileImages.getField(21, ruleSet, 9) != 0;
        // The old array is released before collection so both copies are never held at once.
        cellData = null;
        System.gc();
        Thread.yield();
        cellData = TileImages.getShortArray(cellDataId);
        cellInfo = TileImages.getShortArray(cellInfoId);
        // Both grids and the start points read cellData and cellInfo, so they must be built after
        // the loads above.
        buildMask();
        buildCellGrid();
        buildStartPoints();
        viewport[0] += 20000;
        viewport[2] -= 20000;
        viewport[1] += 40000;
        viewport[3] -= 40000;
        pathLengths = null;
        if (isPhaseAllowed()) {
            int waypointCount = TileImages.getSize(pathTable);
            pathLengths = new int[waypointCount + 1];
            int total = 0;

            // cumulative distance along the path, starting from the first spawn point
            for (int idx = 0; idx < waypointCount; ++idx) {
                int prevX;
                int prevY;
                if (idx == 0) {
                    prevX = TileImages.getField(spawnSet, 0, 0);
                    prevY = TileImages.getField(spawnSet, 0, 1);
                } else {
                    prevX = TileImages.getField(pathTable, idx - 1, 0);
                    prevY = TileImages.getField(pathTable, idx - 1, 1);
                }

                // approxLength gives a near value, so lengths are close rather than exact. For
                // example, spawn (0,0) and waypoints (300,400), (300,700) give about 500 and 800,
                // and the extra last slot repeats the total.
                total += GraphicsClips.approxLength(TileImages.getField(pathTable, idx, 0) - prevX, TileImages.getField(pathTable, idx, 1) - prevY);
                pathLengths[idx] = total;
            }

            pathLengths[waypointCount] = total;
        }

        TileImages.getField(115, terrainId, 5);
        reset(false);
        if (withMusic) {
            GameEngine.refreshAll();
        }

    }

    /**
     * Waiting only matters when the level has a start line.
     */
    private static final boolean isWaiting(int index) {
        return hasStartPoints && unitWaiting[index];
    }

    /**
     * Terrains 0 to 2 use cell type 7 for one end of the start line; any other terrain returns -1,
     * so no start points are found.
     */
    private static final int getSpriteA(int terrain) {
        int spriteId = -1;
        switch (terrain) {
            case 0:
            case 1:
            case 2:
                spriteId = 7;
            default:
                return spriteId;
        }
    }

    /**
     * Same as getSpriteA but with type 6 for the other end.
     */
    private static final int getSpriteB(int terrain) {
        int spriteId = -1;
        switch (terrain) {
            case 0:
            case 1:
            case 2:
                spriteId = 6;
            default:
                return spriteId;
        }
    }

    /**
     * Copies the position of each cell entry whose type matches either end type into startPoints.
     * Only two slots exist, so the level data must hold at most two such entries.
     */
    private static final void buildStartPoints() {
        hasStartPoints = false;
        int entryCount = cellData.length / 3;
        int found = 0;

        for (int entry = 0; entry < entryCount; ++entry) {
            int base = entry * 3;
            short type = cellData[base + 0];
            if (type == getSpriteA(terrainId) || type == getSpriteB(terrainId)) {
                short posX = cellData[base + 1];
                short posY = cellData[base + 2];
                int posZ = getDefaultCost();
                startPoints[found].x = posX;
                startPoints[found].y = posY;
                startPoints[found].z = posZ;
                ++found;
                hasStartPoints = true;
            }
        }

    }

    /**
     * Projects the unit and both line ends to screen pixels as (x, (y >> 1) - z). It returns true
     * when one of four probes 5 pixels diagonally around the unit lies on the other side of the
     * line from the unit, and the probe or the unit is inside the line's padded box. In effect it
     * fires when the unit comes within about 5 pixels of the segment.
     */
    private static final boolean canReachTarget(Vehicle vehicle) {
        Vec3 position = Vec3.scratch0;
        position.x = vehicle.getCenterX() >> 10;
        position.y = (vehicle.getCenterY() >> 1) - vehicle.getCenterZ() >> 10;
        Vec3 lineStart = Vec3.scratch1;
        lineStart.x = startPoints[0].x;
        lineStart.y = (startPoints[0].y >> 1) - startPoints[0].z;
        Vec3 lineEnd = Vec3.scratch2;
        lineEnd.x = startPoints[1].x;
        lineEnd.y = (startPoints[1].y >> 1) - startPoints[1].z;
        Vec3 probe = Vec3.scratch3;
        int offsetCount = thresholdOffsets.length;

        // the line is crossed when a nearby probe lies on the other side of it
        for (int i = 0; i < offsetCount; ++i) {
            probe.x = position.x + (thresholdOffsets[i] >> 1);

            for (int j = 0; j < offsetCount; ++j) {
                probe.y = position.y + (thresholdOffsets[j] >> 1);
                if (inBoundingBox(probe, lineStart, lineEnd) || inBoundingBox(position, lineStart, lineEnd)) {
                    int probeSide = orientation(lineStart, lineEnd, probe);
                    int positionSide = orientation(lineStart, lineEnd, position);
                    if (positionSide != probeSide) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns the sign of the cross product of pq and pr. When they are collinear, it returns 1 if
     * r lies beyond q, 0 if r lies on the segment, and -1 if r lies behind p. For example, with
     * p(0,0) and q(10,0): r(20,0) gives 1, r(5,0) gives 0 and r(-5,0) gives -1.
     */
    private static final int orientation(Vec3 p, Vec3 q, Vec3 r) {
        int qx = q.x - p.x;
        int qy = q.y - p.y;
        int rx = r.x - p.x;
        int ry = r.y - p.y;
        int cross1 = qx * ry;
        int cross2 = qy * rx;
        if (cross1 > cross2) {
            return 1;
        } else if (cross1 < cross2) {
            return -1;
        } else if (qx * rx >= 0 && qy * ry >= 0) {
            if (qx * qx + qy * qy < rx * rx + ry * ry) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return -1;
        }
    }

    /**
     * An axis narrower than 25 is widened by 12 on each side, so a horizontal or vertical line
     * still has a usable band.
     */
    private static final boolean inBoundingBox(Vec3 p, Vec3 q, Vec3 r) {
        int minX = q.x <= r.x ? q.x : r.x;
        int maxX = r.x >= q.x ? r.x : q.x;
        int minY = q.y <= r.y ? q.y : r.y;
        int maxY = r.y >= q.y ? r.y : q.y;

        if (maxX - minX < 25) {
            minX -= 12;
            maxX += 12;
        }

        if (maxY - minY < 25) {
            minY -= 12;
            maxY += 12;
        }

        if (p.x >= minX && p.x <= maxX && p.y >= minY && p.y <= maxY) {
            return true;
        } else {
            return false;
        }
    }

    private static int getCurrentLevel() {
        return currentLevel;
    }

    /**
     * The message lasts 14 painted frames, with the first one skipped. It sits at centerY minus
     * half of it, rounded up; for example, centerY 100 gives y 50.
     */
    private static final void setMessage(int unused, int textId) {
        messageId = textId;
        messageTimer = 20;
        messageTimer -= 6;
        messageY = centerY - (centerY >> 1);
        skipFrame = true;
        messageBaseY = messageY;
    }

    /**
     * Starts or restarts the race on the loaded level. It arms the 28-frame countdown and clears
     * the timers. From the level's car mask it picks one or two vehicles, puts the hero on the
     * selected car and the opponent on the next car that is not selected. Spawn points, starting
     * ranks, camera, ranks and HUD cache are then set.
     */
    public static final void reset(boolean withMusic) {
        if (withMusic) {
            GameEngine.playMusic(105);
        }

        fadeInTimer = 28;
        fadeOutTimer = -1;
        paused = true;
        messageTimer = -1;
        spawnCount = 0;
        timerCounter = 0;
        pendingItem = -1;
        callPressed = false;
        heroIdle = false;
        int carMask = TileImages.getField(119, currentLevel, 2);
        // The unit count is the number of set bits in the mask, capped at two and at least one.
        int unitCount = Math.min(2, GraphicsClips.bitCount(carMask));
        if (unitCount == 0) {
            unitCount = 1;
        }

        units = new Vehicle[unitCount];
        unitYs = new int[unitCount];
        unitOrder = new int[unitCount];
        unitWaiting = new boolean[unitCount];

        for (int i = 0; i < 2; ++i) {
            lastHitTick[i] = 0;

            for (int j = 0; j < 2; ++j) {
                lastAttackTick[i][j] = 0;
            }
        }

        hero = spareUnits[0];
        hero.setTrackIndex(selectedSlot);
        units[0] = hero;
        autoMove = true;
        int nextCar = 0;

        // opponents take the next cars of the level's mask that the player did not pick
        for (int idx = 1; idx < unitCount; ++idx) {
            Vehicle opponent = spareUnits[idx];
            units[idx] = opponent;
            unitOrder[idx] = idx;

            // For example, with mask 0b10110 (cars 1, 2 and 4) and selected car 2, the opponent
            // gets car 1. nextCar moves past each used car.
            for (int car = nextCar; car < 5; ++car) {
                if (car != selectedSlot && (carMask & 1 << car) != 0) {
                    opponent.setTrackIndex(car);
                    nextCar = car + 1;
                    break;
                }
            }
        }

        for (int idx = 0; idx < unitCount; ++idx) {
            Vehicle unit = units[idx];
            int spawnX = TileImages.getField(spawnSet, idx, 0) << 10;
            int spawnY = TileImages.getField(spawnSet, idx, 1) << 10;
            unit.setFrontX(spawnX);
            unit.setFrontY(spawnY);
            unit.setSteer(0, 1024);
            unit.reset();
            // Initial ranks follow spawn order: hero 1, opponent 2.
            unit.setBestScore(idx + 1);
            unit.init();
        }

        // The camera snaps without easing so the first frame starts on the hero.
        centerCameraOn(hero, false);
        scene.invalidate();
        tick = 0;
        frameDrawn = false;
        refreshUnits();
        collideUnits();

        for (int idx = 0; idx < hudCache.length; ++idx) {
            hudCache[idx] = -1;
        }

        setDirty(65535);
        if (withMusic) {
            GameEngine.refreshAll();
        }

    }

    /**
     * Builds cellBuckets as a two-pass counting sort. The first pass counts how many entries touch
     * each 128-pixel map cell, then exact arrays are allocated and the second pass fills them.
     * Each entry's box is x/2 ± half the tile width and runs up from y/4 by the tile height.
     * Entries with a negative tile id are left out.
     */
    private static final void buildCellGrid() {
        int mapW = tileMap.getWidth() << 1;
        int mapH = tileMap.getHeight() << 2;
        cellCols = mapW >> 8;
        cellRows = mapH >> 9;
        cellStride = GraphicsClips.log2Ceil(cellCols);
        int cellCount;
        short[] counts = new short[cellCount = cellCols * cellRows];
        int entryCount;
        cellCenterX = new short[entryCount = cellData.length / 3];

        // first pass counts the entries of each cell
        for (int entry = 0; entry < entryCount; ++entry) {
            int base = entry * 3;
            short type = cellData[base + 0];
            short tileId;
            if ((tileId = cellInfo[type * 4 + 0]) >= 0) {
                short posX = cellData[base + 1];
                short posY = cellData[base + 2];
                int tileW = TileImages.getTileWidth(tileId);
                int tileH = TileImages.getSize(tileId);
                int cost = getDefaultCost();
                int halfX = posX >> 1;
                int bottom = (posY >> 1 >> 1) - (cost >> 1);
                int left = halfX - (tileW >> 1);
                int right = left + tileW;
                // Only the corner cells of a box are counted, so a tile wider or taller than one
                // cell could miss a middle cell.
                int found = collectCells(tileIndexBuf, left, bottom - tileH, right, bottom, cellCols - 1, cellRows - 1, 7, cellStride);

                for (int i = 0; i < found; ++i) {
                    counts[tileIndexBuf[i]]++;
                }
            }
        }

        cellBuckets = new short[cellCount][];

        for (int cell = 0; cell < cellCount; ++cell) {
            short count = counts[cell];
            // Counts are zeroed so the second pass can reuse them as fill positions.
            counts[cell] = 0;
            if (count > 0) {
                cellBuckets[cell] = new short[count];
            }
        }

        // second pass fills the buckets
        for (int entry = 0; entry < entryCount; ++entry) {
            int base = entry * 3;
            short type = cellData[base + 0];
            short tileId;
            if ((tileId = cellInfo[type * 4 + 0]) >= 0) {
                short posX = cellData[base + 1];
                short posY = cellData[base + 2];
                int tileW = TileImages.getTileWidth(tileId);
                int tileH = TileImages.getSize(tileId);
                int cost = getDefaultCost();
                int halfX = posX >> 1;
                int bottom = (posY >> 1 >> 1) - (cost >> 1);
                int left = halfX - (tileW >> 1);
                int right = left + tileW;
                int top = bottom - tileH;
                cellCenterX[entry] = (short) bottom;
                int found = collectCells(tileIndexBuf, left, top, right, bottom, cellCols - 1, cellRows - 1, 7, cellStride);

                for (int i = 0; i < found; ++i) {
                    int cell = tileIndexBuf[i];
                    cellBuckets[cell][counts[cell]++] = (short) entry;
                }
            }
        }

    }

    // Writes the indexes of the grid cells at the corners of a box and returns their count.
    private static final int collectCells(int[] out, int x0, int y0, int x1, int y1, int maxGX, int maxGY, int shift, int stride) {
        // Corners are mapped to cells and clamped to the grid. The result holds 1, 2 or 4 distinct
        // indexes: one when the box stays in one cell, two when it spans only one axis, and four
        // otherwise.
        int startCol = x0 >> shift;
        int endCol = x1 >> shift;
        int startRow = y0 >> shift;
        int endRow = y1 >> shift;
        if (startCol < 0) {
            startCol = 0;
        }

        if (startCol > maxGX) {
            startCol = maxGX;
        }

        if (endCol < 0) {
            endCol = 0;
        }

        if (endCol > maxGX) {
            endCol = maxGX;
        }

        if (startRow < 0) {
            startRow = 0;
        }

        if (startRow > maxGY) {
            startRow = maxGY;
        }

        if (endRow < 0) {
            endRow = 0;
        }

        if (endRow > maxGY) {
            endRow = maxGY;
        }

        int count = 0;
        ++count;
        out[0] = startCol + (startRow << stride);
        if (startCol == endCol) {
            if (startRow != endRow) {
                ++count;
                out[1] = startCol + (endRow << stride);
            }
        } else {
            ++count;
            out[1] = endCol + (startRow << stride);
            if (startRow != endRow) {
                ++count;
                out[2] = startCol + (endRow << stride);
                ++count;
                out[3] = endCol + (endRow << stride);
            }
        }

        return count;
    }

    /**
     * Builds tileBuckets with the same two-pass scheme, for solid entries only (tile id of at
     * least 0 and solid flag set). Each entry is placed 24 pixels above its y in world pixels,
     * with a square of radius 32 around it. Counts are bytes, so one bucket must hold at most 127
     * entries.
     */
    private static final void buildMask() {
        int mapW = tileMap.getWidth() << 1;
        int mapH = tileMap.getHeight() << 2;
        int cols = mapW >> 7;
        int rows = mapH >> 7;
        tileStride = GraphicsClips.log2Ceil(cols);
        int bucketCount;
        byte[] counts = new byte[bucketCount = cols * rows];
        int entryCount = cellData.length / 3;

        // first pass counts the solid entries of each cell
        for (int entry = 0; entry < entryCount; ++entry) {
            int base = entry * 3;
            short type = cellData[base + 0];
            if (cellInfo[type * 4 + 0] >= 0 && cellInfo[type * 4 + 1] != 0) {
                short posX = cellData[base + 1];
                int posY = cellData[base + 2];
                posY -= 24;
                int found = collectCellsLow(tileIndexBuf, posX, posY, cols - 1, rows - 1, 7, 32, tileStride);

                for (int i = 0; i < found; ++i) {
                    counts[tileIndexBuf[i]]++;
                }
            }
        }

        tileBuckets = new short[bucketCount][];

        for (int cell = 0; cell < bucketCount; ++cell) {
            byte count = counts[cell];
            counts[cell] = 0;
            if (count > 0) {
                tileBuckets[cell] = new short[count];
            }
        }

        // second pass fills the buckets
        for (int entry = 0; entry < entryCount; ++entry) {
            int base = entry * 3;
            short type = cellData[base + 0];
            if (cellInfo[type * 4 + 0] >= 0 && cellInfo[type * 4 + 1] != 0) {
                short posX = cellData[base + 1];
                int posY = cellData[base + 2];
                posY -= 24;
                int found = collectCellsLow(tileIndexBuf, posX, posY, cols - 1, rows - 1, 7, 32, tileStride);

                for (int i = 0; i < found; ++i) {
                    int cell = tileIndexBuf[i];
                    tileBuckets[cell][counts[cell]++] = (short) entry;
                }
            }
        }

    }

    // Writes the indexes of the grid cells at the corners of a square around a point and returns their count.
    private static final int collectCellsLow(int[] out, int x0, int y0, int maxGX, int maxGY, int shift, int radius, int stride) {
        // The square reaches radius on every side of the point; with radius 32 and 128-pixel
        // cells, it touches at most four cells.
        int startCol = x0 - radius >> shift;
        int endCol = x0 + radius >> shift;
        int startRow = y0 - radius >> shift;
        int endRow = y0 + radius >> shift;
        if (startCol < 0) {
            startCol = 0;
        }

        if (startCol > maxGX) {
            startCol = maxGX;
        }

        if (endCol < 0) {
            endCol = 0;
        }

        if (endCol > maxGX) {
            endCol = maxGX;
        }

        if (startRow < 0) {
            startRow = 0;
        }

        if (startRow > maxGY) {
            startRow = maxGY;
        }

        if (endRow < 0) {
            endRow = 0;
        }

        if (endRow > maxGY) {
            endRow = maxGY;
        }

        int count = 0;
        ++count;
        out[0] = startCol + (startRow << stride);
        if (startCol == endCol) {
            if (startRow != endRow) {
                ++count;
                out[1] = startCol + (endRow << stride);
            }
        } else {
            ++count;
            out[1] = endCol + (startRow << stride);
            if (startRow != endRow) {
                ++count;
                out[2] = startCol + (endRow << stride);
                ++count;
                out[3] = endCol + (endRow << stride);
            }
        }

        return count;
    }

    /**
     * Forces a full HUD redraw on the next paint.
     */
    public static final void redrawAll(boolean unused) {
        setDirty(65535);
    }

    /**
     * Sets counters 14 and 17 to 7 and 1, and starts car selection from slot 0.
     */
    public static final void enterLevel() {
        GameEngine.setCounter(14, 7);
        GameEngine.setCounter(17, 1);
        selectedSlot = 0;
    }

    /**
     * Menu dispatcher. Commands 10 and 11 fall through to the end, where menu 6 opens if item 12
     * is present, or else car selection starts at slot 0. Command 11 first restores nextLevel to
     * the current level. Commands 15 and 47 select a level, and 49 shows the result of checkGoal.
     */
    public static final void handleCommand(int command, int argument) {
        switch (command) {
            case 10:
                break;
            case 11:
                if (nextLevel != currentLevel) {
                    selectLevel(currentLevel);
                }
                break;
            case 12:
                selectedSlot = argument;
                GameEngine.setScreen(9);
                return;
            // Runs the post-race steps one per call, each returning early. It grants the two
            // rewards of table 119 fields 9 and 10 if they are new, then offers the retry menu if
            // a score was recorded. Next it shows the completion menu once when every level holds
            // a medal, and finally the level menu if this level has one.
            case 13: {
                int rewardId = TileImages.getField(119, currentLevel, 9);
                if (tryUnlock(rewardId)) {
                    return;
                }

                rewardId = TileImages.getField(119, currentLevel, 10);
                if (tryUnlock(rewardId)) {
                    return;
                }

                if (retryAvailable) {
                    retryAvailable = false;
                    GameEngine.showMenu(6, 15);
                    GameEngine.refreshMenus();
                    return;
                }

                if (GameEngine.getCounter(18) == 0) {
                    int levelCount = TileImages.getSize(119);
                    int completed = 0;

                    for (int level = 0; level < levelCount; ++level) {
                        int tier;
                        if ((tier = getUnlockTier(level)) > 0 && tier < 4) {
                            ++completed;
                        }
                    }

                    if (completed == levelCount) {
                        GameEngine.setCounter(18, 1);
                        TileImages.setHudText(159, TileImages.getString(146));
                        GameEngine.showMenu(6, 14);
                        return;
                    }
                }

                GameEngine.clearPending();
                if (getUnlockTier(currentLevel) != 0) {
                    GameEngine.showMenu(7, 5);
                    return;
                }
                return;
            }
            case 15:
                handleCommand(47, currentLevel + 1);
                return;
            case 46:
                unlockLevels(argument);
                GameEngine.showMenu(6, argument);
                return;
            case 47:
                selectLevel(argument);
                GameEngine.setValue(12, GameEngine.getSelectedItem());
                GameEngine.showMenu(6, 8);
                return;
            case 49:
                if (checkGoal()) {
                    GameEngine.showMenu(7, 13);
                    return;
                }

                GameEngine.showMenu(7, 12);
                return;
            // Finds the menu that lists this level, selects its slot and fills the menu's labels
            // before showing it.
            case 52: {
                int rating = getStarRating(getCurrentLevel());
                int slotCount = GameEngine.getSlotCount(rating);

                for (int slot = 0; slot < slotCount; ++slot) {
                    if (GameEngine.getEntry(rating, slot) == getCurrentLevel()) {
                        GameEngine.setSlotValue(rating, slot);
                        break;
                    }
                }

                unlockLevels(rating);
                GameEngine.showMenu(7, rating);
                return;
            }
            default:
                return;
        }

        if (GameEngine.hasItem(12, -1)) {
            GameEngine.showMenu(6, 6);
        } else {
            selectedSlot = 0;
            GameEngine.setScreen(9);
        }
    }

    /**
     * For menu 6, enabled entries get their label from table 118 and disabled ones text 115, and
     * the slot of the selected car is marked. Menu 5 item 8 puts the selection back on the current
     * level when another was browsed.
     */
    public static final void onMenuAction(int menuId, int itemId) {
        if (menuId == 6) {
            int selected = selectedSlot;
            int slotCount = GameEngine.getSlotCount(menuId);

            for (int slot = 0; slot < slotCount; ++slot) {
                int entry;
                if ((entry = GameEngine.getEntry(menuId, slot)) != -1) {
                    if (GameEngine.isSlotEnabled(menuId, slot)) {
                        GameEngine.setEntryValue(menuId, slot, TileImages.getField(118, entry, 0));
                        if (entry == selected) {
                            GameEngine.setSlotValue(menuId, slot);
                        }
                    } else {
                        GameEngine.setEntryValue(menuId, slot, 115);
                    }
                }
            }
        }

        if (menuId == 6 || menuId == 14 && pendingItem >= 0) {
            GameEngine.showPanel(30);
        }

        if (menuId == 5 && itemId == 8 && nextLevel != currentLevel) {
            selectLevel(currentLevel);
            GameEngine.closeMenu(menuId);
        }

    }

    /**
     * The last slot of the menu is skipped; each valid key gets the rule-set name of the level in
     * that slot.
     */
    private static final void unlockLevels(int menuId) {
        int slotCount = GameEngine.getSlotCount(menuId) - 1;

        for (int slot = 0; slot < slotCount; ++slot) {
            int key;
            if (TileImages.isValidId(key = GameEngine.getKey(menuId, slot))) {
                applyItem(key, GameEngine.getEntry(menuId, slot));
            }
        }

    }

    /**
     * Returns the first of menus 2, 3 and 4 that lists the level, or 1 when none does.
     */
    private static final int getStarRating(int levelId) {
        if (containsValue(levelId, 2)) {
            return 2;
        } else if (containsValue(levelId, 3)) {
            return 3;
        } else {
            return containsValue(levelId, 4) ? 4 : 1;
        }
    }

    /**
     * Like unlockLevels, it leaves out the menu's last slot.
     */
    private static final boolean containsValue(int value, int menuId) {
        int slotCount = GameEngine.getSlotCount(menuId);

        for (int slot = 0; slot < slotCount - 1; ++slot) {
            if (GameEngine.getEntry(menuId, slot) == value) {
                return true;
            }
        }

        return false;
    }

    /**
     * Id 0 means no reward. List 16 records granted rewards, so each one is given only once and
     * the reward menu appears only then.
     */
    private static final boolean tryUnlock(int itemId) {
        if (itemId != 0 && !GameEngine.hasEntry(16, itemId)) {
            GameEngine.addEntry(16, itemId);
            grantReward(itemId);
            GameEngine.showMenu(6, 14);
            return true;
        } else {
            return false;
        }
    }

    private static final void applyItem(int slot, int itemId) {
        int unitId = TileImages.getField(119, itemId, 1);
        int textKey = TileImages.getField(21, unitId, 0);
        TileImages.setString(slot, TileImages.getString(textKey));
    }

    /**
     * Kind 1 adds to list 14, which isEnabled type 7 reads, and kind 2 adds to list 17 and sets
     * pendingItem for the reward panel. The reward's name goes into the kind's text slot when that
     * slot is valid.
     */
    private static final void grantReward(int rewardId) {
        int kind = TileImages.getField(120, rewardId, 1);
        int nameKey = TileImages.getField(120, rewardId, 0);
        int textSlot = TileImages.getField(19, kind, 0);
        switch (kind) {
            case 1:
                GameEngine.addEntry(14, TileImages.getField(120, rewardId, 2));
                break;
            case 2:
                pendingItem = TileImages.getField(120, rewardId, 2);
                GameEngine.addEntry(17, pendingItem);
                break;
            default:
                break;
        }

        if (TileImages.isValidId(textSlot)) {
            TileImages.setString(textSlot, TileImages.getString(nameKey));
        }

        TileImages.setHudText(159, TileImages.getString(textSlot));
    }

    /**
     * Sets nextLevel, which loadLevel later copies, and fills the summary strings for the level.
     * The description falls back to the tier reward's text when the first is -1. The best result
     * is shown only if the level already holds a medal; otherwise placeholder texts 82 and 172 are
     * used.
     */
    private static final void selectLevel(int levelId) {
        nextLevel = levelId;
        int ruleId = TileImages.getField(119, levelId, 1);
        TileImages.getField(119, levelId, 6);
        TileImages.getField(119, levelId, 7);
        int summaryKey = TileImages.getField(119, levelId, 8);
        int descriptionId = TileImages.getField(119, levelId, 9);
        int tierKey = TileImages.getField(119, levelId, 10);
        int aiId = TileImages.getField(21, ruleId, 2);
        int scoreStyle = TileImages.getField(20, aiId, 0);
        TileImages.setString(4, formatLabel(summaryKey, TileImages.getField(20, aiId, 2)));
        int textId;
        if ((textId = TileImages.getField(19, TileImages.getField(120, descriptionId, 1), 1)) == -1) {
            textId = TileImages.getField(19, TileImages.getField(120, tierKey, 1), 1);
        }

        TileImages.setHudText(158, textId != -1 ? TileImages.getString(textId) : "");
        if (isEnabled(9, levelId)) {
            int best = GameEngine.getLevelStars(levelId, 0);
            TileImages.setStringPair(18, TileImages.getString(TileImages.getField(18, getUnlockTier(levelId), 0)), formatLabel(best, scoreStyle));
            return;
        }

        TileImages.setStringPair(18, TileImages.getString(82), TileImages.getString(172));
    }

    /**
     * Style 0 formats a time from value times 60, with text 172 for negative values; style 1 is
     * plain digits; style 2 names tiers 1 to 3. Any other value or style returns null.
     */
    private static String formatLabel(int value, int style) {
        String text = null;
        switch (style) {
            case 0:
                if (value < 0) {
                    text = TileImages.getString(172);
                    break;
                }

                text = TileImages.formatTime(value * 60);
                break;
            case 1:
                text = String.valueOf(value);
                break;
            case 2:
                switch (value) {
                    case 1:
                        return TileImages.getString(81);
                    case 2:
                        return TileImages.getString(80);
                    case 3:
                        return TileImages.getString(79);
                    default:
                        return text;
                }
            default:
                break;
        }

        return text;
    }

    /**
     * Type 6 is true if any entry of the menu passes type 7. Type 7 needs an index below 16 and
     * option 1 or the entry in list 14. Type 12 needs option 2 or more than one bit set in counter
     * 17. Unknown types are enabled.
     */
    public static final boolean isEnabled(int type, int value) {
        switch (type) {
            case 6:
                int slotId = value;
                int count = GameEngine.getSlotCount(value);

                for (int idx = 0; idx < count; ++idx) {
                    if (isEnabled(7, GameEngine.getEntry(slotId, idx))) {
                        return true;
                    }
                }

                return false;
            case 7:
                return value < 16 && (GraphicsClips.isToggled(1) || GameEngine.hasEntry(14, value));
            case 8:
                return isEnabled(7, currentLevel + 1);
            case 9:
                return getUnlockTier(nextLevel) != 0;
            case 11:
                return GraphicsClips.isToggled(2) || GameEngine.hasEntry(17, value);
            case 12:
                int unlocked = GameEngine.getCounter(17);
                return GraphicsClips.isToggled(2) || GraphicsClips.bitCount(unlocked) > 1;
            case 13:
                return isRunning();
            default:
                return true;
        }
    }

    /**
     * Always returns false, so the caller's own handling still runs after the selection is
     * cleared.
     */
    public static final boolean handleButton(int screenId, int buttonId, int state) {
        switch (screenId) {
            case 6:
                if (buttonId >= 0 && buttonId < 5 && GameEngine.getSlotState(screenId, buttonId) != 3) {
                    GameEngine.clearSelection();
                }
                break;
            case 14:
                if (pendingItem >= 0) {
                    GameEngine.clearSelection();
                }
        }

        return false;
    }

    public static final boolean canShow(int id) {
        return true;
    }

    public static final boolean isLocked() {
        return false;
    }

    /**
     * The scene is created once and kept; only its viewport and the center values are recomputed
     * each time.
     */
    private static void initDisplayState() {
        if (scene == null) {
            scene = createScene();
        }

        initBackbuffer();
    }

    private static final TileScroller createScene() {
        return new TileScroller();
    }
}
