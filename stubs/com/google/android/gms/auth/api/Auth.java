// Stand-in for com.google.android.gms.auth.api.Auth (Google sign-in, no Google account on this host).
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

/** Entry to the sign-in API. Every sign-in ends as one the user cancelled: no account, not successful. */
public final class Auth {

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            return new GoogleSignInResult(null, GoogleSignInResult.SIGN_IN_CANCELLED);
        }
    };

    private Auth() {
    }
}
