package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;

import org.junit.Test;

public class MatchTest
{
    /** Presses FIRE (as a player answers messages and shoots at the default aim) until the game is in mode m. */
    static void fireUntil(int m, int side)
    {
        // Stops on mode and side together. After 300 presses only the mode is asserted.
        for (int i = 0; i < 300 && !(GameSession.game.mode == m && FlockSimulation.sideToMove == side); i++)
        {
            GameHost.press(GameHost.FIRE);
        }
        assertEquals(m, GameSession.game.mode);
    }

    /** From the main menu: Start, Single match, easy, 1 frame, 6 reds, up to the opponent screen. */
    static void toOpponentScreen() throws Exception
    {
        // The right soft key answers the sound question.
        GameHost.toMainMenu(GameHost.FIRE, GameHost.RIGHT_SOFT);
        Event[] menus = {GameMenuScreen.mainMenu, GameMenuScreen.startMenu, GameMenuScreen.difficultyMenu,
                GameMenuScreen.matchLengthMenu, GameMenuScreen.redsMenu, GameMenuScreen.opponentScreen};
        for (int i = 0; i < menus.length; i++)
        {
            GameHost.waitForScreen(menus[i]);
            GameHost.frames(5);
            // The last screen gets no FIRE, so the caller decides how to leave it.
            if (i < menus.length - 1)
            {
                GameHost.press(GameHost.FIRE);
            }
        }
    }

    @Test
    public void theOpponentScreenShowsWithoutPortraits() throws Exception
    {
        GameHost.toMainMenu(GameHost.FIRE, GameHost.RIGHT_SOFT);
        DifficultyTable screen = GameMenuScreen.opponentScreen;
        ImageButton playerImage = screen.playerImage, opponentImage = screen.opponentImage;
        // As the screen is built when the portrait sheet is missing.
        screen.playerImage = screen.opponentImage = null;
        toOpponentScreen();
        // Restored, so later tests see the portraits again.
        screen.playerImage = playerImage;
        screen.opponentImage = opponentImage;
        // The right soft key backs out one screen per press, up to 8 screens.
        for (int i = 0; i < 8 && BaseCanvas.currentScreen != GameMenuScreen.mainMenu; i++)
        {
            GameHost.press(GameHost.RIGHT_SOFT);
            GameHost.frames(10);
        }
        GameHost.waitForScreen(GameMenuScreen.mainMenu);
    }

    @Test
    public void singleMatchFromMenuThroughShotsToResult() throws Exception
    {
        toOpponentScreen();
        GameHost.press(GameHost.FIRE); // the opponent shown
        // Read once the opponent is chosen. Winning raises it by one.
        int opponent = GameMenuScreen.unlocks[0];
        GameHost.waitFor("the table", new GameHost.Condition()
        {
            public boolean holds()
            {
                return GameApp.gameState == 2;
            }
        });
        assertEquals(DifficultyTable.optionValues[opponent], FlockSimulation.opponent);
        // 13 units: the cue ball, six colours and six reds.
        assertEquals(13, FlockSimulation.unitCount);
        // The coin toss, then turns until the player aims; the computer shoots its own turns.
        fireUntil(2, 0);
        int[] cue = {FlockSimulation.positions[0][0], FlockSimulation.positions[0][1]};
        int before = FlockSimulation.scores[0];
        fireUntil(5, 0); // aim, spin, power at the default aim: the shot
        GameHost.waitFor("the shot is judged", new GameHost.Condition()
        {
            public boolean holds()
            {
                return GameSession.game.mode == 6 || GameSession.game.mode == 17;
            }
        });
        assertTrue(cue[0] != FlockSimulation.positions[0][0] || cue[1] != FlockSimulation.positions[0][1]);
        // Only pots that were allowed count.
        boolean potted = (FlockSimulation.pottedMask & FlockSimulation.allowedPots) != 0;
        // A pot in situation 0 scores. Otherwise the score stays and the turn is over.
        if (FlockSimulation.situation == 0 && potted)
        {
            assertTrue(FlockSimulation.scores[0] > before);
        }
        else
        {
            assertEquals(before, FlockSimulation.scores[0]);
            assertTrue(FlockSimulation.turnDone);
        }
        // Far behind, the computer concedes at its next turn: the frame, and the one-frame match, end.
        FlockSimulation.scores[0] = 100;
        fireUntil(12, 1);
        assertEquals(0, FlockSimulation.lastResult);
        assertEquals(1, GameSession.framesWon[0]);
        GameHost.waitFor("the result's hint", new GameHost.Condition()
        {
            public boolean holds()
            {
                return GameSession.game.modeElapsed > 65536; // the result takes FIRE after this
            }
        });
        GameHost.press(GameHost.FIRE);
        GameHost.waitForScreen(GameApp.menuScreen.messageScreen);
        assertEquals(1, GameApp.gameState);
        assertEquals(opponent + 1, GameMenuScreen.unlocks[0]);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForScreen(GameMenuScreen.mainMenu);
    }

    @Test
    public void potsScoreTheirValueAndFoulsGiveTheOpponentThePenalty()
    {
        // The simulation's fields are static, so a running game is reused rather than shadowed.
        FlockSimulation g = GameSession.game != null ? GameSession.game : new FlockSimulation();
        FlockSimulation.scores[0] = FlockSimulation.scores[1] = FlockSimulation.sideToMove = 0;
        FlockSimulation.redMask = 0x1f80; // reds are units 7..12, colours 1..6 (yellow 2 .. black 7)
        FlockSimulation.allowedPots = 0x1f80;
        FlockSimulation.situation = 0;
        FlockSimulation.pottedMask = 3 << 7; // two reds in one shot
        g.scoreTurn();
        // Two reds score 1 each: 2.
        assertEquals(2, FlockSimulation.scores[0]);
        FlockSimulation.allowedPots = 0x7e;
        FlockSimulation.pottedMask = 1 << 6; // the black
        g.scoreTurn();
        // The black adds 7: 2 + 7 = 9.
        assertEquals(9, FlockSimulation.scores[0]);
        FlockSimulation.situation = 2; // in-off: 4 to the opponent
        FlockSimulation.pottedMask = 1;
        FlockSimulation.firstHitUnit = 7;
        g.scoreTurn();
        // A foul scores for the opponent only: 4.
        assertEquals(4, FlockSimulation.scores[1]);
        FlockSimulation.situation = 4; // the pink hit first when on a red: 6
        FlockSimulation.pottedMask = 0;
        FlockSimulation.firstHitUnit = 5;
        g.scoreTurn();
        // A pink foul is worth 6: 4 + 6 = 10. The player stays at 9.
        assertEquals(10, FlockSimulation.scores[1]);
        assertEquals(9, FlockSimulation.scores[0]);
    }
}
