package unnamed;

/**
 * Receives toggles and actions raised for an Event.
 */
public interface Listener {
    public void onToggle(Event evt, boolean onOff);
    public void onEvent(Event evt, Action action);
}
