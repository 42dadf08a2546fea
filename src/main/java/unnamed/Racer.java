package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A page of text: a Panel body and a vertical scroll bar beside it.
 */
public class Racer extends Event
{
    public Panel body = new Panel();
    public ProgressBar scrollBar = new ProgressBar(0);

    /** Sizes the body and the bar to the page and re-wraps the text. */
    public void refresh()
    {
        int bar = MathUtil.scaled(4);
        // Two bar widths narrower, which leaves a one-bar gap before the bar at the right edge.
        body.bounds.width = (short) (bounds.width - bar * 2);
        body.bounds.height = bounds.height;
        place();
        body.refresh();
        scrollBar.bounds.width = (short) bar;
        scrollBar.bounds.height = bounds.height;
        scrollBar.total = body.textBounds.height;
        scrollBar.pageSize = bounds.height;
        // The bar shows -scrollY, so a body scrolled to -40 sets the bar to 40.
        scrollBar.setValue(-body.scrollY);
    }

    /** Moves the body and the bar with the page (animations move only the page). */
    private void place()
    {
        body.bounds.x = bounds.x;
        body.bounds.y = bounds.y;
        scrollBar.bounds.x = (short) (bounds.x + bounds.width - scrollBar.bounds.width);
        scrollBar.bounds.y = bounds.y;
    }

    public void paint(Graphics g)
    {
        // Repositions on every paint, since animations move only bounds.
        place();
        body.paint(g);
        scrollBar.paint(g);
    }
}
