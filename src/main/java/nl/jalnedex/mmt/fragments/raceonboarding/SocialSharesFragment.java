/*
 * Runs the wizard step where the user links Facebook and Twitter. When the view is created, the
 * current follow status is fetched. The switches are set from that status, and only then are the
 * connect listeners attached. Turning a switch on opens a BrowserDialog on the live connect host's
 * Facebook or Twitter connect page. The dialog's result decides whether the switch stays on. The
 * done button finishes the wizard and stores a preference flag.
 */
package nl.jalnedex.mmt.fragments.raceonboarding;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.EventLiveServiceApi;
import nl.jalnedex.mmt.api.models.FollowStatusResponse;
import nl.jalnedex.mmt.fragments.raceonboarding.base.RaceOnBoardingBaseFragment;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.fragments.BrowserDialog;

import retrofit2.Call;

public class SocialSharesFragment extends RaceOnBoardingBaseFragment{
    private SwitchCompat mFacebookSwitch;
    private SwitchCompat mTwitterSwitch;
    /**
     * This is kept so onDestroyView can cancel a status request that is still pending.
     */
    private Call<FollowStatusResponse> getFollowStatusCall;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.race_onboarding_social_shares_fragment, null);

        LinearLayout facebookContainer = v.findViewById(R.id.race_onboarding_share_facebook_container);
        LinearLayout twitterContainer = v.findViewById(R.id.race_onboarding_share_twitter_container);

        mFacebookSwitch = v.findViewById(R.id.race_onboarding_share_facebook_switch);
        mTwitterSwitch = v.findViewById(R.id.race_onboarding_share_twitter_switch);

        // Tapping anywhere in the row toggles the switch. Until the follow status arrives no
        // listener is attached, so such a tap only flips the switch and starts no connect flow.
        facebookContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFacebookSwitch.setChecked(!mFacebookSwitch.isChecked());
            }
        });

        twitterContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTwitterSwitch.setChecked(!mTwitterSwitch.isChecked());
            }
        });

        setStep(3);
        setToolbar(v.findViewById(R.id.race_onboarding_toolbar));

        // The response arrives asynchronously, after onCreateView has already returned the view.
        checkSocialConnections();

        Button doneButton = v.findViewById(R.id.race_onboarding_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryGoToNextScreen();
                AnalyticsWrapper.sendButtonPressEvent("bib_claim_social_share_click_on_next");
            }
        });

        AnalyticsWrapper.reportStartScreen("Bib claim - social shares");
        return v;
    }

    // Attached only after the follow status is known, so setting the initial state does not start a connect flow
    private void setSwitchListeners() {
        mFacebookSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    connectFacebook();
                }
            }
        });

        mTwitterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {

                    connectTwitter();
                }
            }
        });
    }

    private void connectFacebook() {
        // The event id, user guid and device guid come from mApp, and inapp=true is added to the
        // query. The host part comes from a string resource.
        String facebookConnectUrl = getString(R.string.live_connect_host) + "/facebook/startfacebookconnect?eventid=" + mApp.getEventId() + "&inapp=true&userguid=" + mApp.getUserGuid() + "&uniquedeviceid=" + mApp.getDeviceGuid();
        final BrowserDialog facebookConnectDialog = new BrowserDialog(getActivity(), facebookConnectUrl);
        // A one-element array lets the anonymous listener change the flag, because it can only
        // capture effectively final locals. The flag records a success so a later cancel result
        // does not switch the toggle back off.
        final boolean[] connected = {false};
        facebookConnectDialog.setDialogResultListener(new BrowserDialog.DialogResultListener() {
            @Override
            public void onDialogResult(int result, String data) {
                // FACEBOOK_CONNECT_SUCCESS only dismisses the dialog and leaves the switch on. The
                // dialog reports EVENT_REGISTRATION_CANCELLED on a dismiss or back before a
                // success: a cancel, turning it off.
                if (result == BrowserDialog.FACEBOOK_CONNECT_SUCCESS) {
                    connected[0] = true;
                    if (facebookConnectDialog.isShowing()) {
                        facebookConnectDialog.dismiss();
                    }
                } else if (result == BrowserDialog.WHATEVER_CANCELLED || (result == BrowserDialog.EVENT_REGISTRATION_CANCELLED && !connected[0])) {
                    mFacebookSwitch.setChecked(false);
                }
            }
        });

        // If the dialog cannot be shown, the switch goes back off, so it does not claim a link
        // that was never attempted.
        try {
            facebookConnectDialog.show();
        } catch (Exception ex) {
            mFacebookSwitch.setChecked(false);
        }
    }

    private void connectTwitter() {
        String twitterConnectUrl = getString(R.string.live_connect_host) + "/twitter/starttwitterconnect?eventid=" + mApp.getEventId() + "&inapp=true&userguid=" + mApp.getUserGuid() + "&uniquedeviceid=" + mApp.getDeviceGuid();
        final BrowserDialog twitterConnectDialog = new BrowserDialog(getActivity(), twitterConnectUrl);
        // This serves the same purpose as the Facebook flag: once a success is recorded, later
        // results cannot turn the switch off.
        final boolean[] connected = {false};
        twitterConnectDialog.setDialogResultListener(new BrowserDialog.DialogResultListener() {
            @Override
            public void onDialogResult(int result, String data) {
                // The Twitter handling differs from Facebook: every result other than
                // TWITTER_CONNECT_SUCCESS and WHATEVER_CANCELLED turns the switch off, while
                // WHATEVER_CANCELLED leaves it on; a dismiss that follows a success reports
                // nothing, so it stays on.
                if (result == BrowserDialog.TWITTER_CONNECT_SUCCESS) {
                    connected[0] = true;
                    if (twitterConnectDialog.isShowing()) {
                        twitterConnectDialog.dismiss();
                    }
                } else if (result != BrowserDialog.WHATEVER_CANCELLED && !connected[0]) {
                    mTwitterSwitch.setChecked(false);
                }
            }
        });

        try {
            twitterConnectDialog.show();
        } catch (Exception ex) {
            mTwitterSwitch.setChecked(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The call is null if checkSocialConnections never ran.
        if(getFollowStatusCall != null) getFollowStatusCall.cancel();
    }

    private void checkSocialConnections() {
        // The external id comes from the hosting activity through the onboarding listener.
        getFollowStatusCall = EventLiveServiceApi.getFollowStatus(mApp.getEventId(), mRaceOnboardingListener.getExternalId(), new ApiCallback<FollowStatusResponse>() {
            @Override
            public void onFailure(Throwable t) {
                // When the status cannot be fetched, both switches start off. The listeners are
                // still attached, so the user can connect anyway.
                mFacebookSwitch.setChecked(false);
                mTwitterSwitch.setChecked(false);
                setSwitchListeners();
            }

            @Override
            public void onSuccess(FollowStatusResponse followStatusResponse) {
                // A false flag leaves the switch in whatever state the layout gave it; it is not
                // forced off.
                if (followStatusResponse.FacebookEnabled) {
                    mFacebookSwitch.setChecked(true);
                }
                if (followStatusResponse.TwitterEnabled) {
                    mTwitterSwitch.setChecked(true);
                }
                setSwitchListeners();
            }
        });
    }

    @Override
    public void tryGoToNextScreen(){
        mRaceOnboardingListener.finishWizard();
        // Writes true under the key "comingFromWizard" into a private preferences file of the same
        // name, after the wizard has been told to finish.
        getActivity().getSharedPreferences("comingFromWizard", Context.MODE_PRIVATE).edit().putBoolean("comingFromWizard", true).apply();
    }
}
