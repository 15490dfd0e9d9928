package nl.jalnedex.bindroid.converters;

import android.view.View;

import com.bindroid.ValueConverter;

/**
 * Shows a view only when its source has something to show: a non-empty text (e.g. a validation
 * message) or true. Null, "" and false hide it (GONE).
 */
public class VisibilityConverter extends ValueConverter {

    @Override
    public Object convertToTarget(Object sourceValue, Class<?> targetType) {
        boolean visible;
        if (sourceValue == null) {
            visible = false;
        } else if (sourceValue instanceof CharSequence) {
            visible = ((CharSequence) sourceValue).length() > 0;
        } else if (sourceValue instanceof Boolean) {
            visible = (Boolean) sourceValue;
        } else {
            visible = true;
        }
        return visible ? View.VISIBLE : View.GONE;
    }
}
