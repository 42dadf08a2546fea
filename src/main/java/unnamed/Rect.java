package unnamed;

/**
 * A rectangle in screen pixels: the bounds of widgets, text anchors and clip areas.
 */
public class Rect
{
    public short x;
    public short y;
    public short width;
    public short height;

    public Rect(int x, int y, int width, int height)
    {
        // Values outside -32768..32767 wrap when cast to short.
        this.x = (short) x;
        this.y = (short) y;
        this.width = (short) width;
        this.height = (short) height;
    }
}
