package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/**
 * The 3-D camera: loads the camera frames, builds the view and perspective matrices, projects
 * world points (16.16 inches, z up) to 16.16 screen pixels and draws projected lines.
 */
public final class Vectors
{
    /** Vertical field of view of each loaded camera (angle, 256.0 per turn). */
    public static int[] cameraFov;
    /** Loaded camera frames: rows left, up, forward (unit) and eye position. */
    public static int[][][] cameraFrames;
    /** The current camera, for depthOf. */
    public static final Vectors camera = new Vectors();
    /** Near plane of the current camera; nearer points are not drawn as lines. */
    public static int nearDepth = 0x10000;

    /**
     * Shared by every call: each build, transform or project replaces the state the next call
     * reads.
     */
    private static final int[][] view = new int[4][4];
    private static final int[][] matrix = new int[4][4];
    private static final int[] eye = new int[3];
    private static final int[][] projected = new int[3][4];
    private static final long[] clipCoords = new long[4];
    private static int centerX, centerY, halfW, halfH;

    private Vectors()
    {
    }

    private static int mul(int a, int b)
    {
        return (int) ((long) a * b >> 16);
    }

    /**
     * Reads the camera file: an int count n, then per camera the field of view and 12 ints (rows
     * left, up, forward, eye), all big-endian 16.16. Eye positions are scaled by scale and raised
     * by offset. Returns n.
     */
    public static int loadCameras(String path, int offset, int scale)
    {
        int n = 0;
        try
        {
            DataInputStream in = new DataInputStream(Vectors.class.getResourceAsStream(path));
            n = in.readInt();
            cameraFov = new int[n];
            cameraFrames = new int[n][4][3];
            for (int i = 0; i < n; i++)
            {
                cameraFov[i] = in.readInt();
                for (int j = 0; j < 12; j++)
                    cameraFrames[i][j / 3][j % 3] = in.readInt();
                for (int j = 0; j < 3; j++)
                    cameraFrames[i][3][j] = mul(cameraFrames[i][3][j], scale);
                cameraFrames[i][3][2] += offset;
            }
            in.close();
        }
        catch (IOException e)
        {
            // On a read error n is still returned, with frames not yet read left as zeros.
            e.printStackTrace();
        }
        return n;
    }

    /** Deep copy of a 4x3 frame. */
    public static void copyFrame(int[][] dst, int[][] src)
    {
        for (int i = 0; i < 4; i++)
            System.arraycopy(src[i], 0, dst[i], 0, 3);
    }

    /** Releases the loaded camera data. */
    public static void releaseCameras()
    {
        cameraFov = null;
        cameraFrames = null;
    }

    /**
     * Sets the view rotation from a camera frame: rows -left, up, forward. A null view means the
     * camera's own matrix.
     */
    public static void buildMatrix(int[][] view, int[] eye, int[] left, int[] up, int[] fwd)
    {
        // Only a null view updates the matrix depthOf reads; the eye is copied either way.
        if (view == null)
            view = Vectors.view;
        for (int i = 0; i < 3; i++)
        {
            // Row 0 is negated, so screen x grows toward the camera's right.
            view[0][i] = -left[i];
            view[1][i] = up[i];
            view[2][i] = fwd[i];
            view[3][i] = 0;
            Vectors.eye[i] = eye[i];
        }
        // No translation here: transform adds the eye offset.
        view[0][3] = view[1][3] = view[2][3] = 0;
        view[3][3] = 0x10000;
    }

    /**
     * Writes the perspective matrix for the planes near and far, the vertical field of view fov
     * and the aspect (width / height); depth maps to +1 at near and -1 at far.
     */
    public static void buildPerspective(int[][] proj, int near, int far, int fov, int aspect)
    {
        // Angles are 256.0 per turn, so 0x400000 is a quarter turn and sin(a + 0x400000) is
        // cos(a); f = cot(fov / 2). A fov of 0x400000 gives f = 1.0.
        int s = FixedMath.sin(fov / 2);
        int f = (int) (((long) FixedMath.sin(fov / 2 + 0x400000) << 16) / s);
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                proj[i][j] = 0;
        proj[0][0] = (int) (((long) f << 16) / aspect);
        proj[1][1] = f;
        // With w = eye depth (proj[3][2] = 1), depth / w is +1 at z = near and -1 at z = far.
        proj[2][2] = -(int) (((long) (far + near) << 16) / (far - near));
        // far * near is 32.32, and dividing by the 16.16 difference brings it back to 16.16.
        proj[2][3] = (int) (2L * far * near / (far - near));
        proj[3][2] = 0x10000;
        nearDepth = near;
    }

    /**
     * Combines the projection with the view rotation about the eye into the matrix project uses.
     */
    public static void transform(int[][] view, int[][] proj, int[] eye)
    {
        if (view == null)
            view = Vectors.view;
        for (int i = 0; i < 3; i++)
            Vectors.eye[i] = eye[i];
        for (int i = 0; i < 4; i++)
        {
            long t = 0;
            for (int j = 0; j < 3; j++)
            {
                long s = 0;
                for (int k = 0; k < 3; k++)
                    s += (long) proj[i][k] * view[k][j];
                matrix[i][j] = (int) (s >> 16);
                t += (long) matrix[i][j] * eye[j];
            }
            // Column 3 is proj's own offset minus the projected eye, which makes the eye the
            // origin.
            matrix[i][3] = proj[i][3] - (int) (t >> 16);
        }
    }

    /** Sets the screen rectangle (pixels) the view is centred on. */
    public static void setViewport(int x, int y, int w, int h)
    {
        // Odd sizes round down: w = 101 gives halfW 50 and centerX x + 50.
        halfW = w / 2;
        halfH = h / 2;
        centerX = x + halfW;
        centerY = y + halfH;
    }

    /**
     * Projects p: out[0], out[1] = 16.16 screen x, y; out[2] = depth, +1 at the near plane and
     * -1 at the far one; out[3] = eye depth. A point behind the eye goes far off screen.
     */
    public static void project(int[] out, int[] p)
    {
        long[] c = clipCoords;
        for (int i = 0; i < 4; i++)
            c[i] = ((long) matrix[i][0] * p[0] + (long) matrix[i][1] * p[1] + (long) matrix[i][2] * p[2] >> 16) + matrix[i][3];
        // c[3] is the eye depth, because row 3 of proj picks the forward axis.
        long d = c[3];
        // At or behind the eye plane. out[3] is still written below.
        if (d <= 0)
        {
            out[0] = out[1] = -0x3FFF0000;
            out[2] = -0x10000;
        }
        else
        {
            // Screen y is flipped, since it grows downward. Clamping to ±16383.0 keeps the
            // difference of two results within int (0x7FFE0000).
            out[0] = clamp(((long) centerX << 16) + (c[0] * halfW << 16) / d);
            out[1] = clamp(((long) centerY << 16) - (c[1] * halfH << 16) / d);
            out[2] = clamp((c[2] << 16) / d);
        }
        out[3] = (int) d;
    }

    private static int clamp(long v)
    {
        return v < -0x3FFF0000 ? -0x3FFF0000 : (v > 0x3FFF0000 ? 0x3FFF0000 : (int) v);
    }

    /** Eye-space depth of p along the view direction (> 0 in front). */
    public int depthOf(int[] p)
    {
        return (int) ((long) view[2][0] * (p[0] - eye[0]) + (long) view[2][1] * (p[1] - eye[1])
                + (long) view[2][2] * (p[2] - eye[2]) >> 16);
    }

    /** Draws a line in the current colour, clipped to the clip rectangle. */
    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2)
    {
        // Liang–Barsky clipping with t in 16.16: each edge gives p and q, and t0 and t1 bound the
        // visible part.
        int cx = g.getClipX(), cy = g.getClipY(), dx = x2 - x1, dy = y2 - y1;
        long t0 = 0, t1 = 0x10000;
        for (int i = 0; i < 4; i++)
        {
            int p = i == 0 ? -dx : i == 1 ? dx : i == 2 ? -dy : dy;
            // Clip edges are inclusive, hence width - 1 and height - 1.
            int q = i == 0 ? x1 - cx : i == 1 ? cx + g.getClipWidth() - 1 - x1 : i == 2 ? y1 - cy : cy + g.getClipHeight() - 1 - y1;
            // Parallel to this edge: drawn only when on its inside.
            if (p == 0)
            {
                if (q < 0)
                    return;
            }
            else
            {
                long r = ((long) q << 16) / p;
                if (p < 0 && r > t0)
                    t0 = r;
                else if (p > 0 && r < t1)
                    t1 = r;
            }
        }
        // t0 > t1 means the line misses the clip rectangle.
        if (t0 <= t1)
            g.drawLine(x1 + (int) (dx * t0 >> 16), y1 + (int) (dy * t0 >> 16), x1 + (int) (dx * t1 >> 16), y1 + (int) (dy * t1 >> 16));
    }

    /** Projects pts[idx[k]] and draws the open line strip through them. */
    public static void drawLineStrip(Graphics g, int[][] pts, short[] idx)
    {
        for (int k = 0; k < idx.length; k++)
        {
            // Two buffers alternate by k & 1, so the previous point survives. Fewer than two
            // indices draw nothing.
            project(projected[k & 1], pts[idx[k]]);
            if (k > 0)
                drawLine(g, projected[k & 1][0] >> 16, projected[k & 1][1] >> 16, projected[~k & 1][0] >> 16, projected[~k & 1][1] >> 16);
        }
    }

    /** Projects pts and fills the triangle of every index triple. */
    public static void fillPolygons(Graphics g, int[][] pts, short[] idx)
    {
        // Indices left over after the last full triple are ignored.
        for (int k = 0; k + 2 < idx.length; k += 3)
        {
            for (int j = 0; j < 3; j++)
                project(projected[j], pts[idx[k + j]]);
            g.fillTriangle(projected[0][0] >> 16, projected[0][1] >> 16, projected[1][0] >> 16, projected[1][1] >> 16, projected[2][0] >> 16, projected[2][1] >> 16);
        }
    }

    /** Rotates v in place about the world z axis by angle. */
    public static void rotate(int[] v, int angle)
    {
        // A positive angle turns +x toward +y. The result is rescaled to unit length, so v is used
        // as a direction.
        int s = FixedMath.sin(angle), c = FixedMath.sin(angle + 0x400000), x = v[0];
        v[0] = mul(x, c) - mul(v[1], s);
        v[1] = mul(x, s) + mul(v[1], c);
        Vec.normalizeInto(v, v);
    }

    /** Rotates v in place about axis (unit, or zero for no rotation) by angle. */
    public static void rotateAround(int[] v, int[] axis, int angle)
    {
        if (axis[0] == 0 && axis[1] == 0 && axis[2] == 0)
            return;
        int s = FixedMath.sin(angle), c = FixedMath.sin(angle + 0x400000);
        // Rodrigues' formula: v cos + (axis × v) sin + axis (axis · v)(1 - cos). kv is that last
        // factor without axis.
        int kv = mul(mul(axis[0], v[0]) + mul(axis[1], v[1]) + mul(axis[2], v[2]), 0x10000 - c);
        int x = v[0], y = v[1], z = v[2];
        v[0] = mul(x, c) + mul(mul(axis[1], z) - mul(axis[2], y), s) + mul(axis[0], kv);
        v[1] = mul(y, c) + mul(mul(axis[2], x) - mul(axis[0], z), s) + mul(axis[1], kv);
        v[2] = mul(z, c) + mul(mul(axis[0], y) - mul(axis[1], x), s) + mul(axis[2], kv);
        Vec.normalizeInto(v, v);
    }
}
