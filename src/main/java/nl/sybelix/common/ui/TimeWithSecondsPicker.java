/*
 * A horizontal row of three NumberPickers (hours 0–99, minutes 0–59, seconds 0–59) separated by
 * ":" labels. The setter and getter convert between a total in seconds and the three wheels, so
 * the largest total is 359999 (99:59:59). TimeWatcher is the callback that
 * TimePickerWithSecondsDialog calls with the split values.
 */
package nl.sybelix.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Locale;

/**
 * Picks a duration as hours, minutes and seconds (e.g. a race time), side by side.
 */
public class TimeWithSecondsPicker extends LinearLayout {

    /**
     * Told the chosen time: the hours, the minutes and the seconds.
     */
    public interface TimeWatcher {
        void onTimeChanged(int hours, int minutes, int seconds);
    }

    private static final int MAX_HOURS = 99;

    private final NumberPicker mHours;
    private final NumberPicker mMinutes;
    private final NumberPicker mSeconds;

    public TimeWithSecondsPicker(Context context) {
        this(context, null);
    }

    public TimeWithSecondsPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        mHours = addPicker(context, MAX_HOURS);
        addSeparator(context);
        mMinutes = addPicker(context, 59);
        addSeparator(context);
        mSeconds = addPicker(context, 59);
    }

    private NumberPicker addPicker(Context context, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        // Values show as two digits with a leading zero, and Locale.US keeps the digits ASCII
        // whatever the device locale.
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format(Locale.US, "%02d", value);
            }
        });
        addView(picker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return picker;
    }

    private void addSeparator(Context context) {
        TextView separator = new TextView(context);
        separator.setText(":");
        // The padding is in pixels, so the gap does not scale with screen density.
        separator.setPadding(8, 0, 8, 0);
        addView(separator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows a duration; hours beyond the picker's range are capped.
     */
    public void setDuurInSecondes(int seconds) {
        // Negative totals show as 00:00:00. Only the hours are capped: for example, 400000 seconds
        // is 111 h 6 min 40 s and shows as 99:06:40, which reads back as 356800.
        int value = Math.max(0, seconds);
        mHours.setValue(Math.min(value / 3600, MAX_HOURS));
        mMinutes.setValue((value % 3600) / 60);
        mSeconds.setValue(value % 60);
    }

    /**
     * The chosen duration in seconds.
     */
    public int getDuurInSecondes() {
        // Within range this is the inverse of the setter; for example, 1:02:05 gives 3725.
        return mHours.getValue() * 3600 + mMinutes.getValue() * 60 + mSeconds.getValue();
    }
}
