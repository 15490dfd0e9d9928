// Stand-in for com.google.android.gms.maps.MapView (Google Maps: the served AAR needs Play services and never calls back here).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A view holding one GoogleMap. It draws a plain background with the map's polylines, markers
 * and open info windows; getMapAsync hands the map over on the main looper. The host forwards
 * its lifecycle; the camera is kept across onSaveInstanceState / onCreate.
 */
public class MapView extends FrameLayout {

    private static final String KEY_CAMERA = "com.google.android.gms.maps.MapView.camera";

    private final GoogleMap mMap = new GoogleMap(this);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mResumed;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    /**
     * Any thread may call this here, unlike the library, which throws IllegalStateException unless
     * it is called on the main thread.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        double[] camera = savedInstanceState != null ? savedInstanceState.getDoubleArray(KEY_CAMERA) : null;
        if (camera != null && camera.length == 5) {
            mMap.restoreCamera(new CameraPosition(new LatLng(camera[0], camera[1]), (float) camera[2], (float) camera[3], (float) camera[4]));
        }
    }

    /**
     * Empty here, as are onStop and onLowMemory; the library passes these calls on to the map it
     * renders.
     */
    public void onStart() {
    }

    public void onResume() {
        mResumed = true;
        invalidate();
    }

    public void onPause() {
        mResumed = false;
    }

    public void onStop() {
    }

    public void onDestroy() {
        mResumed = false;
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = mMap.getCameraPosition();
        outState.putDoubleArray(KEY_CAMERA, new double[]{camera.target.latitude, camera.target.longitude, camera.zoom, camera.tilt, camera.bearing});
    }

    /** Whether the host has resumed the view (and not paused or destroyed it since). */
    public boolean isResumed() {
        return mResumed;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            mMap.onLaidOut();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger lifting counts, as a tap where it lifts; unlike the library, dragging or
        // pinching never pans, zooms or turns the camera.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            mMap.tap((int) event.getX(), (int) event.getY());
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A flat colour stands in for every type but none, where the library draws tiles for
        // normal, satellite, terrain and hybrid.
        canvas.drawColor(mMap.getMapType() == GoogleMap.MAP_TYPE_NONE ? Color.WHITE : 0xFFE8E4DA);
        Projection projection = mMap.getProjection();

        List<Polyline> polylines = new ArrayList<>(mMap.polylinesForDrawing());
        Collections.sort(polylines, new Comparator<Polyline>() {
            @Override
            public int compare(Polyline a, Polyline b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        for (Polyline polyline : polylines) {
            List<LatLng> points = polyline.getPoints();
            if (!polyline.isVisible() || points.size() < 2) {
                continue;
            }
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                Point p = projection.toScreenLocation(points.get(i));
                if (i == 0) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            mPaint.setColor(polyline.getColor());
            mPaint.setStrokeWidth(polyline.getWidth());
            canvas.drawPath(path, mPaint);
        }

        List<Marker> markers = new ArrayList<>(mMap.markersForDrawing());
        Collections.sort(markers, new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        mPaint.setStyle(Paint.Style.FILL);
        for (Marker marker : markers) {
            if (marker.isVisible()) {
                drawMarker(canvas, marker, markerBox(marker, projection.toScreenLocation(marker.getPosition())));
            }
        }
    }

    private void drawMarker(Canvas canvas, Marker marker, int[] box) {
        BitmapDescriptor icon = marker.getIcon();
        Bitmap bitmap = icon != null ? icon.getBitmap() : null;
        Drawable drawable = icon != null && icon.getResourceId() != 0 ? getResources().getDrawable(icon.getResourceId()) : null;
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, box[0], box[1], null);
        } else if (drawable != null) {
            drawable.setBounds(box[0], box[1], box[2], box[3]);
            drawable.draw(canvas);
        } else {
            // A marker without an image is a circle tinted by its hue, where the library draws its
            // pin-shaped default marker.
            mPaint.setColor(Color.HSVToColor(new float[]{icon != null ? icon.getHue() : 0f, 1f, 0.9f}));
            canvas.drawCircle((box[0] + box[2]) / 2f, (box[1] + box[3]) / 2f, (box[2] - box[0]) / 2f, mPaint);
        }
        // Only the title is drawn, in a plain box; the library's default info window also shows
        // the snippet.
        if (marker.isInfoWindowShown() && marker.getTitle() != null) {
            float density = getResources().getDisplayMetrics().density;
            mPaint.setTextSize(14 * density);
            float width = mPaint.measureText(marker.getTitle()) + 16 * density;
            float left = (box[0] + box[2]) / 2f - width / 2f;
            mPaint.setColor(Color.WHITE);
            canvas.drawRect(left, box[1] - infoWindowHeight(), left + width, box[1], mPaint);
            mPaint.setColor(Color.BLACK);
            canvas.drawText(marker.getTitle(), left + 8 * density, box[1] - 10 * density, mPaint);
        }
    }

    /** Height of an info window, drawn above its marker. */
    int infoWindowHeight() {
        return Math.round(32 * getResources().getDisplayMetrics().density);
    }

    /** The marker's image rectangle {left, top, right, bottom} around its anchor at the given pixel. */
    int[] markerBox(Marker marker, Point at) {
        BitmapDescriptor icon = marker.getIcon();
        int size = Math.round(24 * getResources().getDisplayMetrics().density);
        int width = size;
        int height = size;
        if (icon != null && icon.getBitmap() != null) {
            width = icon.getBitmap().getWidth();
            height = icon.getBitmap().getHeight();
        } else if (icon != null && icon.getResourceId() != 0) {
            Drawable drawable = getResources().getDrawable(icon.getResourceId());
            if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                width = drawable.getIntrinsicWidth();
                height = drawable.getIntrinsicHeight();
            }
        }
        int left = Math.round(at.x - marker.getAnchorU() * width);
        int top = Math.round(at.y - marker.getAnchorV() * height);
        return new int[]{left, top, left + width, top + height};
    }
}
