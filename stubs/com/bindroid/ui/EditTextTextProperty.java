// Stand-in for Bindroid's com.bindroid.ui.EditTextTextProperty (library not served by any registry).
package com.bindroid.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/** The text of an EditText, as a String; typing is reported to a two-way binding. */
public class EditTextTextProperty extends UiProperty<Object> {

    private final EditText mEditText;

    public EditTextTextProperty(EditText editText) {
        mEditText = editText;
    }

    @Override
    public View getView() {
        return mEditText;
    }

    @Override
    public Class<?> getType() {
        return String.class;
    }

    @Override
    public Object getValue() {
        return mEditText.getText().toString();
    }

    @Override
    protected void apply(Object value) {
        String text = value == null ? "" : value.toString();
        // Leaves the text (and the cursor) alone when the value is what the user just typed.
        if (!text.equals(mEditText.getText().toString())) {
            mEditText.setText(text);
            mEditText.setSelection(text.length());
        }
    }

    @Override
    protected void observe() {
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                changed();
            }
        });
    }
}
