// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps: the served AAR needs Play services and never calls back here).
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * A marker on a map, copied from its options when added. The map's stand-in hands in the
 * collection it keeps its markers in (remove takes the marker out of it) and what to run after
 * a change (redraw). Its fields are transient: they live on the map, not in the models that
 * Gson reads and writes beside a Marker.
 */
public final class Marker {

    private final transient String mId;
    private final transient Collection<Marker> mOwner;
    private final transient Runnable mOnChange;
    private transient LatLng mPosition;
    private transient String mTitle;
    private transient String mSnippet;
    private transient BitmapDescriptor mIcon;
    private transient float mAnchorU;
    private transient float mAnchorV;
    private transient boolean mVisible;
    private transient float mZIndex;
    private transient boolean mInfoWindowShown;

    public Marker(String id, MarkerOptions options, Collection<Marker> owner, Runnable onChange) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        mId = id;
        mOwner = owner;
        mOnChange = onChange;
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
        mIcon = options.getIcon();
        mAnchorU = options.getAnchorU();
        mAnchorV = options.getAnchorV();
        mVisible = options.isVisible();
        mZIndex = options.getZIndex();
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        mPosition = position;
        mOnChange.run();
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
        mOnChange.run();
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
        mOnChange.run();
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
        mOnChange.run();
    }

    public float getAnchorU() {
        return mAnchorU;
    }

    public float getAnchorV() {
        return mAnchorV;
    }

    public void setAnchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
        mOnChange.run();
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
        mOnChange.run();
    }

    public float getZIndex() {
        return mZIndex;
    }

    public void setZIndex(float zIndex) {
        mZIndex = zIndex;
        mOnChange.run();
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
        mOnChange.run();
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
        mOnChange.run();
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    public void remove() {
        mInfoWindowShown = false;
        mOwner.remove(this);
        mOnChange.run();
    }

    @Override
    public String toString() {
        return "Marker{" + mId + " " + mPosition + " " + mTitle + "}";
    }
}
