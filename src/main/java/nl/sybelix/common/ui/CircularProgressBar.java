/*
 * A View that draws a gray track ring with a blue arc over it. The arc's sweep is progress/max of
 * a full circle, starting at twelve o'clock. setMax and setProgress only store a value and
 * invalidate. onDraw recomputes the stroke width and oval from the current content size on every
 * draw, so the ring follows the view's size without extra state.
 */
package nl.sybelix.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as the progress goes from 0 to max.
 */
public class CircularProgressBar extends View {

    private static final int TRACK_COLOR = Color.argb(0x40, 0x80, 0x80, 0x80);
    private static final int PROGRESS_COLOR = Color.rgb(0x2E, 0x9C, 0xDB);

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mMax = 100;
    private float mProgress;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setColor(TRACK_COLOR);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(PROGRESS_COLOR);
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    /**
     * Clamped to 0..max.
     */
    public void setProgress(float progress) {
        // This clamps against the max set at the time of the call, so set the max first. For
        // example, with max 100, a progress of 150 is stored as 100 and -5 is stored as 0.
        mProgress = Math.max(0f, Math.min(progress, mMax));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The ring is bounded by a square on the smaller content side. Nothing is drawn until both
        // content sides are positive.
        float size = Math.min(width, height);
        if (size <= 0) {
            return;
        }
        // The stroke is a tenth of the size, and the oval is inset by half a stroke so the stroke
        // stays inside the square. For example, with 200×100 content: size 100, stroke 10, and a
        // 90×90 oval that starts 55 px right of the left padding and 5 px below the top padding.
        float stroke = size / 10f;
        mTrackPaint.setStrokeWidth(stroke);
        mProgressPaint.setStrokeWidth(stroke);

        float left = getPaddingLeft() + (width - size) / 2f + stroke / 2f;
        float top = getPaddingTop() + (height - size) / 2f + stroke / 2f;
        mOval.set(left, top, left + size - stroke, top + size - stroke);

        canvas.drawArc(mOval, 0, 360, false, mTrackPaint);
        if (mMax > 0 && mProgress > 0) {
            // Angle -90 is twelve o'clock and the sweep runs clockwise; for example, progress 25
            // of max 100 sweeps 90 degrees. The mMax > 0 check keeps the division from running
            // with a zero max.
            canvas.drawArc(mOval, -90, 360f * mProgress / mMax, false, mProgressPaint);
        }
    }
}
