/*
 * Tests the in-game menu of a single match on the running game. Each test begins with newMatch,
 * which goes from the main menu to a new match with the ball to be placed (mode 10); most end with
 * quit, so the next test again starts at the main menu. Helpers poll GameSession's static state
 * between key presses; choose walks a menu's cursor with DOWN and confirms with FIRE, and is also
 * used by ChallengeTest.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;

import org.junit.Test;

/** The in-game menu of a single match: pause, resume, hints, restart, quit, sound, force win. */
public class InGameMenuTest
{
    /** Leaves the splash with '9' held (cheats on, as a player does), answers the sound question, and waits for the main menu. */
    static void toMainMenu() throws Exception
    {
        GameHost.toMainMenu('9', GameHost.FIRE);
    }

    /** From the main menu with no saves: Start, single match, the first choices, until the cue ball is to be placed. */
    static void newMatch() throws Exception
    {
        toMainMenu();
        // Slots 0 to 4 are removed so no save from an earlier test is left, and the slot 1 checks
        // later reflect only this match.
        for (int i = 0; i < 5; i++)
        {
            GameApp.deleteSaveSlot(i);
        }
        GameHost.press(GameHost.FIRE);
        placeBall();
    }

    /** Presses FIRE, each time the table is idle, until the cue ball is to be placed. */
    static void placeBall()
    {
        // Mode 10 can already hold before the match has moved on, so the loop stops at mode 10
        // only after some other mode was seen; at most 30 rounds of 8 frames and one FIRE each.
        boolean begun = false;
        for (int i = 0; i < 30; i++)
        {
            GameHost.frames(8);
            if (GameApp.gameState == 2)
            {
                GameHost.waitFor("the table is idle", new GameHost.Condition()
                {
                    public boolean holds()
                    {
                        // The mode is read only with the table idle, so a mode seen during a
                        // transition is not taken.
                        return GameSession.transitionPhase == 0;
                    }
                });
                if (begun && GameSession.game.mode == 10)
                {
                    break;
                }
                begun |= GameSession.game.mode != 10;
                if (GameSession.game.mode == 21)
                {
                    // The toss is random: the player wins it, so the match goes on to placing the cue ball.
                    FlockSimulation.sideToMove = 0;
                    // Calling updateAutoPlay right after setting the side makes the game act on
                    // the toss now.
                    GameSession.game.updateAutoPlay();
                }
            }
            GameHost.press(GameHost.FIRE);
        }
        assertEquals(10, GameSession.game.mode);
    }

    static void openMenu()
    {
        GameHost.press(GameHost.RIGHT_SOFT);
        // Checked right after one press, so the menu must open within the press's frames.
        assertTrue(GameSession.menuOpen);
    }

    /** Moves the cursor of the shown in-game menu to the item and confirms it. */
    static void choose(Action item)
    {
        choose(GameSession.dialog, item);
    }

    static void choose(MenuList menu, Action item)
    {
        // At most 12 DOWN presses; the assert fails if the item was never reached, for example
        // when it is hidden.
        for (int i = 0; i < 12 && menu.getSelected() != item; i++)
        {
            GameHost.press(GameHost.DOWN);
        }
        assertSame(item, menu.getSelected());
        GameHost.press(GameHost.FIRE);
    }

    static void quit()
    {
        openMenu();
        choose(GameSession.buttonQuit);
        GameHost.waitForScreen(GameMenuScreen.mainMenu);
    }

    @Test
    public void rightSoftKeyPausesAndResumesAndTheHintItemToggles() throws Exception
    {
        newMatch();
        openMenu();
        assertSame(GameSession.menuRoot, GameSession.dialog);
        assertFalse(GameSession.buttonHints.hidden || GameSession.buttonRestart.hidden || GameSession.buttonForceWin.hidden);
        assertTrue("item 167 is for career matches only", GameSession.buttonGiveUp.hidden);
        // A second RIGHT_SOFT closes the menu and the match stays at mode 10.
        GameHost.press(GameHost.RIGHT_SOFT);
        assertFalse(GameSession.menuOpen);
        assertEquals(10, GameSession.game.mode);
        boolean hints = GameMenuScreen.hintsOn;
        openMenu();
        choose(GameSession.buttonHints);
        assertEquals(!hints, GameMenuScreen.hintsOn);
        assertFalse(GameSession.menuOpen);
        assertEquals("the key that chose the item does not place the ball", 10, GameSession.game.mode);
        quit();
    }

    @Test
    public void restartAsksThenResumesOnNoAndRestartsOnYes() throws Exception
    {
        newMatch();
        // LEFT moves the cue ball first, so the No answer can be checked to keep its x.
        GameHost.press(GameHost.LEFT);
        int cueX = FlockSimulation.positions[0][0];
        openMenu();
        choose(GameSession.buttonRestart);
        GameHost.waitForScreen(GameApp.menuScreen.messageScreen);
        // RIGHT_SOFT answers No to the restart question.
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitForScreen(GameApp.gameSession);
        assertTrue("No goes back to the paused match", GameSession.menuOpen);
        GameHost.press(GameHost.RIGHT_SOFT);
        assertEquals(10, GameSession.game.mode);
        assertEquals(cueX, FlockSimulation.positions[0][0]);
        openMenu();
        choose(GameSession.buttonRestart);
        GameHost.waitForScreen(GameApp.menuScreen.messageScreen);
        // FIRE answers Yes: the match restarts at mode 0 in save slot 1.
        GameHost.press(GameHost.FIRE);
        GameHost.waitForScreen(GameApp.gameSession);
        GameHost.frames(10);
        assertEquals(0, GameSession.game.mode);
        assertEquals(1, GameMenuScreen.saveSlot);
        placeBall();
        quit();
        // A further new match after the restart must still have the table image loaded.
        newMatch();
        assertNotNull("the next match after a restart still draws the table", GameSession.backgroundImage);
        quit();
    }

    @Test
    public void quitSavesTheMatchAndShowsTheMainMenu() throws Exception
    {
        newMatch();
        quit();
        assertEquals(1, GameApp.gameState);
        assertTrue(GameApp.hasSaveSlot(1));
    }

    @Test
    public void optionsTogglesSoundInTheMatch() throws Exception
    {
        newMatch();
        boolean sound = GameMenuScreen.soundOn;
        openMenu();
        choose(GameSession.buttonOptions);
        assertSame(GameSession.menuOptions, GameSession.dialog);
        // The Options menu must have the root menu's width and x, and every item must lie within
        // that width.
        Rect options = GameSession.menuOptions.bounds;
        assertEquals("the Options menu lies across the screen like the match menu", GameSession.menuRoot.bounds.width, options.width);
        assertEquals(GameSession.menuRoot.bounds.x, options.x);
        for (int i = 0; i < GameSession.menuOptions.items.size(); i++)
        {
            Rect item = ((Widget) GameSession.menuOptions.items.elementAt(i)).bounds;
            assertTrue(item.x >= 0 && item.x + item.width <= options.width);
        }
        choose(GameSession.buttonSound);
        assertEquals(!sound, GameMenuScreen.soundOn);
        // RIGHT_SOFT closes the Options menu, and with it the whole in-game menu.
        GameHost.press(GameHost.RIGHT_SOFT);
        assertFalse(GameSession.menuOpen);
        quit();
    }

    @Test
    public void forceWinEndsTheFrameForThePlayer() throws Exception
    {
        newMatch();
        openMenu();
        choose(GameSession.buttonForceWin);
        // Force win records result 0 and one frame won for side 0 at once, before the frame-over
        // mode 12 is reached.
        assertEquals(0, FlockSimulation.lastResult);
        assertEquals(1, GameSession.framesWon[0]);
        GameHost.waitFor("the frame is over", new GameHost.Condition()
        {
            public boolean holds()
            {
                return GameSession.game.mode == 12;
            }
        });
        // Up to ten FIRE presses pass the result screens until the main menu shows.
        for (int i = 0; i < 10 && BaseCanvas.currentScreen != GameMenuScreen.mainMenu; i++)
        {
            GameHost.press(GameHost.FIRE);
            GameHost.frames(10);
        }
        GameHost.waitForScreen(GameMenuScreen.mainMenu);
        assertFalse("a finished match leaves no save", GameApp.hasSaveSlot(1));
    }
}
