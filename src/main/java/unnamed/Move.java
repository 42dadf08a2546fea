/*
 * Scores one candidate move against a BoardView. computeScore sums weighted 16.16 terms from
 * power, top spin, flag bits, distance, status bit 0 and positions from b.displayPos and
 * PoolTable. It clamps the sum at 100.0 and maps it into BOUNDS[type]. computeAffinity maps
 * computeRange, scaled by closeness, into the same bounds. updateStats builds value and weights it
 * by the integer score, so computeScore must run before it. copy gives a Move with its own
 * coordinate arrays.
 */
package unnamed;

/**
 * Scoring record for one candidate move. Fields ending in Index index BoardView.displayPos or
 * PoolTable tables, and positions and scores are 16.16 fixed point unless noted.
 */
public final class Move {
    /**
     * Non-safety scoring and computeAffinity measure from displayPos[0] to this unit; computeRange
     * type 3 measures from it to targetIndex.
     */
    public short nearestIndex;
    public short cushionSide;
    public short pairedPocketIndex;
    public int type;
    /**
     * The value -1 means no paired unit, and updateStats then skips both paired terms.
     */
    public short pairedIndex = -1;
    public int flags;
    public int[] cuePlacement;
    public int value;
    public int[] aimPoint;
    public int score;
    public int statusBits;
    public short targetIndex;
    public int[] cueLeave;
    /**
     * Starts at 100; for types 5 and 6 updateStats floors it at 0 and adds 100 minus it, so an
     * untouched move adds nothing there.
     */
    public int health;
    public int power;
    public int topSpin;
    public int sideSpin;
    public int distance;
    public int affinity;
    public short pocketIndex;
    public short slot;
    // lower and upper bound of the final score, per move type
    public static final int[][] BOUNDS = {
        { 0, 0 },
        { 10, 90 }, { 50, 100 },
        { 30, 100 }, { 60, 100 },
        { 10, 50 }, { 30, 80 }, { 50, 90 }
    };
    /**
     * computeScore divides distance by SCALE_FULL and reach by SCALE, capping each ratio at 1.0,
     * so distances past these lengths add no more.
     */
    public static final int SCALE_FULL = PoolTable.OUTER_LENGTH << 1;
    public static final int SCALE = PoolTable.OUTER_LENGTH;

    public Move() {
        statusBits = 0;
        health = 100;
        aimPoint = new int[2];
        cuePlacement = new int[2];
        cueLeave = new int[2];
    }

    /**
     * Every field is copied into a new Move with its own arrays, so later writes to either move's
     * aimPoint, cueLeave or cuePlacement leave the other alone.
     */
    public final Move copy() {
        Move m = new Move();
        m.power = power;
        m.topSpin = topSpin;
        m.sideSpin = sideSpin;
        m.aimPoint[0] = aimPoint[0];
        m.aimPoint[1] = aimPoint[1];
        m.cueLeave[0] = cueLeave[0];
        m.cueLeave[1] = cueLeave[1];
        m.cuePlacement[0] = cuePlacement[0];
        m.cuePlacement[1] = cuePlacement[1];
        m.targetIndex = targetIndex;
        m.nearestIndex = nearestIndex;
        m.pairedIndex = pairedIndex;
        m.pairedPocketIndex = pairedPocketIndex;
        m.pocketIndex = pocketIndex;
        m.cushionSide = cushionSide;
        m.value = value;
        m.type = type;
        m.score = score;
        m.distance = distance;
        m.flags = flags;
        m.statusBits = statusBits;
        m.slot = slot;
        m.health = health;
        m.affinity = affinity;

        return m;
    }

    /**
     * Types 5 to 7 are safeties. They take the target-distance branch in computeScore and never add
     * computeRange there.
     */
    public final boolean isSafetyType() {
        return type == 5 || type == 6 || type == 7;
    }

    /**
     * Weights in 16.16: each unit of power and of absolute top spin adds 10, distance up to 20,
     * status bit 0 adds 30, reach up to 70 and range up to 20. Example for type 1: a raw sum of
     * 50.0 becomes 0.5, times the span 80 gives 40.0, plus the lower bound 10 gives 50. Only the
     * top is clamped, so a negative sum lands below the lower bound. type must index BOUNDS, 0 to
     * 7.
     */
    public final void computeScore(BoardView b) {
        score = 0;

        // type 0 is never scored
        if (type == 0)
            return;

        // 16.16 fixed-point products, rounded towards zero
        score += ((0xa0000 ^ power) & 0x8000000) != 0 ? -(int) (-655360L * power >> 16) : (int) (655360L * power >> 16);
        // The absolute value keeps top spin and back spin scoring alike.
        int absTopSpin = topSpin < 0 ? -topSpin : topSpin;
        score += ((0xa0000 ^ absTopSpin) & 0x8000000) != 0 ? -(int) (-655360L * absTopSpin >> 16) : (int) (655360L * absTopSpin >> 16);

        if (flags != 0) {
            // 655360 is 10.0, added once per count that FixedMath.bitCount returns for flags.
            int flagBits = FixedMath.bitCount(flags);
            score += 655360 * flagBits;
        }

        // Example: a distance of one OUTER_LENGTH gives 0.5 and adds 10.0.
        int ratio = (int) (((long) distance << 16) / SCALE_FULL);
        int capped = 0x10000 < ratio ? 0x10000 : ratio;
        score += ((capped ^ 0x140000) & 0x8000000) != 0 ? -(int) (-capped * 1310720L >> 16) : (int) (capped * 1310720L >> 16);

        if (hasStatus(0)) {
            score += 1966080;
        }

        // Other moves measure from unit 0 to nearestIndex and add the squared range term.
        // Safeties measure to targetIndex instead.
        if (!isSafetyType()) {
            // Distance from unit 0 to nearestIndex over SCALE, capped at 1.0, times 70.0
            // (4587520); a unit a full SCALE away or farther adds all 70.
            int dx = b.displayPos[0][0] - b.displayPos[nearestIndex][0];
            int dy = b.displayPos[0][1] - b.displayPos[nearestIndex][1];
            int dist = FixedMath.sqrt((int)((long)dx * dx >> 16) + (int)((long)dy * dy >> 16));
            int reach = (int) (((long) dist << 16) / SCALE);
            int reachCapped = 0x10000 < reach ? 0x10000 : reach;
            score += ((reachCapped ^ 0x460000) & 0x8000000) != 0 ? -(int) (-reachCapped * 4587520L >> 16) : (int) (reachCapped * 4587520L >> 16);

            // computeRange is squared and at most 1.0, so this adds 0 to 20.0.
            int range = computeRange(b);
            score += ((range ^ 0x140000) & 0x8000000) != 0 ? -(int) (-range * 1310720L >> 16) : (int) (range * 1310720L >> 16);
        } else {
            int dx = b.displayPos[0][0] - b.displayPos[targetIndex][0];
            int dy = b.displayPos[0][1] - b.displayPos[targetIndex][1];
            int dist = FixedMath.sqrt((int)((long)dx * dx >> 16) + (int)((long)dy * dy >> 16));
            int reach = (int) (((long) dist << 16) / SCALE);
            int reachCapped = 0x10000 < reach ? 0x10000 : reach;
            score += ((reachCapped ^ 0x460000) & 0x8000000) != 0 ? -(int) (-reachCapped * 4587520L >> 16) : (int) (reachCapped * 4587520L >> 16);
        }

        // clamp to 100.0, normalise and map into the type's bounds
        score = (int) (((long) (0x640000 < score ? 0x640000 : score) << 16) / 0x640000);
        score = (((BOUNDS[type][1] - BOUNDS[type][0] << 16) ^ score) & 0x8000000) != 0 ? -(int) ((long) -(BOUNDS[type][1] - BOUNDS[type][0] << 16) * score >> 16) : (int) ((long) (BOUNDS[type][1] - BOUNDS[type][0] << 16) * score >> 16);
        score += BOUNDS[type][0] < 0 ? -(-BOUNDS[type][0] << 16) : BOUNDS[type][0] << 16;
        // Truncates toward zero, so 47.5 becomes 47 and -2.5 becomes -2.
        score = score < 0 ? -(-score >> 16) : score >> 16;
    }

    /**
     * Stores in affinity the range term scaled by closeness to nearestIndex, mapped into
     * BOUNDS[type]. Half of SCALE already counts as full distance.
     */
    public final void computeAffinity(BoardView b) {
        // Example for type 3, bounds 30 to 100: with unit 0 at least SCALE/2 from nearestIndex,
        // closeness is 1.0, so a range of 0.25 stays 0.25; times the span 70 gives 17.5, plus 30
        // gives 47.5, truncated to 47. Types other than 1 to 4 get range 0 and so the lower bound.
        int cdx = b.displayPos[0][0] - b.displayPos[nearestIndex][0];
        int cdy = b.displayPos[0][1] - b.displayPos[nearestIndex][1];
        int cdist = FixedMath.sqrt((int)((long)cdx * cdx >> 16) + (int)((long)cdy * cdy >> 16));
        int ratio = (int) (((long) cdist << 16) / (SCALE >> 1));
        int closeness = 0x10000 < ratio ? 0x10000 : ratio;
        int term = computeRange(b);
        term = ((term ^ closeness) & 0x8000000) != 0 ? -(int) ((long) -term * closeness >> 16) : (int) ((long) term * closeness >> 16);

        // map into the type's bounds
        term = (((BOUNDS[type][1] - BOUNDS[type][0] << 16) ^ term) & 0x8000000) != 0 ? -(int) ((long) -(BOUNDS[type][1] - BOUNDS[type][0] << 16) * term >> 16) : (int) ((long) (BOUNDS[type][1] - BOUNDS[type][0] << 16) * term >> 16);
        term += BOUNDS[type][0] << 16;
        term = term < 0 ? -(-term >> 16) : term >> 16;

        affinity = term;
    }

    /**
     * Types 1 and 2 measure targetIndex to its pocket mouth over 84, type 3 nearestIndex to
     * targetIndex over 12, type 4 targetIndex to cushionSide over 24. Each distance is clamped
     * first, so the fraction lies in 0 to 1.0 before squaring. Example: type 1 at 42 gives 0.5,
     * squared 0.25. Other types return 0.
     */
    public final int computeRange(BoardView b) {
        int fraction = 0;

        switch (type) {
            case 1:
            case 2: {
                int dx = b.displayPos[targetIndex][0] - PoolTable.POCKET_MOUTHS[pocketIndex][0];
                int dy = b.displayPos[targetIndex][1] - PoolTable.POCKET_MOUTHS[pocketIndex][1];
                int dist = FixedMath.sqrt((int)((long)dx * dx >> 16) + (int)((long)dy * dy >> 16));
                int clamped = dist < 0 ? 0 : dist > 84 << 16 ? 84 << 16 : dist;
                fraction = (int) (((long) clamped << 16) / (84 << 16));
                break;
            }
            case 3: {
                int dx = b.displayPos[nearestIndex][0] - b.displayPos[targetIndex][0];
                int dy = b.displayPos[nearestIndex][1] - b.displayPos[targetIndex][1];
                int dist = FixedMath.sqrt((int)((long)dx * dx >> 16) + (int)((long)dy * dy >> 16));
                int clamped = dist < 0 ? 0 : dist > 12 << 16 ? 12 << 16 : dist;
                fraction = (int) (((long) clamped << 16) / (12 << 16));
                break;
            }
            case 4: {
                int dist = PoolTable.distanceToCushion(b.displayPos[targetIndex], cushionSide);
                int clamped = dist < 0 ? 0 : dist > 24 << 16 ? 24 << 16 : dist;
                fraction = (int) (((long) clamped << 16) / (24 << 16));
                break;
            }
            default:
                break;
        }

        // squared in fixed point
        fraction = ((fraction ^ fraction) & 0x8000000) != 0 ? -(int) ((long) -fraction * fraction >> 16) : (int) ((long) fraction * fraction >> 16);
        return fraction;
    }

    /**
     * Reads score as the integer computeScore left, then sums 16.16 terms into value and scales
     * them by the unscored share (100 - score)/100.
     */
    public final void updateStats(BoardView b, int nearestIdx, int aimIdx) {
        value = 0;
        if (pairedIndex != -1) {
            int tc_dx = cueLeave[0] - b.displayPos[pairedIndex][0];
            int tc_dy = cueLeave[1] - b.displayPos[pairedIndex][1];
            int tc_dist = FixedMath.sqrt((int)((long)tc_dx * tc_dx >> 16) + (int)((long)tc_dy * tc_dy >> 16));
            // Gives 1.0 when cueLeave sits on the paired unit and falls to 0 at 48. Farther still,
            // it goes negative, since nothing clamps it.
            int nearness = (int) (((long) ((48 << 16) - tc_dist) << 16) / (48 << 16));
            // 0x280000 is 40.0, so the paired unit's nearness adds up to 40.
            value += ((0x280000 ^ nearness) & 0x8000000) != 0 ? -(int) (-2621440L * nearness >> 16) : (int) (2621440L * nearness >> 16);

            int pt_dx = b.displayPos[pairedIndex][0] - PoolTable.POCKET_MOUTHS[pairedPocketIndex][0];
            int pt_dy = b.displayPos[pairedIndex][1] - PoolTable.POCKET_MOUTHS[pairedPocketIndex][1];
            int pt_dist = FixedMath.sqrt((int)((long)pt_dx * pt_dx >> 16) + (int)((long)pt_dy * pt_dy >> 16));
            // Same form over 84: 1.0 at the paired pocket mouth, 0 at 84 away, then times 20.0.
            int pocketNearness = (int) (((long) ((84 << 16) - pt_dist) << 16) / (84 << 16));
            value += ((0x140000 ^ pocketNearness) & 0x8000000) != 0 ? -(int) (-1310720L * pocketNearness >> 16) : (int) (1310720L * pocketNearness >> 16);
        }

        // -1 disables the bonus; a target equal to aimIdx adds 20.0.
        if (aimIdx != -1) {
            if (targetIndex == aimIdx) {
                value += 1310720;
            }
        }

        // Only types 5 and 6 score by health; type 7, though a safety, takes the point-value
        // branch.
        if (type == 5 || type == 6) {
            health = 0 > health ? 0 : health;
            value += 100 - health < 0 ? -(-(100 - health) << 16) : 100 - health << 16;
        } else {
            value += 655360 * FlockSimulation.pointValue(targetIndex);
            // When b.onTable leaves at most two counts in redMask, flag bits within redMask add
            // 10.0 per count.
            int ballCount = FixedMath.bitCount(b.onTable(FlockSimulation.redMask));
            if (ballCount <= 2) {
                int deadCount = FixedMath.bitCount(flags & FlockSimulation.redMask);
                value += 655360 * deadCount;
            }
        }

        // weight by the remaining share of the score
        int weight = (int) (((long) (6553600 - (score < 0 ? -(-score << 16) : score << 16)) << 16) / 0x640000);
        value = ((value ^ weight) & 0x8000000) != 0 ? -(int) ((long) -value * weight >> 16) : (int) ((long) value * weight >> 16);
        value = value < 0 ? -(-value >> 16) : value >> 16;
    }

    /**
     * Java keeps only the low five bits of the shift count, so index 32 tests bit 0 again.
     */
    public final boolean hasStatus(int index) {
        if ((statusBits & (1 << index)) != 0)
            return true;

        return false;
    }

    public final void addStatus(int bit) {
        statusBits |= (1 << bit);
    }
}
