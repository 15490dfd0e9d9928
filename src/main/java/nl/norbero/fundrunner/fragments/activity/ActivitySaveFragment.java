/*
 * Lets the user choose whether a finished activity is posted to Facebook and Twitter, then saves
 * it either with or without posting. When the view is created, initViews wires the login, retry
 * and copy buttons, and setDataToView starts server checks of both connections through
 * checkFacebook and checkTwitter. Those checks, the login callbacks and onActivityResult all move
 * each network row between four UI states through setFacebookState and setTwitterState. In normal
 * mode the share text is built from the current run data, and the switches and message are bound
 * two-way to the save view model. In backup mode the controls are filled from the first stored
 * backup, and every edit replaces the stored backup; setIsSavingBackup must be called before
 * onCreate for that mode to take effect.
 */
package nl.norbero.fundrunner.fragments.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.bindroid.BindingMode;
import com.bindroid.ui.CompoundButtonCheckedProperty;
import com.bindroid.ui.EditTextTextProperty;
import com.bindroid.ui.UiBinder;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.norbero.fundrunner.FundrunnerApp;
import nl.norbero.fundrunner.R;
import nl.norbero.fundrunner.activities.ActivityActivity;
import nl.norbero.fundrunner.activities.BaseActivity;
import nl.norbero.fundrunner.fragments.onboarding.TwitterLoginDialog;
import nl.norbero.fundrunner.plugin.api.FundrunnerServiceApi;
import nl.norbero.fundrunner.plugin.fragments.BaseFragment;
import nl.norbero.fundrunner.util.FundrunnerDialogHelpers;
import nl.norbero.fundrunner.viewmodels.FundrunnerActivitySaveViewModel;
import nl.jalnedex.bindroid.commands.CommandBinder;
import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.core.activity.TijdBackupManager;
import nl.jalnedex.core.api.service.AccountServiceApi;
import nl.jalnedex.core.viewmodels.SocialConnectViewModel;
import nl.sybelix.common.DialogHelpers;
import nl.sybelix.common.FacebookWrapper;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.CacheManager;
import nl.sybelix.common.api.models.ActivitySaveModel;
import nl.sybelix.common.api.models.FacebookConnectionModel;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.api.models.UserProfileUpdate;
import nl.sybelix.common.util.FundsCalculator;
import nl.sybelix.common.util.MoneyFormatter;

/**
 * Screen for sharing a finished activity on Facebook and Twitter. In normal mode the controls are
 * bound to FundrunnerActivitySaveViewModel. In backup mode they are filled from the stored backup,
 * every change rewrites that backup, and saving posts it.
 */
public class ActivitySaveFragment extends BaseFragment {
    /**
     * UI states shared by the Facebook and Twitter rows: LOGIN shows only the login button, RETRY
     * only the retry button, CHECKING only the progress bar, and VERIFIED only the share switch
     * (for Facebook, together with its container).
     */
    private static final int STATE_LOGIN = 0;
    private static final int STATE_RETRY = 1;
    private static final int STATE_CHECKING = 2;
    private static final int STATE_VERIFIED = 3;

    private FundrunnerApp mApp;
    private FundrunnerActivitySaveViewModel mViewModel;
    private SocialConnectViewModel mSocialViewModel;

    /**
     * In normal mode this holds the generated status text; in backup mode it holds the stored
     * facebookMessage. The copy button reads from it.
     */
    private TextView mResultaatTekst;
    private TextView mFacebookSponsorTitle;
    private TextView mFacebookSponsorDescription;
    private TextView mFacebookSponsorWebsite;
    private EditText mFacebookShareMessage;
    private Button mCopyTwitterToFacebookButton;
    private ImageView mLogoSponsor;

    private Switch mFacebookSwitch;
    private LinearLayout mFacebookSwitchContainer;
    private ProgressBar mFacebookProgressBar;
    private Button mFacebookLoginButton;
    private Button mFacebookRetryButton;

    private Switch mTwitterSwitch;
    private ProgressBar mTwitterProgressBar;
    private Button mTwitterLoginButton;
    private Button mTwitterRetryButton;

    private ProgressDialog mProgressDialog;

    private Button mOpslaanZonderPostenButton;
    private TwitterLoginDialog mTwitterLoginDialog;
    /**
     * Chooses between normal and backup mode. It is read in onCreate, getActionBarTitle,
     * setDataToView and checkInternet, so it has to be set through setIsSavingBackup before the
     * fragment is created.
     */
    private boolean mIsSavingBackup = false;
    /**
     * Limits the offline dialog to one showing per resumed period; onPause clears it, so the
     * dialog can appear again after the next onResume.
     */
    private boolean mDialogAlreadyShown;
    /**
     * Set from the server's connection check, but only when that check reports IsOk.
     */
    private String mFacebookAccessToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the host to be an ActivityActivity; any other host throws
        // ClassCastException. In backup mode create is skipped, because setDataToView later fills
        // the view model from the backup.
        mViewModel = new FundrunnerActivitySaveViewModel((ActivityActivity) getActivity());
        mViewModel.attach(getActivity());
        if (!mIsSavingBackup) {
            mViewModel.create();
        }

        mSocialViewModel = SocialConnectViewModel.getInstance(getActivity());
        mSocialViewModel.attach(getActivity());
    }

    @Override
    protected String getActionBarTitle() {
        // Backup mode uses a fixed title string. Normal mode takes its title from resources.
        return mIsSavingBackup ? "Backup opslaan" : getString(R.string.fundrunner_activity_save_deel_met_vrienden);
    }

    @Override
    protected int getActionBarConfig() {
        return BaseActivity.ACTION_BAR_BACK_BUTTON;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mApp = FundrunnerApp.get();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so both the offline check and its backup write repeat each time
        // the user returns to this screen.
        setHasOptionsMenu(true);
        setupActionBar();
        checkInternet();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resetting here lets checkInternet show the offline dialog again on the next resume.
        mDialogAlreadyShown = false;
    }

    private void setupActionBar() {
        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.show();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews must run before setDataToView, because setDataToView calls checkFacebook and
        // checkTwitter, and those change the views that initViews looks up.
        View v = inflater.inflate(R.layout.fragment_activity_save, container, false);
        setupActionBar();
        initViews(v);
        setDataToView(v);
        return v;
    }

    private void initViews(View v) {
        mFacebookSwitch = v.findViewById(R.id.activity_save_toggle_share_facebook);
        mFacebookSwitchContainer = v.findViewById(R.id.facebook_switch_container);
        mFacebookProgressBar = v.findViewById(R.id.facebook_progress_indicator);
        mFacebookLoginButton = v.findViewById(R.id.facebook_button_login);
        mFacebookRetryButton = v.findViewById(R.id.facebook_button_retry);

        mTwitterSwitch = v.findViewById(R.id.activity_save_toggle_share_twitter);
        mTwitterProgressBar = v.findViewById(R.id.twitter_progress_indicator);
        mTwitterLoginButton = v.findViewById(R.id.twitter_button_login);
        mTwitterRetryButton = v.findViewById(R.id.twitter_button_retry);

        mFacebookSponsorTitle = v.findViewById(R.id.facebook_sponsor_title);
        mFacebookSponsorDescription = v.findViewById(R.id.facebook_sponsor_tagon);
        mFacebookSponsorWebsite = v.findViewById(R.id.facebook_sponsor_url);
        mLogoSponsor = v.findViewById(R.id.facebook_sponsor_logo);
        mOpslaanZonderPostenButton = v.findViewById(R.id.btnStoppenZonderPosten);
        mResultaatTekst = v.findViewById(R.id.fundrunner_post_social_network_text);
        mFacebookShareMessage = v.findViewById(R.id.facebook_share_message);
        mCopyTwitterToFacebookButton = v.findViewById(R.id.facebook_button_copy_twitter);

        mTwitterLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog targets this fragment with TWITTER_REQUEST_CODE, so its result
                // arrives in onActivityResult below.
                mTwitterLoginDialog = new TwitterLoginDialog();
                mTwitterLoginDialog.setTargetFragment(ActivitySaveFragment.this, TwitterLoginDialog.TWITTER_REQUEST_CODE);
                mTwitterLoginDialog.show(getFragmentManager(), TwitterLoginDialog.class.getName());
            }
        });
        mTwitterRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkTwitter();
            }
        });

        mCopyTwitterToFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the text currently shown in mResultaatTekst into the Facebook message
                // field. In normal mode the two-way binding then pushes it into FacebookMessage;
                // in backup mode the text watcher rewrites the backup.
                mFacebookShareMessage.setText(mResultaatTekst.getText());
            }
        });

        mFacebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the Facebook SDK for publish permissions. On success, the row stays as it
                // is until syncPublishAccessTokenWithServer gets the server's answer. Cancel and
                // error both lead to RETRY, so the user can run the connection check again.
                FacebookWrapper.getInstance().logInWithPublishPermissions(ActivitySaveFragment.this, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        syncPublishAccessTokenWithServer(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                        setFacebookState(STATE_RETRY);
                    }

                    @Override
                    public void onError(FacebookException e) {
                        if (e != null) {
                            Log.e("saveFragment", e.toString(), e);
                        }
                        setFacebookState(STATE_RETRY);
                    }
                });
            }
        });

        mFacebookRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkFacebook();
            }
        });
    }

    private void setDataToView(View v) {
        // Both checks start before the mode branch, so they run in both modes. Their callbacks
        // arrive later and only change visibility and clickability, never the checked state.
        checkFacebook();
        checkTwitter();

        if (!mIsSavingBackup) {
            nl.sybelix.common.api.models.fundrunner.FundrunnerSummary fundrunnerSummary = mApp.getRunData().getInschrijving().FundrunnerSummary;

            // These bindings are made before the null check. So without a campaign summary the
            // switches and message are still bound, but the status text, sponsor fields and save
            // buttons are skipped.
            UiBinder.bind(new CompoundButtonCheckedProperty(mFacebookSwitch), mViewModel.mDataViewModel, "FacebookToggle", BindingMode.TWO_WAY);
            UiBinder.bind(new CompoundButtonCheckedProperty(mTwitterSwitch), mViewModel.mDataViewModel, "TwitterToggle", BindingMode.TWO_WAY);
            UiBinder.bind(new EditTextTextProperty(mFacebookShareMessage), mViewModel.mDataViewModel, "FacebookMessage", BindingMode.TWO_WAY);
            if (fundrunnerSummary == null || fundrunnerSummary.campagneSummary == null) {
                return;
            }
            // Each placeholder is replaced by a with call. For example, if activiteitSummary.Id is
            // not a key of sportMap, the literal word "gesport" is used. bedrag is
            // FundsCalculator's yield from KilometerPrijs, the run distance and MaxPrijs,
            // formatted by MoneyFormatter. url is a fixed prefix followed by the campaign Id.
            String statusTemplate = "{afstand} {gesport} = {bedrag} donatie {goeddoel}. Dank {sponsor}! {url} #Fundrunner #spon";
            // activiteitSummary and goedDoelSummary are dereferenced without a check, so they must
            // be present whenever campagneSummary is.
            String status = StringFormatter.from(statusTemplate)
                    .with("afstand", RunDataFormatter.getDistanceInKmFormatted(mApp.getRunData().getDistance(), true))
                    .with("gesport", TijdBackupManager.sportMap.containsKey(fundrunnerSummary.activiteitSummary.Id) ? TijdBackupManager.sportMap.get(fundrunnerSummary.activiteitSummary.Id) : "gesport")
                    .with("bedrag", MoneyFormatter.getFormattedEuro(FundsCalculator.getFundrunnerYield(mApp.getRunData().getInschrijving().FundrunnerSummary.campagneSummary.KilometerPrijs, mApp.getRunData().getDistance(), mApp.getRunData().getInschrijving().FundrunnerSummary.campagneSummary.MaxPrijs)))
                    .with("goeddoel", fundrunnerSummary.goedDoelSummary.NaamOpTwitter)
                    .with("sponsor", fundrunnerSummary.campagneSummary.TagOnHashTag)
                    .with("url", "http://shortlink.example/go/c/" + fundrunnerSummary.campagneSummary.Id).toString();
            mResultaatTekst.setText(status);

            mFacebookSponsorTitle.setText(fundrunnerSummary.campagneSummary.TagOnNaam);
            mFacebookSponsorDescription.setText(fundrunnerSummary.campagneSummary.TagOnOmschrijving);
            mFacebookSponsorWebsite.setText(fundrunnerSummary.campagneSummary.TagOnWebsite);
            // The logo is only requested for a non-null, non-empty URL. Picasso scales it to fit
            // the ImageView while keeping its aspect ratio.
            if (fundrunnerSummary.campagneSummary.LogoUrl != null && !fundrunnerSummary.campagneSummary.LogoUrl.isEmpty()) {
                Picasso.with(getActivity()).load(fundrunnerSummary.campagneSummary.LogoUrl).fit().centerInside().into(mLogoSponsor);
            }

            // Reached only when a campaign summary exists; otherwise the early return above leaves
            // the save buttons unbound.
            bindSaveButtons(v);
        }
        else {
            // Backup mode always uses the first backup id. An empty id list makes get(0) throw
            // IndexOutOfBoundsException.
            String backupId = mApp.getBackupManager().getBackupIds().get(0);
            ActivitySaveModel data = null;
            // A read failure is only printed. data stays null, and the error message box below is
            // shown.
            try {
                data = mApp.getBackupManager().readAndParseBackup(backupId);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (data != null) {
                // The result text always shows the stored facebookMessage. The editable field
                // receives it only when messageCustomized is set.
                mResultaatTekst.setText(data.facebookMessage);
                mFacebookSwitch.setChecked(data.postToFacebook);
                mTwitterSwitch.setChecked(data.postToTwitter);
                if (data.messageCustomized) {
                    mFacebookShareMessage.setText(mResultaatTekst.getText());
                }

                // The view model gets the same values as the controls, so the save command works
                // from the backup's choices. setBackup hands it both the backup id and the parsed
                // model.
                mViewModel.mDataViewModel.setFacebookToggle(data.postToFacebook);
                mViewModel.mDataViewModel.setTwitterToggle(data.postToTwitter);
                mViewModel.mDataViewModel.setFacebookMessage(data.facebookMessage);
                mViewModel.setBackup(backupId, data);
                bindSaveButtons(v);

                // finalData is the single model that all three listeners below mutate. The
                // setChecked and setText calls above run before these listeners are attached, so
                // restoring the backup does not trigger a rewrite.
                final ActivitySaveModel finalData = data;
                mFacebookSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        finalData.postToFacebook = isChecked;
                        mViewModel.mDataViewModel.setFacebookToggle(isChecked);
                        // The backup is replaced, not edited: all backups are discarded, then a
                        // new one is created. createBackup receives only the two toggle values
                        // from finalData.
                        mApp.getBackupManager().discardAllBackups();
                        mApp.getBackupManager().createBackup(finalData.postToFacebook, finalData.postToTwitter);
                    }
                });

                mTwitterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        finalData.postToTwitter = isChecked;
                        mViewModel.mDataViewModel.setTwitterToggle(isChecked);
                        finalData.messageCustomized = true;
                        mApp.getBackupManager().discardAllBackups();
                        mApp.getBackupManager().createBackup(finalData.postToFacebook, finalData.postToTwitter);
                    }
                });

                mFacebookShareMessage.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // afterTextChanged fires on every edit, so each keystroke discards and
                        // recreates the backup once.
                        finalData.facebookMessage = s.toString();
                        mViewModel.mDataViewModel.setFacebookMessage(finalData.facebookMessage);
                        mApp.getBackupManager().discardAllBackups();
                        mApp.getBackupManager().createBackup(finalData.postToFacebook, finalData.postToTwitter);
                    }
                });

                mFacebookSponsorTitle.setText(data.campagneNaam);
                mFacebookSponsorDescription.setText(data.campagneOmschrijving);
                mFacebookSponsorWebsite.setText(data.campagneWebsite);
                if (data.campagneLogoUrl != null && !data.campagneLogoUrl.isEmpty()) {
                    Picasso.with(getActivity()).load(data.campagneLogoUrl).fit().centerInside().into(mLogoSponsor);
                }
            }
            else {
                // Shown when reading failed or returned nothing. In that case the controls keep
                // their layout defaults and the save buttons are not bound.
                DialogHelpers.showMessagebox(getActivity(), "Error", "Er ging iets fout tijdens het lezen van de backup.");
            }
        }
    }

    /** Saving, and saving without posting after a confirmation, in both modes. */
    private void bindSaveButtons(View v) {
        // The save button runs the view model's save command through CommandBinder, in both modes.
        CommandBinder.bind(v.findViewById(R.id.btnOpslaan), mViewModel.getSaveCommand());

        mOpslaanZonderPostenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelpers.showConfirmMessagebox(
                        getActivity(),
                        getString(R.string.dialog_fundrunner_bevestiging),
                        getString(R.string.dialog_fundrunner_stoppen_zonder_posten),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Posting is switched off before saveAndQuit, so the save that
                                // follows sees social posting disabled. Reversing these two calls
                                // would save with the old posting flag.
                                mViewModel.mDataViewModel.setPostToSocialMedia(false);
                                mViewModel.saveAndQuit();
                            }
                        });
            }
        });
    }

    private void checkFacebook() {
        // CHECKING hides the switch and both buttons, so nothing can be toggled or retried while
        // the server answers.
        setFacebookState(STATE_CHECKING);
        ApiCallback<FacebookConnectionModel> callbackFacebook = new ApiCallback<FacebookConnectionModel>() {
            @Override
            public void onSuccess(FacebookConnectionModel model) {
                // The server's answer is passed to the view model whether it is true or false. The
                // VERIFIED branch of setFacebookState also sets it to true again.
                mViewModel.setFacebookVerified(model.IsOk);
                if (model.IsOk) {
                    mFacebookAccessToken = model.AccessToken;
                    setFacebookState(STATE_VERIFIED);
                } else {
                    setFacebookState(STATE_LOGIN);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                setFacebookState(STATE_RETRY);
            }
        };
        // The check runs asynchronously. Until one of the callbacks arrives, the row stays in
        // CHECKING.
        FundrunnerServiceApi.IsValidFacebookConnection(mApp, callbackFacebook);
    }

    private void checkTwitter() {
        // Same flow as checkFacebook, except that a successful Twitter check stores no token.
        setTwitterState(STATE_CHECKING);
        ApiCallback<GenericModel> callbackTwitter = new ApiCallback<GenericModel>() {
            @Override
            public void onSuccess(GenericModel genericModel) {
                mViewModel.setTwitterVerified(genericModel.IsOk);
                if (genericModel.IsOk) {
                    setTwitterState(STATE_VERIFIED);
                } else {
                    setTwitterState(STATE_LOGIN);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                setTwitterState(STATE_RETRY);
            }
        };
        FundrunnerServiceApi.IsValidTwitterConnection(mApp, callbackTwitter);
    }

    /**
     * Every case sets all four controls, so no visibility is left over from an earlier state. A
     * value outside the four constants leaves the views unchanged.
     */
    private void setTwitterState(int state) {
        switch (state) {
            case STATE_LOGIN:
                mTwitterProgressBar.setVisibility(View.INVISIBLE);
                mTwitterLoginButton.setVisibility(View.VISIBLE);
                mTwitterLoginButton.setClickable(true);
                mTwitterRetryButton.setVisibility(View.INVISIBLE);
                mTwitterRetryButton.setClickable(false);
                mTwitterSwitch.setVisibility(View.INVISIBLE);
                mTwitterSwitch.setClickable(false);
                break;
            case STATE_RETRY:
                mTwitterProgressBar.setVisibility(View.INVISIBLE);
                mTwitterLoginButton.setVisibility(View.INVISIBLE);
                mTwitterLoginButton.setClickable(false);
                mTwitterRetryButton.setVisibility(View.VISIBLE);
                mTwitterRetryButton.setClickable(true);
                mTwitterSwitch.setVisibility(View.INVISIBLE);
                mTwitterSwitch.setClickable(false);
                break;
            case STATE_CHECKING:
                mTwitterProgressBar.setVisibility(View.VISIBLE);
                mTwitterLoginButton.setVisibility(View.INVISIBLE);
                mTwitterLoginButton.setClickable(false);
                mTwitterRetryButton.setVisibility(View.INVISIBLE);
                mTwitterRetryButton.setClickable(false);
                mTwitterSwitch.setVisibility(View.INVISIBLE);
                mTwitterSwitch.setClickable(false);
                break;
            case STATE_VERIFIED:
                // Marking the view model as verified here means that a successful login in
                // onActivityResult counts as verified without a new server check.
                mViewModel.setTwitterVerified(true);
                mTwitterProgressBar.setVisibility(View.INVISIBLE);
                mTwitterLoginButton.setVisibility(View.INVISIBLE);
                mTwitterLoginButton.setClickable(false);
                mTwitterRetryButton.setVisibility(View.INVISIBLE);
                mTwitterRetryButton.setClickable(false);
                mTwitterSwitch.setVisibility(View.VISIBLE);
                mTwitterSwitch.setClickable(true);
                break;
        }
    }

    /**
     * Same as setTwitterState, but it also toggles the switch container, which only VERIFIED makes
     * visible.
     */
    private void setFacebookState(int state) {
        switch (state) {
            case STATE_LOGIN:
                mFacebookProgressBar.setVisibility(View.INVISIBLE);
                mFacebookLoginButton.setVisibility(View.VISIBLE);
                mFacebookLoginButton.setClickable(true);
                mFacebookRetryButton.setVisibility(View.INVISIBLE);
                mFacebookRetryButton.setClickable(false);
                mFacebookSwitch.setVisibility(View.INVISIBLE);
                mFacebookSwitchContainer.setVisibility(View.INVISIBLE);
                mFacebookSwitch.setClickable(false);
                break;
            case STATE_RETRY:
                mFacebookProgressBar.setVisibility(View.INVISIBLE);
                mFacebookLoginButton.setVisibility(View.INVISIBLE);
                mFacebookLoginButton.setClickable(false);
                mFacebookRetryButton.setVisibility(View.VISIBLE);
                mFacebookRetryButton.setClickable(true);
                mFacebookSwitch.setVisibility(View.INVISIBLE);
                mFacebookSwitchContainer.setVisibility(View.INVISIBLE);
                mFacebookSwitch.setClickable(false);
                break;
            case STATE_CHECKING:
                mFacebookProgressBar.setVisibility(View.VISIBLE);
                mFacebookLoginButton.setVisibility(View.INVISIBLE);
                mFacebookLoginButton.setClickable(false);
                mFacebookRetryButton.setVisibility(View.INVISIBLE);
                mFacebookRetryButton.setClickable(false);
                mFacebookSwitch.setVisibility(View.INVISIBLE);
                mFacebookSwitchContainer.setVisibility(View.INVISIBLE);
                mFacebookSwitch.setClickable(false);
                break;
            case STATE_VERIFIED:
                mViewModel.setFacebookVerified(true);
                mFacebookProgressBar.setVisibility(View.INVISIBLE);
                mFacebookLoginButton.setVisibility(View.INVISIBLE);
                mFacebookLoginButton.setClickable(false);
                mFacebookRetryButton.setVisibility(View.INVISIBLE);
                mFacebookRetryButton.setClickable(false);
                mFacebookSwitch.setVisibility(View.VISIBLE);
                mFacebookSwitch.setClickable(true);
                mFacebookSwitchContainer.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void checkInternet() {
        Log.d("ActivitySaveFragment", "Checking internet");
        // Offline in normal mode, the current toggle values are stored as a backup on every
        // resume. Backup mode writes nothing here, because its listeners already keep the backup
        // current.
        if (!CacheManager.isNetworkAvailable(getActivity())) {
            if (!mIsSavingBackup) {
                // Keep the current share toggles in a backup while offline
                mApp.getBackupManager().createBackup(mViewModel.mDataViewModel.getFacebookToggle(), mViewModel.mDataViewModel.getTwitterToggle());
            }
            if (!mDialogAlreadyShown) {
                mDialogAlreadyShown = true;
                FundrunnerDialogHelpers.showBackupOpslaanFailed(getActivity());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mViewModel.detach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is passed to the Facebook SDK first, so the login callback set up in
        // initViews can fire. The Twitter result is handled afterwards.
        FacebookWrapper.getInstance().onActivityResult(requestCode, resultCode, data);
        // TWITTER_REQUEST_CODE is the request code given to the Twitter login dialog in initViews.
        // A result code of TWITTER_LOGIN_SUCCESS counts as a successful login, and any other code
        // shows the retry button.
        if (requestCode == TwitterLoginDialog.TWITTER_REQUEST_CODE) {
            if (resultCode == TwitterLoginDialog.TWITTER_LOGIN_SUCCESS) {
                // The dialog is dismissed only if it was created and is still visible. Otherwise
                // dismissing could act on a dialog that is not showing.
                if (mTwitterLoginDialog != null && mTwitterLoginDialog.isVisible()) {
                    mTwitterLoginDialog.dismiss();
                }
                setTwitterState(STATE_VERIFIED);

            } else {
                setTwitterState(STATE_RETRY);
            }
        }
    }

    /**
     * Must be called before onCreate. A later call does not undo the view model's create, and it
     * does not re-read the backup.
     */
    public void setIsSavingBackup(boolean isSavingBackup) {
        mIsSavingBackup = isSavingBackup;
    }

    protected void showProgress() {
        try {
            // If the activity window is no longer valid, BadTokenException is swallowed.
            // mProgressDialog then keeps its previous value.
            mProgressDialog = ProgressDialog.show(getActivity(),
                    getString(R.string.activity_save_progress_indicator_title),
                    getString(R.string.activity_save_progress_indicator_message));
        } catch (WindowManager.BadTokenException e) {
            // The activity window is no longer valid
        }
    }

    protected void hideProgress() {
        // The null check makes repeated calls harmless. The field is cleared even when dismiss
        // throws, so a later call does not try again.
        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception ignored) {
            }

            mProgressDialog = null;
        }
    }

    private void syncPublishAccessTokenWithServer(AccessToken accessToken) {
        // The publish token is sent as a single profile field update. The row becomes VERIFIED
        // only if the server answers IsOk; a negative answer or a failed request leads to RETRY.
        List<UserProfileUpdate> updates = new ArrayList<>();
        updates.add(new UserProfileUpdate(UserProfileUpdate.UserProfileField.FacebookAccessToken, accessToken.getToken()));
        AccountServiceApi.UpdateUserProfile(updates, new ApiCallback<GenericModel>() {
            @Override
            public void onSuccess(GenericModel genericModel) {
                setFacebookState(genericModel.IsOk ? STATE_VERIFIED : STATE_RETRY);
            }

            @Override
            public void onFailure(Throwable error) {
                setFacebookState(STATE_RETRY);
            }
        });
    }

    private class FundrunnerSummary {

    }
}
