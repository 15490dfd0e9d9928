package nl.jalnedex.mmt.jobs.more;

import static nl.jalnedex.mmt.jobs.testing.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.messaging.Registration;

import java.util.List;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.jobs.testing.FreshProcessApp;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.activities.MultiEventActivity;
import nl.jalnedex.mmt.fragments.event.livetracking.ParticipantDetailFragment;
import nl.jalnedex.mmt.testing.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push: the hub registration with its tags, the in-app dialog, the system notification and its tap. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshProcessApp.class)
public class PushJobTest {
    /**
     * Mixed case on purpose: the registration's user tag is expected in lower case.
     */
    private static final String USER_GUID = "5D1C9A7E-0b1f-4d2a-9c55-3f7e2a1b0c01";

    @Rule
    public StandInServerRule server = new StandInServerRule();

    /**
     * Null extras stand for pushes without a type, participant or link.
     */
    private static void push(String message, String eventId, String type, String externalId, String link) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("nl.jalnedex.mmt")
                .setPackage("nl.jalnedex.mmt").putExtra("msg", message).putExtra("eventId", eventId)
                .putExtra("type", type).putExtra("registrationExternalId", externalId).putExtra("linkUrl", link);
        MmtApplication.getApp().sendBroadcast(push);
        // Running the main looper lets the receiver's posted work show its dialog or notification
        // before the test looks.
        idle();
    }

    /**
     * Depth-first: each TextView's text followed by a newline, children of a ViewGroup in order,
     * and an empty string for any other view.
     */
    private static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) MmtApplication.getApp().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void registeredWithItsTagsAPushWhileAScreenShowsOpensTheDialogWithItsLink() {
        MmtApplication app = MmtApplication.getApp();
        // The user is set before the start so the registration made then can carry the user tag.
        app.setUserGuid(USER_GUID);
        MainActivity main = startWithEvent();
        // Waits for a registration that has the lower-cased user tag; an earlier one may have been
        // made without it.
        waitFor(() -> NotificationHub.getLastRegistration() != null
                && NotificationHub.getLastRegistration().getTags().contains("user:" + USER_GUID.toLowerCase()));
        Registration registration = NotificationHub.getLastRegistration();
        assertEquals("standin-events", registration.getNotificationHubPath());
        // The tag set is the failure message, so a missing tag shows what was registered instead.
        assertTrue(registration.getTags().toString(), registration.getTags().containsAll(
                List.of("lcid:" + app.getLCID(), "event:2210")));

        // The main screen is shown, so this push opens a dialog; the final check of this block
        // shows no notification was posted.
        push("The start moves to 9:30", "2210", null, null, "http://127.0.0.1:8765/events");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The neutral button opens the push's link as a view intent on the main screen.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1:8765/events", link.getDataString());
        assertEquals(0, notifications().size());

        // an event of the list without push settings of its own, chosen again: the app's settings register it
        main.findViewById(R.id.main_navigation_list_header_multi_button).performClick();
        idle();
        MultiEventActivity picker = follow(main, MultiEventActivity.class);
        for (EventConfigurationModel event : EventAppConfigManager.getInstance(app).getParentModel().SubEvents) {
            // Clearing every sub-event's hub name leaves the event without push settings of its
            // own.
            event.Configuration.NotificationHubName = null;
        }
        tapEvent(picker, 2210);
        // Waits, by identity, for a new registration object; its hub path is still the one checked
        // before.
        waitFor(() -> NotificationHub.getLastRegistration() != registration);
        assertEquals("standin-events", NotificationHub.getLastRegistration().getNotificationHubPath());
    }

    @Test
    @Config(qualifiers = "nl")
    public void onADutchDeviceTheStartRegistersForDutchPushes() {
        waitFor(() -> NotificationHub.getLastRegistration() != null
                && NotificationHub.getLastRegistration().getTags().contains("lcid:1043"));
    }

    @Test
    public void withNoScreenShownAPushBecomesANotificationWhoseTapOpensTheParticipant() {
        MmtApplication app = MmtApplication.getApp();
        startWithEvent();
        // The main screen is paused and stopped, so no screen is shown when the pushes arrive.
        leaveLast();

        push("Yusuf passed 5 km", "2210", "livetrackingupdate", "R1002", null);
        // the same push again within ten minutes is dropped
        push("Yusuf passed 5 km", "2210", "livetrackingupdate", "R1002", null);
        List<Notification> shown = notifications().getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Vondelpark City Run", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Yusuf passed 5 km", shown.get(0).extras.getString(Notification.EXTRA_TEXT));

        // the tap: the main screen asks, then opens the participant
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        ActivityController<MainActivity> tapped = Robolectric.buildActivity(MainActivity.class, tap).setup();
        MainActivity opened = tapped.get();
        idle();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button answers the main screen's question so it goes on to the participant.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The participant screen is opened in the main container after the looper runs, so the
        // test polls for it.
        waitFor(() -> opened.getSupportFragmentManager().findFragmentById(R.id.main_activity_container)
                instanceof ParticipantDetailFragment);

        // a push of another event of the list: its tap opens that event
        tapped.pause().stop();
        push("The lake run opens its registration", "2212", null, null, null);
        // Found by its text; get() fails the test when no such notification was posted.
        Notification other = notifications().getAllNotifications().stream()
                .filter(n -> n.extras.getString(Notification.EXTRA_TEXT).startsWith("The lake run")).findFirst().get();
        assertEquals("Kralingen Lake Run", other.extras.getString(Notification.EXTRA_TITLE));
        // the earlier notification can still be tapped
        assertFalse(shadowOf(shown.get(0).contentIntent).isCanceled());
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class,
                shadowOf(other.contentIntent).getSavedIntent()).setup();
        idle();
        assertEquals(2212, (int) app.getEventId());
        // The switch to 2212 is followed by a dialog with the push's text.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("The lake run opens its registration"));

        // with notifications switched off in the settings, a push shows nothing
        second.pause().stop();
        // commit() writes synchronously, so the switch is off before the push arrives.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.settings_general_notifications_key), false).commit();
        push("Results are online", "2210", null, null, null);
        // Still the two notifications from before; the third push added none.
        assertEquals(2, notifications().size());
    }
}
