package nl.jalnedex.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import java.util.UUID;

import nl.jalnedex.core.activity.PermissionsManager;
import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.activity.TijdBackupManager;

/**
 * The state both apps share: who is logged in, this device's id, the settings, the run being
 * recorded with its backups, the GPS and the audio coach.
 */
public abstract class BaseApplication extends Application {

    private static final String SESSION_PREFS_NAME = "user_session";
    private static final String KEY_USER_GUID = "user_guid";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_NAAM = "user_naam";
    private static final String KEY_DEVICE_GUID = "device_guid";

    /**
     * Default preference keys of the last known location, as long bits of the doubles.
     */
    public static final String KEY_LAST_LOCATION_LAT = "app_last_location_lat";
    public static final String KEY_LAST_LOCATION_LNG = "app_last_location_lng";

    private static BaseApplication instance;

    private SharedPreferences mSession;
    private Settings mSettings;
    private RunData mRunData;
    private TijdBackupManager mBackupManager;
    private GpsLocationManager mLocationManager;
    private AudioCoach mAudioCoach;

    /**
     * The running application, for helpers that get no context; null before onCreate.
     */
    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mSession = getSharedPreferences(SESSION_PREFS_NAME, Context.MODE_PRIVATE);
        if (mSession.getString(KEY_DEVICE_GUID, null) == null) {
            mSession.edit().putString(KEY_DEVICE_GUID, UUID.randomUUID().toString()).apply();
        }
        mSettings = new Settings(this);
        mRunData = new RunData();
        mBackupManager = new TijdBackupManager(this);
    }

    /**
     * 101 Android, 102 event app, 103 Sporthive, 201 Fundrunner.
     */
    public abstract int getApplicationVariant();

    /**
     * Scheme and host of the in-app web pages, without a trailing "/".
     */
    public String getUrlHost() {
        return getString(R.string.core_url_host);
    }

    public String getAppNaam() {
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }

    public String getUserGuid() {
        return mSession.getString(KEY_USER_GUID, null);
    }

    public void setUserGuid(String userGuid) {
        mSession.edit().putString(KEY_USER_GUID, userGuid).apply();
    }

    public String getUserName() {
        return mSession.getString(KEY_USER_NAME, null);
    }

    public void setUserName(String userName) {
        mSession.edit().putString(KEY_USER_NAME, userName).apply();
    }

    public void setUserNaam(String naam) {
        mSession.edit().putString(KEY_USER_NAAM, naam).apply();
    }

    public boolean isLoggedIn() {
        String userGuid = getUserGuid();
        return userGuid != null && userGuid.length() > 0;
    }

    /**
     * Forgets the user and the profile values of the account; the device id and the app settings
     * stay.
     */
    public void logout() {
        mSession.edit().remove(KEY_USER_GUID).remove(KEY_USER_NAME).remove(KEY_USER_NAAM).apply();
        mSettings.clearAccount();
    }

    /**
     * Made once per installation.
     */
    public String getDeviceGuid() {
        return mSession.getString(KEY_DEVICE_GUID, null);
    }

    public int getVersieCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The user of this app on a web page: a query string to put straight after a URL's path.
     */
    public String getUrlUserCredentials() {
        return "?userGuid=" + (isLoggedIn() ? getUserGuid() : "")
                + "&uniqueDeviceId=" + getDeviceGuid()
                + "&versionCode=" + getVersieCode();
    }

    public Settings getSettings() {
        return mSettings;
    }

    public RunData getRunData() {
        return mRunData;
    }

    public TijdBackupManager getBackupManager() {
        return mBackupManager;
    }

    /**
     * Null until startGpsTracking has run.
     */
    public GpsLocationManager getLocationManager() {
        return mLocationManager;
    }

    /**
     * Makes the location manager ready for this activity and asks for the location permission
     * when it is missing; listening starts with tryStartListening.
     */
    public void startGpsTracking(Activity activity) {
        if (mLocationManager == null) {
            mLocationManager = new GpsLocationManager(this);
        }
        mLocationManager.init(activity);
        if (!PermissionsManager.hasGPSPermissions(this)) {
            PermissionsManager.requestGPSPermissions(activity);
        }
    }

    public AudioCoach getAudioCoach() {
        if (mAudioCoach == null) {
            mAudioCoach = new AudioCoach(this);
        }
        return mAudioCoach;
    }

    public void saveLatLngToSettings(LatLng latLng) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putLong(KEY_LAST_LOCATION_LAT, Double.doubleToLongBits(latLng.latitude))
                .putLong(KEY_LAST_LOCATION_LNG, Double.doubleToLongBits(latLng.longitude))
                .apply();
    }

    /**
     * Null when no location was saved (0,0 counts as none).
     */
    public LatLng getLatLngFromSettings() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        double latitude = Double.longBitsToDouble(preferences.getLong(KEY_LAST_LOCATION_LAT, Double.doubleToLongBits(0)));
        double longitude = Double.longBitsToDouble(preferences.getLong(KEY_LAST_LOCATION_LNG, Double.doubleToLongBits(0)));
        if (latitude == 0 && longitude == 0) {
            return null;
        }
        return new LatLng(latitude, longitude);
    }
}
