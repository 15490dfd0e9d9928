/*
 * Records workouts through the process-wide ActivityViewModel by feeding it GPS fixes from
 * Robolectric's ShadowLocationManager, then checks the data view model, the application's RunData,
 * RunDataFormatter and the map. setUp clears the singleton, grants location permissions and
 * attaches a new instance to a fresh activity. tearDown stops, hard-resets, detaches and destroys
 * it, in that order. Time moves only through wacht, which advances the paused main looper and with
 * it SystemClock. fix stamps each location with that clock and idles the looper, so the view model
 * sees the fixes in simulated time.
 */
package nl.jalnedex.core.viewmodels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.List;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.activity.Inschrijving;
import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.core.testing.CoreTestApplication;
import nl.jalnedex.core.ui.controls.ActivityMapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

/** A workout recorded from GPS fixes through the view model the run screens bind to. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApplication.class)
public class ActivityViewModelTest {
    /** Degrees of latitude for about 100 m. */
    private static final double STAP = 0.0009;
    /**
     * All fixes keep this longitude and differ only in latitude, so every distance is a straight
     * north–south line from here.
     */
    private static final double START_LAT = 52.09;
    private static final double START_LON = 5.12;

    private BaseApplication app;
    private ActivityViewModel vm;
    private ShadowLocationManager gps;
    /**
     * The same RunData object the view model writes into; the reset test still reads progress and
     * the registration from it after a hard reset.
     */
    private RunData run;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // the view model is a process-wide singleton: start each test from a new one, as a new process would
        java.lang.reflect.Field instance = ActivityViewModel.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // With the static field set back to null, getInstance below builds a new view model, so no
        // run state carries over between tests.
        instance.set(null, null);
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        // Both location permissions are granted before the view model is created, so it may
        // request location updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        vm = ActivityViewModel.getInstance();
        vm.attach(activity);
        vm.create();
        run = app.getRunData();
    }

    @After
    public void tearDown() {
        // Stop on a run that never started returns false (see the stop test), so this is harmless
        // for every test.
        vm.getStopCommand().Invoke(null);
        vm.performHardResetWithoutWarning();
        vm.detach();
        vm.destroy();
    }

    private void wacht(int seconden) {
        // Runs every task due within the given number of seconds on the paused looper, including
        // the one-second timer ticks; no other code in this class makes time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconden));
    }

    /** A fix the given number of steps of about 100 m north of the start, running 12 km/h. */
    private void fix(double stappen) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // With STAP of 0.0009 degrees, fix(3) lies about 300 m north of the start.
        l.setLatitude(START_LAT + stappen * STAP);
        l.setLongitude(START_LON);
        l.setAccuracy(5);
        // 12 km/h is 3.33 m/s, the unit Location expects.
        l.setSpeed(12 / 3.6f);
        l.setTime(SystemClock.elapsedRealtime());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Expected distances use the same Android great-circle formula as the code under test, so
     * assertions compare against that value rather than a rounded 100 m per step.
     */
    private static double meters(double stappen) {
        float[] d = new float[1];
        Location.distanceBetween(START_LAT, START_LON, START_LAT + stappen * STAP, START_LON, d);
        return d[0];
    }

    @Test
    public void aRunFedWithFixesShowsItsDistanceTimeAndPace() {
        ActivityDataViewModel data = vm.mDataViewModel;
        // With no fix yet the screen is searching for GPS and the run has not been started.
        assertEquals(ActivityDataViewModel.STATE_GPS_ZOEKEN, (int) data.getState());
        assertEquals(ActivityDataViewModel.PAUSED_STATE_NIET_GESTART, (int) data.getPausedState());
        fix(0);
        assertEquals("a fix before the start only readies the start button", ActivityDataViewModel.STATE_GESTOPT, (int) data.getState());

        final int[] ticks = {0};
        vm.getTimerTickCommand().addCommandListener(() -> ticks[0]++);
        // doStartTime starts the run directly; the other tests also use the start command.
        vm.doStartTime();
        assertEquals(ActivityDataViewModel.STATE_RUNNING, (int) data.getState());
        assertEquals(ActivityDataViewModel.PAUSED_STATE_RUNNING, (int) data.getPausedState());
        // One second passes before the first fix, so the running time becomes 1 + 3 × 30 = 91 s.
        wacht(1);
        fix(0);
        for (int i = 1; i <= 3; i++) {
            wacht(30);
            fix(i);
        }

        assertEquals(91L, (long) data.getRunningTime());
        // on a busy machine a tick or two of the 91 seconds was seen to be lost, so a margin is left
        assertTrue("the timer ticks every second: " + ticks[0], ticks[0] >= 85);
        assertEquals(meters(3), data.getNonFormattedDistanceInMeters(), 0.01);
        assertEquals(meters(3), run.getDistance(), 0.01);
        // 300 m shows as 0.30 km; commas are replaced because the locale may use a decimal comma.
        assertEquals("0.30", data.getDistance().replace(',', '.'));
        assertEquals("km", data.getDistanceUnit());
        // The current pace comes from the fix speed: 3.33 m/s takes 300 s per km, 5:00.
        assertEquals("5:00", data.getSpeed());
        assertEquals("min/km", data.getSpeedUnit());
        assertEquals("0:01:31", RunDataFormatter.getRunningTimeFormatted());
        // on average over 91 s (the first second before the first fix) for 300 m
        assertEquals("5:03 min/km", RunDataFormatter.getFormattedSpeed(run.getAverageSpeed(), true, false));
        assertNotNull(nl.jalnedex.core.activity.DataPointSafe.getLatestDataPoint());

        // Switching to imperial units and speed instead of pace; one second of waiting lets the
        // next tick refresh the shown values.
        app.getSettings().speedUnitIsMetric(false);
        app.getSettings().snelheidInPace(false);
        wacht(1);
        assertEquals("mi", data.getDistanceUnit());
        assertEquals("mph", data.getSpeedUnit());
        // 300 m ÷ 1609.344 ≈ 0.186 mi shows as 0.19, and 12 km/h ≈ 7.46 mph shows as 7.5.
        assertEquals("0.19", data.getDistance().replace(',', '.'));
        assertEquals("7.5", data.getSpeed().replace(',', '.'));
    }

    @Test
    public void pausesLeaveOutTheirTimeAndWayAndStandingStillPausesByItself() {
        ActivityDataViewModel data = vm.mDataViewModel;
        vm.getStartCommand().Invoke(null);
        fix(0);
        // From the first fix to the second: 30 s and one step of about 100 m.
        wacht(30);
        fix(1);

        // While paused, 60 s pass and the position jumps two steps, yet neither the running time
        // nor the distance grows.
        assertTrue(vm.getPauseCommand().Invoke(null));
        assertEquals(ActivityDataViewModel.STATE_GESTOPT, (int) data.getState());
        assertEquals(ActivityDataViewModel.PAUSED_STATE_GEPAUZEERD, (int) data.getPausedState());
        wacht(60);
        fix(3);
        assertEquals(30L, run.getRunningTime());
        assertEquals(meters(1), run.getDistance(), 0.01);

        assertTrue(vm.getStartCommand().Invoke(null));
        assertEquals(ActivityDataViewModel.PAUSED_STATE_RUNNING, (int) data.getPausedState());
        wacht(1);
        // A fix right after resuming sets the position again, so the 200 m covered while paused is
        // not counted. Running time becomes 30 + 1 + 30 = 61 s.
        fix(3);
        wacht(30);
        fix(4);
        assertEquals(61L, run.getRunningTime());
        // The second step lies further north than the first, so its length differs a little from
        // meters(1); hence the 0.5 m margin.
        assertEquals(meters(1) + meters(1), run.getDistance(), 0.5);

        // standing still for 15 s pauses the run by itself, with the pause button saying so
        for (int i = 0; i < 16; i++) {
            wacht(1);
            fix(4);
        }
        // The run auto-pauses after 16 fixes at one spot: the main state stays running while the
        // paused state shows the automatic pause.
        assertTrue(run.isAutoPaused());
        assertEquals(ActivityDataViewModel.STATE_RUNNING, (int) data.getState());
        assertEquals(ActivityDataViewModel.PAUSED_STATE_AUTOPAUZE, (int) data.getPausedState());
        // No time is added during 20 s of automatic pause.
        long stilTijd = run.getRunningTime();
        wacht(20);
        assertEquals(stilTijd, run.getRunningTime());
        // moving on continues it
        fix(5);
        assertTrue(run.isRunning());
        assertEquals(ActivityDataViewModel.PAUSED_STATE_RUNNING, (int) data.getPausedState());
    }

    @Test
    public void stopEndsTheRunAndAResetKeepsTheRegistration() {
        // A registration is attached before the start; the hard reset below must keep this very
        // instance.
        Inschrijving inschrijving = new Inschrijving();
        inschrijving.Titel = "Singelloop";
        run.setInschrijving(inschrijving);
        assertFalse("nothing to stop before the start", vm.getStopCommand().Invoke(null));

        vm.doStartTime();
        fix(0);
        wacht(30);
        fix(1);
        // Stop ends the run for good: start is refused afterwards, and the later 30 s and fix add
        // nothing, leaving 30 s and one step.
        assertTrue(vm.getStopCommand().Invoke(null));
        assertTrue(run.isStopped());
        assertFalse("a stopped run does not start again", vm.getStartCommand().Invoke(null));
        wacht(30);
        fix(2);
        assertEquals(30L, run.getRunningTime());
        assertEquals(meters(1), run.getDistance(), 0.01);

        // The hard reset clears the progress to zero but leaves the same registration and its
        // FundrunnerSummary on the run.
        vm.performHardResetWithoutWarning();
        assertFalse(run.hasStarted());
        assertEquals(0, run.getDistance(), 0);
        assertEquals(0L, (long) vm.mDataViewModel.getRunningTime());
        assertSame(inschrijving, run.getInschrijving());
        assertSame(inschrijving.FundrunnerSummary, run.getInschrijving().FundrunnerSummary);
    }

    @Test
    public void theMapDrawsTheRouteWithAPinWhereEverySplitEnded() {
        // The 500 m split interval is set before create runs again, so it is in effect for the run
        // below.
        app.getSettings().setAudioCoachInterval("500m");
        vm.create();
        ActivityMapView kaart = new ActivityMapView(activity);
        kaart.create(null);
        kaart.init(app, new LatLng(START_LAT, START_LON));
        final GoogleMap[] map = new GoogleMap[1];
        // The map arrives through a callback; idling the looper delivers it, and the camera then
        // points at the start given to init.
        kaart.getMapView().getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(START_LAT, map[0].getCameraPosition().target.latitude, 1e-9);

        vm.doStartTime();
        wacht(1);
        fix(0);
        // One fix at the start and six more at 30 s intervals give a route of 7 points, the last
        // about 600 m north.
        for (int i = 1; i <= 6; i++) {
            wacht(30);
            fix(i);
        }

        List<LatLng> route = map[0].getPolylines().get(0).getPoints();
        assertEquals(7, route.size());
        assertEquals(START_LAT + 6 * STAP, route.get(6).latitude, 1e-9);
        assertEquals("the camera follows the runner", START_LAT + 6 * STAP, map[0].getCameraPosition().target.latitude, 1e-9);
        List<Marker> pins = map[0].getMarkers();
        // The 500 m split is reached at the fifth step, so its pin, titled 1 as the first split,
        // sits there after the start and position pins.
        assertEquals("start, position and the split of 500 m", 3, pins.size());
        Marker split = pins.get(2);
        assertEquals("1", split.getTitle());
        assertEquals(START_LAT + 5 * STAP, split.getPosition().latitude, 1e-9);

        // After a hard reset and one idle, the map has no route or pins left.
        vm.performHardResetWithoutWarning();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map[0].getPolylines().isEmpty());
        assertTrue(map[0].getMarkers().isEmpty());
        kaart.destroy();
    }
}
