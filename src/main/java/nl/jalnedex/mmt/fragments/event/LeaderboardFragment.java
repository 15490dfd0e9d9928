/*
 * Shows the event's leaderboards, one at a time, in a list under a header with the race name, its
 * distance and a progress bar. The list of leaderboard definitions is loaded once per created view
 * and fills the race spinner. The live definition is picked, or else the first one, and its board
 * is fetched. From the response, the first timeline that has positions is shown.
 * mCurrentDefinition is the shared state: spinner picks replace it, and a Handler loop refetches
 * it every 15 seconds between onResume and onPause. Pending calls are cancelled in onStop, and the
 * fragment also supplies the values a social share dialog asks for.
 */
package nl.jalnedex.mmt.fragments.event;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.api.EventLiveServiceApi;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.jalnedex.mmt.fragments.event.livetracking.ParticipantDetailFragment;
import nl.jalnedex.mmt.ui.adapters.LeaderboardAdapter;
import nl.jalnedex.mmt.ui.adapters.LeaderboardSpinnerAdapter;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.Event.leaderboards.GetLeaderboardListResponse;
import nl.sybelix.common.api.models.Event.leaderboards.GetLeaderboardResponse;
import nl.sybelix.common.api.models.Event.leaderboards.LeaderboardDefinition;
import nl.sybelix.common.api.models.Event.leaderboards.LeaderboardPosition;
import nl.sybelix.common.api.models.Event.leaderboards.LeaderboardRace;
import nl.sybelix.common.api.models.Event.leaderboards.LeaderboardTimeline;
import nl.sybelix.common.fragments.SocialShareDialogFragment;
import nl.sybelix.common.interfaces.SocialShareConfigProvider;

import retrofit2.Call;

public class LeaderboardFragment extends BaseFragment implements SocialShareConfigProvider {
    /**
     * Null until the definition list arrives or the user picks a race, so the refresh loop skips
     * fetching until then; setLeaderboardList reads its Name for the header.
     */
    private LeaderboardDefinition mCurrentDefinition;

    private Handler mHandler;
    private ListView mListView;
    private TextView mTextRaceDistance;
    private TextView mTextRaceName;
    private ProgressBar mProgressRaceIndicator;
    private LinearLayout mHeader;
    private LinearLayout mErrorLayout;
    private Spinner mRacesSpinner;
    /**
     * Reset to false each time a new spinner adapter is set, so the next selection callback only
     * flips it back and starts no fetch.
     */
    private boolean mSpinnerEnabled = false;
    private LeaderboardAdapter mLeaderAdapter;
    private TextView mErrorText;
    private View mDisclaimer;
    /**
     * Latest board returned by the server; setLeaderboardList reads only this field, not the
     * callback argument.
     */
    private GetLeaderboardResponse mLeaderboardResponse;
    /**
     * Both calls are kept so onStop can cancel them; each new fetch overwrites the field, so only
     * the latest request of each kind is cancelled.
     */
    private Call getLeaderboardCall;
    private Call getLeaderboardListCall;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.leaderboard_fragment, container, false);

        mListView = v.findViewById(R.id.leaderboard_list_view);
        mHeader = v.findViewById(R.id.leaderboard_pnl_header);
        mTextRaceDistance = v.findViewById(R.id.leaderboard_fragment_race_distance_textview);
        mTextRaceName = v.findViewById(R.id.leaderboard_fragment_race_name_textview);
        mProgressRaceIndicator = v.findViewById(R.id.leaderboard_progress_race_indicator);
        mErrorLayout = v.findViewById(R.id.leaderboard_progress_layout);
        mRacesSpinner = v.findViewById(R.id.leaderboard_races_spinner);
        mErrorText = v.findViewById(R.id.leaderboard_loading_or_error_text);

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_leaderboard));

        mHeader.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The whole header acts as the spinner's trigger and opens its dropdown.
                mRacesSpinner.performClick();
            }
        });

        mRacesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AnalyticsWrapper.sendButtonPressEvent(LeaderboardFragment.this.getString(R.string.analytics_button_press_leaderboard_select_race));

                // This method can be triggered without the spinner being pressed.
                // mSpinnerEnabled skips that first call; it becomes true afterwards.
                if (mSpinnerEnabled) {
                    // The definition comes from the spinner's own adapter at the picked position,
                    // and it becomes the one the refresh loop fetches from then on.
                    mCurrentDefinition = (LeaderboardDefinition) parent.getAdapter().getItem(position);
                    getLeaderBoard(mCurrentDefinition.Id);
                } else {
                    mSpinnerEnabled = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mDisclaimer = v.findViewById(R.id.leaderboard_disclaimer);

        mLeaderAdapter = new LeaderboardAdapter(mApp, getActivity()) {

            @Override
            public void setData(LeaderboardTimeline timeline) {
                super.setData(timeline);
                // The disclaimer is shown only once the adapter holds a timeline with at least one
                // position; showProgress and setError hide it again.
                mDisclaimer.setVisibility(timeline == null || timeline.Positions.size() == 0 ? View.GONE : View.VISIBLE);
            }
        };

        mListView.setAdapter(mLeaderAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AnalyticsWrapper.sendButtonPressEvent(LeaderboardFragment.this.getString(R.string.analytics_button_press_leaderboard_select_athlete));
                showParticipantDetail(position);
            }
        });

        // Starts the chain: list, then selection, then board; it runs again every time the view is
        // recreated.
        getLeaderboardList();

        return v;
    }

    private void getLeaderboardList() {

        showProgress(true);

        getLeaderboardListCall =
                EventLiveServiceApi.getLeaderboardList(getResources().getInteger(R.integer.config_event_id), new ApiCallback<GetLeaderboardListResponse>() {

                    @Override
                    public void onSuccess(GetLeaderboardListResponse model) {
                        showProgress(false);
                        // Setting the adapter below can fire onItemSelected; with the flag false
                        // that call only sets the flag instead of fetching a second time.
                        mSpinnerEnabled = false;

                        Activity activity = getActivity();
                        // Without an attached activity the spinner keeps its old adapter, but a
                        // board is still chosen and fetched below.
                        if (activity != null) {
                            mRacesSpinner.setAdapter(new LeaderboardSpinnerAdapter(activity, model.Definitions));
                        }

                        // An empty or missing list shows the no-positions message with the header
                        // hidden, and no board is fetched.
                        if(model.Definitions == null || model.Definitions.isEmpty()){
                            setError(R.string.event_timing_leaderboard_no_positions_available, false);
                        } else {
                            selectLeaderboardToDisplay(model.Definitions);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        showProgress(true);
                        setError(R.string.event_timing_leaderboards_error_text, false);
                    }
                });
    }

    /**
     * Example: definitions [A, B (live), C (live)] give B at index 1, so the spinner moves to 1
     * and board B is fetched. If none is live and mCurrentDefinition is still null, A at index 0
     * is used. A definition kept from an earlier selection stays in place when none is live.
     */
    private void selectLeaderboardToDisplay(List<LeaderboardDefinition> leaderboards) {

        // Select the first live leaderboard, otherwise the first one
        int indexForSpinner = 0;
        for (int i = 0; i < leaderboards.size(); i++) {
            LeaderboardDefinition leaderboard = leaderboards.get(i);
            if (leaderboard.IsLive) {
                mCurrentDefinition = leaderboard;
                indexForSpinner = i;
                break;
            }
        }

        if (mCurrentDefinition == null) {
            mCurrentDefinition = leaderboards.get(0);
        }

        // Index 0 is the spinner's default after a new adapter, so only other indexes need an
        // explicit move.
        if (indexForSpinner != 0) {
            mRacesSpinner.setSelection(indexForSpinner);
        }
        getLeaderBoard(mCurrentDefinition.Id);

    }

    private void showParticipantDetail(int position) {

        // Position is the list row index, as handed to the adapter; a row without a Registration
        // opens nothing, but the analytics call below still runs.
        LeaderboardPosition person = mLeaderAdapter.getItem(position);

        if (person != null && person.Registration != null) {
            Log.d("Leaderboard", "Clicked: " + person.Registration.Bibtag);
            mFragmentListener.replaceFragment(R.id.main_activity_container, ParticipantDetailFragment.newLeaderboardInstance(person.Registration));

        }

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_leaderboard));
    }

    private void showSocialShareDialog(LeaderboardPosition person) {
        // Needs person.Registration to be non-null; the fragment passes itself as the
        // SocialShareConfigProvider that supplies user name, app name and event id.
        SocialShareDialogFragment dialog =
                SocialShareDialogFragment.newLiveTrackingInstance(this, person.Registration.DisplayName, person.ChipCode);

        dialog.show(getFragmentManager(), "social_share");
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mHandler == null) {
            mHandler = new Handler();
        }

        // Clearing pending posts first keeps a second resume from starting a second 15-second loop
        // beside the first.
        mHandler.removeCallbacksAndMessages(null);
        // Posted right away, so a board fetch happens on every resume once a definition is known.
        mHandler.post(mRefreshRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the refresh loop; mHandler is already set here because onResume always runs before
        // onPause.
        mHandler.removeCallbacksAndMessages(null);
    }

    private Runnable mRefreshRunnable = new Runnable() {

        @Override
        public void run() {
            if (mCurrentDefinition != null) {
                getLeaderBoard(mCurrentDefinition.Id);
            }

            // Reposts itself every 15,000 ms whether or not a fetch ran, until onPause clears the
            // handler.
            mHandler.postDelayed(this, 15 * 1000);
        }
    };

    private void getLeaderBoard(long leaderboardId) {

        // Progress is shown before the attachment check, so a detached call still switches the
        // header to its loading text.
        showProgress(true);
        if(!isAdded()){
            // getResources() needs the fragment to be attached to an activity
            return;
        }

        // Uses the event id from the app's integer resource together with the chosen board id.
        getLeaderboardCall =
                EventLiveServiceApi.getLeaderboard(getResources().getInteger(R.integer.config_event_id),
                        leaderboardId,
                        new ApiCallback<GetLeaderboardResponse>() {
                            @Override
                            public void onSuccess(GetLeaderboardResponse model) {
                                showProgress(false);
                                mLeaderboardResponse = model;

                                setLeaderboardList();
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                showProgress(false);
                                setError(R.string.event_timing_leaderboards_error_text, false);
                            }
                        }
                );

    }

    /**
     * Needs at least one race; otherwise the no-positions message is shown with the header hidden.
     */
    private void setLeaderboardList() {

        if (mLeaderboardResponse != null && mLeaderboardResponse.Leaderboard != null
                && mLeaderboardResponse.Leaderboard.Races != null && mLeaderboardResponse.Leaderboard.Races.length != 0) {

            // An earlier error may have hidden the header.
            mHeader.setVisibility(View.VISIBLE);
            mTextRaceName.setText(mCurrentDefinition.Name);

            LeaderboardTimeline currentTimeline = null;
            LeaderboardRace currentRace = null;

            // Get the first timeline with positions
            races:
            for (LeaderboardRace race : mLeaderboardResponse.Leaderboard.Races) {
                for (LeaderboardTimeline timeline : race.Timelines) {
                    if (timeline.Positions != null && timeline.Positions.size() != 0) {
                        currentTimeline = timeline;
                        currentRace = race;
                        break races;
                    }
                }
            }

            // With no timeline that has positions, the first race and its first timeline are used,
            // and the empty check below then turns this into the no-positions message with the
            // header still visible.
            if (currentRace == null) {
                currentRace = mLeaderboardResponse.Leaderboard.Races[0];
            }

            if (currentTimeline == null) {
                currentTimeline = mLeaderboardResponse.Leaderboard.Races[0].Timelines[0];
            }

            // Example: a timeline at 10000 m in a 42195 m race shows the "of" text followed by the
            // formatted 42195; a timeline at exactly 42195 shows only its own distance. Both use
            // the "#.#" pattern, so at most one decimal digit.
            if (currentTimeline.DistanceFromStartInMeters != currentRace.TotalDistanceInM) {
                mTextRaceDistance.setText(getString(R.string.training_plan_overview_of)
                                + " " + RunDataFormatter.getFormattedDistanceInKmOrMile(currentRace.TotalDistanceInM,
                                true,
                                new DecimalFormat("#.#", new DecimalFormatSymbols()))
                );
            } else {
                mTextRaceDistance.setText(RunDataFormatter.getFormattedDistanceInKmOrMile(currentTimeline.DistanceFromStartInMeters,
                        true,
                        new DecimalFormat("#.#", new DecimalFormatSymbols())));
            }

            if (currentTimeline.Positions == null || currentTimeline.Positions.size() == 0) {
                setError(R.string.event_timing_leaderboard_no_positions_available, true);
            } else {
                // Max is the last timeline's distance in the first race, whatever race was chosen.
                // Example: timelines at 5000, 10000 and 21100 give max 21100, and a current
                // timeline at 10000 fills about 47% of the bar.
                mProgressRaceIndicator.setMax(mLeaderboardResponse.Leaderboard.Races[0].Timelines[mLeaderboardResponse.Leaderboard.Races[0].Timelines.length - 1].DistanceFromStartInMeters);
                mProgressRaceIndicator.setProgress(currentTimeline.DistanceFromStartInMeters);
                // Passes the whole timeline; the adapter override also shows the disclaimer here.
                mLeaderAdapter.setData(currentTimeline);
            }
        } else {
            setError(R.string.event_timing_leaderboard_no_positions_available, false);
        }
    }

    @Override
    public Toolbar getToolbar() {
        View view = getView();
        // Null when there is no view yet or it was already destroyed.
        return view != null ? view.findViewById(R.id.shared_toolbar) : null;
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.leaderboards);
    }

    @Override
    public int getActionBarConfig() {
        return BaseActivity.ACTION_BAR_DRAWER_INDICATOR;
    }

    @Override
    public boolean backPressHandled() {
        return false;
    }

    /**
     * Always shows the list and hides the error and disclaimer. With isLoading true, the race name
     * becomes the loading text until setLeaderboardList writes the real name.
     */
    public void showProgress(boolean isLoading) {
        mListView.setVisibility(View.VISIBLE);
        mErrorLayout.setVisibility(View.GONE);
        mProgressRaceIndicator.setIndeterminate(isLoading);
        mDisclaimer.setVisibility(View.GONE);


        if (isLoading) {
            mTextRaceName.setText(R.string.event_timing_leaderboard_loading);
        }
    }

    /**
     * isHeaderVisible true keeps the race name and distance visible above the message; false hides
     * the header so only the message shows.
     */
    public void setError(int resourceID, boolean isHeaderVisible) {

        mListView.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.VISIBLE);
        mHeader.setVisibility(isHeaderVisible ? View.VISIBLE : View.GONE);
        mProgressRaceIndicator.setIndeterminate(false);
        mErrorText.setVisibility(View.VISIBLE);
        mErrorText.setText(resourceID);
        mDisclaimer.setVisibility(View.GONE);
    }

    @Override
    public void onStop(){
        super.onStop();
        // Only network calls are cancelled here; the refresh loop was already stopped in onPause.
        if(getLeaderboardCall != null){
            getLeaderboardCall.cancel();
        }
        if(getLeaderboardListCall != null){
            getLeaderboardListCall.cancel();
        }
    }

    @Override
    public String getUserName() {
        // This and the next three methods feed the share dialog; the event name and id come from
        // the EventAppConfigManager configuration.
        return mApp.getUserName();
    }

    @Override
    public String getAppName() {
        return EventAppConfigManager.getInstance(mContext).getEventConfigurationModel().Configuration.Name;
    }

    @Override
    public Integer getEventId() {
        return EventAppConfigManager.getInstance(mContext).getEventConfigurationModel().Configuration.Id;
    }

    @Override
    public Context getContext() {
        // Returns the fragment's stored mContext instead of the framework's attached context.
        return mContext;
    }
}
