// Stand-in for Bindroid's com.bindroid.trackable.TrackableBoolean (library not served by any registry).
package com.bindroid.trackable;

/** A tracked boolean, false until set. */
public class TrackableBoolean extends Trackable {

    private boolean mValue;

    public TrackableBoolean() {
    }

    public TrackableBoolean(boolean value) {
        mValue = value;
    }

    public boolean get() {
        track();
        return mValue;
    }

    public void set(boolean value) {
        if (mValue == value) {
            return;
        }
        mValue = value;
        updateTrackers();
    }
}
