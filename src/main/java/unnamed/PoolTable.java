package unnamed;

/**
 * Snooker table geometry in 16.16 inches. The origin is the blue spot, +y points to the black
 * spot, -y to the baulk end. Pockets are indexed 2 * row + col (row 0 is the +y end, col 0 is
 * x &lt; 0). Cushion sides are 0 (+y end), 1 (-y end), 2 (x &lt; 0 side) and 3 (x &gt; 0 side).
 */
public final class PoolTable
{
    /** Ball radius, also the z of a ball on the cloth. */
    public static final int BALL_RADIUS = 0x10800;
    /** Ball diameter. */
    public static final int BALL_DIAMETER = 2 * BALL_RADIUS;
    /** Radius of the D. */
    public static final int D_RADIUS = 0xB8000;
    /** Distance from the centre to the baulk line. */
    public static final int BAULK_LINE_DISTANCE = 0x294000;
    /** y of the black spot. */
    public static final int BLACK_SPOT_Y = 0x398000;
    public static final int HALF_OUTER_WIDTH = 0x230000;
    public static final int HALF_OUTER_LENGTH = 0x464000;
    public static final int OUTER_LENGTH = 2 * HALF_OUTER_LENGTH;
    /** y of the pink spot. */
    public static final int QUARTER_OUTER_LENGTH = HALF_OUTER_LENGTH / 2;
    public static final int EDGE_INSET = 0x2000;
    public static final int QUARTER_LENGTH_INSET = HALF_OUTER_WIDTH + EDGE_INSET;
    /** Where a ball centre touches the side and end cushions. */
    public static final int CUSHION_X = HALF_OUTER_WIDTH - BALL_RADIUS;
    /**
     * With the radius 1.03125 (0x10800), CUSHION_X is 35.0 - 1.03125 = 33.96875 and CUSHION_Y is
     * 70.25 - 1.03125 = 69.21875.
     */
    public static final int CUSHION_Y = HALF_OUTER_LENGTH - BALL_RADIUS;
    /** Ball placement limits. */
    public static final int INNER_HALF_X = CUSHION_X;
    public static final int INNER_HALF_Y = CUSHION_Y;
    /** Centre of the D. */
    public static final int[] HEAD_SPOT = {0, -BAULK_LINE_DISTANCE};
    /** Bottom-left and top-right corners of the top-down view. */
    public static final int[][] VIEW_CORNERS = {{-HALF_OUTER_WIDTH - 0x30000, -HALF_OUTER_LENGTH - 0x30000}, {HALF_OUTER_WIDTH + 0x30000, HALF_OUTER_LENGTH + 0x30000}};
    /** Pocket aim points, where the cushion-nose lines meet. */
    public static final int[][] POCKET_MOUTHS = {
        {-HALF_OUTER_WIDTH, HALF_OUTER_LENGTH, 0}, {HALF_OUTER_WIDTH, HALF_OUTER_LENGTH, 0},
        {-HALF_OUTER_WIDTH, 0, 0}, {HALF_OUTER_WIDTH, 0, 0},
        {-HALF_OUTER_WIDTH, -HALF_OUTER_LENGTH, 0}, {HALF_OUTER_WIDTH, -HALF_OUTER_LENGTH, 0}};
    /** Pocket capture circles {x, y, radius}, built by initPocketCircles. */
    public static int[][] POCKET_CIRCLES;
    /** Camera zone size and offsets. */
    public static final int zoneWidth = 0x3C0000;
    public static final int zoneHeight = 0x3C0000;
    public static final int pocketDepth = 0x1E0000;
    public static final int railWidth = 0x280000;
    /** Sprite depth fraction of the top-down view. */
    public static final int TOP_VIEW_DEPTH = 0x8000;
    public static final int ARC_RADIUS = 0;
    /** Along a cushion, the window where a ball centre passes into a corner or middle pocket. */
    private static final int CORNER_GAP = 0x30000;
    /**
     * CORNER_GAP is 3.0 back from each corner along the cushion. MIDDLE_GAP is 2.25 either side of
     * y = 0 and applies to the side cushions only.
     */
    private static final int MIDDLE_GAP = 0x24000;

    /**
     * Runs once on class load, so POCKET_CIRCLES is set before any other member is used.
     */
    static
    {
        initPocketCircles();
    }

    /**
     * Builds the pocket capture circles: radius 2.0, set back from each mouth.
     */
    public static void initPocketCircles()
    {
        // Each call replaces the array, so references taken earlier keep the old circles.
        POCKET_CIRCLES = new int[6][];
        for (int p = 0; p < 6; p++)
        {
            int[] m = POCKET_MOUTHS[p];
            // Within 0..5, p & 2 is set only for pockets 2 and 3, the middle pockets, which sit
            // 1.75 back; corners sit 1.0 back.
            int back = (p & 2) != 0 ? 0x1C000 : 0x10000;
            // x always moves outward, and y does too except for the middle pockets, where it stays
            // 0. Pocket 0: mouth (-35.0, 70.25) gives (-36.0, 71.25), radius 2.0.
            POCKET_CIRCLES[p] = new int[] {m[0] < 0 ? m[0] - back : m[0] + back, m[1] == 0 ? 0 : (m[1] < 0 ? m[1] - 0x10000 : m[1] + 0x10000), 0x20000};
        }
    }

    /**
     * 16.16 product. The long holds the full 32.32 value, so only a result beyond about ±32768.0
     * wraps when cast back to int.
     */
    private static int mul(int a, int b)
    {
        return (int) ((long) a * b >> 16);
    }

    /**
     * Crossing of the line p + t*d with the line q + s*e (x, y only), written to out. False when
     * the lines are parallel (nothing written) or the crossing lies behind p (t &lt; 0).
     */
    public static boolean intersectSegments(int[] out, int[] p, int[] d, int[] q, int[] e)
    {
        // Cross product of the directions. Values that shift down to 0 also count as parallel.
        long cross = ((long) d[0] * e[1] - (long) d[1] * e[0]) >> 16;
        if (cross == 0)
            return false;
        long num = ((long) (q[0] - p[0]) * e[1] - (long) (q[1] - p[1]) * e[0]) >> 16;
        // t is 16.16 in units of d: t = 0x10000 means the point p + d.
        long t = (num << 16) / cross;
        // Crossings more than about 32767.0 steps of d away return false without writing out.
        if (t > 0x7FFF0000L || t < -0x7FFF0000L)
            return false;
        out[0] = p[0] + (int) ((long) d[0] * t >> 16);
        out[1] = p[1] + (int) ((long) d[1] * t >> 16);
        // A crossing behind p is still written to out before false is returned.
        return t >= 0;
    }

    /**
     * Centre of the ball moving from origin toward foot (the foot of target on its path) when it
     * first touches target: foot minus sqrt((r1 + r2)^2 - |target - foot|^2) along the path.
     */
    public static void resolveBallCollision(int[] out, int[] origin, int[] foot, int[] target, int r1, int r2)
    {
        int[] u = {foot[0] - origin[0], foot[1] - origin[1]};
        Vec.normalizeCopy(u, u);
        int dx = target[0] - foot[0], dy = target[1] - foot[1], r = r1 + r2;
        // Needs |target - foot| <= r1 + r2. With two balls of radius 1.03125 and target on the
        // path, back is 2.0625, one diameter short of foot.
        int back = FixedMath.sqrt(mul(r, r) - mul(dx, dx) - mul(dy, dy));
        out[0] = foot[0] - mul(u[0], back);
        out[1] = foot[1] - mul(u[1], back);
    }

    /**
     * First point where the ray from pos along dir reaches the cushion-contact rectangle, written
     * to out; returns its side, or -1 when there is no forward hit.
     */
    public static int projectToCushion(int[] out, int[] pos, int[] dir)
    {
        long best = Long.MAX_VALUE;
        int side = -1;
        for (int s = 0; s < 4; s++)
        {
            // Sides 0 and 1 test y, sides 2 and 3 test x. A wall is tried only when dir moves
            // toward it.
            int axis = s < 2 ? 1 : 0, d = dir[axis];
            int wall = (s & 1) == 0 ? (s < 2 ? CUSHION_Y : -CUSHION_X) : (s < 2 ? -CUSHION_Y : CUSHION_X);
            if (d == 0 || (d > 0) != (wall > 0))
                continue;
            // t is 16.16 in units of dir; t < 0 means pos is already beyond that wall. On a tie
            // the lower side wins.
            long t = ((long) (wall - pos[axis]) << 16) / d;
            if (t >= 0 && t < best)
            {
                best = t;
                side = s;
            }
        }
        if (side != -1)
        {
            out[0] = pos[0] + (int) ((long) dir[0] * best >> 16);
            out[1] = pos[1] + (int) ((long) dir[1] * best >> 16);
        }
        return side;
    }

    /**
     * If the move from -&gt; to crosses a cushion outside the pocket openings, mirrors the overshoot
     * back onto the table into outPos (which may be from or to), but no deeper than from lies (a
     * probe's move can be a whole run), writes the cushion's inward unit normal to outNormal and
     * returns the side; otherwise returns -1.
     */
    public static int resolveCushionBounce(int[] outPos, int[] outNormal, int[] from, int[] to)
    {
        int x = to[0], y = to[1], side = -1;
        int ax = x < 0 ? -x : x, ay = y < 0 ? -y : y;
        // Only a move that starts on or inside the side line and ends beyond it counts, so x !=
        // from[0] in the division below.
        if (ax > CUSHION_X && (from[0] < 0 ? -from[0] : from[0]) <= CUSHION_X)
        {
            int c = x < 0 ? -CUSHION_X : CUSHION_X;
            int cy = from[1] + (int) ((long) (to[1] - from[1]) * (c - from[0]) / (x - from[0]));
            int acy = cy < 0 ? -cy : cy;
            // The crossing must lie outside both the corner and the middle openings. Inside an
            // opening no side bounce is reported.
            if (acy < CUSHION_Y - CORNER_GAP && acy > MIDDLE_GAP)
            {
                // far: the plain mirror 2c - x would lie deeper than from. Then the point keeps
                // from's depth, with y mirrored about the crossing. Example, c > 0: from c - 1.0
                // and to c + 3.0 mirror to c - 3.0, so x becomes c - 1.0.
                boolean far = ((2 * c - x - from[0]) ^ c) < 0;
                y = far ? 2 * cy - from[1] : y;
                x = far ? from[0] : 2 * c - x;
                side = c < 0 ? 2 : 3;
            }
        }
        // End cushions are tried only when no side bounce was found.
        if (side == -1 && ay > CUSHION_Y && (from[1] < 0 ? -from[1] : from[1]) <= CUSHION_Y)
        {
            int c = y < 0 ? -CUSHION_Y : CUSHION_Y;
            int cx = from[0] + (int) ((long) (to[0] - from[0]) * (c - from[1]) / (y - from[1]));
            // The end cushions have no middle opening, so only the corner gaps apply.
            if ((cx < 0 ? -cx : cx) < CUSHION_X - CORNER_GAP)
            {
                boolean far = ((2 * c - y - from[1]) ^ c) < 0;
                x = far ? 2 * cx - from[0] : x;
                y = far ? from[1] : 2 * c - y;
                side = c < 0 ? 1 : 0;
            }
        }
        if (side == -1)
            return -1;
        outPos[0] = x;
        outPos[1] = y;
        // Normals point into the table: side 2 (x < 0) gets +x, side 0 (+y end) gets -y.
        outNormal[0] = side == 2 ? 0x10000 : side == 3 ? -0x10000 : 0;
        outNormal[1] = side == 1 ? 0x10000 : side == 0 ? -0x10000 : 0;
        return side;
    }

    /**
     * Distance from pos to the cushion-contact line of side.
     */
    public static int distanceToCushion(int[] pos, int side)
    {
        // Positive on the table side of the line, negative beyond it. Any side other than 0, 1 or
        // 2 is treated as 3.
        switch (side)
        {
            case 0:
                return CUSHION_Y - pos[1];
            case 1:
                return CUSHION_Y + pos[1];
            case 2:
                return CUSHION_X + pos[0];
            default:
                return CUSHION_X - pos[0];
        }
    }

    /**
     * Side of the cushion nearest pos.
     */
    public static int nearestCushionSide(int[] pos)
    {
        int best = 0;
        // Strict < keeps the lower side on a tie.
        for (int s = 1; s < 4; s++)
            if (distanceToCushion(pos, s) < distanceToCushion(pos, best))
                best = s;
        return best;
    }

    /**
     * Index of the pocket nearest pos.
     */
    public static int pocketRegion(int[] pos)
    {
        // y exactly at ±QUARTER_OUTER_LENGTH counts as the middle row, and x = 0 as col 1.
        int row = pos[1] > QUARTER_OUTER_LENGTH ? 0 : pos[1] < -QUARTER_OUTER_LENGTH ? 2 : 1;
        return 2 * row + (pos[0] < 0 ? 0 : 1);
    }

    /**
     * Clamps a point onto the area a ball centre can reach.
     */
    public static void clamp(int[] p)
    {
        p[0] = p[0] < -CUSHION_X ? -CUSHION_X : p[0] > CUSHION_X ? CUSHION_X : p[0];
        p[1] = p[1] < -CUSHION_Y ? -CUSHION_Y : p[1] > CUSHION_Y ? CUSHION_Y : p[1];
    }
}
