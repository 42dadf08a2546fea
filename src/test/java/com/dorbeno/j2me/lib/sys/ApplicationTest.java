package com.dorbeno.j2me.lib.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ApplicationTest
{
    static class Loop extends Application
    {
        volatile int initCalls, updates, updatesBeforeInit;

        public void initialize()
        {
            initCalls++;
        }

        public void update()
        {
            if (initCalls == 0) updatesBeforeInit++;
            updates++;
        }

        public void pauseGame() {}
        public void resumeGame() {}
        public void restoreState() {}
    }

    @Test
    public void loopInitializesOnceThenUpdatesEachFrameUntilPaused() throws Exception
    {
        Loop app = new Loop();
        app.lastFrameTime = System.currentTimeMillis();
        app.startGameLoop();
        Thread.sleep(400);
        assertEquals(1, app.initCalls);
        assertTrue(app.initialized);
        assertEquals(0, app.updatesBeforeInit);
        assertTrue("frames run: " + app.updates, app.updates >= 3);
        assertTrue(Application.frameMillis > 0 && Application.frameMillis <= 200);
        assertEquals((Application.frameMillis << 16) / 1000, Application.frameDelta);

        Application.paused = true;
        Thread.sleep(100);
        int frozen = app.updates;
        Thread.sleep(200);
        assertEquals(frozen, app.updates);
        Application.paused = false;
        app.destroyApp(true);
    }
}
