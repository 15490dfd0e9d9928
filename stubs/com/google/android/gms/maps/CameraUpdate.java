// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps: the served AAR needs Play services and never calls back here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move, worked out against the map's current camera and size when applied. */
public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition current, Projection.Frame frame);
    }

    private final Move mMove;

    CameraUpdate(Move move) {
        mMove = move;
    }

    CameraPosition apply(CameraPosition current, Projection.Frame frame) {
        return mMove.apply(current, frame);
    }
}
