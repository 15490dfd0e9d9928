package nl.jalnedex.mmt.jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import nl.jalnedex.core.util.LiveTrackingSettings;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.activities.OnboardingActivity;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;
import nl.sybelix.common.fragments.BrowserDialog;
import nl.jalnedex.core.ui.Navigation;
import nl.jalnedex.mmt.activities.event.RaceOnboardingActivity;
import nl.jalnedex.mmt.fragments.event.livetracking.ParticipantDetailFragment;
import nl.jalnedex.mmt.fragments.onboarding.MmtLoginFragment;
import nl.jalnedex.mmt.fragments.raceonboarding.BibNumberFragment;
import nl.jalnedex.mmt.fragments.raceonboarding.GPSPermissionFragment;
import nl.jalnedex.mmt.fragments.raceonboarding.SocialSharesFragment;
import nl.jalnedex.mmt.fragments.onboarding.StartOnboardingFragment;
import nl.jalnedex.mmt.fragments.onboarding.MmtSignUpFragment;
import nl.jalnedex.mmt.fragments.onboarding.WelcomeFragment;
import nl.jalnedex.mmt.jobs.live.testing.LiveRule;
import nl.jalnedex.mmt.testing.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Event app jobs of the account: the sign-in options from the track-me log-in gate (e-mail sign-up
 * through the welcome step, e-mail log-in, Facebook cancel, skip), log-out, and the bib-claim
 * wizard (bib and birth date, GPS consent, share pages, own detail at the end).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MmtApplication.class)
public class SignInJobsTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void trackMeGateOpensSignUpWhoseServerAnswerLeadsThroughWelcomeToTheBibClaim() throws Exception {
        MmtApplication app = MmtApplication.getApp();
        MainActivity main = launch();
        // Opens the live tracking section directly, without going through the drawer.
        main.MenuItemSelected(Navigation.MenuItems.LiveTracking);
        idle();
        // Not logged in, track me shows the sign-in options dialog instead of the bib claim.
        main.findViewById(R.id.button_track_me).performClick();
        idle();
        // The options fragment is looked up by the tag it was shown under, and its dialog must be
        // showing.
        StartOnboardingFragment options = (StartOnboardingFragment) main.getSupportFragmentManager().findFragmentByTag("");
        assertTrue(options.getDialog().isShowing());
        options.getView().findViewById(R.id.sign_up_email).performClick();
        // peek leaves the intent queued so start can take it, and keeps it as the request that
        // receives the result at the end.
        Intent register = shadowOf(main).peekNextStartedActivity();
        OnboardingActivity onboarding = start(main, OnboardingActivity.class);
        View form = container(onboarding).getView();
        assertTrue(container(onboarding) instanceof MmtSignUpFragment);
        TextView message = form.findViewById(R.id.signup_message);

        // Empty name: the form's own check, nothing is sent.
        ((EditText) form.findViewById(R.id.sign_up_email_address)).setText("mila@example.com");
        ((EditText) form.findViewById(R.id.sign_up_password)).setText("Sprint99");
        // The full name is still empty, so the form rejects the entry itself and shows its message
        // before any request.
        form.findViewById(R.id.sign_up_button).performClick();
        idle();
        assertEquals(View.VISIBLE, message.getVisibility());
        assertFalse(message.getText().toString().isEmpty());

        // The seeded account's address: the server refuses and its message is shown.
        ((EditText) form.findViewById(R.id.sign_up_full_name)).setText("Mila de Vries");
        ((EditText) form.findViewById(R.id.sign_up_email_address)).setText("sanne@example.com");
        form.findViewById(R.id.sign_up_button).performClick();
        // The progress dialog is skipped; the wait ends only when another dialog, the server's
        // refusal, is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(app.isLoggedIn());
        // Dismissed so the next round's dialog checks don't see this one.
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) form.findViewById(R.id.sign_up_email_address)).setText("mila@example.com");
        ((CheckBox) form.findViewById(R.id.checkbox_nieuwsbrief)).setChecked(true);
        // A new address with the newsletter box checked; the server accepts it, and the app is
        // logged in by the time the welcome step shows.
        form.findViewById(R.id.sign_up_button).performClick();
        waitFor(() -> container(onboarding) instanceof WelcomeFragment);
        assertTrue(app.isLoggedIn());
        View welcome = container(onboarding).getView();
        ((CheckBox) welcome.findViewById(R.id.checkbox_terms_privacy)).setChecked(true);
        // The terms box must be checked first; accepting then finishes onboarding with
        // RESULT_LOGGED_IN.
        welcome.findViewById(R.id.accept_terms_button).performClick();
        waitFor(onboarding::isFinishing);
        assertEquals(OnboardingActivity.RESULT_LOGGED_IN, shadowOf(onboarding).getResultCode());

        // The result goes back to the gate, which goes on to claim a bib.
        shadowOf(main).receiveResult(register, OnboardingActivity.RESULT_LOGGED_IN, null);
        idle();
        // Logged in now, the gate goes straight on to the bib-claim wizard.
        assertEquals(RaceOnboardingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logInChecksTheServerFacebookCancelStaysAndSkipGoesOn() throws Exception {
        MmtApplication app = MmtApplication.getApp();
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        idle();

        // On this runner the Facebook button ends with the progress hidden, no activity started
        // and no log-in, as after a cancel.
        onboarding.findViewById(R.id.sign_up_facebook).performClick();
        idle();
        assertEquals(View.INVISIBLE, onboarding.findViewById(R.id.onboarding_start_progress).getVisibility());
        assertNull(shadowOf(onboarding).getNextStartedActivity());
        assertFalse(app.isLoggedIn());

        onboarding.findViewById(R.id.log_in_button).performClick();
        idle();
        assertTrue(container(onboarding) instanceof MmtLoginFragment);
        View form = container(onboarding).getView();
        TextView message = form.findViewById(R.id.login_message);
        ((EditText) form.findViewById(R.id.login_username)).setText("sanne@example.com");
        ((EditText) form.findViewById(R.id.login_password)).setText("RunSlow");
        // The first attempt uses a wrong password: the form's message appears and the app stays
        // logged out.
        form.findViewById(R.id.mmt_fragment_login_button).performClick();
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertFalse(app.isLoggedIn());

        ((EditText) form.findViewById(R.id.login_password)).setText("RunFast2024");
        // With the right password, onboarding finishes and starts MainActivity.
        form.findViewById(R.id.mmt_fragment_login_button).performClick();
        waitFor(onboarding::isFinishing);
        assertTrue(app.isLoggedIn());
        assertEquals(MainActivity.class.getName(), shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());

        // Logs out first so the second onboarding starts from a logged-out app.
        app.logout();
        OnboardingActivity skipping = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        idle();
        // Skip starts MainActivity without logging in.
        skipping.findViewById(R.id.skip_log_in).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(skipping).getNextStartedActivity().getComponent().getClassName());
        assertFalse(app.isLoggedIn());
    }

    @Test
    public void logOutDropsOwnBibFromFollowedAndClearsTrackMe() throws Exception {
        MmtApplication app = MmtApplication.getApp();
        // Setting a user guid and name is enough for the app to count as logged in; the assertion
        // after logout checks the reverse.
        app.setUserGuid("5d1c9a7e-0b1f-4d2a-9c55-3f7e2a1b0c01");
        app.setUserName("Sanne Jansen");
        LiveTrackingSettings.saveBibTag(app, "1");
        Registration own = new Registration();
        own.Bibtag = "1";
        Registration other = new Registration();
        other.Bibtag = "7";
        // Follows two participants: one with the own bib tag "1" and one with "7".
        app.getLiveTrackingManager().mCurrentlyTrackingParticipants = new ArrayList<>(Arrays.asList(own, other));

        // Logout clears the saved bib tag and removes from the followed list only the participant
        // with the own bib, so only "7" remains.
        app.logout();
        assertFalse(app.isLoggedIn());
        assertNull(LiveTrackingSettings.getBibTag(app));
        assertEquals(1, app.getLiveTrackingManager().mCurrentlyTrackingParticipants.size());
        assertEquals("7", app.getLiveTrackingManager().mCurrentlyTrackingParticipants.get(0).Bibtag);
    }

    @Test
    public void bibClaimWizardSendsGpsConsentConnectsSharesAndOpensOwnDetail() throws Exception {
        MmtApplication app = MmtApplication.getApp();
        app.setUserGuid("5d1c9a7e-0b1f-4d2a-9c55-3f7e2a1b0c01");
        app.setUserName("Sanne Jansen");
        // Location permission is granted beforehand so the GPS step needs no prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = launch();
        main.MenuItemSelected(Navigation.MenuItems.LiveTracking);
        idle();
        // Already logged in, track me starts RaceOnboardingActivity directly.
        main.findViewById(R.id.button_track_me).performClick();
        RaceOnboardingActivity wizard = start(main, RaceOnboardingActivity.class);
        waitFor(() -> step(wizard) instanceof BibNumberFragment);

        View form = step(wizard).getView();
        // Tapping the birth-date field opens a DatePickerDialog. DatePicker months count from 0,
        // so (1990, 2, 14) is 14 March 1990.
        form.findViewById(R.id.race_onboarding_dob_input).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 2, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((EditText) form.findViewById(R.id.race_onboarding_bib_number_input)).setText("1");
        form.findViewById(R.id.race_onboarding_bib_next_button).performClick();
        waitFor(() -> step(wizard) instanceof GPSPermissionFragment);

        View gps = step(wizard).getView();
        ((CompoundButton) gps.findViewById(R.id.race_onboarding_gps_switch)).setChecked(true);
        // Checking the switch stores the GPS consent right away, before next is pressed.
        assertTrue(LiveTrackingSettings.getGpsTrackingPermission(app));
        gps.findViewById(R.id.race_onboarding_bib_next_button).performClick();
        waitFor(() -> step(wizard) instanceof SocialSharesFragment);

        // Twitter connects through the server's page: the switch stays on after the dialog closes.
        View shares = step(wizard).getView();
        // The switches only get a change listener once the server's follow status has arrived, so
        // taps before that would be lost.
        CompoundButton twitter = shares.findViewById(R.id.race_onboarding_share_twitter_switch);
        // the switches answer taps once the server has told the follow status
        waitFor(() -> checkedListener(twitter) != null);
        // Tapping the Twitter row opens a BrowserDialog whose web view loads the server's connect
        // page for event 2210.
        shares.findViewById(R.id.race_onboarding_share_twitter_container).performClick();
        idle();
        Dialog page = ShadowDialog.getLatestDialog();
        WebView web = page.findViewById(R.id.browser_dialog_webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains("/twitter/starttwitterconnect?eventid=2210"));
        // what the page tells the screen: the success alone, no cancellation when it closes after it
        List<Integer> told = new ArrayList<>();
        // Reads the dialog's private listener, the share screen. The replacement below records
        // each result and forwards it, so the screen still reacts.
        BrowserDialog.DialogResultListener screen = LiveRule.field(BrowserDialog.class, "mListener", page);
        ((BrowserDialog) page).setDialogResultListener((result, response) -> {
            told.add(result);
            screen.onDialogResult(result, response);
        });
        // Feeds the success address to the web view client as if the page had navigated there. The
        // dialog closes, the switch stays on, and only the success result is reported.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8765/twitter/twitterconnectsuccess");
        idle();
        assertFalse(page.isShowing());
        assertTrue(twitter.isChecked());
        assertEquals(Arrays.asList(BrowserDialog.TWITTER_CONNECT_SUCCESS), told);

        // Facebook: the user backs out of the page, the switch goes off again.
        CompoundButton facebook = shares.findViewById(R.id.race_onboarding_share_facebook_switch);
        shares.findViewById(R.id.race_onboarding_share_facebook_container).performClick();
        idle();
        // Cancelling the dialog stands for backing out of the page, so the Facebook switch turns
        // off again.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertFalse(facebook.isChecked());

        // Done starts an intent flagged WIZARD_COMPLETED. MainActivity built from it ends on the
        // own participant detail.
        shares.findViewById(R.id.race_onboarding_done_button).performClick();
        Intent done = shadowOf(wizard).getNextStartedActivity();
        assertTrue(done.getBooleanExtra(RaceOnboardingActivity.WIZARD_COMPLETED, false));
        MainActivity detail = Robolectric.buildActivity(MainActivity.class, done).setup().get();
        waitFor(() -> detail.getSupportFragmentManager().findFragmentById(R.id.main_activity_container) instanceof ParticipantDetailFragment);
    }

    /**
     * The wizard's current step is the fragment in race_onboarding_container.
     */
    static Fragment step(RaceOnboardingActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.race_onboarding_container);
    }

    /**
     * Resolves the launcher activity from the package, as a home screen would, and asserts it is
     * MainActivity before building it with the same intent.
     */
    static MainActivity launch() {
        MmtApplication app = MmtApplication.getApp();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name;
        assertEquals(MainActivity.class.getName(), name);
        intent.setClassName(app, name);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    /**
     * Takes the intent the given activity last started, checks its target class, then builds, sets
     * up and idles that activity. The unchecked warning is suppressed for the generic build
     * result.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, next).setup().get();
        idle();
        return activity;
    }

    /**
     * The onboarding step shown in login_activity_container.
     */
    static Fragment container(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.login_activity_container);
    }

    /**
     * Runs the tasks queued on the main looper up to the current time, without moving the clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads CompoundButton's private change listener by reflection; it stays null until the screen
     * installs one.
     */
    private static Object checkedListener(CompoundButton button) {
        try {
            java.lang.reflect.Field f = CompoundButton.class.getDeclaredField("mOnCheckedChangeListener");
            f.setAccessible(true);
            return f.get(button);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls every 20 ms of real time, draining the main looper each round, for up to 60 seconds,
     * then fails if the condition still does not hold.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
