/*
 * Runs the wizard step where the user turns GPS live tracking on or off. The switch listener saves
 * the choice in LiveTrackingSettings. If tracking is on but the OS location permission is missing,
 * it asks for that permission. If the permission is already granted, it sends the bib tag, birth
 * date and on/off flag to TrackMeServiceApi.connectBib. permissionsCallback copies a permission
 * result back onto the switch. The next button opens SocialSharesFragment when social shares are
 * enabled and otherwise finishes the wizard.
 */
package nl.jalnedex.mmt.fragments.raceonboarding;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import nl.jalnedex.core.activity.PermissionsManager;
import nl.jalnedex.core.util.LiveTrackingSettings;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.TrackMeServiceApi;
import nl.jalnedex.mmt.fragments.raceonboarding.base.RaceOnBoardingBaseFragment;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.EmptyCallback;

import org.joda.time.format.ISODateTimeFormat;

public class GPSPermissionFragment extends RaceOnBoardingBaseFragment{

    private Button mNextButton;
    private TextView mErrorText;
    private Switch mGpsPermissionsSwitch;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.race_onboarding_gps_fragment, null);

        mNextButton = v.findViewById(R.id.race_onboarding_bib_next_button);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tryGoToNextScreen();
            }

        });

        mGpsPermissionsSwitch = v.findViewById(R.id.race_onboarding_gps_switch);
        // This stored choice decides both the first warning text and the switch position set at
        // the end of onCreateView.
        boolean haveInitialPermissions = LiveTrackingSettings.getGpsTrackingPermission(getContext());

        mNextButton.setEnabled(true);
        // The label matches what tryGoToNextScreen will do: "next" when a social shares step
        // follows, "done" when this is the last step.
        mNextButton.setText(mRaceOnboardingListener.getSocialSharesEnabled() ? getString(R.string.training_plan_button_next) : getString(R.string.done));

        mErrorText = v.findViewById(R.id.race_onboarding_error_textview);
        mErrorText.setVisibility(View.VISIBLE);
        // The text is set here as well as in the listener because setChecked only notifies
        // listeners when the state changes. A stored false leaves the switch at its default
        // unchecked state, so the listener would never run.
        mErrorText.setText(getString(haveInitialPermissions ? R.string.race_onboarding_gps_warning : R.string.race_onboarding_gps_tracking_is_off));

        mGpsPermissionsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mErrorText.setVisibility(View.VISIBLE);
                mErrorText.setText(getString(isChecked ? R.string.race_onboarding_gps_warning : R.string.race_onboarding_gps_tracking_is_off));
                LiveTrackingSettings.setGpsTrackingPermission(getContext(), isChecked);
                PermissionsManager.resetAskingForPermissions();
                boolean hasGpsPermission = PermissionsManager.hasGPSPermissions(mContext);

                // When tracking is off and there is no permission, nothing is requested and
                // nothing is sent to the server.
                if(isChecked && !hasGpsPermission) requestGPSPermissions();
                else if(hasGpsPermission){
                    String bib = LiveTrackingSettings.getBibTag(mContext);
                    // The birth date is sent in ISO year-month-day form.
                    String birthDate = LiveTrackingSettings.getBirthDate(mContext).toString(ISODateTimeFormat.yearMonthDay());
                    TrackMeServiceApi.connectBib(mApp.getEventId(), bib, birthDate, isChecked, new EmptyCallback<>());
                }
            }
        });

        // A stored true changes the switch, so the listener runs. That saves the setting again and
        // may request permission or call connectBib.
        mGpsPermissionsSwitch.setChecked(haveInitialPermissions);

        // This is step 2. setStep turns it into the title "2 of 3" or "2 of 2", depending on
        // whether social shares are enabled.
        setStep(2);

        setToolbar(v.findViewById(R.id.race_onboarding_toolbar));
        AnalyticsWrapper.reportStartScreen("Bib claim - gps permission");

        return v;
    }

    private void requestGPSPermissions() {
        PermissionsManager.requestGPSPermissions(getActivity());
    }

    /**
     * Setting the switch to false here fires the listener, which stores tracking as off. Setting
     * it to a state it already has fires nothing.
     */
    public void permissionsCallback(boolean havePermissions){
        Log.i("Permissions", "" + havePermissions);
        mGpsPermissionsSwitch.setChecked(havePermissions);
    }

    @Override
    public void tryGoToNextScreen(){
        AnalyticsWrapper.sendButtonPressEvent("bib_claim_gps_permission_click_on_next");
        if(mRaceOnboardingListener.getSocialSharesEnabled()){
            mFragmentListener.replaceFragment(R.id.race_onboarding_container, new SocialSharesFragment(), R.anim.fragment_slide_in_from_right, R.anim.fragment_slide_out_left, R.anim.fragment_slide_in_from_left, R.anim.fragment_slide_out_right, true);
        }
        else {
            mRaceOnboardingListener.finishWizard();
        }
    }
}
