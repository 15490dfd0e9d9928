package nl.jalnedex.core;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.maps.model.LatLng;

import nl.jalnedex.core.activity.PermissionsManager;
import nl.jalnedex.core.interfaces.LocationUpdateListener;

/**
 * The GPS of the app: whether it is on, how good its fix is, and the fixes for one listener at a
 * time. The last fix is kept in the settings (BaseApplication.saveLatLngToSettings) when the
 * first fix arrives and when listening stops.
 */
public class GpsLocationManager implements LocationListener {

    private static final long MIN_TIME_BETWEEN_UPDATES_MS = 1000;
    /**
     * A fix older than this no longer counts for the signal strength.
     */
    private static final long MAX_FIX_AGE_MS = 10000;

    private final BaseApplication mApp;
    private final LocationManager mLocationManager;
    private Activity mActivity;
    private LocationUpdateListener mListener;
    private boolean mListening;
    private boolean mSignalReceived;
    private Location mLastLocation;
    private long mLastFixTime;

    public GpsLocationManager(BaseApplication app) {
        mApp = app;
        mLocationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The activity that is asked for the location permission.
     */
    public void init(Activity activity) {
        mActivity = activity;
    }

    public boolean isGpsEnabled() {
        return mLocationManager != null && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Starts GPS updates for the listener (replacing an earlier one). Without the location
     * permission it asks for it and returns false.
     */
    public boolean tryStartListening(LocationUpdateListener listener) {
        mListener = listener;
        if (!PermissionsManager.hasGPSPermissions(mApp)) {
            PermissionsManager.requestGPSPermissions(mActivity);
            return false;
        }
        if (!mListening) {
            try {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BETWEEN_UPDATES_MS, 0, this, Looper.getMainLooper());
                mListening = true;
                mSignalReceived = false;
            } catch (SecurityException | IllegalArgumentException e) {
                return false;
            }
        }
        return true;
    }

    public void stopListening() {
        if (mListening) {
            mLocationManager.removeUpdates(this);
            mListening = false;
        }
        if (mLastLocation != null) {
            mApp.saveLatLngToSettings(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()));
        }
        mListener = null;
    }

    /**
     * The provider's last fix, or null without one or without the permission.
     */
    public Location getLastKnownLocation(String provider) {
        if (!PermissionsManager.hasGPSPermissions(mApp)) {
            return null;
        }
        try {
            return mLocationManager.getLastKnownLocation(provider);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * 0 while there is no recent fix, else 1 (poor) to 5 bars by the fix's accuracy.
     */
    public int getGpsStrength() {
        if (!mListening || mLastLocation == null || SystemClock.elapsedRealtime() - mLastFixTime > MAX_FIX_AGE_MS) {
            return 0;
        }
        if (!mLastLocation.hasAccuracy()) {
            return 1;
        }
        float accuracy = mLastLocation.getAccuracy();
        if (accuracy <= 5) {
            return 5;
        } else if (accuracy <= 10) {
            return 4;
        } else if (accuracy <= 20) {
            return 3;
        } else if (accuracy <= 40) {
            return 2;
        }
        return 1;
    }

    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
        mLastFixTime = SystemClock.elapsedRealtime();
        LocationUpdateListener listener = mListener;
        if (!mSignalReceived) {
            mSignalReceived = true;
            mApp.saveLatLngToSettings(new LatLng(location.getLatitude(), location.getLongitude()));
            if (listener != null) {
                listener.onSignalReceived(location);
            }
        }
        // The listener may have stopped listening on the first signal.
        if (listener != null && mListener == listener) {
            listener.onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (mListener != null) {
            mListener.onStatusChanged(provider, status, extras);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (mListener != null) {
            mListener.onProviderEnabled(provider);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (mListener != null) {
            mListener.onProviderDisabled(provider);
        }
    }
}
