/*
 * One list screen that shows event updates from one of four sources, selected by mNewsSource:
 * Facebook, Twitter, news or notifications. The source comes from the arguments set by
 * newInstance. Every resume loads the list with the centre spinner, and a pull to refresh sends
 * the matching refresh request. All requests report to newsRequestCallback, which either builds a
 * fresh adapter or shows the source's placeholder text. Calls are cancelled in onStop, a
 * notification event reloads the notifications list, and a back press stores how many
 * notifications were loaded.
 */
package nl.jalnedex.mmt.fragments.event.content;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.api.EventInfoServiceApi;
import nl.jalnedex.mmt.events.NotificationEvent;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.jalnedex.mmt.ui.adapters.EventUpdatesAdapter;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.Event.EventNewsModel;
import nl.sybelix.common.util.SharedPreferencesHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;

public class EventUpdatesFragment extends BaseFragment {

    /**
     * Source shown on this screen, as one of the constants below, defaulting to NEWS. Values
     * outside those four load news in every switch, but getActionBarTitle gives them an empty
     * title.
     */
    protected int mNewsSource = NEWS;
    private TextView mPlaceHolderView;
    private EventUpdatesAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Last successful result, read only by onBackPressed for its item count.
     */
    private EventNewsModel mEventNotifs;
    /**
     * Count passed in through newInstance (default 0) and handed unchanged to each new adapter.
     */
    private int mNotifsCounter;
    private static final String EXTRA_VIEW_TYPE = "type";
    private static final String NEWSSOURCEKEY = "newsSourceKey";
    private static final String EXTRA_NOTIFS_COUNTER = "counter";

    /**
     * Latest call for each source. Refreshes overwrite the same field as the first load, so onStop
     * cancels whichever call is newest.
     */
    private Call getEventFacebookUpdatesCall;
    private Call getEventNotificationsCall;
    private Call getEventTwitterUpdatesCall;
    private Call getNewsUpdateCall;

    /**
     * Stored as ints in the arguments and in saved state. A missing argument reads as 0, which
     * matches none of these values.
     */
    public final static int FACEBOOK = 1;
    public final static int TWITTER = 2;
    public final static int NEWS = 3;
    public final static int NOTIFICATIONS = 4;

    public EventUpdatesFragment() {
    }

    /**
     * Both values go into the arguments, which onCreateView reads, so they survive the system
     * recreating the fragment.
     */
    public static EventUpdatesFragment newInstance(int viewType, int updatesCount) {
        EventUpdatesFragment frag = new EventUpdatesFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRA_VIEW_TYPE, viewType);
        args.putInt(EXTRA_NOTIFS_COUNTER, updatesCount);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Answers still on their way must not reach a screen that is gone; onResume loads again.
        if (getEventFacebookUpdatesCall != null) {
            getEventFacebookUpdatesCall.cancel();
        }
        if (getEventNotificationsCall != null) {
            getEventNotificationsCall.cancel();
        }
        if (getEventTwitterUpdatesCall != null) {
            getEventTwitterUpdatesCall.cancel();
        }
        if (getNewsUpdateCall != null) {
            getNewsUpdateCall.cancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reports the class name; the refresh path instead reports a screen name per source.
        AnalyticsWrapper.reportStartScreen(getClass().getSimpleName());

        // onCreateView runs after this and overwrites mNewsSource whenever arguments exist, so the
        // saved value only counts for a fragment created without arguments.
        if (savedInstanceState != null) {
            mNewsSource = savedInstanceState.getInt(NEWSSOURCEKEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.event_updates_fragment, container, false);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // If the key is missing this gives 0, which ends up on the news path through the
            // default branches.
            mNewsSource = bundle.getInt(EXTRA_VIEW_TYPE);
            mNotifsCounter = bundle.getInt(EXTRA_NOTIFS_COUNTER, 0);
        }

        mRecyclerView = v.findViewById(R.id.newsCardListView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setHasFixedSize(true);

        swipeRefreshLayout = v.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.brand_background_dark,
                R.color.brand_contrast_main,
                R.color.brand_background_dark);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull gesture has already shown the spinner, and newsRequestCallback stops it
                // when the answer or failure arrives.
                switch (mNewsSource) {

                    case FACEBOOK:
                        AnalyticsWrapper
                                .reportStartScreen(getString(R.string.analytics_screen_event_facebook));
                        refreshNewsUpdatesFacebook();
                        break;
                    case TWITTER:
                        AnalyticsWrapper
                                .reportStartScreen(getString(R.string.analytics_screen_event_twitter));
                        refreshNewsUpdatesTwitter();
                        break;
                    case NEWS:
                        AnalyticsWrapper
                                .reportStartScreen(getString(R.string.analytics_screen_event_updates));
                        refreshNewsUpdates();
                        break;
                    case NOTIFICATIONS:
                        AnalyticsWrapper
                                .reportStartScreen(getString(R.string.analytics_screen_event_notifs));
                        refreshNotifications();
                        break;
                    default:
                        refreshNewsUpdates();
                        break;
                }
            }
        });

        mPlaceHolderView = v.findViewById(R.id.event_updates_empty_view);

        mProgressBar = v.findViewById(R.id.shared_progress_bar);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(NEWSSOURCEKEY, mNewsSource);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so coming back to the screen always reloads, and requests
        // that onStop cancelled start again.
        switch (mNewsSource) {
            case FACEBOOK:
                getNewsUpdatesFacebook();
                break;
            case TWITTER:
                getNewsUpdatesTwitter();
                break;
            case NEWS:
                getNewsUpdates();
                break;
            case NOTIFICATIONS:
                getNotifications();
                break;
            default:
                getNewsUpdates();
                break;
        }
    }

    private void setProgressIndicator(boolean isRunning) {

        mProgressBar.setVisibility(isRunning ? View.VISIBLE : View.GONE);
        mProgressBar.setIndeterminate(isRunning);
        swipeRefreshLayout.setRefreshing(isRunning);
    }

    public void setNewsSource(int newsSource) {

        mNewsSource = newsSource;
    }

    private void showNewsCards(List<EventNewsModel.EventNewsItem> newsItems) {

        setProgressIndicator(false);
        // A null or empty list shows the per-source placeholder. Otherwise a new adapter replaces
        // the old one, and the placeholder is hidden.
        if (newsItems != null && newsItems.size() != 0) {
            mPlaceHolderView.setVisibility(View.GONE);
            mAdapter = new EventUpdatesAdapter((BaseActivity) getActivity(), newsItems, mNewsSource, mNotifsCounter);
            if (mRecyclerView != null) {
                mRecyclerView.setAdapter(mAdapter);
            }
        } else {
            setPlaceHolderText();
        }
    }

    private final ApiCallback<EventNewsModel> newsRequestCallback = new ApiCallback<EventNewsModel>() {
        @Override
        public void onSuccess(EventNewsModel result) {

            setProgressIndicator(false);
            // Stored before the list is shown, so a later back press can count its items.
            mEventNotifs = result;
            showNewsCards(result.Items);
        }

        @Override
        public void onFailure(Throwable error) {

            setProgressIndicator(false);
            // The placeholder text becomes visible, and the adapter already in the grid is left in
            // place.
            setPlaceHolderText();
        }
    };

    private void getNewsUpdates() {
        setProgressIndicator(true);
        getNewsUpdateCall = EventInfoServiceApi.GetEventNewsUpdates(mApp.getEventId(), newsRequestCallback);
    }

    private void getNewsUpdatesFacebook() {
        setProgressIndicator(true);
        getEventFacebookUpdatesCall = EventInfoServiceApi.GetEventFacebookUpdates
                (mApp.getEventId(), newsRequestCallback);
    }

    private void getNewsUpdatesTwitter() {
        setProgressIndicator(true);
        getEventTwitterUpdatesCall = EventInfoServiceApi.GetEventTwitterUpdates
                (mApp.getEventId(), newsRequestCallback);
    }

    private void getNotifications() {
        setProgressIndicator(true);
        getEventNotificationsCall = EventInfoServiceApi.getEventNotifications(mApp.getEventId(), newsRequestCallback);
    }

    private void refreshNewsUpdates() {
        getNewsUpdateCall = EventInfoServiceApi.RefreshEventNewsUpdates
                (mApp.getEventId(), newsRequestCallback);
    }

    private void refreshNewsUpdatesFacebook() {
        getEventFacebookUpdatesCall = EventInfoServiceApi.RefreshEventFacebookUpdates
                (mApp.getEventId(), newsRequestCallback);
    }

    private void refreshNewsUpdatesTwitter() {
        getEventTwitterUpdatesCall = EventInfoServiceApi.RefreshEventTwitterUpdates
                (mApp.getEventId(), newsRequestCallback);
    }

    private void refreshNotifications() {
        // This sends the same request as getNotifications, only without starting the centre
        // spinner.
        getEventNotificationsCall = EventInfoServiceApi.getEventNotifications
                (mApp.getEventId(), newsRequestCallback);
    }

    private void setPlaceHolderText() {
        mPlaceHolderView.setVisibility(View.VISIBLE);
        switch (mNewsSource) {
            case FACEBOOK:
                mPlaceHolderView.setText(getString(R.string.event_news_facebook_no_updates));
                break;
            case TWITTER:
                mPlaceHolderView.setText(getString(R.string.event_news_twitter_no_updates));
                break;
            case NEWS:
                mPlaceHolderView.setText(getString(R.string.event_news_news_no_updates));
                break;
            case NOTIFICATIONS:
                mPlaceHolderView.setText(getString(R.string.no_notifications));
                break;
            default:
                // For a source outside the four constants, no text is set; a news load starts
                // instead, and its answer comes back through the shared callback.
                getNewsUpdates();
                break;
        }
    }

    /**
     * Any NotificationEvent received while started reloads the notifications list through the
     * shared callback; the other sources' lists stay as they are.
     */
    @Subscribe
    public void onEvent(NotificationEvent event) {
        if (mNewsSource == NOTIFICATIONS) {
            refreshNotifications();
        }
    }

    @Override
    public Toolbar getToolbar() {
        View view = this.getView();
        return view != null ? view.findViewById(R.id.shared_toolbar) : null;
    }

    @Override
    public String getActionBarTitle() {
        String title = "";
        // Sources outside the four constants leave the title empty.
        switch (mNewsSource) {
            case FACEBOOK:
                title = getString(R.string.facebook);
                break;
            case TWITTER:
                title = getString(R.string.twitter);
                break;
            case NEWS:
                title = getString(R.string.latest_updates);
                break;
            case NOTIFICATIONS:
                title = getString(R.string.notifs_title);
                break;
        }
        return title;
    }

    @Override
    public int getActionBarConfig() {
        // Only the notifications list gets a back button; every other source shows the drawer
        // indicator.
        return mNewsSource == NOTIFICATIONS ? BaseActivity.ACTION_BAR_BACK_BUTTON : BaseActivity.ACTION_BAR_DRAWER_INDICATOR;
    }

    /**
     * On the notifications list, stores the size of the loaded list as the seen count, but only
     * once a result has arrived. Then pops this screen and reports the back press as handled.
     */
    public boolean onBackPressed() {
        if (mNewsSource == NOTIFICATIONS && mEventNotifs != null && mEventNotifs.Items != null) {
            SharedPreferencesHelper.setNotificationsCount(getContext(), mEventNotifs.Items.size());
        }
        // Pops the back stack for every source, not only notifications, and always reports the
        // press as handled.
        getActivity().getSupportFragmentManager().popBackStack();
        return true;
    }
}
