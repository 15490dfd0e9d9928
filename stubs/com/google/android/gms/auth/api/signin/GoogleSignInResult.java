// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInResult (Google sign-in, no Google account on this host).
package com.google.android.gms.auth.api.signin;

/** Outcome of a sign-in: successful only with an account. */
public class GoogleSignInResult {

    /** Status code of a sign-in the user cancelled. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private final GoogleSignInAccount mAccount;
    private final int mStatusCode;

    public GoogleSignInResult(GoogleSignInAccount account, int statusCode) {
        mAccount = account;
        mStatusCode = statusCode;
    }

    public boolean isSuccess() {
        return mAccount != null && mStatusCode == 0;
    }

    public GoogleSignInAccount getSignInAccount() {
        return mAccount;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
