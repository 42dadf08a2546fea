/*
 * Plays a new match until a shot result appears, then uses its replay menu to watch, save and
 * reload replays and best breaks. All helpers act on the game's static state. toShotResult first
 * clears save slots 0 to 4 so each test starts without saved matches. mode() reads
 * GameSession.game.mode. The tests compare serialize() and packSnapshots() bytes taken before and
 * after a replay or store round trip. Each test ends at the main menu, through quit or home, for
 * the next one.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;

import org.junit.Test;

/** Replays: watch again, save, view saved ones, best breaks. */
public class ReplayTest
{
    /** From the main menu: a new match, played on until a shot's result is shown. */
    static void toShotResult() throws Exception
    {
        InGameMenuTest.toMainMenu();
        for (int i = 0; i < 5; i++)
        {
            // Clears slots 0 to 4 so no saved match changes the Start menu the match is started
            // from.
            GameApp.deleteSaveSlot(i);
        }
        // At most 80 rounds of FIRE plus 8 frames. The loop stops once gameState is 2, the mode is
        // 6 or 17, and history holds a shot. If the result never arrives, the loop simply ends and
        // later assertions fail.
        for (int i = 0; i < 80 && !(GameApp.gameState == 2 && (mode() == 6 || mode() == 17) && GameSession.history.size() > 0); i++)
        {
            GameHost.press(GameHost.FIRE);
            GameHost.frames(8);
        }
    }

    static int mode()
    {
        return GameSession.game.mode;
    }

    static void waitMode(final int m)
    {
        GameHost.waitFor("mode " + m, new GameHost.Condition()
        {
            public boolean holds()
            {
                return mode() == m;
            }
        });
    }

    /** Opens the replay menu at a shot's result and chooses the item. */
    static void replayMenu(Action item)
    {
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.frames(10);
        // The soft key must have opened the replay menu as the session's dialog before an item is
        // chosen.
        assertSame(GameSession.menuReplay, GameSession.dialog);
        InGameMenuTest.choose(item);
    }

    /** Confirms the shown menu row after pressing DOWN n times. */
    static void row(int n)
    {
        GameHost.frames(10);
        for (int i = 0; i < n; i++)
        {
            GameHost.press(GameHost.DOWN);
        }
        GameHost.press(GameHost.FIRE);
    }

    /** Quits the match to the main menu from a replay (the shot result's soft key opens the replay menu). */
    static void quit()
    {
        replayMenu(GameSession.buttonLastShot);
        InGameMenuTest.quit();
    }

    /** Goes back from a menu to the main menu. */
    static void home()
    {
        // Up to three RIGHT_SOFT presses, each after 10 frames, stopping as soon as the main menu
        // shows; the wait then fails if it was never reached.
        for (int i = 0; i < 3 && BaseCanvas.currentScreen != GameMenuScreen.mainMenu; i++)
        {
            GameHost.frames(10);
            GameHost.press(GameHost.RIGHT_SOFT);
        }
        GameHost.waitForScreen(GameMenuScreen.mainMenu);
    }

    /** Presses FIRE until the screen shows (a result takes FIRE after a moment). */
    static void fireUntil(Event screen)
    {
        // Up to 20 presses, each followed by 10 frames, stopping once the screen is current.
        for (int i = 0; i < 20 && BaseCanvas.currentScreen != screen; i++)
        {
            GameHost.press(GameHost.FIRE);
            GameHost.frames(10);
        }
        GameHost.waitForScreen(screen);
    }

    static void showsMessage(int cancelAction)
    {
        GameHost.waitForScreen(GameApp.menuScreen.messageScreen);
        GameHost.frames(12);
        // The message's cancel action tells which message is shown: -1 for a plain notice, 22 for
        // the overwrite question.
        assertEquals(cancelAction, GameApp.menuScreen.messageCancelAction);
        // The message must be in the upper half of the screen.
        assertTrue("the message is on the screen", GameApp.menuScreen.messageScreen.bounds.y < MathUtil.screenHeight / 2);
    }

    @Test
    public void watchTheLastShotThenTheWholeBreakAndSkip() throws Exception
    {
        toShotResult();
        int result = mode();
        // The state at the shot result, taken before the replay, so both replays can be checked
        // against it.
        byte[] after = GameSession.game.serialize();
        replayMenu(GameSession.buttonLastShot);
        assertEquals(7, mode());
        // The last-shot replay starts at shot number history.size(), not at shot 1.
        assertEquals("the last shot starts from its snapshot", GameSession.history.size(), FlockSimulation.shotCount);
        waitMode(result);
        assertArrayEquals("the replayed shot ends as it did", after, GameSession.game.serialize());
        replayMenu(GameSession.buttonFullReplay);
        assertEquals(7, mode());
        assertEquals("the whole break starts from the first shot", 1, FlockSimulation.shotCount);
        // LEFT_SOFT skips the replay straight back to mode 6 with the same end state.
        GameHost.press(GameHost.LEFT_SOFT);
        assertEquals(6, mode());
        assertArrayEquals(after, GameSession.game.serialize());
        quit();
    }

    @Test
    public void saveAReplayToAnEmptyRowThenOverAUsedRowAfterAsking() throws Exception
    {
        // Rebuilds the replay stores first, so row 0 is empty for the first save.
        GameApp.createReplays();
        toShotResult();
        replayMenu(GameSession.buttonSaveReplay);
        GameHost.waitForScreen(GameMenuScreen.savedGamesMenu);
        assertTrue(GameMenuScreen.saveMode);
        row(0);
        showsMessage(-1);
        String name = GameApp.loadReplayNames()[0];
        // Saved names begin with the name of player index 1 followed by " : ".
        assertTrue(name, name.startsWith(GameSession.playerNames[1] + " : "));
        GameHost.press(GameHost.FIRE);
        GameHost.waitForScreen(GameApp.gameSession);
        replayMenu(GameSession.buttonSaveReplay);
        GameHost.waitForScreen(GameMenuScreen.savedGamesMenu);
        row(0);
        // Saving again to the now-used row 0 asks first (cancel action 22); FIRE confirms, then a
        // plain notice follows.
        showsMessage(22);
        GameHost.press(GameHost.FIRE);
        showsMessage(-1);
        assertFalse(GameMenuScreen.saveMode);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForScreen(GameApp.gameSession);
        quit();
    }

    @Test
    public void viewASavedReplayAndAnEmptyRow() throws Exception
    {
        GameApp.createReplays();
        toShotResult();
        byte[] after = GameSession.game.serialize();
        // Writes row 0 directly without the menus, and 0 is the expected return value. The
        // snapshots packed right after are what the viewer must read back.
        assertEquals(0, GameApp.saveReplay("A : 1", 0));
        byte[] saved = GameSession.packSnapshots();
        quit();
        // Second item of the main menu, then second item of the replays menu, reaches the saved
        // list.
        row(1);
        GameHost.waitForScreen(GameMenuScreen.replaysMenu);
        row(1);
        GameHost.waitForScreen(GameMenuScreen.savedGamesMenu);
        row(0);
        GameHost.waitForScreen(GameApp.gameSession);
        assertEquals(3, GameMenuScreen.gameMode);
        assertEquals(7, mode());
        assertArrayEquals("the stored bytes are read back", saved, GameSession.packSnapshots());
        waitMode(6);
        assertArrayEquals("and replay the same shot", after, GameSession.game.serialize());
        fireUntil(GameMenuScreen.savedGamesMenu);
        // Row 1 was never written, so choosing it only shows a notice.
        row(1);
        showsMessage(-1);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForScreen(GameMenuScreen.savedGamesMenu);
        home();
        // The listing closed the names store, so a rebuild starts it over with five empty rows.
        GameApp.createReplays();
        assertEquals(5, GameApp.loadReplayNames().length);
    }

    @Test
    public void aBestBreakEntersTableTwoWithItsReplayAndPlaysFromReplays() throws Exception
    {
        toShotResult();
        // Nine above table 2's threshold, so the break is sure to enter the table.
        GameSession.updateBestBreak(GameApp.hiScores.getThreshold(2) + 9);
        int best = GameSession.bestBreak, rank = GameApp.hiScores.lowestEntry(2);
        byte[] breakBytes = GameSession.packSnapshots();
        // On to a turn where the right soft key opens the match menu (aim, balls rolling, ball in hand).
        for (int i = 0; i < 80 && mode() != 2 && mode() != 5 && mode() != 10; i++)
        {
            if (mode() == 6 || mode() == 17 || mode() == 1)
            {
                GameHost.press(GameHost.FIRE);
            }
            GameHost.frames(2);
        }
        InGameMenuTest.openMenu();
        InGameMenuTest.choose(GameSession.buttonForceWin);
        assertEquals(best, GameApp.hiScores.score(2, rank));
        assertEquals(GameSession.playerNames[1], GameApp.hiScores.playerName(2, rank));
        fireUntil(GameMenuScreen.mainMenu);
        // The table is wiped in memory and reloaded, so the following assertion proves the value
        // came from the store.
        GameApp.hiScores.setDefaults(0, null, null);
        GameApp.loadHighScores();
        assertEquals("the table was stored", best, GameApp.hiScores.score(2, rank));
        row(1);
        GameHost.waitForScreen(GameMenuScreen.replaysMenu);
        row(0);
        GameHost.waitForScreen(GameMenuScreen.bestBreaksMenu);
        // The break's rank is also its row in the best-breaks list.
        row(rank);
        GameHost.waitForScreen(GameApp.gameSession);
        assertEquals(3, GameMenuScreen.gameMode);
        assertFalse(GameMenuScreen.loadedFromSave);
        assertArrayEquals(breakBytes, GameSession.packSnapshots());
        // LEFT_SOFT in a best-break replay returns to the best-breaks list, not the main menu.
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.waitForScreen(GameMenuScreen.bestBreaksMenu);
        home();
    }
}
