/*
 * Shows an event's results as a list split into one section per race, with a search mode that has
 * its own list. When the view is created it asks the live service for the configured event's
 * overall results and builds a sectioned adapter from them. Once that adapter exists, it asks for
 * the personal results of followed and tracked participants and inserts them into the same
 * adapter. The search menu item switches between the overall list container and the search list,
 * and each query replaces the search adapter. Tapping a participant posts it sticky on the
 * EventBus before opening the detail fragment; EventBus registration and pending calls follow
 * onStart and onStop.
 */
package nl.jalnedex.mmt.fragments.event;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import nl.jalnedex.core.util.LiveTrackingSettings;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.api.EventLiveServiceApi;
import nl.jalnedex.mmt.events.ResultsSectionClickEvent;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.jalnedex.mmt.fragments.BrowserFragment;
import nl.jalnedex.mmt.fragments.event.livetracking.ParticipantDetailFragment;
import nl.jalnedex.mmt.ui.adapters.ResultsAdapter;
import nl.jalnedex.mmt.ui.adapters.SeparatedResultsListAdapter;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;
import nl.sybelix.common.api.models.Event.results.GetOverallResultsResponse;
import nl.sybelix.common.api.models.Event.results.GetPersonalResultsResponse;
import nl.sybelix.common.api.models.Event.results.GetSearchResultsResponse;
import nl.sybelix.common.api.models.Event.results.ParticipantResult;
import nl.sybelix.common.api.models.Event.results.RaceResults;
import nl.sybelix.common.util.StringUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;

public class ResultsFragment extends BaseFragment {

    /**
     * Adapter for the overall list; the personal-results callback inserts into it, so it has to be
     * built before that request is made.
     */
    private SeparatedResultsListAdapter separatedListAdapter;
    /**
     * Adapter for the search list; every successful search replaces it with a new one instead of
     * updating it.
     */
    private SeparatedResultsListAdapter separatedSearchListAdapter;

    private ListView mListView;
    private ListView mSearchListView;
    private LinearLayout mProgressContainer;
    private LinearLayout mResultListContainer;
    private LinearLayout mSearchHelpContainer;
    private View mNoResultsView;

    private MenuItem mSearchItem;
    private MenuInflater mMenuInflater;
    private Menu mOptionsMenu;
    private SearchView mSearchView;

    private Button seeAllResultsButton;

    /**
     * Pending requests are kept so onStop can cancel them; the search call is also replaced each
     * time a new query is sent.
     */
    private Call getResultsByExternalIdCall;
    private Call getResultsCall;
    private Call getResultsByNameOrBibCall;

    /**
     * Both list views share this listener. The sectioned adapter can return objects that are not
     * ParticipantResult (such as section entries), and tapping those does nothing.
     */
    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SeparatedResultsListAdapter adapter = (SeparatedResultsListAdapter) parent.getAdapter();
            final Object itemObject = adapter.getItem(position);
            if (itemObject instanceof ParticipantResult) {
                ParticipantResult result = (ParticipantResult) itemObject;
                startDetailActivity(result);
            }
        }
    };

    @Override
    public Toolbar getToolbar() {
        final View view = getView();
        // Returns null before the view is created or after it is destroyed, because it looks the
        // toolbar up in the fragment's own view.
        return view != null ? view.findViewById(R.id.shared_toolbar) : null;
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.results);
    }

    @Override
    public int getActionBarConfig() {
        return BaseActivity.ACTION_BAR_DRAWER_INDICATOR;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means onEvent only gets section clicks
        // while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        setHasOptionsMenu(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Cancels any request still pending. getResultsList runs only from onCreateView, so
        // returning from onStop does not restart the overall request.
        if (getResultsByExternalIdCall != null) {
            getResultsByExternalIdCall.cancel();
        }
        if (getResultsCall != null) {
            getResultsCall.cancel();
        }
        if (getResultsByNameOrBibCall != null) {
            getResultsByNameOrBibCall.cancel();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.results_fragment, container, false);
        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_personal_results));
        mProgressContainer = v.findViewById(R.id.results_fragment_loading_container);
        mResultListContainer = v.findViewById(R.id.results_list_container);
        mListView = v.findViewById(R.id.results_list);
        mSearchListView = v.findViewById(R.id.results_search_list);
        seeAllResultsButton = v.findViewById(R.id.results_see_all_results_button);
        mSearchHelpContainer = v.findViewById(R.id.results_search_help);
        mListView.setOnItemClickListener(mItemClickListener);
        mSearchListView.setOnItemClickListener(mItemClickListener);
        mNoResultsView = v.findViewById(R.id.results_loading_or_error_text);

        // The overall load starts as soon as the views are found, because its callbacks use
        // mListView, mNoResultsView and the button.
        getResultsList();
        return v;
    }

    private void startDetailActivity(ParticipantResult result) {
        if (result != null) {
            // The post is sticky so ParticipantDetailFragment, which is created after this call,
            // still receives the result when it registers.
            EventBus.getDefault().postSticky(result);
            // The detail screen reads the participant and race from the sticky Registration.
            if (result.Registration != null) {
                EventBus.getDefault().postSticky(result.Registration);
            }
            mFragmentListener.replaceFragment(R.id.main_activity_container, new ParticipantDetailFragment());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        mMenuInflater = inflater;
        // Clears items from any earlier inflation before inflating, so the search item is not
        // added twice when the menu is rebuilt.
        menu.clear();
        inflater.inflate(R.menu.results_fragment_menu, menu);
        mOptionsMenu = menu;

        mSearchItem = menu.findItem(R.id.search_results);

        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchItem);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Submitting runs the same search as typing. Returning false keeps the
                // SearchView's default submit handling.
                performSearch(query);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Every keystroke sends a request, and performSearch cancels the one before it.
                // Typing "ab" sends "a", then cancels it and sends "ab".
                performSearch(newText);

                return false;
            }
        });

        mSearchView.setQueryHint(getString(R.string.search));

        MenuItemCompat.setOnActionExpandListener(mSearchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Expansion is refused when the user is not logged in, so the search list and help
                // never appear in that case.
                boolean doExpand = false;
                if (mApp.isLoggedIn()) {
                    mActionBarFragmentListener.setTitle("");
                    AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_screen_personal_results_search));

                    showSearch();
                    doExpand = true;
                }
                return doExpand;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // On collapse the results title of getActionBarTitle comes back.
                mActionBarFragmentListener.setTitle(getString(R.string.results));
                hideSearch();
                return true;
            }
        });
    }

    /**
     * Empty or null queries make no request, and the previous search results stay on screen. A new
     * query cancels the search before it.
     */
    private void performSearch(String query) {
        if (!StringUtil.isNullOrEmpty(query)) {

            showProgress(true);

            // A search still in flight is for an older query; its answer must not replace this one.
            if (getResultsByNameOrBibCall != null) {
                getResultsByNameOrBibCall.cancel();
            }
            // The event id comes from the app configuration. The callback swaps in a whole new
            // adapter, so results of an earlier query are never merged with this one.
            getResultsByNameOrBibCall = EventLiveServiceApi.getResultsByNameOrBib(EventAppConfigManager.getInstance(mContext).getEventConfigurationModel().Configuration.Id, query, new ApiCallback<GetSearchResultsResponse>() {
                @Override
                public void onSuccess(GetSearchResultsResponse getSearchResultsResponse) {
                    // The help container is hidden on any success, even when RaceResults is empty.
                    // In that case the search list is just empty.
                    mSearchHelpContainer.setVisibility(View.INVISIBLE);
                    showProgress(false);
                    separatedSearchListAdapter = new SeparatedResultsListAdapter(mContext);

                    for (RaceResults raceResult : getSearchResultsResponse.RaceResults) {
                        separatedSearchListAdapter.addSection(raceResult, new ResultsAdapter(mContext, raceResult));
                    }

                    mSearchListView.setAdapter(separatedSearchListAdapter);
                }

                @Override
                public void onFailure(Throwable error) {
                    showProgress(false);
                    // On failure the help container shows the no-results text, while the last
                    // successful search adapter stays set on the list.
                    showNoSearchResults();
                }
            });
        }
    }

    private void showSearchHelp() {
        mSearchHelpContainer.setVisibility(View.VISIBLE);
        TextView headerText = mSearchHelpContainer
                .findViewById(R.id.results_search_header_text);
        headerText.setText(getString(R.string.event_timing_live_tracking_search_header));
    }

    private void showNoSearchResults() {
        mSearchHelpContainer.setVisibility(View.VISIBLE);
        TextView headerText = mSearchHelpContainer
                .findViewById(R.id.results_search_header_text);
        headerText
                .setText(getString(R.string.event_timing_live_tracking_no_search_results));
    }

    private void showSearch() {
        // The help header stays visible until the first successful search hides it.
        showSearchHelp();
        mResultListContainer.setVisibility(View.INVISIBLE);
        mSearchListView.setVisibility(View.VISIBLE);
        AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_button_press_personal_results_search));
    }

    private void hideSearch() {
        mResultListContainer.setVisibility(View.VISIBLE);
        mSearchListView.setVisibility(View.INVISIBLE);
        mSearchHelpContainer.setVisibility(View.INVISIBLE);

    }

    /**
     * Returns true only when it closed an open search. With false, the host handles the back press
     * itself.
     */
    public boolean onBackPressed() {
        // Close search
        boolean handled = false;
        if (mSearchListView.getVisibility() == View.VISIBLE) {
            // Collapsing the action view also triggers onMenuItemActionCollapse, which restores
            // the title and hides search.
            MenuItemCompat.collapseActionView(mSearchItem);
            hideSearch();
            handled = true;
        }
        return handled;
    }

    private void getResultsList() {

        showProgress(true);

        getResultsCall = EventLiveServiceApi.getResults(EventAppConfigManager.getInstance(mContext).getEventConfigurationModel().Configuration.Id,
                new ApiCallback<GetOverallResultsResponse>() {
                    @Override
                    public void onSuccess(final GetOverallResultsResponse getOverallResultsResponse) {
                        showProgress(false);
                        // A null response, null RaceResults or an empty list all fall through to
                        // the no-results view.
                        if (getOverallResultsResponse != null && getOverallResultsResponse.RaceResults != null && getOverallResultsResponse.RaceResults.size() != 0) {
                            mNoResultsView.setVisibility(View.INVISIBLE);
                            // The see-all button is shown only when the response carries a
                            // ResultsUrl. It opens that URL in a BrowserFragment that replaces
                            // this one.
                            if (StringUtil.isNullOrEmpty(getOverallResultsResponse.ResultsUrl)) {
                                seeAllResultsButton.setVisibility(View.INVISIBLE);
                            } else {
                                seeAllResultsButton.setVisibility(View.VISIBLE);
                                seeAllResultsButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mFragmentListener.replaceFragment(R.id.main_activity_container,
                                                BrowserFragment.newInstance(getString(R.string.results), getOverallResultsResponse.ResultsUrl, false));
                                    }
                                });
                            }

                            separatedListAdapter = new SeparatedResultsListAdapter(mContext);

                            for (RaceResults raceResult : getOverallResultsResponse.RaceResults) {
                                separatedListAdapter.addSection(raceResult, new ResultsAdapter(mContext, raceResult));
                            }

                            mListView.setAdapter(separatedListAdapter);
                            // Personal results are requested only after an overall load that is
                            // not empty, and after separatedListAdapter has been set on the list,
                            // because their callback inserts into that adapter.
                            getLiveTrackingParticipantsResults();
                            if (getOverallResultsResponse.RaceResults == null &&
                                    getOverallResultsResponse.RaceResults.isEmpty()) {
                                mNoResultsView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            mNoResultsView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        showProgress(false);
                        mNoResultsView.setVisibility(View.VISIBLE);

                    }
                });
    }

    private void getLiveTrackingParticipantsResults() {
        // Registrations the user saved as followed for the current event, read from the live
        // tracking settings.
        ArrayList<LiveTrackingSettings.StringableRegistration> savedRegistrations = LiveTrackingSettings.getFollowingRegistrations(mApp, mApp.getEventId());

        if (savedRegistrations != null) {
            // The set drops an id that is both saved and being tracked. For saved {A, B} and
            // tracking {B, C}, one request is sent for {A, B, C}.
            Set<String> externalIds = new HashSet<>();
            for (LiveTrackingSettings.StringableRegistration savedRegistration : savedRegistrations) {
                externalIds.add(savedRegistration.externalId);
            }
            for (Registration trackedParticipant : mApp.getLiveTrackingManager().mCurrentlyTrackingParticipants) {
                externalIds.add(trackedParticipant.ExternalId);
            }

            // With no ids, no request is made and getResultsByExternalIdCall keeps its previous
            // value.
            if (externalIds.size() == 0) {
                return;
            }

            getResultsByExternalIdCall = EventLiveServiceApi.getResultsByExternalId(EventAppConfigManager.getInstance(mContext)
                    .getEventConfigurationModel().Configuration.Id, externalIds, new ApiCallback<GetPersonalResultsResponse>() {
                @Override
                public void onSuccess(final GetPersonalResultsResponse personalResultsResponse) {
                    for (ParticipantResult participantResult : personalResultsResponse.Results) {
                        // Each personal result is handed to the overall adapter's insert, which
                        // places it in the list that is already shown.
                        separatedListAdapter.insert(participantResult);
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                }
            });
        }

    }

    private void showProgress(boolean isRunning) {
        // INVISIBLE rather than GONE keeps the container's space in the layout while it is hidden.
        mProgressContainer.setVisibility(isRunning ? View.VISIBLE : View.INVISIBLE);
    }

    @Subscribe
    public void onEvent(ResultsSectionClickEvent event) {
        // Section click events without a URL are ignored; otherwise the results page opens in a
        // browser fragment.
        if (event.url != null) {
            mFragmentListener.replaceFragment(R.id.main_activity_container, BrowserFragment.newInstance(getString(R.string.results), event.url, false));
        }
    }


}
