package unnamed;

/**
 * The AI's copy of the table: ball positions as last shown, and the balls on the table.
 */
public final class BoardView
{
    /** Position {x, y} of each unit; row 0 is the cue ball. */
    public int[][] displayPos = new int[22][2];
    private int activeMask;

    /**
     * Copies the positions of the units in copyMask and stores the active set.
     */
    public final void copyPositions(int[][] positions, int copyMask, int activeMask)
    {
        // Masks use bits 0 to 21, one per unit; bit 0 is the cue ball.
        for (int i = 0; i < 22; i++)
        {
            if ((copyMask & (1 << i)) != 0)
            {
                displayPos[i][0] = positions[i][0];
                displayPos[i][1] = positions[i][1];
            }
        }
        // The active set is replaced whole, even for units whose positions were not copied.
        this.activeMask = activeMask;
    }

    /**
     * The units of mask that are on the table.
     */
    public final int onTable(int mask)
    {
        return activeMask & mask;
    }
}
