package unnamed;

import javax.microedition.lcdui.Graphics;

// Draws the cue and its aiming guide lines.
public final class GameSession extends Event implements Listener
{
    public static FlockSimulation gameState;

    public static int cameraScale = 32768;

    private static Bitmap[] arrowSprites = new Bitmap[2];

    // Both ends of the cue in world space
    public static int[][] endpoints;

    public static Action buttonHelp;
    public static int difficultyLevel;

    public static int aimDirection;
    public static final int MAX_ANGLE;
    public static int activeSet;
    // Orientation matrices, indexed by set and direction
    public static int[][][][] orientations;
    public static int[] anchor;
    public static int[] vecA;
    public static int[] vecB;
    public static int[] startPoint;
    public static int[] endPoint;
    public static int[] targetC;
    private static int cueTarget;
    private static int[] tmpPoint;
    private static int[] tmpDir;
    public static int[] cameraVector;
    private static int[] scaledOffset;
    private static int[] offsetCross;
    private static int[][] cornerBase;
    private static int[][] cornersA;
    private static final short[] widthTable;
    private static final short[] faceOrderA;
    private static final short[] faceOrderB;
    private static int[][] cornersB;
    private static final short[] faceOrderC;
    private static final short[] faceOrderD;
    private static final int[] sideOffsets;
    private static int[] carVector;
    private static int[] tmpVertex;
    private static int[][] anchorPoints;

    // All products below are 16.16 fixed-point multiplications done on the magnitudes.
    public final void drawCue(Graphics g)
    {
        int origin[] = FlockSimulation.anchorPos;
        boolean isAiming = true;
        // Nothing is drawn in mode 6 or in any mode above 7. Every other mode draws at least the
        // cue, except modes 5 and 7 after their animation ends.
        if(gameState.mode > 7 || gameState.mode == 6)
            return;
        // The cue lies along the reversed camera vector with its z part dropped, so it always
        // stays level. Distances below are multiples of this vector, so they are world units only
        // when its x/y length is 1.0.
        scaledOffset[0] = -cameraVector[0];
        scaledOffset[1] = -cameraVector[1];
        scaledOffset[2] = 0;
        // Side direction: cross product of the reversed view vector with the orientation's third row
        offsetCross[0] = (((scaledOffset[1] ^ orientations[activeSet][aimDirection][2][2]) & 0x8000000) != 0 ? -(int)((long)(-scaledOffset[1]) * (long)orientations[activeSet][aimDirection][2][2] >> 16) : (int)((long)scaledOffset[1] * (long)orientations[activeSet][aimDirection][2][2] >> 16)) - (((scaledOffset[2] ^ orientations[activeSet][aimDirection][2][1]) & 0x8000000) != 0 ? -(int)((long)(-scaledOffset[2]) * (long)orientations[activeSet][aimDirection][2][1] >> 16) : (int)((long)scaledOffset[2] * (long)orientations[activeSet][aimDirection][2][1] >> 16));
        offsetCross[1] = (((scaledOffset[2] ^ orientations[activeSet][aimDirection][2][0]) & 0x8000000) != 0 ? -(int)((long)(-scaledOffset[2]) * (long)orientations[activeSet][aimDirection][2][0] >> 16) : (int)((long)scaledOffset[2] * (long)orientations[activeSet][aimDirection][2][0] >> 16)) - (((scaledOffset[0] ^ orientations[activeSet][aimDirection][2][2]) & 0x8000000) != 0 ? -(int)((long)(-scaledOffset[0]) * (long)orientations[activeSet][aimDirection][2][2] >> 16) : (int)((long)scaledOffset[0] * (long)orientations[activeSet][aimDirection][2][2] >> 16));
        offsetCross[2] = (((scaledOffset[0] ^ orientations[activeSet][aimDirection][2][1]) & 0x8000000) != 0 ? -(int)((long)(-scaledOffset[0]) * (long)orientations[activeSet][aimDirection][2][1] >> 16) : (int)((long)scaledOffset[0] * (long)orientations[activeSet][aimDirection][2][1] >> 16)) - (((scaledOffset[1] ^ orientations[activeSet][aimDirection][2][0]) & 0x8000000) != 0 ? -(int)((long)(-scaledOffset[1]) * (long)orientations[activeSet][aimDirection][2][0] >> 16) : (int)((long)scaledOffset[1] * (long)orientations[activeSet][aimDirection][2][0] >> 16));
        // This is the gap from origin to the cue tip. With the default cameraScale of 0.5, it is
        // 12.0 + 6.0 + HALF_LINE_WIDTH.
        int dist = 0xc0000 + cameraScale * 12 + PoolTable.HALF_LINE_WIDTH;
        // In modes 5 and 7 the cue distance is animated over three phases, then the cue is hidden
        if(gameState.mode == 5 || gameState.mode == 7)
        {
            int active = 0;
            // Each of the three phases lasts this long and must be positive, because it is used as
            // a divisor.
            int phaseLength = gameState.getScaledBase();
            if(gameState.modeElapsed < phaseLength)
            {
                int elapsed = gameState.modeElapsed;
                // Clamping keeps the ratio below in 0..1.0 (0..0x10000).
                if(elapsed < 0)
                    elapsed = 0;
                if(elapsed > phaseLength)
                    elapsed = phaseLength;
                int angle = (int)(((long)elapsed << 16) / phaseLength);
                int scale = 0x800000;
                // The 0..1.0 ratio becomes an angle of 0..0x800000. Since 0x400000 is a quarter
                // turn (see drawRing), this is half a turn.
                angle = ((angle ^ scale) & 0x8000000) != 0 ? -(int)((long)(-angle) * (long)scale >> 16) : (int)((long)angle * (long)scale >> 16);
                scale = FixedMath.sin(angle);
                int delta = 0x10000 - scale;
                // Up to the quarter turn, delta ends as sin, so the gap grows to twice its size.
                // After it, delta ends as 2*sin - 1, so the gap shrinks from double to 0 at the
                // end. Both branches give 1.0 at the quarter turn, so the motion has no jump.
                if(angle > 0x400000)
                    delta *= 2;
                delta = 0x10000 - delta;
                delta = ((delta ^ dist) & 0x8000000) != 0 ? -(int)((long)(-delta) * (long)dist >> 16) : (int)((long)delta * (long)dist >> 16);
                dist += delta;
                active = 1;
            } else
            if(gameState.modeElapsed < phaseLength * 2)
            {
                // In the second phase the cue tip rests exactly on origin.
                dist -= dist;
                active = 1;
            } else
            if(gameState.modeElapsed < phaseLength * 3)
            {
                int elapsed = gameState.modeElapsed - phaseLength * 2;
                if(elapsed < 0)
                    elapsed = 0;
                if(elapsed > phaseLength)
                    elapsed = phaseLength;
                int angle = (int)(((long)elapsed << 16) / phaseLength);
                int scale = 0x400000;
                // The third phase uses only a quarter turn, so sin rises from 0 to 1.0.
                angle = ((angle ^ scale) & 0x8000000) != 0 ? -(int)((long)(-angle) * (long)scale >> 16) : (int)((long)angle * (long)scale >> 16);
                scale = FixedMath.sin(angle);
                // The gap becomes sin * 96.0 and replaces the base gap instead of adding to it.
                scale = ((scale ^ 0x600000) & 0x8000000) != 0 ? -(int)((long)(-scale) * 0x600000L >> 16) : (int)((long)scale * 0x600000L >> 16);
                dist += scale - dist;
                active = 1;
            }
            // Once all three phases have passed, the cue is not drawn at all.
            if(active != 0)
                isAiming = true;
            else
                isAiming = false;
        }
        if(isAiming)
        {
            // The cue spans from dist to dist + 60.0 along scaledOffset.
            endpoints[0][0] = origin[0] + ((((scaledOffset[0] ^ dist) & 0x8000000) != 0 ? -(int)((long)(-scaledOffset[0]) * (long)dist >> 16) : (int)((long)scaledOffset[0] * (long)dist >> 16)));
            endpoints[0][1] = origin[1] + ((((scaledOffset[1] ^ dist) & 0x8000000) != 0 ? -(int)((long)(-scaledOffset[1]) * (long)dist >> 16) : (int)((long)scaledOffset[1] * (long)dist >> 16)));
            endpoints[0][2] = origin[2] + ((((scaledOffset[2] ^ dist) & 0x8000000) != 0 ? -(int)((long)(-scaledOffset[2]) * (long)dist >> 16) : (int)((long)scaledOffset[2] * (long)dist >> 16)));
            endpoints[1][0] = origin[0] + ((((scaledOffset[0] ^ dist + 0x3c0000) & 0x8000000) != 0 ? -(int)((long)(-scaledOffset[0]) * (long)(dist + 0x3c0000) >> 16) : (int)((long)scaledOffset[0] * (long)(dist + 0x3c0000) >> 16)));
            endpoints[1][1] = origin[1] + ((((scaledOffset[1] ^ dist + 0x3c0000) & 0x8000000) != 0 ? -(int)((long)(-scaledOffset[1]) * (long)(dist + 0x3c0000) >> 16) : (int)((long)scaledOffset[1] * (long)(dist + 0x3c0000) >> 16)));
            endpoints[1][2] = origin[2] + ((((scaledOffset[2] ^ dist + 0x3c0000) & 0x8000000) != 0 ? -(int)((long)(-scaledOffset[2]) * (long)(dist + 0x3c0000) >> 16) : (int)((long)scaledOffset[2] * (long)(dist + 0x3c0000) >> 16)));
            // cornerBase holds four points on the cue axis, at dist + 0, + 42.0, + 59.0 and +
            // 60.0. They must stay in this order along the axis.
            cornerBase[0][0] = endpoints[0][0];
            cornerBase[0][1] = endpoints[0][1];
            cornerBase[0][2] = endpoints[0][2];
            cornerBase[3][0] = endpoints[1][0];
            cornerBase[3][1] = endpoints[1][1];
            cornerBase[3][2] = endpoints[1][2];
            cornerBase[1][0] = origin[0] + ((((scaledOffset[0] ^ dist + 0x2a0000) & 0x8000000) != 0 ? -(int)((long)(-scaledOffset[0]) * (long)(dist + 0x2a0000) >> 16) : (int)((long)scaledOffset[0] * (long)(dist + 0x2a0000) >> 16)));
            cornerBase[1][1] = origin[1] + ((((scaledOffset[1] ^ dist + 0x2a0000) & 0x8000000) != 0 ? -(int)((long)(-scaledOffset[1]) * (long)(dist + 0x2a0000) >> 16) : (int)((long)scaledOffset[1] * (long)(dist + 0x2a0000) >> 16)));
            cornerBase[1][2] = origin[2] + ((((scaledOffset[2] ^ dist + 0x2a0000) & 0x8000000) != 0 ? -(int)((long)(-scaledOffset[2]) * (long)(dist + 0x2a0000) >> 16) : (int)((long)scaledOffset[2] * (long)(dist + 0x2a0000) >> 16)));
            cornerBase[2][0] = origin[0] + ((((scaledOffset[0] ^ dist + 0x3b0000) & 0x8000000) != 0 ? -(int)((long)(-scaledOffset[0]) * (long)(dist + 0x3b0000) >> 16) : (int)((long)scaledOffset[0] * (long)(dist + 0x3b0000) >> 16)));
            cornerBase[2][1] = origin[1] + ((((scaledOffset[1] ^ dist + 0x3b0000) & 0x8000000) != 0 ? -(int)((long)(-scaledOffset[1]) * (long)(dist + 0x3b0000) >> 16) : (int)((long)scaledOffset[1] * (long)(dist + 0x3b0000) >> 16)));
            cornerBase[2][2] = origin[2] + ((((scaledOffset[2] ^ dist + 0x3b0000) & 0x8000000) != 0 ? -(int)((long)(-scaledOffset[2]) * (long)(dist + 0x3b0000) >> 16) : (int)((long)scaledOffset[2] * (long)(dist + 0x3b0000) >> 16)));
            // cornersA is the near piece. Points 0 and 1 straddle cornerBase[0] by sideOffsets[0]
            // and points 2 and 3 straddle cornerBase[1] by sideOffsets[1]. They go round the
            // outline in that order, and point 4 sits on the axis. The face tables index these
            // slots, so reordering them breaks every face.
            cornersA[0][0] = cornerBase[0][0] + ((((offsetCross[0] ^ sideOffsets[0]) & 0x8000000) != 0 ? -(int)((long)(-offsetCross[0]) * (long)sideOffsets[0] >> 16) : (int)((long)offsetCross[0] * (long)sideOffsets[0] >> 16)));
            cornersA[0][1] = cornerBase[0][1] + ((((offsetCross[1] ^ sideOffsets[0]) & 0x8000000) != 0 ? -(int)((long)(-offsetCross[1]) * (long)sideOffsets[0] >> 16) : (int)((long)offsetCross[1] * (long)sideOffsets[0] >> 16)));
            cornersA[0][2] = cornerBase[0][2] + ((((offsetCross[2] ^ sideOffsets[0]) & 0x8000000) != 0 ? -(int)((long)(-offsetCross[2]) * (long)sideOffsets[0] >> 16) : (int)((long)offsetCross[2] * (long)sideOffsets[0] >> 16)));
            cornersA[1][0] = cornerBase[0][0] + ((((offsetCross[0] ^ -sideOffsets[0]) & 0x8000000) != 0 ? -(int)((long)(-offsetCross[0]) * (long)(-sideOffsets[0]) >> 16) : (int)((long)offsetCross[0] * (long)(-sideOffsets[0]) >> 16)));
            cornersA[1][1] = cornerBase[0][1] + ((((offsetCross[1] ^ -sideOffsets[0]) & 0x8000000) != 0 ? -(int)((long)(-offsetCross[1]) * (long)(-sideOffsets[0]) >> 16) : (int)((long)offsetCross[1] * (long)(-sideOffsets[0]) >> 16)));
            cornersA[1][2] = cornerBase[0][2] + ((((offsetCross[2] ^ -sideOffsets[0]) & 0x8000000) != 0 ? -(int)((long)(-offsetCross[2]) * (long)(-sideOffsets[0]) >> 16) : (int)((long)offsetCross[2] * (long)(-sideOffsets[0]) >> 16)));
            cornersA[2][0] = cornerBase[1][0] + ((((offsetCross[0] ^ -sideOffsets[1]) & 0x8000000) != 0 ? -(int)((long)(-offsetCross[0]) * (long)(-sideOffsets[1]) >> 16) : (int)((long)offsetCross[0] * (long)(-sideOffsets[1]) >> 16)));
            cornersA[2][1] = cornerBase[1][1] + ((((offsetCross[1] ^ -sideOffsets[1]) & 0x8000000) != 0 ? -(int)((long)(-offsetCross[1]) * (long)(-sideOffsets[1]) >> 16) : (int)((long)offsetCross[1] * (long)(-sideOffsets[1]) >> 16)));
            cornersA[2][2] = cornerBase[1][2] + ((((offsetCross[2] ^ -sideOffsets[1]) & 0x8000000) != 0 ? -(int)((long)(-offsetCross[2]) * (long)(-sideOffsets[1]) >> 16) : (int)((long)offsetCross[2] * (long)(-sideOffsets[1]) >> 16)));
            cornersA[3][0] = cornerBase[1][0] + ((((offsetCross[0] ^ sideOffsets[1]) & 0x8000000) != 0 ? -(int)((long)(-offsetCross[0]) * (long)sideOffsets[1] >> 16) : (int)((long)offsetCross[0] * (long)sideOffsets[1] >> 16)));
            cornersA[3][1] = cornerBase[1][1] + ((((offsetCross[1] ^ sideOffsets[1]) & 0x8000000) != 0 ? -(int)((long)(-offsetCross[1]) * (long)sideOffsets[1] >> 16) : (int)((long)offsetCross[1] * (long)sideOffsets[1] >> 16)));
            cornersA[3][2] = cornerBase[1][2] + ((((offsetCross[2] ^ sideOffsets[1]) & 0x8000000) != 0 ? -(int)((long)(-offsetCross[2]) * (long)sideOffsets[1] >> 16) : (int)((long)offsetCross[2] * (long)sideOffsets[1] >> 16)));
            cornersA[4][0] = cornerBase[2][0];
            cornersA[4][1] = cornerBase[2][1];
            cornersA[4][2] = cornerBase[2][2];
            // cornersB is the far piece and uses cornerBase[3] and cornerBase[2]. Slots 4 to 6
            // copy cornersA[4], [2] and [3], so both pieces share exact vertices and meet without
            // a gap.
            cornersB[0][0] = cornerBase[3][0] + ((((offsetCross[0] ^ sideOffsets[3]) & 0x8000000) != 0 ? -(int)((long)(-offsetCross[0]) * (long)sideOffsets[3] >> 16) : (int)((long)offsetCross[0] * (long)sideOffsets[3] >> 16)));
            cornersB[0][1] = cornerBase[3][1] + ((((offsetCross[1] ^ sideOffsets[3]) & 0x8000000) != 0 ? -(int)((long)(-offsetCross[1]) * (long)sideOffsets[3] >> 16) : (int)((long)offsetCross[1] * (long)sideOffsets[3] >> 16)));
            cornersB[0][2] = cornerBase[3][2] + ((((offsetCross[2] ^ sideOffsets[3]) & 0x8000000) != 0 ? -(int)((long)(-offsetCross[2]) * (long)sideOffsets[3] >> 16) : (int)((long)offsetCross[2] * (long)sideOffsets[3] >> 16)));
            cornersB[1][0] = cornerBase[3][0] + ((((offsetCross[0] ^ -sideOffsets[3]) & 0x8000000) != 0 ? -(int)((long)(-offsetCross[0]) * (long)(-sideOffsets[3]) >> 16) : (int)((long)offsetCross[0] * (long)(-sideOffsets[3]) >> 16)));
            cornersB[1][1] = cornerBase[3][1] + ((((offsetCross[1] ^ -sideOffsets[3]) & 0x8000000) != 0 ? -(int)((long)(-offsetCross[1]) * (long)(-sideOffsets[3]) >> 16) : (int)((long)offsetCross[1] * (long)(-sideOffsets[3]) >> 16)));
            cornersB[1][2] = cornerBase[3][2] + ((((offsetCross[2] ^ -sideOffsets[3]) & 0x8000000) != 0 ? -(int)((long)(-offsetCross[2]) * (long)(-sideOffsets[3]) >> 16) : (int)((long)offsetCross[2] * (long)(-sideOffsets[3]) >> 16)));
            cornersB[2][0] = cornerBase[2][0] + ((((offsetCross[0] ^ -sideOffsets[2]) & 0x8000000) != 0 ? -(int)((long)(-offsetCross[0]) * (long)(-sideOffsets[2]) >> 16) : (int)((long)offsetCross[0] * (long)(-sideOffsets[2]) >> 16)));
            cornersB[2][1] = cornerBase[2][1] + ((((offsetCross[1] ^ -sideOffsets[2]) & 0x8000000) != 0 ? -(int)((long)(-offsetCross[1]) * (long)(-sideOffsets[2]) >> 16) : (int)((long)offsetCross[1] * (long)(-sideOffsets[2]) >> 16)));
            cornersB[2][2] = cornerBase[2][2] + ((((offsetCross[2] ^ -sideOffsets[2]) & 0x8000000) != 0 ? -(int)((long)(-offsetCross[2]) * (long)(-sideOffsets[2]) >> 16) : (int)((long)offsetCross[2] * (long)(-sideOffsets[2]) >> 16)));
            cornersB[3][0] = cornerBase[2][0] + ((((offsetCross[0] ^ sideOffsets[2]) & 0x8000000) != 0 ? -(int)((long)(-offsetCross[0]) * (long)sideOffsets[2] >> 16) : (int)((long)offsetCross[0] * (long)sideOffsets[2] >> 16)));
            cornersB[3][1] = cornerBase[2][1] + ((((offsetCross[1] ^ sideOffsets[2]) & 0x8000000) != 0 ? -(int)((long)(-offsetCross[1]) * (long)sideOffsets[2] >> 16) : (int)((long)offsetCross[1] * (long)sideOffsets[2] >> 16)));
            cornersB[3][2] = cornerBase[2][2] + ((((offsetCross[2] ^ sideOffsets[2]) & 0x8000000) != 0 ? -(int)((long)(-offsetCross[2]) * (long)sideOffsets[2] >> 16) : (int)((long)offsetCross[2] * (long)sideOffsets[2] >> 16)));
            cornersB[4][0] = cornersA[4][0];
            cornersB[4][1] = cornersA[4][1];
            cornersB[4][2] = cornersA[4][2];
            cornersB[5][0] = cornersA[2][0];
            cornersB[5][1] = cornersA[2][1];
            cornersB[5][2] = cornersA[2][2];
            cornersB[6][0] = cornersA[3][0];
            cornersB[6][1] = cornersA[3][1];
            cornersB[6][2] = cornersA[3][2];
            // The clip is reset to the full screen (twice the half sizes) only when another drawer
            // has marked it changed. Clearing the flag lets later calls skip the reset.
            if(Bitmap.clipDirty)
            {
                g.setClip(0, 0, MathUtil.halfWidth << 1, MathUtil.halfHeight << 1);
                Bitmap.clipDirty = false;
            }
            // Guide lines appear only in modes 2 to 4. Modes 5 and 7 draw the cue alone.
            if(gameState.mode >= 2 && gameState.mode < 5)
            {
                int color = getColor(0);
                int shade = getShade(0);
                // The guide starts 2 * HALF_LINE_WIDTH from positions[0], on the side opposite the
                // cue. Only x and y are set here.
                tmpPoint[0] = FlockSimulation.positions[0][0] + ((((scaledOffset[0] ^ -PoolTable.HALF_LINE_WIDTH * 2) & 0x8000000) != 0 ? -(int)((long)(-scaledOffset[0]) * (long)(-PoolTable.HALF_LINE_WIDTH * 2) >> 16) : (int)((long)scaledOffset[0] * (long)(-PoolTable.HALF_LINE_WIDTH * 2) >> 16)));
                tmpPoint[1] = FlockSimulation.positions[0][1] + ((((scaledOffset[1] ^ -PoolTable.HALF_LINE_WIDTH * 2) & 0x8000000) != 0 ? -(int)((long)(-scaledOffset[1]) * (long)(-PoolTable.HALF_LINE_WIDTH * 2) >> 16) : (int)((long)scaledOffset[1] * (long)(-PoolTable.HALF_LINE_WIDTH * 2) >> 16)));
                drawSegment(g, tmpPoint, anchor, color, shade);
                drawRing(g, anchor[0], anchor[1], PoolTable.HALF_LINE_WIDTH, PoolTable.HALF_LINE_WIDTH, color);
                // If the second leg has zero length, only the first segment is drawn and no ring
                // marks a bend.
                if(vecB[0] == vecA[0] && vecB[1] == vecA[1])
                    drawSegment(g, anchor, vecA, color, shade);
                else
                {
                    drawSegment(g, anchor, vecA, color, shade);
                    drawRing(g, vecA[0], vecA[1], PoolTable.HALF_LINE_WIDTH, PoolTable.HALF_LINE_WIDTH, color);
                    drawSegment(g, vecA, vecB, color, shade);
                }
                // The second path is drawn only for a positive cueTarget, which also picks its
                // colour and shade.
                if(cueTarget > 0)
                {
                    int targetColor = getColor(cueTarget);
                    int targetShade = getShade(cueTarget);
                    // The direction is normalised so the path starts exactly 2 * HALF_LINE_WIDTH
                    // past startPoint, whatever the path length.
                    tmpDir[0] = endPoint[0] - startPoint[0];
                    tmpDir[1] = endPoint[1] - startPoint[1];
                    FixedVector.normalizeCopy(tmpDir, tmpDir);
                    tmpPoint[0] = startPoint[0] + (((tmpDir[0] ^ PoolTable.HALF_LINE_WIDTH * 2) & 0x8000000) != 0 ? -(int)((long)(-tmpDir[0]) * (long)(PoolTable.HALF_LINE_WIDTH * 2) >> 16) : (int)((long)tmpDir[0] * (long)(PoolTable.HALF_LINE_WIDTH * 2) >> 16));
                    tmpPoint[1] = startPoint[1] + (((tmpDir[1] ^ PoolTable.HALF_LINE_WIDTH * 2) & 0x8000000) != 0 ? -(int)((long)(-tmpDir[1]) * (long)(PoolTable.HALF_LINE_WIDTH * 2) >> 16) : (int)((long)tmpDir[1] * (long)(PoolTable.HALF_LINE_WIDTH * 2) >> 16));
                    drawSegment(g, tmpPoint, endPoint, targetColor, targetShade);
                    // The bend ring and the final leg are drawn only when targetC differs from
                    // endPoint in x or y.
                    if(targetC[0] != endPoint[0] || targetC[1] != endPoint[1])
                    {
                        drawRing(g, endPoint[0], endPoint[1], PoolTable.HALF_LINE_WIDTH, PoolTable.HALF_LINE_WIDTH, color);
                        drawSegment(g, endPoint, targetC, targetColor, targetShade);
                    }
                }
            }
            // Outlines and fills are drawn in this order, so each later call paints over the
            // earlier ones where they overlap.
            Colors.setColor(g, 10454635);
            Vectors.drawPolygons(g, cornersA, faceOrderA);

            Colors.setColor(g, 7822915);
            Vectors.drawPolygons(g, cornersB, faceOrderD);

            Colors.setColor(g, 13744285);
            Vectors.fillPolygons(g, cornersA, widthTable);

            Colors.setColor(g, 3092271);
            Vectors.drawPolygons(g, cornersA, faceOrderB);

            Colors.setColor(g, 5253892);
            Vectors.fillPolygons(g, cornersB, faceOrderC);
        }
        return;
    }
    
    /**
     * Draws a ring of 16 edges in the horizontal plane at height z and returns with the colour
     * left set. All methods here share static scratch arrays, so they must not run on more than
     * one thread at a time.
     */
    public final void drawRing(Graphics g, int x, int y, int z, int radius, int color)
    {
        if(Bitmap.clipDirty)
        {
            g.setClip(0, 0, MathUtil.halfWidth << 1, MathUtil.halfHeight << 1);
            Bitmap.clipDirty = false;
        }
        Colors.setColor(g, color);
        // Alternates between the two projected vertex slots so each step draws one edge
        int slot = 0;
        // Step n uses angle n * 0x100000, which is n/16 of a turn. Step 16 lands back on step 0,
        // which closes the ring.
        for(int step = 0; step < 17; step++)
        {
            int sinValue = FixedMath.sin((step < 0 ? -(-step << 16) : step << 16) * 16);
            // Adding a quarter turn (0x400000) turns sin into cos.
            int cosValue = FixedMath.sin((step < 0 ? -(-step << 16) : step << 16) * 16 + 0x400000);
            carVector[0] = x + (((sinValue ^ radius) & 0x8000000) != 0 ? -(int)((long)(-sinValue) * (long)radius >> 16) : (int)((long)sinValue * (long)radius >> 16));
            carVector[1] = y + (((cosValue ^ radius) & 0x8000000) != 0 ? -(int)((long)(-cosValue) * (long)radius >> 16) : (int)((long)cosValue * (long)radius >> 16));
            carVector[2] = z;
            Vectors.project(anchorPoints[slot], carVector);
            // Step 0 only projects the first point, so 17 points make 16 edges.
            if(step > 0)
            {
                // Projected coordinates are 16.16 values. The sign-aware shift truncates them
                // toward zero, so for example -1.5 gives pixel -1.
                int x1 = anchorPoints[slot][0] < 0 ? -(-anchorPoints[slot][0] >> 16) : anchorPoints[slot][0] >> 16;
                int y1 = anchorPoints[slot][1] < 0 ? -(-anchorPoints[slot][1] >> 16) : anchorPoints[slot][1] >> 16;
                int x2 = anchorPoints[1 - slot][0] < 0 ? -(-anchorPoints[1 - slot][0] >> 16) : anchorPoints[1 - slot][0] >> 16;
                int y2 = anchorPoints[1 - slot][1] < 0 ? -(-anchorPoints[1 - slot][1] >> 16) : anchorPoints[1 - slot][1] >> 16;
                g.drawLine(x1, y1, x2, y2);
            }
            slot = 1 - slot;
        }

        return;
    }   
    
    /**
     * Projects (strX, strY) on the z = 0 plane and marks it with a dot plus a one-pixel centre in
     * a second colour. It uses anchorPoints[0] as scratch, which drawRing also writes.
     */
    public final void drawMarker(Graphics g, int strX, int strY)
    {
        if(Bitmap.clipDirty)
        {
            g.setClip(0, 0, MathUtil.halfWidth << 1, MathUtil.halfHeight << 1);
            Bitmap.clipDirty = false;
        }
        tmpVertex[0] = strX;
        tmpVertex[1] = strY;
        tmpVertex[2] = 0;
        Vectors.project(anchorPoints[0], tmpVertex);
        int i = anchorPoints[0][0] < 0 ? -(-anchorPoints[0][0] >> 16) : anchorPoints[0][0] >> 16;
        int j = anchorPoints[0][1] < 0 ? -(-anchorPoints[0][1] >> 16) : anchorPoints[0][1] >> 16;
        Colors.setColor(g, 9881722);
        Colors.drawDot(g, i, j);
        Colors.setColor(g, 14939352);
        g.drawLine(i, j, i, j);
        return;
    }
}
