package nl.jalnedex.mmt.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.onboarding.MmtLoginFragment;
import nl.jalnedex.mmt.fragments.onboarding.MmtSignUpFragment;
import nl.jalnedex.mmt.fragments.onboarding.StartOnboardingFragment;
import nl.jalnedex.mmt.fragments.onboarding.WelcomeFragment;
import nl.jalnedex.mmt.notifications.EventNotificationWrapper;
import nl.jalnedex.mmt.ui.MmtDialogHelpers;
import nl.sybelix.common.interfaces.LoginListener;

/**
 * Signing in: the sign-in options (StartOnboardingFragment, full screen), the e-mail log-in and
 * sign-up and, for a new account, the welcome step with the terms. Started by the sign-in dialog
 * for a result (extra "start_register" or "start_login" opens that form directly; success answers
 * RESULT_LOGGED_IN), or on its own, when it goes on to the main screen (and, after a log-in asked
 * for by the training plans, on to those).
 */
public class OnboardingActivity extends BaseActivity implements LoginListener {

    public static final String EXTRA_START_REGISTER = "start_register";
    public static final String EXTRA_START_LOGIN = "start_login";
    /** What the sign-in dialog (StartOnboardingFragment) takes for a successful log-in. */
    public static final int RESULT_LOGGED_IN = 1337;

    private boolean mStartedForResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_activity);

        Intent intent = getIntent();
        boolean startRegister = intent != null && intent.getBooleanExtra(EXTRA_START_REGISTER, false);
        boolean startLogin = intent != null && intent.getBooleanExtra(EXTRA_START_LOGIN, false);
        mStartedForResult = startRegister || startLogin;

        if (savedInstanceState == null) {
            if (startRegister) {
                addFragment(R.id.login_activity_container, new MmtSignUpFragment());
            } else if (startLogin) {
                addFragment(R.id.login_activity_container, new MmtLoginFragment());
            } else {
                addFragment(R.id.login_activity_container, StartOnboardingFragment.newInstance(false));
            }
        }
    }

    /**
     * The "skip for now" button of the sign-in options (android:onClick in its layout).
     */
    public void onSkipLogInClick(View view) {
        startMainActivity();
    }

    /**
     * A new account first passes the welcome step, which asks for the terms; a log-in is done.
     */
    @Override
    public void onLoginSuccess(boolean isNewUser) {
        new EventNotificationWrapper(mApp).setupNotifications();

        if (isNewUser) {
            // Signed in now: the forms behind it are done with.
            clearBackStack();
            replaceFragment(R.id.login_activity_container, WelcomeFragment.newInstance(true), false);
        } else {
            onSetupFinished();
        }
    }

    /**
     * Reason 0 is a failure that was already shown (or a cancel): no second message.
     */
    @Override
    public void onLoginFailed(int reason) {
        if (reason != 0) {
            MmtDialogHelpers.showFoutMelding(this, getString(R.string.error), getString(R.string.onboarding_log_in_error_dialog_wrong));
        }
    }

    @Override
    public void onSetupFinished() {
        if (mStartedForResult) {
            setResult(RESULT_LOGGED_IN);
            finish();
            return;
        }
        if (mApp.isLoginForTrainingPlans()) {
            // MainActivity opens the training plans when it resumes.
            mApp.loginForTrainingPlans(false);
            mApp.setContinueToTrainingPlans(true);
        }
        startMainActivity();
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // A new task: Back from the main screen does not return to signing in.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
