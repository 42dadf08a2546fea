package com.dorbeno.j2me.lib.sys;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base: runs the game loop thread, measures frame times and hands the MIDP lifecycle on to the game.
 */
public abstract class Application extends MIDlet implements Runnable
{
    public static Application midlet;

    // Duration of the last frame in milliseconds, and in 16.16 seconds.
    public static int frameMillis;
    public static int frameDelta;

    // Time of the last action the computer took.
    public static long actionTime;

    // True while the MIDlet is paused: the loop does not update the game.
    public static boolean paused;

    // Longest frame that is measured, so that a stall does not appear as one huge step.
    private static final int MAX_FRAME_MILLIS = 200;
    private static final int FRAME_MILLIS = 40;

    public long lastFrameTime;
    public boolean initialized;

    private Thread loop;
    private boolean running;

    public Application()
    {
        // The static helpers below all go through this instance, so they work only once the MIDlet
        // has been constructed.
        midlet = this;
    }

    public abstract void initialize();

    public abstract void update();

    public abstract void pauseGame();

    public abstract void resumeGame();

    public abstract void restoreState();

    public final void startGameLoop()
    {
        running = true;
        loop = new Thread(this);
        loop.start();
    }

    public void run()
    {
        while (running)
        {
            long start = System.currentTimeMillis();
            // initialize() runs on the loop thread in the first pass, and the timer is reset
            // afterwards so its loading time is not counted as a frame.
            if (!initialized)
            {
                initialize();
                initialized = true;
                resetTimer();
            }
            if (!paused)
            {
                long now = System.currentTimeMillis();
                // A clock that steps backwards gives 0 and a stall gives at most 200 ms, so one
                // update never moves the game by more than 200 ms.
                frameMillis = (int) Math.min(Math.max(now - lastFrameTime, 0), MAX_FRAME_MILLIS);
                // Milliseconds to 16.16 seconds: 40 ms gives (40 << 16) / 1000 = 2621, about 0.04;
                // the 200 ms cap gives 13107.
                frameDelta = (frameMillis << 16) / 1000;
                lastFrameTime = now;
                update();
            }
            long rest = FRAME_MILLIS - (System.currentTimeMillis() - start);
            try
            {
                // The loop sleeps at least 1 ms even when a frame overran, so it always gives the
                // other threads some time.
                Thread.sleep(rest > 0 ? rest : 1);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    protected void startApp() throws javax.microedition.midlet.MIDletStateChangeException
    {
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        // The loop ends after the pass it is in.
        running = false;
    }

    public static void exit()
    {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * Repaints the current canvas at once, so that the splash or loading screen shows before a slow step.
     */
    public static void showLoading()
    {
        Displayable current = Display.getDisplay(midlet).getCurrent();
        if (current instanceof Canvas)
        {
            ((Canvas) current).repaint();
            ((Canvas) current).serviceRepaints();
        }
        // The time spent painting the loading screen is not counted as a frame.
        resetTimer();
    }

    /**
     * Shows a fatal error message in place of the game.
     */
    public static void reportError(int code)
    {
        javax.microedition.lcdui.Alert alert = new javax.microedition.lcdui.Alert("Error", "Error " + code, null,
                javax.microedition.lcdui.AlertType.ERROR);
        alert.setTimeout(javax.microedition.lcdui.Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(alert);
    }

    /**
     * Opens a state switch: garbage of the old state's last frames is freed before its resources are released.
     */
    public static void beginStateChange()
    {
        collectGarbage();
    }

    /**
     * Closes a state switch: the released resources are collected, and the switch's time is not counted as a frame.
     */
    public static void endStateChange()
    {
        collectGarbage();
        resetTimer();
    }

    public static void collectGarbage()
    {
        System.gc();
        Thread.yield();
    }

    public static void checkMemory()
    {
        collectGarbage();
        Runtime runtime = Runtime.getRuntime();
        System.out.println("Memory free " + runtime.freeMemory() + " of " + runtime.totalMemory());
    }

    public static void resetTimer()
    {
        midlet.lastFrameTime = System.currentTimeMillis();
    }

    public static String padLeft(int value, int width, char pad)
    {
        StringBuffer text = new StringBuffer(Integer.toString(value));
        // padLeft(7, 3, '0') gives "007"; a value already width characters or longer comes back
        // unchanged.
        while (text.length() < width)
        {
            text.insert(0, pad);
        }
        return text.toString();
    }
}
