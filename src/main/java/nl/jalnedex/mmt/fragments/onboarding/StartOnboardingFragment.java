/*
 * Shows the first onboarding choice between Facebook login, email sign-up and email login, either
 * full screen inside the onboarding activity or as a dialog opened from another fragment. In
 * full-screen mode the host, acting as FragmentListener, swaps in MmtSignUpFragment,
 * MmtLoginFragment or WelcomeFragment, or the main activity is started. In dialog mode the email
 * choices launch OnboardingActivity for a result, and a successful login is reported to the target
 * fragment before the dialog closes. Facebook login runs inside the fragment: the token goes to
 * AccountManager and the outcome arrives through the LoginListener methods.
 */
package nl.jalnedex.mmt.fragments.onboarding;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import nl.jalnedex.core.AccountManager;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.activities.OnboardingActivity;
import nl.jalnedex.mmt.fragments.event.livetracking.LiveTrackingOverviewFragment;
import nl.jalnedex.mmt.notifications.EventNotificationWrapper;
import nl.jalnedex.mmt.ui.MmtDialogHelpers;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.FacebookWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.LoginModel;
import nl.sybelix.common.interfaces.FragmentListener;
import nl.sybelix.common.interfaces.LoginListener;
import nl.sybelix.common.picasso.PicassoWrapper;

public class StartOnboardingFragment extends DialogFragment implements LoginListener
{
    /**
     * Argument keys read in onCreateView; arguments are set only by newInstance, so a fragment
     * built otherwise starts in full-screen mode with the skip option shown.
     */
    private static final String KEY_SHOW_AS_DIALOG = "show_as_dialog";
    public static final String KEY_HIDE_SKIP_FOR_NOW = "hideSkipForNow";
    private FragmentListener mFragmentListener;

    private MmtApplication mApp;
    private Context mContext;
    private boolean mIsShownAsDialog;
    protected ProgressDialog mProgressDialog = null;
    private View mProgressContainer;

    /**
     * Defaults noSkipLogin to false, so the skip option stays visible.
     */
    public static StartOnboardingFragment newInstance(boolean showAsDialog) {
        return StartOnboardingFragment.newInstance(showAsDialog, false);
    }
    public static StartOnboardingFragment newInstance(boolean showAsDialog, boolean noSkipLogin) {
        final Bundle args = new Bundle();
        args.putBoolean(KEY_SHOW_AS_DIALOG, showAsDialog);
        args.putBoolean(KEY_HIDE_SKIP_FOR_NOW, noSkipLogin);

        StartOnboardingFragment f = new StartOnboardingFragment();
        f.setArguments(args);

        return f;
    }

    /**
     * Both attach overloads fill mContext, mApp and mFragmentListener; mFragmentListener stays
     * null when the host does not implement FragmentListener, and full-screen mode needs it for
     * every fragment swap.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mContext = activity;

        mApp = (MmtApplication) activity.getApplication();

        if(activity != null && activity instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) activity;
        }
    }

    // use non deprecated onAttach
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;

        // Casts the host to AppCompatActivity, so a host of any other type fails here.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if(activity != null) {
            mApp = (MmtApplication) activity.getApplication();

            if(activity instanceof FragmentListener) {
                mFragmentListener = (FragmentListener) activity;
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after onAttach, so mContext is already the host context when the dialog is built.
        mProgressDialog = new ProgressDialog(mContext);
    }

    @SuppressLint("NewApi")
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.onboarding_start_fragment, container, false);

        final Bundle args = getArguments();
        // Without arguments the fragment keeps full-screen mode and keeps the skip option.
        boolean noSkipLogin = false;
        if (args != null) {
            mIsShownAsDialog = args.getBoolean(KEY_SHOW_AS_DIALOG);
            noSkipLogin = args.getBoolean(KEY_HIDE_SKIP_FOR_NOW, false);
        }

        final ImageView backdrop = v.findViewById(R.id.sign_up_image);
        final LinearLayout livetrackingIntroText = v.findViewById(R.id.onboarding_start_live_tracking_text);

        mProgressContainer = v.findViewById(R.id.onboarding_start_progress);
        final TextView progressText = v.findViewById(R.id.onboarding_start_progress_text);

        // Full-screen mode shows the event's menu photo and hides the live-tracking intro; dialog
        // mode does the reverse and also hides the continue buttons and the skip option.
        if (!mIsShownAsDialog) {
            if (backdrop != null) {
                PicassoWrapper
                        .with(mContext)
                        .load(EventAppConfigManager.getInstance(mContext).getEventConfigurationModel().Configuration.MenuPhotoUrl)
                        .centerInside()
                        .fit()
                        .into(backdrop);

                backdrop.setVisibility(View.VISIBLE);
            }

            livetrackingIntroText.setVisibility(View.GONE);

            // The progress text colour differs per mode: the light secondary colour here, the dark
            // one in dialog mode.
            progressText.setTextColor(getResources().getColor(R.color.text_secondary_light));
        } else {
            backdrop.setVisibility(View.GONE);
            livetrackingIntroText.setVisibility(View.VISIBLE);

            //region dialog properties
            setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            setCancelable(true);
            // getDialog() returns a dialog only when the fragment is shown as a dialog, which is
            // why this runs only in the dialog branch.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCancelable(true);

            v.findViewById(R.id.onboarding_start_fragment_continue_buttons).setVisibility(View.GONE);
            v.findViewById(R.id.skip_log_in).setVisibility(View.GONE);

            progressText.setTextColor(getResources().getColor(R.color.text_secondary_dark));

            //endregion
        }

        v.findViewById(R.id.sign_up_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_button_press_signup_facebook));

                // show progressbar
                showProgress(true);

                // Every Facebook outcome hides the progress view first; cancel, error and a failed
                // token sync all call onLoginFailed(0), which shows no error message.
                FacebookWrapper.getInstance().logInWithReadPermissions(getActivity(), new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // A successful Facebook login only yields a token; the account is then
                        // synced through AccountManager, and IsNewUser from the returned model
                        // picks the welcome path or the direct path in onLoginSuccess.
                        AccountManager.syncFacebookAccesTokenOnRegister(mApp, loginResult.getAccessToken().getToken(), new ApiCallback<LoginModel>() {
                            @Override
                            public void onSuccess(LoginModel loginModel) {
                                showProgress(false);

                                onLoginSuccess(loginModel.IsNewUser);
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                showProgress(false);

                                onLoginFailed(0);
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                        showProgress(false);

                        onLoginFailed(0);
                    }

                    @Override
                    public void onError(FacebookException e) {
                        showProgress(false);

                        onLoginFailed(0);
                    }
                });
            }
        });

        v.findViewById(R.id.sign_up_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In dialog mode the registration screen opens in a separate OnboardingActivity
                // whose result comes back to onActivityResult; in full-screen mode the sign-up
                // form replaces this fragment in the host container.
                if(mIsShownAsDialog) {
                    Intent onboardingIntent = new Intent(mContext, OnboardingActivity.class);
                    onboardingIntent.putExtra(OnboardingActivity.EXTRA_START_REGISTER, true);
                    startActivityForResult(onboardingIntent, LOGIN_OR_REGISTER_REQUEST_CODE);
                } else {
                    mFragmentListener.replaceFragment(R.id.login_activity_container, new MmtSignUpFragment());
                }
            }
        });

        v.findViewById(R.id.log_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_button_press_onboarding_login));

                // Same split as the email button, but with the login extra and MmtLoginFragment.
                if(mIsShownAsDialog) {
                    Intent onboardingIntent = new Intent(mContext, OnboardingActivity.class);
                    onboardingIntent.putExtra(OnboardingActivity.EXTRA_START_LOGIN, true);
                    startActivityForResult(onboardingIntent, LOGIN_OR_REGISTER_REQUEST_CODE);
                } else {
                    mFragmentListener.replaceFragment(R.id.login_activity_container, new MmtLoginFragment());
                }
            }
        });

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_onboarding_login_options));

        // Applied after the mode handling, so the skip option can be hidden in full-screen mode
        // too.
        if (noSkipLogin) {
            v.findViewById(R.id.skip_log_in).setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Placeholder entry stored in the saved state as a workaround for bug 19917
     * (Facebook login started from a DialogFragment).
     */
    static final String WORKAROUND_FOR_BUG_19917_KEY = "WORKAROUND_FOR_BUG_19917_KEY";
    static final String WORKAROUND_FOR_BUG_19917_VALUE = "WORKAROUND_FOR_BUG_19917_VALUE";

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The placeholder is added before the superclass saves, so the saved state holds this
        // fixed entry alongside whatever the superclass writes.
        outState.putString(WORKAROUND_FOR_BUG_19917_KEY, WORKAROUND_FOR_BUG_19917_VALUE);
        super.onSaveInstanceState(outState);
    }

    /**
     * Passed to startActivityForResult by both email buttons and checked in onActivityResult to
     * recognise their result.
     */
    public static final int LOGIN_OR_REGISTER_REQUEST_CODE = 13124;

    @Override
    public void onLoginSuccess(final boolean showWelcomeFragment) {
        // Notifications are set up first, for every successful login, whichever screen follows.
        new EventNotificationWrapper(mApp).setupNotifications();

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            // Dismissing can throw when the dialog's window is already gone; those two exceptions
            // are ignored so the navigation below still runs.
            try {
                mProgressDialog.dismiss();
            } catch (WindowManager.BadTokenException e) {
            } catch (IllegalArgumentException e) {
            }
        }

        // Four outcomes: a new user in dialog mode reports result code 12 to the target fragment
        // and the dialog closes; a new user in full screen gets WelcomeFragment; an existing user
        // in dialog mode reports the same and closes; an existing user in full screen goes to the
        // main activity.
        if(showWelcomeFragment)
        {
            if(mIsShownAsDialog)
            {
                // The target fragment must have been set by whoever showed this dialog; it
                // receives LOGIN_DIALOG_REQUEST_CODE with result code 12 and no data.
                getTargetFragment().onActivityResult(LiveTrackingOverviewFragment.LOGIN_DIALOG_REQUEST_CODE, 12, null);

                try // don't crash when dismissing fails
                {
                    dismissAllowingStateLoss();
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            else
            {
                mFragmentListener.replaceFragment(R.id.login_activity_container, WelcomeFragment.newInstance(false));
            }
        }
        else if(mIsShownAsDialog)
        {
            getTargetFragment().onActivityResult(LiveTrackingOverviewFragment.LOGIN_DIALOG_REQUEST_CODE, 12, null);
            dismissAllowingStateLoss();
        }
        else
        {
            startMainActivity();
        }
    }

    @Override
    public void onLoginFailed(int reason) {
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        // Reason 0 only closes the progress dialog; any non-zero reason also shows the wrong-login
        // error dialog. The Facebook flow here always passes 0.
        if(reason != 0) {
            MmtDialogHelpers.showFoutMelding(mContext, getString(R.string.error), getString(R.string.onboarding_log_in_error_dialog_wrong));
        }
    }

    public void showProgress(boolean show) {
        // INVISIBLE rather than GONE keeps the progress view's space in the layout, so hiding it
        // does not shift the other views.
        mProgressContainer.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onSetupFinished() {
        // Setup completion also leads to the main activity, through the same attached check.
        startMainActivity();
    }

    private void startMainActivity() {
        // Returns quietly when the fragment is no longer added, since starting an activity through
        // a fragment that is not attached throws.
        if(!isAdded()) return;

        Intent mainIntent = new Intent(mContext, MainActivity.class);
        // NEW_TASK with CLEAR_TASK clears the task, so back navigation from the main activity does
        // not return to onboarding.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(mainIntent);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // only a successful login or registration is handled; all other results are ignored
        if (requestCode == LOGIN_OR_REGISTER_REQUEST_CODE && resultCode == OnboardingActivity.RESULT_LOGGED_IN)
        {
            // Passes the login on to the target fragment just as onLoginSuccess does, then closes
            // this dialog.
            getTargetFragment().onActivityResult(LiveTrackingOverviewFragment.LOGIN_DIALOG_REQUEST_CODE, 12, null);
            dismiss();
        }
    }
}
