/*
 * Fans out events about the workout being recorded to every subscribed screen. Each public event
 * method wraps its listener call in a Call object. dispatch moves the work to the main thread when
 * needed, then runs the Call once per subscriber. It iterates over a snapshot of the subscriber
 * set, taken under the set's lock. The single shared instance is created lazily by getInstance.
 */
package nl.jalnedex.core.activity;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.interfaces.ActivityActivityListener;

/**
 * Tells the screens of the workout being recorded (GPS indicator, map, ...) what happens to it.
 * Subscribers are held weakly, so one that is gone with its screen is dropped without
 * unsubscribing. Subscribers are always called on the main thread.
 */
public class ActivitySubscriptionManager {
    private static ActivitySubscriptionManager sInstance;

    /**
     * Weak keys let a listener be garbage-collected while it is still subscribed. Because it is a
     * set, subscribing the same listener twice keeps one entry. Every access synchronizes on this
     * set.
     */
    private final Set<ActivityActivityListener> mListeners =
            Collections.newSetFromMap(new WeakHashMap<ActivityActivityListener, Boolean>());
    /**
     * Bound to the main looper, so runnables posted from any thread run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Synchronized so that threads racing on the first call all receive the same instance.
     */
    public static synchronized ActivitySubscriptionManager getInstance() {
        if (sInstance == null) {
            sInstance = new ActivitySubscriptionManager();
        }
        return sInstance;
    }

    public void subscribe(ActivityActivityListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void unsubscribe(ActivityActivityListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    private interface Call {
        void on(ActivityActivityListener listener);
    }

    private void dispatch(final Call call) {
        // A thread without a looper has myLooper() null, so it also takes the post path. A posted
        // event runs later, after messages already queued on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // This second call runs on the main thread, so the check passes and the event
                    // is delivered.
                    dispatch(call);
                }
            });
            return;
        }
        List<ActivityActivityListener> listeners;
        synchronized (mListeners) {
            // The copy holds strong references, so no listener is collected mid-loop. Listeners
            // run outside the lock, so a listener may subscribe or unsubscribe during its
            // callback.
            listeners = new ArrayList<>(mListeners);
        }
        for (ActivityActivityListener listener : listeners) {
            // An exception thrown by one listener ends the loop, and later listeners miss that
            // event.
            call.on(listener);
        }
    }

    public void updateGpsSignal(final BaseApplication app) {
        dispatch(new Call() {
            @Override
            public void on(ActivityActivityListener listener) {
                listener.updateGpsSignal(app);
            }
        });
    }

    public void updateDisplay() {
        dispatch(new Call() {
            @Override
            public void on(ActivityActivityListener listener) {
                listener.updateDisplay();
            }
        });
    }

    public void onStatusMessageChanged() {
        dispatch(new Call() {
            @Override
            public void on(ActivityActivityListener listener) {
                listener.onStatusMessageChanged();
            }
        });
    }

    public void onSignalReceived(final Location location) {
        dispatch(new Call() {
            @Override
            public void on(ActivityActivityListener listener) {
                // Every listener receives the same Location instance, so changes made by one
                // listener are visible to those that follow.
                listener.onSignalReceived(location);
            }
        });
    }

    public void locationChanged(final Location location) {
        dispatch(new Call() {
            @Override
            public void on(ActivityActivityListener listener) {
                listener.locationChanged(location);
            }
        });
    }

    public void resume() {
        dispatch(new Call() {
            @Override
            public void on(ActivityActivityListener listener) {
                listener.resume();
            }
        });
    }

    public void pause() {
        dispatch(new Call() {
            @Override
            public void on(ActivityActivityListener listener) {
                listener.pause();
            }
        });
    }

    public void clearAndRemoveAllSessionData() {
        dispatch(new Call() {
            @Override
            public void on(ActivityActivityListener listener) {
                listener.clearAndRemoveAllSessionData();
            }
        });
    }

    public void prepareTraining() {
        dispatch(new Call() {
            @Override
            public void on(ActivityActivityListener listener) {
                listener.prepareTraining();
            }
        });
    }

    public void createMapPin(final IntervalBucket bucket) {
        dispatch(new Call() {
            @Override
            public void on(ActivityActivityListener listener) {
                listener.createMapPin(bucket);
            }
        });
    }
}
