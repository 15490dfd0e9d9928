// Stand-in for com.microsoft.windowsazure.messaging.Registration (Azure notification hubs SDK not served by any registry).
package com.microsoft.windowsazure.messaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** One registration of a device handle with its tags on a notification hub. */
public class Registration {

    private final String mRegistrationId = UUID.randomUUID().toString();
    private final String mNotificationHubPath;
    private final String mPNSHandle;
    private final List<String> mTags;

    Registration(String notificationHubPath, String pnsHandle, List<String> tags) {
        mNotificationHubPath = notificationHubPath;
        mPNSHandle = pnsHandle;
        mTags = Collections.unmodifiableList(new ArrayList<>(tags));
    }

    public String getRegistrationId() {
        return mRegistrationId;
    }

    public String getNotificationHubPath() {
        return mNotificationHubPath;
    }

    public String getPNSHandle() {
        return mPNSHandle;
    }

    public List<String> getTags() {
        return mTags;
    }

    @Override
    public String toString() {
        return "Registration " + mRegistrationId + " on " + mNotificationHubPath + " tags " + mTags;
    }
}
