// Stand-in for com.google.android.gms.maps.model.Polyline (Google Maps: the served AAR needs Play services and never calls back here).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A line on a map, copied from its options when added. The map's stand-in hands in the
 * collection it keeps its polylines in (remove takes the line out of it) and what to run after
 * a change (redraw).
 */
public final class Polyline {

    private final transient String mId;
    private final transient Collection<Polyline> mOwner;
    private final transient Runnable mOnChange;
    private transient List<LatLng> mPoints;
    private transient float mWidth;
    private transient int mColor;
    private transient float mZIndex;
    private transient boolean mVisible;

    public Polyline(String id, PolylineOptions options, Collection<Polyline> owner, Runnable onChange) {
        mId = id;
        mOwner = owner;
        mOnChange = onChange;
        mPoints = new ArrayList<>(options.getPoints());
        mWidth = options.getWidth();
        mColor = options.getColor();
        mZIndex = options.getZIndex();
        mVisible = options.isVisible();
    }

    public String getId() {
        return mId;
    }

    /** A copy of the points. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<>(points);
        mOnChange.run();
    }

    public float getWidth() {
        return mWidth;
    }

    public void setWidth(float width) {
        mWidth = width;
        mOnChange.run();
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
        mOnChange.run();
    }

    public float getZIndex() {
        return mZIndex;
    }

    public void setZIndex(float zIndex) {
        mZIndex = zIndex;
        mOnChange.run();
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
        mOnChange.run();
    }

    public void remove() {
        mOwner.remove(this);
        mOnChange.run();
    }

    @Override
    public String toString() {
        return "Polyline{" + mId + " " + mPoints.size() + " points}";
    }
}
