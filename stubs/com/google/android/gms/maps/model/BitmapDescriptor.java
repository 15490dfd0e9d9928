// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps: the served AAR needs Play services and never calls back here).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker image: a bitmap, a drawable resource, or the default pin in a hue. */
public final class BitmapDescriptor {

    private final Bitmap mBitmap;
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
