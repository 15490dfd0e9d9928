// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (play-services-gcm not served by any registry).
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

/**
 * Registration with the push service, done locally: the token is made up from the app and the
 * sender ids, so the same app and senders always get the same token. Pushes are delivered to
 * the app by a broadcast (see NotificationsBroadcastReceiver).
 */
public class GoogleCloudMessaging {

    private static GoogleCloudMessaging sInstance;

    private final String mPackageName;

    private GoogleCloudMessaging(Context context) {
        mPackageName = context.getPackageName();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender id given");
        }
        for (String senderId : senderIds) {
            if (senderId == null || senderId.isEmpty()) {
                throw new IOException("INVALID_SENDER");
            }
        }
        String key = mPackageName + "|" + Arrays.toString(senderIds);
        return "local-" + UUID.nameUUIDFromBytes(key.getBytes("UTF-8"));
    }
}
