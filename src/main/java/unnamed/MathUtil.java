package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Display;

/**
 * Screen size and scaling, the key state the canvas fills, and the canvas itself.
 */
public final class MathUtil
{
    /** Size the art and layouts were made for. */
    private static final int DESIGN_WIDTH = 240;
    private static final int DESIGN_HEIGHT = 320;
    public static int screenWidth;
    public static int screenHeight;
    /** 16.16 ratio of the screen to the design size (the smaller axis). */
    public static int scaleFactor = 65536;
    /** The whole screen. */
    public static Rect viewRect = new Rect(0, 0, 0, 0);
    public static boolean cheatsEnabled;
    /** Key masks held now, pressed since the last frame (filled by the canvas), and pressed this frame. */
    public static int keysHeld;
    public static int keysLatched;
    public static int keysPressed;
    public static BaseCanvas canvas;

    public static void setScreenSize(int w, int h)
    {
        screenWidth = w;
        screenHeight = h;
        viewRect = new Rect(0, 0, w, h);
        // One uniform scale from the tighter axis, so the design fits both ways. 480x640 gives 2.0
        // (0x20000); 320x240 gives min(1.333, 0.75) = 0.75.
        scaleFactor = Math.min((w << 16) / DESIGN_WIDTH, (h << 16) / DESIGN_HEIGHT);
    }

    /** Scales a design length by scaleFactor. */
    public static int scaled(int v)
    {
        // The long keeps v * scaleFactor from overflowing before the shift.
        return (int) ((long) v * scaleFactor >> 16);
    }

    public static int scaleX(int x)
    {
        // Unlike scaled, each axis is scaled on its own, so proportions can stretch.
        return x * screenWidth / DESIGN_WIDTH;
    }

    public static int scaleY(int y)
    {
        return y * screenHeight / DESIGN_HEIGHT;
    }

    /** Registers the canvas and shows it. */
    public static void setCanvas(BaseCanvas c)
    {
        canvas = c;
        Display.getDisplay(Application.midlet).setCurrent(c);
    }

    /** After an interruption: shows the canvas again, forgets keys and the lost time, restores the app. */
    public static void resume()
    {
        // Needs a canvas already set by setCanvas, or the repaint below throws a
        // NullPointerException.
        setCanvas(canvas);
        resetKeys();
        Application.resetTimer();
        Application.midlet.restoreState();
        requestRepaint();
    }

    public static void requestRepaint()
    {
        canvas.repaint();
    }

    public static void resetKeys()
    {
        keysHeld = keysLatched = keysPressed = 0;
    }
}
