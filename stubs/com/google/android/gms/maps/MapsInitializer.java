// Stand-in for com.google.android.gms.maps.MapsInitializer (Google Maps: the served AAR needs Play services and never calls back here).
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

/** Nothing needs loading for the stand-in map: initialization always succeeds. */
public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is null");
        }
        return ConnectionResult.SUCCESS;
    }
}
