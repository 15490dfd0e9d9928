/*
 * Robolectric tests of TrainingPlanActivity running against TrainingPlanTestApplication, whose
 * fields (user guid, bib claimed, planAllowed) drive the gates and whose counters record them.
 * Each scenario opens the activity through open(). It then checks whether the activity finished,
 * whether a fragment sits in the wizard container, and which activity was started. The first test
 * changes application state step by step, so its order matters: logged out, logged in without a
 * bib, claimed, then plan refused.
 */
package com.sybelix.trainingplans.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.testing.TrainingPlanTestApplication;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel;
import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The host's gates before the wizard (log-in, bib claim, permission to start a plan) and the
 * training picked on the home tile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TrainingPlanTestApplication.class)
public class TrainingPlanActivityTest {

    private TrainingPlanTestApplication app;

    @Before
    public void setUp() {
        app = (TrainingPlanTestApplication) RuntimeEnvironment.getApplication();
    }

    private static ActivityController<TrainingPlanActivity> open() {
        // setup() takes the activity through create, start and resume, and idling the main looper
        // then runs work it posted, before any check.
        ActivityController<TrainingPlanActivity> c = Robolectric.buildActivity(TrainingPlanActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static Fragment step(TrainingPlanActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.training_plan_wizard_container);
    }

    @Test
    public void gatesComeBeforeTheWizard() {
        TrainingPlanActivity a = open().get();
        assertTrue(a.isFinishing());
        assertNull(step(a));
        assertEquals(TrainingPlanTestApplication.LoginActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The application records that the login was started for training plans.
        assertTrue(app.isLoginForTrainingPlans());

        // Logged in without a bib: the bib claim opens over the screen; back without a claim ends it.
        app.setUserGuid("5d1c9a7e-0b1f-4d2a-9c55-3f7e2a1b0c01");
        ActivityController<TrainingPlanActivity> c = open();
        assertFalse(app.isLoginForTrainingPlans());
        assertEquals(1, app.bibClaimsStarted);
        assertFalse(c.get().isFinishing());
        assertNull(step(c.get()));
        // Pausing and resuming stands for returning from the bib claim. Without a claim the
        // activity finishes, and the count staying at 1 shows no second claim was started.
        c.pause().resume();
        assertTrue(c.get().isFinishing());
        assertEquals(1, app.bibClaimsStarted);

        // Claimed in the bib claim: back on the screen the wizard starts.
        c = open();
        // The claim is set between opening and resuming, as a claim made in the bib claim screen
        // would be. The extra idle lets the wizard fragment be added before the check.
        app.setBibClaimedForTrainingPlans(true);
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(c.get().isFinishing());
        assertNotNull(step(c.get()));

        // The host does not allow a plan.
        app.planAllowed = false;
        // The guid and claim from the steps above still hold, so the refusal alone makes the
        // activity finish without a wizard.
        a = open().get();
        assertTrue(a.isFinishing());
        assertNull(step(a));
    }

    @Test
    public void aTrainingPickedOnTheTileOpensTheWorkout() {
        app.setUserGuid("5d1c9a7e-0b1f-4d2a-9c55-3f7e2a1b0c01");
        StatistiekenVoorGebruikerModel.InschrijvingSamenvatting training = new StatistiekenVoorGebruikerModel.InschrijvingSamenvatting();
        training.Titel = "Week 3: Easy run 30 min";
        // EventBus keeps a sticky event until it is removed, so the activity finds it at start.
        // The last assertion shows the activity removed it after starting the workout.
        EventBus.getDefault().postSticky(training);

        TrainingPlanActivity a = open().get();
        assertTrue(a.isFinishing());
        assertEquals(TrainingPlanTestApplication.WorkoutActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNull(EventBus.getDefault().getStickyEvent(StatistiekenVoorGebruikerModel.InschrijvingSamenvatting.class));
    }
}
