// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps: the served AAR needs Play services and never calls back here).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a MapView: keeps the markers, polylines and camera it is given and has its view
 * redraw them. No tiles. Taps on the view (or clickMarker / clickInfoWindow / clickMap) reach the
 * listeners as the user's taps would; camera changes are reported on the main looper.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        /** Returns true when it handled the click (no default centring and info window). */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView mView;
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private final Runnable mRedraw = new Runnable() {
        @Override
        public void run() {
            mView.postInvalidate();
        }
    };
    private int mNextId;
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), Projection.MIN_ZOOM, 0f, 0f);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private int mPaddingLeft;
    private int mPaddingTop;
    private int mPaddingRight;
    private int mPaddingBottom;
    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private OnMapClickListener mOnMapClickListener;
    private OnMapLoadedCallback mOnMapLoadedCallback;

    GoogleMap(MapView view) {
        mView = view;
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + mNextId++, options, mMarkers, mRedraw);
        mMarkers.add(marker);
        mRedraw.run();
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline("pl" + mNextId++, options, mPolylines, mRedraw);
        mPolylines.add(polyline);
        mRedraw.run();
        return polyline;
    }

    /** Removes every marker and polyline. */
    public final void clear() {
        mMarkers.clear();
        mPolylines.clear();
        mRedraw.run();
    }

    /** The markers on the map now, in the order they were added. */
    public final List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    /** The polylines on the map now, in the order they were added. */
    public final List<Polyline> getPolylines() {
        return new ArrayList<>(mPolylines);
    }

    public final CameraPosition getCameraPosition() {
        return mCamera;
    }

    public final void moveCamera(CameraUpdate update) {
        final CameraPosition position = update.apply(mCamera, frame());
        mCamera = position;
        mRedraw.run();
        final OnCameraChangeListener listener = mOnCameraChangeListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onCameraChange(position);
                }
            });
        }
    }

    /** Moves at once; there is no animation to watch. */
    public final void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public final void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    public final Projection getProjection() {
        return new Projection(mCamera, frame());
    }

    public final UiSettings getUiSettings() {
        return mUiSettings;
    }

    public final void setMapType(int type) {
        mMapType = type;
        mRedraw.run();
    }

    public final int getMapType() {
        return mMapType;
    }

    public final void setPadding(int left, int top, int right, int bottom) {
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;
        mRedraw.run();
    }

    public final void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public final boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    /** The device's last known location while the my-location layer is on, else null. */
    @Deprecated
    public final Location getMyLocation() {
        if (!mMyLocationEnabled) {
            return null;
        }
        LocationManager manager = (LocationManager) mView.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        try {
            Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    @Deprecated
    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    /** Called once the map view has a size (at once, on the main looper, if it has one). */
    public final void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mOnMapLoadedCallback = callback;
        if (mView.getWidth() > 0 && mView.getHeight() > 0) {
            onLaidOut();
        }
    }

    /** A tap on the marker: the listener first; unless it handled it, centre on it and show its info window. */
    public void clickMarker(Marker marker) {
        if (mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        for (Marker other : mMarkers) {
            if (other != marker && other.isInfoWindowShown()) {
                other.hideInfoWindow();
            }
        }
        marker.showInfoWindow();
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

    /** A tap on the marker's open info window. */
    public void clickInfoWindow(Marker marker) {
        if (mOnInfoWindowClickListener != null) {
            mOnInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** A tap on the map away from markers: closes info windows, then tells the listener. */
    public void clickMap(LatLng point) {
        for (Marker marker : getMarkers()) {
            if (marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
            }
        }
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(point);
        }
    }

    /** A tap at a view pixel: on a marker (topmost first), on its info window, or on the map. */
    void tap(int x, int y) {
        Projection projection = getProjection();
        List<Marker> markers = getMarkers();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (!marker.isVisible()) {
                continue;
            }
            int[] box = mView.markerBox(marker, projection.toScreenLocation(marker.getPosition()));
            if (marker.isInfoWindowShown() && marker.getTitle() != null
                    && x >= box[0] && x <= box[2] && y >= box[1] - mView.infoWindowHeight() && y < box[1]) {
                clickInfoWindow(marker);
                return;
            }
            if (x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3]) {
                clickMarker(marker);
                return;
            }
        }
        clickMap(projection.fromScreenLocation(new Point(x, y)));
    }

    void onLaidOut() {
        final OnMapLoadedCallback callback = mOnMapLoadedCallback;
        mOnMapLoadedCallback = null;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }

    void restoreCamera(CameraPosition camera) {
        mCamera = camera;
    }

    List<Marker> markersForDrawing() {
        return mMarkers;
    }

    List<Polyline> polylinesForDrawing() {
        return mPolylines;
    }

    private Projection.Frame frame() {
        return new Projection.Frame(mView.getWidth(), mView.getHeight(), mPaddingLeft, mPaddingTop, mPaddingRight,
                mPaddingBottom, mView.getResources().getDisplayMetrics().density);
    }
}
