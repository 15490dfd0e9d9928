/*
 * Drives the about-you wizard step inside a Robolectric-built TrainingPlanActivity, with the test
 * application reporting a user guid and a claimed bib. Each test calls open() to build the
 * activity, drain the main looper and take the step out of the wizard container. The first test
 * checks that the next button is blocked by a dialog until a previous race distance is chosen, and
 * that it then finishes the activity with RESULT_OK. The second test checks that the age field is
 * filled from a saved birth date in whole years and stays empty without one.
 */
package com.sybelix.trainingplans.fragments.trainingplanwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.activities.TrainingPlanActivity;
import com.sybelix.trainingplans.models.TrainingPlanModel;
import com.sybelix.trainingplans.testing.TrainingPlanTestApplication;
import nl.jalnedex.core.util.LiveTrackingSettings;
import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The about-you step in the wizard: its one required field and the age taken from the bib claim.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TrainingPlanTestApplication.class)
public class WizardAboutYouFragmentTest {

    private TrainingPlanTestApplication app;
    private TrainingPlanActivity activity;
    private WizardAboutYouFragment step;

    @Before
    public void setUp() {
        // The cast holds because @Config names TrainingPlanTestApplication as the application.
        app = (TrainingPlanTestApplication) RuntimeEnvironment.getApplication();
        // Set before any test calls open(), so the activity is built with a user guid present and
        // isBibClaimed() returning true.
        app.setUserGuid("5d1c9a7e-0b1f-4d2a-9c55-3f7e2a1b0c01");
        app.bibClaimed = true;
    }

    private void open() {
        activity = Robolectric.buildActivity(TrainingPlanActivity.class).setup().get();
        // Runs work posted during activity setup before the fragment is looked up in the wizard
        // container.
        shadowOf(Looper.getMainLooper()).idle();
        step = (WizardAboutYouFragment) activity.getSupportFragmentManager().findFragmentById(R.id.training_plan_wizard_container);
    }

    @Test
    public void nextNeedsThePreviousDistance() {
        open();
        TrainingPlanModel model = activity.getTrainingPlanModel();
        // Clearing the distance makes the step's check fail, so the first click must show the
        // dialog instead of finishing.
        model.Options.PreviousRaceDistanceInM = null;

        activity.findViewById(R.id.training_plan_wizard_next_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.training_plan_your_goal_fields_verification),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The dialog holds the wizard on this step, so the activity is still open.
        assertFalse(activity.isFinishing());

        Spinner distance = step.getView().findViewById(R.id.training_plan_previous_distance_spinner);
        // Spinner position 3 maps to 42195 m, as the assertion below shows; the idle lets the
        // selection reach the model.
        distance.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(42195, (int) model.Options.PreviousRaceDistanceInM);
        // A null result from validateInput means no error remains, so the next click may finish.
        assertNull(step.validateInput());

        activity.findViewById(R.id.training_plan_wizard_next_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void ageComesFromTheClaimedBirthDateAndStaysEmptyWithoutOne() {
        open();
        EditText age = step.getView().findViewById(R.id.training_plan_age_number_picker);
        assertEquals("", age.getText().toString());
        assertNull(activity.getTrainingPlanModel().Options.AgeInYears);

        // Full years only: the 30th birthday is tomorrow.
        LiveTrackingSettings.saveBirthDate(app, new DateTime().minusYears(30).plusDays(1));
        // A fresh activity is built so the step reads the birth date saved just above.
        open();
        age = step.getView().findViewById(R.id.training_plan_age_number_picker);
        // A birth date of 30 years ago plus one day counts as 29 completed years.
        assertEquals("29", age.getText().toString());
        assertEquals(29, (int) activity.getTrainingPlanModel().Options.AgeInYears);
    }
}
