package nl.norbero.fundrunner.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import nl.jalnedex.mmt.testing.StandInServerRule;
import nl.norbero.fundrunner.R;
import nl.norbero.fundrunner.activities.MainActivity;
import nl.norbero.fundrunner.activities.OnboardingActivity;
import nl.norbero.fundrunner.fragments.onboarding.WelcomeFragment;
import nl.norbero.fundrunner.testing.FundRunnerTestRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Fundrunner's onboarding screens against the stand-in server. */
@RunWith(FundRunnerTestRunner.class)
public class FundrunnerOnboardingJobTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    /**
     * Runs only the tasks already queued on the main looper; it does not wait for work on other
     * threads.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Same limits as the run tests' helper: up to 1500 rounds of 20 ms sleep and an idle, about 30
     * s, before "timed out".
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static OnboardingActivity start() {
        OnboardingActivity a = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        idle();
        return a;
    }

    private static void type(OnboardingActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Returns null when the message view is not VISIBLE, so a hidden message can be told apart
     * from a shown empty one.
     */
    private static String message(OnboardingActivity a) {
        TextView m = a.findViewById(R.id.login_message);
        return m.getVisibility() == View.VISIBLE ? m.getText().toString() : null;
    }

    @Test
    public void emailLogInShowsEmptyFieldAndWrongPasswordMessagesThenGoesHome() throws Exception {
        OnboardingActivity a = start();
        a.findViewById(R.id.log_in_button).performClick();
        idle();
        type(a, R.id.login_username, "sanne@example.com");
        // Only the username is filled in, so the missing password is reported locally before any
        // request; one idle is enough to see it.
        a.findViewById(R.id.mmt_fragment_login_button).performClick();
        idle();
        assertEquals(a.getString(R.string.onboarding_log_in_status_invalid_password), message(a));

        type(a, R.id.login_password, "RunSlow");
        a.findViewById(R.id.mmt_fragment_login_button).performClick();
        // Waits for the message to change away from the missing-password text, because the
        // wrong-password answer comes from the server; asserting right after the click could still
        // read the old text.
        waitFor(() -> !a.getString(R.string.onboarding_log_in_status_invalid_password).equals(message(a)));
        assertEquals(a.getString(R.string.onboarding_log_in_status_invalid_credentials), message(a));
        // After the failed log-in no activity may have been started.
        assertNull(shadowOf(a).getNextStartedActivity());

        type(a, R.id.login_password, "RunFast2024");
        a.findViewById(R.id.mmt_fragment_login_button).performClick();
        // With the right password the screen must finish, and the intent it started must name the
        // main activity.
        waitFor(a::isFinishing);
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void emailSignUpShowsWelcomeOnlyAfterTheServerAnswers() throws Exception {
        OnboardingActivity a = start();
        a.findViewById(R.id.sign_up_email).performClick();
        idle();
        type(a, R.id.sign_up_email_address, "lotte.jansen@example.com");
        type(a, R.id.onboarding_sign_up_password, "Lopen123");
        a.findViewById(R.id.onboarding_sign_up_button).performClick();
        idle();
        // The missing name is rejected locally, so one idle after the click is enough.
        assertEquals(a.getString(R.string.onboarding_log_in_status_invalid_name), message(a));

        type(a, R.id.sign_up_full_name, "Lotte Jansen");
        a.findViewById(R.id.onboarding_sign_up_button).performClick();
        // what the tap itself does, without running the server's answer that may be queued already
        a.getSupportFragmentManager().executePendingTransactions();
        Fragment shown = a.getSupportFragmentManager().findFragmentById(R.id.onboarding_activity_container);
        // Checked right after the pending fragment transactions ran and before any further idle,
        // so a welcome screen here would mean the tap itself showed it.
        assertFalse("welcome before the server answered", shown instanceof WelcomeFragment);
        // Only after the server's answer has been delivered through the looper must the welcome
        // fragment appear with its accept-terms button.
        waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.onboarding_activity_container) instanceof WelcomeFragment);
        assertTrue(a.findViewById(R.id.accept_terms_button).isShown());
    }

    @Test
    public void facebookCancelKeepsTheStartScreenWithoutSpinner() throws Exception {
        OnboardingActivity a = start();
        a.findViewById(R.id.sign_up_facebook).performClick();
        // A 100 ms sleep followed by one idle gives the social sign-up time to end as cancelled.
        // The loading view must then be GONE, the log-in button still shown and no activity
        // started.
        Thread.sleep(100);
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.fragment_signup_loading).getVisibility());
        assertTrue(a.findViewById(R.id.log_in_button).isShown());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
