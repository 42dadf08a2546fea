/*
 * Fixed-point 16.16 vector helpers: normalizeInto turns a three-component vector into a unit
 * vector, normalizeCopy does so for two components, and length only measures two components. All
 * three return the magnitude. Each picks one of three paths by the squared magnitude, scaling
 * components up by 32 when small and down by 256 when past int range. This keeps the int passed to
 * FixedMath.sqrt precise and within range. Near-zero input returns 0.
 */
package unnamed;

public final class Vec {
    /**
     * dst receives the unit vector and the magnitude is returned. Each output component reads only
     * its own input component after invMag is known, so dst may be the same array as v.
     */
    public static final int normalizeInto(int[] dst, int[] v) {
        // Summed as long because three squares can exceed int range, which the large path below
        // detects.
        long magSq = ((long)v[0] * v[0] >> 16) + ((long)v[1] * v[1] >> 16) + ((long)v[2] * v[2] >> 16);
        
        // Near-zero vector guard
        if (magSq <= 0x10) {
            dst[0] = dst[1] = dst[2] = 0;
            return 0;
        }
        
        // Below 32.0, scaling by 32 multiplies the squared sum by 1024, keeping it under 32768.0
        // and so within int. Example: (3.0, 4.0, 0) gives 25.0, scales to (96, 128, 0) with
        // squared sum 25600.0 and root 160, and returns 160 >> 5 = 5.
        if (magSq < 0x200000) {
            // Small magnitude path - scale by 32 for precision
            int[] scaledVec = new int[]{
                v[0] < 0 ? -(-v[0] << 5) : v[0] << 5,
                v[1] < 0 ? -(-v[1] << 5) : v[1] << 5,
                v[2] < 0 ? -(-v[2] << 5) : v[2] << 5
            };
            
            int scaledMagSq = (int)(((long)scaledVec[0] * scaledVec[0] >> 16) + 
                                  ((long)scaledVec[1] * scaledVec[1] >> 16) + 
                                  ((long)scaledVec[2] * scaledVec[2] >> 16));
            
            int magnitude = FixedMath.sqrt(scaledMagSq);
            // 2^32 divided by a 16.16 magnitude is its reciprocal in 16.16. The factor 32 is in
            // both the components and the magnitude, so it cancels and the products are already
            // unit length; 96 times 1/160 gives 0.6.
            int invMag = (int)(0x100000000L / magnitude);
            
            dst[0] = ((invMag ^ scaledVec[0]) & 0x8000000) != 0 ? -(int) ((long)-scaledVec[0] * invMag >> 16) : (int) ((long)scaledVec[0] * invMag >> 16);
            dst[1] = ((invMag ^ scaledVec[1]) & 0x8000000) != 0 ? -(int) ((long)-scaledVec[1] * invMag >> 16) : (int) ((long)scaledVec[1] * invMag >> 16);
            dst[2] = ((invMag ^ scaledVec[2]) & 0x8000000) != 0 ? -(int) ((long)-scaledVec[2] * invMag >> 16) : (int) ((long)scaledVec[2] * invMag >> 16);
            
            return magnitude >> 5;
        }
        
        // Past int range, shifting each component right by 8 divides the squared sum by 65536, and
        // the root is shifted back left by 8 on return; the low eight bits of each component are
        // lost.
        if (magSq > 0x7FFFFFFF) {
            // Large magnitude path - scale by 1/256 to prevent overflow
            int[] scaledVec = new int[]{
                v[0] < 0 ? -(-v[0] >> 8) : v[0] >> 8,
                v[1] < 0 ? -(-v[1] >> 8) : v[1] >> 8,
                v[2] < 0 ? -(-v[2] >> 8) : v[2] >> 8
            };
            
            int scaledMagSq = (int)(((long)scaledVec[0] * scaledVec[0] >> 16) + 
                                  ((long)scaledVec[1] * scaledVec[1] >> 16) + 
                                  ((long)scaledVec[2] * scaledVec[2] >> 16));
            
            int magnitude = FixedMath.sqrt(scaledMagSq);
            int invMag = (int)(0x100000000L / magnitude);
            
            dst[0] = ((invMag ^ scaledVec[0]) & 0x8000000) != 0 ? -(int) ((long)-scaledVec[0] * invMag >> 16) : (int) ((long)scaledVec[0] * invMag >> 16);
            dst[1] = ((invMag ^ scaledVec[1]) & 0x8000000) != 0 ? -(int) ((long)-scaledVec[1] * invMag >> 16) : (int) ((long)scaledVec[1] * invMag >> 16);
            dst[2] = ((invMag ^ scaledVec[2]) & 0x8000000) != 0 ? -(int) ((long)-scaledVec[2] * invMag >> 16) : (int) ((long)scaledVec[2] * invMag >> 16);
            
            return magnitude << 8;
        }
        
        // Normal magnitude path
        int magnitude = FixedMath.sqrt((int) magSq);
        // Between 32.0 and int range the sum fits an int as it is and needs no rescaling.
        int invMag = (int)(0x100000000L / magnitude);
        
        dst[0] = ((invMag ^ v[0]) & 0x8000000) != 0 ? -(int) ((long)-v[0] * invMag >> 16) : (int) ((long)v[0] * invMag >> 16);
        dst[1] = ((invMag ^ v[1]) & 0x8000000) != 0 ? -(int) ((long)-v[1] * invMag >> 16) : (int) ((long)v[1] * invMag >> 16);
        dst[2] = ((invMag ^ v[2]) & 0x8000000) != 0 ? -(int) ((long)-v[2] * invMag >> 16) : (int) ((long)v[2] * invMag >> 16);
        
        return magnitude;
    }

    /**
     * Returns the magnitude of the first two components with the same guard and three paths,
     * writing nothing.
     */
    public static final int length(int[] v) {
        long magSq = ((long)v[0] * v[0] >> 16) + ((long)v[1] * v[1] >> 16);
        
        // Near-zero vector guard
        if (magSq <= 0x10) {
            return 0;
        }
        
        if (magSq < 0x200000) {
            // Small magnitude path - scale by 32 for precision
            int[] scaledVec = new int[]{
                v[0] < 0 ? -(-v[0] << 5) : v[0] << 5,
                v[1] < 0 ? -(-v[1] << 5) : v[1] << 5
            };
            
            int scaledMagSq = (int)(((long)scaledVec[0] * scaledVec[0] >> 16) + 
                                  ((long)scaledVec[1] * scaledVec[1] >> 16));
            
            // The root of the sum scaled by 1024 is 32 times too large, hence the shift.
            return FixedMath.sqrt(scaledMagSq) >> 5;
        }
        
        if (magSq > 0x7FFFFFFF) {
            // Large magnitude path - scale by 1/256 to prevent overflow
            int[] scaledVec = new int[]{
                v[0] < 0 ? -(-v[0] >> 8) : v[0] >> 8,
                v[1] < 0 ? -(-v[1] >> 8) : v[1] >> 8
            };
            
            int scaledMagSq = (int)(((long)scaledVec[0] * scaledVec[0] >> 16) + 
                                  ((long)scaledVec[1] * scaledVec[1] >> 16));
            
            return FixedMath.sqrt(scaledMagSq) << 8;
        }
        
        // Normal magnitude path
        return FixedMath.sqrt((int) magSq);
    }

    /**
     * Two-component counterpart of normalizeInto: writes only dst[0] and dst[1] and returns the
     * magnitude; dst may also be v.
     */
    public static final int normalizeCopy(int[] dst, int[] v) {
        long magSq = ((long)v[0] * v[0] >> 16) + ((long)v[1] * v[1] >> 16);
        
        // Near-zero vector guard
        if (magSq <= 0x10) {
            dst[0] = dst[1] = 0;
            return 0;
        }
        
        if (magSq < 0x200000) {
            // Small magnitude path - scale by 32 for precision
            int[] scaledVec = new int[]{
                v[0] < 0 ? -(-v[0] << 5) : v[0] << 5,
                v[1] < 0 ? -(-v[1] << 5) : v[1] << 5
            };
            
            int scaledMagSq = (int)(((long)scaledVec[0] * scaledVec[0] >> 16) + 
                                  ((long)scaledVec[1] * scaledVec[1] >> 16));
            
            int magnitude = FixedMath.sqrt(scaledMagSq);
            int invMag = (int)(0x100000000L / magnitude);
            
            dst[0] = ((invMag ^ scaledVec[0]) & 0x8000000) != 0 ? -(int) ((long)-scaledVec[0] * invMag >> 16) : (int) ((long)scaledVec[0] * invMag >> 16);
            dst[1] = ((invMag ^ scaledVec[1]) & 0x8000000) != 0 ? -(int) ((long)-scaledVec[1] * invMag >> 16) : (int) ((long)scaledVec[1] * invMag >> 16);
            
            return magnitude >> 5;
        }
        
        if (magSq > 0x7FFFFFFF) {
            // Large magnitude path - scale by 1/256 to prevent overflow
            int[] scaledVec = new int[]{
                v[0] < 0 ? -(-v[0] >> 8) : v[0] >> 8,
                v[1] < 0 ? -(-v[1] >> 8) : v[1] >> 8
            };
            
            int scaledMagSq = (int)(((long)scaledVec[0] * scaledVec[0] >> 16) + 
                                  ((long)scaledVec[1] * scaledVec[1] >> 16));
            
            int magnitude = FixedMath.sqrt(scaledMagSq);
            int invMag = (int)(0x100000000L / magnitude);
            
            dst[0] = ((invMag ^ scaledVec[0]) & 0x8000000) != 0 ? -(int) ((long)-scaledVec[0] * invMag >> 16) : (int) ((long)scaledVec[0] * invMag >> 16);
            dst[1] = ((invMag ^ scaledVec[1]) & 0x8000000) != 0 ? -(int) ((long)-scaledVec[1] * invMag >> 16) : (int) ((long)scaledVec[1] * invMag >> 16);
            
            return magnitude << 8;
        }
        
        // Normal magnitude path
        int magnitude = FixedMath.sqrt((int) magSq);
        int invMag = (int)(0x100000000L / magnitude);
        
        dst[0] = ((invMag ^ v[0]) & 0x8000000) != 0 ? -(int) ((long)-v[0] * invMag >> 16) : (int) ((long)v[0] * invMag >> 16);
        dst[1] = ((invMag ^ v[1]) & 0x8000000) != 0 ? -(int) ((long)-v[1] * invMag >> 16) : (int) ((long)v[1] * invMag >> 16);
        
        return magnitude;
    }
}
