// Stand-in for com.microsoft.windowsazure.messaging.NotificationHub (Azure notification hubs SDK not served by any registry).
package com.microsoft.windowsazure.messaging;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * A notification hub kept in this process: register keeps the registration (handle and tags),
 * one per hub, replacing the one before; getRegistration reads it back.
 */
public class NotificationHub {

    private static final String TAG = "NotificationHub";
    private static final Map<String, Registration> sRegistrations = new HashMap<>();
    private static Registration sLastRegistration;

    private final String mNotificationHubPath;

    public NotificationHub(String notificationHubPath, String connectionString, Context context) {
        if (notificationHubPath == null || notificationHubPath.isEmpty()) {
            throw new IllegalArgumentException("notificationHubPath");
        }
        if (connectionString == null || connectionString.isEmpty()) {
            throw new IllegalArgumentException("connectionString");
        }
        mNotificationHubPath = notificationHubPath;
    }

    public Registration register(String pnsHandle, String... tags) throws Exception {
        if (pnsHandle == null || pnsHandle.isEmpty()) {
            throw new IllegalArgumentException("pnsHandle");
        }
        List<String> tagList = new ArrayList<>(new LinkedHashSet<>(tags == null ? new ArrayList<String>() : Arrays.asList(tags)));
        Registration registration = new Registration(mNotificationHubPath, pnsHandle, tagList);
        synchronized (NotificationHub.class) {
            sRegistrations.put(mNotificationHubPath, registration);
            sLastRegistration = registration;
        }
        Log.i(TAG, "Registered " + registration);
        return registration;
    }

    /** The registration kept for this hub, or null. */
    public Registration getRegistration() {
        synchronized (NotificationHub.class) {
            return sRegistrations.get(mNotificationHubPath);
        }
    }

    /** The registration of the last register call on any hub, or null. */
    public static synchronized Registration getLastRegistration() {
        return sLastRegistration;
    }
}
