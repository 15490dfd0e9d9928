/*
 * Registers the device for push notifications under a growing set of tags, and keeps a separate
 * on/off flag for push. register loads the tag set saved in a private file, adds a per-user tag
 * and the caller's tags, and writes the union back. It then hands a copy to a background thread,
 * which gets a GCM registration id and registers it with an Azure Notification Hub under those
 * tags. The push flag lives in private shared preferences and defaults to true, but registration
 * never reads it.
 */
package nl.norbero.fundrunner;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.messaging.Registration;
import com.microsoft.windowsazure.notifications.NotificationsManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import nl.jalnedex.core.BaseApplication;

public class NotificationManager
{
    private static final String PUSH_ENABLED = "pushEnabled";
    private static final String SHARED_PREFS = "685835174168163841763812";
    private static final String TAGS_LIST_FILENAME = "665459872523987564";

    /**
     * Tags only accumulate: nothing here removes one, so a tag passed once is sent in every later
     * registration. For example, saved {"a"}, user guid g and a call with "b" give {"a", "user:g",
     * "b"}, and duplicates collapse because it is a set.
     */
    public static void register(BaseApplication app, String... tags)
    {
        Set<String> tagsset = loadTags(app);
        tagsset.add("user:"+app.getUserGuid());
        tagsset.addAll(Arrays.asList(tags));
        app.getSharedPreferences("asd", Context.MODE_PRIVATE).edit().clear();
        Log.d("NotificationManager", "tags list = "+ Arrays.toString(tagsset.toArray()));
        saveTags(app, tagsset);
        // The thread gets its own copy, so the add it makes on its own thread never touches the
        // set that was just saved.
        new Registrator(app, new HashSet(tagsset)).start();
    }

    public static void setNotificationsEnabled(Context context, boolean enabled)
    {
        // commit writes synchronously, and its boolean result is ignored.
        context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).edit().putBoolean(PUSH_ENABLED, enabled).commit();
    }

    public static boolean getNotificationsEnabled(Context context)
    {
        // A missing key reads as true, so push counts as enabled until it is explicitly turned
        // off.
        return context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).getBoolean(PUSH_ENABLED, true);
    }

    /**
     * Any failure is caught and yields an empty set, so register starts fresh. That covers no file
     * on first run, unreadable content, or a stored object that is not a Set, since the cast is
     * inside the try.
     */
    private static Set<String> loadTags(Context context)
    {
        Set<String> tags;
        try
        {
            FileInputStream fis = context.openFileInput(TAGS_LIST_FILENAME);
            ObjectInputStream is = new ObjectInputStream(fis);
            Object object = is.readObject();
            fis.close();
            is.close();
            tags = (Set<String>) object;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            tags = new HashSet<String>();
        }
        return tags;
    }

    /**
     * Write errors are only printed, so register goes on to start registration even when the tags
     * could not be saved.
     */
    private static void saveTags(Context context, Set<String> tags)
    {
        try
        {
            FileOutputStream fos = context.openFileOutput(TAGS_LIST_FILENAME, Context.MODE_PRIVATE);
            ObjectOutput out = new ObjectOutputStream(fos);
            out.writeObject(tags);
            fos.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Does the network registration off the caller's thread. Any exception is caught and printed,
     * and nothing here retries.
     */
    private static class Registrator extends Thread
    {
        String androidMessagingSenderId = "YOUR_GCM_SENDER_ID";
        String notificationHubName = "YOUR_NOTIFICATION_HUB_NAME";
        String notificationHubKey =     "Endpoint=sb://notifications-ns.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=YOUR_SHARED_ACCESS_KEY";

        Set<String> tags;
        BaseApplication app;

        public Registrator(BaseApplication app, Set<String> tags)
        {
            this.app = app;
            this.tags = tags;
        }

        @Override
        public void run()
        {
            try
            {
                // The order matters: the handler is installed first, then GCM register blocks
                // until it returns an id, and the hub registration needs that id.
                NotificationsManager.handleNotifications(app, androidMessagingSenderId, EventNotificationHandler.class);
                String regid = GoogleCloudMessaging.getInstance(app).register(androidMessagingSenderId);
                NotificationHub hub = new NotificationHub(notificationHubName, notificationHubKey, app);
                tags.add("user:"+app.getUserGuid());
                Registration registration = hub.register(regid, tags.toArray(new String[tags.size()]));
                Log.d("NotificationManger", "Registration = "+registration);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
