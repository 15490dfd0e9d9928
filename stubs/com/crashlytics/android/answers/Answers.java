// Stand-in for com.crashlytics.android.answers.Answers (Answers SDK not served by any registry).
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

/** Analytics kit: logged events go to the log only. */
public class Answers extends Kit {

    private static final String TAG = "Answers";
    private static Answers sDetached;

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:answers";
    }

    /** The kit given to Fabric.with; without one a detached instance, so callers can still log. */
    public static synchronized Answers getInstance() {
        Answers started = Fabric.getKit(Answers.class);
        if (started != null) {
            return started;
        }
        if (sDetached == null) {
            sDetached = new Answers();
        }
        return sDetached;
    }

    public void logLogin(LoginEvent event) {
        Log.i(TAG, "Event " + event);
    }

    public void logSignUp(SignUpEvent event) {
        Log.i(TAG, "Event " + event);
    }
}
