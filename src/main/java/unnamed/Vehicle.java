/*
 * Simulates one vehicle as two points moved by Verlet steps in 10-bit fixed point (1024 is one
 * unit), with a waypoint-following driver and a sprite drawer on top. update, or a direct call to
 * drive, sets the steered wheel direction and drive input, and step consumes them to move the
 * points. constrainPoints restores the link length and pulls points back inside Race.trackBounds,
 * and updateCenter derives center, speed, heading and boxes from the positions. collideWith,
 * pushNearby and pullTowardGoal move points or the goal between those calls. init reads the stats
 * row from setTrackIndex, the state from reset or setState and the start position from setFrontX
 * and setFrontY, and rateSum and rateCount are shared by all instances.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A vehicle simulated as two linked points in 10-bit fixed point.
public final class Vehicle {

    /**
     * Cap for the speed ratio in drive; the ratio becomes a percentage of this value, so a ratio
     * of 256 removes all steering.
     */
    private static int ratioLimit = 256;
    /**
     * Steering angle built up by drive, clamped by speed; it offsets the index into the tables
     * read as cosVal and sinVal that turn the wheel direction.
     */
    private int throttle;
    private int trackIndex;
    public int rank;
    /**
     * Two points of ten ints each: 0-1 current position, 2-3 previous position, 4-5 force for this
     * step, 6-7 forward axis and 8-9 that axis turned a quarter turn, axes as 1024-length vectors.
     */
    private int[][] points;
    /**
     * One 19-int row of table 118; for example 4 or 12 is acceleration, 8/9 or 13/14 grip, 10
     * picks the driven point and 7 is the collision weight returned by getTopSpeed.
     */
    private int[] stats;
    /**
     * Triples of point index, point index and rest value; the rest value is the squared distance
     * shifted right by 10, the same measure constrainPoints uses for the current length.
     */
    private int[] links;
    /**
     * Start position in 10-bit fixed point; init moves the points here and updateSteer aims from
     * it.
     */
    private int frontX;
    private int frontY;
    /**
     * Mean of the current positions; rearX and rearY are the mean of the previous positions, so
     * the difference is the last step's motion.
     */
    private int centerX;
    private int centerY;
    private int rearX;
    private int rearY;
    /**
     * Copy taken when updateGoal places the goal; update follows its state logic only while goal
     * still equals this copy.
     */
    private int lastGoalX;
    private int lastGoalY;
    private int goalX;
    private int goalY;
    private int lookAhead;
    /**
     * Distance the center moved in the last step, used as the speed.
     */
    private int length;
    private int avgRate;
    private int prevAvgRate;
    private int skid;
    private boolean finished;
    /**
     * Static, so every vehicle's lengths feed one shared average: eight samples are collected and
     * the next call stores their average in avgRate and starts over.
     */
    public static int rateSum = 0;
    public static int rateCount = 0;
    private int boosts;
    /**
     * Boost time left; it starts at 400, step subtracts 16 per call and also adds the remaining
     * value to the acceleration.
     */
    private int boostTimer;
    private int gripScale;
    /**
     * Boosts requested while one is running; step starts the next one when boostTimer reaches 0.
     */
    private int extraBoosts;
    private int shift;
    private int driveDir;
    private boolean lowGrip;
    private int cachedSteer;
    private int forwardDot;
    private int stepCount;
    private int steerX;
    private int steerY;
    private int frameId;
    private int dirX;
    private int dirY;
    private int wheelDirX;
    private int wheelDirY;
    /**
     * Highest goal index accepted by updateGoal; its low 4 bits also decide when update recomputes
     * cachedSteer.
     */
    private int maxProgress;
    private int[] screenBox = new int[4];
    private int[] lastBox = new int[4];
    private int[] bounds = new int[4];
    private int[] miniBox = new int[4];
    private int bestScore;
    private int state;
    private int waypointIndex;
    /**
     * One-element out parameter that receives aimAt's cross product.
     */
    private final int[] angleBuf = new int[1];
    private int targetIndex;
    private int progress;
    private int penalty;
    private int stuckTime;
    private int nearCount;
    private boolean drifting;
    private int crashCount;
    private int lapTimer;
    private boolean alternate;

    /**
     * Reads the sprite id from column 2 of this row of table 118; loadStats later reads the same
     * row, so this must run before init.
     */
    public final void setTrackIndex(int index) {
        trackIndex = index;
        frameId = TileImages.getValue(118, index, 2);
        TileImages.getImage(frameId);
    }

    public final void setSteer(int x, int y) {
        steerX = x;
        steerY = y;
    }

    private void loadStats() {
        int[] allStats = TileImages.getTable(118);
        stats = new int[19];
        // Rows are 19 ints wide, so row trackIndex starts at trackIndex * 19.
        System.arraycopy(allStats, trackIndex * 19, stats, 0, 19);
        int i = Race.conditionIndex;
        // stats[11] is a bit mask over conditions; a set bit for Race.conditionIndex makes step
        // use stats 12, 13 and 14 instead of 4, 8 and 9.
        alternate = (stats[11] & (1 << i)) != 0;
    }

    /**
     * Sets state 1 and clears the race counters; it does not place the vehicle, so init is still
     * needed.
     */
    public final void reset() {
        state = 1;
        cachedSteer = 0;
        waypointIndex = 0;
        targetIndex = 0;
        progress = 0;
        stuckTime = 0;
        nearCount = 0;
        boosts = 0;
        skid = 0;
        penalty = 0;
        drifting = false;
        crashCount = 0;
        lapTimer = 0;
        stepCount = 0;
        forwardDot = 0;
        finished = false;
    }

    /**
     * Builds the body at rest at the start position. Both slots of each point get the same value,
     * so the first Verlet velocity is zero.
     */
    public final void init() {
        boostTimer = 0;
        extraBoosts = 0;
        loadStats();
        updateSteer();
        dirX = steerX;
        dirY = steerY;
        points = new int[2][10];
        for (int i = 0; i < 2; i++) {
            int x = TileImages.getValue(32, i, 0);
            int y = TileImages.getValue(32, i, 1);
            // Table 32 gives small offsets; multiplying by 1330 scales them before they are
            // rotated by dir.
            int ctrlPx = 1330;
            x *= ctrlPx;
            y *= ctrlPx;
            points[i][0] = points[i][2] = (x * dirX - y * dirY) >> 10;
            points[i][1] = points[i][3] = (x * dirY + y * dirX) >> 10;
        }
        // Links are built once per object, so a later init keeps the first rest value even though
        // the points are rebuilt.
        if (links == null) {
            links = new int[3];
            // Only row 0 of table 33 is read, so the body has one link.
            for (int i = 0; i < 1; i++) {
                int p1 = TileImages.getValue(33, i, 0);
                int p2 = TileImages.getValue(33, i, 1);
                long dx = points[p2][0] - points[p1][0];
                long dy = points[p2][1] - points[p1][1];
                int restLen = (int) ((dx * dx + dy * dy) >> 10);
                links[0] = p1;
                links[1] = p2;
                links[2] = restLen;
            }
        }
        // The points were built around the origin, so this moves them to the start position.
        shiftPoints(frontX, frontY);
        shiftPoints(0, 0);
        // Index 0 resets maxProgress, so a fresh goal is placed ahead of the start.
        updateCenter(0);
        updateGoal(0);
    }

    private void updateSteer() {
        // States 1, 2 and 3 ask Race for waypoint kinds 3, 5 and 0; any other state, or the
        // Integer.MIN_VALUE marker, falls back to (0, -1024), a unit vector toward negative y.
        int[] wp = null;
        switch (state) {
            case 1:
                wp = Race.getWaypoint(3, this, targetIndex);
                break;
            case 2:
                wp = Race.getWaypoint(5, this, -1);
                break;
            case 3:
                wp = Race.getWaypoint(0, this, -1);
                break;
        }
        if (wp != null && wp[0] != Integer.MIN_VALUE) {
            // Shifting by 5 before the distance keeps precision, and the later shift by 10 makes
            // the quotient a 1024-length vector: if distance gives 160 for an offset of (3, 4)
            // scaled to (96, 128), steer becomes (819, -614).
            int dx = (frontX >> 10) - wp[0];
            int dy = (frontY >> 10) - wp[1];
            dx <<= 5;
            dy <<= 5;
            int dist = GraphicsClips.distance(dx, dy);
            dx <<= 10;
            dy <<= 10;
            // perpendicular of the normalized offset
            steerX = dy / dist;
            steerY = -(dx / dist);
            return;
        }
        steerX = 0;
        steerY = -1024;
    }

    public final void draw(Graphics g, int drawY) {
        TileImages.clearBox(screenBox);
        TileImages.clearBox(lastBox);
        // dir components reach at most ±1024, so >>8 gives -4..4 and the clamp keeps -3..3.
        int fracX = dirX >> 8;
        int fracY = dirY >> 8;
        int sx = GraphicsClips.clamp(fracX, -3, 3);
        int sy = GraphicsClips.clamp(fracY, -3, 3);
        // X is drawn at half scale and y at quarter scale plus half of drawY.
        int fn = centerX >> 11;
        int fy = centerY >> 12;
        // frame row in the 16-frame rotation strip
        char heading;
        // Worked cases: dir (0, -1024) picks frame 4, (1024, 0) frame 0, (-1024, 0) frame 8 and
        // (0, 1024) frame 12; negative y uses 1..7 and positive y uses 9..15.
        if (sy < 0) {
            heading = (char) (4 - sx);
        } else if (sy > 0) {
            heading = (char) (12 + sx);
        } else if (sx < 0) {
            heading = 8;
        } else {
            heading = 0;
        }
        int img = frameId;
        int w = TileImages.getWidth(img);
        // The strip stacks 16 frames vertically, so one frame is a sixteenth of the image height.
        int h = TileImages.getHeight(img) >> 4;
        int hw = w >> 1;
        int hh = h >> 1;
        int sx1 = fn - hw;
        int sy1 = fy + drawY / 2 - hh;
        GraphicsClips.saveClip(g);
        // The clip limits drawing to one cell, and shifting the image up by heading frames lands
        // the chosen frame in it; anchor 20 is Graphics.TOP | Graphics.LEFT.
        boolean visible = GraphicsClips.clipRect(g, sx1, sy1, w, h);
        if (visible) {
            Image frame = TileImages.getImage(img);
            g.drawImage(frame, sx1, sy1 - heading * h, 20);
        }
        GraphicsClips.restoreClip(g);
        // screenBox is filled even when the cell is clipped out.
        screenBox[0] = sx1;
        screenBox[1] = sy1;
        screenBox[2] = fn + hw;
        screenBox[3] = fy + drawY / 2 + hh;
    }

    /**
     * Moves the current and previous positions by the same amount, so velocities are kept.
     */
    private void shiftPoints(int dx, int dy) {
        int count = points.length;
        for (int i = 0; i < count; i++) {
            points[i][0] += dx;
            points[i][1] += dy;
            points[i][2] += dx;
            points[i][3] += dy;
        }
    }

    /**
     * Chooses steering and drive input for a computer-driven vehicle and passes them to drive.
     * Since step negates driveDir times acceleration along the heading, an accel of -1 pushes
     * forward and +1 pushes backward.
     */
    public final void update() {
        int accel = 0;
        int steer = 0;
        int x = centerX >> 10;
        int y = centerY >> 10;
        // If something has moved the goal since updateGoal, the else branch steers straight at it
        // instead.
        if (lastGoalX == goalX && lastGoalY == goalY) {
            int[] wp;
            int dx;
            int dy;
            int dist;
            if (state == 1) {
                if (Race.pathMode) {
                    wp = Race.getWaypoint(2, this, waypointIndex);
                } else {
                    wp = Race.getWaypoint(3, this, targetIndex);
                }
                dx = wp[0];
                dy = wp[1];
                if (dx != Integer.MIN_VALUE) {
                    dx -= x;
                    dy -= y;
                    // 4900 is 70 squared, so a waypoint within 70 units counts as reached and the
                    // index advances without steering this call.
                    if ((dist = dx * dx + dy * dy) < 4900) {
                        waypointIndex++;
                        nearCount++;
                    } else {
                        steer = aimAt(angleBuf, dx, dy);
                        // The speed times the sine from aimAt is the sideways speed; when that
                        // exceeds 6000 while moving forward, the driver pushes backward to slow
                        // down.
                        dx = length * angleBuf[0] >> 0xa;
                        if (Math.abs(dx) > 6000 && forwardDot > 0) {
                            accel = 1;
                        } else {
                            accel = -1;
                        }
                    }
                } else if (Race.pathMode) {
                    // With no waypoint in path mode, the index wraps by the path length, which is
                    // the height of the path image.
                    waypointIndex %= TileImages.getHeight(Race.pathId);
                }
            }
            if (state == 2) {
                wp = Race.getWaypoint(5, this, -1);
                dx = wp[0];
                dy = wp[1];
                if (dx != Integer.MIN_VALUE) {
                    dx -= x;
                    dy -= y;
                    steer = aimAt(angleBuf, dx, dy);
                    // Within 32 units (1024 is 32 squared) the vehicle coasts; farther away it
                    // drives forward.
                    if ((dx * dx + dy * dy) > 1024) {
                        accel = -1;
                    }
                }
            }
            if (state == 3) {
                wp = Race.getWaypoint(0, this, -1);
                dx = wp[0];
                dy = wp[1];
                if (dx != Integer.MIN_VALUE) {
                    // The offset is reversed, from the waypoint to this vehicle, so aimAt steers
                    // away from that point.
                    dx = x - dx;
                    dy = y - dy;
                    if ((dist = GraphicsClips.fastDistance(dx, dy)) < 65536) {
                        int wrap;
                        // Near an edge one axis is shifted by 65536: bit 1 lifts a negative dx,
                        // bit 4 lowers a positive dx, and bits 2 and 8 do the same for dy.
                        if ((wrap = edgeMask()) != 0) {
                            if ((wrap & 1) != 0) {
                                if (dx < 0) {
                                    dx += 65536;
                                }
                            } else if ((wrap & 4) != 0 && dx > 0) {
                                dx -= 65536;
                            }
                            if ((wrap & 2) != 0) {
                                if (dy < 0) {
                                    dy += 65536;
                                }
                            } else if ((wrap & 8) != 0 && dy > 0) {
                                dy -= 65536;
                            }
                        }
                        steer = aimAt(angleBuf, dx, dy);
                    } else {
                        // When far away, the direction from the waypoint to the track center is
                        // cached and recomputed only while cachedSteer is 0 or maxProgress is a
                        // multiple of 16.
                        if (cachedSteer == 0 || (maxProgress & 0xf) == 0) {
                            int[] bounds = Race.trackBounds;
                            int fx = GraphicsClips.midpoint(bounds[0], bounds[2]);
                            int fy = GraphicsClips.midpoint(bounds[1], bounds[3]);
                            cachedSteer = aimAt(angleBuf, (fx >> 10) - wp[0], (fy >> 10) - wp[1]);
                        }
                        steer = cachedSteer;
                    }
                    accel = -1;
                }
            }
        } else {
            int dx = (goalX >> 10) - x;
            int dy = (goalY >> 10) - y;
            steer = aimAt(angleBuf, dx, dy);
            // Drives forward only below speed 2048; above it the vehicle coasts.
            if (length < 2048) {
                accel = -1;
            } else {
                accel = 0;
            }
        }
        drive(steer, accel, false, false);
    }

    // Bit flags for the track edges the center is close to.
    private int edgeMask() {
        int mask = 0;
        // 131072 is 128 units; x sets 1 (left) or 4 (right) and y adds 2 (top) or 8 (bottom).
        int b = 131072;
        int[] bounds = Race.trackBounds;
        int left = bounds[0] + b;
        int right = bounds[2] - b;
        int top = bounds[1] + b;
        int bottom = bounds[3] - b;
        if (centerX < left) {
            mask = 1;
        } else if (centerX > right) {
            mask = 4;
        }
        if (centerY < top) {
            mask |= 2;
        } else if (centerY > bottom) {
            mask |= 8;
        }
        return mask;
    }

    // Steering toward an offset; stores the cross product in out[0].
    private final int aimAt(int[] out, int dx, int dy) {
        int dist = GraphicsClips.fastDistance(dx, dy);
        // fastDistance can round a short offset to zero; the offset then takes 10 extra bits, for
        // its length and for the cross product below, so that small offsets still steer.
        if (dist == 0) {
            dist = GraphicsClips.distance(dx <<= 10, dy <<= 10);
        }
        if (dist > 0) {
            // The cross product of dir with the offset over its length is the sine of the angle
            // between them, times 1024.
            dx = (-dirX * dy + dirY * dx) / dist;
            if (out != null) {
                out[0] = dx;
            }
            // Both branches use the same formula: cross 1024 gives (-23552 >> 11) / 2 = -6 and
            // cross -1024 gives (23552 >> 11) / 2 = 5, so the result lies in -6..5, with the
            // opposite sign of the cross product or 0.
            if (dx < 0) {
                return (-(23 * dx) >> 11) / 2;
            } else if (dx > 0) {
                return (-(23 * dx) >> 11) / 2;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Turns steering input dirX and drive input dirY into the wheel direction and stored driveDir
     * that step uses, and starts or queues boosts.
     */
    public final void drive(int dirX, int dirY, boolean drift, boolean boost) {
        // Zero input snaps the wheels straight at once; otherwise each call adds twice the input,
        // clamped to ±(23 - length / 256) but never below 18, so length 0 allows 23 and length
        // 1280 and above allows 18.
        if (dirX == 0) {
            throttle = 0;
        } else {
            throttle += dirX << 1;
            int bias = 23 - (length >> 8);
            if (bias < 18) {
                bias = 18;
            }
            throttle = GraphicsClips.clamp(throttle, -bias, bias);
        }
        // A stats[18] of -1 turns the speed-based cut off; otherwise the capped ratio becomes a
        // percentage removed from the steering, so a ratio of 128 removes half.
        if (stats[18] != -1) {
            int ratio = GraphicsClips.proportion(length >> 5, 3072);
            if (ratio > ratioLimit) {
                ratio = ratioLimit;
            }
            int factor = ratio * 100 / ratioLimit;
            int loss = factor * throttle / 100;
            if (throttle != 0) {
                throttle -= loss;
            }
        }
        int lt = 35;
        int phase = TileImages.getWidth(lt);
        // Adding half the table width centers the index, so steering 0 reads the middle entry; the
        // pair then rotates dir into the wheel direction, which is also written to point 0's
        // forward axis.
        phase = throttle + (phase >> 1);
        int cosVal = TileImages.lookup(36, phase);
        int sinVal = TileImages.lookup(lt, phase);
        points[0][6] = wheelDirX = (cosVal * this.dirX - sinVal * this.dirY) >> 10;
        points[0][7] = wheelDirY = (cosVal * this.dirY + sinVal * this.dirX) >> 10;
        driveDir = dirY;
        lowGrip = drift;
        // A request with no boost running and one in stock starts a boost of 400.
        if (boost && boostTimer == 0 && boosts > 0) {
            boosts--;
            boostTimer = 400;
        }
        // The != 400 test stops the boost just started from also being queued; later requests
        // during a boost each move one stock into extraBoosts.
        if (boost && boosts > 0 && boostTimer > 0 && boostTimer != 400) {
            extraBoosts++;
            boosts--;
        }
    }

    /**
     * Advances both points one Verlet step: it adds the drive force on the driven point, removes a
     * grip share of each point's forward and sideways velocity, and moves the point.
     */
    public final void step() {
        int[] rear = points[0];
        int[] front = points[1];
        int fwdGrip = stats[8];
        // Sideways grip is scaled by Race.gripFactor, where 1024 leaves it unchanged; with
        // alternate set, stats 13 and 14 replace both values and the factor is not applied.
        int latGrip = stats[9] * Race.gripFactor >> 10;
        if (alternate) {
            fwdGrip = stats[13];
            latGrip = stats[14];
        }
        // Point 0 uses the steered wheel axes from drive, and point 1 uses the body heading.
        rear[6] = wheelDirX;
        rear[7] = wheelDirY;
        rear[8] = -wheelDirY;
        rear[9] = wheelDirX;
        front[6] = dirX;
        front[7] = dirY;
        front[8] = -dirY;
        front[9] = dirX;
        // stats[10] picks the driven point: 0 pushes point 1, 2 pushes point 0, 1 pushes both, and
        // other values push neither.
        int driveMode = stats[10];
        if (driveDir != 0) {
            int accel = alternate ? stats[12] : stats[4];
            // After the stats[5] percent boost, a negative forwardDot caps the value at 1200, and
            // then boostTimer itself is added.
            if (boostTimer > 0) {
                accel += accel * stats[5] / 100;
            }
            if (forwardDot < 0 && accel > 1200) {
                accel = 1200;
            }
            accel = driveDir * (accel + boostTimer);
            // The field itself is raised to at least 600; a value of 1024 skips the multiply.
            if (gripScale < 600) {
                gripScale = 600;
            }
            if (gripScale != 1024) {
                accel *= gripScale;
                accel >>= 10;
            }
            int force = -accel;
            if (driveMode == 0 || driveMode == 1) {
                front[4] = front[6] * force >> 10;
                front[5] = front[7] * force >> 10;
            }
            if (driveMode == 2 || driveMode == 1) {
                rear[4] = rear[6] * force >> 10;
                rear[5] = rear[7] * force >> 10;
            }
        }
        int i = 0;
        while (i < 2) {
            int[] pt = points[i];
            int cx = pt[0];
            int cy = pt[1];
            int px = pt[2];
            int py = pt[3];
            // Velocity is the current position minus the previous one, plus this step's force.
            int vx = cx - px + pt[4];
            int vy = cy - py + pt[5];
            int rightX = pt[8];
            int rightY = pt[9];
            int dirX = pt[6];
            int dirY = pt[7];
            // Grip is the share of a velocity part removed each step, 1024 removing all of it: a
            // forward speed of 2048 with fwdGrip 256 keeps 1536.
            int forwardSpeed = (vx * dirX + vy * dirY >> 10) * fwdGrip >> 10;
            int lateralSpeed = (vx * rightX + vy * rightY >> 10) * latGrip >> 10;
            int fwdX = dirX * forwardSpeed >> 10;
            int fwdY = dirY * forwardSpeed >> 10;
            int latX = rightX * lateralSpeed >> 10;
            int latY = rightY * lateralSpeed >> 10;
            vx -= fwdX + latX;
            vy -= fwdY + latY;
            // Forces are cleared after use, so a step with driveDir 0 adds none.
            pt[4] = 0;
            pt[5] = 0;
            // In low grip, point 1 moves only half as far this step.
            if (lowGrip && i == 1) {
                vx >>= 1;
                vy >>= 1;
            }
            pt[0] += vx;
            pt[1] += vy;
            pt[2] = cx;
            pt[3] = cy;
            i++;
        }
        // At 16 per step a full boost of 400 lasts 25 steps, and a queued boost restarts it when
        // it ends.
        if (boostTimer > 0) {
            boostTimer -= 16;
            if (boostTimer < 0) {
                boostTimer = 0;
            }
        }
        if (extraBoosts > 0 && boostTimer == 0) {
            extraBoosts--;
            boostTimer = 400;
        }
    }

    /**
     * Places the goal ahead along dir once for each higher goalIndex, and index 0 restarts the
     * sequence. lookAhead is 9 × length + 16000, so at length 1000 the goal lies 25000 (about 24
     * units) ahead of the center.
     */
    public final void updateGoal(int goalIndex) {
        if (goalIndex == 0) {
            maxProgress = -1;
        }
        if (goalIndex > maxProgress) {
            maxProgress = goalIndex;
            int dist = 9;
            int offset = 0x3e80;
            lookAhead = length * dist + offset;
            lastGoalX = goalX = centerX + (dirX * lookAhead >> 10);
            lastGoalY = goalY = centerY + (dirY * lookAhead >> 10);
        }
    }

    public final void updateCenter(int goalIndex) {
        int[] frontPt = points[0];
        int[] backPt = points[1];
        // Center minus rear is the center's motion over the last step, and length is the size of
        // that motion.
        centerX = frontPt[0] + backPt[0] >> 1;
        centerY = frontPt[1] + backPt[1] >> 1;
        rearX = frontPt[2] + backPt[2] >> 1;
        rearY = frontPt[3] + backPt[3] >> 1;
        int dx = centerX - rearX;
        int dy = centerY - rearY;
        length = GraphicsClips.fastDistance(dx, dy);
        if (rateCount < 8) {
            rateSum += length;
            rateCount++;
        } else {
            prevAvgRate = avgRate;
            avgRate = rateSum / 8;
            rateCount = 0;
            rateSum = 0;
            Math.abs(avgRate - prevAvgRate);
        }
        updateDirection();
        // Point 1's forward axis follows the new heading at once; step sets it again on its next
        // call.
        backPt[6] = dirX;
        backPt[7] = dirY;
        // The motion projected on the heading: positive when moving the way the body points,
        // negative when reversing.
        forwardDot = dx * dirX + dy * dirY >> 10;
        // bounds is rebuilt around both points, then padded and scaled; miniBox copies it with y
        // halved and pads it by 1.
        TileImages.clearBox(bounds);
        for (int i = 0; i < 2; i++) {
            int[] pt = points[i];
            TileImages.addPoint(bounds, pt[0], pt[1]);
        }
        TileImages.padBox(bounds, 10);
        TileImages.scaleBox(bounds, 2);
        miniBox[0] = bounds[0];
        miniBox[2] = bounds[2];
        miniBox[1] = bounds[1] >> 1;
        miniBox[3] = bounds[3] >> 1;
        TileImages.padBox(miniBox, 1);
    }

    /**
     * Sets dir to the 1024-length vector from point 1 to point 0; an offset of (3072, 4096) with
     * distance 5120 gives (614, 819).
     */
    private final void updateDirection() {
        int[] a = points[0];
        int[] b = points[1];
        int dx = a[0] - b[0];
        int dy = a[1] - b[1];
        int dist = GraphicsClips.distance(dx, dy);
        dx <<= 10;
        dy <<= 10;
        dirX = dx / dist;
        dirY = dy / dist;
    }

    // Keeps linked points at their rest distance and pulls them back inside the track bounds.
    public final void constrainPoints() {
        int[] link = links;
        int count = link.length;
        int i = 0;
        while (i < count) {
            int a = link[i];
            int b = link[i + 1];
            int[] ptA = points[a];
            int[] ptB = points[b];
            long restLen = link[i + 2];
            long dx = ptB[0] - ptA[0];
            long dy = ptB[1] - ptA[1];
            // Scale is 512 when len equals the rest value, below 512 when stretched and above 512
            // when compressed; with rest 1000 and len 3000, scale 256 moves each point a quarter
            // of the offset toward the other.
            long len = dx * dx + dy * dy >> 10;
            long scale = (restLen << 10) / (len + restLen);
            int repulseX = (int) ((dx * (scale - 512L)) >> 10);
            int repulseY = (int) ((dy * (scale - 512L)) >> 10);
            ptA[0] = (int) (ptA[0] - repulseX);
            ptA[1] = (int) (ptA[1] - repulseY);
            ptB[0] = (int) (ptB[0] + repulseX);
            ptB[1] = (int) (ptB[1] + repulseY);
            i += 3;
        }
        // dir is refreshed after the link correction but before the edge pull.
        updateDirection();
        int[] b = Race.trackBounds;
        int left = b[0];
        int right = b[2];
        int top = b[1];
        int bottom = b[3];
        for (int idx = 0; idx < 2; idx++) {
            int[] pt = points[idx];
            int x = pt[0];
            int y = pt[1];
            // A point outside the bounds moves back a quarter of its overshoot per call; 4096 past
            // the left edge moves 1024 right.
            if (x < left) {
                x += left - x >> 2;
            }
            if (x > right) {
                x += right - x >> 2;
            }
            if (y < top) {
                y += top - y >> 2;
            }
            if (y > bottom) {
                y += bottom - y >> 2;
            }
            pt[0] = x;
            pt[1] = y;
        }
    }

    public final int getTopSpeed() {
        return stats[7];
    }

    public final int getPointX(int index) {
        return points[index][0];
    }

    public final int getPointY(int index) {
        return points[index][1];
    }

    /**
     * Returns the live array; collideWith writes into the other vehicle's points through it.
     */
    public final int[] getPoint(int index) {
        return points[index];
    }

    // Pushes overlapping points of two vehicles apart, weighted by the other's stat.
    public final boolean collideWith(Vehicle other, int goalIndex) {
        if (other == this) {
            return false;
        }
        updateGoal(goalIndex);
        other.updateGoal(goalIndex);
        boolean didCollide = false;
        // Every pair of points, one from each vehicle, is tested, and the axis checks skip
        // approxDistance for far pairs.
        int speedA = stats[7];
        int speedB = other.getTopSpeed();
        int count = points.length;
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < count; j++) {
                int dx = points[i][0] - other.getPointX(j);
                int dy = points[i][1] - other.getPointY(j);
                int margin = 0x64000;
                int dist;
                if ((dx < 0 ? -dx : dx) < margin && (dy < 0 ? -dy : dy) < margin
                        && (dist = GraphicsClips.approxDistance(dx, dy)) < margin) {
                    didCollide = true;
                    // Overlap runs from 512 at distance 0 to 0 at the margin 0x64000 (400 units)
                    // and is divided by the summed stats[7]; each side moves by the other side's
                    // share, so the side with the larger stat moves less.
                    int overlap = (margin << 10) / (dist + margin) - 512;
                    overlap <<= 10;
                    overlap /= (speedA + speedB);
                    dx = dx * overlap >> 10;
                    dy = dy * overlap >> 10;
                    int[] myPt = points[i];
                    int[] otherPt = other.getPoint(j);
                    otherPt[0] -= (dx * speedA) >> 10;
                    otherPt[1] -= (dy * speedA) >> 10;
                    myPt[0] += (dx * speedB) >> 10;
                    myPt[1] += (dy * speedB) >> 10;
                }
            }
        }
        return didCollide;
    }

    public final int pushNearby(int targetX, int targetY, int radius, int goalIndex) {
        int mask = 0;
        boolean hit = false;
        boolean ranged;
        // The early exit compares signed whole-unit offsets with 20 + radius units, so it returns
        // 0 only when the center is that much greater in x or in y; the distance test below
        // decides hits.
        int offsetX = centerX - targetX >> 10;
        int offsetY = centerY - targetY >> 10;
        int near = 0x14 + (radius >> 10);
        if (offsetX <= near && offsetY <= near) {
            ranged = true;
        } else {
            ranged = false;
        }
        if (!ranged) {
            return 0;
        }
        updateGoal(goalIndex);
        // D units give D² × 1024 in the distSq measure, so 400 × 1024 is a 20-unit distance,
        // widened by radius.
        int baseRadius = 400 * 0x400 + (radius * radius >> 10);
        int count = points.length;
        for (int i = 0; i < count; i++) {
            int px = points[i][0];
            int py = points[i][1];
            long dx = px - targetX;
            long dy = py - targetY;
            long distSq = dx * dx + dy * dy >> 10;
            // Above speed 8000 the measured distance is halved, and above 12000 quartered, so a
            // fast vehicle is hit from farther away and pushed harder.
            if (length > 8000) {
                distSq -= distSq / 2L;
            }
            if (length > 12000) {
                distSq -= distSq / 2L;
            }
            if (distSq < baseRadius) {
                hit = true;
                int falloff = baseRadius;
                // Ratio is 512 at the target and 0 at the edge; strength keeps 60 percent of it
                // and, above 150, 60 percent again, so distance 0 gives 307 and then 184.
                int ratio = (int) ((falloff << 10) / (distSq + falloff) - 512L);
                int strength = ratio * 60 / 100;
                if (strength > 150) {
                    strength = strength * 60 / 100;
                }
                mask = strength;
                points[i][0] = (int) (points[i][0] + ((dx * strength) >> 10));
                points[i][1] = (int) (points[i][1] + ((dy * strength) >> 10));
            }
        }
        if (hit) {
            return 0x2000 + mask;
        } else {
            return 0;
        }
    }

    /**
     * Pushes the goal away from a target when lastGoal lies within 20 units plus radius of it, by
     * twice pushNearby's falloff. The moved goal no longer matches lastGoal, so update then steers
     * straight at it, and repeated calls add up until updateGoal places a new goal.
     */
    public final void pullTowardGoal(int targetX, int targetY, int radius, int goalIndex) {
        updateGoal(goalIndex);
        int baseRadius = 400 * 0x400 + (radius * radius >> 10);
        int gx = lastGoalX;
        int gy = lastGoalY;
        long dx = gx - targetX;
        long dy = gy - targetY;
        long distSq = dx * dx + dy * dy >> 10;
        long falloff = baseRadius;
        if (distSq < falloff) {
            long ratio = baseRadius << 10;
            long scaled = (int) (ratio / (distSq + falloff) - 512L) << 1;
            goalX = (int) (goalX + ((dx * scaled) >> 10));
            goalY = (int) (goalY + ((dy * scaled) >> 10));
        }
    }

    public final int getState() {
        return state;
    }

    /**
     * Read by updateSteer and update; 1, 2 and 3 choose the waypoint kinds, and other values leave
     * update without input while the goal is unmoved.
     */
    public final void setState(int s) {
        state = s;
    }

    public final int getStepCount() {
        return stepCount;
    }

    public final void setStepCount(int n) {
        stepCount = n;
    }

    public final int getTargetIndex() {
        return targetIndex;
    }

    public final void increaseStuckTime() {
        stuckTime++;
    }

    public final int getStuckTime() {
        return stuckTime;
    }

    public final void setTargetIndex(int t) {
        targetIndex = t;
    }

    public final int getProgress() {
        return progress;
    }

    public final void setProgress(int p) {
        progress = p;
    }

    /**
     * Returns the array that updateCenter refills.
     */
    public final int[] getMiniBox() {
        return miniBox;
    }

    public final boolean getFinished() {
        return finished;
    }

    public final void setFinished(boolean f) {
        finished = f;
    }

    public final boolean getDrifting() {
        return drifting;
    }

    public final void setDrifting(boolean b) {
        drifting = b;
    }

    /**
     * step raises values below 600 to 600 in this field.
     */
    public final void setGripScale(int scale) {
        gripScale = scale;
    }

    public final int getBoostTimer() {
        return boostTimer;
    }

    public final int getBoosts() {
        return boosts;
    }

    public final void setBoosts(int val) {
        boosts = val;
    }

    public final int getLapTimer() {
        return lapTimer;
    }

    public final void setLapTimer(int val) {
        lapTimer = val;
    }

    public final int getCrashCount() {
        return crashCount;
    }

    public final void setCrashCount(int val) {
        crashCount = val;
    }

    public final int getBestScore() {
        return bestScore;
    }

    public final void setBestScore(int val) {
        bestScore = val;
    }

    public final int getPenalty() {
        return penalty;
    }

    public final void setPenalty(int val) {
        penalty = val;
    }

    public final int getLength() {
        return length;
    }

    public final int getSkid() {
        return skid;
    }

    public final void setSkid(int val) {
        skid = val;
    }

    public final int getForwardDot() {
        return forwardDot;
    }

    /**
     * Takes 10-bit fixed point; init reads it, so it must be set before init.
     */
    public final void setFrontX(int val) {
        frontX = val;
    }

    public final int getCenterX() {
        return centerX;
    }

    public final void setFrontY(int val) {
        frontY = val;
    }

    public final int getCenterY() {
        return centerY;
    }

    public final void setShift(int val) {
        shift = val;
    }

    public final int getZeroValue() {
        return 0;
    }

    public final void setRank(int val) {
        rank = val;
    }

    public final int getRearX() {
        return rearX;
    }

    public final int getRearY() {
        return rearY;
    }

    public final int getZeroOffset() {
        return 0;
    }

    public final int getShift() {
        return shift;
    }

    /**
     * Returns the array that draw refills on each call.
     */
    public final int[] getScreenBox() {
        return screenBox;
    }

    /**
     * Halves point 1's motion in step; each call to drive overwrites it.
     */
    public final void setLowGrip(boolean b) {
        lowGrip = b;
    }
}
