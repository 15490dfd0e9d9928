package nl.sybelix.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small app-wide counters kept in shared preferences.
 */
public class SharedPreferencesHelper {

    private static final String PREFS_NAME = "common_prefs";
    private static final String KEY_NOTIFICATIONS_SEEN = "notifications_seen_count";

    /**
     * How many notifications the user had seen when the updates screen was last left: the count
     * stored by setNotificationsCount, 0 before that. The home screen's badge shows the items
     * beyond it.
     */
    public static int getNotificationsCount(Context context) {
        return prefs(context).getInt(KEY_NOTIFICATIONS_SEEN, 0);
    }

    public static void setNotificationsCount(Context context, int count) {
        prefs(context).edit().putInt(KEY_NOTIFICATIONS_SEEN, count).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
