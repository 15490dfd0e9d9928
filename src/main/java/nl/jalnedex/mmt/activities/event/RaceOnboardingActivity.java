/*
 * Runs the race onboarding wizard. It loads the event's top photo as the background, then asks the
 * TrackMe service whether bibs can be connected for the current event, and shows one wizard page
 * chosen by the page extra only when the answer is OK. A progress bar shows until that answer
 * arrives; a failed or not-OK answer fills the container with an error view whose button closes
 * the screen. The page fragments call back through RaceOnboardingListener to store the chosen
 * participant, read the share flag and end the wizard, and the activity passes location permission
 * results on to the GPS page.
 */
package nl.jalnedex.mmt.activities.event;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import nl.jalnedex.core.activity.PermissionsManager;
import nl.jalnedex.core.util.LiveTrackingSettings;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.api.TrackMeServiceApi;
import nl.jalnedex.mmt.api.models.CanConnectBibModel;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.jalnedex.mmt.fragments.raceonboarding.BibNumberFragment;
import nl.jalnedex.mmt.fragments.raceonboarding.GPSPermissionFragment;
import nl.jalnedex.mmt.fragments.raceonboarding.SocialSharesFragment;
import nl.jalnedex.mmt.interfaces.RaceOnboardingListener;
import nl.jalnedex.mmt.livetracking.LiveTrackingSearch;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;
import nl.sybelix.common.picasso.PicassoWrapper;

import retrofit2.Call;

public class RaceOnboardingActivity extends BaseActivity implements RaceOnboardingListener {
    /**
     * Extras put on the MainActivity intent when the wizard ends with neither a page nor a
     * training plans extra; WIZARD_EXTERNALID carries the id set by setExternalId, which is still
     * null if that was never called.
     */
    public static final String WIZARD_COMPLETED = "wizardcompleted";
    public static final String WIZARD_EXTERNALID = "externalId";
    /**
     * Checked only for presence, never for its value; when present, finishWizard marks the bib as
     * claimed for training plans instead of opening MainActivity.
     */
    public static final String EXTRA_FROM_TRAININGPLANS = "trainingplans";
    /**
     * Index of the page to show (1 GPS permission, 2 social shares, any other value the bib number
     * page); its presence also makes finishWizard just close this screen.
     */
    public static final String EXTRA_PAGE = "page";

    private String mExternalId;
    /**
     * Pending canConnectBib request; both callbacks set it back to null, so onDestroy cancels only
     * a request still in flight.
     */
    private Call canConnectBibCall;
    private ProgressBar mProgressBar;
    /**
     * Null until the canConnectBib answer arrives, and kept even when that answer is not OK.
     */
    private CanConnectBibModel mCanConnectBibModel;


    @Override
    public void setExternalId(Registration leaderboardParticipant) {
        // Keeps the id, saves the participant through LiveTrackingSettings, then starts a live
        // tracking search whose query is "id:" followed by that id.
        mExternalId = leaderboardParticipant.ExternalId;
        LiveTrackingSettings.saveParticipantExternalId(this, leaderboardParticipant);
        LiveTrackingSearch.findParticipants("id:" + mExternalId, true);
    }

    @Override
    public String getExternalId() {
        return mExternalId;
    }

    @Override
    public boolean getSocialSharesEnabled() {
        // False until the server answer arrives, and false unless both Facebook and Twitter
        // sharing are enabled; one network alone is not enough.
        return mCanConnectBibModel != null && mCanConnectBibModel.FacebookShareEnabled && mCanConnectBibModel.TwitterShareEnabled;
    }

    @Override
    public void finishWizard() {
        Intent callingIntent = getIntent();
        // The training plans extra is tested first, so an intent carrying both extras takes this
        // branch.
        if (callingIntent != null && callingIntent.hasExtra(EXTRA_FROM_TRAININGPLANS)) {
            mApp.setBibClaimedForTrainingPlans(true);
        } else if (callingIntent != null && callingIntent.hasExtra(EXTRA_PAGE)) {
            // Do nothing
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra(WIZARD_COMPLETED, true);
            intent.putExtra(WIZARD_EXTERNALID, mExternalId);
            // REORDER_TO_FRONT brings a MainActivity already in the task forward rather than
            // stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            startActivity(intent);
        }

        // Every branch closes the wizard; only the last branch opens another screen first.
        finish();
    }

    /**
     * Opens the wizard at a given page; because EXTRA_PAGE is set, finishWizard will just close it
     * and return to the caller.
     */
    public static void start(Context caller, int page) {
        Intent intent = new Intent(caller, RaceOnboardingActivity.class);
        intent.putExtra(EXTRA_PAGE, page);
        caller.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.race_onboarding_activity);
        mProgressBar = findViewById(R.id.race_onboarding_activity_progress);

        ImageView iv = findViewById(R.id.race_onboarding_bg_image);

        // The background is the event's top photo, scaled to fill the view and cropped.
        PicassoWrapper.with(this)
                .load(EventAppConfigManager.getInstance(this).getEventConfigurationModel().Configuration.TopPhotoUrl)
                .fit().centerCrop()
                .into(iv);

        // Fragments are added only once the server answer arrives, not here.
        setupFragments();
    }

    private void setupFragments() {
        showLoading(true);

        // The returned call is kept so onDestroy can cancel it if the screen closes first.
        canConnectBibCall = TrackMeServiceApi.canConnectBib(mApp.getEventId(), new ApiCallback<CanConnectBibModel>() {
            @Override
            public void onFailure(Throwable exception) {
                showLoading(false);
                showFullScreenError(getString(R.string.race_onboarding_no_data_available_yet));
                canConnectBibCall = null;
            }

            @Override
            public void onSuccess(CanConnectBibModel canConnectBibModel) {
                mCanConnectBibModel = canConnectBibModel;
                // A null body or IsOk false shows the same error text as a network failure.
                if (canConnectBibModel != null && canConnectBibModel.IsOk) {
                    showLoading(false);
                    addRaceOnboardingFragments(canConnectBibModel);
                } else {
                    // No showLoading(false) here; showFullScreenError hides the progress bar
                    // itself.
                    showFullScreenError(getString(R.string.race_onboarding_no_data_available_yet));
                }
                canConnectBibCall = null;
            }
        });
    }

    private void showFullScreenError(String msg) {
        ViewGroup container = findViewById(R.id.race_onboarding_container);
        // Inflates the error layout straight into the fragment container, then looks up its text
        // and button by id on the whole activity.
        LayoutInflater.from(this).inflate(R.layout.fragment_bib_claim_not_available, container, true);
        ((TextView) findViewById(R.id.text_view)).setText(msg);
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Same view as mProgressBar, which covers the not-OK branch of onSuccess that skips
        // showLoading(false).
        findViewById(R.id.race_onboarding_activity_progress).setVisibility(View.GONE);

    }

    private void addRaceOnboardingFragments(CanConnectBibModel canConnectBibModel) {
        // Stays 0 when the intent or extra is missing, which selects the bib number page.
        int page = 0;
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getIntExtra(EXTRA_PAGE, 0);
        }
        Fragment raceOnboardingFragment;
        switch (page) {
            case 1:
                raceOnboardingFragment = new GPSPermissionFragment();
                break;
            case 2:
                raceOnboardingFragment = new SocialSharesFragment();
                break;
            default:
                // Only the bib number page gets data from the answer: whether bibs are available.
                raceOnboardingFragment = BibNumberFragment.newInstance(canConnectBibModel.AreBibsAvailable);
                break;
        }
        replaceFragment(R.id.race_onboarding_container, raceOnboardingFragment, false);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is non-null only while the request is still pending, because both callbacks
        // clear it.
        if (canConnectBibCall != null) {
            canConnectBibCall.cancel();
        }
    }

    private void showLoading(boolean show) {
        if (show) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the result of the location permission request to the GPS permission page, if shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results of the GPS permission request are handled here. Any other code goes only to super.
        if (requestCode == PermissionsManager.REQUEST_GPS_PERMISSIONS) {
            Log.i("Permissions", "Returned to activity");

            // Both flags start false, so a permission missing from the result arrays counts as
            // denied.
            boolean accessFinePermission = false;
            boolean accessCoarsePermission = false;

            // permissions and grantResults are parallel arrays; entry i of one belongs to entry i
            // of the other.
            for (int i = 0; i < permissions.length; ++i) {
                String perm = permissions[i];
                int grantResult = grantResults[i];
                if (perm.equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResult == PackageManager.PERMISSION_GRANTED) {
                    accessFinePermission = true;
                }
                if (perm.equals(Manifest.permission.ACCESS_COARSE_LOCATION) && grantResult == PackageManager.PERMISSION_GRANTED) {
                    accessCoarsePermission = true;
                }


            }

            // With the error view or no fragment in the container, the instanceof test fails and
            // the result is dropped.
            BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.race_onboarding_container);
            // The page gets true only when both fine and coarse location were granted; fine
            // granted with coarse denied passes false.
            if (fragment instanceof GPSPermissionFragment) {
                ((GPSPermissionFragment) fragment).permissionsCallback(accessFinePermission && accessCoarsePermission);
            }

        }
    }
}
