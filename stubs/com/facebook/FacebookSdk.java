// Stand-in for com.facebook.FacebookSdk (Facebook SDK; no Facebook service on this host).
package com.facebook;

import android.content.Context;

/** SDK set-up: keeps the application context. */
public final class FacebookSdk {

    private static Context sContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized boolean isInitialized() {
        return sContext != null;
    }

    public static synchronized Context getApplicationContext() {
        return sContext;
    }
}
