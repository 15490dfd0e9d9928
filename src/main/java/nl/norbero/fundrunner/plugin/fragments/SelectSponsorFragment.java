/*
 * Lets the user pick a sponsor campagne for the activity and goed doel chosen in the two previous
 * steps, then opens SamenvattingFragment. onCreateView inflates the layout, binds an empty adapter
 * and a click listener, replaces the action bar tabs with three sort tabs, and starts the first
 * fetch with sort order 0. The Km Prijs and Voordeel tabs request the list again with sort orders
 * 0 and 1, while the third tab only reorders the loaded items by name. Both ids for the request
 * come from the run data's Inschrijving, so the earlier steps must have stored their choices
 * there. A tap stores the chosen campagne on the same summary.
 */
package nl.norbero.fundrunner.plugin.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Comparator;

import nl.norbero.fundrunner.plugin.R;
import nl.norbero.fundrunner.plugin.activities.BaseActivity;
import nl.norbero.fundrunner.plugin.activities.FundrunnerWizardActivity;
import nl.norbero.fundrunner.plugin.api.FundrunnerServiceApi;
import nl.norbero.fundrunner.plugin.ui.adapters.SponsorListAdapter;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.fundrunner.CampagnesModel;
import nl.sybelix.common.api.models.fundrunner.FundrunnerSummary;

public class SelectSponsorFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private SponsorListAdapter mAdapter;
    private TextView mEmptyView;

    public SelectSponsorFragment() {
        super();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_select_sponsor, container, false);

        // Setup the Sponsor list
        ListView listView = v.findViewById(R.id.sponsor_listview);
        mEmptyView = v.findViewById(R.id.sponsor_list_view_empty);

        // The adapter starts empty and is filled by refreshData when getCampagnes succeeds.
        mAdapter = new SponsorListAdapter(getActivity(), R.layout.list_item_sponsor, new ArrayList<CampagnesModel.CampagneSummary>());

        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                // Positions 0 and 1 map directly to server sort orders 0 and 1; position 2 sorts
                // locally without a request.
                switch (tab.getPosition()){
                    case 0:
                        // Km Prijs
                        getCampagnes(0);
                        break;
                    case 1:
                        // Voordeel
                        getCampagnes(1);
                        break;
                    case 2:
                        // Alfabetical
                        sortAlpha();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                // unused
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
                // unused
            }
        };

        // Setup the tab indicator
        ActionBar actionBar = ((FundrunnerWizardActivity )getActivity()).getSupportActionBar();

        if (actionBar != null) {
            try{
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                // Tabs from the previous step are cleared first, so the three added here occupy
                // positions 0 to 2 as the switch above expects.
                actionBar.removeAllTabs();
                actionBar.addTab(actionBar.newTab().setText(getString(R.string.sort_km_prijs)).setTabListener(tabListener));
                actionBar.addTab(actionBar.newTab().setText(getString(R.string.sort_voordeel)).setTabListener(tabListener));
                actionBar.addTab(actionBar.newTab().setText(getString(R.string.sort_alfabetisch)).setTabListener(tabListener));
            } catch (Exception ex){
                Log.e("Error", "Exception setting up actionbar", ex);
            }
        }

        // The fetch starts during view creation, after mAdapter and mEmptyView are assigned, since
        // the callback uses both.
        getCampagnes(0);

        return v;
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.action_bar_title_select_sponsor);
    }

    @Override
    protected int getActionBarConfig() {
        return BaseActivity.ACTION_BAR_BACK_BUTTON;
    }

    private void getCampagnes(Integer sortOrder){
        // Set progressIndicator
        FundrunnerWizardActivity fundrunnerWizardActivity = (FundrunnerWizardActivity) getActivity();
        if(fundrunnerWizardActivity != null){
            fundrunnerWizardActivity.setProgressIndicator(true);
        }

        // Needs both activiteitSummary and goedDoelSummary set on the summary; in this flow
        // SelectActiviteitFragment and SelectGoedDoelFragment store them in their item clicks.
        FundrunnerSummary fundrunnerSummary = mApp.getRunData().getInschrijving().FundrunnerSummary;
        int activiteitId = fundrunnerSummary.activiteitSummary.Id;
        int goedDoelId = fundrunnerSummary.goedDoelSummary.Id;

        // Both stay null when no last known location is available, and are sent that way.
        Double lat = null, lng = null;
        LatLng latLng = loadLastKnownLocation();

        if(latLng != null){
            lat = latLng.latitude;
            lng = latLng.longitude;
        }

        FundrunnerServiceApi.GetCampagnes(mApp, activiteitId, goedDoelId, lat, lng, sortOrder, new ApiCallback<CampagnesModel>() {
            @Override
            public void onSuccess(CampagnesModel campagnesModel) {
                // The activity is read once, so the null check and the cast below act on the same
                // instance.
                Activity activity = getActivity();

                if(activity != null){
                    ((FundrunnerWizardActivity)activity).setProgressIndicator(false);
                    // The adapter data is replaced in the order returned for the requested sort
                    // order, dropping any alphabetical order applied before.
                    mAdapter.refreshData(campagnesModel.Campagnes);

                    if(campagnesModel.Campagnes.size() > 0){
                        mEmptyView.setVisibility(View.GONE);
                    } else {
                        mEmptyView.setText(getString(R.string.sponsors_list_leeg));
                        mEmptyView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                Activity activity = getActivity();

                // On failure the list keeps its previous items, while the empty view shows the
                // no-connection text.
                if(activity != null){
                    ((FundrunnerWizardActivity)activity).setProgressIndicator(false);
                    mEmptyView.setText(getString(R.string.shared_no_connection_dialog_title));
                    mEmptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * position indexes the adapter's current list, which may have been reordered by sortAlpha.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        // Save the campagne in the run data object
        mApp.getRunData().getInschrijving().FundrunnerSummary.campagneSummary = mAdapter.getItem(position);

        mFragmentListener.replaceFragment(R.id.fundrunner_plugin_fragment_container, new SamenvattingFragment());
    }

    /**
     * Sorts the current items in place by Naam, ignoring case; for example, names Zeta and alpha
     * become alpha, Zeta.
     */
    private void sortAlpha(){
        mAdapter.sort(new Comparator<CampagnesModel.CampagneSummary>() {
            @Override
            public int compare(CampagnesModel.CampagneSummary e1, CampagnesModel.CampagneSummary e2) {
                return e1.Naam.compareToIgnoreCase(e2.Naam);
            }
        });
    }
}
