package nl.sybelix.common.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import nl.sybelix.common.R;

public class DateUtil {

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * The same time of day, days later (or earlier when negative), in the device's time zone.
     */
    public static Date addDaysToDate(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * The time from one date to the other as [0] whole days and [1] the hours left over, e.g.
     * 2 days 5 hours 40 minutes gives {2, 5}. When to lies before from, the parts are negative or 0.
     */
    public static long[] calculateDiffInDaysAndHours(Date from, Date to) {
        long diff = to.getTime() - from.getTime();
        return new long[]{diff / DAY, (diff % DAY) / HOUR};
    }

    /**
     * Whole minutes from one date to the other (negative when to lies before from).
     */
    public static long getDateDiffInMinutes(Date from, Date to) {
        return (to.getTime() - from.getTime()) / MINUTE;
    }

    public static long getDateDiffInSeconds(Date from, Date to) {
        return (to.getTime() - from.getTime()) / SECOND;
    }

    /**
     * Time of day with seconds, in 24 hours ("14:05:09") or 12 hours ("2:05:09 PM") as the device
     * is set.
     */
    public static DateFormat getDeviceTimeFormat(Context context) {
        return new SimpleDateFormat(android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm:ss" : "h:mm:ss a", Locale.getDefault());
    }

    /**
     * Time of day without seconds ("14:05" or "2:05 PM") as the device is set.
     */
    public static DateFormat getDeviceTimeFormatHoursMinutes(Context context) {
        return new SimpleDateFormat(android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a", Locale.getDefault());
    }

    /**
     * True when the date falls today or on a later day (device time zone): a training of today
     * still counts as the next one, one of yesterday does not.
     */
    public static boolean isTodayOrLater(Date date) {
        Calendar startOfToday = Calendar.getInstance();
        startOfToday.set(Calendar.HOUR_OF_DAY, 0);
        startOfToday.set(Calendar.MINUTE, 0);
        startOfToday.set(Calendar.SECOND, 0);
        startOfToday.set(Calendar.MILLISECOND, 0);
        return !date.before(startOfToday.getTime());
    }

    /**
     * A duration for people: "45 sec", "12 min", "1 h 5 min".
     */
    public static String remainingTimeString(Context context, int seconds) {
        int abs = Math.abs(seconds);
        if (abs < 60) {
            return context.getString(R.string.time_remaining_seconds, abs);
        } else if (abs < 3600) {
            return context.getString(R.string.time_remaining_minutes, abs / 60);
        }
        return context.getString(R.string.time_remaining_hours_minutes, abs / 3600, (abs % 3600) / 60);
    }
}
