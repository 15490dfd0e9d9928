/*
 * Drives the onboarding welcome step for a new account. The test sets the seed user's GUID, opens
 * OnboardingActivity and reports a successful new sign-up. It then flips the unit, pace, gender
 * and language controls and checks the settings at once, before any accept. Accepting without the
 * terms shows a toast, keeps the step and leaves the server's account unchanged. With the terms
 * checked, accepting finishes the activity, starts MainActivity and stores the gender on the
 * server, which accountStatus reads back.
 */
package nl.jalnedex.mmt.fragments.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.activities.OnboardingActivity;
import nl.jalnedex.mmt.testing.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The welcome step after a new account: every choice is written to the settings at once, the
 * terms must be accepted, and accepting sends the choices to the account and goes on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MmtApplication.class)
public class WelcomeFragmentTest {

    /** Seed account of the stand-in server (a woman). */
    private static final String USER_GUID = "5d1c9a7e-0b1f-4d2a-9c55-3f7e2a1b0c01";

    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void newAccountChoicesGoToSettingsAndTheTermsGateTheAccept() throws Exception {
        MmtApplication app = MmtApplication.getApp();
        // The app and the status request below must refer to the same account so the upload can be
        // seen on the server.
        app.setUserGuid(USER_GUID);
        // Starting from metric and speed makes the later checks show a change caused by the radio
        // buttons.
        app.getSettings().speedUnitIsMetric(true);
        app.getSettings().snelheidInPace(false);

        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        // A new account, as the sign-up form reports it.
        activity.onLoginSuccess(true);
        idle();
        View view = activity.getSupportFragmentManager().findFragmentById(R.id.login_activity_container).getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.checkbox_terms_privacy).getVisibility());

        ((RadioButton) view.findViewById(R.id.radio_imperial)).setChecked(true);
        ((RadioButton) view.findViewById(R.id.radio_pace)).setChecked(true);
        ((RadioButton) view.findViewById(R.id.radio_male)).setChecked(true);
        ((Spinner) view.findViewById(R.id.spinner_language)).setSelection(2);
        // Lets any listeners posted by the controls run before the settings are read.
        idle();

        assertFalse(app.getSettings().speedUnitIsMetric());
        assertTrue(app.getSettings().showSnelheidInPace());
        // The gender choice is read from the app_settings preferences under is_man; the false
        // default means a missing key fails the check.
        assertTrue(app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("is_man", false));
        // Position 2 of the language spinner is the choice the assertion expects to be German.
        assertEquals("de", app.getSettings().getLocale().getLanguage());

        // Without the terms nothing is sent and the step stays.
        view.findViewById(R.id.accept_terms_button).performClick();
        idle();
        assertEquals(activity.getString(R.string.onboarding_welcome_terms_required), ShadowToast.getTextOfLatestToast());
        assertTrue(view.findViewById(R.id.accept_terms_button).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The server still has no IsMan true, so nothing was uploaded.
        assertFalse(accountStatus().contains("\"IsMan\":true"));

        ((CheckBox) view.findViewById(R.id.checkbox_terms_privacy)).setChecked(true);
        view.findViewById(R.id.accept_terms_button).performClick();
        // Accepting sends the choices to the server first, so the test polls until the activity
        // finishes.
        waitFor(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(accountStatus().contains("\"IsMan\":true"));
    }

    private String accountStatus() throws Exception {
        // GET on the account status with the user GUID in the userguid header.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.get().baseUrl() + "/account/status").openConnection();
        connection.setRequestProperty("userguid", USER_GUID);
        try (InputStream in = connection.getInputStream()) {
            // All spaces are removed so the contains check matches whatever spacing the JSON uses.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace(" ", "");
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms for up to 30 s, idling the main looper each time; the final assertion
     * fails the test if the condition never became true.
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
