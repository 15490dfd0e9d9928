/*
 * Lets the user pick a goed doel for the activity chosen in the previous step, from a list fetched
 * from the Fundrunner service. onCreateView inflates the layout, binds an empty adapter and
 * replaces the action bar tabs with two sort tabs. onViewCreated attaches the click listener and
 * fetches with sort order 0. The Populair tab fetches again with sort order 0, while the
 * Alfabetisch tab only reorders the loaded items by name. The request carries an activiteit id,
 * taken from the run data or from settings depending on the application variant, and the last
 * known location when there is one. A tap stores the choice in the run data's Inschrijving and
 * opens SelectSponsorFragment.
 */
package nl.norbero.fundrunner.plugin.fragments;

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
import nl.norbero.fundrunner.plugin.ui.adapters.GoedeDoelenListAdapter;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.fundrunner.GoedeDoelenModel;

public class SelectGoedDoelFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private ListView mListView;
    private TextView mEmptyView;
    private GoedeDoelenListAdapter mAdapter;

    public SelectGoedDoelFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_select_goed_doel, container, false);

        // Setup the GoedeDoelen list
        mListView = v.findViewById(R.id.goede_doelen_listview);
        mEmptyView = v.findViewById(R.id.goede_doelen_list_view_empty);

        // The list starts empty and is filled by refreshData in the fetch callback.
        mAdapter = new GoedeDoelenListAdapter(mContext, R.layout.list_item_goed_doel, new ArrayList<GoedeDoelenModel.GoedDoelSummary>());

        mListView.setAdapter(mAdapter);

        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                // Tab position 0 sends a new request, while position 1 sorts the current adapter
                // contents without contacting the server.
                switch (tab.getPosition()){
                    case 0:
                        // Populair
                        getGoedeDoelen(0);
                        break;
                    case 1:
                        // Alfabetisch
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
                // Tabs left on the shared action bar are removed first, so the two added here sit
                // at positions 0 and 1 as the switch above expects.
                actionBar.removeAllTabs();
                actionBar.addTab(actionBar.newTab().setText(getString(R.string.sort_populair)).setTabListener(tabListener));
                actionBar.addTab(actionBar.newTab().setText(getString(R.string.sort_alfabetisch)).setTabListener(tabListener));
            } catch (Exception ex){
                Log.e("Error", "Exception setting up actionbar", ex);
            }
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView.setOnItemClickListener(this);

        // Get the goede doelen
        getGoedeDoelen(0);
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.action_bar_title_select_goed_doel);
    }

    @Override
    protected int getActionBarConfig() { return BaseActivity.ACTION_BAR_BACK_BUTTON; }


    private void getGoedeDoelen(Integer sortOrder){
        // Set progressIndicator
        FundrunnerWizardActivity fundrunnerWizardActivity = (FundrunnerWizardActivity) getActivity();
        // getActivity is null when the fragment is not attached; in that case no indicator is
        // shown, but the request is still sent.
        if(fundrunnerWizardActivity != null){
            fundrunnerWizardActivity.setProgressIndicator(true);
        }

        int activiteitId;

        // Application variant 201 takes the activiteit Id from the run data; otherwise it comes from settings
        if(mApp.getApplicationVariant() == 201){
            // This branch needs an Inschrijving with activiteitSummary set, which
            // SelectActiviteitFragment's onItemClick does before navigating here.
            activiteitId = mApp.getRunData().getInschrijving().FundrunnerSummary.activiteitSummary.Id;
        } else {
            activiteitId = mApp.getSettings().getActiviteit();
        }

        // Boxed Doubles let the request carry null for both coordinates when no location is known.
        Double lat = null;
        Double lng = null;

        // Pass the last known location, if any
        LatLng latLng = loadLastKnownLocation();

        if(latLng != null){
            lat = latLng.latitude;
            lng = latLng.longitude;
        }

        FundrunnerServiceApi.GetGoedeDoelen(mApp, activiteitId, lat, lng, sortOrder, new ApiCallback<GoedeDoelenModel>() {
            @Override
            public void onSuccess(GoedeDoelenModel goedeDoelenModel) {
                if(getActivity() != null){
                    ((FundrunnerWizardActivity)getActivity()).setProgressIndicator(false);
                    // The adapter data is replaced in server order, so an alphabetical order
                    // applied earlier is lost.
                    mAdapter.refreshData(goedeDoelenModel.GoedeDoelen);

                    if(goedeDoelenModel.GoedeDoelen.size() > 0){
                        mEmptyView.setVisibility(View.GONE);
                    } else {
                        mEmptyView.setText(getString(R.string.goede_doelen_list_leeg));
                        mEmptyView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // On failure the progress indicator is cleared and the no-connection text is
                // shown, while the list keeps its previous items.
                if(getActivity() != null){
                    ((FundrunnerWizardActivity)getActivity()).setProgressIndicator(false);
                    mEmptyView.setText(getString(R.string.shared_no_connection_dialog_title));
                    mEmptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Assumes an Inschrijving already exists in the run data; the chosen item is stored on its
     * FundrunnerSummary.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        // Save the GoedeDoel in the run data object and move on to Sponsors fragment
        mApp.getRunData().getInschrijving().FundrunnerSummary.goedDoelSummary = mAdapter.getItem(position);
        mFragmentListener.replaceFragment(R.id.fundrunner_plugin_fragment_container, new SelectSponsorFragment());
    }

    /**
     * Sorts the adapter's current items in place by Naam, ignoring case, so for example beta and
     * Alpha end up as Alpha then beta.
     */
    private void sortAlpha(){
        mAdapter.sort(new Comparator<GoedeDoelenModel.GoedDoelSummary>() {
            @Override
            public int compare(GoedeDoelenModel.GoedDoelSummary e1, GoedeDoelenModel.GoedDoelSummary e2){
                return e1.Naam.compareToIgnoreCase(e2.Naam);
            }
        });
    }
}
