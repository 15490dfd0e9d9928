/*
 * Draws the recorded run on a Google map held in a child MapView. The map arrives asynchronously:
 * until onMapReady stores it, every drawing call returns early, and tekenAlles then redraws from
 * scratch. Each updateDisplay copies all samples from DataPointSafe, resets the polyline to them,
 * moves the position pin, and pans the camera only when the last point changed. Each split gets
 * one pin, tracked by the highest bucket number drawn so far. clearAndRemoveAllSessionData resets
 * that number along with the map.
 */
package nl.jalnedex.core.ui.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.activity.ActivitySubscriptionManager;
import nl.jalnedex.core.activity.DataPoint;
import nl.jalnedex.core.activity.DataPointSafe;
import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.core.interfaces.ActivityActivityListener;

/**
 * The map of the workout being recorded: the route so far, a pin at the start, at every finished
 * split and at the current position, and the camera following the runner. The host forwards its
 * lifecycle (create, resume, pause, destroy, lowMemory, onSaveInstanceState) to the map inside.
 */
public class ActivityMapView extends FrameLayout implements ActivityActivityListener {
    /**
     * Zoom level used for every camera move and animation.
     */
    private static final float ZOOM = 16f;
    private static final int ROUTE_KLEUR = Color.rgb(0x1E, 0x88, 0xE5);
    private static final float ROUTE_BREEDTE = 10f;

    /**
     * Created in the constructor, so it exists before create() forwards onCreate to it.
     */
    private final MapView mMapView;
    /**
     * Null until the async map callback fires; every drawing method checks it.
     */
    private GoogleMap mMap;
    /**
     * Null until the first updateDisplay with samples. While it is null, onSignalReceived may
     * still jump the camera.
     */
    private Polyline mRoute;
    /**
     * Reused and moved rather than added again on each update.
     */
    private Marker mPositie;
    private LatLng mStart;
    /**
     * Last point the camera was animated to, so an unchanged position does not restart the
     * animation.
     */
    private LatLng mGevolgd;
    /**
     * Highest split number already pinned. Buckets at or below it are skipped, so a split seen by
     * both updateDisplay and createMapPin gets one pin.
     */
    private int mGetekendePins;

    public ActivityMapView(Context context) {
        this(context, null);
    }

    public ActivityMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMapView = new MapView(context);
        addView(mMapView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public MapView getMapView() {
        return mMapView;
    }

    public void create(Bundle savedInstanceState) {
        mMapView.onCreate(savedInstanceState);
        // The map may arrive after init(), so the ready callback draws everything itself.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                tekenAlles();
            }
        });
    }

    /** Starts following the run; start is where the camera looks before the first fix (may be null). */
    public void init(BaseApplication app, LatLng start) {
        mStart = start;
        ActivitySubscriptionManager.getInstance().subscribe(this);
        // With the map already there, redraw now; otherwise onMapReady does it.
        if (mMap != null) {
            tekenAlles();
        }
    }

    @Override
    public void resume() {
        mMapView.onResume();
        updateDisplay();
    }

    @Override
    public void pause() {
        mMapView.onPause();
    }

    public void destroy() {
        ActivitySubscriptionManager.getInstance().unsubscribe(this);
        mMapView.onDestroy();
    }

    public void lowMemory() {
        mMapView.onLowMemory();
    }

    public void onSaveInstanceState(Bundle outState) {
        mMapView.onSaveInstanceState(outState);
    }

    /** The run is forgotten: its route and pins go. */
    @Override
    public void clearAndRemoveAllSessionData() {
        // The references are nulled even without a map. The next updateDisplay then adds a new
        // polyline and start pin instead of updating ones that clear() removed.
        if (mMap != null) {
            mMap.clear();
        }
        mRoute = null;
        mPositie = null;
        mGevolgd = null;
        mGetekendePins = 0;
    }

    /** A run starts: the map shows it from scratch. */
    @Override
    public void prepareTraining() {
        tekenAlles();
    }

    /** Brings the route and the position pin up to the last sample and follows it. */
    @Override
    public void updateDisplay() {
        // Without a map or samples nothing changes; the route stays as it was.
        if (mMap == null) return;
        List<DataPoint> punten = DataPointSafe.getCopyOfDataPoints();
        if (punten.isEmpty()) return;
        List<LatLng> route = new ArrayList<>(punten.size());
        for (DataPoint punt : punten) {
            route.add(new LatLng(punt.latitude, punt.longitude));
        }
        // First draw after a clear: the polyline and the green start pin at the first sample are
        // added once, since later calls only set points.
        if (mRoute == null) {
            mRoute = mMap.addPolyline(new PolylineOptions().addAll(route).color(ROUTE_KLEUR).width(ROUTE_BREEDTE));
            mMap.addMarker(new MarkerOptions().position(route.get(0)).title("Start")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
        } else {
            mRoute.setPoints(route);
        }
        LatLng laatste = route.get(route.size() - 1);
        if (mPositie == null) {
            mPositie = mMap.addMarker(new MarkerOptions().position(laatste)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
        } else {
            mPositie.setPosition(laatste);
        }
        // A null mGevolgd (after a clear) never equals the point, so the first sample always
        // animates the camera.
        if (!laatste.equals(mGevolgd)) {
            mGevolgd = laatste;
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(laatste, ZOOM));
        }
        // Catches up on splits finished while the map was missing or cleared. For example, with
        // splits 1, 2 and 3 listed in that order and a mark of 0, all three get pins and the mark
        // ends at 3.
        for (IntervalBucket bucket : DataPointSafe.getCopyOfIntervallen()) {
            if (!bucket.isOefening && bucket.number > mGetekendePins) {
                createMapPin(bucket);
            }
        }
    }

    /** A pin where a split ended, with its number, time and pace. */
    @Override
    public void createMapPin(IntervalBucket bucket) {
        // Exercise buckets get no pin, and a number at or below the mark is already drawn.
        if (mMap == null || bucket.isOefening || bucket.number <= mGetekendePins) return;
        mGetekendePins = bucket.number;
        // The mark is raised before the marker is added, so the title is the split number and the
        // snippet is the duration and speed separated by two spaces.
        mMap.addMarker(new MarkerOptions()
                .position(new LatLng(bucket.latitude, bucket.longitude))
                .title(String.valueOf(bucket.number))
                .snippet(RunDataFormatter.secondesToDisplay(bucket.getDuurInSecondes(), false) + "  "
                        + RunDataFormatter.getFormattedSpeed(bucket.getGemiddeldeSnelheid(), true, false))
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
    }

    @Override
    public void locationChanged(Location location) {
        updateDisplay();
    }

    @Override
    public void onSignalReceived(Location location) {
        // Before any route exists, the fix jumps the camera without animation to the runner; after
        // that updateDisplay follows.
        if (mMap != null && mRoute == null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), ZOOM));
        }
    }

    @Override
    public void updateGpsSignal(BaseApplication app) {
    }

    @Override
    public void onStatusMessageChanged() {
    }

    @Override
    public void updateLiveTab() {
    }

    @Override
    public void pushTestData(Activity activity, String sessionDefinitionName) {
    }

    /** Draws the map anew: the start position, or the run so far with all its pins. */
    private void tekenAlles() {
        // Starts from an empty map and a pin mark of 0, so updateDisplay draws every split pin
        // again.
        clearAndRemoveAllSessionData();
        if (mMap == null) return;
        // mStart only places the camera; if samples exist, updateDisplay then animates to the last
        // one.
        if (mStart != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mStart, ZOOM));
        }
        updateDisplay();
    }
}
