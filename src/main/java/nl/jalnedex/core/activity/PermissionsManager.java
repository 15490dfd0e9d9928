/*
 * Static helpers for the location runtime permission. hasGPSPermissions checks only fine location.
 * requestGPSPermissions asks for both fine and coarse location, and a static flag stops it from
 * asking again.
 */
package nl.jalnedex.core.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * The location runtime permission. The request dialog is shown once until
 * resetAskingForPermissions() is called; the answer comes to the activity's
 * onRequestPermissionsResult with REQUEST_GPS_PERMISSIONS.
 */
public class PermissionsManager {

    public static final int REQUEST_GPS_PERMISSIONS = 202;

    /**
     * The flag lives in process memory, so a new process may ask again.
     */
    private static boolean sAskedForPermissions = false;

    private PermissionsManager() {
    }

    public static boolean hasGPSPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestGPSPermissions(Activity activity) {
        // Skips the request when there is no activity, it has already asked, or fine location is
        // granted.
        if (activity == null || sAskedForPermissions || hasGPSPermissions(activity)) {
            return;
        }
        // The flag is set before the dialog appears, so a dismissed dialog is not shown again.
        sAskedForPermissions = true;
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                REQUEST_GPS_PERMISSIONS);
    }

    public static void resetAskingForPermissions() {
        sAskedForPermissions = false;
    }
}
