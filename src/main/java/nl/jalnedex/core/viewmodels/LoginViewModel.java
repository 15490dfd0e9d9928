/*
 * Holds bindable username, password and validation-message fields for a login form, plus a command
 * that validates them and calls AccountServiceApi.Login. An empty field sets a validation message
 * from the shared code-to-string mapper and stops before any request is made. Otherwise a progress
 * dialog stays up until a callback closes it. On success the user's guid, name and photo URL are
 * stored on mApp and the command's listeners are invoked. A rejected login sets the server status
 * message, and a transport failure shows an alert dialog.
 */
package nl.jalnedex.core.viewmodels;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.bindroid.trackable.TrackableField;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;

import nl.jalnedex.bindroid.commands.Command;
import nl.jalnedex.core.R;
import nl.jalnedex.core.api.service.AccountServiceApi;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.LoginModel;

public class LoginViewModel extends BaseViewModel {

    /**
     * Each ...Property constant is the name string of the trackable field declared beside it.
     */
    public static final String UsernameProperty = "Username";
    private TrackableField<String> mUsername = new TrackableField<>();

    public static final String PasswordProperty = "Password";
    private TrackableField<String> mPassword = new TrackableField<>();

    public static final String ValidationMessageProperty = "ValidationMessage";
    private TrackableField<String> mValidationMessage = new TrackableField<>();

    /**
     * Defaults to "android" unless the second constructor or setApiController replaces it.
     */
    private String apiController = "android";

    public LoginViewModel() {
    }

    public LoginViewModel(String apiController) {
        this.apiController = apiController;
    }

    public String getUsername() {
        return mUsername.get();
    }

    public void setUsername(String value) {
        mUsername.set(value);
    }

    public String getPassword() {
        return mPassword.get();
    }

    public void setPassword(String value) {
        mPassword.set(value);
    }

    public String getValidationMessage() {
        return mValidationMessage.get();
    }

    public void setValidationMessage(String value) {
        mValidationMessage.set(value);
    }

    public void setApiController(String controller) {
        apiController = controller;
    }

    private Command mLoginCommand;

    /**
     * The command is created once and cached, so every caller and the success callback's
     * invokeListeners work on the same Command instance.
     */
    public Command getLoginCommand() {
        if (mLoginCommand != null) {
            return mLoginCommand;
        }
        mLoginCommand = new Command() {
            @Override
            public boolean Invoke(View target, Object... params) {
                // Returns doLogin's result, which is false in every path, including after a
                // request has been sent.
                return doLogin();
            }
        };
        return mLoginCommand;
    }

    private boolean doLogin() {

        // Username is checked before password, so with both empty only the username message (code
        // 8) is shown.
        if (getUsername() == null || getUsername().length() == 0) {

            setValidationMessage(getValidationMessageForErrorType(mContext, 8));
            return false;
        }
        if (getPassword() == null || getPassword().length() == 0) {

            setValidationMessage(getValidationMessageForErrorType(mContext, 7));
            return false;
        }

        // The dialog is final so both callbacks can close it once the request completes.
        final ProgressDialog progressDialog = new ProgressDialog(mContext, R.style.Base_Theme_AppCompat_Dialog);
        progressDialog.setMessage(getString(R.string.onboarding_logging_in_dialog));
        progressDialog.setTitle(getString(R.string.onboarding_log_in));
        progressDialog.show();

        // The outcome never reaches the return value below, which stays false whichever callback
        // runs.
        AccountServiceApi.Login(getUsername(), getPassword(), new ApiCallback<LoginModel>() {
            @Override
            public void onSuccess(LoginModel loginModel) {
                // The whole callback is skipped when mContext is null, so neither the dialog nor
                // any message is touched.
                if (mContext != null) {
                    progressDialog.dismiss();
                    if (loginModel.IsOk) {

                        // Variant 201 (Fundrunner) does not report to Answers
                        if (mApp.getApplicationVariant() != 201) {
                            Answers.getInstance().logLogin(new LoginEvent()
                                    .putMethod("Login")
                                    .putSuccess(true)
                                    .putCustomAttribute("UserName", loginModel.UserName)
                                    .putCustomAttribute("New User", loginModel.IsNewUser + "")
                            );
                        }

                        Log.d("MmtLoginFragment", "Login with mmt completed");

                        // Identity is stored on the application before the listeners run, so they
                        // already see the logged-in user.
                        mApp.setUserGuid(loginModel.UserGuid);
                        mApp.setUserName(loginModel.UserName);

                        // AccountStatus may be null, and the photo URL is only updated when it is
                        // present.
                        if (loginModel.AccountStatus != null) {
                            mApp.getSettings().setPasFotoUrl(loginModel.AccountStatus.PasfotoUrl);
                        }
                        // Success is reported only here, through the listeners of the cached
                        // command, because Invoke returns false.
                        getLoginCommand().invokeListeners();


                    } else {
                        if (mApp.getApplicationVariant() != 201) {
                            Answers.getInstance().logLogin(new LoginEvent()
                                    .putMethod("Login")
                                    .putSuccess(false)
                            );
                        }
                        // The server's Status code goes through the same mapper as the local
                        // checks, so a code missing from the switch sets the message to null.
                        setValidationMessage(getValidationMessageForErrorType(mContext, loginModel.Status));
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {

                Log.d("MmtLoginFragment", "Login error");
                if (mContext != null) {

                    Answers.getInstance().logLogin(new LoginEvent()
                            .putMethod("Login")
                            .putSuccess(false)
                    );

                    progressDialog.hide();
                    AlertDialog errorDialog = new AlertDialog.Builder(mContext).create();
                    errorDialog.setTitle(getString(R.string.onboarding_log_in));
                    errorDialog.setMessage(getString(R.string.onboarding_log_in_error_dialog));
                    errorDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    errorDialog.show();
                }
            }
        });


        return false;
    }


    /**
     * Looks up a localized string through context for codes 5, 6, 7, 8, 9, 10 and 99, and returns
     * null for any other code. SignUpViewModel reuses it for its own checks.
     */
    public static String getValidationMessageForErrorType(Context context, int errorType) {

        String errorString = null;
        switch (errorType) {
            case 8:
                errorString = context.getString(R.string.onboarding_log_in_status_invalid_usernae);
                break;
            case 7:
                errorString = context.getString(R.string.onboarding_log_in_status_invalid_password);
                break;
            case 5:
                errorString = context.getString(R.string.onboarding_log_in_status_invalid_name);
                break;
            case 6:
                errorString = context.getString(R.string.onboarding_log_in_status_invalid_email);
                break;
            case 9:
                errorString = context.getString(R.string.onboarding_log_in_status_invalid_credentials);
                break;
            case 99:
                errorString = context.getString(R.string.onboarding_log_in_status_error);
                break;
            case 10:
                errorString = context.getString(R.string.onboarding_log_in_status_short_password);
                break;
        }

        return errorString;
    }
}
