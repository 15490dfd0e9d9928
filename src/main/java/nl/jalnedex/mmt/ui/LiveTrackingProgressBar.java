package nl.jalnedex.mmt.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.List;

import nl.jalnedex.mmt.api.models.livenew.EventRacesModel;
import nl.jalnedex.mmt.api.models.livenew.LegSummary;
import nl.jalnedex.mmt.api.models.livenew.LiveLegSummary;
import nl.jalnedex.mmt.api.models.livenew.LiveRacePosition;

/**
 * Horizontal progress bar of a participant in a race. A single sport race is one division; a
 * multisport race gets one division per leg, as wide as the leg's DisplayPercentage, each filled as
 * far as the participant has completed that leg.
 */
public class LiveTrackingProgressBar extends View {

    private static final int TRACK_COLOR = Color.rgb(224, 224, 224);

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mGap;

    /**
     * Width share of each division (summing to 1) and how far each is filled (0 to 1).
     */
    private float[] mShares = new float[]{1f};
    private float[] mFills = new float[]{0f};

    public LiveTrackingProgressBar(Context context) {
        this(context, null);
    }

    public LiveTrackingProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveTrackingProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTrackPaint.setColor(TRACK_COLOR);
        mFillPaint.setColor(Color.DKGRAY);
        mGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
    }

    public void setColor(int color) {
        mFillPaint.setColor(color);
        invalidate();
    }

    /**
     * One division filled to the given fraction (clamped to 0..1).
     */
    public void setSingleDivision(float fraction) {
        mShares = new float[]{1f};
        mFills = new float[]{clamp(fraction)};
        invalidate();
    }

    /**
     * One division per leg of the race. Legs without a DisplayPercentage share the bar by distance,
     * or equally when no leg has a distance either.
     */
    public void setDivision(EventRacesModel.EventRaceSummary race, LiveRacePosition position) {
        if (race == null || !race.hasLegs()) {
            setSingleDivision(0);
            return;
        }
        List<LegSummary> legs = race.legs;
        int count = legs.size();
        float[] shares = new float[count];
        float[] fills = new float[count];

        float percentageTotal = 0;
        float distanceTotal = 0;
        for (LegSummary leg : legs) {
            percentageTotal += Math.max(leg.DisplayPercentage, 0);
            distanceTotal += Math.max(leg.totalDistanceInM, 0);
        }

        for (int i = 0; i < count; i++) {
            LegSummary leg = legs.get(i);
            if (percentageTotal > 0) {
                shares[i] = Math.max(leg.DisplayPercentage, 0) / percentageTotal;
            } else if (distanceTotal > 0) {
                shares[i] = Math.max(leg.totalDistanceInM, 0) / distanceTotal;
            } else {
                shares[i] = 1f / count;
            }

            LiveLegSummary liveLeg = position != null ? position.getLegById(leg.Id) : null;
            fills[i] = liveLeg != null ? clamp(liveLeg.percentageCompleted / 100f) : 0f;
        }
        mShares = shares;
        mFills = fills;
        invalidate();
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        int count = mShares.length;
        float usable = width - mGap * (count - 1);
        if (usable <= 0 || bottom <= top) {
            return;
        }

        float left = getPaddingLeft();
        for (int i = 0; i < count; i++) {
            float divisionWidth = usable * mShares[i];
            canvas.drawRect(left, top, left + divisionWidth, bottom, mTrackPaint);
            if (mFills[i] > 0) {
                canvas.drawRect(left, top, left + divisionWidth * mFills[i], bottom, mFillPaint);
            }
            left += divisionWidth + mGap;
        }
    }
}
