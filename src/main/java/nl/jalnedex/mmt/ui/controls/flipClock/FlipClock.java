/*
 * Counts down to a date shown as four digit flaps, built in setup. mTick recomputes the time left
 * through remaining and updates only the flaps whose number changed. It reposts itself every
 * second while the view is attached and has a date. setDate and onAttachedToWindow restart the
 * tick and onDetachedFromWindow stops it. mShown holds the last number on each flap, so a flap
 * flips only on a real change after its first value.
 */
package nl.jalnedex.mmt.ui.controls.flipClock;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.Locale;

import nl.jalnedex.mmt.R;

/**
 * Counts down to a date in four flaps: days, hours, minutes and seconds. It ticks by itself once
 * a second while it is attached to a window, and a flap flips when its number changes. Past the
 * date every flap shows zero.
 */
public class FlipClock extends LinearLayout {

    /**
     * One second in milliseconds, both the tick interval and the divisor for the time left.
     */
    private static final long SECOND = 1000L;

    /**
     * Value views in the order days, hours, minutes, seconds, matching the array from remaining.
     */
    private final TextView[] mValues = new TextView[4];
    /**
     * -1 means nothing shown yet, so the first value on each flap is set without the flip
     * animation.
     */
    private final long[] mShown = {-1, -1, -1, -1};
    private Date mDate;
    /**
     * Gates reposting, so a detached clock stops scheduling ticks.
     */
    private boolean mAttached;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            update();
            // The chain ends when the view is detached or the date is null, and onAttachedToWindow
            // or setDate starts it again.
            if (mAttached && mDate != null) {
                postDelayed(this, SECOND);
            }
        }
    };

    public FlipClock(Context context) {
        super(context);
        setup();
    }

    public FlipClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public FlipClock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int[] labels = {R.string.flip_clock_days, R.string.flip_clock_hours, R.string.flip_clock_minutes, R.string.flip_clock_seconds};
        for (int i = 0; i < labels.length; i++) {
            LinearLayout unit = new LinearLayout(getContext());
            unit.setOrientation(VERTICAL);
            unit.setGravity(Gravity.CENTER_HORIZONTAL);

            TextView value = new TextView(getContext());
            value.setGravity(Gravity.CENTER);
            value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            value.setTextColor(getResources().getColor(R.color.white));
            value.setBackgroundResource(R.drawable.flip_clock_flap);
            value.setText("00");
            unit.addView(value, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            TextView label = new TextView(getContext());
            label.setGravity(Gravity.CENTER);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            label.setText(labels[i]);
            unit.addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            // Zero width with weight 1 on each unit splits the row into four equal columns.
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            addView(unit, params);
            mValues[i] = value;
        }
    }

    /**
     * Sets the moment to count down to and shows the time left at once.
     */
    public void setDate(Date date) {
        mDate = date;
        // Removes any pending tick before running one now, so there is never more than one chain
        // of reposted ticks.
        removeCallbacks(mTick);
        mTick.run();
    }

    /**
     * Days, hours, minutes and seconds from now until the date, all zero once it has passed.
     */
    static long[] remaining(Date date, long nowMs) {
        // Partial seconds are dropped. For example 90061 s left gives 1 day (86400), 3661 s → 1
        // hour, 61 s → 1 minute, 1 s; a null or past date gives all zeros.
        long left = date == null ? 0 : Math.max(0, date.getTime() - nowMs) / SECOND;
        return new long[]{left / 86400, (left % 86400) / 3600, (left % 3600) / 60, left % 60};
    }

    private void update() {
        long[] parts = remaining(mDate, System.currentTimeMillis());
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != mShown[i]) {
                boolean flip = mShown[i] != -1;
                mShown[i] = parts[i];
                // Two digits at least; a count of 100 days or more prints all its digits.
                mValues[i].setText(String.format(Locale.US, "%02d", parts[i]));
                if (flip) {
                    // The flap starts edge-on and turns back flat over 250 ms, which is the flip.
                    mValues[i].setRotationX(-90f);
                    mValues[i].animate().rotationX(0f).setDuration(250).start();
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
        // Clears a tick already posted by setDate before posting a new one, so two chains are
        // never running.
        removeCallbacks(mTick);
        post(mTick);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared before removing callbacks so that no tick still running can repost itself.
        mAttached = false;
        removeCallbacks(mTick);
        super.onDetachedFromWindow();
    }
}
