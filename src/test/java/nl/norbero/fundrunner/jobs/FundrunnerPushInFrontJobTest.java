package nl.norbero.fundrunner.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import nl.norbero.fundrunner.EventNotificationHandler;
import nl.norbero.fundrunner.FundrunnerApp;
import nl.norbero.fundrunner.activities.MainActivity;
import nl.norbero.fundrunner.activities.NotificationDialogActivity;
import nl.norbero.fundrunner.testing.FundRunnerTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J5 job 6: a push received while the app is in front opens the in-app dialog, not a system notification. */
@RunWith(FundRunnerTestRunner.class)
public class FundrunnerPushInFrontJobTest {

    private final Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    }

    @Test
    public void pushInFrontShowsTheInAppDialogWithTextAndLink() {
        FundrunnerApp app = (FundrunnerApp) RuntimeEnvironment.getApplication();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Bundle push = new Bundle();
        push.putString("msg", "Nog 2 km voor het doel!");
        push.putString("navigateUrl", "http://app.example/doel");
        new EventNotificationHandler().onReceive(app, push);
        shadowOf(Looper.getMainLooper()).idle();

        android.app.NotificationManager system = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(system).size());
        Intent dialog = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("http://app.example/doel", dialog.getStringExtra(NotificationDialogActivity.EXTRA_LINK_URL));

        NotificationDialogActivity shown = Robolectric.buildActivity(NotificationDialogActivity.class, dialog).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) shown.getSupportFragmentManager().findFragmentByTag("NotificationDialogFragment");
        assertNotNull(fragment);
        assertTrue(fragment.getDialog().isShowing());
    }
}
