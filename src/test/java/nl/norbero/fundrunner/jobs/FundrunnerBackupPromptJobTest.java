package nl.norbero.fundrunner.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import nl.jalnedex.mmt.testing.StandInServerRule;
import nl.norbero.fundrunner.FundrunnerApp;
import nl.norbero.fundrunner.activities.ActivityActivity;
import nl.norbero.fundrunner.activities.MainActivity;
import nl.norbero.fundrunner.testing.FundRunnerTestRunner;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J5 job 5: a run kept as offline backup is offered at the next start, to post or to delete. */
@RunWith(FundRunnerTestRunner.class)
public class FundrunnerBackupPromptJobTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    private final Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    }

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
        app.setUserGuid("5d1c9a7e-0b1f-4d2a-9c55-3f7e2a1b0c01");
        app.getBackupManager().createBackup(false, false);
        assertTrue(app.getBackupManager().hasBackup());

        AlertDialog prompt = startWithPrompt();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent post = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityActivity.class.getName(), post.getComponent().getClassName());
        assertTrue(post.getBooleanExtra("ShowSaveFragment", false));
        assertTrue("kept until posted", app.getBackupManager().hasBackup());

        prompt = startWithPrompt();
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getBackupManager().hasBackup());
    }
}
