// Stand-in for Bindroid's com.bindroid.ui.CompoundButtonCheckedProperty (library not served by any registry).
package com.bindroid.ui;

import android.view.View;
import android.widget.CompoundButton;

/** The checked state of a CompoundButton (CheckBox, Switch); toggles are reported to a two-way binding. */
public class CompoundButtonCheckedProperty extends UiProperty<Object> {

    private final CompoundButton mButton;

    public CompoundButtonCheckedProperty(CompoundButton button) {
        mButton = button;
    }

    @Override
    public View getView() {
        return mButton;
    }

    @Override
    public Class<?> getType() {
        return boolean.class;
    }

    @Override
    public Object getValue() {
        return mButton.isChecked();
    }

    @Override
    protected void apply(Object value) {
        boolean checked = value instanceof Boolean && (Boolean) value;
        if (checked != mButton.isChecked()) {
            mButton.setChecked(checked);
        }
    }

    @Override
    protected void observe() {
        // A CompoundButton has one listener: code that sets its own afterwards takes the write-back over.
        mButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changed();
            }
        });
    }
}
