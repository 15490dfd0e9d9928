/*
 * Base for the event photo and video grids. It builds a two-column grid, an empty-state text, a
 * progress bar and a pull-to-refresh layout, and subclasses fill the grid from their own request
 * callbacks. While the fragment is started, it listens on the event bus for media clicks: YouTube
 * links open as a video and all other links open in an in-app browser screen. Subclasses drive the
 * shared views through setProgressIndicator and setListVisibility, and keep the last loaded model
 * in mResult.
 */
package nl.jalnedex.mmt.fragments.event.content;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.events.EventMediaClickEvent;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.jalnedex.mmt.fragments.BrowserFragment;
import nl.sybelix.common.api.models.Event.EventMediaModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class EventMediaFragment extends BaseFragment {

    protected RecyclerView mRecyclerView;
    protected TextView mEmptyView;
    private ProgressBar mProgressBar;
    /**
     * Last model a subclass loaded successfully. It stays null until a first load succeeds, and
     * the subclasses' failure handlers use that to decide whether to show the empty text.
     */
    protected EventMediaModel mResult;
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    public EventMediaFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so clicks are handled only while the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.event_media_fragment, container, false);
        mRecyclerView = v.findViewById(R.id.event_media_recycler_view);
        mRecyclerView.setNestedScrollingEnabled(false);

        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        // The grid's size does not depend on its contents, so changes to the items need no full
        // relayout.
        mRecyclerView.setHasFixedSize(true);

        mEmptyView = v.findViewById(R.id.event_media_grid_empty_view);
        mProgressBar = v.findViewById(R.id.shared_progress_bar);
        mSwipeRefreshLayout = v.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.brand_background_dark,
                R.color.brand_contrast_main,
                R.color.brand_background_dark);

        return v;
    }

    @Subscribe
    public void onEvent(EventMediaClickEvent eventMediaClickEvent) {
        if (eventMediaClickEvent != null) {
            // A link containing "youtube" anywhere counts as a video and is opened by its
            // ExternalId, not by LinkUrl.
            if (eventMediaClickEvent.mediaItem.LinkUrl.contains("youtube")) {
                playVideo(eventMediaClickEvent.mediaItem.ExternalId);
            } else {
                mFragmentListener.replaceFragment(
                        R.id.main_activity_container,
                        BrowserFragment.newInstance(eventMediaClickEvent.mediaItem.Title, eventMediaClickEvent.mediaItem.LinkUrl, false)
                );
            }
        }
    }

    public void playVideo(final String videoId) {

        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.youtube.com/watch?v=" + videoId)));
    }

    public void setProgressIndicator(boolean isRunning) {

        // The centre bar and the pull-to-refresh spinner switch together, so calling this with
        // false also ends a spinner that a pull started.
        mProgressBar.setVisibility(isRunning ? View.VISIBLE : View.GONE);
        mSwipeRefreshLayout.setRefreshing(isRunning);
        mProgressBar.setIndeterminate(isRunning);
    }

    protected void setListVisibility(boolean isEmpty) {
        if (isEmpty) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public Toolbar getToolbar() {
        View view = this.getView();
        // Null before the view exists or after it is destroyed.
        return view != null ? view.findViewById(R.id.shared_toolbar) : null;
    }
}
