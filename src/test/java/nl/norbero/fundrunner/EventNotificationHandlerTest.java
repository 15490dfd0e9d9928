/*
 * Feeds push bundles straight into EventNotificationHandler.onReceive and counts what reaches the
 * system notification manager through Robolectric's shadow. A push counts as a repeat when its
 * text and link match one already shown, with the text taken from "msg" or else from "message".
 * The ten-minute window is measured on the main looper's clock, which idleFor moves forward. Push
 * is switched off and on through the app's own NotificationManager class in this package.
 */
package nl.norbero.fundrunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

/** A push is shown once: repeats within ten minutes are dropped, and nothing shows while push is off. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "nl.norbero.fundrunner.EventNotificationHandler")
public class EventNotificationHandlerTest {

    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Written out in full because the bare name NotificationManager in this package means the
        // app's own class, which is used below to switch push off and on.
        notifications = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * The key parameter lets a test put the text under either the primary or the fallback key; a
     * null link or image is stored as a null string.
     */
    private static Bundle push(String key, String message, String link, String image) {
        Bundle bundle = new Bundle();
        bundle.putString(key, message);
        bundle.putString("navigateUrl", link);
        bundle.putString("imageUrl", image);
        return bundle;
    }

    @Test
    public void aRepeatWithinTenMinutesIsDroppedAndShownAgainAfterwards() {
        EventNotificationHandler handler = new EventNotificationHandler();

        handler.onReceive(app, push("msg", "Loop mee!", "http://app.example/a", null));
        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Loop mee!", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("FundRunner", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // the same text under the fallback key is the same push
        handler.onReceive(app, push("message", "Loop mee!", "http://app.example/a", null));
        assertEquals(1, notifications.size());
        // another link makes it another push
        handler.onReceive(app, push("msg", "Loop mee!", "http://app.example/b", null));
        assertEquals(2, notifications.size());

        // Nine minutes after the first "a" push is still inside the window, so this repeat is
        // dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        handler.onReceive(app, push("msg", "Loop mee!", "http://app.example/a", null));
        assertEquals(2, notifications.size());

        // This is eleven minutes after "a" was shown but only two after the dropped repeat.
        // Because it shows, the window runs from the last push shown, not from a dropped one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        handler.onReceive(app, push("msg", "Loop mee!", "http://app.example/a", null));
        assertEquals(3, notifications.size());
    }

    @Test
    public void nothingIsShownWhilePushIsOffOrWithoutText() {
        EventNotificationHandler handler = new EventNotificationHandler();
        NotificationManager.setNotificationsEnabled(app, false);
        handler.onReceive(app, push("msg", "Loop mee!", null, null));
        assertEquals(0, notifications.size());

        NotificationManager.setNotificationsEnabled(app, true);
        // An empty text is dropped even with push on.
        handler.onReceive(app, push("msg", "", null, null));
        assertEquals(0, notifications.size());
        // dropped while off, so not a repeat once on again
        handler.onReceive(app, push("msg", "Loop mee!", null, null));
        assertEquals(1, notifications.size());
    }
}
