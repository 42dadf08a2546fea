package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Portrait box used by the selection panel.
 *
 * <p>Draws a frame of the portrait sheet with a white outline and a black
 * drop shadow.</p>
 */
public final class FramedImageItem extends ImageButton {

    public FramedImageItem(Bitmap image, int frame) {
        super(image, frame);
        /* Grow the bounds to fit the outline and shadow. */
        super.bounds.width += 3;
        super.bounds.height += 3;
    }

    /**
     * Render {@code b}'s frame {@code frame} at ({@code x},{@code y}) inset by one
     * pixel, with a black shadow offset by two pixels and a white outline.
     *
     * <p>With a non-null {@code clip} every step is clipped to that
     * rectangle; otherwise the clip is reset to the full screen.</p>
     */
    public static final void drawFramed(Graphics g, Bitmap b, int frame, int x, int y, int[] clip) {
        if (clip == null) {
            // The clip is reset only when a draw has marked it narrowed. The flag is checked again
            // after b.draw so the outline gets the full-screen clip.
            if (Bitmap.clipDirty) {
                g.setClip(0, 0, MathUtil.screenWidth * 2, MathUtil.screenHeight * 2);
                Bitmap.clipDirty = false;
            }
            g.setColor(0); /* Black shadow. */
            g.fillRect(x + 2, y + 2, b.frameWidth(frame) + 2, b.frameHeight(frame) + 2);

            /* Portrait inside the inset.*/
            b.drawFrame(g, frame, x + 1, y + 1);

            if (Bitmap.clipDirty) {
                g.setClip(0, 0, MathUtil.screenWidth * 2, MathUtil.screenHeight * 2);
                Bitmap.clipDirty = false;
            }
            g.setColor(0xFFFFFF); /* White outline. */
            g.drawRect(x, y, b.frameWidth(frame) + 1, b.frameHeight(frame) + 1);
            return;
        }

        /* Clipped path.*/
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
        Bitmap.clipDirty = true;

        g.setColor(0);
        g.fillRect(x + 2, y + 2, b.frameWidth(frame) + 2, b.frameHeight(frame) + 2);
        b.drawFrame(g, frame, x + 1, y + 1, clip);

        // Reapplied so the outline uses the caller's clip after drawFrame.
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
        Bitmap.clipDirty = true;
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, b.frameWidth(frame) + 1, b.frameHeight(frame) + 1);
    }

    public final void paint(Graphics g) {
        // Copies the current clip into a shared static buffer, so paint() always takes the clipped
        // path.
        ImageButton.clipBuffer[0] = MathUtil.viewRect.x;
        ImageButton.clipBuffer[1] = MathUtil.viewRect.y;
        ImageButton.clipBuffer[2] = MathUtil.viewRect.width;
        ImageButton.clipBuffer[3] = MathUtil.viewRect.height;
        drawFramed(g, bitmap, frame, bounds.x, bounds.y, clipBuffer);
    }
}
