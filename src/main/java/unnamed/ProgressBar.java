package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Widget {

    /* Public tuning values, set by callers before paint(). */
    public int total     = MathUtil.screenHeight;      /* Virtual range of the bar. */
    public int value     = 0;                /* Current scroll position. */
    public int pageSize  = MathUtil.screenHeight;      /* Visible window size. */
    public int borderColor = -5263441;     /* Outline RGB. */
    public int trackColor  = -5263441;     /* Track fill RGB. */
    public int thumbColor  = 0xFFFFFFFF;   /* Thumb fill RGB (white). */
    public int borderWidth = 1;            /* Outline thickness in pixels. */
    public boolean drawn   = true;         /* Set by paint() when the track was rendered. */
    private int orientation;               /* 1 = horizontal thumb slides along X, otherwise along Y. */

    /**
     * Creates a bar; orientation 1 moves the thumb along X.
     */
    public ProgressBar(int orientation) {
        this.orientation = orientation;
    }

    public final void setValue(int v) {
        // Clamped to 0..total - pageSize, so total 100 and pageSize 30 allow 0..70. When total <
        // pageSize the upper bound is negative and wins, and paint() skips the bar.
        value = (v < 0) ? 0 : ((v > total - pageSize) ? (total - pageSize) : v);
    }

    /*Render the three-piece bar with scaled thumb.*/
    public final void paint(Graphics g) {
        // This early return also keeps total positive for the divisions below.
        if (total < pageSize || total <= 0) {
            drawn = false; /* Skip the bar when the range is smaller than the page. */
            return;
        }

        g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
        // Marks the clip as narrowed so the next unclipped drawFramed resets it.
        Bitmap.clipDirty = true;

        /* Outline. */
        g.setColor(borderColor);
        for (int i = 0; i < borderWidth; i++) { /* One rect per pixel of girth. */
            g.drawRect(bounds.x + i, bounds.y + i,
                       bounds.width  - 1 - i * 2,
                       bounds.height - 1 - i * 2);
        }

        /* Track body inside the outline. */
        g.setColor(trackColor);
        g.fillRect(bounds.x + borderWidth, bounds.y + borderWidth,
                   bounds.width  - borderWidth * 2,
                   bounds.height - borderWidth * 2);

        /* Proportional thumb rectangle scaled to the inner size. */
        g.setColor(thumbColor);

        if (orientation == 1) {
            // Example: width 102 and border 1 leave 100 px inside. With total 200, value 50 and
            // pageSize 40, the offset is 25 and the thumb is 20 wide.
            g.fillRect(bounds.x + borderWidth + value * (bounds.width - borderWidth * 2) / total,
                       bounds.y + borderWidth,
                       pageSize * (bounds.width - borderWidth * 2) / total,
                       bounds.height - borderWidth * 2);
        } else {
            g.fillRect(bounds.x + borderWidth,
                       bounds.y + borderWidth + value * (bounds.height - borderWidth * 2) / total,
                       bounds.width - borderWidth * 2,
                       pageSize * (bounds.height - borderWidth * 2) / total);
        }

        drawn = true;
    }
}
