// Stand-in for de.passsy.holocircularprogressbar.HoloCircularProgressBar (library not served by any registry).
package de.passsy.holocircularprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring showing progress from 0 to 1, clockwise from the top, with a marker line across the
 * ring at the marker progress.
 */
public class HoloCircularProgressBar extends View {

    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcBounds = new RectF();
    private final float mStrokeWidth;
    private float mProgress;
    private float mMarkerProgress;

    public HoloCircularProgressBar(Context context) {
        this(context, null);
    }

    public HoloCircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * This stub ignores attrs and defStyle, so the 10dp stroke and the three colours are fixed,
     * whereas the library reads its stroke width, colours and starting progress from styled
     * attributes.
     */
    public HoloCircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mStrokeWidth = 10 * getResources().getDisplayMetrics().density;
        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setStrokeWidth(mStrokeWidth);
        mBackgroundPaint.setColor(0xFFD0D0D0);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(mStrokeWidth);
        mProgressPaint.setColor(0xFF33B5E5);
        mMarkerPaint.setStyle(Paint.Style.STROKE);
        mMarkerPaint.setStrokeWidth(mStrokeWidth / 3);
        mMarkerPaint.setColor(0xFF404040);
    }

    /** Progress from 0 to 1; values outside are clamped. */
    public void setProgress(float progress) {
        mProgress = clamp(progress);
        invalidate();
    }

    public float getProgress() {
        return mProgress;
    }

    /** Marker position from 0 to 1; values outside are clamped. */
    public void setMarkerProgress(float markerProgress) {
        mMarkerProgress = clamp(markerProgress);
        invalidate();
    }

    public float getMarkerProgress() {
        return mMarkerProgress;
    }

    private static float clamp(float value) {
        return Float.isNaN(value) ? 0f : Math.max(0f, Math.min(1f, value));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.min(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float radius = (size - mStrokeWidth) / 2f;
        if (radius <= 0) {
            return;
        }
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        mArcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawCircle(cx, cy, radius, mBackgroundPaint);
        canvas.drawArc(mArcBounds, -90f, 360f * mProgress, false, mProgressPaint);

        // The marker is always drawn and no thumb is drawn at the end of the arc; the library lets
        // both be turned on or off.
        double angle = Math.toRadians(360.0 * mMarkerProgress - 90.0);
        float inner = radius - mStrokeWidth;
        float outer = radius + mStrokeWidth / 2f;
        canvas.drawLine(cx + (float) Math.cos(angle) * inner, cy + (float) Math.sin(angle) * inner,
                cx + (float) Math.cos(angle) * outer, cy + (float) Math.sin(angle) * outer, mMarkerPaint);
    }
}
