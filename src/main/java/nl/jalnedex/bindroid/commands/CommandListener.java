package nl.jalnedex.bindroid.commands;

/**
 * Told after a command has done its work (see Command.invokeListeners).
 */
public interface CommandListener {
    void onAfterInvoke();
}
