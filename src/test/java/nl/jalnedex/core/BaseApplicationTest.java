package nl.jalnedex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.google.android.gms.maps.model.LatLng;
import java.util.Locale;
import nl.jalnedex.core.testing.CoreTestApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApplication.class)
public class BaseApplicationTest {

    private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();

    @Test
    public void sessionAndDeviceIdSurviveARestartAndLogoutForgetsOnlyTheUser() {
        String deviceGuid = app.getDeviceGuid();
        assertNotNull(deviceGuid);
        assertFalse(app.isLoggedIn());
        assertTrue(app.getUrlUserCredentials().startsWith("?userGuid=&uniqueDeviceId=" + deviceGuid));

        app.setUserGuid("guid-1");
        app.setUserName("anna@example.com");
        app.getSettings().setPasFotoUrl("http://photo");
        app.getSettings().speedUnitIsMetric(false);
        app.onCreate();

        assertTrue(app.isLoggedIn());
        assertEquals("guid-1", app.getUserGuid());
        assertEquals("anna@example.com", app.getUserName());
        assertEquals(deviceGuid, app.getDeviceGuid());

        app.logout();
        assertFalse(app.isLoggedIn());
        assertNull(app.getUserName());
        assertNull(app.getSettings().getPasFotoUrl());
        assertFalse(app.getSettings().speedUnitIsMetric());
        assertEquals(deviceGuid, app.getDeviceGuid());
    }

    @Test
    public void settingsAreKeptAcrossARestartWithUsableDefaults() {
        Settings fresh = app.getSettings();
        assertEquals(Locale.getDefault(), fresh.getLocale());
        assertEquals("1km", fresh.getAudioCoachInterval());
        assertTrue(fresh.speedUnitIsMetric() && fresh.tempUnitIsCelsius() && fresh.showSnelheidInPace());

        fresh.setLocale(new Locale("en", "GB"));
        fresh.tempUnitIsCelsius(false);
        fresh.snelheidInPace(false);
        fresh.setAudioCoachInterval("5mi");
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
}
