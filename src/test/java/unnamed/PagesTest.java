/*
 * Checks the Help pages, Credits and About screens by walking the menus with simulated keys. text
 * reads a Panel's private texts vector through reflection, so assertions can search the displayed
 * strings. open, back and hold are the navigation steps shared by the test. hold sends raw press
 * and release events through DisplayAccess, so a key stays down for a chosen number of frames.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;

import java.util.Vector;

import org.junit.Test;

public class PagesTest
{
    /** Every text added to the panel, in order. */
    static String text(Panel p) throws Exception
    {
        // texts is not accessible here, so reflection reads it.
        java.lang.reflect.Field f = Panel.class.getDeclaredField("texts");
        f.setAccessible(true);
        Vector v = (Vector) f.get(p);
        StringBuffer b = new StringBuffer();
        // Takes only the odd-indexed entries; a vector of four entries gives "e1|e3|".
        for (int i = 1; i < v.size(); i += 2)
        {
            b.append(v.elementAt(i)).append('|');
        }
        return b.toString();
    }

    /** Selects the item n below the first, waits for the text page it opens and returns its text. */
    static Racer open(int downs)
    {
        for (int i = 0; i < downs; i++)
        {
            GameHost.press(GameHost.DOWN);
        }
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("a text page", new GameHost.Condition()
        {
            public boolean holds()
            {
                // Waits for both conditions: a Racer is the current screen and transitionPhase
                // equals 1.
                return BaseCanvas.currentScreen instanceof Racer && BaseCanvas.transitionPhase == 1;
            }
        });
        return (Racer) BaseCanvas.currentScreen;
    }

    static void back(Event to)
    {
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitForScreen(to);
    }

    static void hold(int key, int frames)
    {
        // Uses DisplayAccess directly instead of GameHost.press, so the key stays down while
        // frames run.
        org.microemu.DisplayAccess d = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed(key);
        GameHost.frames(frames);
        d.keyReleased(key);
        // Two more frames run after the release before control returns.
        GameHost.frames(2);
    }

    @Test
    public void helpPagesAboutAndCredits() throws Exception
    {
        GameHost.toMainMenu(GameHost.FIRE, GameHost.RIGHT_SOFT);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForScreen(GameMenuScreen.helpMenu);
        // String ids expected on each Help page; page p is opened with p DOWNs from the first
        // item.
        int[][] pages = {{65, 66, 68}, {71, 72, 74}, {61, 64}};
        for (int p = 0; p < 3; p++)
        {
            String t = text(open(p).body);
            for (int i = 0; i < pages[p].length; i++)
            {
                // t is the failure message, so a miss prints the whole page text.
                assertTrue(t, t.indexOf(Strings.text(pages[p][i])) != -1);
            }
            back(GameMenuScreen.helpMenu);
        }

        // Credits roll up by themselves and go back to Help once the last line has passed.
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.FIRE);
        final Panel credits = GameMenuScreen.creditsScreen;
        GameHost.waitForScreen(credits);
        assertTrue(text(credits).indexOf(Strings.text(83)) != -1);
        // The credits roll by themselves: scrollY falls over 10 frames without any key.
        int y = credits.scrollY;
        GameHost.frames(10);
        assertTrue(credits.scrollY < y);
        // Skips the rest of the roll instead of waiting for it. The pixel distance bounds.height -
        // textBounds.height - scrollY + 8 is shifted 16 bits left before it is passed. For
        // example, 320 - 1000 + 100 + 8 = -572 with scrollY at -100.
        credits.scrollBy((credits.bounds.height - credits.textBounds.height - credits.scrollY + 8) << 16);
        GameHost.waitForScreen(GameMenuScreen.helpMenu);

        // About: its texts and the JAD's version; a page taller than the screen scrolls with DOWN and UP.
        back(GameMenuScreen.mainMenu);
        Racer about = open(4);
        // The version comes from the JAD and directly follows string 77 in the page text.
        assertTrue(text(about.body).indexOf(Strings.text(77) + "V1.0.0") != -1);
        // The page must be taller than the screen, or the DOWN and UP checks below would have
        // nothing to scroll.
        assertTrue(about.body.textBounds.height > about.bounds.height);
        hold(GameHost.DOWN, 10);
        int down = about.body.scrollY;
        assertTrue(down < 0);
        // The scroll bar value is the negated scroll offset.
        assertEquals(-down, about.scrollBar.value);
        hold(GameHost.UP, 20);
        // UP is held for 20 frames, twice as long as DOWN, so the page is back at offset 0.
        assertEquals(0, about.body.scrollY);
    }
}
