/*
 * Unit-tests the game's maths without the running game: fixed-point sine, square root and angle,
 * ball-to-ball and cushion collisions, friction stop predictions, the aim probe, the planner's
 * break-off choice and camera projection. Values are 16.16 fixed point (ONE is 1.0) and angles are
 * fractions of TURN, so 0x400000 is a quarter turn. fx turns a double into fixed point and near
 * compares a fixed value with a double. Tests set the static FlockSimulation and Vectors state
 * they read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModelTest
{
    private static final double ONE = 65536.0, TURN = 0x1000000;

    private static int fx(double v)
    {
        return (int) Math.round(v * ONE);
    }

    private static void near(double expected, int actual, double tolerance)
    {
        assertEquals(expected, actual / ONE, tolerance);
    }

    @Test
    public void sinCosSqrtAndAngleOfMatchMathInFixedPoint()
    {
        FixedMath.init();
        // 0x1400000 is 1.25 turns, so the loop covers -1.25 to 1.25 turns and checks angles
        // outside one turn too.
        for (int a = -0x1400000; a < 0x1400000; a += 0x12345)
        {
            double rad = a / TURN * 2 * Math.PI;
            near(Math.sin(rad), FixedMath.sin(a), 1e-4);
            // Cosine is read as the sine a quarter turn (0x400000) later.
            near(Math.cos(rad), FixedMath.sin(a + 0x400000), 1e-4);
            // The vector is (3 sin, 3 cos), so angleOf must give back a, measured from the y axis
            // toward x, modulo a turn.
            int angle = FixedMath.angleOf(new int[] {fx(3 * Math.sin(rad)), fx(3 * Math.cos(rad))});
            // Shifting left 8 then right 8 keeps the low 24 bits with their sign, so the
            // difference is taken modulo a turn: a = 0x1000000 and angle 0 give diff 0. 0x800 is
            // 1/8192 of a turn.
            int diff = (angle - a) << 8 >> 8;
            assertTrue("angleOf " + a + " gave " + angle, Math.abs(diff) < 0x800);
        }
        // v grows by 3.7 each step from 0.01 to below 32000; the tolerance is relative plus a
        // small absolute part.
        for (double v = 0.01; v < 32000; v *= 3.7)
            near(Math.sqrt(v), FixedMath.sqrt(fx(v)), Math.sqrt(v) * 1e-4 + 1e-4);
        assertEquals(0, FixedMath.sqrt(-5));
    }

    @Test
    public void ballsThatMeetExchangeTheVelocityAlongTheLineOfCentres()
    {
        // Touching balls on the x axis, the first moving at 100: it stops and the other takes all
        // 100, as for equal masses.
        int[] pa = {0, 0, PoolTable.BALL_RADIUS}, va = {fx(100), 0, 0}, vb = new int[3];
        ForceField.resolvePair(va, vb, pa, new int[] {PoolTable.BALL_DIAMETER, 0, 0}, 0);
        near(0, va[0], 0.5);
        near(100, vb[0], 0.5);
        near(0, vb[1], 0.5);
        // A cut at 0.8, 0.6: the object ball leaves along the line of centres, the cue ball square to it.
        va = new int[] {fx(100), 0, 0};
        vb = new int[3];
        // Of the 100 along x, 80 lies along the line of centres (0.8, 0.6), so the object ball
        // gets (64, 48) and the cue ball keeps (36, -48); 36 * 0.8 - 48 * 0.6 = 0, and the sums
        // stay 100 and 0.
        int[] pb = {fx(0.8 * PoolTable.BALL_DIAMETER / ONE), fx(0.6 * PoolTable.BALL_DIAMETER / ONE), 0};
        ForceField.resolvePair(va, vb, pa, pb, 0);
        near(64, vb[0], 0.5);
        near(48, vb[1], 0.5);
        near(100, va[0] + vb[0], 0.5);
        near(0, va[1] + vb[1], 0.5);
        near(0, (int) (((long) va[0] * 4 + (long) va[1] * 3) / 5), 0.5);
        // Balls already moving apart are left alone.
        va = new int[] {fx(-20), 0, 0};
        ForceField.resolvePair(va, vb = new int[3], pa, pb, 0);
        assertEquals(fx(-20), va[0]);
        assertEquals(0, vb[0] | vb[1]);
    }

    @Test
    public void aBallSentAtACushionComesBackButFallsIntoAMiddlePocket()
    {
        int[] from = {PoolTable.CUSHION_X - 0x8000, fx(20)}, pos = {PoolTable.CUSHION_X + 0x8000, fx(20)};
        int[] vel = {fx(50), fx(10), 0}, normal = new int[2];
        // The step crosses CUSHION_X at y 20, so result 3 is returned and pos is set back to the
        // side it came from.
        assertEquals(3, PoolTable.resolveCushionBounce(pos, normal, from, pos));
        assertEquals(PoolTable.CUSHION_X - 0x8000, pos[0]);
        ForceField.cushionRebound(0, vel, normal);
        // 50 comes back as -37.5, a quarter of the speed into the cushion lost, and the 10 along
        // it is kept.
        near(-37.5, vel[0], 0.01);
        near(10, vel[1], 0.01);
        pos = new int[] {PoolTable.CUSHION_X + 0x8000, 0};
        // At y 0 the same crossing finds no cushion and gives -1, the middle pocket of the test's
        // name.
        assertEquals(-1, PoolTable.resolveCushionBounce(pos, normal, new int[] {PoolTable.CUSHION_X - 0x8000, 0}, pos));
        // Along the far end cushion the ball comes back down the table.
        from = new int[] {fx(10), PoolTable.CUSHION_Y - 0x8000};
        pos = new int[] {fx(10), PoolTable.CUSHION_Y + 0x8000};
        vel = new int[] {0, fx(40), 0};
        assertEquals(0, PoolTable.resolveCushionBounce(pos, normal, from, pos));
        ForceField.cushionRebound(0, vel, normal);
        // 40 into the far cushion comes back as -30, the same three quarters.
        near(-30, vel[1], 0.01);
    }

    @Test
    public void theAimProbeStopsAtTheCushionBehindTheCueBall()
    {
        FlockSimulation g = new FlockSimulation();
        FlockSimulation.unitCount = 13;
        g.resetUnits();
        FlockSimulation.activeMask = 0x1fff;
        // Probes along +y from the reset positions; with the cue ball moved to one unit inside
        // -CUSHION_Y the cushion behind counts as an obstruction.
        g.probeCueRoom(new int[] {0, 0x10000});
        assertEquals(false, FlockSimulation.cueObstructed); // in the D, nothing near behind
        FlockSimulation.positions[0][1] = -PoolTable.CUSHION_Y + fx(1);
        g.probeCueRoom(new int[] {0, 0x10000});
        assertEquals(true, FlockSimulation.cueObstructed);
    }

    @Test
    public void aStruckBallStopsWhereThePlannerPredicts()
    {
        // Runs once with no top spin and once with 250, stepping 1/60 of a unit of time until
        // speed and spin are both at most 16, summing the distance with >> 16.
        for (int top = 0; top <= 250; top += 250)
        {
            int[] vel = {fx(100), 0, 0}, spin = {0, fx(top)}, dir = {0x10000, 0};
            boolean latched = false;
            long x = 0;
            int t = 0;
            while (vel[0] > 16 || spin[1] > 16)
            {
                latched = ForceField.applyFriction(0x10000 / 60, vel, spin, dir, latched);
                x += (long) vel[0] * (0x10000 / 60) >> 16;
                t += 0x10000 / 60;
            }
            // Distance must agree within 1% and time within 0.05.
            near(x / ONE, ForceField.stopDistance(fx(100), fx(top)), x / ONE / 100);
            near(t / ONE, ForceField.stopTime(fx(100), fx(top)), 0.05);
        }
    }

    @Test
    public void theComputerFindsABreakOffFromTheDBehindThePink()
    {
        FlockSimulation g = new FlockSimulation();
        FlockSimulation.unitCount = 13;
        g.resetUnits();
        FlockSimulation.activeMask = 0x1fff;
        FlockSimulation.redMask = 0x1f80;
        FlockSimulation.ballInHand = true;
        g.aiBoard.copyPositions(FlockSimulation.positions, 0x1fff, 0x1fff);
        Planner.configure(100, 15, 1, 10);
        FlockSimulation.planner.plan(0x1fff);
        assertTrue(FlockSimulation.planner.hasCandidates());
        // With the red mask 0x1f80, indices 7 and up are reds, so the best candidate must aim at a
        // red.
        assertTrue(FlockSimulation.planner.pickBest().targetIndex >= 7);
    }

    /**
     * The projection matrix is kept between calls; camera rebuilds it for each camera.
     */
    private static final int[][] projection = new int[4][4];

    /** Builds camera c of /cameras.bin as GameSession.selectPose does and returns its frame. */
    private static int[][] camera(int c, double near, double far)
    {
        FixedMath.init();
        // Five cameras must load; f[3] is used as the eye, f[2] as the forward axis and f[1] as
        // up.
        assertEquals(5, Vectors.loadCameras("/cameras.bin", -PoolTable.ARC_RADIUS, FixedMath.parse("1.0")));
        int[][] f = Vectors.cameraFrames[c];
        Vectors.buildMatrix(null, f[3], f[0], f[1], f[2]);
        Vectors.buildPerspective(projection, fx(near), fx(far), Vectors.cameraFov[c], FixedMath.parse("0.75"));
        Vectors.transform(null, projection, f[3]);
        Vectors.setViewport(0, 0, 240, 320);
        return f;
    }

    @Test
    public void pointsProjectWhereTheCameraLooks()
    {
        // The origin must land at the centre of the 240 by 320 viewport, with depth inside -1..1.
        int[][] f = camera(0, 240, 400);
        int[] out = new int[4];
        // t is the tangent of half the field of view, whole turns times pi; depth is the eye's z.
        double t = Math.tan(Vectors.cameraFov[0] / TURN * Math.PI), depth = f[3][2] / ONE;
        Vectors.project(out, new int[] {0, 0, 0});
        near(120, out[0], 0.5);
        near(160, out[1], 0.5);
        assertTrue(out[2] > -0x10000 && out[2] < 0x10000);
        // The black-end right pocket: right of and above the centre, by the field of view.
        Vectors.project(out, PoolTable.POCKET_MOUTHS[1]);
        // 160 pixels stand for t at that depth on both axes, since a 0.75 aspect makes the 240
        // width match the 320 height.
        near(120 + 160 * (PoolTable.HALF_OUTER_WIDTH / ONE) / (depth * t), out[0], 1);
        near(160 - 160 * (PoolTable.HALF_OUTER_LENGTH / ONE) / (depth * t), out[1], 1);
        // Ahead of a tilted camera's eye and raised along its up axis: centre column, above the centre.
        f = camera(2, 44.5, 300);
        int[] p = new int[3];
        for (int i = 0; i < 3; i++)
            p[i] = f[3][i] + 60 * f[2][i] + 5 * f[1][i];
        Vectors.project(out, p);
        near(120, out[0], 1);
        // project returns 16.16 screen values, hence 160 << 16; the point 60 ahead must be more
        // than 59 deep.
        assertTrue(out[1] < 160 << 16);
        assertTrue(Vectors.camera.depthOf(p) > fx(59));
    }
}
