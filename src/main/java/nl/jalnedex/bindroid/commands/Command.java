package nl.jalnedex.bindroid.commands;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * An action of a view model that a view can trigger (see CommandBinder). Invoke does the work and
 * returns true when it is done; then the listeners are told. A command that finishes later (e.g.
 * after a server answer) returns false and calls invokeListeners itself when it is done.
 */
public abstract class Command {

    private final List<CommandListener> mListeners = new ArrayList<>();

    public abstract boolean Invoke(View target, Object... params);

    public void addCommandListener(CommandListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void removeCommandListener(CommandListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Tells every listener, in the order they were added. A listener may add or remove listeners
     * meanwhile; those changes count from the next time.
     */
    public void invokeListeners() {
        List<CommandListener> listeners;
        synchronized (mListeners) {
            listeners = new ArrayList<>(mListeners);
        }
        for (CommandListener listener : listeners) {
            listener.onAfterInvoke();
        }
    }
}
