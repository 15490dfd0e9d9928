/*
 * Photo grid screen. Once the view exists, it reports the screen, shows the spinner and requests
 * the photos for the event id read from the app's event configuration. A pull to refresh sends the
 * refresh request instead. Both requests report to the same callback: on success it replaces the
 * grid's adapter with one built from the result, and on failure it hides the spinner and decides
 * between the grid and the empty text.
 */
package nl.jalnedex.mmt.fragments.event.content;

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

public class EventPhotosFragment extends EventMediaFragment {

    private Call getEventPhotosCall;
    private Call refreshEventPhotosCall;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_event_photos));

        // The spinner is shown before the request starts, and the callback hides it again.
        setProgressIndicator(true);
        mEmptyView.setText(mApp.getString(R.string.event_photos_no_photos));
        getPhotos();

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshPhotos();
            }
        });
    }

    public void getPhotos() {
        getEventPhotosCall = EventInfoServiceApi.GetEventPhotos
                (EventAppConfigManager.getInstance(mContext).getEventConfigurationModel().Configuration.Id, callback);
    }

    /**
     * No spinner is started here, because the pull gesture already shows the refresh spinner and
     * the callback stops it.
     */
    public void refreshPhotos() {
        refreshEventPhotosCall = EventInfoServiceApi.RefreshEventPhotos
                (EventAppConfigManager.getInstance(mContext).getEventConfigurationModel().Configuration.Id, callback);
    }

    /**
     * One instance serves both the first load and refresh, so whichever answer arrives last
     * decides the grid's contents.
     */
    public ApiCallback<EventMediaModel> callback = new ApiCallback<EventMediaModel>() {
        @Override
        public void onSuccess(EventMediaModel resultModel) {

            // This runs before the activity check, so the spinner stops even when the fragment is
            // no longer attached.
            setProgressIndicator(false);
            if (getActivity() != null) {
                mResult = resultModel;
                // An empty item list shows the empty text instead of the grid.
                setListVisibility(mResult.Items.size() == 0);
                final EventMediaAdapter eventMediaAdapter = new EventMediaAdapter(getActivity().getBaseContext(), mResult, false);
                // Keeps the empty text in step when the adapter later reports a whole-list change,
                // for example its count dropping to 0.
                eventMediaAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        super.onChanged();
                        setListVisibility(eventMediaAdapter.getItemCount() == 0);
                    }
                });
                mRecyclerView.setAdapter(eventMediaAdapter);
            }
        }

        @Override
        public void onFailure(Throwable error) {
            Log.e("PhotosFragment", "Loading the photos failed", error);
            // Without photos loaded before, the "no photos" text shows instead of the spinner.
            if (getActivity() != null) {
                setProgressIndicator(false);
                // Example: a refresh fails after 12 photos were loaded. mResult still holds 12
                // items, so the grid stays and the empty text stays hidden.
                setListVisibility(mResult == null || mResult.Items.size() == 0);
            }
        }
    };

    @Override
    public String getActionBarTitle() {
        return getString(R.string.event_photos);
    }

    @Override
    public int getActionBarConfig() {
        return BaseActivity.ACTION_BAR_DRAWER_INDICATOR;
    }
}
