package nl.norbero.fundrunner.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;

import nl.jalnedex.core.activity.Inschrijving;
import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.jalnedex.mmt.testing.StandInServerRule;
import nl.norbero.fundrunner.FundrunnerApp;
import nl.norbero.fundrunner.R;
import nl.norbero.fundrunner.activities.ActivityActivity;
import nl.norbero.fundrunner.activities.MainActivity;
import nl.norbero.fundrunner.fragments.activity.FundrunnerRunTest;
import nl.norbero.fundrunner.testing.FundRunnerTestRunner;
import nl.sybelix.common.api.models.fundrunner.CampagnesModel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A run kept as offline backup is offered at the next start, to post or to delete. */
@RunWith(FundRunnerTestRunner.class)
public class FundrunnerBackupPromptJobTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    /**
     * The default handler is captured when the test instance is made, before any test code runs,
     * so the after-method can put it back over whatever the app installs during the test.
     */
    private final Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    }

    /**
     * Resets the shadow dialog record first, so the latest dialog can only come from this start.
     * setup() takes a fresh main activity through create, start and resume, and idling the main
     * looper runs its posted work, after which the prompt must be showing. The first test calls
     * this twice and gets a new main activity each time.
     */
    private static AlertDialog startWithPrompt() {
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        return prompt;
    }

    @Test
    public void backupPromptAtNextStartPostsOrDeletesTheBackup() {
        FundrunnerApp app = (FundrunnerApp) RuntimeEnvironment.getApplication();
        // A user id is set on the app before any screen starts, as the other logged-in tests in
        // this package do.
        app.setUserGuid("5d1c9a7e-0b1f-4d2a-9c55-3f7e2a1b0c01");
        // a run for a campaign without a logo
        Inschrijving run = new Inschrijving();
        // The summary is created here and its logo URL set to the empty string, which gives the
        // run a campaign with no logo.
        run.FundrunnerSummary.campagneSummary = new CampagnesModel.CampagneSummary();
        run.FundrunnerSummary.campagneSummary.LogoUrl = "";
        app.getRunData().setInschrijving(run);
        // The backup is written before any activity starts, so the prompt has something to offer;
        // the check below makes sure the test starts from a kept backup.
        app.getBackupManager().createBackup(false, false);
        assertTrue(app.getBackupManager().hasBackup());

        AlertDialog prompt = startWithPrompt();
        // The positive button is expected to start the run screen with ShowSaveFragment set to
        // true, not to post the run at once.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent post = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityActivity.class.getName(), post.getComponent().getClassName());
        assertTrue(post.getBooleanExtra("ShowSaveFragment", false));
        // Robolectric only records the started intent, so it is used here to build the run
        // activity that the app asked for.
        ActivityController<ActivityActivity> save = Robolectric.buildActivity(ActivityActivity.class, post).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(save.get().findViewById(R.id.btnStoppenZonderPosten).isShown());
        // The save screen is closed without posting, and the backup must still exist so that the
        // second start shows the prompt again.
        save.pause().stop().destroy();
        assertTrue("kept until posted", app.getBackupManager().hasBackup());

        prompt = startWithPrompt();
        // The negative button on the new prompt must delete the backup once the looper has run the
        // click.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getBackupManager().hasBackup());
    }

    @Test
    public void runStoppedOfflineIsPostedFromThePromptAtTheNextStart() throws Exception {
        FundrunnerApp app = (FundrunnerApp) RuntimeEnvironment.getApplication();
        ActivityActivity run = FundrunnerGoRunJobTest.goRun(app);
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Two fixes 2000 m apart, with 30 s of looper time between them, give the run a distance;
        // that value is kept to compare with what the server later receives.
        FundrunnerGoRunJobTest.fixAt(shadowOf(gps), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        FundrunnerGoRunJobTest.fixAt(shadowOf(gps), 2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        double metres = app.getRunData().getDistance();

        // stopped offline: the save screen keeps the run as a backup and its OK goes home
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored later, and the shadow is then set
        // to no active network so the app sees no connection when the run stops.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        // The run is paused before stop is pressed; the stop dialog's negative button is then
        // expected to keep the run as a backup and finish the screen.
        run.findViewById(R.id.btnPauze).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        run.findViewById(R.id.btnStop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(run.isFinishing());

        // next start, online, with no run in memory (a new process): "Ja" opens the backup's save screen
        ActivityViewModel.getInstance().performHardResetWithoutWarning();
        shadowOf(network).setActiveNetworkInfo(online);
        // Intents started earlier in the test are cleared, so the next started activity can only
        // come from this prompt.
        shadowOf(app).clearNextStartedActivities();
        startWithPrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityActivity save = Robolectric.buildActivity(ActivityActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // sharing with no network switched on warns; stopping without posting, confirmed, posts the backup and closes
        save.findViewById(R.id.btnOpslaan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Waarschuwing", shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        save.findViewById(R.id.btnStoppenZonderPosten).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FundrunnerGoRunJobTest.waitFor(save::isFinishing);
        assertFalse(app.getBackupManager().hasBackup());
        // The server's list of the user's runs is read, and the first entry's distance must match
        // the recorded distance to within 0.01 m.
        assertEquals(metres, FundrunnerRunTest.runsOfUser()[0].getAsJsonObject().get("AfstandInMeters").getAsDouble(), 0.01);
    }
}
