package unnamed;

/**
 * Motion preset for tweening a {@link Widget} to a target offset over time.
 *
 * <p>BaseCanvas owns the list of pending animations.</p>
 */
public final class SlideAnimation {
    /** Delay in ms before the motion starts. */
    public int delay;
    /** Motion length in ms. */
    public int duration;
    /** Wall-clock time captured at construction. */
    public long startTime;
    /** Target whose bounds get repositioned. */
    public Widget target;
    /** Sound id played on completion (0 = silent). */
    public int soundId;
    /** Snapshot of {@code target}'s pixel position at construction. */
    public int startX;
    public int startY;
    /** Net displacement along X/Y applied at completion time. */
    public int deltaX;
    public int deltaY;

    public SlideAnimation(int delay, int duration, Widget widget, int sound, int dx, int dy) {
        this.delay = delay;
        this.duration = duration;
        this.startTime = System.currentTimeMillis();
        this.target = widget;
        this.soundId = sound;

        this.startX = target.bounds.x;
        this.startY = target.bounds.y;
        this.deltaX = dx;
        this.deltaY = dy;
    }

    /**
     * Tick the interpolation toward its end.
     *
     * <p>Removes itself, snaps the target to its end position and plays the
     * completion sound once the duration has passed; otherwise moves the
     * target along the curve from {@link FixedMath#sin}.</p>
     */
    public final void update() {
        // Negative while the delay runs, which leaves the target untouched.
        int elapsed = (int) (System.currentTimeMillis() - startTime) - delay;

        if (elapsed > duration) {
            if (soundId > 0) AudioPlayer.play(1, soundId, false, 0);
            BaseCanvas.removeAnimation(this);
            // The end position is set exactly, not taken from the easing curve; positions must fit
            // in a short.
            target.bounds.x = (short) (startX + deltaX);
            target.bounds.y = (short) (startY + deltaY);
            return;
        }
        // Reached only when 0 < elapsed <= duration, so duration is positive here and the division
        // is defined.
        if (elapsed > 0) {
            /* Eased progress, multiplied into the deltas as 16.16 fixed point. */
            int f    = FixedMath.sin((int) (((long) elapsed << 22) / duration)); /* elapsed/duration scaled by 2^22. */
            // Rounds toward zero: f of 32768 (0.5) and deltaX of -41 give -20, where a plain shift
            // would give -21.
            int sx   = (f * deltaX < 0) ? -(-(f * deltaX) >> 16) : (f * deltaX >> 16);
            int sy   = (f * deltaY < 0) ? -(-(f * deltaY) >> 16) : (f * deltaY >> 16);
            target.bounds.x = (short) (startX + sx);
            target.bounds.y = (short) (startY + sy);
        }
    }
}
