package unnamed;

/**
 * 16.16 fixed-point maths and bit helpers. Angles are 16.16 with 256.0 (0x1000000) per turn.
 */
public final class FixedMath
{
    /** Quarter-wave sine table, 1024 steps from 0 to a quarter turn, 16.16. */
    private static int[] sinTable;

    /**
     * Builds the sine table.
     */
    public static void init()
    {
        if (sinTable != null)
            return;
        // 1025 entries include the quarter-turn value itself (65536), so the index range 0 to 1024
        // never runs past the table.
        int[] t = new int[1025];
        for (int i = 0; i <= 1024; i++)
            t[i] = (int) (Math.sin(i * Math.PI / 2048) * 65536 + 0.5);
        sinTable = t;
    }

    /**
     * Decimal string such as "-0.95" to 16.16, truncated.
     */
    public static int parse(String s)
    {
        boolean neg = s.startsWith("-");
        int i = neg ? 1 : 0, n = s.length();
        long whole = 0, frac = 0, div = 1;
        // Only digits, an optional leading '-' and one '.' are expected; other characters are not
        // checked.
        for (; i < n && s.charAt(i) != '.'; i++)
            whole = whole * 10 + s.charAt(i) - '0';
        // At most eight fraction digits are read. "-0.95" gives (95 << 16) / 100 = 62259, so
        // -62259.
        for (i++; i < n && div < 100000000L; i++)
        {
            frac = frac * 10 + s.charAt(i) - '0';
            div *= 10;
        }
        int v = (int) ((whole << 16) + (frac << 16) / div);
        return neg ? -v : v;
    }

    /**
     * Square root of a 16.16 value as 16.16; 0 for x <= 0.
     */
    public static int sqrt(int x)
    {
        if (x <= 0)
            return 0;
        // Shifting by 16 keeps the root in 16.16: sqrt(4.0 = 262144) gives 131072 = 2.0. 1L << 46
        // is the largest power of four an int shifted by 16 can reach.
        long v = (long) x << 16, r = 0, bit = 1L << 46;
        while (bit > v)
            bit >>= 2;
        for (; bit != 0; bit >>= 2)
        {
            if (v >= r + bit)
            {
                v -= r + bit;
                r = (r >> 1) + bit;
            }
            else
                r >>= 1;
        }
        return (int) r;
    }

    /**
     * Sine of a 16.16 angle (256.0 per turn) as 16.16; cos(a) is sin(a + 64.0).
     */
    public static int sin(int a)
    {
        if (sinTable == null)
            init();
        // The top two bits of a 24-bit turn give the quadrant and the rest the place within it.
        // Bits above 24 are dropped, so angles wrap.
        int q = (a >> 22) & 3, r = a & 0x3FFFFF;
        // Odd quadrants read the table mirrored.
        if ((q & 1) != 0)
            r = 0x400000 - r;
        // r >> 12 gives an index from 0 to 1024. Index 1024 is the quarter turn itself and has no
        // next entry to interpolate towards.
        int i = r >> 12, v = sinTable[i];
        if (i < 1024)
            v += (sinTable[i + 1] - v) * (r & 0xFFF) >> 12;
        return q < 2 ? v : -v;
    }

    /**
     * Arc sine of a 16.16 value in [-1, 1], as an angle in [-64.0, 64.0].
     */
    public static int asin(int c)
    {
        int lo = 0, hi = 0x400000, m = c < 0 ? -c : c;
        // This is a bisection over a quarter turn. A magnitude of 1.0 or more skips it and returns
        // 64.0 (0x400000).
        while (m < 65536 && hi - lo > 1)
        {
            int mid = (lo + hi) >>> 1;
            if (sin(mid) < m)
                lo = mid;
            else
                hi = mid;
        }
        return c < 0 ? -hi : hi;
    }

    /**
     * Angle in [0, 256.0) of the 2-D vector v, measured from +y toward +x: v is along (sin, cos).
     */
    public static int angleOf(int[] v)
    {
        long ax = v[0] < 0 ? -(long) v[0] : v[0], ay = v[1] < 0 ? -(long) v[1] : v[1];
        if (ax == 0 && ay == 0)
            return 0;
        int lo = 0, hi = 0x400000;
        while (hi - lo > 1)
        {
            int mid = (lo + hi) >>> 1;
            // This compares sin/cos with ay/ax without dividing. The long operands keep the
            // products from overflowing.
            if (sin(mid) * ay < sin(mid + 0x400000) * ax)
                lo = mid;
            else
                hi = mid;
        }
        // A negative y mirrors the angle about the quarter turn, and a negative x negates it. The
        // mask brings the result into [0, 256.0).
        if (v[1] < 0)
            hi = 0x800000 - hi;
        return (v[0] < 0 ? -hi : hi) & 0xFFFFFF;
    }

    /**
     * Number of set bits.
     */
    public static int bitCount(int mask)
    {
        int n = 0;
        // Each step clears the lowest set bit.
        for (; mask != 0; mask &= mask - 1)
            n++;
        return n;
    }

    /**
     * Lowest set bit above from (from -1 includes bit 0), or -1.
     */
    public static int nextSetBit(int mask, int from)
    {
        // Bit 31 is the sign bit, so negative masks work as well.
        for (int i = from + 1; i < 32; i++)
            if ((mask & (1 << i)) != 0)
                return i;
        return -1;
    }

    /**
     * Highest set bit below from (from -1 starts at bit 31), or -1.
     */
    public static int lastSetBit(int mask, int from)
    {
        for (int i = from < 0 ? 31 : from - 1; i >= 0; i--)
            if ((mask & (1 << i)) != 0)
                return i;
        return -1;
    }
}
