package nl.jalnedex.core.ui.converters;

import com.bindroid.ValueConverter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A running time in seconds as "H:MM:SS".
 */
public class TimeConverter extends ValueConverter {

    @Override
    public Object convertToTarget(Object sourceValue, Class<?> targetType) {
        long seconds = sourceValue == null ? 0 : ((Number) sourceValue).longValue();
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * The moment as an ISO 8601 UTC timestamp, e.g. "2016-04-10T09:30:00Z".
     */
    public static String TimeInUtcText(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
