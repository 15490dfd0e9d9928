/*
 * Sends Google Analytics events and screen views through one shared tracker, tagging every hit
 * with the event id as custom dimension 1. init must run before any send method, since each one
 * uses the static tracker that init creates.
 */
package nl.sybelix.common;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsWrapper {

	private static final String TAG = "Analytics";
	private static final String UI_ACTION = "ui_action";
	
	/**
	 * Set only by init; null until then, so an earlier send throws NullPointerException.
	 */
	private static Tracker tracker;
	/**
	 * Captured once in init; a later change of event is not reflected in hits unless init runs
	 * again.
	 */
	private static int mEventId;

	public static void sendButtonPressEvent(String label) {
		sendEvent(UI_ACTION, "button_press", label);
	}

	public static void sendButtonPressEvent(String label, Long value) {
		sendEvent(UI_ACTION, "button_press", label, value);
	}
	
	public static void sendProfileEvent(String label) {
		sendEvent("profiel", "event", label);
	}

	public static void sendAppStateEvent(String label) {
		sendEvent("app", "app_state", label);
	}

	public static void sendSettingChangedEvent(String label) {
		sendEvent(UI_ACTION, "setting_changed", label);
	}

	public static void init(Context context, int eventId, String appName) {
		instance = GoogleAnalytics.getInstance(context);
		mEventId = eventId;

		final String analyticsCode = context.getString(R.string.analytics_code);
		if (analyticsCode.equals("TODO")) {
			Log.e(TAG, "Define analytics tracker ID!!");
		}
		tracker = instance.newTracker(analyticsCode);
		tracker.enableExceptionReporting(false);
		tracker.enableAdvertisingIdCollection(true);

		if (appName.length() > 0) {
			tracker.setAppName(appName);
		}

		Log.i(TAG, "Init tracker with analytics id " + context.getString(R.string.analytics_code));
		sendEvent("app", "start", "android" + Build.VERSION.SDK_INT);
	}

	private static GoogleAnalytics instance;

	public static void sendEvent(String category, String action, String label) {
		Log.i(TAG, "Track event called. Category: " + category + ", action: " + action + ", label: " + label);
		// Each hit carries the event id converted to a string in dimension slot 1.
		tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setCustomDimension(1, String.valueOf(mEventId)).build());
	}

	public static void sendWorkoutEvent(String label, Long value) {
		Log.i(TAG, "Track event called. Category: " + "workout" + ", action: " + "save" + ", label: " + label + ", value: " + value);
		tracker.send(new HitBuilders.EventBuilder().setCategory("workout").setAction("save").setLabel(label).setCustomDimension(1, String.valueOf(mEventId)).setValue(value).build());
	}

	private static void sendEvent(String category, String action, String label, Long value) {
		Log.i(TAG, "Track event called. Category: " + category + ", action: " + action + ", label: " + label + ", value: " + value);
		tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setCustomDimension(1, String.valueOf(mEventId)).setValue(value).build());
	}

	public static void reportStartScreen(Context context, int screenNameResId) {
		reportStartScreen(context.getString(screenNameResId));
	}

    /**
     * The screen name is set on the tracker itself, so it also sticks to later hits sent through
     * it, not only to this screen view.
     */
    public static void reportStartScreen(String screenName) {
		Log.i(TAG, "Logging screen: " + screenName);
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, String.valueOf(mEventId)).build());
	}

}
