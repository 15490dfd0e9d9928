/*
 * Video grid screen built on the shared media base. After the view is created, it reports the
 * screen, shows the spinner and requests the videos for the event id from the app's event
 * configuration. A pull to refresh sends the refresh request instead. Both requests report to one
 * callback: on success it builds a fresh adapter from the result, and on failure it leaves any
 * earlier list in place. Both calls are kept in fields so the start and stop hooks can reach them.
 */
package nl.jalnedex.mmt.fragments.event.content;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.api.EventInfoServiceApi;
import nl.jalnedex.mmt.ui.adapters.EventMediaAdapter;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.Event.EventMediaModel;

import retrofit2.Call;

/**
 * Video grid with the same load and refresh flow as photos. The adapter is built with the flag set
 * to true, and requests still in flight are cancelled in onStop; a first load cancelled so starts
 * again in onStart.
 */
public class EventVideosFragment extends EventMediaFragment {

    private Call getEventVideoCall;
    private Call refreshEventVideoCall;

    /**
     * A single instance serves both requests, so the last answer to arrive decides what the grid
     * shows.
     */
    ApiCallback<EventMediaModel> callback = new ApiCallback<EventMediaModel>() {
        @Override
        public void onSuccess(EventMediaModel resultModel) {

            final Activity activity = getActivity();
            // Once the fragment has left its activity, nothing is touched, including the spinner.
            if (activity != null) {
                setProgressIndicator(false);
                // A null result only stops the spinner; the grid and the empty text keep their
                // previous state.
                if (resultModel != null) {
                    mResult = resultModel;
                    setListVisibility(mResult.Items.size() == 0);
                    final EventMediaAdapter eventMediaAdapter = new EventMediaAdapter(activity, mResult, true);
                    eventMediaAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                        @Override
                        public void onChanged() {
                            super.onChanged();
                            // Checks again for an empty list whenever the adapter reports a
                            // whole-list change.
                            setListVisibility(eventMediaAdapter.getItemCount() == 0);
                        }
                    });
                    mRecyclerView.setAdapter(eventMediaAdapter);
                }
            }
        }

        @Override
        public void onFailure(Throwable error) {
            Log.e("EventVideos", "Loading the videos failed", error);
            // Without videos loaded before, the "no videos" text shows instead of the spinner.
            if (getActivity() != null) {
                setProgressIndicator(false);
                // Example: a refresh fails after 5 videos were loaded. mResult still holds 5
                // items, so those videos stay shown.
                setListVisibility(mResult == null || mResult.Items.size() == 0);
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_event_videos));

        // Same as calling setProgressIndicator, which this class does not override.
        super.setProgressIndicator(true);
        mEmptyView.setText(mApp.getString(R.string.event_videos_no_videos));
        getVideos();

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshVideos();
            }
        });
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.event_videos);
    }

    @Override
    public int getActionBarConfig() {
        return BaseActivity.ACTION_BAR_DRAWER_INDICATOR;
    }

    public void getVideos() {
        getEventVideoCall = EventInfoServiceApi.GetEventVideos
                (EventAppConfigManager.getInstance(mContext).getEventConfigurationModel().Configuration.Id, callback);
    }

    public void refreshVideos() {
        refreshEventVideoCall = EventInfoServiceApi.RefreshEventVideos
                (EventAppConfigManager.getInstance(mContext).getEventConfigurationModel().Configuration.Id, callback);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A first load that onStop cancelled before its answer starts again.
        if (getEventVideoCall != null && getEventVideoCall.isCanceled() && mResult == null) {
            getVideos();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // super.onStop has already unregistered from the event bus. Both the first load and any
        // refresh are cancelled.
        if (getEventVideoCall != null) {
            getEventVideoCall.cancel();
        }
        if (refreshEventVideoCall != null) {
            refreshEventVideoCall.cancel();
        }
    }
}
