/*
 * Shows the activities a user can pick from, loaded from the Fundrunner service, and records the
 * pick before moving on to choosing a goed doel. onCreateView sets the action bar to standard
 * navigation with a home-as-up button, inflates the layout and binds an initially empty adapter.
 * onViewCreated then attaches the click listener and starts the fetch. The fetch callback either
 * fills the adapter or shows a message in the empty view. A tap stores the chosen item in the run
 * data's Inschrijving, creating it if needed, and replaces the fragment container with
 * SelectGoedDoelFragment.
 */
package nl.norbero.fundrunner.plugin.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import nl.norbero.fundrunner.plugin.R;
import nl.norbero.fundrunner.plugin.activities.BaseActivity;
import nl.norbero.fundrunner.plugin.activities.FundrunnerWizardActivity;
import nl.norbero.fundrunner.plugin.api.FundrunnerServiceApi;
import nl.norbero.fundrunner.plugin.ui.adapters.ActiviteitListAdapter;
import nl.jalnedex.core.activity.Inschrijving;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.fundrunner.ActiviteitenModel;

public class SelectActiviteitFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private ListView mListView;
    private TextView mEmptyView;
    private ActiviteitListAdapter mAdapter;

    public SelectActiviteitFragment() {
        super();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // mListView is assigned in onCreateView, which the framework calls before onViewCreated,
        // so it is set by this point.
        mListView.setOnItemClickListener(this);

    // Get activiteiten
        getActiviteiten();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The host activity must be a FundrunnerWizardActivity; this cast sits outside the try
        // below.
        ActionBar actionBar = ((FundrunnerWizardActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            // Any exception from the action bar setup is logged, so the view is still inflated and
            // returned.
            try {
                // Use standard navigation (no tabs)
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                // Enable and show the home button in the action bar
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            } catch (Exception ex){
                Log.e("Error", "Exception setting up actionbar", ex);
            }
        }

        View v = inflater.inflate(R.layout.fragment_select_activiteit, container, false);

        mListView = v.findViewById(R.id.activiteit_listview);
        mEmptyView = v.findViewById(R.id.activiteit_list_view_empty);

        // The adapter starts with an empty list and is filled by refreshData once the fetch
        // succeeds.
        mAdapter = new ActiviteitListAdapter(mContext, R.layout.list_item_activiteit, new ArrayList<>());

        mListView.setAdapter(mAdapter);

        return v;
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.action_bar_title_select_activiteit);
    }

    @Override
    protected int getActionBarConfig() {
        return BaseActivity.ACTION_BAR_BACK_BUTTON;
    }


    /*  Listenerscallbacks  */

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        // Save data in the run data object and move on to GoedeDoelen fragment
        if(!mApp.getRunData().hasInschrijving()){
            // An existing Inschrijving is reused, so only its activiteitSummary is overwritten and
            // any other summaries already stored on it stay.
            mApp.getRunData().setInschrijving(new Inschrijving());
        }
        mApp.getRunData().getInschrijving().FundrunnerSummary.activiteitSummary = mAdapter.getItem(position);

        mFragmentListener.replaceFragment(R.id.fundrunner_plugin_fragment_container, new SelectGoedDoelFragment());
    }

    /*  API calls  */

    private void getActiviteiten(){
        FundrunnerServiceApi.GetActiviteiten(mApp, new ApiCallback<ActiviteitenModel>() {
            @Override
            public void onSuccess(ActiviteitenModel activiteitenModel) {
                // The response can arrive after the fragment is detached; then nothing is updated.
                if(getActivity() != null){
                    mAdapter.refreshData(activiteitenModel.Activiteiten);

                    // Switch to empty view if list was empty
                    if(activiteitenModel.Activiteiten.size() > 0){
                        mEmptyView.setVisibility(View.GONE);
                    } else {
                        // An empty response, with size 0, leaves the list empty and shows the
                        // empty-list text instead.
                        mEmptyView.setText(getString(R.string.activiteiten_list_leeg));
                        mEmptyView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if(getActivity() != null){
                    // On failure the adapter keeps its current items; only the empty view changes,
                    // to the no-connection text.
                    mEmptyView.setText(getString(R.string.shared_no_connection_dialog_title));
                    mEmptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
