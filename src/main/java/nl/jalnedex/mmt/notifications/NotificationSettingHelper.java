/*
 * Keeps an on/off notification flag for each externalId in the default SharedPreferences. The key
 * is the prefix plus the id, and reading returns false for any id never saved.
 */
package nl.jalnedex.mmt.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class NotificationSettingHelper
{
	/**
	 * For example, externalId "42" maps to the key notification_42; a null id gives
	 * notification_null.
	 */
	private final static String NOTIFICATION_PREFIX = "notification_";

	public static boolean notificationsEnabled(Context context, String externalId)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(NOTIFICATION_PREFIX + externalId, false);
	}

	public static void saveNotificationState(Context context, String externalId, boolean value)
	{
		SharedPreferences notificationSettings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = notificationSettings.edit();
		editor.putBoolean(NOTIFICATION_PREFIX + externalId, value);
		editor.commit();
	}
}
