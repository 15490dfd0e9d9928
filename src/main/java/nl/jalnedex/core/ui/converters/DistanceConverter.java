package nl.jalnedex.core.ui.converters;

import com.bindroid.ValueConverter;

import java.util.Locale;

/**
 * A distance in metres as kilometres with two decimals, e.g. 1234.5 gives "1.23".
 */
public class DistanceConverter extends ValueConverter {

    @Override
    public Object convertToTarget(Object sourceValue, Class<?> targetType) {
        double meters = sourceValue == null ? 0 : ((Number) sourceValue).doubleValue();
        return String.format(Locale.getDefault(), "%.2f", Math.floor(meters / 10) / 100);
    }
}
