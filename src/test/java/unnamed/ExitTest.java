/*
 * Calls the host's lifecycle methods on the running MIDlet, pausing and resuming, then takes the
 * main menu's Quit entry, answering No and then Yes. Name order runs a_ first, leaving the game at
 * the main menu for b_, and b_ ends the MIDlet, so it must run last. The checks cover the music
 * track across pauses, the high scores reloaded on resume, and the locale, front-end and
 * high-score records written on exit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Interruption, then Quit (which ends the game, so it runs last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest
{
    @Test
    public void a_pauseStopsTheMusicAndResumeBringsItBack() throws Exception
    {
        GameHost.toMainMenu(GameHost.FIRE, GameHost.FIRE);
        assertEquals(0, AudioPlayer.currentTrack);
        // 147 is saved, then 5 is set only in memory; reading 147 after resume shows the saved
        // scores are loaded again.
        GameApp.hiScores.setScore(2, 0, 147);
        GameApp.saveEverything();
        GameApp.hiScores.setScore(2, 0, 5);

        // The host pauses twice (a call, then the key lock): the music of the first pause is kept.
        MIDletAccess host = MIDletBridge.getMIDletAccess(Application.midlet);
        host.pauseApp();
        host.pauseApp();
        assertTrue(Application.paused);
        assertEquals(-1, AudioPlayer.currentTrack);
        // The second pause must not overwrite the track kept by the first with -1.
        assertEquals(0, GameApp.savedMusic);
        host.startApp();
        assertFalse(Application.paused);
        assertEquals(0, AudioPlayer.currentTrack);
        // Resume restarts the kept track and clears savedMusic back to -1.
        assertEquals(-1, GameApp.savedMusic);
        assertEquals(147, GameApp.hiScores.score(2, 0));
    }

    @Test
    public void b_quitAsksThenYesSavesAndEnds() throws Exception
    {
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForScreen(GameApp.menuScreen.messageScreen);
        assertTrue(PagesTest.text(GameApp.menuScreen.messageScreen).indexOf(Strings.text(92)) != -1);
        // RIGHT_SOFT answers No: the main menu comes back and the MIDlet is still the current one.
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitForScreen(GameMenuScreen.mainMenu);
        assertSame(Application.midlet, MIDletBridge.getCurrentMIDlet());

        // The stores are deleted and the values changed first, so whatever is read after exit was
        // written during Quit.
        GameApp.deleteStore("locale");
        GameApp.deleteStore("frontEnd");
        GameMenuScreen.unlock(0, 6);
        GameApp.hiScores.setScore(2, 1, 99);
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForScreen(GameApp.menuScreen.messageScreen);
        // FIRE answers Yes.
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("the MIDlet ended", new GameHost.Condition()
        {
            public boolean holds()
            {
                return MIDletBridge.getCurrentMIDlet() != Application.midlet;
            }
        });
        assertEquals(Strings.localeCode(), SettingsTest.record("locale").readUTF());
        assertEquals(6, SettingsTest.record("frontEnd").readInt());
        // A fresh HighScores reads the stored record back, independent of the in-memory
        // GameApp.hiScores.
        HighScores stored = new HighScores(3);
        stored.load(SettingsTest.record("hiscore"));
        assertEquals(99, stored.score(2, 1));
    }
}
