// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInApi (Google sign-in, no Google account on this host).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/** Reads the result of a sign-in screen from the Intent it returned. */
public interface GoogleSignInApi {

    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
