/*
 * Checks push tags end to end. Starting the app stores the logged-out user's tag, and later tags
 * add to the stored set instead of replacing it. The registration sent to NotificationHub carries
 * the whole set. Stored tags are read back by deserialising the Set the app writes to its private
 * file. The hub side is read through NotificationHub.getLastRegistration and polled, because the
 * registration may not be done when the call returns.
 */
package nl.norbero.fundrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.messaging.Registration;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import nl.norbero.fundrunner.testing.FundRunnerTestRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Push tags: the app start registers the user tag; tags only grow, are kept in a file and all go to the hub. */
@RunWith(FundRunnerTestRunner.class)
@Config(application = FundrunnerApp.class)
public class NotificationManagerTest {

    @SuppressWarnings("unchecked")
    private static Set<String> storedTags(FundrunnerApp app) throws Exception {
        // The file name has to match the one the app writes to, or openFileInput throws
        // FileNotFoundException.
        try (ObjectInputStream in = new ObjectInputStream(app.openFileInput("665459872523987564"))) {
            return (Set<String>) in.readObject();
        }
    }

    private static Registration awaitRegistrationWith(String tag) throws InterruptedException {
        // 600 tries 50 ms apart give about 30 seconds; null on timeout makes the caller's
        // assertNotNull fail.
        for (int i = 0; i < 600; i++) {
            Registration r = NotificationHub.getLastRegistration();
            if (r != null && r.getTags().contains(tag)) {
                return r;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void tagsAreKeptAndAllRegisteredWithTheHub() throws Exception {
        FundrunnerApp app = (FundrunnerApp) RuntimeEnvironment.getApplication();
        // the app start registered the (logged-out) user
        String startTag = "user:" + app.getUserGuid();
        assertEquals(new HashSet<>(Arrays.asList(startTag)), storedTags(app));
        assertNotNull(awaitRegistrationWith(startTag));

        // Changing the guid adds user:guid-1 while the start tag stays, so four tags are expected
        // in all.
        app.setUserGuid("guid-1");
        app.registerTagsForPushNotifications("sponsor:3", "charity:5");

        Set<String> expected = new HashSet<>(Arrays.asList(startTag, "user:guid-1", "sponsor:3", "charity:5"));
        assertEquals(expected, storedTags(app));
        // Waits on a tag from the last call, then checks that the registration holds the earlier
        // tags too.
        Registration registration = awaitRegistrationWith("sponsor:3");
        assertNotNull(registration);
        assertEquals(expected, new HashSet<>(registration.getTags()));
        assertTrue(registration.getPNSHandle().length() > 0);
    }
}
