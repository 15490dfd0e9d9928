// Stand-in for the push receiver of the Azure notifications handler (library not served by any registry).
package com.microsoft.windowsazure.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Declared in the manifests: a broadcast to it is a push. Its extras are the push bundle, handed
 * to the handler registered with NotificationsManager.handleNotifications.
 */
public class NotificationsBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationsHandler handler = NotificationsManager.getHandler();
        if (handler == null) {
            Log.w("NotificationsManager", "Push dropped: no handler registered");
            return;
        }
        Bundle bundle = intent.getExtras();
        handler.onReceive(context, bundle != null ? bundle : new Bundle());
    }
}
