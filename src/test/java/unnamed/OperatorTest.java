/*
 * Runs the game in a headless MicroEmulator with operator.jad and checks the "more games" menu
 * item from menu to link. start wraps the emulator in a dynamic proxy that copies every
 * platformRequest URL into the static requested field. While refuse is set, the proxy throws
 * ConnectionNotFoundException instead of forwarding the call. openLink picks the item, answers Yes
 * and blocks until requested is non-null, so requested must be reset to null before each later
 * call. The test refuses one request, expecting a message and a running game, then lets one
 * through, expecting the MIDlet to end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The operator's "more games" link, with operator.jad (Operator-Mode 1) in place of the game's JAD. */
public class OperatorTest
{
    /**
     * Last URL passed to platformRequest, or null until one arrives; openLink's wait depends on it
     * being cleared first.
     */
    static String requested;
    /**
     * When true, the proxy records the URL and then throws, so the real emulator never sees the
     * request.
     */
    static boolean refuse;

    /** GameHost.start with operator.jad; the host's platformRequest is recorded, or refused while refuse is set. */
    static void start() throws Exception
    {
        // Set before the emulator starts, because AWT reads this property only once.
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad",
                "operator.jad", "--resizableDevice", "240", "320", GameApp.class.getName()});
        // Kept so the proxy can forward every call, including accepted platformRequest calls, to
        // the real emulator.
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler()
                {
                    public Object invoke(Object p, Method m, Object[] a) throws Throwable
                    {
                        if (m.getName().equals("platformRequest"))
                        {
                            // Recorded before the refusal check, so a refused request is still
                            // visible to the test.
                            requested = (String) a[0];
                            if (refuse)
                            {
                                throw new ConnectionNotFoundException();
                            }
                        }
                        // All other methods go through unchanged with their original arguments.
                        return m.invoke(host, a);
                    }
                }));
        GameHost.waitFor("the MIDlet initialized", new GameHost.Condition()
        {
            public boolean holds()
            {
                // Checks for null first, because midlet is unset until the MIDlet is created and
                // the cast would fail.
                return Application.midlet != null && ((GameApp) Application.midlet).initialized;
            }
        });
    }

    /** Selects the operator item (just above Quit) and answers its prompt with Yes. */
    static void openLink() throws Exception
    {
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForScreen(GameApp.menuScreen.messageScreen);
        // indexOf is used because text joins the panel's entries with '|' separators.
        assertTrue(PagesTest.text(GameApp.menuScreen.messageScreen).indexOf("OPEN THE GAMES PAGE?") != -1);
        GameHost.press(GameHost.FIRE);
        // The game takes the answer at its next frame, which on a busy machine may come after press returns.
        GameHost.waitFor("the link is requested", new GameHost.Condition()
        {
            public boolean holds()
            {
                return requested != null;
            }
        });
    }

    @Test
    public void moreGamesAsksOpensTheUrlAndQuits() throws Exception
    {
        start();
        GameHost.frames(10);
        // FIRE passes the splash; the sound question that follows is answered with the right soft
        // key.
        GameHost.press(GameHost.FIRE);
        GameHost.waitForScreen(GameApp.menuScreen.messageScreen);
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitForScreen(GameMenuScreen.mainMenu);
        MenuList menu = GameMenuScreen.mainMenu;
        // size() - 2 is the second-to-last item, the one just above Quit that openLink reaches
        // with two UPs.
        assertSame(GameMenuScreen.moreGamesItem, menu.items.elementAt(menu.items.size() - 2));
        assertEquals("MORE GAMES", ((TextLabel) GameMenuScreen.moreGamesItem.content).text);

        // A refused request shows Operator-Message with the URL; the game goes on.
        refuse = true;
        openLink();
        assertEquals("http://127.0.0.1:8022/games", requested);
        GameHost.waitFor("the failure message", new GameHost.Condition()
        {
            public boolean holds()
            {
                // PagesTest.text throws checked reflection exceptions that holds cannot declare,
                // so they are rethrown as an AssertionError.
                try
                {
                    return PagesTest.text(GameApp.menuScreen.messageScreen).startsWith("THE GAMES PAGE DID NOT OPEN.\n\nHTTP://127.0.0.1:8022/GAMES");
                }
                catch (Exception e)
                {
                    throw new AssertionError(e);
                }
            }
        });
        GameHost.press(GameHost.FIRE);
        GameHost.waitForScreen(GameMenuScreen.mainMenu);
        // The emulator still holds the same MIDlet, so the refusal did not end the game.
        assertSame(Application.midlet, MIDletBridge.getCurrentMIDlet());

        // In mode 1 the game ends once the phone takes the request.
        refuse = false;
        requested = null;
        openLink();
        GameHost.waitFor("the MIDlet ended", new GameHost.Condition()
        {
            public boolean holds()
            {
                // Holds once the emulator's current MIDlet is no longer the game's.
                return MIDletBridge.getCurrentMIDlet() != Application.midlet;
            }
        });
        // requested was set before the call was forwarded, so it holds the URL even though the
        // MIDlet has ended.
        assertEquals("http://127.0.0.1:8022/games", requested);
    }
}
