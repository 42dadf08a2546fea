package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Vertical list of actions with keyboard selection.
 *
 * <p>Holds a Vector of Actions and tracks the selected one, skipping
 * unselectable and hidden items.</p>
 */
public final class MenuList extends Event {
    /** Ordered menu items. */
    public Vector items;
    /** Cursor position into {@link #items}. */
    public int selectedIndex = 0;
    /** Horizontal alignment flags used by refresh(): 1 centers each item, 0x200 right-aligns. */
    public int alignment = 1; /* center alignment */

    public MenuList() {
        items = new Vector();
    }

    /* Install a new child and tie the back-pointer in one step. */
    public final void addItem(Action a) {
        items.addElement(a);
        // Each item keeps a back-pointer to this list.
        a.owner = this;
    }

    public final Action getSelected() {
        // Throws when the list is empty.
        return (Action) items.elementAt(selectedIndex);
    }

    /*Move selectedIndex to the previous slot, skipping unselectable or hidden items.*/
    public final void selectPrevious() {
        // Requires at least one item. With nothing selectable, the search stops wherever the last
        // step landed.
        int maxScans = items.size() * 2; /* Two passes is enough to cross every hidden wrap-around. */
        do {
            selectedIndex--;
            // This is the item count, used to wrap: with 4 items, -1 becomes 3 and 4 becomes 0.
            int count = items.size() - 1 - 0 + 1;
            while (selectedIndex < 0)            selectedIndex += count;
            while (selectedIndex > items.size() - 1) selectedIndex -= count;
            Action a = (Action) items.elementAt(selectedIndex);
            // Checked before selectability, so the last allowed step ends the search even on an
            // item that would be skipped.
            if (--maxScans <= 0) break;
            if (a.selectable && !a.hidden) break; /* Land on first selectable non-hidden entry. */
        } while (true);
    }

    /*Move selectedIndex to the next slot, skipping unselectable or hidden items.*/
    public final void selectNext() {
        int maxScans = items.size() * 2; /* Two passes is enough to cross every hidden wrap-around. */
        do {
            selectedIndex++;
            int count = items.size() - 1 - 0 + 1;
            while (selectedIndex < 0)            selectedIndex += count;
            while (selectedIndex > items.size() - 1) selectedIndex -= count;
            Action a = (Action) items.elementAt(selectedIndex);
            if (--maxScans <= 0) break;
            if (a.selectable && !a.hidden) break;
        } while (true);
    }

    private void activateSelected() {
        ((Action) items.elementAt(selectedIndex)).activate();
    }

    public final void show() {
        // Net effect: the current index is kept if selectable; otherwise the next selectable one
        // after it is chosen, wrapping.
        selectedIndex--; /* Drive the selector one step before the wrap-around loop lands on the first selectable item. */

        int maxScans = items.size() * 2; /* Two passes is enough to cross every hidden wrap-around. */
        do {
            selectedIndex++;
            int count = items.size() - 1 - 0 + 1;
            while (selectedIndex < 0)            selectedIndex += count;
            while (selectedIndex > items.size() - 1) selectedIndex -= count;
            Action a = (Action) items.elementAt(selectedIndex);
            if (--maxScans <= 0) break;
            if (a.selectable && !a.hidden) break;
        } while (true);

        for (int i = 0; i < items.size(); i++) {
            ((Action) items.elementAt(i)).prepare();
        }

        refresh(); /* Stack the actions vertically inside our bounds. */
    }

    public final void hide() {
    }

    /* Stack visible items top-to-bottom; the gap is the smaller of MathUtil.scaled(6) and an even share of the free height. */
    public final void refresh() {
        int count = items.size();
        int totalHeight = 0;
        int visible = 0;
        Action a;
        short maxW = 0;

        for (int i = 0; i < count; i++) {
            a = (Action) items.elementAt(i);
            if (a.hidden) continue;
            totalHeight += a.bounds.height;
            if (a.bounds.width > maxW) maxW = a.bounds.width;
            visible++;
        }

        // Example: height 200, items totalling 120 and 3 visible give 80 / 4 = 20 before the
        // scaled(6) cap. The gap goes negative when items overflow the bounds; with none visible
        // the divisor is 1.
        int pad = MathUtil.scaled(6) < (this.bounds.height - totalHeight) / (visible + 1) ? MathUtil.scaled(6) : (this.bounds.height - totalHeight) / (visible + 1);
        int curY = pad;

        for (int i = 0; i < count; i++) {
            a = (Action) items.elementAt(i);
            if (a.hidden) continue;

            /* Horizontal placement: flag 1 centers each item, flag 0x200
               right-aligns it, otherwise items are centered by the widest sibling. */
            Rect r = a.bounds;
            // Flag 1 is tested first and wins when both flags are set.
            if ((alignment & 1) != 0) {
                r.x = (short) (this.bounds.x + (this.bounds.width - r.width) / 2);
            } else if ((alignment & 512) != 0) {
                r.x = (short) (this.bounds.x + (this.bounds.width - r.width));
            } else {
                r.x = (short) (this.bounds.x + (this.bounds.width - maxW) / 2);
            }
            r.y = (short) (this.bounds.y + curY);

            curY += r.height + pad;
        }
    }

    public final void paint(Graphics g) {
        for (int i = 0, n = items.size(); i < n; i++) {
            Action a;
            if ((a = (Action) items.elementAt(i)).hidden) continue;
            a.paint(g);
        }
    }

    public final void handleInput() {
        // Each branch returns, so only one of up, down or confirm acts per call.
        if (Event.keyPressed(1)) {
            selectPrevious();
            return;
        }
        if (Event.keyPressed(8)) {
            selectNext();
            return;
        }
        if (Event.keyPressed(32784)) {
            activateSelected();
        }
    }
}
