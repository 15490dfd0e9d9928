// Stand-in for com.microsoft.windowsazure.notifications.NotificationsHandler (Azure notifications handler not served by any registry).
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

/**
 * Receives pushes. Subclasses need a public no-arg constructor: NotificationsManager makes the
 * instance from the class it is given and hands it every push bundle.
 */
public class NotificationsHandler {

    public void onReceive(Context context, Bundle bundle) {
    }
}
