/*
 * Runs the sign-up and login flow inside one container with the action bar hidden, then hands over
 * to MainActivity. Login results come back through the LoginListener callbacks. On success, setup
 * either finishes directly or the welcome fragment is shown; on failure, the progress dialog is
 * closed and an error may be shown. startMainActivity and onSetupFinished both start MainActivity
 * and then finish this activity. startMainActivity also marks its intent with SKIP_LOGIN so that
 * MainActivity does not send a logged-out user back here.
 */
package nl.norbero.fundrunner.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;

import com.google.android.gms.common.ConnectionResult;

import nl.norbero.fundrunner.R;
import nl.norbero.fundrunner.fragments.onboarding.MmtLoginFragment;
import nl.norbero.fundrunner.fragments.onboarding.SignUpFragment;
import nl.norbero.fundrunner.fragments.onboarding.WelcomeFragment;
import nl.sybelix.common.DialogHelpers;
import nl.sybelix.common.FacebookWrapper;
import nl.sybelix.common.interfaces.ActionBarFragmentListener;
import nl.sybelix.common.interfaces.LoginListener;

public class OnboardingActivity extends BaseActivity implements LoginListener, ActionBarFragmentListener
{
    private static final String TAG = "OnboardingActivity";
    /**
     * Error code for onLoginFailed that suppresses the error dialog.
     */
    public static final int MISSING_PLAY_SERVICES = 0;

    //region Members
    public static final String SKIP_LOGIN = "SKIP_LOGIN";

    /**
     * The {@link SignUpFragment}
     */
    protected SignUpFragment mSignUpFragment = null;
    public MmtLoginFragment mMmtLoginFragment = null;
    /**
     * Created in onCreate. Both login callbacks dismiss it.
     */
    public ProgressDialog mProgressDialog = null;
    /**
     * When true, a successful login goes straight to onSetupFinished and the welcome fragment is
     * never shown.
     */
    public boolean skipWelcomeScreen = false;

    // region google login + connectionresult
    protected ConnectionResult result;
    //endregion

    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        // set parameters
        setActionBarConfig(ACTION_BAR_HIDDEN);
        mProgressDialog = new ProgressDialog(this);

        // has already logged in in another place
        if (getIntent() != null && getIntent().getBooleanExtra(FacebookWrapper.EXTRA_FACEBOOK_LOGGED_IN, false)) {
            startActivity(new Intent(this, MainActivity.class));
        }
        // do some default stuff if activity is started the first time
        else if (savedInstanceState == null) {
            Log.d(TAG, "onCreate: adding fragment");
            addFragment(R.id.onboarding_activity_container, new SignUpFragment());
        }

        Log.d(TAG, "onCreate");

    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // home menu item
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    public void startMainActivity()
    {
        // Start the MainActivity
        final Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TASK with NEW_TASK empties the task, so Back from MainActivity cannot return to
        // onboarding. The SKIP_LOGIN action lets a logged-out user past MainActivity's login
        // check.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(SKIP_LOGIN);
        startActivity(intent);
        finish(); // Finish the Activity for this Task not to go back to the MainActivity
    }

    @Override
    public void onLoginSuccess(boolean showWelcomeFragment)
    {
        if (skipWelcomeScreen) {
            onSetupFinished();
        } else {
            if (mProgressDialog != null && mProgressDialog.isShowing())
            {
                mProgressDialog.dismiss();
            }

            replaceFragment(R.id.onboarding_activity_container, new WelcomeFragment());
        }
    }

    @Override
    public void onLoginFailed(int errorCode)
    {
        if (mProgressDialog != null)
            mProgressDialog.dismiss();

        // Every error code other than MISSING_PLAY_SERVICES shows the generic wrong-login dialog.
        if (errorCode != OnboardingActivity.MISSING_PLAY_SERVICES) {
            DialogHelpers.showFoutMelding(this, getString(R.string.error), getString(R.string.onboarding_log_in_error_dialog_wrong));
        }
    }

    @Override
    public void onSetupFinished()
    {
        // No action is set on this intent, and MainActivity's login redirect needs a non-null
        // action, so the redirect does not fire.
        final Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void setActionBarConfig(int actionBarConfig) {

        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null)
            return;

        // Only ACTION_BAR_HIDDEN hides the action bar; every other value leaves it unchanged.
        switch (actionBarConfig) {
            case ACTION_BAR_HIDDEN:
                actionBar.hide();
                break;
            default:
                break;
        }
    }


    @Override
    public void setTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        // A null title is ignored and the current title stays.
        if (actionBar == null || title == null)
            return;
        actionBar.setTitle(title);
    }
}
