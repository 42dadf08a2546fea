package unnamed;

/**
 * Base class of the screens the canvas shows: lifecycle hooks, per-frame input and the shared key queries.
 */
public class Event extends Widget
{
    /** Receives the activations of this screen's actions; the canvas sets itself when it is null. */
    public Listener listener;

    /** The screen becomes current: lays it out. */
    public void show()
    {
        // Overriders have to call refresh() themselves or the screen is not laid out.
        refresh();
    }

    /** The screen leaves; frees what show() took. */
    public void hide()
    {
    }

    /** Lays out the children inside bounds. */
    public void refresh()
    {
    }

    /** Called by the canvas every frame while the screen is current. */
    public void update()
    {
        // A subclass overriding update() without calling super gets no handleInput().
        handleInput();
    }

    /** Reads the keys once a frame. */
    public void handleInput()
    {
    }

    /** True if a key in mask was pressed since the last frame. */
    public static boolean keyPressed(int mask)
    {
        // keysPressed holds only the presses latched for the current frame.
        return (MathUtil.keysPressed & mask) != 0;
    }

    /** True while a key in mask is held down. */
    public static boolean isKeyHeld(int mask)
    {
        return (MathUtil.keysHeld & mask) != 0;
    }
}
