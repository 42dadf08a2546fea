package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Rows of cells. A row is sized to its tallest widget (-1), collapsed (0) or given a weighted share of the
 * spare height (n > 0); the cells of a row share its width.
 */
public class GridLayout extends Event
{
    /** Canvas whose whole screen this grid fills, or null. */
    public BaseCanvas owner;
    private int[] rowSize;
    private int[] rowPad;
    private Widget[][] cells;
    private int[][] fillModes;
    private int[][] aligns;

    public GridLayout(int rows)
    {
        rowSize = new int[rows];
        rowPad = new int[rows];
        cells = new Widget[rows][0];
        fillModes = new int[rows][0];
        aligns = new int[rows][0];
    }

    /** Gives row its cell count, its size (-1 fit, 0 collapsed, n weight) and padding. */
    public void defineRow(int row, int count, int size, int pad)
    {
        cells[row] = new Widget[count];
        fillModes[row] = new int[count];
        aligns[row] = new int[count];
        setRowSize(row, size, pad);
    }

    /** Changes the size and padding of row. */
    public void setRowSize(int row, int size, int pad)
    {
        rowSize[row] = size;
        rowPad[row] = pad;
    }

    /**
     * Puts w in a cell. A screen with fill 1 fills the cell; other widgets keep their size. align 1 centres
     * horizontally, 2 vertically.
     */
    public void add(int row, int col, Widget w, int fill, int align)
    {
        cells[row][col] = w;
        fillModes[row][col] = fill;
        aligns[row][col] = align;
    }

    private boolean fills(int r, int c)
    {
        // Only an Event cell can fill; a plain widget keeps its size even with fill set.
        return cells[r][c] instanceof Event && fillModes[r][c] > 0;
    }

    /** Computes row heights and places every cell inside bounds (a grid without size takes its content's). */
    public void refresh()
    {
        if (owner != null)
        {
            // A grid that has an owner is reset to the whole screen on every refresh.
            bounds.x = bounds.y = 0;
            bounds.width = (short) MathUtil.screenWidth;
            bounds.height = (short) MathUtil.screenHeight;
        }
        int rows = rowSize.length;
        int[] h = new int[rows];
        int fixed = 0;
        int weights = 0;
        int maxW = 0;
        for (int r = 0; r < rows; r++)
        {
            int w = 0;
            for (int c = 0; c < cells[r].length; c++)
            {
                Widget cell = cells[r][c];
                if (cell != null && !fills(r, c))
                {
                    w += cell.bounds.width;
                    // Only fit rows (-1) take their height from their tallest cell. Weighted rows
                    // get theirs later, and collapsed rows stay at 0.
                    if (rowSize[r] < 0 && cell.bounds.height > h[r])
                    {
                        h[r] = cell.bounds.height;
                    }
                }
            }
            maxW = Math.max(maxW, w);
            if (rowSize[r] < 0)
            {
                // Collapsed rows add neither height nor padding.
                fixed += h[r] + rowPad[r];
            }
            else if (rowSize[r] > 0)
            {
                weights += rowSize[r];
                fixed += rowPad[r];
            }
        }
        // A grid with no size takes its widest row and its fixed height, which leaves weighted
        // rows 0 spare.
        if (owner == null && bounds.width == 0 && bounds.height == 0)
        {
            bounds.width = (short) maxW;
            bounds.height = (short) fixed;
        }
        int spare = bounds.height - fixed;
        int y = bounds.y;
        for (int r = 0; r < rows; r++)
        {
            if (rowSize[r] > 0)
            {
                // weights is positive whenever a row gets here. Integer division leaves any
                // remainder unused: spare 100 split by weights 1 and 2 gives 33 and 66.
                h[r] = spare * rowSize[r] / weights;
            }
            int n = cells[r].length;
            int free = bounds.width;
            for (int c = 0; c < n; c++)
            {
                if (cells[r][c] != null && !fills(r, c))
                {
                    free -= cells[r][c].bounds.width;
                }
            }
            int x = bounds.x;
            for (int c = 0; c < n; c++)
            {
                Widget cell = cells[r][c];
                // Free width is shared equally by all n cells, empty and filling ones included.
                // Width 240 with 50-wide widgets in two of three cells gives 140 free and cells of
                // 96, 96 and 46.
                int cw = free / n + (cell != null && !fills(r, c) ? cell.bounds.width : 0);
                if (cell != null)
                {
                    Rect b = cell.bounds;
                    if (fills(r, c))
                    {
                        b.width = (short) cw;
                        b.height = (short) h[r];
                    }
                    b.x = (short) (x + ((aligns[r][c] & 1) != 0 ? (cw - b.width) / 2 : 0));
                    b.y = (short) (y + ((aligns[r][c] & 2) != 0 ? (h[r] - b.height) / 2 : 0));
                    // A nested grid or panel is refreshed after its bounds are set, so it lays out
                    // inside them.
                    if (cell instanceof Event)
                    {
                        ((Event) cell).refresh();
                    }
                }
                x += cw;
            }
            // A collapsed row takes no space; its cells are still placed at y, but paint skips
            // them.
            if (rowSize[r] != 0)
            {
                y += h[r] + rowPad[r];
            }
        }
    }

    /** Paints the cells of every row that is not collapsed. */
    public void paint(Graphics g)
    {
        for (int r = 0; r < rowSize.length; r++)
        {
            for (int c = 0; rowSize[r] != 0 && c < cells[r].length; c++)
            {
                if (cells[r][c] != null)
                {
                    cells[r][c].paint(g);
                }
            }
        }
    }
}
