package nl.jalnedex.core.viewmodels;

import android.app.Activity;

/**
 * The one view model of the Facebook/Twitter connections, shared by the screens that share a
 * workout; attached to the activity that asked for it last.
 */
public class SocialConnectViewModel extends BaseViewModel {

    private static SocialConnectViewModel instance;

    public static synchronized SocialConnectViewModel getInstance(Activity activity) {
        if (instance == null) {
            instance = new SocialConnectViewModel();
        }
        instance.attach(activity);
        return instance;
    }
}
