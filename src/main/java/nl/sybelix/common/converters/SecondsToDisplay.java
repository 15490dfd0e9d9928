package nl.sybelix.common.converters;

import java.util.Locale;

public class SecondsToDisplay {

    /**
     * A duration as a clock: with alwaysShowHours "0:05:09" and "1:05:09", without it the hours
     * only when there are any: "5:09" and "1:05:09". A negative duration shows as 0.
     */
    public static String secondesToDisplay(long seconds, boolean alwaysShowHours) {
        long value = Math.max(0, seconds);
        long hours = value / 3600;
        long minutes = (value % 3600) / 60;
        long secs = value % 60;
        if (hours > 0 || alwaysShowHours) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }
}
