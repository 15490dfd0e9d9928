/*
 * Drives one workout through the app under Robolectric, from MainActivity's drawer to the close
 * button, with FreshProcessApp as the application. The test grants location permissions, opens
 * MainActivity through the AppSteps helpers, and builds WorkoutActivity from the Intent the drawer
 * started. It sets the split and speed options through the options menu, feeds fixes through the
 * shadow LocationManager, and asserts on the labels, the GPS indicator, the spoken text and the
 * application's run data. Each helper idles the main looper after acting, so the assertions that
 * follow see the results.
 */
package nl.jalnedex.mmt.jobs.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.List;

import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.actionbar.GpsSignalActionProvider;
import nl.jalnedex.mmt.jobs.testing.FreshProcessApp;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.activities.WorkoutActivity;
import nl.jalnedex.mmt.testing.StandInServerRule;
import static nl.jalnedex.mmt.jobs.testing.AppSteps.*;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowTextToSpeech;

/** A workout started from the launcher's drawer, fed with GPS fixes, coached by voice and stopped. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshProcessApp.class)
public class WorkoutJobTest {
    /**
     * Latitude step per fix in degrees; one degree of latitude is about 111 km, so one step is
     * about 100 m and the five steps from fix 1 to fix 6 make the 0.50 distance asserted below.
     */
    private static final double STAP = 0.0009;

    @Rule
    public StandInServerRule server = new StandInServerRule();

    @After
    public void tearDown() {
        // The run data lives on the application object, so it is cleared here to keep a started or
        // stopped run from carrying over.
        MmtApplication.getApp().getRunData().reset();
    }

    /**
     * Places the fix stappen steps north of a fixed base point, with 5 m accuracy and 12 km/h (12
     * / 3.6 ≈ 3.33 m/s). It is stamped with the current wall and elapsed-realtime clocks, so each
     * fix counts as fresh after wacht has moved time on.
     */
    private static void fix(ShadowLocationManager gps, double stappen) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(52.09 + stappen * STAP);
        l.setLongitude(5.12);
        l.setAccuracy(5);
        l.setSpeed(12 / 3.6f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(l);
        idle();
    }

    private static void tap(View v) {
        // Dispatches only an ACTION_UP at (0,0) with down and event times of 0, then idles so any
        // handling posted by the view runs.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    private static void menu(WorkoutActivity workout, int itemId) {
        // Calls the activity's menu handler directly with a RoboMenuItem that carries nothing but
        // the id, so no menu has to be inflated or opened.
        workout.onOptionsItemSelected(new RoboMenuItem(itemId));
        idle();
    }

    @Test
    public void aRunFromTheDrawerFollowsTheFixesSpeaksTheSplitsAndStops() {
        MmtApplication app = MmtApplication.getApp();
        // Granted before any activity exists, so the workout screen finds location access already
        // allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

        MainActivity main = startWithEvent();
        Intent started = drawer(main, R.id.nav_workout);
        assertNotNull("the drawer starts the workout", started);
        assertEquals(WorkoutActivity.class.getName(), started.getComponent().getClassName());
        // The drawer only records the Intent, so the test builds and sets up the activity from it
        // itself.
        WorkoutActivity workout = Robolectric.buildActivity(WorkoutActivity.class, started).setup().get();
        idle();

        // the settings over the run: short distance splits, speed instead of pace
        menu(workout, R.id.workout_menu_splits);
        tap(workout.findViewById(R.id.workout_select_target_split_500_meters));
        // the device speaks English: the small distance tile is 500 yd
        assertEquals("500yd", app.getSettings().getAudioCoachInterval());
        workout.onBackPressed();
        idle();
        menu(workout, R.id.workout_menu_speed);
        tap(workout.findViewById(R.id.workout_setup_speed_speed));
        // Tapping the speed tile turns the pace display off; the km/h unit asserted later depends
        // on it.
        assertFalse(app.getSettings().showSnelheidInPace());
        workout.onBackPressed();
        idle();

        // the bar's GPS indicator (made with the bar's menu) shows its bars from the first fix; an
        // indicator whose view is not made yet takes the fix too
        GpsSignalActionProvider viewNotMade = new GpsSignalActionProvider(workout);
        fix(gps, 0);
        Toolbar bar = workout.findViewById(R.id.action_bar);
        ViewSwitcher gpsSignal = (ViewSwitcher) MenuItemCompat.getActionView(bar.getMenu().findItem(R.id.workout_menu_gps));
        // Child 1 of the switcher is the state with a fix; the indicator made afterwards shows
        // child 0.
        assertEquals(1, gpsSignal.getDisplayedChild());
        assertEquals(0, ((ViewSwitcher) viewNotMade.onCreateActionView()).getDisplayedChild());
        assertEquals(View.VISIBLE, workout.findViewById(R.id.workout_panel_idle).getVisibility());
        workout.findViewById(R.id.workout_button_start).performClick();
        idle();
        assertEquals(View.VISIBLE, workout.findViewById(R.id.workout_panel_running).getVisibility());
        // Six waits of wacht(30) give the 0:03:00 elapsed time. 100 m per 30 s is 12 km/h,
        // matching the speed label.
        for (int i = 1; i <= 6; i++) {
            wacht(30);
            fix(gps, i);
        }
        assertEquals("0:03:00", text(workout, R.id.lblTijd));
        assertEquals("counted from the first fix after the start", "0.50", text(workout, R.id.lblAfstand).replace(',', '.'));
        assertEquals("12.0", text(workout, R.id.lblSnelheid).replace(',', '.'));
        assertEquals("km/h", text(workout, R.id.lblSnelheidUnit));

        // the speech engine gets ready: the coach says the split of 500 m it kept
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull("the coach took up the speech engine at the first split", tts);
        // The shadow engine never initialises by itself; firing onInit with SUCCESS releases the
        // split the coach queued, so exactly one utterance is expected.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        List<String> spoken = shadowOf(tts).getSpokenTextList();
        System.out.println("spoken=" + spoken);
        assertEquals(1, spoken.size());
        // Accepts a comma or a dot as the decimal separator, since the formatting follows the
        // locale.
        assertTrue(spoken.get(0), spoken.get(0).contains("0.50") || spoken.get(0).contains("0,50"));

        workout.findViewById(R.id.workout_button_stop).performClick();
        idle();
        assertTrue(app.getRunData().isStopped());
        // A further 30 and a fix after the stop must leave the time unchanged.
        wacht(30);
        fix(gps, 7);
        assertEquals("a stopped run keeps its numbers", "0:03:00", text(workout, R.id.lblTijd));
        assertEquals(View.VISIBLE, workout.findViewById(R.id.workout_button_close).getVisibility());
        workout.findViewById(R.id.workout_button_close).performClick();
        idle();
        assertTrue(workout.isFinishing());
        // Closing finishes the activity and clears the run, so hasStarted reads false again.
        assertFalse(app.getRunData().hasStarted());
    }

    private static String text(WorkoutActivity a, int id) {
        // Reads a label's text; the casts assume the id names a TextView in the workout layout.
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
