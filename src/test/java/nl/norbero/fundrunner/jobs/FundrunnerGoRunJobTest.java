/*
 * Drives a run from the launcher intent through the wizard into the live run screen, then checks
 * what that screen shows. goRun performs the whole start and is shared with the backup test, as
 * are waitFor, which polls the main looper, and fixAt, which feeds a GPS fix a given distance
 * north of one fixed point. The test moves the run about 1000 m in a minute and checks the yield,
 * time and distance labels, the second pager page, the GPS indicator in the action bar and the
 * leave dialog. ActivityViewModel is a shared singleton, so the after-method stops and hard-resets
 * it, and the next test starts with no run.
 */
package nl.norbero.fundrunner.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.jalnedex.mmt.testing.StandInServerRule;
import nl.norbero.fundrunner.FundrunnerApp;
import nl.norbero.fundrunner.GpsSignalActionProvider;
import nl.norbero.fundrunner.R;
import nl.norbero.fundrunner.activities.ActivityActivity;
import nl.norbero.fundrunner.activities.MainActivity;
import nl.norbero.fundrunner.plugin.activities.FundrunnerWizardActivity;
import nl.norbero.fundrunner.plugin.api.FundrunnerApiClient;
import nl.norbero.fundrunner.testing.FundRunnerTestRunner;
import nl.sybelix.common.api.models.fundrunner.CampagnesModel;
import nl.sybelix.common.util.MoneyFormatter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** From the launcher: Go, the wizard's three choices and the summary, then the live run. */
@RunWith(FundRunnerTestRunner.class)
public class FundrunnerGoRunJobTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    private final Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        // The run in the shared view model is stopped first and then reset, so a test that fails
        // midway leaves no live run for the next test.
        ActivityViewModel vm = ActivityViewModel.getInstance();
        vm.getStopCommand().Invoke(null);
        vm.performHardResetWithoutWarning();
    }

    /**
     * Polls up to 1500 times, sleeping 20 ms and idling the main looper each time so results
     * posted from background threads get delivered. That allows about 30 s of sleep before the
     * final assert fails with "timed out". The condition is checked again after the loop, so one
     * that turns true on the last idle still passes.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Waits until the list has an adapter holding more than row items, because the lists fill from
     * server answers; row 1 needs at least two items. The item at that row is returned so the
     * caller can check what was chosen.
     */
    private static Object pick(Activity wizard, int listId, int row) throws InterruptedException {
        ListView list = wizard.findViewById(listId);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > row);
        shadowOf(list).performItemClick(row);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getAdapter().getItem(row);
    }

    /**
     * Converts metres to degrees of latitude at 111195 m per degree, so 1000 m north gives 52.09 +
     * 0.00899 ≈ 52.09899 at a fixed longitude of 5.12. Both the wall-clock and elapsed-realtime
     * stamps are taken at the current moment, so later fixes carry later times. The looper is
     * idled so listeners get the fix before the caller continues.
     */
    static void fixAt(ShadowLocationManager gps, double metresNorth) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(52.09 + metresNorth / 111195.0);
        l.setLongitude(5.12);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the launcher: Go, the wizard's first activity, second charity and first sponsor, then the run. */
    static ActivityActivity goRun(FundrunnerApp app) throws Exception {
        // Clears the API client's static instance field through reflection, so no client from an
        // earlier test stays held there.
        java.lang.reflect.Field client = FundrunnerApiClient.class.getDeclaredField("instance");
        client.setAccessible(true);
        client.set(null, null);
        app.setUserGuid("5d1c9a7e-0b1f-4d2a-9c55-3f7e2a1b0c01");
        // Location permissions are granted and the GPS provider is enabled in the shadows before
        // any screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // The launcher activity is resolved from the package's declared activities instead of
        // being named in the test, and the first match is taken.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        launch.setClassName(app, app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btnGo).performClick();
        // Robolectric only records the started intent. It is used to build the wizard now and,
        // later, to hand the wizard's result back to the main activity.
        Intent toWizard = shadowOf(main).getNextStartedActivity();
        assertEquals(FundrunnerWizardActivity.class.getName(), toWizard.getComponent().getClassName());

        FundrunnerWizardActivity wizard = Robolectric.buildActivity(FundrunnerWizardActivity.class, toWizard).setup().get();
        // Choices: the first activity row, the second charity row and the first sponsor row. The
        // charity item is kept so its Id can be checked in the stored tags.
        pick(wizard, R.id.activiteit_listview, 0);
        nl.sybelix.common.api.models.fundrunner.GoedeDoelenModel.GoedDoelSummary charity =
                (nl.sybelix.common.api.models.fundrunner.GoedeDoelenModel.GoedDoelSummary) pick(wizard, R.id.goede_doelen_listview, 1);
        pick(wizard, R.id.sponsor_listview, 0);
        wizard.findViewById(R.id.button_start_activiteit).performClick();
        waitFor(wizard::isFinishing);
        // the push tags of the choices are kept (NotificationManager's tag file)
        try (java.io.ObjectInputStream tags = new java.io.ObjectInputStream(app.openFileInput("665459872523987564"))) {
            assertTrue(((java.util.Set<?>) tags.readObject()).contains("charity:" + charity.Id));
        }
        // The wizard's result code and intent are delivered by hand against the intent that
        // started it, which makes the main activity start the run screen and finish.
        shadowOf(main).receiveResult(toWizard, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        Intent toRun = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityActivity.class.getName(), toRun.getComponent().getClassName());
        assertTrue(main.isFinishing());

        ActivityActivity run = Robolectric.buildActivity(ActivityActivity.class, toRun).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return run;
    }

    @Test
    public void goPicksActivityCharityAndSponsorThenTheRunShowsItsYieldAndLeavingAsks() throws Exception {
        FundrunnerApp app = (FundrunnerApp) RuntimeEnvironment.getApplication();
        ActivityActivity run = goRun(app);
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        CampagnesModel.CampagneSummary sponsor = app.getRunData().getInschrijving().FundrunnerSummary.campagneSummary;
        // a GPS indicator whose view is not made yet takes the fixes too
        GpsSignalActionProvider viewNotMade = new GpsSignalActionProvider(run);
        fixAt(gps, 0);
        // Sixty seconds of looper time between the two fixes make the clock read just over one
        // minute, which the time check expects as text containing "01:0".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        fixAt(gps, 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The expected yield is the price per kilometre times the distance in kilometres, capped
        // by MaxPrijs. For example, a price of 0.50 over 1000 m gives 0.50 unless MaxPrijs is
        // lower. The distance is read from the run data, not assumed to be exactly 1000 m.
        double yield = Math.min(sponsor.KilometerPrijs * app.getRunData().getDistance() / 1000, sponsor.MaxPrijs);
        assertEquals(MoneyFormatter.getFormattedEuro(yield), ((TextView) run.findViewById(R.id.lbl_in_circle_yield)).getText().toString());
        assertEquals(MoneyFormatter.getFormattedEuro(yield), ((TextView) run.findViewById(R.id.fundrunner_map_overlay_yield)).getText().toString());
        String time = ((TextView) run.findViewById(R.id.fundrunner_activity_time)).getText().toString();
        assertTrue(time, time.contains("01:0"));
        assertTrue(((TextView) run.findViewById(R.id.fundrunner_activity_distance)).getText().toString().startsWith("1"));
        // The pager must have two pages; switching to the second and idling creates that page
        // before the action bar is checked.
        ViewPager tabs = run.findViewById(R.id.pager);
        assertEquals(2, tabs.getAdapter().getCount());
        tabs.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // the GPS status item in the action bar
        org.junit.Assert.assertNotNull(run.getWindow().getDecorView().findViewById(R.id.imgGpsBar1));
        // an indicator whose view is made only now leaves its search for the bars at the next fix
        ViewSwitcher made = (ViewSwitcher) viewNotMade.onCreateActionView();
        // The fix at 1010 m is the first one after the view was made, and the switcher must then
        // show its child 1.
        fixAt(gps, 1010);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, made.getDisplayedChild());

        // Back on a live run must open a dialog with the go-back message and leave the screen
        // running; only the positive button finishes it.
        run.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v7.app.AlertDialog leave = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(leave.isShowing());
        assertEquals(app.getString(R.string.dialog_fundrunner_activiteit_go_back),
                ((TextView) leave.findViewById(android.R.id.message)).getText().toString());
        assertTrue(!run.isFinishing());
        leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(run.isFinishing());
    }
}
