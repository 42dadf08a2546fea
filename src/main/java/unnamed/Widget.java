package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every UI element: a rectangle that layouts and animations move, and a paint hook.
 */
public class Widget
{
    /** Position and size in screen pixels. */
    public Rect bounds = new Rect(0, 0, 0, 0);

    /** Draws the widget at its bounds; a plain Widget is an empty spacer. */
    public void paint(Graphics g)
    {
    }
}
