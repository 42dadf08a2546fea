/*
 * Drives the game through its menus to test tournament play. One helper goes from the main menu
 * into a tournament match, and another opens the in-match menu and picks an item. The test quits
 * and resumes a match held in save slot 2, then forces a win and checks that the next opponent is
 * unlocked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import org.junit.Test;

public class TournamentTest
{
    /** Start, Tournament, then the first item of each menu that follows (one frame, six reds). */
    static void startTournament()
    {
        GameHost.waitForScreen(GameMenuScreen.mainMenu);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForScreen(GameMenuScreen.startMenu);
        // Presses DOWN at most six times, stopping early once the tournament button is selected.
        for (int i = 0; i < 6 && GameMenuScreen.startMenu.getSelected() != GameMenuScreen.tournamentButton; i++)
        {
            GameHost.press(GameHost.DOWN);
        }
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("the match", new GameHost.Condition()
        {
            public boolean holds()
            {
                Event s = BaseCanvas.currentScreen;
                // The condition is polled repeatedly. FIRE goes only to a match-length or reds
                // menu that is fully shown (transitionPhase 1), which accepts its first item.
                if ((s == GameMenuScreen.matchLengthMenu || s == GameMenuScreen.redsMenu) && BaseCanvas.transitionPhase == 1)
                {
                    GameHost.press(GameHost.FIRE);
                }
                return s == GameApp.gameSession && BaseCanvas.transitionPhase == 1;
            }
        });
    }

    /** Opens the match menu when the player may use it and selects the item. */
    static void pick(final Action item)
    {
        GameHost.waitFor("the match menu", new GameHost.Condition()
        {
            public boolean holds()
            {
                int m = GameSession.game.mode;
                // Modes 5 and 10, and mode 2 without ball in hand, get the right soft key; every
                // other mode gets FIRE. The press repeats on each poll until menuOpen holds.
                GameHost.press(m == 5 || m == 10 || m == 2 && !FlockSimulation.ballInHand ? GameHost.RIGHT_SOFT : GameHost.FIRE);
                return GameSession.menuOpen;
            }
        });
        assertSame(GameSession.menuRoot, GameSession.dialog);
        InGameMenuTest.choose(GameSession.menuRoot, item);
    }

    @Test
    public void tournamentPlaysTheLastUnlockedOpponentAndAWonMatchMovesToTheNext() throws Exception
    {
        GameHost.toMainMenu(GameHost.FIRE, GameHost.FIRE);
        // Unlock count before play: the opponent comes from index u, and a win should raise the
        // count to u + 1.
        int u = GameMenuScreen.unlocks[0];
        startTournament();
        assertEquals(2, GameMenuScreen.saveSlot);
        assertEquals(DifficultyTable.optionValues[u], FlockSimulation.opponent);
        // Quit keeps the match in the "multi" slot; the Start menu continues it.
        pick(GameSession.buttonQuit);
        GameHost.waitForScreen(GameMenuScreen.mainMenu);
        assertTrue(GameApp.hasSaveSlot(2));
        startTournament();
        assertEquals(DifficultyTable.optionValues[u], FlockSimulation.opponent);
        MathUtil.cheatsEnabled = true;
        pick(GameSession.buttonForceWin);
        GameHost.waitFor("the new opponent dialog", new GameHost.Condition()
        {
            public boolean holds()
            {
                // While gameState is 2, each poll presses FIRE until the new-opponent message
                // screen appears.
                if (GameApp.gameState == 2)
                {
                    GameHost.press(GameHost.FIRE);
                }
                return BaseCanvas.currentScreen == GameApp.menuScreen.messageScreen;
            }
        });
        assertEquals(u + 1, GameMenuScreen.unlocks[0]);
        // After the win, slot 2 is gone, so the next tournament starts fresh against the next
        // opponent.
        assertFalse(GameApp.hasSaveSlot(2));
        GameHost.waitForScreen(GameApp.menuScreen.messageScreen);
        GameHost.press(GameHost.FIRE);
        startTournament();
        assertEquals(DifficultyTable.optionValues[u + 1], FlockSimulation.opponent);
    }
}
