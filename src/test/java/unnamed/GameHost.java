package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the game once per test JVM in MicroEmulator's headless host, as the README's start command does,
 * and presses the host's keys.
 */
public final class GameHost
{
    /**
     * The host's key codes as sent to the canvas. FrameworkTest maps -1 to UP and -5 to FIRE.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public interface Condition
    {
        boolean holds();
    }

    private static boolean started;

    /** Starts the MIDlet from the game's JAD and waits until its loop has initialized it. */
    public static synchronized void start() throws Exception
    {
        if (started)
        {
            return;
        }
        // Set before launching, so later calls in the same JVM return at once.
        started = true;
        // Must be set before MicroEmulator touches AWT.
        System.setProperty("java.awt.headless", "true");
        // Record stores are kept in memory, and the screen is 240 by 320, which is the viewport
        // ModelTest uses.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad",
                "snooker.jad", "--resizableDevice", "240", "320", GameApp.class.getName()});
        waitFor("the MIDlet initialized", new Condition()
        {
            public boolean holds()
            {
                return Application.midlet != null && ((GameApp) Application.midlet).initialized;
            }
        });
    }

    /** Starts the game if needed, leaves the splash with a key and answers the sound question, then waits for the main menu. */
    public static void toMainMenu(int splashKey, int soundAnswer) throws Exception
    {
        start();
        // Only a game still at gameState 0 shows the splash and the sound question. Later callers
        // are already past them.
        if (GameApp.gameState == 0)
        {
            frames(10);
            press(splashKey);
            waitForScreen(GameApp.menuScreen.messageScreen);
            press(soundAnswer);
        }
        waitForScreen(GameMenuScreen.mainMenu);
    }

    /** Presses and releases a key as the host's keypad does, leaving the game a few frames for each. */
    public static void press(int keyCode)
    {
        // Each key is held for 3 frames and then released for 3, so the game loop sees both the
        // press and the release.
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        frames(3);
        display.keyReleased(keyCode);
        frames(3);
    }

    public static void frames(int count)
    {
        try
        {
            // A frame is taken as 50 ms, so 10 frames is 500 ms.
            Thread.sleep(count * 50L);
        }
        catch (InterruptedException e)
        {
        }
    }

    public static void waitFor(String what, Condition condition)
    {
        // The condition is polled every frame for up to 10 seconds. It may press keys on each
        // poll.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting until " + what);
            }
            frames(1);
        }
    }

    /** Waits until the canvas shows the given screen, idle. */
    public static void waitForScreen(final Event screen)
    {
        waitFor("the screen is shown", new Condition()
        {
            public boolean holds()
            {
                return BaseCanvas.currentScreen == screen && BaseCanvas.transitionPhase == 1;
            }
        });
    }
}
