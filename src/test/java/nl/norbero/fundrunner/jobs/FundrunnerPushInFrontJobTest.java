package nl.norbero.fundrunner.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import java.time.Duration;

import nl.jalnedex.mmt.testing.StandInServerRule;
import nl.norbero.fundrunner.EventNotificationHandler;
import nl.norbero.fundrunner.FundrunnerApp;
import nl.norbero.fundrunner.R;
import nl.norbero.fundrunner.activities.MainActivity;
import nl.norbero.fundrunner.activities.NotificationDialogActivity;
import nl.norbero.fundrunner.activities.SettingsActivity;
import nl.norbero.fundrunner.testing.FundRunnerTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * A push received while the app is in front opens the in-app dialog (image, text, open
 * link), not a system notification; turned off in the settings screen, nothing shows.
 */
@RunWith(FundRunnerTestRunner.class)
public class FundrunnerPushInFrontJobTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    private final Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
    private FundrunnerApp app;
    private MainActivity main;
    /**
     * The dialog activity that show() built most recently; the view intent started by the neutral
     * button is read from it.
     */
    private NotificationDialogActivity shownIn;

    @Before
    public void startLoggedIn() {
        app = (FundrunnerApp) RuntimeEnvironment.getApplication();
        app.setUserGuid("5d1c9a7e-0b1f-4d2a-9c55-3f7e2a1b0c01");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    }

    /**
     * A null link or image is stored as a null value in the bundle, which the tests use for a push
     * with no link or no picture.
     */
    private void receive(String msg, String link, String image) {
        Bundle push = new Bundle();
        push.putString("msg", msg);
        push.putString("navigateUrl", link);
        push.putString("imageUrl", image);
        new EventNotificationHandler().onReceive(app, push);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts the notifications held by the shadow notification manager; zero shows that the push
     * did not go to the status bar.
     */
    private int systemNotifications() {
        return shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    /**
     * Builds the dialog activity from the captured intent, finds its dialog fragment by tag and
     * requires that dialog to be showing. It also stores the activity in shownIn as a side effect.
     */
    private AlertDialog show(Intent dialog) {
        NotificationDialogActivity shown = shownIn = Robolectric.buildActivity(NotificationDialogActivity.class, dialog).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) shown.getSupportFragmentManager().findFragmentByTag("NotificationDialogFragment");
        assertNotNull(fragment);
        assertTrue(fragment.getDialog().isShowing());
        return (AlertDialog) fragment.getDialog();
    }

    /**
     * Searches the view tree depth first and returns the first ImageView whose tag is a Picasso
     * Target, or null. Other image views in the dialog do not count.
     */
    private static ImageView image(View v) {
        if (v instanceof ImageView && v.getTag() instanceof com.squareup.picasso.Target) return (ImageView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView found = image(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void pushInFrontShowsTheInAppDialogWithImageTextAndLink() throws Exception {
        String picture = server.get().baseUrl() + "/img/push-doel.png";
        receive("Nog 2 km voor het doel!", "http://app.example/doel", picture);

        assertEquals(0, systemNotifications());
        Intent dialog = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationDialogActivity.class.getName(), dialog.getComponent().getClassName());
        AlertDialog shown = show(dialog);
        ImageView image = image(shown.getWindow().getDecorView());
        // Picasso loads the picture off the main thread, so this polls up to 200 times, sleeping
        // 20 ms and advancing the looper 250 ms each round, until the drawable is set.
        for (int i = 0; i < 200 && image.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertNotNull(image.getDrawable());

        // The neutral button must start a view intent whose data is exactly the pushed link.
        shown.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(shownIn).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://app.example/doel", open.getDataString());

        // turned while showing, the dialog shows once
        ActivityController<NotificationDialogActivity> turned = Robolectric.buildActivity(NotificationDialogActivity.class, dialog).setup();
        turned.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, turned.get().getSupportFragmentManager().getFragments().size());

        // A link the code does not take for a URL gets no open button.
        receive("Bedankt voor je run", "app.example/doel", null);
        AlertDialog plain = show(shadowOf(main).getNextStartedActivity());
        assertEquals(View.GONE, plain.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        assertNull(image(plain.getWindow().getDecorView()));
    }

    @Test
    public void pushTurnedOffInTheSettingsScreenShowsNothing() {
        // The settings screen is reached through the main activity's menu handler, and the started
        // intent is used to build it.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent settingsIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        CompoundButton push = settings.findViewById(R.id.fundrunner_settings_notifications);
        assertTrue(push.isChecked());
        // The switch starts checked, so this click turns push off.
        push.performClick();

        receive("Nog 2 km voor het doel!", null, null);
        // Nothing may be started from either screen and nothing may be posted as a system
        // notification.
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(0, systemNotifications());

        // Back on, the next push shows again.
        push.performClick();
        // With the switch back on, the next push must start the dialog activity again.
        receive("Nog 1 km voor het doel!", null, null);
        assertEquals(NotificationDialogActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
