/*
 * Checks that FlipClock, given a target date, shows the time left as two-digit flaps for days,
 * hours, minutes and seconds, and that a date already past shows all zeros. The clock is read back
 * through its child views, so each flap must be a LinearLayout whose first child is the TextView
 * with the number.
 */
package nl.jalnedex.mmt.ui.controls.flipClock;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlipClockTest {

    private static String flaps(FlipClock clock) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < clock.getChildCount(); i++) {
            TextView value = (TextView) ((LinearLayout) clock.getChildAt(i)).getChildAt(0);
            shown.append(i == 0 ? "" : ":").append(value.getText());
        }
        return shown.toString();
    }

    @Test
    public void showsDaysHoursMinutesAndSecondsLeftAndZeroOnceStarted() {
        FlipClock clock = new FlipClock(RuntimeEnvironment.getApplication());
        // Stands for 3 days, 4 hours, 5 minutes and 30 seconds: (76 * 60 + 5) * 60 + 30 = 273930
        // seconds.
        long left = ((3L * 24 + 4) * 60 + 5) * 60 + 30;

        // Half a second of slack, so the clock reads 30 seconds while the test runs.
        clock.setDate(new Date(System.currentTimeMillis() + left * 1000 + 500));
        assertEquals("03:04:05:30", flaps(clock));

        clock.setDate(new Date(System.currentTimeMillis() - 60000));
        assertEquals("00:00:00:00", flaps(clock));
    }
}
