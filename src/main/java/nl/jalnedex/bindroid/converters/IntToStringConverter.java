package nl.jalnedex.bindroid.converters;

import com.bindroid.ValueConverter;

/**
 * One text while an int source has a given value, another otherwise (e.g. "start" or "continue").
 */
public class IntToStringConverter extends ValueConverter {

    private final int mValue;
    private final String mTextIfEqual;
    private final String mTextOtherwise;

    public IntToStringConverter(int value, String textIfEqual, String textOtherwise) {
        mValue = value;
        mTextIfEqual = textIfEqual;
        mTextOtherwise = textOtherwise;
    }

    @Override
    public Object convertToTarget(Object sourceValue, Class<?> targetType) {
        boolean equal = sourceValue instanceof Number && ((Number) sourceValue).intValue() == mValue;
        return equal ? mTextIfEqual : mTextOtherwise;
    }
}
