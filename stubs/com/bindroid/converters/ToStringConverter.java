// Stand-in for Bindroid's com.bindroid.converters.ToStringConverter (library not served by any registry).
package com.bindroid.converters;

import com.bindroid.ValueConverter;

/** Shows the source value through a String.format pattern; null shows as an empty text. */
public class ToStringConverter extends ValueConverter {

    private final String mFormat;

    public ToStringConverter(String format) {
        mFormat = format;
    }

    @Override
    public Object convertToTarget(Object sourceValue, Class<?> targetType) {
        return sourceValue == null ? "" : String.format(mFormat, sourceValue);
    }
}
