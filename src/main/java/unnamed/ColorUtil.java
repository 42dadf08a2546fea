package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Colour and small drawing helpers.
 */
public final class ColorUtil
{
    /** Per-channel mix of a and b: t = 0 gives a, t = 65536 (1.0 in 16.16) gives b. */
    public static int blend(int t, int a, int b)
    {
        int rgb = 0;
        // Shifts 0, 8 and 16 are blue, green and red; alpha is dropped.
        for (int shift = 0; shift <= 16; shift += 8)
        {
            int ca = a >> shift & 255;
            int cb = b >> shift & 255;
            // The long product allows any t. With t = 32768, channels 0 and 255 give (255 * 32768)
            // >> 16 = 127. The & 255 keeps a result out of range from leaking into the next
            // channel.
            rgb |= (ca + (int) ((long) (cb - ca) * t >> 16) & 255) << shift;
        }
        return rgb;
    }

    public static void setColor(Graphics g, int rgb)
    {
        g.setColor(rgb);
    }

    /** Fills the triangle in the current colour. */
    public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
    {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /** A 3 by 3 dot centred on (x, y) in the current colour. */
    public static void drawDot(Graphics g, int x, int y)
    {
        g.fillRect(x - 1, y - 1, 3, 3);
    }

    /** Fills the rectangle with colour c. */
    public static void fillRect(Graphics g, int c, int x, int y, int w, int h)
    {
        g.setColor(c);
        g.fillRect(x, y, w, h);
    }
}
