/*
 * Unit-tests the UI framework without the game running: MenuList cursor movement and firing
 * through its Listener, BaseCanvas turning key codes into masks, its screen history and message
 * screen, and GridLayout row sizing. Keys reach handleInput and update by writing
 * MathUtil.keysPressed directly. MathUtil's key state is static and shared, so each test calls
 * resetKeys when done.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class FrameworkTest
{
    /**
     * Keeps the last toggled Event and fired Action, so the asserts can see which Listener
     * callback MenuList made.
     */
    static class Recorder implements Listener
    {
        Event toggled;
        Action fired;

        public void onToggle(Event evt, boolean onOff)
        {
            toggled = evt;
        }

        public void onEvent(Event evt, Action action)
        {
            fired = action;
        }
    }

    /**
     * Sets the mask the next handleInput or update reads, without key events.
     */
    private static void press(int mask)
    {
        MathUtil.keysPressed = mask;
    }

    @Test
    public void menuListMovesWithUpDownSkipsHeadersAndFiresTheSelectedAction()
    {
        MenuList menu = new MenuList();
        Recorder r = new Recorder();
        menu.listener = r;
        Action header = new Action(false);
        Action a = new Action(true);
        Action hidden = new Action(true);
        hidden.hidden = true;
        Event page = new Event();
        Action b = new Action(page);
        menu.addItem(header);
        menu.addItem(a);
        menu.addItem(hidden);
        menu.addItem(b);
        // From index -1, selectNext lands on the first selectable item, skipping the header made
        // with Action(false).
        menu.selectedIndex = -1;
        menu.selectNext();
        assertSame(a, menu.getSelected());
        // Mask 8 moves down, from a to b past the hidden item; again, it wraps back to a; mask 1
        // moves up and wraps to b.
        press(8);
        menu.handleInput();
        assertSame(b, menu.getSelected());
        press(8);
        menu.handleInput();
        assertSame(a, menu.getSelected());
        press(1);
        menu.handleInput();
        assertSame(b, menu.getSelected());
        // Mask 16 on an item built from an Event reports that Event through onToggle; after moving
        // back to a, mask 32768 fires a through onEvent.
        press(16);
        menu.handleInput();
        assertSame(page, r.toggled);
        press(8);
        menu.handleInput();
        press(32768);
        menu.handleInput();
        assertSame(a, r.fired);
        MathUtil.resetKeys();
    }

    static class Canvas extends BaseCanvas
    {
        int action = -99;

        /**
         * Only -1 and -5 map to game actions here; every other code gives 0.
         */
        public int getGameAction(int keyCode)
        {
            return keyCode == -1 ? UP : keyCode == -5 ? FIRE : 0;
        }

        public void onScreenShown(Event screen)
        {
        }

        public void onEvent(Event screen, Action item)
        {
        }

        /**
         * Records the action id the message screen hands back, checked as 7 after FIRE.
         */
        public void handleAction(int a)
        {
            action = a;
        }
    }

    @Test
    public void canvasTurnsKeyCodesIntoMasksAndKeepsTheScreenHistory()
    {
        org.microemu.device.DeviceFactory.setDevice(new org.microemu.device.j2se.J2SEDevice());
        MathUtil.resetKeys();
        Canvas c = new Canvas();
        c.keyPressed(-6);
        c.keyPressed(-7);
        c.keyPressed(-1);
        c.keyPressed(-5);
        c.keyPressed('9');
        // The five codes latch five bits; releasing -7 drops only 65536 from the held mask, so
        // 65536 is the right soft key and 32768, used as the menu's fire mask above, the left.
        assertEquals(32768 | 65536 | 1 | 16 | 16384, MathUtil.keysLatched);
        c.keyReleased(-7);
        assertEquals(32768 | 1 | 16 | 16384, MathUtil.keysHeld);
        MathUtil.resetKeys();

        Event a = new Event();
        Event b = new Event();
        // Each onToggle shows its Event and keeps the one before, so after two calls
        // previousScreen is a and b's listener is the canvas.
        c.onToggle(a, false);
        c.onToggle(b, false);
        assertSame(b, BaseCanvas.currentScreen);
        assertSame(a, c.previousScreen());
        assertSame(c, b.listener);
        // The message carries action 7: FIRE on the next update calls handleAction(7), and two
        // more updates end the transition back on b.
        c.showMessage(null, 7, -1, false);
        assertSame(c.messageScreen, BaseCanvas.currentScreen);
        press(16);
        c.update();
        assertEquals(7, c.action);
        c.update();
        c.update();
        assertEquals(1, BaseCanvas.transitionPhase);
        assertSame(b, BaseCanvas.currentScreen);
        c.goBack(false);
        assertSame(a, BaseCanvas.currentScreen);
        // Going back to a empties the history, so no previous screen is left.
        assertEquals(null, c.previousScreen());
        MathUtil.resetKeys();
    }

    @Test
    public void gridRowsShareTheSpareHeightByWeight()
    {
        // In 100 by 100, row 0 (weight -1) takes its content's height, 20, and centres the 10-wide
        // widget at x = (100 - 10) / 2 = 45. The 80 left split 1:3 give a 20 at y 20 and b 60 at y
        // 40, with b as wide as the grid.
        GridLayout grid = new GridLayout(3);
        grid.bounds.width = 100;
        grid.bounds.height = 100;
        Widget top = new Widget();
        top.bounds.width = 10;
        top.bounds.height = 20;
        Event a = new Event();
        Event b = new Event();
        grid.defineRow(0, 1, -1, 0);
        grid.defineRow(1, 1, 1, 0);
        grid.defineRow(2, 1, 3, 0);
        grid.add(0, 0, top, 1, 1);
        grid.add(1, 0, a, 1, 0);
        grid.add(2, 0, b, 1, 0);
        grid.refresh();
        assertEquals(45, top.bounds.x);
        assertEquals(20, a.bounds.y);
        assertEquals(20, a.bounds.height);
        assertEquals(40, b.bounds.y);
        assertEquals(60, b.bounds.height);
        assertEquals(100, b.bounds.width);
        // With row 0 set to zero size, all 100 split 1:3: a gets 25 at y 0.
        grid.setRowSize(0, 0, 0);
        grid.refresh();
        assertEquals(0, a.bounds.y);
        assertEquals(25, a.bounds.height);
    }
}
