package nl.sybelix.common.converters;

import java.util.Locale;

public class SecondsToDisplay {

    /**
     * A duration as a clock: with alwaysShowHours "0:05:09" and "1:05:09", without it the hours
     * only when there are any: "5:09" and "1:05:09". Negative durations get a "-".
     */
    public static String secondesToDisplay(long seconds, boolean alwaysShowHours) {
        String sign = seconds < 0 ? "-" : "";
        long abs = Math.abs(seconds);
        long hours = abs / 3600;
        long minutes = (abs % 3600) / 60;
        long secs = abs % 60;
        if (hours > 0 || alwaysShowHours) {
            return String.format(Locale.US, "%s%d:%02d:%02d", sign, hours, minutes, secs);
        }
        return String.format(Locale.US, "%s%d:%02d", sign, minutes, secs);
    }
}
