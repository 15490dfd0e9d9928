// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps: the served AAR needs Play services and never calls back here).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker image: a bitmap, a drawable resource, or the default pin in a hue. */
public final class BitmapDescriptor {

    // transient: Gson builds adapters for the app's models that hold markers (EventRacesModel);
    // on the JVM it cannot reflect into a Bitmap.
    private final transient Bitmap mBitmap;
    private final int mResourceId;
    private final float mHue;

    BitmapDescriptor(Bitmap bitmap, int resourceId, float hue) {
        mBitmap = bitmap;
        mResourceId = resourceId;
        mHue = hue;
    }

    /** The bitmap, or null. */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /** The drawable resource id, or 0. */
    public int getResourceId() {
        return mResourceId;
    }

    /** Hue of the default pin (used when there is neither bitmap nor resource). */
    public float getHue() {
        return mHue;
    }
}
