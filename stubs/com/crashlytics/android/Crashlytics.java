// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics SDK not served by any registry).
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/** Crash reporting kit: a reported exception goes to the log only. */
public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics";
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception reported", throwable);
    }
}
