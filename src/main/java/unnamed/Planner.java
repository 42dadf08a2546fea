package unnamed;

/**
 * The computer player's shot search. It lists pots (ghost-ball aim at each ball on, into each
 * pocket, with clear paths) on the BoardView, or safe contacts when it sees no pot, scores them
 * with Move and keeps the best by value.
 */
public final class Planner
{
    /** Chance in percent of seeing each pot. */
    private static int cutoff = 100;
    /** Candidates kept. */
    private static int maxCount = 15;
    /** The pick is random among this many of the best. */
    private static int depth = 1;
    /** Skill 0..10; from 3 up the cue ball's leave counts. */
    private static int level = 10;
    private BoardView board;
    private FlockSimulation sim;
    private Move[] moves = new Move[15];
    private int count;
    private final int[] dir = new int[2];
    private final int[] aim = new int[2];

    public static void configure(int seeChance, int candidates, int pickDepth, int skill)
    {
        cutoff = seeChance;
        maxCount = candidates;
        depth = pickDepth;
        level = skill;
    }

    public final void bind(BoardView b, FlockSimulation s)
    {
        board = b;
        sim = s;
    }

    public final boolean hasCandidates()
    {
        return count > 0;
    }

    /**
     * One of the best candidates: the best for a strong player, one of the top few otherwise.
     */
    public final Move pickBest()
    {
        int n = depth < count ? depth : count;
        // n never exceeds count, so while count > 0 the pick is a filled slot at index 0 to n - 1.
        return moves[n > 1 ? FlockSimulation.randomInRange(0, n - 1) : 0];
    }

    /**
     * Lists and scores the shots at the balls on among activeMask. With the cue ball in hand it
     * also tries five spots in the D and marks those moves with status 2.
     */
    public final void plan(int activeMask)
    {
        // Reallocated when configure has changed maxCount; earlier moves are dropped.
        if (moves.length != maxCount)
            moves = new Move[maxCount];
        count = 0;
        // The cue ball's position is moved to each in-hand spot and put back at the end.
        int[] cue = board.displayPos[0];
        int cx = cue[0], cy = cue[1];
        int on = sim.targetMask() & activeMask;
        if (FlockSimulation.ballInHand)
        {
            int r = PoolTable.D_RADIUS * 3 / 4, s = r * 7 / 10;
            // Five points on an arc of radius r around the head spot: (-r,0), (-s,-s), (0,-r),
            // (s,-s), (r,0). Since s is about r / sqrt 2, the diagonals stay near the same circle.
            int[] spots = {-r, 0, -s, -s, 0, -r, s, -s, r, 0};
            for (int k = 0; k < 10; k += 2)
            {
                cue[0] = PoolTable.HEAD_SPOT[0] + spots[k];
                cue[1] = PoolTable.HEAD_SPOT[1] + spots[k + 1];
                // Only spots where findBlocker returns -1 against the other active balls are
                // searched.
                if (FlockSimulation.findBlocker(null, cue, activeMask & ~1, 0) == -1)
                    search(on, activeMask, true);
            }
        }
        else
            search(on, activeMask, false);
        cue[0] = cx;
        cue[1] = cy;
    }

    private void search(int on, int activeMask, boolean inHand)
    {
        int before = count;
        // Index 0, the cue ball, is never a target. Each ball-pocket pair is seen with a chance of
        // cutoff percent.
        for (int i = 1; i < FlockSimulation.unitCount; i++)
            if ((on & (1 << i)) != 0)
                for (int p = 0; p < 6; p++)
                    if (FlockSimulation.randomInRange(0, 99) < cutoff)
                        tryPot(i, p, activeMask, inHand);
        // Safeties are tried only when this search added no pot; with the cue ball in hand this is
        // decided per spot.
        if (count == before)
            for (int i = 1; i < FlockSimulation.unitCount; i++)
                if ((on & (1 << i)) != 0)
                    trySafe(i, activeMask, inHand);
    }

    private static int mul(int a, int b)
    {
        return (int) ((long) a * b >> 16);
    }

    /**
     * Slowest speed whose straight run from rest spin covers dist (at most ForceField.maxSpeed).
     */
    private static int launchSpeed(int dist)
    {
        int lo = 0, hi = ForceField.maxSpeed;
        // When full speed falls short, full speed is returned anyway.
        if (ForceField.stopDistance(hi, 0) < dist)
            return hi;
        // Bisection stops when the range is within 64 raw units (about 0.001 in/s). Returning hi
        // means the run covers at least dist, as long as stopDistance grows with speed.
        while (hi - lo > 64)
        {
            int mid = (lo + hi) >>> 1;
            if (ForceField.stopDistance(mid, 0) < dist)
                lo = mid;
            else
                hi = mid;
        }
        return hi;
    }

    private static int powerFor(int speed)
    {
        int p = (int) (((long) speed << 16) / ForceField.maxSpeed);
        // Power is clamped to 0x1000..0x10000, which is 1/16 to full.
        return p < 0x1000 ? 0x1000 : p > 0x10000 ? 0x10000 : p;
    }

    private void tryPot(int i, int p, int activeMask, boolean inHand)
    {
        int[][] pos = board.displayPos;
        int[] b = pos[i], cue = pos[0], m = PoolTable.POCKET_MOUTHS[p];
        int[] u = {m[0] - b[0], m[1] - b[1]};
        int potDist = Vec.normalizeCopy(u, u);
        // Middle pockets only take balls that come in at less than 60 degrees from square.
        if ((p & 2) != 0 && (u[0] < 0 ? -u[0] : u[0]) < 0x8000)
            return;
        // Ghost-ball aim: the cue ball's centre sits one diameter behind the object ball on the
        // pot line.
        aim[0] = b[0] - mul(u[0], PoolTable.BALL_DIAMETER);
        aim[1] = b[1] - mul(u[1], PoolTable.BALL_DIAMETER);
        dir[0] = aim[0] - cue[0];
        dir[1] = aim[1] - cue[1];
        int cueDist = Vec.normalizeCopy(dir, dir);
        // cut is the cosine between the cue path and the pot line; below 0x3333 (0.2, about 78
        // degrees) the cut is too thin.
        int cut = mul(dir[0], u[0]) + mul(dir[1], u[1]);
        // The cue path must meet ball i first, and the pot line must be clear of every other
        // active ball.
        if (cueDist == 0 || cut < 0x3333 || FlockSimulation.findNearest(pos, cue, dir, null, activeMask) != i
                || FlockSimulation.findNearest(pos, b, u, null, activeMask & ~(1 << i)) != -1)
            return;
        // The object ball takes the cue's speed times cut, so the cue needs the speed reaching the
        // pocket plus 6 inches, divided by cut. Cut 0.5 with 40 needed gives 80.
        int hit = (int) (((long) launchSpeed(potDist + 0x60000) << 16) / cut);
        hit = hit > ForceField.maxSpeed ? ForceField.maxSpeed : hit;
        Move mv = new Move();
        mv.type = 1;
        mv.targetIndex = mv.nearestIndex = (short) i;
        mv.pocketIndex = (short) p;
        // Enough power to cover cueDist and still hold speed hit at contact.
        mv.power = powerFor(launchSpeed(cueDist + ForceField.stopDistance(hit, 0)));
        mv.distance = cueDist + potDist;
        // 0xB505 is about 0.7071 (cos 45 degrees), so cuts wider than 45 degrees get status 0.
        if (cut < 0xB505)
            mv.addStatus(0);
        if (level >= 3)
        {
            // The cue ball leaves along the tangent line with the sideways share of its speed.
            int[] t = {dir[0] - mul(u[0], cut), dir[1] - mul(u[1], cut)};
            Vec.normalizeCopy(t, t);
            // The sideways share is sqrt(1 - cut^2), the sine of the cut angle.
            int run = ForceField.stopDistance(mul(hit, FixedMath.sqrt(0x10000 - mul(cut, cut))), 0);
            mv.cueLeave[0] = aim[0] + mul(t[0], run);
            mv.cueLeave[1] = aim[1] + mul(t[1], run);
            PoolTable.clamp(mv.cueLeave);
            // After a ball in redMask, the next is any of balls 1 to 6 (0x7e); else the reds while
            // any is active; else ball i + 1.
            int next = (FlockSimulation.redMask & (1 << i)) != 0 ? 0x7e
                    : (FlockSimulation.redMask & activeMask) != 0 ? FlockSimulation.redMask : 1 << (i + 1);
            mv.pairedIndex = (short) nearest(next & activeMask & ~(1 << i), mv.cueLeave);
            if (mv.pairedIndex != -1)
                mv.pairedPocketIndex = (short) PoolTable.pocketRegion(pos[mv.pairedIndex]);
        }
        add(mv, aim, inHand);
    }

    private void trySafe(int i, int activeMask, boolean inHand)
    {
        int[][] pos = board.displayPos;
        int cueDist = 0;
        // Full ball, else thin on either side (aim moved sideways by BALL_DIAMETER - 0.25), as at the break.
        for (int k = 0; k < 3 && (k == 0 || FlockSimulation.findNearest(pos, pos[0], dir, null, activeMask) != i); k++)
        {
            dir[0] = pos[i][0] - pos[0][0];
            dir[1] = pos[i][1] - pos[0][1];
            // w is 0, then +(BALL_DIAMETER - 0.25), then -(BALL_DIAMETER - 0.25), moving the aim
            // along the perpendicular (-dir[1], dir[0]).
            int w = (k % 2 - k / 2) * (PoolTable.BALL_DIAMETER - 0x4000);
            Vec.normalizeCopy(dir, dir);
            aim[0] = pos[i][0] - mul(dir[1], w);
            aim[1] = pos[i][1] + mul(dir[0], w);
            dir[0] = aim[0] - pos[0][0];
            dir[1] = aim[1] - pos[0][1];
            cueDist = Vec.normalizeCopy(dir, dir);
        }
        // Whichever aim the loop ended on must still meet ball i first.
        if (cueDist == 0 || FlockSimulation.findNearest(pos, pos[0], dir, null, activeMask) != i)
            return;
        Move mv = new Move();
        mv.type = 5;
        mv.targetIndex = mv.nearestIndex = (short) i;
        // Enough power to run 6 inches beyond the contact point.
        mv.power = powerFor(launchSpeed(cueDist + 0x60000));
        mv.distance = cueDist;
        add(mv, aim, inHand);
    }

    private int nearest(int mask, int[] point)
    {
        int best = -1;
        long bestSq = Long.MAX_VALUE;
        // Only indices 0 to 21 are scanned.
        for (int i = 0; i < 22; i++)
        {
            if ((mask & (1 << i)) != 0)
            {
                long dx = board.displayPos[i][0] - point[0], dy = board.displayPos[i][1] - point[1];
                // Squares are taken in long to avoid overflow; strict < keeps the lowest index on
                // ties.
                if (dx * dx + dy * dy < bestSq)
                {
                    bestSq = dx * dx + dy * dy;
                    best = i;
                }
            }
        }
        return best;
    }

    /**
     * Scores mv and keeps it among the best maxCount, ordered by value.
     */
    private void add(Move mv, int[] aimPoint, boolean inHand)
    {
        mv.aimPoint[0] = aimPoint[0];
        mv.aimPoint[1] = aimPoint[1];
        if (inHand)
        {
            mv.addStatus(2);
            mv.cuePlacement[0] = board.displayPos[0][0];
            mv.cuePlacement[1] = board.displayPos[0][1];
        }
        mv.computeScore(board);
        mv.computeAffinity(board);
        mv.updateStats(board, mv.nearestIndex, -1);
        // When full, k starts at maxCount, so mv stays only if it beats the last entry, which then
        // drops off. Strict < keeps older moves ahead on equal value.
        int k = count < maxCount ? count++ : maxCount;
        while (k > 0 && moves[k - 1].value < mv.value)
        {
            // This guard ensures moves[maxCount] is never written.
            if (k < maxCount)
                moves[k] = moves[k - 1];
            k--;
        }
        if (k < maxCount)
            moves[k] = mv;
    }
}
