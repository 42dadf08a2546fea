package unnamed;

/**
 * Ball physics in 16.16: friction while a ball skids, rolling resistance, side spin, ball-ball and
 * cushion collisions. Speeds are inches per second; spin is {side, top} as a surface speed, where
 * natural rolling has top spin equal to the speed.
 */
public final class ForceField
{
    /** Cue-ball speed at full power. */
    public static final int maxSpeed = FixedMath.parse("150.0");
    /** Spin per unit of cue offset at full power. */
    public static final int maxSpin = FixedMath.parse("187.5");
    /** Sliding friction deceleration. */
    public static final int slideFriction = FixedMath.parse("60.0");
    /** Side spin decay per second. */
    public static final int sideSpinDecay = FixedMath.parse("10.0");
    /** Speed kept by the striking ball after a hit. */
    public static final int restitution = FixedMath.parse("0.9");
    /** Pull of a pocket on a ball at its jaws. */
    public static final int pocketPull = FixedMath.parse("60.0");
    /** Rolling deceleration. */
    private static final int ROLL = FixedMath.parse("20.0");
    /** Cushion restitution. */
    private static final int CUSHION = FixedMath.parse("0.75");
    /** Share of side spin turned into speed along a cushion. */
    private static final int SIDE = FixedMath.parse("0.25");
    /** Slip lost per unit of speed a skidding ball gains or loses (1 + 5/2, solid sphere). */
    private static final int SLIP = FixedMath.parse("3.5");
    /** Below this slip a ball counts as rolling. */
    private static final int EPS = 0x400;
    /**
     * Scratch space shared by every resolvePair call, so calls must not overlap.
     */
    private static final int[] normal = new int[2];

    private static int mul(int a, int b)
    {
        // 16.16 product through a long so the intermediate cannot overflow: mul(0x20000, 0x18000)
        // = 0x30000 (2 * 1.5 = 3).
        return (int) ((long) a * b >> 16);
    }

    private static int div(int a, int b)
    {
        // A zero b throws ArithmeticException.
        return (int) (((long) a << 16) / b);
    }

    /** Top spin of a ball rolling without slip at speed. */
    public static int rollingSpin(int speed)
    {
        return speed;
    }

    /** Time until a ball at speed with top spin stops skidding. */
    public static int skidTime(int speed, int spin)
    {
        int s = spin - rollingSpin(speed);
        // The + 1 (one raw unit) keeps the result above 0; callers subtract it again. Speed 150
        // with spin 0 gives a slip of 150 over 3.5 * 60 = 210, about 0.714 s.
        return div(s < 0 ? -s : s, mul(SLIP, slideFriction)) + 1;
    }

    /** Speed along the path when skidding ends after the time skidTime(speed, spin) - 1. */
    private static int rollSpeed(int speed, int spin, int t)
    {
        // A ball with more top spin than rolling speeds up while skidding; otherwise it slows
        // down.
        return speed + mul(spin > rollingSpin(speed) ? slideFriction : -slideFriction, t);
    }

    /** Time until a ball on a straight path stops. */
    public static int stopTime(int speed, int spin)
    {
        int t = skidTime(speed, spin) - 1, v = rollSpeed(speed, spin, t);
        // Skid time plus the time rolling resistance takes to bring the speed at the end of the
        // skid to 0.
        return t + div(v < 0 ? -v : v, ROLL);
    }

    /** Distance a ball on a straight path travels until it stops (not below 0). */
    public static int stopDistance(int speed, int spin)
    {
        int t = skidTime(speed, spin) - 1, v = rollSpeed(speed, spin, t);
        // Skid part is mean speed times time; roll part is v|v| / (2 * ROLL), which keeps v's
        // sign. Speed 150, spin 0: v is about 107.1, skid about 91.8, roll about 286.9, total
        // about 378.7 inches.
        int d = mul(speed + v, t) / 2 + (int) ((long) v * (v < 0 ? -v : v) / (2 * ROLL));
        return d < 0 ? 0 : d;
    }

    /** Top spin after skidding for dt: it moves toward the rolling spin by 5/2 of friction * dt. */
    public static int skidSpin(int spin, int speed, int dt, int friction)
    {
        // 0x28000 is 2.5.
        int s = spin - rollingSpin(speed), d = mul(mul(friction, dt), 0x28000);
        return s > 0 ? spin - d : (s < 0 ? spin + d : spin);
    }

    /** Side spin moved toward 0 by decay * dt, never past it. */
    public static int decaySideSpin(int side, int dt, int decay)
    {
        int d = mul(decay, dt);
        // Inside -d..d the spin becomes exactly 0 instead of changing sign.
        return side > d ? side - d : (side < -d ? side + d : 0);
    }

    /**
     * Slows vel and spin to their values after the ball travelled dist along a straight path and
     * returns the time taken.
     */
    public static int travel(int[] vel, int[] spin, int[] dir, int dist)
    {
        int speed = Vec.length(vel), t = skidTime(speed, spin[1]) - 1, v = rollSpeed(speed, spin[1], t);
        int skid = mul(speed + v, t) / 2, nv, time;
        if (dist < skid)
        {
            int a = v > speed ? slideFriction : -slideFriction;
            // v^2 = speed^2 + 2 a dist; the >> 16 turns the 32.32 product back into 16.16.
            nv = FixedMath.sqrt((int) (((long) speed * speed + 2L * a * dist) >> 16));
            time = div(nv - speed, a);
            spin[1] = skidSpin(spin[1], speed, time, slideFriction);
        }
        else
        {
            long vv = ((long) v * v - 2L * ROLL * (dist - skid)) >> 16;
            // The square is capped at the int maximum before the root is taken.
            nv = FixedMath.sqrt(vv > 0x7FFFFFFF ? 0x7FFFFFFF : (int) vv);
            time = t + div(v - nv, ROLL);
            spin[1] = rollingSpin(nv);
        }
        // A ball that is not moving has no direction to scale.
        if (speed > 0)
        {
            // Scaling by nv / speed keeps the direction and changes only the length.
            vel[0] = (int) ((long) vel[0] * nv / speed);
            vel[1] = (int) ((long) vel[1] * nv / speed);
        }
        spin[0] = decaySideSpin(spin[0], time, sideSpinDecay);
        return time;
    }

    /**
     * Cushion rebound off the inward unit normal n: reflects vel with the cushion restitution and
     * turns side spin into speed along the cushion. Returns the side spin left.
     */
    public static int cushionRebound(int side, int[] vel, int[] n)
    {
        int vn = mul(vel[0], n[0]) + mul(vel[1], n[1]);
        // A ball moving away from the cushion or along it does not rebound.
        if (vn >= 0)
            return side;
        // k = vn * (1 + e) cancels the inward speed and adds e times it back outward. kick acts
        // along the tangent (-n[1], n[0]).
        int k = mul(vn, 0x10000 + CUSHION), kick = mul(side, SIDE);
        vel[0] -= mul(k, n[0]) + mul(kick, n[1]);
        vel[1] += mul(kick, n[0]) - mul(k, n[1]);
        // Each rebound halves the side spin, truncating toward 0.
        return side / 2;
    }

    /**
     * Equal-mass hit of ball a (at pa) on ball b (at pb): the velocity parts along the line of
     * centres are exchanged when the balls close in.
     */
    public static void resolvePair(int[] va, int[] vb, int[] pa, int[] pb, int topSpinA)
    {
        normal[0] = pb[0] - pa[0];
        normal[1] = pb[1] - pa[1];
        Vec.normalizeCopy(normal, normal);
        // s is the closing speed along the line of centres; the balls exchange it only while it is
        // positive.
        int s = mul(va[0] - vb[0], normal[0]) + mul(va[1] - vb[1], normal[1]);
        if (s > 0)
        {
            va[0] -= mul(s, normal[0]);
            va[1] -= mul(s, normal[1]);
            vb[0] += mul(s, normal[0]);
            vb[1] += mul(s, normal[1]);
        }
    }

    /** The struck ball b takes an eighth of the striker's side spin, turned the other way. */
    public static void passSideSpin(int[] spinA, int[] spinB)
    {
        // The integer division means side spin under 8 raw units passes on nothing.
        spinB[0] -= spinA[0] / 8;
    }

    /**
     * One time step of friction for a ball on the cloth. Top spin acts along dir (the velocity
     * direction when latched or unset): a skidding ball is pushed by slideFriction until it rolls, then
     * dir follows the velocity; a rolling ball slows by the rolling resistance. Returns whether
     * the spin stays locked to the direction of travel.
     */
    public static boolean applyFriction(int dt, int[] vel, int[] spin, int[] dir, boolean latched)
    {
        // dir is taken again from the velocity when latched or when it has not been set.
        if (latched || (dir[0] == 0 && dir[1] == 0))
            Vec.normalizeCopy(dir, vel);
        int along = mul(vel[0], dir[0]) + mul(vel[1], dir[1]), d = Vec.length(dir);
        // Divides by dir's length in case dir is not a unit vector; a zero dir skips the division.
        if (d != 0)
            along = div(along, d);
        int slip = spin[1] - rollingSpin(along), push = mul(slideFriction, dt);
        spin[0] = decaySideSpin(spin[0], dt, sideSpinDecay);
        // EPS (0x400) is 1/64 inch per second of slip.
        if (slip > EPS || slip < -EPS)
        {
            // When one step's friction can remove all the slip, the push shrinks to slip / 3.5 so
            // the ball ends the step rolling exactly.
            boolean rolls = (slip < 0 ? -slip : slip) <= mul(SLIP, push);
            push = rolls ? div(slip, SLIP) : (slip < 0 ? -push : push);
            vel[0] += mul(dir[0], push);
            vel[1] += mul(dir[1], push);
            if (!rolls)
            {
                spin[1] = skidSpin(spin[1], along, dt, slideFriction);
                return latched;
            }
        }
        else
        {
            int speed = Vec.length(vel), slow = speed - mul(ROLL, dt);
            // A slowdown past 0 stops the ball; this also avoids dividing by a zero speed.
            vel[0] = slow <= 0 ? 0 : (int) ((long) vel[0] * slow / speed);
            vel[1] = slow <= 0 ? 0 : (int) ((long) vel[1] * slow / speed);
        }
        // A ball reaching here is rolling, so its spin follows its speed and the call returns
        // true.
        spin[1] = rollingSpin(Vec.length(vel));
        Vec.normalizeCopy(dir, vel);
        return true;
    }
}
