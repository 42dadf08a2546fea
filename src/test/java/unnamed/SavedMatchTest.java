package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;

import org.junit.Test;

/** A quit match is saved in its slot, continued from the Start menu, or cleared by a new game. */
public class SavedMatchTest
{
    /** Plays into a single match, moves the cue ball, and quits: the match is saved in slot 1 ("quick"). */
    static void quitMatch(int score, int opponentScore) throws Exception
    {
        InGameMenuTest.newMatch();
        // The cue ball is moved so that positions from the store can be told apart from a fresh
        // layout.
        GameHost.press(GameHost.LEFT);
        // The frame as it stands: a score each.
        FlockSimulation.scores[0] = score;
        FlockSimulation.scores[1] = opponentScore;
        InGameMenuTest.quit();
        assertTrue(GameApp.hasSaveSlot(1));
    }

    @Test
    public void aQuitMatchContinuesWhereItWas() throws Exception
    {
        quitMatch(12, 7);
        // Positions, frames, opponent and mask are copied before the reset wipes them.
        int[][] balls = new int[FlockSimulation.unitCount][];
        for (int i = 0; i < balls.length; i++)
        {
            balls[i] = new int[] {FlockSimulation.positions[i][0], FlockSimulation.positions[i][1]};
        }
        int frames = GameSession.matchFrames, opponent = FlockSimulation.opponent, mask = FlockSimulation.activeMask;
        // A fresh start holds none of it: only the store does.
        GameSession.resetGame();
        FlockSimulation.scores[0] = FlockSimulation.scores[1] = 0;
        FlockSimulation.positions[0][0] = 0;

        GameHost.press(GameHost.FIRE);
        GameHost.waitForScreen(GameMenuScreen.startMenu);
        assertFalse(GameMenuScreen.continueHeader.hidden || GameMenuScreen.singleMatchButton.hidden);
        // Only the mode that was saved is offered.
        assertTrue("only the saved mode can be continued", GameMenuScreen.tournamentButton.hidden);
        InGameMenuTest.choose(GameMenuScreen.startMenu, GameMenuScreen.singleMatchButton);
        GameHost.waitForScreen(GameApp.gameSession);
        assertEquals(1, GameSession.game.mode);
        assertEquals(12, FlockSimulation.scores[0]);
        assertEquals(7, FlockSimulation.scores[1]);
        assertEquals(frames, GameSession.matchFrames);
        assertEquals(opponent, FlockSimulation.opponent);
        assertEquals(mask, FlockSimulation.activeMask);
        for (int i = 0; i < balls.length; i++)
        {
            assertArrayEquals(balls[i], new int[] {FlockSimulation.positions[i][0], FlockSimulation.positions[i][1]});
        }
        InGameMenuTest.placeBall();
        InGameMenuTest.quit();
    }

    /** On the Start menu's continue variant: New game, then single match, which asks (string 91). */
    static void newGameOverSave()
    {
        GameHost.waitForScreen(GameMenuScreen.startMenu);
        InGameMenuTest.choose(GameMenuScreen.startMenu, GameMenuScreen.newGameButton);
        GameHost.waitForScreen(GameMenuScreen.startMenu);
        // Choosing New game hides the continue header.
        assertTrue(GameMenuScreen.continueHeader.hidden);
        InGameMenuTest.choose(GameMenuScreen.startMenu, GameMenuScreen.singleMatchButton);
        // Starting over a save asks first.
        GameHost.waitForScreen(GameApp.menuScreen.messageScreen);
    }

    @Test
    public void aNewGameOverTheSaveAsksThenClearsIt() throws Exception
    {
        quitMatch(0, 0);
        GameHost.press(GameHost.FIRE);
        newGameOverSave();
        // RIGHT_SOFT answers No.
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitForScreen(GameMenuScreen.startMenu);
        assertTrue("No keeps the save", GameApp.hasSaveSlot(1));
        assertFalse("and offers it again", GameMenuScreen.continueHeader.hidden);
        newGameOverSave();
        // FIRE answers Yes: the save is cleared and difficulty selection follows.
        GameHost.press(GameHost.FIRE);
        GameHost.waitForScreen(GameMenuScreen.difficultyMenu);
        assertFalse(GameApp.hasSaveSlot(1));
        assertSame(GameMenuScreen.difficultyMenu, BaseCanvas.currentScreen);
    }
}
