// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Google Play services, not present on this host).
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/** The stand-in services (maps, sign-in) are always there, so the check answers SUCCESS. */
public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Shows no dialog for SUCCESS; other codes are only logged. Returns whether a dialog was shown. */
    public static boolean showErrorDialogFragment(int errorCode, Activity activity, int requestCode) {
        if (errorCode != ConnectionResult.SUCCESS) {
            Log.w("GooglePlayServicesUtil", "Play services error " + errorCode + " (request " + requestCode + ")");
        }
        return false;
    }
}
