// Stand-in for Bindroid's com.bindroid.trackable.Trackable (library not served by any registry).
package com.bindroid.trackable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A value that records who reads it. While a getter is evaluated inside {@link #collect}, every
 * trackable read by it is noted; a binding listens to those and is told when one of them changes.
 * Listeners are held weakly: whoever listens (a binding, kept by its view) keeps itself alive.
 */
public class Trackable {

    /** Told when a trackable it listens to has changed. */
    public interface Listener {
        void onTrackableChanged(Trackable trackable);
    }

    private static final ThreadLocal<Set<Trackable>> sReads = new ThreadLocal<>();

    private final List<WeakReference<Listener>> mListeners = new ArrayList<>();

    /** Runs the work and returns the trackables it read. */
    public static Set<Trackable> collect(Runnable work) {
        Set<Trackable> outer = sReads.get();
        Set<Trackable> reads = new LinkedHashSet<>();
        sReads.set(reads);
        try {
            work.run();
        } finally {
            sReads.set(outer);
            if (outer != null) {
                outer.addAll(reads);
            }
        }
        return reads;
    }

    /** Called by subclasses on every read. */
    protected void track() {
        Set<Trackable> reads = sReads.get();
        if (reads != null) {
            reads.add(this);
        }
    }

    /** Called by subclasses after every change. */
    protected void updateTrackers() {
        List<Listener> listeners = new ArrayList<>();
        synchronized (mListeners) {
            for (Iterator<WeakReference<Listener>> it = mListeners.iterator(); it.hasNext(); ) {
                Listener listener = it.next().get();
                if (listener == null) {
                    it.remove();
                } else {
                    listeners.add(listener);
                }
            }
        }
        for (Listener listener : listeners) {
            listener.onTrackableChanged(this);
        }
    }

    public void addListener(Listener listener) {
        synchronized (mListeners) {
            if (indexOf(listener) < 0) {
                mListeners.add(new WeakReference<>(listener));
            }
        }
    }

    public void removeListener(Listener listener) {
        synchronized (mListeners) {
            int index = indexOf(listener);
            if (index >= 0) {
                mListeners.remove(index);
            }
        }
    }

    private int indexOf(Listener listener) {
        for (int i = 0; i < mListeners.size(); i++) {
            if (mListeners.get(i).get() == listener) {
                return i;
            }
        }
        return -1;
    }
}
