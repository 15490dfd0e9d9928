package nl.sybelix.common.interfaces;

import android.content.Context;

/**
 * What the social share dialog needs to know of the app it shares from.
 */
public interface SocialShareConfigProvider {
    public String getUserName();

    public String getAppName();

    public Integer getEventId();

    public Context getContext();
}
