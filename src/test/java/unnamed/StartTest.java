/*
 * Starts the game and walks the splash and the sound question to the main menu. It checks
 * gameState (0 at start, 1 at the menu) and the frame timing fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startShowsSplashThenSoundQuestionThenMainMenu() throws Exception
    {
        GameHost.start();
        assertEquals(0, GameApp.gameState);
        assertTrue(GameApp.gameSession != null && GameApp.hiScores != null);
        GameHost.frames(10);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForScreen(GameApp.menuScreen.messageScreen);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForScreen(GameMenuScreen.mainMenu);
        assertEquals(1, GameApp.gameState);
        assertSame(GameMenuScreen.mainMenu, BaseCanvas.currentScreen);
        // The loop measures each frame and stops updating while the MIDlet is paused.
        assertTrue(Application.frameMillis > 0 && Application.frameMillis <= 200);
        // frameDelta is frameMillis in 16.16 fixed-point seconds: 50 ms gives (50 << 16) / 1000 =
        // 3276.
        assertEquals((Application.frameMillis << 16) / 1000, Application.frameDelta);
    }
}
