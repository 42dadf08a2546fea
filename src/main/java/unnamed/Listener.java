/*
 * Receives two callbacks on an Event: a toggle, optionally animated, and an Action.
 */
package unnamed;

public interface Listener {
    public void onToggle(Event screen, boolean animate);
    public void onEvent(Event screen, Action action);
}
