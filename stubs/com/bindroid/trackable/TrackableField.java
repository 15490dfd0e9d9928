// Stand-in for Bindroid's com.bindroid.trackable.TrackableField (library not served by any registry).
package com.bindroid.trackable;

/** A field whose reads are tracked and whose changes reach the bindings that read it. */
public class TrackableField<T> extends Trackable {

    private T mValue;

    public TrackableField() {
    }

    public TrackableField(T value) {
        mValue = value;
    }

    public T get() {
        track();
        return mValue;
    }

    public void set(T value) {
        if (mValue == null ? value == null : mValue.equals(value)) {
            return;
        }
        mValue = value;
        updateTrackers();
    }
}
