// Stand-in for com.google.android.gms.analytics.Tracker (play-services-analytics does not fit beside gms 17).
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/** Adds its own fields (id, app name, screen) to each hit and logs the hit. */
public class Tracker {

    private static final String TAG = "GoogleAnalytics";

    private final Map<String, String> mFields = new LinkedHashMap<>();

    Tracker(String trackingId) {
        mFields.put("&tid", trackingId);
    }

    public void enableExceptionReporting(boolean enable) {
        mFields.put("&exr", enable ? "1" : "0");
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        mFields.put("&ate", enable ? "1" : "0");
    }

    public void setAppName(String appName) {
        mFields.put("&an", appName);
    }

    public void setScreenName(String screenName) {
        mFields.put("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new LinkedHashMap<>(mFields);
        all.putAll(hit);
        Log.i(TAG, "Hit " + all);
    }
}
