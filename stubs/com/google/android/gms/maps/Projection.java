// Stand-in for com.google.android.gms.maps.Projection (Google Maps: the served AAR needs Play services and never calls back here).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Screen pixels <-> coordinates for one camera and map size (Web Mercator, 256 dp tiles, the
 * camera target at the centre of the map's padded area).
 */
public final class Projection {

    /**
     * Fixed limits here, while the Maps SDK's maximum zoom varies with the map type and the place
     * shown.
     */
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    /** The map's size and padding in pixels, and the screen density. */
    static final class Frame {
        final int width;
        final int height;
        final int left;
        final int top;
        final int right;
        final int bottom;
        final float density;

        Frame(int width, int height, int left, int top, int right, int bottom, float density) {
            this.width = width;
            this.height = height;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.density = density;
        }

        double centerX() {
            return left + (width - left - right) / 2.0;
        }

        double centerY() {
            return top + (height - top - bottom) / 2.0;
        }
    }

    private final CameraPosition mCamera;
    private final Frame mFrame;

    Projection(CameraPosition camera, Frame frame) {
        mCamera = camera;
        mFrame = frame;
    }

    /**
     * Only the camera target and zoom are used; tilt and bearing are ignored, unlike the Maps SDK,
     * whose projection follows a rotated or tilted camera.
     */
    public Point toScreenLocation(LatLng location) {
        double world = worldSize(mCamera.zoom, mFrame.density);
        double dx = x(location.longitude) - x(mCamera.target.longitude);
        if (dx > 0.5) {
            dx -= 1.0;
        } else if (dx < -0.5) {
            dx += 1.0;
        }
        double dy = y(location.latitude) - y(mCamera.target.latitude);
        return new Point((int) Math.round(mFrame.centerX() + dx * world), (int) Math.round(mFrame.centerY() + dy * world));
    }

    public LatLng fromScreenLocation(Point point) {
        double world = worldSize(mCamera.zoom, mFrame.density);
        double fx = x(mCamera.target.longitude) + (point.x - mFrame.centerX()) / world;
        double fy = Math.max(0.0, Math.min(1.0, y(mCamera.target.latitude) + (point.y - mFrame.centerY()) / world));
        return new LatLng(lat(fy), lng(fx));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, mFrame.height));
        LatLng nearRight = fromScreenLocation(new Point(mFrame.width, mFrame.height));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(mFrame.width, 0));
        LatLngBounds bounds;
        if (mFrame.width >= worldSize(mCamera.zoom, mFrame.density)) {
            bounds = new LatLngBounds(new LatLng(nearLeft.latitude, -180.0), new LatLng(farLeft.latitude, 179.999999));
        } else {
            bounds = new LatLngBounds(new LatLng(nearLeft.latitude, nearLeft.longitude),
                    new LatLng(farRight.latitude, farRight.longitude));
        }
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }

    /** Camera showing the bounds within width x height pixels less the padding on each side. */
    static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, float density) {
        int w = width - 2 * padding;
        int h = height - 2 * padding;
        if (w <= 0 || h <= 0) {
            throw new IllegalStateException("View size is too small after padding is applied.");
        }
        double west = x(bounds.southwest.longitude);
        double east = x(bounds.northeast.longitude);
        if (east < west) {
            east += 1.0;
        }
        double north = y(bounds.northeast.latitude);
        double south = y(bounds.southwest.latitude);
        double zoomX = east > west ? log2(w / (256.0 * density * (east - west))) : MAX_ZOOM;
        double zoomY = south > north ? log2(h / (256.0 * density * (south - north))) : MAX_ZOOM;
        float zoom = clampZoom((float) Math.min(zoomX, zoomY));
        return new CameraPosition(new LatLng(lat((north + south) / 2.0), lng((west + east) / 2.0)), zoom, 0f, 0f);
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }

    private static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    private static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the world's height, 0 at the top. */
    private static double y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double lng(double x) {
        return x * 360.0 - 180.0;
    }

    private static double lat(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
