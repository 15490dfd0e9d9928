/*
 * Computes the shorter side of a visible map region in metres, and moves a map camera to a point
 * or to fit bounds while tolerating a map that cannot take camera updates yet. tryMoveCamera
 * obtains the map asynchronously and, if the camera update throws, initializes the maps library
 * and retries after the next layout pass or, when the view tree observer is no longer alive, once
 * the map has loaded. tryMoveCameraToBounds falls back to zero padding and then gives up silently.
 */
package nl.jalnedex.mmt.util;

import android.annotation.SuppressLint;
import android.location.Location;
import android.util.Log;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import nl.sybelix.common.converters.DpConverter;

public class MapUtil {

    /**
     * Builds three corners of the bounds and measures the top edge (northeast to northwest) and
     * the right edge (northeast to southeast) with Location.distanceTo. The smaller value is
     * returned, so a wide but short view reports its short side; a region about 3 km wide and 2 km
     * tall gives about 2000.
     */
    public static float getMeasuredDistance(LatLngBounds bounds){
        Location northeast = new Location("northeast");
        northeast.setLatitude(bounds.northeast.latitude);
        northeast.setLongitude(bounds.northeast.longitude);

        Location northwest = new Location("northwest");
        northwest.setLatitude(bounds.northeast.latitude);
        northwest.setLongitude(bounds.southwest.longitude);

        Location southeast = new Location("southeast");
        southeast.setLatitude(bounds.southwest.latitude);
        southeast.setLongitude(bounds.northeast.longitude);

        float horizontalDistance = northeast.distanceTo(northwest);
        float verticalDistance = northeast.distanceTo(southeast);
        Log.i("MapUtil", northwest.toString() + ", " + northeast.toString() + ", " + southeast.toString());
        return Math.min(horizontalDistance, verticalDistance);
    }

    /**
     * Does nothing when the view is null. A failed attempt schedules one more call to this same
     * method, so each further failure schedules another retry.
     */
    public static void tryMoveCamera(final MapView mapView, final LatLng loc, final int zoomLevel, final boolean animate) {
        if (mapView != null)
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                try {
                    if (animate) googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, zoomLevel));
                    else googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, zoomLevel));
                } catch (Exception e) {
                    // CameraUpdateFactory cannot build updates before the maps library is
                    // initialized, so initialization is done here before the retry.
                    MapsInitializer.initialize(mapView.getContext());

                    if(mapView.getViewTreeObserver().isAlive())
                    {
                        mapView.getViewTreeObserver().addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @SuppressLint("NewApi")
                                    @Override
                                    public void onGlobalLayout() {
                                        // The listener removes itself first so the retry runs on
                                        // one layout pass only; removeOnGlobalLayoutListener needs
                                        // API 16, hence the lint suppression.
                                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        tryMoveCamera(mapView, loc, zoomLevel, animate);
                                    }
                                });
                    } else {
                        if(googleMap != null){
                            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                @Override
                                public void onMapLoaded() {
                                    if(loc != null) tryMoveCamera(mapView, loc, zoomLevel, animate);
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Width and height are the pixel size the bounds should fit into, and the padding is converted
     * from dp. If the move throws IllegalStateException it is tried once more without padding; a
     * second failure is swallowed and the camera stays where it was.
     */
    public static void tryMoveCameraToBounds(GoogleMap map, LatLngBounds bounds, int width, int height, int paddingInDp){
        try {
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, DpConverter.dpToPx(paddingInDp)));
        } catch (IllegalStateException e){
            try {
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, 0));
            } catch (IllegalStateException e2){

            }
        }
    }
}
