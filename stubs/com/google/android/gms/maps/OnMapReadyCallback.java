// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps: the served AAR needs Play services and never calls back here).
package com.google.android.gms.maps;

/** Told when the map of a MapView can be used. */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
