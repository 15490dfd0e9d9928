/*
 * Drives ActivityActivity through a sponsored run against the server of StandInServerRule. setUp
 * clears the API client singleton, logs the seeded account in and grants location. It then puts a
 * registration with the campaign's price per km and maximum into the run data, and only after that
 * builds the screen. Each test feeds GPS fixes through the shadow LocationManager and moves the
 * main looper clock forward. It then reads the yield labels, the save screen and its dialogs, the
 * backup manager and the server's recent results. tearDown stops and hard-resets the shared
 * ActivityViewModel, so no run carries into the next test.
 */
package nl.norbero.fundrunner.fragments.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import de.passsy.holocircularprogressbar.HoloCircularProgressBar;

import java.io.InputStreamReader;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import nl.jalnedex.bindroid.commands.Command;
import nl.jalnedex.core.activity.Inschrijving;
import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.jalnedex.mmt.jobs.live.testing.LiveRule;
import nl.jalnedex.mmt.testing.StandInServerRule;
import nl.norbero.fundrunner.FundrunnerApp;
import nl.norbero.fundrunner.R;
import nl.norbero.fundrunner.activities.ActivityActivity;
import nl.norbero.fundrunner.activities.MainActivity;
import nl.norbero.fundrunner.plugin.api.FundrunnerApiClient;
import nl.norbero.fundrunner.testing.FundRunnerTestRunner;
import nl.sybelix.common.api.models.fundrunner.ActiviteitSummary;
import nl.sybelix.common.api.models.fundrunner.CampagnesModel;
import nl.sybelix.common.api.models.fundrunner.FundrunnerSummary;
import nl.sybelix.common.api.models.fundrunner.GoedeDoelenModel;
import nl.sybelix.common.util.MoneyFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** A sponsored run: the yield on the live screen, then saving it without posting. */
@RunWith(FundRunnerTestRunner.class)
public class FundrunnerRunTest {
    /** The seeded account of the stand-in server (data/accounts.json). */
    private static final String USER = "5d1c9a7e-0b1f-4d2a-9c55-3f7e2a1b0c01";
    /**
     * Fixes all lie on this longitude, north of this point, so distance is measured along a
     * meridian only.
     */
    private static final double START_LAT = 52.09;
    private static final double START_LON = 5.12;
    /** Campaign 11 of the seed: 0.25 per km, at most 10. */
    private static final double KM_PRIJS = 0.25;
    /**
     * At 0.25 per km this maximum of 10 is reached at 40 km, which the yield test goes past.
     */
    private static final double MAX = 10;

    /**
     * Tests that stop the server through server.get().stop() start it again with
     * StandInServerRule.start(), so later tests in the JVM still find it.
     */
    @Rule
    public StandInServerRule server = new StandInServerRule();

    private FundrunnerApp app;
    private ShadowLocationManager gps;
    private ActivityController<ActivityActivity> controller;
    private ActivityActivity run;

    @Before
    public void setUp() throws Exception {
        // the client is made once per process with the app of that moment; each test has a new app
        java.lang.reflect.Field client = FundrunnerApiClient.class.getDeclaredField("instance");
        client.setAccessible(true);
        // The field is static, so null serves as both the target and the new value; renaming the
        // field in FundrunnerApiClient makes getDeclaredField throw NoSuchFieldException.
        client.set(null, null);
        app = (FundrunnerApp) RuntimeEnvironment.getApplication();
        app.setUserGuid(USER);
        // Both location permissions are granted so the screen's location permission checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // simulateLocation fixes come from the GPS provider, which is enabled here so it is
        // reported as available.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // what the wizard leaves behind (see FundrunnerWizardTest)
        FundrunnerSummary summary = new FundrunnerSummary();
        summary.activiteitSummary = new ActiviteitSummary();
        summary.activiteitSummary.Id = 1;
        summary.activiteitSummary.Naam = "Hardlopen";
        summary.goedDoelSummary = new GoedeDoelenModel.GoedDoelSummary();
        summary.goedDoelSummary.Id = 3;
        summary.goedDoelSummary.Naam = "Dierenopvang Utrecht";
        summary.goedDoelSummary.NaamOpTwitter = "@opvangutrecht";
        summary.campagneSummary = new CampagnesModel.CampagneSummary();
        summary.campagneSummary.Id = 11;
        summary.campagneSummary.Naam = "Bakkerij De Molen";
        summary.campagneSummary.KilometerPrijs = KM_PRIJS;
        summary.campagneSummary.MaxPrijs = MAX;
        summary.campagneSummary.TagOnHashTag = "#demolen";
        Inschrijving inschrijving = new Inschrijving();
        inschrijving.FundrunnerSummary = summary;
        // Set before the activity is built, so the screen starts with the campaign figures that
        // the yield test checks.
        app.getRunData().setInschrijving(inschrijving);

        // as MainActivity starts it after the wizard
        Intent intent = new Intent(app, ActivityActivity.class).putExtra(ActivityActivity.START_TIME, true);
        // setup() takes the activity through create, start and resume; the controller is kept for
        // recreate and for tearDown.
        controller = Robolectric.buildActivity(ActivityActivity.class, intent).setup();
        run = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        ActivityViewModel vm = ActivityViewModel.getInstance();
        // The view model is a process-wide singleton, so the run is stopped and reset here, or the
        // next test's screen would find it still going.
        vm.getStopCommand().Invoke(null);
        vm.performHardResetWithoutWarning();
        // An activity its test already destroyed is not taken through pause, stop and destroy a
        // second time.
        if (!run.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private static void waitSeconds(int seconds) {
        // Moves the looper's clock instead of sleeping, so timers scheduled on the main thread
        // fire at no real cost in time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Sleeps for real, up to 1500 rounds of 20 ms or about 30 seconds. Each round idles the
        // looper so work posted back from other threads runs; running out of rounds fails with
        // "timed out".
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A GPS fix the given number of metres north of the start. */
    private void fixAt(double metresNorth) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // One degree of latitude is about 111195 m on a mean-radius Earth, so 2000 m north adds
        // about 0.01799 degrees.
        l.setLatitude(START_LAT + metresNorth / 111195.0);
        l.setLongitude(START_LON);
        l.setAccuracy(5);
        // Both timestamps come from the current clocks, so each later fix is newer than the one
        // before.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(l);
        // Idling delivers the location callback posted to the main looper before the caller reads
        // the distance.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) run.findViewById(id)).getText().toString();
    }

    private Dialog latestDialog() {
        // Fails unless the newest dialog is still showing, so a dialog already dismissed never
        // passes as the current one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Runs of the seeded user among the server's recent results; the newest last one found. */
    public static JsonElement[] runsOfUser() throws Exception {
        // Asks the running server over real HTTP for its recent results and keeps only entries
        // whose Naam is the seeded account's display name. The array keeps the server's order.
        URL url = new URL(StandInServerRule.start().baseUrl() + "/fundrunner/GetRecentResults");
        JsonElement all;
        try (InputStreamReader in = new InputStreamReader(url.openStream(), "UTF-8")) {
            all = new JsonParser().parse(in);
        }
        java.util.List<JsonElement> mine = new java.util.ArrayList<>();
        for (JsonElement r : all.getAsJsonObject().getAsJsonArray("Results")) {
            if ("Sanne de Wit".equals(r.getAsJsonObject().get("Naam").getAsString())) {
                mine.add(r);
            }
        }
        return mine.toArray(new JsonElement[0]);
    }

    @Test
    public void yieldIsPricePerKmTimesDistanceUpToTheCampaignMaximum() {
        assertEquals(MoneyFormatter.getFormattedEuro(MAX), text(R.id.campagne_max_bedrag));
        assertEquals(MoneyFormatter.getFormattedEuro(KM_PRIJS), text(R.id.campagne_km_prijs));
        HoloCircularProgressBar ring = run.findViewById(R.id.circular_progress_bar);

        fixAt(0);
        // The 30 seconds between the two fixes pass on the looper clock only.
        waitSeconds(30);
        fixAt(2000);
        waitSeconds(1);
        double metres = app.getRunData().getDistance();
        assertEquals(2000, metres, 20);
        // Computed from the measured distance rather than 2000, so the 20 m tolerance cannot
        // change the formatted text. At 2000 m this gives 0.25 * 2 = 0.50 euro and a ring at 0.50
        // / 10 = 0.05.
        double yield = KM_PRIJS * metres / 1000;
        assertEquals(MoneyFormatter.getFormattedEuro(yield), text(R.id.lbl_in_circle_yield));
        assertEquals(MoneyFormatter.getFormattedEuro(yield), text(R.id.fundrunner_map_overlay_yield));
        assertEquals(yield / MAX, ring.getProgress(), 1e-4);
        // The marker must sit exactly on the progress.
        assertEquals(ring.getProgress(), ring.getMarkerProgress(), 0);

        // 60 km on: 15 euro earned, but the campaign pays 10 at most
        waitSeconds(30);
        fixAt(62000);
        waitSeconds(1);
        assertEquals(MoneyFormatter.getFormattedEuro(MAX), text(R.id.lbl_in_circle_yield));
        assertEquals(MoneyFormatter.getFormattedEuro(MAX), text(R.id.fundrunner_map_overlay_yield));
        // The full 62 km would earn 15.50 euro, or 1.55 of the maximum, but both labels stop at 10
        // and the ring at exactly 1.
        assertEquals(1f, ring.getProgress(), 1e-6);
    }

    @Test
    public void stoppedRunIsSavedWithoutPostingOnlyAfterConfirmation() throws Exception {
        fixAt(0);
        waitSeconds(30);
        fixAt(1000);
        waitSeconds(1);
        // Read back so later amounts are checked against the measured distance, not the 1000 m
        // asked for.
        double metres = app.getRunData().getDistance();

        // running: pause, then the paused panel offers stop
        assertTrue(run.findViewById(R.id.btnPauze).isShown());
        run.findViewById(R.id.btnPauze).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(run.findViewById(R.id.btnStop).isShown());
        run.findViewById(R.id.btnStop).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // logged in: the save screen with the status text to share
        assertNotNull(run.getSupportFragmentManager().findFragmentByTag(ActivitySaveFragment.class.getName()));
        // The stopped run is kept as a backup until it is stored on the server.
        assertTrue(app.getBackupManager().hasBackup());
        String status = text(R.id.fundrunner_post_social_network_text);
        // With about 1000 m run, the donation in the text is 0.25 * 1000 / 1000 = 0.25 euro.
        assertTrue(status, status.contains(" gelopen = " + MoneyFormatter.getFormattedEuro(KM_PRIJS * metres / 1000)
                + " donatie @opvangutrecht. Dank #demolen! http://shortlink.example/go/c/11"));
        // the seeded user has no Facebook connection
        waitFor(() -> run.findViewById(R.id.facebook_button_login).getVisibility() == View.VISIBLE);
        // Counted once the save screen is up, so only saves from here on change the count.
        int savedBefore = runsOfUser().length;

        // posting with no network switched on: a warning, nothing saved
        run.findViewById(R.id.btnOpslaan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog warning = (android.app.AlertDialog) latestDialog();
        assertEquals("Waarschuwing", shadowOf(warning).getTitle().toString());
        warning.dismiss();

        // Facebook switched on without a verified connection: refused
        ((Switch) run.findViewById(R.id.activity_save_toggle_share_facebook)).setChecked(true);
        run.findViewById(R.id.btnOpslaan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog refused = (android.app.AlertDialog) latestDialog();
        assertEquals("Je bent niet ingelogd met Facebook", shadowOf(refused).getMessage().toString());
        refused.dismiss();
        // A short real pause gives a save request, had one been sent, time to reach the server
        // before the count is taken.
        Thread.sleep(200);
        assertEquals(savedBefore, runsOfUser().length);

        // stop without posting, confirmed: stored on the server, backup gone, back home
        run.findViewById(R.id.btnStoppenZonderPosten).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(run::isFinishing);
        // Robolectric only records that the home was started, so its intent is checked instead.
        assertEquals(MainActivity.class.getName(), shadowOf(run).getNextStartedActivity().getComponent().getClassName());
        assertFalse(app.getBackupManager().hasBackup());
        JsonElement[] saved = runsOfUser();
        assertEquals(savedBefore + 1, saved.length);
        boolean found = false;
        for (JsonElement r : saved) {
            // Each saved entry is matched on distance within 0.01 m and on the amount rounded to
            // cents. For example, 1003 m gives 0.25 * 1003 / 10 = 25.075, rounded to 25 and
            // divided by 100, so 0.25 euro. The order of the results is not relied on.
            found |= Math.abs(r.getAsJsonObject().get("AfstandInMeters").getAsDouble() - metres) < 0.01
                    && Math.abs(r.getAsJsonObject().get("Bedrag").getAsDouble() - Math.round(KM_PRIJS * metres / 10) / 100.0) < 0.001;
        }
        assertTrue(found);
    }

    /** Runs the given metres, then pause and stop: the save screen. */
    private double runAndStop(double metres) {
        fixAt(0);
        waitSeconds(30);
        fixAt(metres);
        waitSeconds(1);
        run.findViewById(R.id.btnPauze).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        run.findViewById(R.id.btnStop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the measured distance, which can differ slightly from the metres asked for.
        return app.getRunData().getDistance();
    }

    private static int listeners(Command command) {
        // Reads Command's private mListeners list through LiveRule's reflection helper, so
        // renaming that field breaks the count.
        return LiveRule.<java.util.List<?>>field(Command.class, "mListeners", command).size();
    }

    @Test
    public void backFromTheSaveScreenShowsTheRunWithoutDoublingItsListeners() {
        ActivityViewModel vm = ActivityViewModel.getInstance();
        // Counted after setUp built the screen, so the baseline already holds the run screen's own
        // listeners; going back must not add a second set.
        int ticks = listeners(vm.getTimerTickCommand());
        int stops = listeners(vm.getStopCommand());
        runAndStop(1000);
        run.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(run.findViewById(R.id.pager).isShown());
        assertEquals(ticks, listeners(vm.getTimerTickCommand()));
        assertEquals(stops, listeners(vm.getStopCommand()));
    }

    @Test
    public void runScreenRestoredWithoutTheWizardsChoicesStillShows() {
        // the process was gone: the screen comes back with its pages, the run data without a campaign
        app.getRunData().setInschrijving(new Inschrijving());
        controller.recreate();
        run = controller.get();
        // Two seconds of looper time let the restored screen finish its posted work before the
        // pager is checked.
        waitSeconds(2);
        assertTrue(run.findViewById(R.id.pager).isShown());
    }

    /** Connects Twitter through the server's page in the save screen's dialog; the switch is then offered and turned on. */
    private void connectTwitterAndChooseIt() throws Exception {
        // Waits up to about 30 seconds for the login button to become visible before clicking it.
        waitFor(() -> run.findViewById(R.id.twitter_button_login).getVisibility() == View.VISIBLE);
        run.findViewById(R.id.twitter_button_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) run.getSupportFragmentManager()
                .findFragmentByTag(nl.norbero.fundrunner.fragments.onboarding.TwitterLoginDialog.class.getName());
        android.webkit.WebView web = (android.webkit.WebView) dialog.getView().findViewById(R.id.fundrunner_login_webview);
        // The shadowed WebView loads nothing, so the login page is fetched here over HTTP from the
        // server.
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        assertEquals(200, page.getResponseCode());
        // After getResponseCode, getURL is the address HttpURLConnection ended on after following
        // any redirects.
        String landed = page.getURL().toString();
        page.disconnect();
        // Handing that address to the dialog's WebViewClient acts as the WebView landing there;
        // the dialog must then close and offer the Twitter switch.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, landed);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isVisible());
        Switch twitter = run.findViewById(R.id.activity_save_toggle_share_twitter);
        assertEquals(View.VISIBLE, twitter.getVisibility());
        twitter.setChecked(true);
    }

    @Test
    public void runIsSavedWithTheChosenTwitterPost() throws Exception {
        // 3000 m at 0.25 per km makes a 0.75 euro run.
        double metres = runAndStop(3000);
        int savedBefore = runsOfUser().length;
        connectTwitterAndChooseIt();

        run.findViewById(R.id.btnOpslaan).performClick();
        // The progress dialog shown while saving is replaced by a result dialog, so waiting for a
        // showing dialog of another type waits out the save.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        android.app.AlertDialog shared = (android.app.AlertDialog) latestDialog();
        assertEquals(app.getString(R.string.dialog_fundrunner_succesvol_gedeeld_titel), shadowOf(shared).getTitle().toString());
        assertFalse(app.getBackupManager().hasBackup());
        JsonElement[] saved = runsOfUser();
        assertEquals(savedBefore + 1, saved.length);
        // The new run is expected first among the results.
        assertEquals(metres, saved[0].getAsJsonObject().get("AfstandInMeters").getAsDouble(), 0.01);
        shared.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(run::isFinishing);
    }

    @Test
    public void afterAFailedSaveWithoutPostingASwitchedOnNetworkNeedsNoLogin() throws Exception {
        runAndStop(1000);
        // With the server stopped, the confirmed save fails and shows its error dialog.
        server.get().stop();
        run.findViewById(R.id.btnStoppenZonderPosten).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        StandInServerRule.start(); // back for the tests that follow in this JVM
        android.app.AlertDialog failed = (android.app.AlertDialog) latestDialog();
        assertEquals(app.getString(R.string.fundrunner_activity_save_error_saving_message), shadowOf(failed).getTitle().toString());
        // Cancelling leaves the save screen open with the same run.
        failed.cancel();

        // the seeded user has no Facebook connection, but nothing is to be posted
        ((Switch) run.findViewById(R.id.activity_save_toggle_share_facebook)).setChecked(true);
        // Now that the server is back, the same button stores the run and the screen finishes.
        run.findViewById(R.id.btnOpslaan).performClick();
        waitFor(run::isFinishing);
    }

    @Test
    public void saveThatCannotReachTheServerKeepsTheRunWithItsPostsAsBackup() throws Exception {
        double metres = runAndStop(1500);
        connectTwitterAndChooseIt();

        server.get().stop();
        // The save, with the Twitter post chosen, fails on the stopped server.
        run.findViewById(R.id.btnOpslaan).performClick();
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        android.app.AlertDialog failed = (android.app.AlertDialog) latestDialog();
        StandInServerRule.start(); // back for the tests that follow in this JVM
        assertEquals(app.getString(R.string.fundrunner_activity_save_error_saving_message), shadowOf(failed).getTitle().toString());
        // The failed save leaves exactly one backup, holding the post choices as well as the
        // distance.
        assertEquals(1, app.getBackupManager().getBackupIds().size());
        nl.sybelix.common.api.models.ActivitySaveModel backup = app.getBackupManager().readAndParseBackup(app.getBackupManager().getBackupIds().get(0));
        assertTrue(backup.postToTwitter);
        assertFalse(backup.postToFacebook);
        assertEquals(metres, backup.afstandInMeters, 0.01);

        // The negative button gives up on saving for now: the screen finishes and the home is
        // started.
        failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(run.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(run).getNextStartedActivity().getComponent().getClassName());
    }
}
