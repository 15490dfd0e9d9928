/*
 * Robolectric test of the settings screen reached from the drawer of the main screen started by
 * AppSteps. It flips the units, pace and notification switches, checks that the notification
 * choice is written to the default shared preferences, then opens the workout screen and a fresh
 * settings screen to check that both read the stored choices back.
 */
package nl.jalnedex.mmt.jobs.more;

import static nl.jalnedex.mmt.jobs.testing.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.jobs.testing.FreshProcessApp;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.activities.SettingsActivity;
import nl.jalnedex.mmt.activities.WorkoutActivity;
import nl.jalnedex.mmt.testing.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The settings screen from the drawer: its choices are kept and the workout screen shows them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshProcessApp.class)
public class SettingsJobTest {

    /**
     * A new StandInServerRule per test serves the event the start opens.
     */
    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void unitsPaceAndNotificationsChosenInSettingsAreUsedByTheApp() {
        MmtApplication app = MmtApplication.getApp();
        MainActivity main = startWithEvent();
        // drawer returns the intent the drawer item started; the test builds the activity from it
        // itself.
        Intent started = drawer(main, R.id.nav_settings);
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        idle();

        CompoundButton metric = settings.findViewById(R.id.settings_units_metric);
        CompoundButton pace = settings.findViewById(R.id.settings_speed_in_pace);
        CompoundButton notifications = settings.findViewById(R.id.settings_notifications);
        // Metric units and notifications are on by default.
        assertTrue(metric.isChecked());
        assertTrue(notifications.isChecked());
        metric.performClick();
        // Pace is clicked only when on, so it ends off whatever its default.
        if (pace.isChecked()) {
            pace.performClick();
        }
        notifications.performClick();
        idle();
        // The default passed here is true, so false can only come from the stored choice.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(app.getString(R.string.settings_general_notifications_key), true));
        settings.finish();

        // the workout screen reads them
        Intent workoutIntent = new Intent(main, WorkoutActivity.class);
        WorkoutActivity workout = Robolectric.buildActivity(WorkoutActivity.class, workoutIntent).setup().get();
        idle();
        // With metric off and pace off, the workout screen shows miles and miles per hour.
        assertEquals("mi", ((TextView) workout.findViewById(R.id.lblAfstandUnit)).getText().toString());
        assertEquals("mph", ((TextView) workout.findViewById(R.id.lblSnelheidUnit)).getText().toString());

        // shown again as chosen
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        assertFalse(((CompoundButton) again.findViewById(R.id.settings_units_metric)).isChecked());
        assertFalse(((CompoundButton) again.findViewById(R.id.settings_speed_in_pace)).isChecked());
        assertFalse(((CompoundButton) again.findViewById(R.id.settings_notifications)).isChecked());
    }
}
