/*
 * Checks how saveTargetSetting and getTargetSetting store a run target by goal number (1 distance,
 * 2 time, 3 speed). Goal 0 writes both distance and time, zeros included. Goals 2 and 3 write only
 * their own value and keep the earlier one when the new value is 0. Goal 5 writes nothing. Both
 * tests use the Robolectric application context, and an unset goal reads as 0.
 */
package nl.jalnedex.mmt.fragments.workout.setuprun;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import nl.jalnedex.core.activity.Inschrijving;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The run-target store the race cards read (1 distance, 2 time, 3 speed, ...): which goal stores
 * which value, and when an earlier value is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class TargetSettingsHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sets the goal through setDoel and the three values as public fields, so a test can fill
     * values a goal should ignore and check that they stay unwritten.
     */
    private static Inschrijving target(int doel, int meters, int seconds, float speed) {
        Inschrijving inschrijving = new Inschrijving();
        inschrijving.setDoel(doel);
        inschrijving.AfstandInMeters = meters;
        inschrijving.StreeftijdInSecondes = seconds;
        inschrijving.DoelSnelheid = speed;
        return inschrijving;
    }

    @Test
    public void distanceAndTimeGoalStoresBothEvenZero() {
        // Nothing has been saved yet, so the time reads 0 rather than failing.
        assertEquals(0f, TargetSettingsHelper.getTargetSetting(context, 2), 0f);

        // Goal 0 writes the distance in meters under key 1 and the time in seconds under key 2, so
        // both read back as 21097 and 6300.
        TargetSettingsHelper.saveTargetSetting(context, target(0, 21097, 6300, 12f));
        assertEquals(21097f, TargetSettingsHelper.getTargetSetting(context, 1), 0f);
        assertEquals(6300f, TargetSettingsHelper.getTargetSetting(context, 2), 0f);
        // Speed belongs to goal 3 only.
        assertEquals(0f, TargetSettingsHelper.getTargetSetting(context, 3), 0f);

        // A second goal-0 save with time 0 overwrites the stored 6300 with 0, unlike the
        // single-value goals below.
        TargetSettingsHelper.saveTargetSetting(context, target(0, 10000, 0, 0f));
        assertEquals(10000f, TargetSettingsHelper.getTargetSetting(context, 1), 0f);
        assertEquals(0f, TargetSettingsHelper.getTargetSetting(context, 2), 0f);
    }

    @Test
    public void singleGoalsKeepTheEarlierValueForZeroAndUnknownGoalsStoreNothing() {
        // Each save touches only its goal's key, so saving the speed under goal 3 leaves the 3000
        // seconds under key 2 in place.
        TargetSettingsHelper.saveTargetSetting(context, target(2, 0, 3000, 0f));
        TargetSettingsHelper.saveTargetSetting(context, target(3, 0, 0, 11.5f));
        assertEquals(3000f, TargetSettingsHelper.getTargetSetting(context, 2), 0f);
        assertEquals(11.5f, TargetSettingsHelper.getTargetSetting(context, 3), 0f);

        // Both values are 0 here, so both earlier values survive; the 5000 meters on the goal-2
        // target are never written to key 1.
        TargetSettingsHelper.saveTargetSetting(context, target(2, 5000, 0, 0f));
        TargetSettingsHelper.saveTargetSetting(context, target(3, 0, 0, 0f));
        assertEquals(3000f, TargetSettingsHelper.getTargetSetting(context, 2), 0f);
        assertEquals(11.5f, TargetSettingsHelper.getTargetSetting(context, 3), 0f);
        // Goal 2 leaves the distance alone.
        assertEquals(0f, TargetSettingsHelper.getTargetSetting(context, 1), 0f);

        // Goal 5 matches no known goal: distance stays 0, time stays 3000, and key 5 reads 0
        // although every value on the target is set.
        TargetSettingsHelper.saveTargetSetting(context, target(5, 7000, 4000, 9f));
        assertEquals(0f, TargetSettingsHelper.getTargetSetting(context, 1), 0f);
        assertEquals(3000f, TargetSettingsHelper.getTargetSetting(context, 2), 0f);
        assertEquals(0f, TargetSettingsHelper.getTargetSetting(context, 5), 0f);
    }
}
