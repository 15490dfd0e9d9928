// Stand-in for Bindroid's UI property base type in com.bindroid.ui (library not served by any registry).
package com.bindroid.ui;

import android.view.View;

/** One property of one view that a binding can write and, for two-way bindings, observe. */
public abstract class UiProperty<T> {

    private Runnable mOnChanged;
    private boolean mSetting;

    public abstract View getView();

    /** The type handed to a converter's convertToTarget. */
    public abstract Class<?> getType();

    public abstract T getValue();

    /** Shows the value in the view. */
    protected abstract void apply(T value);

    /** Starts calling {@link #changed()} when the user edits the view. */
    protected abstract void observe();

    public final void setValue(T value) {
        mSetting = true;
        try {
            apply(value);
        } finally {
            mSetting = false;
        }
    }

    /** Called with every user edit of the property (two-way bindings). */
    public void setOnChangedListener(Runnable onChanged) {
        mOnChanged = onChanged;
        observe();
    }

    protected void changed() {
        if (!mSetting && mOnChanged != null) {
            mOnChanged.run();
        }
    }
}
