package nl.jalnedex.core.interfaces.events;

/**
 * EventBus message for a connected watch: a message key and whether it should vibrate.
 */
public class WearMessageEvent {

    public final String message;
    public final boolean vibrate;

    public WearMessageEvent(String message, boolean vibrate) {
        this.message = message;
        this.vibrate = vibrate;
    }
}
