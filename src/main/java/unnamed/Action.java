package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A menu item: shows its content widget and, when chosen, opens its target screen or reports itself to the
 * listener of the list that holds it.
 */
public class Action extends Widget
{
    /** The list holding this item (set by MenuList.addItem). */
    public Event owner;
    /** May receive the cursor; false for headers. */
    public boolean selectable;
    /** Not laid out, painted or selected. */
    public boolean hidden;
    /** The widget painted inside the item; it gives the item its size. */
    public Widget content;
    /** Screen opened by this item, or null. */
    public Event target;

    public Action(boolean selectable)
    {
        this.selectable = selectable;
    }

    /** An item that opens target. */
    public Action(Event target)
    {
        this(true);
        this.target = target;
    }

    /** Fires the item through the owner's listener. */
    public void activate()
    {
        if (target != null)
        {
            // owner must be set by MenuList.addItem before an item is activated, because both
            // branches read its listener.
            owner.listener.onToggle(target, true);
        }
        else
        {
            owner.listener.onEvent(owner, this);
        }
    }

    /** Takes the size of the content before the list lays out. */
    public void prepare()
    {
        if (content != null)
        {
            bounds.width = content.bounds.width;
            bounds.height = content.bounds.height;
        }
    }

    public void paint(Graphics g)
    {
        Widget c = content;
        if (c == null)
        {
            return;
        }
        // The content is moved and laid out again only when the item has moved, not on every
        // paint. An Event is refreshed so that its children follow.
        if (c.bounds.x != bounds.x || c.bounds.y != bounds.y)
        {
            c.bounds.x = bounds.x;
            c.bounds.y = bounds.y;
            if (c instanceof Event)
            {
                ((Event) c).refresh();
            }
        }
        c.paint(g);
    }
}
