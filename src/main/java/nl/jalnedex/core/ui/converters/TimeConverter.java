/*
 * Bindroid converter from seconds to hours, minutes and seconds; null counts as 0. Hours are not
 * wrapped, so 3725 gives "1:02:05" and 90000 gives "25:00:00".
 */
package nl.jalnedex.core.ui.converters;

import com.bindroid.ValueConverter;

import java.util.Locale;

/**
 * A running time in seconds as "H:MM:SS".
 */
public class TimeConverter extends ValueConverter {

    @Override
    public Object convertToTarget(Object sourceValue, Class<?> targetType) {
        long seconds = sourceValue == null ? 0 : ((Number) sourceValue).longValue();
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }
}
