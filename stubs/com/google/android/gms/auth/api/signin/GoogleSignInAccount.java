// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google sign-in, no Google account on this host).
package com.google.android.gms.auth.api.signin;

/** A signed-in Google account. The stand-in never signs anyone in, so none is ever made by it. */
public class GoogleSignInAccount {

    private final String mId;
    private final String mIdToken;
    private final String mEmail;
    private final String mDisplayName;

    public GoogleSignInAccount(String id, String idToken, String email, String displayName) {
        mId = id;
        mIdToken = idToken;
        mEmail = email;
        mDisplayName = displayName;
    }

    public String getId() {
        return mId;
    }

    public String getIdToken() {
        return mIdToken;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
}
