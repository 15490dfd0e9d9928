/*
 * Exercises BaseApplication under CoreTestApplication: the user session and device id, Settings
 * persistence, the saved last location and the GPS manager fed by Robolectric's LocationManager
 * shadow. A restart is simulated by calling onCreate again on the same application, and values
 * asserted after it must have been kept across that call. The last-location test fixes the
 * preference keys and the raw-long-bits encoding that another reader relies on. The GPS test
 * grants the location permission and enables the provider before tracking starts, then pushes one
 * simulated fix through the main looper.
 */
package nl.jalnedex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import nl.jalnedex.core.interfaces.LocationUpdateListener;
import nl.jalnedex.core.testing.CoreTestApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApplication.class)
public class BaseApplicationTest {

    /**
     * Robolectric builds a new application for each test, so every test starts with no user and
     * default settings.
     */
    private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();

    @Test
    public void sessionAndDeviceIdSurviveARestartAndLogoutForgetsOnlyTheUser() {
        String deviceGuid = app.getDeviceGuid();
        assertNotNull(deviceGuid);
        assertFalse(app.isLoggedIn());
        // Without a user, the userGuid parameter is empty but the device id is still sent.
        assertTrue(app.getUrlUserCredentials().startsWith("?userGuid=&uniqueDeviceId=" + deviceGuid));

        app.setUserGuid("guid-1");
        app.setUserName("anna@example.com");
        app.getSettings().setPasFotoUrl("http://photo");
        app.getSettings().speedUnitIsMetric(false);
        // Calling onCreate again simulates a restart; everything set above must survive it.
        app.onCreate();

        assertTrue(app.isLoggedIn());
        assertEquals("guid-1", app.getUserGuid());
        assertEquals("anna@example.com", app.getUserName());
        // The device guid is created once and kept across the restart.
        assertEquals(deviceGuid, app.getDeviceGuid());

        app.logout();
        assertFalse(app.isLoggedIn());
        // logout clears the user name and photo url, but the speed-unit setting and the device
        // guid stay.
        assertNull(app.getUserName());
        assertNull(app.getSettings().getPasFotoUrl());
        assertFalse(app.getSettings().speedUnitIsMetric());
        assertEquals(deviceGuid, app.getDeviceGuid());
    }

    @Test
    public void settingsAreKeptAcrossARestartWithUsableDefaults() {
        Settings fresh = app.getSettings();
        // An unset locale falls back to Locale.getDefault().
        assertEquals(Locale.getDefault(), fresh.getLocale());
        assertEquals("1km", fresh.getAudioCoachInterval());
        assertTrue(fresh.speedUnitIsMetric() && fresh.tempUnitIsCelsius() && fresh.showSnelheidInPace());

        fresh.setLocale(new Locale("en", "GB"));
        fresh.tempUnitIsCelsius(false);
        fresh.snelheidInPace(false);
        fresh.setAudioCoachInterval("5mi");
        // Restart, so the next getSettings() must return the stored values.
        app.onCreate();

        Settings restarted = app.getSettings();
        assertEquals(new Locale("en", "GB"), restarted.getLocale());
        assertFalse(restarted.tempUnitIsCelsius());
        assertFalse(restarted.showSnelheidInPace());
        assertEquals("5mi", restarted.getAudioCoachInterval());
    }

    @Test
    public void lastLocationIsSavedWhereTheFundrunnerWizardReadsIt() {
        assertNull(app.getLatLngFromSettings());

        app.saveLatLngToSettings(new LatLng(52.09, 5.12));

        // Read as the plugin's BaseFragment.loadLastKnownLocation does.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(52.09, Double.longBitsToDouble(prefs.getLong("app_last_location_lat", 0)), 0);
        assertEquals(5.12, Double.longBitsToDouble(prefs.getLong("app_last_location_lng", 0)), 0);
        assertEquals(5.12, app.getLatLngFromSettings().longitude, 0);
    }

    @Test
    public void gpsFixesReachTheListenerGiveTheStrengthAndAreSavedAsLastLocation() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No manager exists until startGpsTracking is called.
        assertNull(app.getLocationManager());
        // The permission and the enabled provider are both needed for tryStartListening to return
        // true.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager system = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(system).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        app.startGpsTracking(activity);
        GpsLocationManager gps = app.getLocationManager();
        final List<String> heard = new ArrayList<>();
        assertTrue(gps.tryStartListening(new LocationUpdateListener() {
            @Override public void onSignalReceived(Location location) { heard.add("signal"); }
            @Override public void onLocationChanged(Location location) { heard.add("fix"); }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
            @Override public void onProviderEnabled(String provider) { }
            @Override public void onProviderDisabled(String provider) { }
        }));
        assertTrue(gps.isGpsEnabled());
        // Strength is 0 before any fix has arrived.
        assertEquals(0, gps.getGpsStrength());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.44);
        fix.setLongitude(5.47);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        shadowOf(system).simulateLocation(fix);
        // The simulated fix reaches the listener only after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // For the same fix, onSignalReceived comes before onLocationChanged.
        assertEquals(Arrays.asList("signal", "fix"), heard);
        // A fix with 8 m accuracy gives strength 4.
        assertEquals(4, gps.getGpsStrength());
        // Each fix is also saved as the last location.
        assertEquals(51.44, app.getLatLngFromSettings().latitude, 0);

        gps.stopListening();
        // stopListening resets the strength to 0.
        assertEquals(0, gps.getGpsStrength());
    }
}
