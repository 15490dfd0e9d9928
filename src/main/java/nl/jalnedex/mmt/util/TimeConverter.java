package nl.jalnedex.mmt.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times as the live API takes them in a query.
 */
public class TimeConverter {

    /**
     * The moment as ISO 8601 in UTC, e.g. "2017-04-09T08:30:00Z"; null for no date.
     */
    public static String TimeInUtcText(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
