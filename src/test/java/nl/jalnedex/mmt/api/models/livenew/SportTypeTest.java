/*
 * Checks SportType in two roles: as a field Gson fills from the race feed's string codes in
 * LegSummary, and as the formatter of distance and speed per sport. Formatting reads the unit
 * choice from MmtApplication's settings, so each test sets speedUnitIsMetric first, and the
 * distance test sets it back to metric at its end.
 */
package nl.jalnedex.mmt.api.models.livenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;

import nl.jalnedex.core.Settings;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Sport types of races and legs: the codes of the feed, and how distance and speed are shown per
 * sport in the user's units.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MmtApplication.class)
public class SportTypeTest {

    @Test
    public void feedCodesMapToSportsAndTheirIcons() {
        // Gson maps the feed's keys to LegSummary's fields: SportType to sportType and DistanceInM
        // to totalDistanceInM. Sport codes come as strings.
        LegSummary[] legs = new Gson().fromJson(
                "[{\"Id\":1,\"SportType\":\"3\",\"DistanceInM\":1500,\"DisplayPercentage\":10},"
                        + "{\"Id\":2,\"SportType\":\"103\"},{\"Id\":3,\"SportType\":\"2\"},{\"Id\":4,\"SportType\":\"99\"}]",
                LegSummary[].class);

        assertEquals(SportType.SWIMMING, legs[0].sportType);
        assertEquals(1500, legs[0].totalDistanceInM);
        assertEquals(R.drawable.multisport_swimming, legs[0].sportType.getIconResId());
        assertEquals(SportType.TRANSITION, legs[1].sportType);
        // TRANSITION has no icon and reports -1.
        assertEquals(-1, SportType.TRANSITION.getIconResId());
        assertEquals(SportType.CYCLING, legs[2].sportType);
        // An unknown code leaves the sport empty.
        assertNull(legs[3].sportType);
    }

    @Test
    public void distancesFollowTheUnitSettingAndNeverPassTheTotal() {
        Settings settings = MmtApplication.getApp().getSettings();
        settings.speedUnitIsMetric(true);
        assertEquals("2.5km / 5km", SportType.RUNNING.formatDistance(2500, 5000));
        // Progress past the total is shown as the total: 5200 of 5000 m gives 5km / 5km.
        assertEquals("5km / 5km", SportType.RUNNING.formatDistance(5200, 5000));
        // With zero progress only the total is shown.
        assertEquals("5km", SportType.RUNNING.formatDistance(0, 5000));
        // Short totals (a pool) stay in the small unit.
        assertEquals("25m / 50m", SportType.SWIMMING.formatDistance(25, 50));

        settings.speedUnitIsMetric(false);
        // 10000 m ≈ 6.21 mi shows as 6.2mi. In yards, 50 m ≈ 54.7 and 100 m ≈ 109.4 show as 54 and
        // 109, so the yard figures are rounded down.
        assertEquals("6.2mi", SportType.RUNNING.formatDistance(0, 10000));
        assertEquals("54yd / 109yd", SportType.SWIMMING.formatDistance(50, 100));
        settings.speedUnitIsMetric(true);
    }

    @Test
    public void speedIsPaceForRunningPer100mForSwimmingAndSpeedOtherwise() {
        MmtApplication.getApp().getSettings().speedUnitIsMetric(true);
        // Speeds are in km/h: 12 km/h is 5:00 per km, and 3 km/h is 50 m a minute, 2:00 per 100 m.
        // A transition has no speed and shows a dash.
        assertEquals("5:00 min/km", SportType.RUNNING.formatSpeed(12).toString());
        assertEquals("2:00 /100m", SportType.SWIMMING.formatSpeed(3).toString());
        assertEquals("30km/h", SportType.CYCLING.formatSpeed(30).toString());
        assertEquals("-", SportType.TRANSITION.formatSpeed(30).toString());
    }
}
