// Stand-in for com.facebook.login.LoginManager (Facebook SDK; no Facebook service on this host).
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

/**
 * Facebook log-in. There is no Facebook screen here: every log-in ends as one the user
 * cancelled, told to the registered callback's onCancel on the main looper.
 */
public class LoginManager {

    private static LoginManager sInstance;

    private FacebookCallback<LoginResult> mCallback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /**
     * The callbackManager argument is ignored in this stub; the real LoginManager registers the
     * callback through it, so results reach the callback via CallbackManager.onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn("read", permissions);
    }

    public void logInWithReadPermissions(android.support.v4.app.Fragment fragment, Collection<String> permissions) {
        logIn("read", permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn("publish", permissions);
    }

    public void logInWithPublishPermissions(android.support.v4.app.Fragment fragment, Collection<String> permissions) {
        logIn("publish", permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(String kind, Collection<String> permissions) {
        Log.i("LoginManager", "Facebook log-in (" + kind + " " + permissions + ") cancelled: no Facebook here");
        final FacebookCallback<LoginResult> callback = mCallback;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onCancel();
                }
            });
        }
    }
}
