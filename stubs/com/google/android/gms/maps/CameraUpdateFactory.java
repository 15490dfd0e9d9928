// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps: the served AAR needs Play services and never calls back here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Makes camera moves. */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * The factory works without Maps being initialized, unlike the library, whose factory methods
     * throw NullPointerException until MapsInitializer or a map has set it up.
     */
    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, Projection.Frame frame) {
                return new CameraPosition(position.target, Projection.clampZoom(position.zoom), position.tilt, position.bearing);
            }
        });
    }

    /** Moves the target, keeping zoom, tilt and bearing. */
    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, Projection.Frame frame) {
                return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
            }
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, Projection.Frame frame) {
                return new CameraPosition(target, Projection.clampZoom(zoom), current.tilt, current.bearing);
            }
        });
    }

    /** Fits the bounds in the map's padded area; the map must have been laid out. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, Projection.Frame frame) {
                if (frame.width == 0 || frame.height == 0) {
                    throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
                }
                return Projection.fit(bounds, frame.width - frame.left - frame.right,
                        frame.height - frame.top - frame.bottom, padding, frame.density);
            }
        });
    }

    /** Fits the bounds in width x height pixels, usable before the map is laid out. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, Projection.Frame frame) {
                return Projection.fit(bounds, width, height, padding, frame.density);
            }
        });
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, Projection.Frame frame) {
                return new CameraPosition(current.target, Projection.clampZoom(zoom), current.tilt, current.bearing);
            }
        });
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1f);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1f);
    }

    public static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, Projection.Frame frame) {
                return new CameraPosition(current.target, Projection.clampZoom(current.zoom + amount), current.tilt, current.bearing);
            }
        });
    }
}
