// Stand-in for com.facebook.login.LoginResult (Facebook SDK; no Facebook service on this host).
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** A successful Facebook log-in: the token and the permissions granted and denied. */
public class LoginResult {

    private final AccessToken mAccessToken;
    private final Set<String> mGranted;
    private final Set<String> mDenied;

    public LoginResult(AccessToken accessToken, Set<String> recentlyGrantedPermissions, Set<String> recentlyDeniedPermissions) {
        mAccessToken = accessToken;
        mGranted = Collections.unmodifiableSet(new HashSet<>(recentlyGrantedPermissions));
        mDenied = Collections.unmodifiableSet(new HashSet<>(recentlyDeniedPermissions));
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }

    public Set<String> getRecentlyGrantedPermissions() {
        return mGranted;
    }

    public Set<String> getRecentlyDeniedPermissions() {
        return mDenied;
    }
}
