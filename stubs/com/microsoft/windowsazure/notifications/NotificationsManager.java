// Stand-in for com.microsoft.windowsazure.notifications.NotificationsManager (Azure notifications handler not served by any registry).
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.util.Log;

/**
 * Keeps the handler class the app names; NotificationsBroadcastReceiver hands each push to one
 * instance of it, kept for the life of the process.
 */
public class NotificationsManager {

    private static final String TAG = "NotificationsManager";

    private static Class<? extends NotificationsHandler> sHandlerClass;
    private static NotificationsHandler sHandler;
    private static String sSenderId;

    public static synchronized void handleNotifications(Context context, String senderId,
                                                        Class<? extends NotificationsHandler> notificationsHandlerClass) {
        if (notificationsHandlerClass == null) {
            throw new IllegalArgumentException("No handler class");
        }
        if (notificationsHandlerClass != sHandlerClass) {
            sHandler = null;
        }
        sHandlerClass = notificationsHandlerClass;
        sSenderId = senderId;
        Log.i(TAG, "Pushes from sender " + senderId + " go to " + notificationsHandlerClass.getName());
    }

    public static synchronized String getSenderId() {
        return sSenderId;
    }

    /** The registered handler, made on first use; null when no handler class was given. */
    static synchronized NotificationsHandler getHandler() {
        if (sHandler == null && sHandlerClass != null) {
            try {
                sHandler = sHandlerClass.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot make " + sHandlerClass.getName(), e);
            }
        }
        return sHandler;
    }
}
