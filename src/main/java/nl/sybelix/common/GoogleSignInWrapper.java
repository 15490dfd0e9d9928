package nl.sybelix.common;

import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;

/**
 * Takes the result of a Google sign-in screen (request code 9001). No screen of the apps uses a
 * Google account yet, so the outcome is only logged.
 */
public class GoogleSignInWrapper {

    private static final String TAG = "GoogleSignInWrapper";

    public static void handleSignInResult(GoogleSignInResult result) {
        if (result != null && result.isSuccess()) {
            Log.i(TAG, "Signed in to Google as " + result.getSignInAccount().getEmail());
        } else {
            Log.i(TAG, "Google sign-in not completed, status " + (result == null ? "none" : String.valueOf(result.getStatusCode())));
        }
    }
}
