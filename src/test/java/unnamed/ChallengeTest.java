/*
 * Drives the running game through the start menu's challenge entry, checks the mode, play mode and
 * save slot it sets, then uses the practice menu to load each rack, shoot a foul, undo, re-place
 * the ball, respot, open options and go home. A second test feeds break values to the private
 * summary builder and checks the rating text band for each. The helpers until and pick poll the
 * shared static game state through GameHost, pressing a key on each poll until the wanted mode or
 * menu appears. Steps depend on the state the previous ones left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Test;

public class ChallengeTest
{
    /**
     * Presses FIRE on each poll only while the table is shown (gameState 2), no menu is open and
     * the mode differs, so messages and turns advance; with a menu open it just waits. It fails
     * with GameHost's timeout if the mode never comes.
     */
    static void until(final int mode)
    {
        GameHost.waitFor("mode " + mode, new GameHost.Condition()
        {
            public boolean holds()
            {
                if (GameSession.game.mode != mode && GameApp.gameState == 2 && !GameSession.menuOpen)
                {
                    GameHost.press(GameHost.FIRE);
                }
                return GameSession.game.mode == mode;
            }
        });
    }

    /** Opens the practice menu with the right soft key and selects the item. */
    static void pick(final Action item)
    {
        GameHost.waitFor("the practice menu", new GameHost.Condition()
        {
            public boolean holds()
            {
                // The key is pressed before each check, so polling stops on the first poll that
                // finds the menu open.
                GameHost.press(GameHost.RIGHT_SOFT);
                return GameSession.menuOpen;
            }
        });
        // The soft key must have opened the pause menu rather than another dialog, because choose
        // walks this menu's cursor.
        assertSame(GameSession.menuPause, GameSession.dialog);
        InGameMenuTest.choose(GameSession.menuPause, item);
    }

    @Test
    public void challengeFromStartMenuRatesTheBreakAndItsPracticeMenuItemsWork() throws Exception
    {
        GameHost.toMainMenu(GameHost.FIRE, GameHost.FIRE);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForScreen(GameMenuScreen.startMenu);
        // Up to six DOWN presses; the loop stops as soon as the challenge entry is selected, so
        // its place in the list does not matter.
        for (int i = 0; i < 6 && GameMenuScreen.startMenu.getSelected() != GameMenuScreen.challengeButton; i++)
        {
            GameHost.press(GameHost.DOWN);
        }
        GameHost.press(GameHost.FIRE);
        GameHost.waitForScreen(GameApp.gameSession);
        assertEquals(2, GameMenuScreen.gameMode);
        assertEquals(1, FlockSimulation.playMode);
        // Slot 4 is checked again at the end, once Home has saved into it.
        assertEquals(4, GameMenuScreen.saveSlot);
        until(2);
        // Rack i leaves the low balls[i] bits of the active mask set: 13 balls gives (1 << 13) - 1
        // = 0x1fff. Racks go from four down to one, so rack one with 13 balls is loaded last.
        int[] balls = {13, 17, 22, 7};
        Action[] racks = {GameSession.buttonRackOne, GameSession.buttonRackTwo, GameSession.buttonRackThree, GameSession.buttonRackFour};
        for (int i = 3; i >= 0; i--)
        {
            pick(racks[i]);
            assertEquals(10, GameSession.game.mode);
            assertEquals((1 << balls[i]) - 1, FlockSimulation.activeMask);
        }
        // With six reds, the straight shot from hand misses every ball: the foul ends the break, which is rated.
        until(4);
        // Recorded so that Undo can be checked to put the cue ball back at this x.
        int cueX = FlockSimulation.positions[0][0];
        GameHost.frames(10);
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("the break rated", new GameHost.Condition()
        {
            public boolean holds()
            {
                // Mode 17 needs FIRE to move on, while the poll waits for mode 6, when the rating
                // text exists.
                if (GameSession.game.mode == 17)
                {
                    GameHost.press(GameHost.FIRE);
                }
                return GameSession.game.mode == 6;
            }
        });
        // scoreText is private, so it is read by reflection; text 245 is the band that the second
        // test gives breaks below 20.
        Field text = GameSession.class.getDeclaredField("scoreText");
        text.setAccessible(true);
        assertTrue(((String) text.get(null)).startsWith(Strings.text(245)));
        until(2);
        pick(GameSession.buttonUndo);
        assertEquals(0, GameSession.history.size());
        assertEquals(cueX, FlockSimulation.positions[0][0]);
        pick(GameSession.buttonBallInHand);
        assertEquals(10, GameSession.game.mode);
        // Clears bits 1 to 6; Respot must set all seven low bits again, 0x7f.
        FlockSimulation.activeMask &= ~0x7e;
        pick(GameSession.buttonRespot);
        assertEquals(0x7f, FlockSimulation.activeMask & 0x7f);
        pick(GameSession.buttonOptions);
        assertSame(GameSession.menuOptions, GameSession.dialog);
        // Pressing RIGHT_SOFT leaves the options dialog; pick then opens the pause menu again
        // before choosing Home.
        GameHost.press(GameHost.RIGHT_SOFT);
        pick(GameSession.buttonHome);
        GameHost.waitForScreen(GameMenuScreen.mainMenu);
        assertTrue(GameApp.hasSaveSlot(4));
    }

    /**
     * Calls the private static buildSummaryText by reflection with no arguments, so it works from
     * whatever break state the caller set in FlockSimulation's statics.
     */
    static String rating() throws Exception
    {
        Method m = GameSession.class.getDeclaredMethod("buildSummaryText", new Class[0]);
        m.setAccessible(true);
        return (String) m.invoke(null, new Object[0]);
    }

    @Test
    public void ratingBandsFollowTheBreak() throws Exception
    {
        // Each pair straddles a band edge, so the bands begin at 20, 40, 80, 100, 140 and 147: 19
        // gives 245, 20 gives 246, 139 gives 249, 140 gives 250, 147 gives 251.
        int[] breaks = {19, 20, 39, 40, 79, 80, 99, 100, 139, 140, 146, 147};
        int[] ids = {245, 246, 246, 247, 247, 248, 248, 249, 249, 250, 250, 251};
        FlockSimulation.nextAction = 0;
        for (int i = 0; i < breaks.length; i++)
        {
            FlockSimulation.currentBreak = breaks[i];
            // The newline after the band text makes the whole first line match, not just a prefix;
            // the break value is the failure message.
            assertTrue(breaks[i] + "", rating().startsWith(Strings.text(ids[i]) + "\n"));
        }
    }
}
