package nl.jalnedex.bindroid.converters;

import android.view.View;

import com.bindroid.ValueConverter;

/**
 * Shows a view only while an int source has one value, e.g. the panel of one state.
 */
public class IntToVisibilityConverter extends ValueConverter {

    private final int mVisibleValue;

    public IntToVisibilityConverter(int visibleValue) {
        mVisibleValue = visibleValue;
    }

    @Override
    public Object convertToTarget(Object sourceValue, Class<?> targetType) {
        boolean visible = sourceValue instanceof Number && ((Number) sourceValue).intValue() == mVisibleValue;
        return visible ? View.VISIBLE : View.GONE;
    }
}
