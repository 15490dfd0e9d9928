/*
 * Drives BibNumberFragment inside RaceOnboardingActivity with StandInServerRule as the server.
 * Next is pressed four times: without a birth date, without a bib, with a bib the server does not
 * match, and with the matching bib. The two missing-field errors appear right after the click's
 * idle. The server's answers are polled for with waitFor. After the match, LiveTrackingSettings
 * holds the bib, birth date and participant race id, the activity holds the external id, and the
 * container shows GPSPermissionFragment.
 */
package nl.jalnedex.mmt.fragments.raceonboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import nl.jalnedex.core.util.LiveTrackingSettings;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.event.RaceOnboardingActivity;
import nl.jalnedex.mmt.testing.StandInServerRule;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The bib form of the claim wizard: birth date first, then the bib; a pair the server does not
 * match shows its reason and saves nothing; a matching pair is saved and leads to the GPS step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MmtApplication.class)
public class BibNumberFragmentTest {

    /** Seed account of the stand-in server; the same person runs with bib 1, born 1990-03-14. */
    private static final String USER_GUID = "5d1c9a7e-0b1f-4d2a-9c55-3f7e2a1b0c01";

    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void formChecksThenServerMatchSavesTheClaimAndGoesToTheGpsStep() throws Exception {
        MmtApplication app = MmtApplication.getApp();
        // Clearing earlier tracking data makes the bib tag start as null, which the mismatch check
        // relies on.
        app.setUserGuid(USER_GUID);
        LiveTrackingSettings.clearTrackMe(app);

        RaceOnboardingActivity activity = Robolectric.buildActivity(RaceOnboardingActivity.class).setup().get();
        // The activity may place the fragment later, so the test polls for it.
        waitFor(() -> container(activity) instanceof BibNumberFragment);
        BibNumberFragment form = (BibNumberFragment) container(activity);
        TextView error = form.getView().findViewById(R.id.race_onboarding_form_error_textview);
        EditText bib = form.getView().findViewById(R.id.race_onboarding_bib_number_input);

        next(form);
        assertEquals(activity.getString(R.string.race_onboarding_error_enter_birthday), error.getText().toString());

        // The birth date is written straight into the fragment's field; its 12:00 time does not
        // matter, since only the date is compared below.
        form.mDateOfBirth = new DateTime(1990, 3, 14, 12, 0);
        next(form);
        assertEquals(activity.getString(R.string.race_onboarding_error_enter_bib), error.getText().toString());

        // Bib 2 belongs to someone born on another day.
        bib.setText("2");
        next(form);
        String noMatch = activity.getString(R.string.onboarding_bibconnect_status_no_match_with_bib);
        waitFor(() -> noMatch.equals(error.getText().toString()));
        // A mismatch saves no bib tag.
        assertNull(LiveTrackingSettings.getBibTag(app));

        bib.setText("1");
        next(form);
        waitFor(() -> container(activity) instanceof GPSPermissionFragment);
        assertEquals("1", LiveTrackingSettings.getBibTag(app));
        // Only the local date is compared, so the time of day stored with the birth date does not
        // matter.
        assertEquals(new DateTime(1990, 3, 14, 0, 0).toLocalDate(), LiveTrackingSettings.getBirthDate(app).toLocalDate());
        assertTrue(LiveTrackingSettings.getParticipantRaceId(app) > 0);
        assertEquals("R1001", activity.getExternalId());
    }

    private static Fragment container(RaceOnboardingActivity activity) {
        // The wizard shows its current step in this container; the test checks its class to know
        // which step is on screen.
        return activity.getSupportFragmentManager().findFragmentById(R.id.race_onboarding_container);
    }

    /**
     * Clicks Next and idles the looper, so the form's own errors are on screen when this returns.
     */
    private static void next(BibNumberFragment form) {
        form.getView().findViewById(R.id.race_onboarding_bib_next_button).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms for up to 30 s, idling the main looper each time; the final assertion
     * fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
