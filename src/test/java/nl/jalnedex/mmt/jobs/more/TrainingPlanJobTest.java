package nl.jalnedex.mmt.jobs.more;

import static nl.jalnedex.mmt.jobs.testing.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sybelix.trainingplans.activities.TrainingPlanActivity;

import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.jobs.home.testing.HomeDriver;
import nl.jalnedex.mmt.jobs.testing.FreshProcessApp;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.activities.OnboardingActivity;
import nl.jalnedex.mmt.activities.WorkoutActivity;
import nl.jalnedex.mmt.activities.event.RaceOnboardingActivity;
import nl.jalnedex.mmt.testing.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The drawer's training plans, behind the log-in and bib-claim gates, and the home tile's training. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshProcessApp.class)
public class TrainingPlanJobTest {
    /** Seed account of the stand-in server. */
    private static final String USER_GUID = "5d1c9a7e-0b1f-4d2a-9c55-3f7e2a1b0c01";

    /**
     * A new StandInServerRule per test serves the account, plan and workout data these tests read.
     */
    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void theDrawerItemAsksForTheLoginThenForTheBibClaim() {
        MmtApplication app = MmtApplication.getApp();
        MainActivity main = startWithEvent();
        Intent started = drawer(main, R.id.nav_training_plan);
        assertEquals(TrainingPlanActivity.class.getName(), started.getComponent().getClassName());

        // With no user set, the plan screen sends the user to onboarding and finishes itself.
        TrainingPlanActivity plans = Robolectric.buildActivity(TrainingPlanActivity.class, started).setup().get();
        idle();
        assertEquals(OnboardingActivity.class.getName(), shadowOf(plans).getNextStartedActivity().getComponent().getClassName());
        assertTrue(plans.isFinishing());

        // With the seed user set, a new plan screen built from the same intent asks for the bib
        // claim, flagged for training plans.
        app.setUserGuid(USER_GUID);
        TrainingPlanActivity again = Robolectric.buildActivity(TrainingPlanActivity.class, started).setup().get();
        idle();
        Intent claim = shadowOf(again).getNextStartedActivity();
        assertEquals(RaceOnboardingActivity.class.getName(), claim.getComponent().getClassName());
        assertTrue(claim.hasExtra("trainingplans"));
    }

    @Test
    public void theTrainingOfTheHomeTileOpensTheWorkoutWithItsExercises() {
        MmtApplication.getApp().setUserGuid(USER_GUID);
        MainActivity main = startWithEvent();
        // The tile gets its click listener only once its workout has loaded, so the test polls for
        // it before reading the tile.
        waitFor(() -> HomeDriver.tile(main, "Training plan").findViewById(R.id.tile_training_plan_has_workout_layout).hasOnClickListeners());
        View tile = HomeDriver.tile(main, "Training plan");
        assertEquals("Week 3: Easy run 30 min", ((TextView) tile.findViewById(R.id.training_plan_overview_description)).getText().toString());
        tile.findViewById(R.id.tile_training_plan_has_workout_layout).performClick();
        idle();

        // The tile's tap starts the plan screen, which in turn starts the workout screen; each
        // follow checks the class asked for.
        WorkoutActivity workout = follow(follow(main, TrainingPlanActivity.class), WorkoutActivity.class);
        assertEquals("Warm-up walk", ((TextView) workout.findViewById(R.id.lblOefening)).getText().toString());
        // The counter reads "1 / 3": the first of the workout's three exercises.
        assertEquals("1 / 3", ((TextView) workout.findViewById(R.id.lblOefeningCounter)).getText().toString());
    }
}
