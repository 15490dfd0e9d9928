/*
 * Drives LoginViewModel and SignUpViewModel, attached to a Robolectric activity, against
 * StandInServer, which is reset before each test so every test starts from the server's seed
 * accounts. Commands are invoked directly. A form that fails its own checks returns false at once
 * and sets its validation message without contacting the server. Server answers arrive later, so
 * the tests wait for them with waitFor, which drains the main looper while polling. Results are
 * read from BaseApplication's login state, from a command listener and from a LoginListener.
 */
package nl.jalnedex.core.viewmodels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import nl.jalnedex.bindroid.commands.CommandListener;
import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.R;
import nl.jalnedex.core.testing.CoreTestApplication;
import nl.sybelix.common.interfaces.LoginListener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import standin.server.StandInServer;

/**
 * Log-in and sign-up forms against the stand-in account server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApplication.class)
public class AccountViewModelsTest {

    /**
     * GUID the application must hold after the seed account's e-mail address and password are
     * accepted.
     */
    private static final String SEED_GUID = "5d1c9a7e-0b1f-4d2a-9c55-3f7e2a1b0c01";

    private BaseApplication app;
    private Activity activity;

    @Before
    public void setUp() {
        // The sign-up test relies on its address not existing yet when it starts, so the shared
        // server is reset before each test.
        StandInServer.shared().reset();
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        // The error dialog shown on a refused sign-up is an AppCompat AlertDialog, which needs
        // AppCompat theme attributes; the theme is set on the unstarted activity so it applies
        // before setup runs onCreate.
        controller.get().setTheme(R.style.Theme_AppCompat_Light);
        activity = controller.setup().get();
    }

    @Test
    public void logInChecksEmptyFieldsThenTheServerDecides() {
        LoginViewModel form = new LoginViewModel();
        form.attach(activity);
        // A one-element array lets the anonymous listener change a counter that the lambdas below
        // can also read, since captured locals must be effectively final.
        final int[] loggedIn = {0};
        // The test relies on this count staying 0 after refused credentials and reaching 1 after
        // accepted ones.
        form.getLoginCommand().addCommandListener(new CommandListener() {
            @Override
            public void onAfterInvoke() {
                loggedIn[0]++;
            }
        });

        // The username is still empty, so the form refuses locally: Invoke returns false and the
        // message is set without a server call.
        form.setPassword("RunFast2024");
        assertFalse(form.getLoginCommand().Invoke(null));
        assertEquals(activity.getString(R.string.onboarding_log_in_status_invalid_usernae), form.getValidationMessage());

        form.setUsername("sanne@example.com");
        form.setPassword("wrong");
        // The return value is not checked here because the refusal comes from the server later;
        // the test waits for the message to change instead.
        form.getLoginCommand().Invoke(null);
        waitFor(() -> activity.getString(R.string.onboarding_log_in_status_invalid_credentials).equals(form.getValidationMessage()));
        assertFalse(app.isLoggedIn());
        assertEquals(0, loggedIn[0]);

        form.setPassword("RunFast2024");
        form.getLoginCommand().Invoke(null);
        // Once the listener has fired, the application holds the account's GUID, user name and a
        // profile picture URL in its settings.
        waitFor(() -> loggedIn[0] == 1);
        assertEquals(SEED_GUID, app.getUserGuid());
        assertEquals("sannedewit", app.getUserName());
        assertNotNull(app.getSettings().getPasFotoUrl());
    }

    @Test
    public void signUpMakesAnAccountThatLogsInAndRefusesATakenAddress() {
        SignUpViewModel form = new SignUpViewModel();
        form.attach(activity);
        final List<String> outcomes = new ArrayList<>();
        form.setLoginListener(new LoginListener() {
            @Override
            public void onLoginSuccess(boolean isNewUser) {
                outcomes.add("success new=" + isNewUser);
            }

            @Override
            public void onLoginFailed(int reason) {
                outcomes.add("failed " + reason);
            }

            @Override
            public void onSetupFinished() {
            }
        });

        // The name is left empty, so the form's own check refuses before anything is sent.
        form.setEmail("piet@example.com");
        form.setPassword("geheim1");
        assertFalse(form.getSignUpCommand().Invoke(null));
        assertEquals(activity.getString(R.string.onboarding_log_in_status_invalid_name), form.getValidationMessage());

        form.setName("Piet Paulusma");
        // True only means the request went out; the outcome arrives through the LoginListener.
        assertTrue(form.getSignUpCommand().Invoke(null));
        waitFor(() -> outcomes.size() == 1);
        assertEquals("success new=true", outcomes.get(0));
        assertTrue(app.isLoggedIn());
        assertEquals("piet", app.getUserName());

        // Logging out and then logging in with the new credentials shows that the sign-up created
        // a usable account on the server.
        app.logout();
        LoginViewModel login = new LoginViewModel();
        login.attach(activity);
        login.setUsername("piet@example.com");
        login.setPassword("geheim1");
        login.getLoginCommand().Invoke(null);
        waitFor(app::isLoggedIn);

        // Signing up again with the same address and another password is refused by the server:
        // the listener gets reason 0, nobody is logged in, and a dialog shows the server's
        // message.
        app.logout();
        form.setPassword("andersom");
        form.getSignUpCommand().Invoke(null);
        waitFor(() -> outcomes.size() == 2);
        assertEquals("failed 0", outcomes.get(1));
        assertFalse(app.isLoggedIn());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals("An account with this e-mail address already exists.",
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * Polls the condition every 20 ms for at most 30 s and fails the test on timeout or
     * interruption. A condition that is already true returns at once. After each sleep the main
     * looper is idled, so callbacks posted by background network work run before the next check.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
