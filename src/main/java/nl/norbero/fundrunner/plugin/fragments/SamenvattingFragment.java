/*
 * Shows the three choices stored in the application's run data (activity, charity and sponsor
 * campaign) and starts the activity from them. onCreateView inflates the layout and finds the
 * three item layouts and the start button. onViewCreated wires them to onClick and fills them
 * through initViews, which first uses isReady to check that all three summaries exist. Tapping an
 * item swaps in the matching selection fragment. Tapping start passes a GPS check and then
 * startActiviteit, which registers push tags, calls ReserveerVoorActiviteit and, on success,
 * finishes the wizard activity with RESULT_OK.
 */
package nl.norbero.fundrunner.plugin.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import nl.norbero.fundrunner.plugin.FundRunnerPluginCallback;
import nl.norbero.fundrunner.plugin.R;
import nl.norbero.fundrunner.plugin.activities.BaseActivity;
import nl.norbero.fundrunner.plugin.activities.FundrunnerWizardActivity;
import nl.norbero.fundrunner.plugin.api.FundrunnerServiceApi;
import nl.sybelix.common.DialogHelpers;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.fundrunner.ActiviteitSummary;
import nl.sybelix.common.api.models.fundrunner.CampagnesModel;
import nl.sybelix.common.api.models.fundrunner.FundrunnerSummary;
import nl.sybelix.common.api.models.fundrunner.GoedeDoelenModel;
import nl.sybelix.common.api.models.fundrunner.ReserveerActiviteitModel;
import nl.sybelix.common.util.MoneyFormatter;

/**
 * Summary step of the wizard: shows the chosen activity, charity and sponsor
 * campaign and reserves the activity when started.
 */
public class SamenvattingFragment extends BaseFragment implements View.OnClickListener {

    private Button mStartButton;
    private FrameLayout mActiviteitLayout;
    private FrameLayout mGoedDoelLayout;
    private FrameLayout mCampagneLayout;
    /**
     * Created by showProgressDialog once startActiviteit has passed its checks, and dismissed by
     * the reservation callbacks.
     */
    private ProgressDialog mProgressDialog;


    public SamenvattingFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_samenvatting, container, false);

        // Casts the host to FundrunnerWizardActivity, so this fragment works only inside that
        // activity; when the action bar is present it is switched to standard navigation mode.
        ActionBar actionBar = ((FundrunnerWizardActivity) getActivity()).getSupportActionBar();
        if (actionBar != null)
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        mActiviteitLayout = v.findViewById(R.id.list_item_activiteit_layout);
        mGoedDoelLayout = v.findViewById(R.id.list_item_goed_doel_layout);
        mCampagneLayout = v.findViewById(R.id.list_item_sponsor_layout);

        mStartButton = v.findViewById(R.id.button_start_activiteit);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mActiviteitLayout.setOnClickListener(this);
        mGoedDoelLayout.setOnClickListener(this);
        mCampagneLayout.setOnClickListener(this);

        mStartButton.setOnClickListener(this);

        // Runs after the click listeners are set; if the data is incomplete, it shows an error box
        // instead of filling the views.
        initViews();
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.action_bar_title_samenvatting);
    }

    @Override
    protected int getActionBarConfig() {
        // Through BaseFragment.onResume, this tells the host to show a back button.
        return BaseActivity.ACTION_BAR_BACK_BUTTON;
    }

    /**
     * Each item tap puts a new selection fragment into the plugin's fragment container; the start
     * button reserves directly only when GPS is on.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.list_item_activiteit_layout) {
            mFragmentListener.replaceFragment(R.id.fundrunner_plugin_fragment_container,  new SelectActiviteitFragment());
        } else if (id == R.id.list_item_sponsor_layout) {
            mFragmentListener.replaceFragment(R.id.fundrunner_plugin_fragment_container,  new SelectSponsorFragment());
        } else if (id == R.id.list_item_goed_doel_layout) {
            mFragmentListener.replaceFragment(R.id.fundrunner_plugin_fragment_container,  new SelectGoedDoelFragment());
        } else if (id == R.id.button_start_activiteit) {
            if (isGPSEnabled())
                startActiviteit();
        }
    }

    /**
     * Returns true when the GPS provider is enabled. Otherwise it shows a dialog that cannot be
     * cancelled and returns false. "Ja" opens the system location settings without starting, while
     * "Nee" closes the dialog and starts the activity anyway, so the start runs at most once per
     * tap.
     */
    private boolean isGPSEnabled() {
        LocationManager locationManager = null;
        boolean gpsEnabled = false;

        locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!gpsEnabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Let op, je GPS is uitgeschakeld. Wil je deze nu inschakelen?")
                    .setCancelable(false)
                    .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton("Nee", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            startActiviteit();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return false;
        }

        return true;
    }

    /**
     * The dialog is indeterminate and can be cancelled. Cancelling only dismisses it and does not
     * stop the pending request, whose callbacks still call dismiss.
     */
    private void showProgressDialog() {

        mProgressDialog = ProgressDialog.show(mContext, "Bezig met laden", "Gegevens worden gecontroleerd...", true,
                true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Plain dialog with a single OK button that closes it; every error message in this fragment
     * goes through it.
     */
    private void showAlertDialog(String title, String msg) {
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(msg)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The checks run in order, login first and then complete data; each failure shows an error and
     * returns before any progress dialog or request.
     */
    private void startActiviteit() {

        if(!mApp.isLoggedIn()) {
            showAlertDialog(getString(R.string.dialog_fout), getString(R.string.dialog_starten_activiteit_niet_ingelogd));
            return;
        }

        if(!isReady()) {
            showAlertDialog(getString(R.string.dialog_fout), getString(R.string.dialog_fout_starten_activiteit));
            return;
        }

        // Shown before the request so the callbacks always have a dialog to dismiss.
        showProgressDialog();

        final FundrunnerSummary fundrunnerSummary = mApp.getRunData().getInschrijving().FundrunnerSummary;


        // Push tags are registered before the reservation and whatever its outcome, and only when
        // the application implements FundRunnerPluginCallback. For example, organisation 7,
        // charity 12 and activity 3 give the tags sponsor:7, charity:12 and activity:3.
        if (mApp != null && mApp instanceof FundRunnerPluginCallback){
            FundRunnerPluginCallback fundRunner = (FundRunnerPluginCallback) mApp;
            fundRunner.registerTagsForPushNotifications("sponsor:"+fundrunnerSummary.campagneSummary.OrganisatieId,
                    "charity:"+fundrunnerSummary.goedDoelSummary.Id,
                    "activity:"+fundrunnerSummary.activiteitSummary.Id);
        }

        Log.d(SamenvattingFragment.class.getSimpleName(), "Bezig met reserveren voor activiteit " + fundrunnerSummary.activiteitSummary.Naam + ", Goeddoel " + fundrunnerSummary.goedDoelSummary.Naam + ", Campagne " + fundrunnerSummary.campagneSummary.Naam);
        // The campaign's Id, not its OrganisatieId, is sent as the sponsor campaign, and the reply
        // arrives asynchronously.
        FundrunnerServiceApi.ReserveerVoorActiviteit(mApp, fundrunnerSummary.activiteitSummary.Id,
                fundrunnerSummary.goedDoelSummary.Id, fundrunnerSummary.campagneSummary.Id,
                new ApiCallback<ReserveerActiviteitModel>() {
                    @Override
                    public void onSuccess(ReserveerActiviteitModel reserveerActiviteitModel) {
                        // The reply can arrive after the fragment is detached; then nothing is shown.
                        if (getActivity() == null) {
                            return;
                        }
                        // On success the result code is set before finish, so the activity that
                        // started the wizard receives RESULT_OK, and the progress dialog is
                        // dismissed before the activity closes. When IsOk is false, the server's
                        // Message is shown and the user stays on this screen.
                        if (reserveerActiviteitModel.IsOk) {
                            FundrunnerWizardActivity wizardActivity = (FundrunnerWizardActivity) getActivity();
                            wizardActivity.setResult(Activity.RESULT_OK);
                            mProgressDialog.dismiss();
                            wizardActivity.finish();
                        } else {
                            mProgressDialog.dismiss();
                            showAlertDialog(getString(R.string.dialog_fout), reserveerActiviteitModel.Message);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // Any failure is reported as a lost connection, behind the same
                        // detached-fragment guard as onSuccess.
                        if (getActivity() == null) {
                            return;
                        }
                        mProgressDialog.dismiss();
                        showAlertDialog(getString(R.string.shared_no_connection_dialog_title), getString(R.string.shared_no_connection_dialog_message));
                    }
                });
    }


    /**
     * Fills the three items from the stored summary. If any summary is missing, a confirm box
     * explains the error, and closing it finishes the host activity, which ends the wizard.
     */
    private void initViews() {
        if(!isReady()) {
            DialogHelpers.showConfirmMessagebox(getActivity(), getString(R.string.dialog_fout), getString(R.string.dialog_fout_tonen_samenvatting),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                            if(getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    });

            return;
        }

        FundrunnerSummary fundrunnerSummary = mApp.getRunData().getInschrijving().FundrunnerSummary;

        // ActiviteitListItem

        if (mApp.getApplicationVariant() == 201){

            ActiviteitSummary activiteit = fundrunnerSummary.activiteitSummary;

            TextView activiteitNaam = mActiviteitLayout.findViewById(R.id.list_item_activiteit_naam);
            TextView activiteitSponsorCount = mActiviteitLayout.findViewById(R.id.list_item_activiteit_sponsors);
            ImageView activiteitLogo = mActiviteitLayout.findViewById(R.id.list_item_activiteit_logo);

            activiteitNaam.setText(activiteit.Naam);
            activiteitSponsorCount.setVisibility(View.GONE);
            // The logo is a local drawable chosen by activity id through
            // FundrunnerWizardActivity.getBlackResourceId, not an image loaded from a URL.
            Picasso.with(mContext).load(FundrunnerWizardActivity.getBlackResourceId(activiteit.Id)).fit().centerInside().into(activiteitLogo);

        } else {
            mActiviteitLayout.setVisibility(View.GONE);
        }


        // GoedDoelListItem

        GoedeDoelenModel.GoedDoelSummary goedDoel = fundrunnerSummary.goedDoelSummary;

        TextView doelNaam = mGoedDoelLayout.findViewById(R.id.list_item_goed_doel_naam);
        TextView doelSponsorCount = mGoedDoelLayout.findViewById(R.id.list_item_goed_doel_sponsors);
        ImageView doelLogo = mGoedDoelLayout.findViewById(R.id.list_item_goed_doel_logo);

        doelNaam.setText(goedDoel.Naam);
        // The sponsor count is hidden here, as it is on the activity item.
        doelSponsorCount.setVisibility(View.GONE);


        // CampagneListItem

        CampagnesModel.CampagneSummary campagne = fundrunnerSummary.campagneSummary;

        TextView campagneNaam = mCampagneLayout.findViewById(R.id.list_item_sponsor_naam);
        TextView perKm = mCampagneLayout.findViewById(R.id.list_item_sponsor_details_per_kilometer);
        TextView max = mCampagneLayout.findViewById(R.id.list_item_sponsor_details_max);
        ImageView logoSponsor = mCampagneLayout.findViewById(R.id.list_item_sponsor_logo);

        campagneNaam.setText(campagne.Naam);
        // MoneyFormatter formats both amounts together with the localized per-km and max labels
        // from resources.
        perKm.setText(MoneyFormatter.getFormattedEuroPerKm(campagne.KilometerPrijs, mContext.getString(R.string.per_km)));
        max.setText(MoneyFormatter.getFormattedEuroMax(campagne.MaxPrijs, mContext.getString(R.string.max)));

        // Each logo is loaded only for a non-empty URL; otherwise the image view keeps what the
        // layout gives it.
        if (goedDoel.LogoUrl != null && goedDoel.LogoUrl.length() > 0)
            Picasso.with(mContext).load(goedDoel.LogoUrl).fit().centerInside().into(doelLogo);
        if (campagne.LogoUrl != null && campagne.LogoUrl.length() > 0)
            Picasso.with(mContext).load(campagne.LogoUrl).fit().centerInside().into(logoSponsor);

    }

    /**
     * True only when a registration exists and it holds the activity, campaign and charity
     * summaries; startActiviteit and initViews both call it before reading those summaries.
     */
    private boolean isReady() {
        if (mApp.getRunData().getInschrijving() != null) {
            FundrunnerSummary fundrunnerSummary = mApp.getRunData().getInschrijving().FundrunnerSummary;
            return fundrunnerSummary.activiteitSummary != null && fundrunnerSummary.campagneSummary != null && fundrunnerSummary.goedDoelSummary != null;
        }
        return false;
    }

}
