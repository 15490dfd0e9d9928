package nl.sybelix.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.List;

/**
 * Facebook log-in for the whole app. The screens that start a log-in pass their results on through
 * onActivityResult, so the callback of the last log-in hears how it ended.
 */
public class FacebookWrapper {

    /** Intent extras telling the onboarding screen how a Facebook log-in ended. */
    public static final String EXTRA_FACEBOOK_LOGGED_IN = "extra_facebook_logged_in";
    public static final String EXTRA_FACEBOOK_SIGNED_UP = "extra_facebook_signed_up";

    private static final List<String> READ_PERMISSIONS = Arrays.asList("public_profile", "email");
    private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");

    private static FacebookWrapper sInstance;

    private final CallbackManager mCallbackManager = CallbackManager.Factory.create();

    public static synchronized FacebookWrapper getInstance() {
        if (sInstance == null) {
            sInstance = new FacebookWrapper();
        }
        return sInstance;
    }

    private FacebookWrapper() {
    }

    /**
     * Log-in to know who the user is (profile and e-mail).
     */
    public void logInWithReadPermissions(Activity activity, FacebookCallback<LoginResult> callback) {
        prepare(activity, callback);
        LoginManager.getInstance().logInWithReadPermissions(activity, READ_PERMISSIONS);
    }

    /**
     * Log-in that may post for the user (sharing a finished activity).
     */
    public void logInWithPublishPermissions(android.support.v4.app.Fragment fragment, FacebookCallback<LoginResult> callback) {
        prepare(fragment.getActivity(), callback);
        LoginManager.getInstance().logInWithPublishPermissions(fragment, PUBLISH_PERMISSIONS);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void logout() {
        LoginManager.getInstance().logOut();
    }

    private void prepare(Context context, FacebookCallback<LoginResult> callback) {
        if (!FacebookSdk.isInitialized() && context != null) {
            FacebookSdk.sdkInitialize(context.getApplicationContext());
        }
        LoginManager.getInstance().registerCallback(mCallbackManager, callback);
    }
}
