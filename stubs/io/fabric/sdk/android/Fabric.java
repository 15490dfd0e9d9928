// Stand-in for Fabric's io.fabric.sdk.android.Fabric (Fabric SDK not served by any registry).
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Keeps the kits it is started with; there is no reporting service behind it, only the log. */
public class Fabric {

    private static final String TAG = "Fabric";
    private static Fabric sInstance;

    private final List<Kit> mKits = new ArrayList<>();

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric();
        }
        for (Kit kit : kits) {
            if (getKit(kit.getClass()) == null) {
                sInstance.mKits.add(kit);
                Log.i(TAG, "Started kit " + kit.getIdentifier() + " for " + context.getPackageName());
            }
        }
        return sInstance;
    }

    public static synchronized boolean isInitialized() {
        return sInstance != null;
    }

    /** The started kit of this type, or null when Fabric.with did not get one. */
    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        List<Kit> kits = sInstance == null ? Collections.<Kit>emptyList() : sInstance.mKits;
        for (Kit kit : kits) {
            if (type.isInstance(kit)) {
                return type.cast(kit);
            }
        }
        return null;
    }
}
