package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one full-screen canvas: turns keys into masks, shows the current screen with its history, messages
 * and transitions, runs the slide animations and draws soft-key labels.
 */
public abstract class BaseCanvas extends Canvas implements Listener
{
    public static Font smallFont;
    public static Font mediumFont;
    public static Font largeFont;
    /** Icon sheet: 0/1 sound on/off, 2/3 left/right arrows. */
    public static Bitmap buttonIcon;
    public static Event currentScreen;
    /** Transition phase: 0 entering, 1 idle (input taken), 2 leaving forward, 3 leaving back. */
    public static int transitionPhase = 1;
    private static Vector animations = new Vector();
    /**
     * Style 0 uses labelColor; other styles index this table modulo its length.
     */
    private static final int[] STYLE_COLORS = {0x40C040, 0xC04040, 0x808080, 0x4080C0, 0xC0C040, 0xC080C0, 0x40C0C0};
    private Vector history = new Vector();
    /** Screen shown when the leaving phase ends. */
    private Event pendingScreen;
    private int scheduledPhase = -1;
    private long scheduledAt;
    /** Text screen of showMessage. */
    public Panel messageScreen = new Panel();
    private int messageOkAction;
    public int messageCancelAction = -1;
    private int messageCount;
    /** Soft-key labels: 1 right Back, 2 left Select/OK, 4 any key goes back. */
    public int softKeys;
    public int menuFocus;
    /** Height given to the soft-key labels. */
    public int softKeyHeight;
    public Image background;
    /** Reported to onEvent when the right soft key is pressed on a screen without Back. */
    public Action backItem = new Action(true);
    public int labelColor = 0xFFFFFF;

    public BaseCanvas()
    {
        setFullScreenMode(true);
        messageScreen.alignment = 3;
    }

    /** Called after every screen switch, before the screen's show(). */
    public abstract void onScreenShown(Event screen);

    /** Maps a key code to its mask. */
    private int keyMask(int keyCode)
    {
        // Soft keys have different codes on different handsets. -6 and -21 both give the left soft
        // key mask 32768, and -7 and -22 the right one, 65536.
        if (keyCode == -6 || keyCode == -21)
        {
            return 32768;
        }
        if (keyCode == -7 || keyCode == -22)
        {
            return 65536;
        }
        // Digits give bits 5 to 14: '0' gives 32 and '3' gives 256. '*' gives bit 17 and '#' bit
        // 18.
        int mask = keyCode >= '0' && keyCode <= '9' ? 32 << (keyCode - '0') : keyCode == '*' ? 131072 : keyCode == '#' ? 262144 : 0;
        int action = 0;
        // getGameAction throws on codes that are not valid key codes; such keys still keep their
        // digit mask.
        try
        {
            action = getGameAction(keyCode);
        }
        catch (Exception e)
        {
        }
        mask |= action == UP ? 1 : action == LEFT ? 2 : action == RIGHT ? 4 : action == DOWN ? 8 : action == FIRE ? 16 : 0;
        // A key with no mapping reports bit 19 (524288), so "any key" checks still see it.
        return mask == 0 ? 524288 : mask;
    }

    protected synchronized void keyPressed(int keyCode)
    {
        int mask = keyMask(keyCode);
        MathUtil.keysHeld |= mask;
        // Presses collect here until the next frame, so a key pressed and released within one
        // frame still counts. Key events come from another thread, hence the synchronized methods.
        MathUtil.keysLatched |= mask;
    }

    protected synchronized void keyReleased(int keyCode)
    {
        MathUtil.keysHeld &= ~keyMask(keyCode);
    }

    protected void hideNotify()
    {
        // Releases are not seen while the canvas is hidden, so keys are cleared to avoid keys that
        // stay held.
        MathUtil.resetKeys();
    }

    private synchronized void latchKeys()
    {
        // The read and clear happen in one synchronized step, so no press that arrives between
        // them is lost.
        MathUtil.keysPressed = MathUtil.keysLatched;
        MathUtil.keysLatched = 0;
    }

    /** One frame: takes the new key presses, updates and repaints. */
    public final void updateGame()
    {
        latchKeys();
        update();
        repaint();
        serviceRepaints();
    }

    /** Animations, scheduled transitions, soft keys and messages, then the current screen. */
    public void update()
    {
        // Walking from the end keeps the loop valid if an animation is removed during its update.
        for (int i = animations.size() - 1; i >= 0; i--)
        {
            ((SlideAnimation) animations.elementAt(i)).update();
        }
        if (scheduledPhase >= 0 && System.currentTimeMillis() >= scheduledAt)
        {
            int phase = scheduledPhase;
            scheduledPhase = -1;
            startTransition(phase);
        }
        if (transitionPhase == 1 && currentScreen == messageScreen && pendingScreen == null)
        {
            // 32784 is the left soft key (32768) or fire (16).
            if (Event.keyPressed(32784))
            {
                closeMessage(messageOkAction);
            }
            else if (messageCancelAction != -1 && Event.keyPressed(65536))
            {
                closeMessage(messageCancelAction);
            }
        }
        else if (transitionPhase == 1 && currentScreen != null && Event.keyPressed(65536))
        {
            if ((softKeys & 1) != 0)
            {
                goBack(true);
                // This clears the right soft key press so the screen entered does not also act on
                // it this frame.
                MathUtil.keysPressed = 0;
            }
            else
            {
                // On a screen without a Back label, the right soft key is reported as backItem.
                onEvent(currentScreen, backItem);
            }
        }
        if (currentScreen != null)
        {
            currentScreen.update();
        }
    }

    /** Runs a message action; the message goes back unless the action moved on. */
    private void closeMessage(int action)
    {
        int shown = messageCount;
        // This keeps the OK press from reaching the screen that is shown next.
        MathUtil.keysPressed = 0;
        handleAction(action);
        // messageCount tells whether the action showed another message; if it did, or switched
        // screens, the message does not go back.
        if (currentScreen == messageScreen && pendingScreen == null && messageCount == shown)
        {
            goBack(true);
        }
    }

    /** Hook for the message action codes. */
    public void handleAction(int action)
    {
    }

    /** Shows text with an OK action and a cancel action (-1 = no cancel key). */
    public void showMessage(String text, int okAction, int cancelAction, boolean animate)
    {
        messageOkAction = okAction;
        messageCancelAction = cancelAction;
        messageCount++;
        messageScreen.clear();
        if (text != null)
        {
            messageScreen.addText(largeFont, text);
        }
        // A message that is already current or being entered is refilled in place rather than
        // pushed onto the history again.
        if ((pendingScreen != null ? pendingScreen : currentScreen) == messageScreen)
        {
            show(messageScreen);
        }
        else
        {
            onToggle(messageScreen, animate);
        }
    }

    /** Makes s current without history or transition. */
    public void show(Event s)
    {
        // Any transition under way, and the screen it was heading to, are dropped.
        pendingScreen = null;
        scheduledPhase = -1;
        setScreen(s);
        transitionPhase = 1;
    }

    /** Clears the history and shows s. */
    public void setRootMenu(Event s)
    {
        history.removeAllElements();
        switchTo(s, true, 2);
    }

    /** Opens s on top of the history; animate false switches at once. */
    public void onToggle(Event s, boolean animate)
    {
        // During a transition, the screen being entered is what goes onto the history, not the one
        // leaving.
        Event from = pendingScreen != null ? pendingScreen : currentScreen;
        if (from != null)
        {
            history.addElement(from);
        }
        switchTo(s, animate, 2);
    }

    /** Returns to the previous screen of the history. */
    public void goBack(boolean animate)
    {
        // Back is ignored until a running switch has reached its new screen.
        if (history.isEmpty() || pendingScreen != null)
        {
            return;
        }
        Event s = (Event) history.lastElement();
        history.removeElementAt(history.size() - 1);
        switchTo(s, animate, 3);
    }

    /** Top of the history, or null. */
    public Event previousScreen()
    {
        return history.isEmpty() ? null : (Event) history.lastElement();
    }

    public void dropPrevious()
    {
        if (!history.isEmpty())
        {
            history.removeElementAt(history.size() - 1);
        }
    }

    private void switchTo(Event s, boolean animate, int leaving)
    {
        if (animate && currentScreen != null)
        {
            // If a leaving phase is already running, only its destination is replaced.
            boolean running = pendingScreen != null;
            pendingScreen = s;
            if (!running)
            {
                startTransition(leaving);
            }
            return;
        }
        // With no current screen, or no animation, the switch is immediate; an animated one then
        // plays the entering phase.
        show(s);
        if (animate)
        {
            startTransition(0);
        }
    }

    private void setScreen(Event s)
    {
        if (currentScreen != null)
        {
            currentScreen.hide();
        }
        currentScreen = s;
        softKeys = 0;
        // A screen shown again while it still slides out (a message right after a message) stops sliding.
        for (int i = animations.size() - 1; i >= 0; i--)
        {
            if (((SlideAnimation) animations.elementAt(i)).target == s)
            {
                animations.removeElementAt(i);
            }
        }
        // Only a missing listener is filled in; a screen's own listener is kept.
        if (s.listener == null)
        {
            s.listener = this;
        }
        onScreenShown(s);
        s.show();
    }

    /**
     * Enters a transition phase; the others end at the next frame unless an override schedules them later.
     * Phase 1 after a leaving phase switches to the pending screen.
     */
    public void startTransition(int phase)
    {
        transitionPhase = phase;
        // Any phase other than idle schedules idle for now, so it ends at the next frame unless
        // scheduleTransition sets a later time.
        scheduledPhase = phase == 1 ? -1 : 1;
        scheduledAt = System.currentTimeMillis();
        // The end of a leaving phase swaps in the pending screen and starts its entering phase at
        // once.
        if (phase == 1 && pendingScreen != null)
        {
            Event s = pendingScreen;
            pendingScreen = null;
            setScreen(s);
            startTransition(0);
        }
    }

    /** Starts the given transition phase after delay ms. */
    public void scheduleTransition(int phase, int delay)
    {
        scheduledPhase = phase;
        scheduledAt = System.currentTimeMillis() + delay;
    }

    /**
     * Slides w: anim 16 in from / 32 out to the side 1 left, 2 right, 4 top, 8 bottom, after delay ms over
     * duration ms.
     */
    public static void animate(Widget w, int anim, int delay, int duration)
    {
        for (int i = animations.size() - 1; i >= 0; i--)
        {
            SlideAnimation a = (SlideAnimation) animations.elementAt(i);
            if (a.target == w)
            {
                // A running slide of the same widget is first jumped to its end point (start plus
                // delta), so the new slide starts from the resting place.
                w.bounds.x = (short) (a.startX + a.deltaX);
                w.bounds.y = (short) (a.startY + a.deltaY);
                animations.removeElementAt(i);
            }
        }
        Rect r = w.bounds;
        // Sliding left moves the right edge to x = 0: with x = 10 and width 50, dx is -60. Sliding
        // right moves the left edge to the screen width.
        int dx = (anim & 1) != 0 ? -(r.x + r.width) : (anim & 2) != 0 ? MathUtil.screenWidth - r.x : 0;
        int dy = (anim & 4) != 0 ? -(r.y + r.height) : (anim & 8) != 0 ? MathUtil.screenHeight - r.y : 0;
        // For a slide in, the widget is placed off screen and the delta is reversed, so it moves
        // back to where it was.
        if ((anim & 16) != 0)
        {
            r.x += dx;
            r.y += dy;
            dx = -dx;
            dy = -dy;
        }
        animations.addElement(new SlideAnimation(delay, duration, w, 0, dx, dy));
    }

    public static void removeAnimation(SlideAnimation a)
    {
        animations.removeElement(a);
    }

    /** Loads a full-screen image into background (null if it fails). */
    public void loadBackground(String path)
    {
        try
        {
            background = Image.createImage(path);
        }
        catch (Exception e)
        {
            background = null;
        }
    }

    /**
     * Draws a soft-key label on side 0 (left) or 1 (right) of a bar at y, height h, underlined in the colour of
     * style; slideIn (16.16, 0 = none) slides it in from its edge.
     */
    public void drawSoftKey(Graphics g, int side, String text, int y, int h, int slideIn, int style)
    {
        int w = largeFont.stringWidth(text);
        int fh = largeFont.height();
        int x = side == 0 ? 2 : MathUtil.screenWidth - w - 2;
        // Values of 0, or 65536 and above, mean the label sits in place. With slideIn = 32768 and
        // w = 40, the offset is 32768 * 42 >> 16 = 21 px.
        if (slideIn > 0 && slideIn < 65536)
        {
            int off = (65536 - slideIn) * (w + 2) >> 16;
            x += side == 0 ? -off : off;
        }
        // The text is centred in a bar that is taller than the font.
        y += h > fh ? (h - fh) / 2 : 0;
        // Other drawing can leave a narrowed clip behind, so the clip is reset to the full screen
        // first.
        g.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
        g.setColor(style == 0 ? labelColor : STYLE_COLORS[style % STYLE_COLORS.length]);
        g.fillRect(x, y + fh - 1, w, 1);
        largeFont.drawString(g, text, x, y, MathUtil.viewRect);
    }

    /** Background image (or black) and the current screen. */
    public void paint(Graphics g)
    {
        // The clip is reset before clearing, so the whole screen is wiped whatever a previous draw
        // left behind.
        g.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
        if (background != null)
        {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (currentScreen != null)
        {
            currentScreen.paint(g);
        }
    }
}
