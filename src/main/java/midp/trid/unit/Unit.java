/*
 * Models one game unit: its position in world units, heading in degrees, health, and a small state
 * code (0 dead, 1 or 2 set at creation, 3 during a timed hit) that steers movement, firing and
 * damage. Each tick, updateAim picks a heading and moves through seek, which walks the X and Y
 * axes separately against the wall map and may fire one-shot game events on contact with other
 * units. damage starts a state-3 timer that tickDying counts down before the saved state returns.
 * The static helpers do fixed-point math with 24 fraction bits, used by angleTo and by the Newton
 * square root in distance. Every method first compares a guard value with unnamed.GameCanvas.table and returns
 * a neutral result on mismatch.
 */
package midp.trid.unit;

import java.util.Random;

public final class Unit {

    /**
     * 0 makes isDead true and blocks canFire; updateAim acts only in 2; damage sets 3 and
     * tickDying restores savedState when the timer runs out.
     */
    public int state;
    /**
     * Restored by tickDying when the state-3 timer expires; damage sets it to 0 on lethal hits, so
     * the unit ends dead.
     */
    private int savedState;
    public static final byte[] steps = new byte[]{0, 6, 4, 1, 2, 6};
    /**
     * Holds the constructor's unitIndex: seek skips the unit at this index when checking
     * collisions, and the value 100 selects the event-and-pickup branch instead.
     */
    private int unitIndex;
    public int posX;
    public int posY;
    /**
     * Degrees, kept normalized through GameCanvas.normalizeAngle by turn and setDirection; it
     * starts at 90.
     */
    public int heading;
    public boolean active;
    public boolean alive;
    public int maxTimer;
    public int timer;
    /**
     * Ticks left before updateAim picks a new direction; while nonzero it is decremented once per
     * call.
     */
    private int counter;
    public int apparentSize;
    /**
     * Integer.MAX_VALUE means no target (resetTarget); setTarget leaves active unchanged when
     * given 0.
     */
    public int targetDist;
    public int bestDist;
    public int tag;
    public int health;
    public int bearing;
    public int marker;
    public long lastShot;
    public int type;
    public int group;
    public int cellX;
    public int cellY;
    private int lastCellX;
    private int lastCellY;
    public int radius;
    private Random random;
    /**
     * Scratch values for seek, collides, distance and angleTo live in instance fields, so each
     * call overwrites them and one instance must not run these methods concurrently.
     */
    private int dx;
    private int dy;
    private int newX;
    private int newY;
    private int tileX;
    private int tileY;
    private int ddx;
    private int ddy;
    private long distSq;
    private int angle;
    private long dxFixed;
    private long dyFixed;
    // Integrity values; a mismatch with unnamed.GameCanvas.table disables the methods that check them.
    private static int guardA = 27243;
    static int guardB = 49030;
    private static int guardC = 15032;
    private static int guardD = 18702;
    public static int guardE = 40512;
    public static int guardF = 63187;
    /**
     * Static initializers run in textual order, so the guard fields above are set before
     * parseFixed, toFixed and divFixed read them here; moving these constants above the guards
     * would make every one of them 0.
     */
    static long pi = parseFixed("3.1415926536");
    static long twoPi = pi << 1;
    /**
     * 360 / 2π, about 57.3 in 24-bit fixed point; angleTo multiplies radians by it to get degrees.
     */
    public static final long degPerRad = divFixed(toFixed(360), twoPi);
    public static final long ampScale = toFixed(16384);
    static long value3_380015 = parseFixed("3.380015");
    static long value4_147166 = parseFixed("4.147166");
    static long value2_993795 = parseFixed("2.993795");
    static long value3_764351 = parseFixed("3.764351");
    private static long fixedOne = toFixed(1);
    /**
     * One in 16-bit fixed point, added to the first Newton guess in distance.
     */
    private static long roundBias = guardA != unnamed.GameCanvas.table[8] ? 0 : 1 << 16;
    /**
     * These three constants are the coefficients in atanFixed's Horner evaluation.
     */
    private static long seriesCoeff3 = divFixed(fixedOne, toFixed(6));
    private static long seriesCoeff5 = divFixed(toFixed(3), toFixed(40));
    private static long seriesCoeff7 = divFixed(toFixed(15), toFixed(336));

    /**
     * Creates a new Unit.
     */
    public Unit(Random random, int unitIndex, int posX, int posY,
            boolean isInitial, int maxTimer, int unitType, int group) {
        // A position counts only when both coordinates are nonzero, so a unit created on either
        // axis starts not alive.
        boolean hasPosition = posX != 0 && posY != 0;
        this.posX = posX;
        this.posY = posY;
        this.unitIndex = unitIndex;
        this.maxTimer = maxTimer;
        this.random = random;
        heading = 90;
        this.group = group;
        counter = 0;
        lastShot = 0L;
        // state 2 lets updateAim move the unit at once; state 1 leaves it idle until something
        // sets 2.
        state = isInitial ? 2 : 1;
        health = 99;
        // Type 15 becomes type 5 with triple the type-5 health; every other type keeps 99.
        switch (unitType) {
            case 15:
                health = 1200;
                unitType = 5;
                break;
            case 5:
                health = 400;
                break;
        }
        type = unitType;
        resetTarget();
        // Type 10 never starts alive; tickDying also sets it not alive when its hit timer ends.
        switch (unitType) {
            case 10:
                alive = false;
                break;
            default:
                if (hasPosition) {
                    this.random = random;
                }
                alive = hasPosition;
                break;
        }
    }

    public final void resetTarget() {
        if (guardE != unnamed.GameCanvas.table[12]) {
            return;
        }
        targetDist = Integer.MAX_VALUE;
        bestDist = Integer.MAX_VALUE;
        active = false;
    }

    public final boolean canFire(int dist, int angle, long time, int rangeCategory) {
        if (guardB != unnamed.GameCanvas.table[9]) {
            return false;
        }
        // Dead units and targets beyond 2400 never qualify, whatever the range category.
        if (state == 0 || dist > 2400) {
            return false;
        }
        int maxTime;
        // The shot cooldown is 1200 ms for category 4 and 2000 ms otherwise, and time - lastShot
        // must strictly exceed it: with lastShot 1000 and category 1, time 3000 fails but 3001
        // passes.
        if (rangeCategory == 4) {
            maxTime = 1200;
            if (time - lastShot <= maxTime) {
                return false;
            }
        } else {
            maxTime = 2000;
            if (time - lastShot <= maxTime) {
                return false;
            }
        }
        int range;
        // On a Sprite guard mismatch the range is 0, so the dist < range test below always fails.
        if (Sprite.checkA != unnamed.GameCanvas.table[15]) {
            range = 0;
        } else {
            switch (rangeCategory) {
                case 3:
                case 4:
                case 5:
                case 6:
                    range = 800;
                    break;
                case 1:
                    range = 150;
                    break;
                case 2:
                    range = 200;
                    break;
                default:
                    range = 100;
                    break;
            }
        }
        // Example: category 1 gives range 150, so dist 140 fires only when heading and angle
        // differ by less than 30 degrees either way.
        if (dist < range && Math.abs(GameCanvas.angleDiff(heading, angle)) < 30) {
            return true;
        }
        return false;
    }

    public final boolean tryFire() {
        if (guardD != unnamed.GameCanvas.table[11]) {
            return false;
        }
        boolean fired;
        // collides takes a 1024-unit step along heading and returns true only when a wall or
        // out-of-grid index stopped it; only that case deals 99 damage.
        if (fired = collides(1024, heading)) {
            damage(99);
        }
        return fired;
    }

    public final void turn(int angle) {
        if (guardA != unnamed.GameCanvas.table[8]) {
            return;
        }
        heading = GameCanvas.normalizeAngle(heading + angle);
    }

    /**
     * Moves the unit along the given angle after checking the other units;
     * returns true when a unit or a wall blocks the move.
     */
    public final boolean seek(boolean forward, int speed, int angle, Unit[] units, int unitCount) {
        if (guardB != unnamed.GameCanvas.table[9]) {
            return false;
        }
        // Declared outside the loops so the catch below can print which index was reached.
        int i = 0;
        if (units != null) {
            // Unit 100 walks the list to trigger scripted events and pickups before testing
            // contact; all other units only test head-on contact.
            if (unitIndex == 100) {
                for (i = 0; i < unitCount; i++) {
                    Unit other = units[i];
                    // One-shot event: setting firstDialogueShown inside makes this test fail on later
                    // calls, so the wrapper and phase 13 are set once; the type-8 check below uses
                    // secondDialogueShown the same way.
                    if (!GameCanvas.firstDialogueShown && other.alive && !other.isDead() && other.targetDist < 400 && forward && GameCanvas.angleDiff(angle, heading) < 24 && other.type == 7) {
                        GameCanvas.dialogue = new LineWrapper(GameCanvas.textFont, GameCanvas.dialogues[0], GameCanvas.screenWidth - 24);
                        GameCanvas.phase = 13;
                        GameCanvas.phaseTick = 0;
                        GameCanvas.firstDialogueShown = true;
                        GameCanvas.dialogueLine = 0;
                    }
                    if (!GameCanvas.secondDialogueShown && other.alive && !other.isDead() && other.targetDist < 400 && forward && GameCanvas.angleDiff(angle, heading) < 24 && other.type == 8) {
                        GameCanvas.dialogue = new LineWrapper(GameCanvas.textFont, GameCanvas.dialogues[1], GameCanvas.screenWidth - 24);
                        GameCanvas.phase = 13;
                        GameCanvas.phaseTick = 0;
                        GameCanvas.secondDialogueShown = true;
                        GameCanvas.dialogueLine = 0;
                    }
                    // Within 128 and facing within 15 degrees, the other unit's type picks an
                    // effect; each case clears other.alive, so it fires once per unit, except type
                    // 6 while an item is carried and type 8 in the skipped case.
                    if (other.alive && !other.isDead() && other.targetDist < 128 && forward && GameCanvas.angleDiff(angle, heading) < 15) {
                        switch (other.type) {
                            case 6:
                                if (GameCanvas.carriedItem == 0) {
                                    other.alive = false;
                                    GameCanvas.itemTaken = true;
                                    GameCanvas.pickupSound = true;
                                    GameCanvas.reset();
                                    GameCanvas.message = GameCanvas.texts[6];
                                    GameCanvas.showText(0);
                                }
                                break;
                            case 7:
                                other.alive = false;
                                GameCanvas.player.health = 99;
                                GameCanvas.pickupSound = true;
                                GameCanvas.reset();
                                GameCanvas.message = GameCanvas.texts[8];
                                GameCanvas.showText(0);
                                break;
                            case 8:
                                // implicit check: lives >= 3 && state == 0
                                if (GameCanvas.lives >= 3 && GameCanvas.sleeper.state == 0) {
                                    break;
                                }
                                other.alive = false;
                                GameCanvas.sleeper.alive = true;
                                GameCanvas.sleeper.state = 2;
                                GameCanvas.sleeperWoken = true;
                                GameCanvas.sleeper.health = 99;
                                GameCanvas.pickupSound = true;
                                GameCanvas.reset();
                                GameCanvas.message = GameCanvas.texts[GameCanvas.lives >= 3 ? 13 : 7];
                                GameCanvas.showText(0);
                                break;
                            case 23:
                                GameCanvas.hitsA++;
                                other.alive = false;
                                GameCanvas.pickupSound = true;
                                GameCanvas.reset();
                                GameCanvas.message = GameCanvas.texts[11];
                                GameCanvas.showText(0);
                                break;
                            case 24:
                                GameCanvas.scoreB += 16;
                                other.alive = false;
                                GameCanvas.pickupSound = true;
                                GameCanvas.reset();
                                GameCanvas.message = GameCanvas.texts[10];
                                GameCanvas.showText(0);
                                break;
                            case 25:
                                other.alive = false;
                                GameCanvas.scoreC += 44;
                                GameCanvas.pickupSound = true;
                                GameCanvas.reset();
                                GameCanvas.message = GameCanvas.texts[GameCanvas.lives >= 3 ? 12 : 9];
                                GameCanvas.showText(0);
                                break;
                        }
                        // Contact blocks before any movement: index 0 blocks within 64, others
                        // within 128, where distance only measures units whose raw offsets are
                        // within speed << 2 (scaled by 8).
                        if (i == 0) {
                            if (distance(other.posX, other.posY, speed << 2) < 64) {
                                return true;
                            }
                        } else if (distance(other.posX, other.posY, speed << 2) < 128 && (other.type != 8 || GameCanvas.lives < 3 || GameCanvas.sleeper.state != 0)) {
                            return true;
                        }
                    }
                }
            } else {
                for (i = 0; i < unitCount; i++) {
                    // Skips the unit's own slot, as given by unitIndex.
                    if (i == unitIndex) {
                        continue;
                    }
                    Unit other = units[i];
                    if (other.alive && !other.isDead()) {
                        int dist = distance(other.posX, other.posY, speed << 1);
                        // Blocks only when the other unit is within 64 and the heading
                        // difference from GameCanvas.angleDiff is below -60.
                        if (dist < 64 && GameCanvas.angleDiff(heading, other.heading) < -60) {
                            return true;
                        }
                    }
                }
            }

        }
        int midAngle = GameCanvas.normalizeAngle(angle);
        // The table is read only at midAngle % 180, and sine and cosine both change sign past 180
        // degrees, so direction restores the sign: angle 270 reads the entries for 90 with
        // direction -1.
        int direction = midAngle < 180 ? 1 : -1;
        if (!forward) {
            direction = -direction;
        }
        boolean blocked = false;
        try {

            // speed times the cosine entry (index +90), shifted right 14 to drop the table's
            // scale; speed 256 at angle 0 gives a dx of about 256.
            dx = direction * (speed * GameCanvas.sinTable[midAngle % 180 + 90] >> 14);
            newX = posX + dx;
            tileX = newX >> 10;
            tileY = posY >> 10;
            // X moves first, testing the tile at the new X and the current Y (tiles are 1024
            // units, arguments row then column); if only one axis is blocked the other still
            // moves, so the unit slides along walls.
            if (GameCanvas.blocked(GameCanvas.midlet, tileY, tileX)) {
                blocked = true;
            } else {
                posX += dx;
            }
            // Y uses the already-updated posX, so the second test sees the X result.
            dy = direction * (speed * GameCanvas.sinTable[midAngle % 180] >> 14);
            newY = posY + dy;
            tileX = posX >> 10;
            tileY = newY >> 10;
            if (GameCanvas.blocked(GameCanvas.midlet, tileY, tileX)) {
                blocked = true;
            } else {
                posY += dy;
            }

            // Records the tile from the Y test; cells group 4 × 4 tiles.
            lastCellX = tileX;
            lastCellY = tileY;
            cellX = lastCellX >> 2;
            cellY = lastCellY >> 2;
        } catch (Exception ex) {
            // Any exception from the table or map lookup only prints a diagnostic; the position
            // keeps whatever steps had already succeeded.
            System.out.println("d:" + midAngle + ":" + i + "::" + units.length);
        }
        return blocked;
    }

    private boolean collides(int speed, int angle) {
        if (guardF != unnamed.GameCanvas.table[13]) {
            return false;
        }
        int midAngle = GameCanvas.normalizeAngle(angle);
        // As in seek, 180 itself counts as the negative half.
        int direction = midAngle < 180 ? 1 : -1;
        try {
            // The speed argument is unused; the step is always 1024 units.
            dx = direction * (1024 * GameCanvas.sinTable[midAngle % 180 + 90] >> 14);
            newX = posX + dx;

            // The wall test uses GameCanvas.grid with 4096-unit tiles, not the 1024-unit tiles
            // that seek passes to GameCanvas.blocked.
            tileX = newX >> 12;
            tileY = posY >> 12;
            if (GameCanvas.grid[tileY][tileX] > 0) {
                return true;
            }
            // The Y test reuses tileX from the new X, checking the diagonal target tile.
            dy = direction * (1024 * GameCanvas.sinTable[midAngle % 180] >> 14);
            newY = posY + dy;
            tileY = newY >> 12;
            if (GameCanvas.grid[tileY][tileX] > 0) {
                return true;
            }
            // The position changes only after both tests pass, so a blocked step leaves the unit
            // where it was.
            posY = newY;

            posX = newX;
            // Cells come from the tile last recorded by seek, not from this move.
            cellX = lastCellX >> 2;
            cellY = lastCellY >> 2;
        } catch (Exception ex) {
            // An index outside the grid lands here and counts as a hit.
            return true;
        }
        return false;
    }

    public final void strafe(boolean right) {
        if (guardC != unnamed.GameCanvas.table[10]) {
            return;
        }
        if (right) {
            // Passes null units, so seek only handles wall movement; the +90 steps at right angles
            // to heading, and seek's forward flag picks right or left.
            seek(true, 256, heading + 90, null, 0);
        } else {
            seek(false, 256, heading + 90, null, 0);
        }
    }

    public final void updateAim(int dist, int angle, Unit[] units, int unitCount) {
        int move;
        if (guardC != unnamed.GameCanvas.table[10]) {
            return;
        }
        if (state != 2) {
            return;
        }
        boolean wallBlocked;
        // Type 5 moves at 128 per tick, others at 204; seek's result covers both walls and contact
        // with other units.
        if (type != 5) {
            wallBlocked = seek(true, 204, heading, units, unitCount);

        } else {
            wallBlocked = seek(true, 128, heading, units, unitCount);
        }
        // A blocked move, or a target under 128 away that lies more than 130 degrees off heading,
        // makes the unit turn 160 degrees and wait 0 to 20 ticks.
        if (wallBlocked || dist < 128 && Math.abs(GameCanvas.angleDiff(angle, heading)) > 130) {
            turn(160);
            this.counter = Math.abs(random.nextInt()) % 21;
            return;
        }
        if (counter == 0) {
            // Beyond 2400, non-type-5 units wander: move stays -1 (turn 45 degrees one way) unless
            // rand % 21 is 4, when move becomes rand / 28 % 8; Java's signed remainder makes it -7
            // to 7.
            if (dist > 2400 && type != 5) {
                move = -1;
                int rand = random.nextInt();
                if (rand % 21 == 4) {
                    move = rand / 28 % 8;
                }
                setDirection(heading + move * 45);
                this.counter = Math.abs(random.nextInt()) % 30;
                return;
            }
            // Type 2 heads along angle until within 1200, then acts as type 3; types 3 and 5 head
            // the opposite way, re-deciding after 0 to 14 ticks.
            move = type;
            if (type == 2 && dist <= 1200) {
                move = 3;
            }
            switch (move) {
                case 2:
                    setDirection(angle);
                    this.counter = Math.abs(random.nextInt()) % 30;
                    return;
                case 3:
                case 5:
                    setDirection(angle - 180);
                    this.counter = Math.abs(random.nextInt()) % 15;
                    return;
                // Other types keep their heading and leave counter 0, so the choice repeats on the
                // next call.
                default:
                    return;
            }
        }
        this.counter--;
    }

    public final int distance(int x, int y, int maxDist) {
        if (guardF != unnamed.GameCanvas.table[13]) {
            return 0;
        }
        int dist;

        // Raw offsets are divided by 8 and compared with maxDist first, so far units return
        // Integer.MAX_VALUE before any root is taken.
        ddx = Math.abs(posX - x) >> 3;
        if (ddx > maxDist) {
            return Integer.MAX_VALUE;
        }
        ddy = Math.abs(posY - y) >> 3;
        if (ddy > maxDist) {
            return Integer.MAX_VALUE;
        }
        // Overall each offset is divided by 32 and the squared sum by 64, so the root is the true
        // distance / 256 and the final shift gives distance / 16. Example: offsets 4096 and 0 give
        // ddx 128, distSq 256, root 16, result 256.
        ddx >>= 2;
        ddy >>= 2;

        try {
            distSq = (ddx * ddx + ddy * ddy) >> 6;
            if (distSq == 0) {
                return 0;
            }
            // distSq moves to 16-bit fixed point so the Newton loop returns its root with 16
            // fraction bits.
            long squared = (guardB != unnamed.GameCanvas.table[9] ? 0 : distSq << 16);
            long result = 0;

            // Newton iteration for the fixed-point square root
            if (guardF != unnamed.GameCanvas.table[13]) {
                result = 0;
            } else if (squared < 0) {
                throw new Exception("Illegal argument exception");
            } else if (squared == 0) {
                result = 0;
            } else {
                // Each step averages guess with (squared << 16) / guess, converging toward
                // sqrt(distSq) * 65536; 32 steps always run.
                long guess = squared + roundBias >> 1;
                for (int k = 0; k < 32; k++) {
                    long delta = (guardF != unnamed.GameCanvas.table[13] ? 0 : (squared << 16) / guess);
                    guess = guess + delta >> 1;
                }
                result = guess;
            }
            // Adding half a unit before the shift rounds the root to the nearest integer.
            result += 32768;
            result = (guardE != unnamed.GameCanvas.table[12] ? 0 : (result >> 16));
            result <<= 4;

            dist = (int) result;
        } catch (Exception e) {
            // A guess that reaches 0 (division by zero) or the negative-argument exception both
            // end here as unreachable distance.
            return Integer.MAX_VALUE;
        }

        return dist;
    }

    public final void setTarget(int dist, int magnitude, int bearing) {
        if (guardC != unnamed.GameCanvas.table[10]) {
            return;
        }
        this.targetDist = dist;
        // A distance of 0 is stored but leaves active, radius, bearing and apparentSize as they were.
        if (this.targetDist == 0) {
            return;
        }
        this.active = true;
        this.radius = magnitude;
        this.bearing = bearing;
        this.apparentSize = GameCanvas.ampScale / GameCanvas.mulDist(this.targetDist, 30 - magnitude);
    }

    public final int angleTo(int targetX, int targetY) {
        if (guardD != unnamed.GameCanvas.table[11]) {
            return 0;
        }
        dxFixed = toFixed(Math.abs(posX - targetX));
        dyFixed = toFixed(Math.abs(posY - targetY));
        // Axis-aligned targets return fixed angles directly, which also avoids dividing by a zero
        // difference below.
        if (dxFixed == 0) {
            return posY > targetY ? 90 : 270;
        }
        if (dyFixed == 0) {
            return posX > targetX ? 0 : 180;
        }
        // The smaller difference is divided by the larger, so atanFixed always sees a ratio from 0
        // to 1; the steeper case takes 90 minus the shallow angle.
        if (dxFixed > dyFixed) {
            angle = fromFixed(mulFixed(atanFixed(divFixed(dyFixed, dxFixed)), degPerRad));
        } else {
            angle = 90 - fromFixed(mulFixed(atanFixed(divFixed(dxFixed, dyFixed)), degPerRad));
        }

        // The base angle of 0 to 90 is mapped to the quadrant from the signs of the X and Y
        // differences.
        if (posX > targetX) {
            if (posY < targetY) {
                angle = 360 - angle;
            }
        } else if (posY > targetY) {
            angle = 180 - angle;
        } else {
            angle += 180;
        }
        return angle;
    }

    public final boolean isDead() {
        if (guardD != unnamed.GameCanvas.table[11]) {
            return false;
        }
        return state == 0;
    }

    public final boolean isAlive() {
        if (guardB != unnamed.GameCanvas.table[9]) {
            return false;
        }
        return state != 0;
    }

    public final boolean isBoss() {
        if (guardA != unnamed.GameCanvas.table[8]) {
            return false;
        }
        return type == 5;
    }

    public final boolean isLight() {
        if (guardF != unnamed.GameCanvas.table[13]) {
            return false;
        }
        // Type 5 counts here too, so every boss also passes isLight.
        return type <= 5;
    }

    public final void damage(int amount) {
        if (guardC != unnamed.GameCanvas.table[10]) {
            return;
        }
        // Types 0 and 1 take a sixth of the amount, with integer division: an amount of 5 does
        // nothing.
        if (type <= 1) {
            health -= amount / 6;
        } else {
            health -= amount;
        }
        // A lethal hit restarts the timer only if the unit was not already in state 3, and sets
        // savedState to 0 so tickDying leaves it dead.
        if (health <= 0) {
            if (state != 3) {
                timer = 0;
            }
            savedState = 0;
        } else {
            // A survivable hit while already in state 3 changes only health; the running timer and
            // saved state stay.
            if (state == 3) {
                return;
            }
            timer = 0;
            savedState = state;
        }
        state = 3;
    }

    public final boolean tickDying(int milliseconds) {
        if (guardC != unnamed.GameCanvas.table[10]) {
            return false;
        }
        if (state == 3) {
            // The check comes before the add, so the timer can pass maxTimer: with maxTimer 500
            // and 200 ms ticks, the fourth call restores the state.
            if (timer < maxTimer) {
                timer += milliseconds;
            } else {
                // Returns true on every call in state 3, including the one that restores.
                state = savedState;
                if (type == 10) {
                    alive = false;
                }
            }
            return true;
        }
        return false;
    }

    public final void setDirection(int angle) {
        if (guardA != unnamed.GameCanvas.table[8]) {
            return;
        }
        heading = GameCanvas.normalizeAngle(angle);
    }

    /**
     * Places the first inactive unit of the group at the given position and heading.
     */
    public static void assignGroup(Unit[] units, int group, int targetX, int targetY, int angle) {
        if (guardE != unnamed.GameCanvas.table[12]) {
            return;
        }
        // Only the first not-alive unit of the group, from GameCanvas.startIdx on, is revived; if
        // none matches nothing happens.
        for (int i = GameCanvas.startIdx; i < units.length; i++) {
            Unit unit = units[i];
            if (unit.group == group && !unit.alive) {
                unit.posX = targetX;
                unit.posY = targetY;
                unit.setDirection(angle);
                unit.alive = true;
                unit.state = 2;
                // Each tryFire steps the revived unit 1024 units along its heading; a blocked step
                // deals 99 damage and ends the loop, so it advances at most two steps.
                for (int k = 0; k < 2; k++) {
                    if (unit.tryFire()) {
                        return;
                    }
                }
                return;
            }
        }

    }

    /**
     * Damages the first targeted unit in view; otherwise places a unit of the sprite's group.
     */
    public static boolean tryShoot(Unit[] units, int targetX, int targetY, int angle, Sprite sprite) {
        if (guardB != unnamed.GameCanvas.table[9]) {
            return false;
        }
        // Index 0 is never scanned; the first match takes sprite.cost damage and no unit is
        // placed.
        if (sprite.active && sprite.ranged) {
            for (int i = 1; i < GameCanvas.unitCount; i++) {
                Unit unit = units[i];
                // The angle tolerance narrows with distance, since the division happens before the
                // shift: targetDist 1000 allows 1 degree, 500 allows 3, 100 allows 15.
                if (unit != null && unit.alive && unit.active && !unit.isDead() && Math.abs(GameCanvas.angleDiff(GameCanvas.viewAngle, unit.bearing)) <= 98304000 / unit.targetDist >> 16) {
                    unit.damage(sprite.cost);
                    return true;
                }
            }
        }
        // Reached both when the sprite is not active and ranged and when no unit matched.
        assignGroup(units, sprite.kind, targetX, targetY, angle);
        return false;
    }

    public static boolean tryStrike(Unit[] units, Sprite sprite) {
        if (guardF != unnamed.GameCanvas.table[13]) {
            return false;
        }
        if (sprite.active && !sprite.ranged) {
            for (int i = 1; i < GameCanvas.unitCount; i++) {
                Unit unit = units[i];
                // Same scan as tryShoot for an active melee sprite, but also limited to
                // targets nearer than level × 128 (level 3 gives 384); no unit is placed on a
                // miss.
                if (unit != null && unit.alive && unit.active && !unit.isDead() && unit.targetDist < sprite.level << 7 && Math.abs(GameCanvas.angleDiff(GameCanvas.viewAngle, unit.bearing)) <= 98304000 / unit.targetDist >> 16) {
                    unit.damage(sprite.cost);
                    return true;
                }
            }
        }
        return false;
    }

    private static long parseFixed(String text) {
        if (guardC != unnamed.GameCanvas.table[10]) {
            return 0L;
        }
        long result = 0L;
        long frac = 0L;
        boolean neg = false;
        long scale = 1L;
        boolean seenDot = false;
        // Accepts an optional leading minus, one '.' or ',' and digits; anything else returns 0.
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case ',':
                case '.':
                    if (seenDot) {
                        return 0L;
                    }
                    seenDot = true;
                    break;
                case '-':
                    if (i != 0) {
                        return 0L;
                    }
                    neg = true;
                    break;
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    if (seenDot) {
                        scale *= 10;
                        frac = frac * 10 + (text.charAt(i) - '0');
                    } else {
                        result = result * 10 + (text.charAt(i) - '0');
                    }
                    break;
                default:
                    return 0L;
            }
        }
        // Integer part shifted into place, fraction scaled to 24 bits: "0.5" gives frac 5, scale
        // 10, so (5 << 24) / 10 is half of one.
        long scaled = result << 24 | (frac << 24) / scale;
        if (neg) {
            scaled = -scaled;
        }
        return scaled;
    }

    private static long toFixed(int v) {
        if (guardC != unnamed.GameCanvas.table[10]) {
            return 0L;
        }
        return (long) v << 24;
    }

    public static long mulScaled(long a, long b) {
        if (guardC != unnamed.GameCanvas.table[10]) {
            return 0L;
        }
        // Works on magnitudes and reapplies the sign, so the shifts below never meet a negative
        // value.
        boolean neg = false;
        long absA = a;
        long absB = b;
        if (guardB != unnamed.GameCanvas.table[9]) {
            return 0L;
        }

        if (absA < 0) {
            neg = true;
            absA = -absA;
        }
        if (absB < 0) {
            neg = !neg;
            absB = -absB;
        }
        long result = 0;
        long mask = 1;
        // For each set bit i of b, a is added scaled by 2^(i-24), giving a × b >> 24 without
        // forming the full product.
        for (int i = 0; i < 64; i++) {
            if ((absB & mask) != 0) {
                int shift = 24 - i;
                result += shift >= 0 ? absA >> shift : absA << -shift;
            }
            mask <<= 1;
        }
        if (neg) {
            result = -result;
        }
        return result;
    }

    private static long mulFixed(long value, long multiplier) {
        if (guardB != unnamed.GameCanvas.table[9]) {
            return 0L;
        }
        // The product is formed in 64 bits before the shift, so this suits moderate values such as
        // angles and ratios.
        return value * multiplier >> 24;
    }

    public static long divFixed(long value, long divisor) {
        if (guardB != unnamed.GameCanvas.table[9]) {
            return 0L;
        }
        // The dividend is pre-shifted so the quotient keeps 24 fraction bits: divFixed(3.0, 40.0)
        // gives 0.075.
        return (value << 24) / divisor;
    }

    static long powFixed(long base, int exponent) {
        if (guardD != unnamed.GameCanvas.table[11]) {
            return 0L;
        }
        // Starts from 1.0 in 24-bit fixed point, so an exponent of 0 or below returns 1.0.
        long result = 16777216L;
        for (int i = 0; i < exponent; i++) {
            result = mulScaled(result, base);
        }
        return result;
    }

    /**
     * Fixed-point arctangent: asin(x / sqrt(1 + x*x)) by a short series.
     */
    private static long atanFixed(long value) {
        long result;

        if (guardC != unnamed.GameCanvas.table[10]) {
            return 0L;
        }
        // sqrt(1 + x²) is found by 16 Newton steps starting from (term + 1) / 2.
        long squared = mulFixed(value, value);
        long term = fixedOne + squared;
        int i = 0;
        long guess = 0;
        if (guardB != unnamed.GameCanvas.table[9]) {
            guess = 0;
        } else if (term < 0) {
            throw new RuntimeException("Illegal argument exception");
        } else if (term == 0L) {
            guess = 0L;
        } else {
            guess = term + fixedOne >> 1;
            for (i = 0; i < 16; i++) {
                guess = guess + divFixed(term, guess) >> 1;
            }
        }
        // term is x / sqrt(1 + x²), which is below 1 for any finite x; the check below throws if
        // it reaches 1.0.
        term = divFixed(value, guess);

        result = 0;
        if (guardD != unnamed.GameCanvas.table[11]) {
            result = 0L;
        } else {
            long checkValue = guardF != unnamed.GameCanvas.table[13] ? 0 : term >= 0 ? term : -term;
            if (checkValue >= 1 << 24) {
                throw new RuntimeException("Illegal argument Exception");
            }
            long termSquared = mulFixed(term, term);
            // Horner form of t × (1 + t²(1/6 + t²(3/40 + t² × 15/336))), the arcsine series.
            result = mulFixed(term, fixedOne + mulFixed(termSquared, seriesCoeff3 + mulFixed(termSquared, seriesCoeff5 + mulFixed(termSquared, seriesCoeff7))));
        }
        return result;
    }

    public static int fromFixed(long value) {
        if (guardC != unnamed.GameCanvas.table[10]) {
            return 0;
        }
        // Adds one half before shifting, rounding to nearest: 2.5 in fixed point gives 3.
        return (int) (value + 8388608 >> 24);
    }
}
