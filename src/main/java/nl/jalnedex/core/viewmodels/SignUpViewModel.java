/*
 * Holds bindable sign-up form fields (name, email, password, newsletter and terms flags,
 * validation message) and a command that validates them and calls AccountServiceApi.Aanmelden.
 * Validation runs in a fixed order, reuses LoginViewModel's code-to-message mapper and stops at
 * the first failure. A non-cancelable progress dialog covers the request, and the application
 * variant picks the UserSource sent with it. On success the user's guid and names are stored on
 * mApp and an optional LoginListener is told. A rejection or transport failure shows an error
 * dialog and reports onLoginFailed(0).
 */
package nl.jalnedex.core.viewmodels;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.bindroid.trackable.TrackableBoolean;
import com.bindroid.trackable.TrackableField;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.google.gson.annotations.SerializedName;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.jalnedex.bindroid.commands.Command;
import nl.jalnedex.core.R;
import nl.jalnedex.core.api.service.AccountServiceApi;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.LoginModel;
import nl.sybelix.common.interfaces.LoginListener;

public class SignUpViewModel extends BaseViewModel {

    public static final String NameProperty = "Name";
    private TrackableField<String> mName = new TrackableField<>();

    public static final String PasswordProperty = "Password";
    private TrackableField<String> mPassword = new TrackableField<>();

    public static final String EmailProperty = "Email";
    private TrackableField<String> mEmail = new TrackableField<>();

    public static final String NewsletterProperty = "Newsletter";
    private TrackableBoolean mNewsletter = new TrackableBoolean();

    public static final String TermsAndConditionsProperty = "TermsAndConditions";
    private TrackableBoolean mTermsAndConditions = new TrackableBoolean();

    public static final String ValidationMessageProperty = "ValidationMessage";
    private TrackableField<String> mValidationMessage = new TrackableField<>();

    private String apiController = "android";

    /**
     * Shared instance created lazily by getInstance; the public constructors still allow separate
     * instances.
     */
    private static SignUpViewModel instance = null;

    /**
     * Double-checked creation: the outer check avoids locking once the instance exists, and the
     * inner check stops two threads that both saw null from each creating one.
     */
    public static SignUpViewModel getInstance() {
        if (instance == null) {
            synchronized (SignUpViewModel.class) {
                if (instance == null) {
                    instance = new SignUpViewModel();
                }
            }
        }
        return instance;
    }

    public SignUpViewModel() {
    }

    public SignUpViewModel(String apiController) {
        this.apiController = apiController;
    }

    public String getName() {
        return mName.get();
    }

    public void setName(String value) {
        mName.set(value);
    }

    public String getPassword() {
        return mPassword.get();
    }

    public void setPassword(String value) {
        mPassword.set(value);
    }

    public String getEmail() {
        return mEmail.get();
    }

    public void setEmail(String value) {
        mEmail.set(value);
    }

    public boolean getNewsletter() {
        return mNewsletter.get();
    }

    public void setNewsletter(boolean value) {
        mNewsletter.set(value);
    }

    public boolean getTermsAndConditions() {
        return mTermsAndConditions.get();
    }

    public void setTermsAndConditions(boolean value) {
        mTermsAndConditions.set(value);
    }

    public String getValidationMessage() {
        return mValidationMessage.get();
    }

    public void setValidationMessage(String value) {
        mValidationMessage.set(value);
    }

    public void setApiController(String apiController) {
        this.apiController = apiController;
    }

    private Command mSignUpCommand;

    /**
     * Cached, so every binding and caller shares one Command instance.
     */
    public Command getSignUpCommand() {
        if (mSignUpCommand != null) {
            return mSignUpCommand;
        }
        mSignUpCommand = new Command() {
            @Override
            public boolean Invoke(View target, Object... params) {
                // Returns false when validation fails and true once the request has been sent,
                // whatever its outcome.
                return doSignUp();
            }
        };
        return mSignUpCommand;
    }

    private boolean doSignUp() {

        // Checks run in this order: name, email presence, password presence, password length, then
        // email format. Example: name "Ann", email "ann@x", password "abc" fails the length check
        // with code 10 before the email format is tested.
        if (getName() == null || getName().length() == 0) {
            setValidationMessage(LoginViewModel.getValidationMessageForErrorType(mContext, 5));
            return false;
        }
        if (getEmail() == null || getEmail().length() == 0) {
            setValidationMessage(LoginViewModel.getValidationMessageForErrorType(mContext, 6));
            return false;
        }
        if (getPassword() == null || getPassword().length() == 0) {
            setValidationMessage(LoginViewModel.getValidationMessageForErrorType(mContext, 7));
            return false;
        } else if (getPassword().length() < 4) {
            setValidationMessage(LoginViewModel.getValidationMessageForErrorType(mContext, 10));
            return false;
        }

        Pattern pattern = Pattern.compile(".+@.+\\.[a-z]+");
        Matcher matcher = pattern.matcher(getEmail().trim());
        if (!matcher.matches()) {
            setValidationMessage(LoginViewModel.getValidationMessageForErrorType(mContext, 6));
            return false;
        }


        // It cannot be closed by the back key or an outside touch, so it stays until a callback
        // dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(mContext);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getString(R.string.onboarding_mmt_sign_up_in_dialog));
        progressDialog.setTitle(getString(R.string.onboarding_sign_up));
        progressDialog.show();

        // Form values are copied into finals before the call, so the name stored in the callback
        // is the one that was submitted.
        final String password = getPassword();
        final String fullName = getName();
        final String emailAddress = getEmail();
        final Boolean nieuwsbrief = getNewsletter();
        final Boolean doNotCreateDuplicate = false;
        // Defaults to Android. Variants 103, 102 and 201 choose their own constants, while 101 and
        // any other variant keep Android.
        UserSource source = UserSource.Android;

        // Map the application variant to the user source reported on sign-up
        if (mApp.getApplicationVariant() == 103) {
            source = UserSource.Sporthive;
        } else if (mApp.getApplicationVariant() == 102) {
            source = UserSource.Event;
        } else if (mApp.getApplicationVariant() == 201) {
            source = UserSource.Fundrunner;
        } else if (mApp.getApplicationVariant() == 101) {
            source = UserSource.Android;
        }

        AccountServiceApi.Aanmelden(emailAddress, password, fullName, nieuwsbrief, doNotCreateDuplicate, source, new ApiCallback<LoginModel>() {
            @Override
            public void onSuccess(LoginModel loginModel) {
                // Nothing runs when mContext is null, so a detached view model shows no dialog and
                // notifies no listener.
                if (mContext != null) {

                    // The success event is logged only for an accepted sign-up outside variant
                    // 201; the rejected branch logs its own failure event.
                    if (mApp.getApplicationVariant() != 201 && loginModel.IsOk) {
                        Answers.getInstance().logSignUp(new SignUpEvent()
                                .putMethod("SignUp")
                                .putSuccess(true)
                                .putCustomAttribute("UserName", loginModel.UserName)
                                .putCustomAttribute("New User", loginModel.IsNewUser + "")
                                .putCustomAttribute("Source", "email")
                        );
                    }

                    // The dialog is dismissed before branching, so it closes on both accepted and
                    // rejected results.
                    progressDialog.dismiss();
                    if (loginModel.IsOk) {
                        // Identity is stored before the listener runs, so onLoginSuccess sees the
                        // new user; setUserNaam keeps the name typed in the form.
                        mApp.setUserGuid(loginModel.UserGuid);
                        mApp.setUserName(loginModel.UserName);
                        mApp.setUserNaam(fullName);

                        if (mLoginListener != null) {
                            mLoginListener.onLoginSuccess(loginModel.IsNewUser);
                        }

                    } else {

                        if (mApp.getApplicationVariant() != 201) {
                            Answers.getInstance().logSignUp(new SignUpEvent()
                                    .putMethod("SignUp")
                                    .putSuccess(false)
                                    .putCustomAttribute("Source", "email")
                            );
                        }

                        // The server's ErrorMessage is shown as given, and showErrorDialog falls
                        // back to the generic string when it is null.
                        showErrorDialog(loginModel.ErrorMessage);

                        if (mLoginListener != null) {
                            // Rejection and transport failure both report code 0 to the listener.
                            mLoginListener.onLoginFailed(0);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (mContext != null) {

                    if (mApp.getApplicationVariant() != 201) {
                        Answers.getInstance().logSignUp(new SignUpEvent()
                                .putMethod("SignUp")
                                .putSuccess(false)
                                .putCustomAttribute("Source", "email")
                        );
                    }
                    progressDialog.dismiss();
                    // Passing null makes showErrorDialog use the generic message, since a
                    // transport failure has no server text.
                    showErrorDialog(null);

                    if (mLoginListener != null) {
                        mLoginListener.onLoginFailed(0);
                    }
                }
            }
        });

        return true;
    }


    /**
     * Builds and shows a one-button alert on mContext, with a null message falling back to a
     * resource string. Both callers check mContext first.
     */
    private void showErrorDialog(String errorMessage) {

        AlertDialog errorDialog = new AlertDialog.Builder(mContext).create();
        errorDialog.setTitle(getString(R.string.onboarding_sign_up));
        errorDialog.setMessage(errorMessage == null ? getString(R.string.onboarding_log_in_error_dialog_wrong) : errorMessage);
        errorDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        errorDialog.show();
    }

    /**
     * Optional, and every use checks for null, so sign-up also works without a listener.
     */
    @Nullable
    private LoginListener mLoginListener;

    public void setLoginListener(LoginListener loginListener) {
        this.mLoginListener = loginListener;
    }

    public enum UserSource {
        @SerializedName("0") Onbekend(0),
        @SerializedName("1") KennisOfVriend(1),
        @SerializedName("2") Loopgroep(2),
        @SerializedName("3") FlyerOfPoster(3),
        @SerializedName("4") Google(4),
        @SerializedName("5") Hyves(5),
        @SerializedName("6") AndereWebsite(6),
        @SerializedName("7") Facebook(7),
        @SerializedName("8") Twitter(8),
        @SerializedName("9") iPhone(9),
        @SerializedName("10") Android(10),
        @SerializedName("11") WindowsPhone(11),

        @SerializedName("20") Sporthive(20),
        @SerializedName("21") Event(21),
        @SerializedName("22") Registration(22),
        @SerializedName("23") EventResults(23),

        @SerializedName("93") Fundrunner(93),
        @SerializedName("94") Railsport(94),
        @SerializedName("95") GoCoach(95),
        @SerializedName("96") Wcare(96),
        @SerializedName("97") Wielerland(97),
        @SerializedName("98") FuturumShop(98),
        @SerializedName("99") Anders(99);

        private final int value;

        private UserSource(int value){
            this.value = value;
        }

        /**
         * Returns the same number that the constant's serialized name spells out.
         */
        public int getValue(){
            return value;
        }
    }
}
