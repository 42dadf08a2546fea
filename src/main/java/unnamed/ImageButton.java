package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One frame of a bitmap, sized to that frame.
 */
public class ImageButton extends Widget
{
    /** Shared scratch clip {x, y, width, height}. */
    public static int[] clipBuffer = new int[4];
    public Bitmap bitmap;
    /** Frame drawn. */
    public int frame;

    public ImageButton(Bitmap bitmap, int frame)
    {
        this.bitmap = bitmap;
        this.frame = frame;
        // With no bitmap the bounds keep their size and paint draws nothing.
        if (bitmap != null)
        {
            bounds.width = bitmap.frameWidth(frame);
            bounds.height = bitmap.frameHeight(frame);
        }
    }

    public void paint(Graphics g)
    {
        if (bitmap != null)
        {
            bitmap.drawFrame(g, frame, bounds.x, bounds.y);
        }
    }
}
