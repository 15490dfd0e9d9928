/*
 * Runs the live-tracking overview screen: a list of followed participants with an optional map
 * above it, a search overlay driven by the toolbar SearchView, action buttons, a sponsor banner,
 * and status and no-connection panels. Data arrives through EventBus subscriptions that are active
 * only between onStart and onStop. Search responses fill the search adapter, position responses
 * refresh the list adapter and the map markers, and the race model supplies race info. Actions
 * that need a login post a sticky HandleLoginEvent and open the onboarding dialog, and
 * onActivityResult reads that event back to resume the action. Tracked participants and status
 * messages live in the app's live tracking manager, so they outlast this fragment.
 */
package nl.jalnedex.mmt.fragments.event.livetracking;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.core.ui.Navigation;
import nl.jalnedex.core.util.LiveTrackingSettings;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.activities.event.RaceOnboardingActivity;
import nl.jalnedex.mmt.api.models.livenew.EventRacesModel;
import nl.jalnedex.mmt.api.models.livenew.FindParticipantsResponse;
import nl.jalnedex.mmt.api.models.livenew.FollowRequest;
import nl.jalnedex.mmt.api.models.livenew.GetPositionResponse;
import nl.jalnedex.mmt.events.live.FollowRequestEvent;
import nl.jalnedex.mmt.events.live.HandleLoginEvent;
import nl.jalnedex.mmt.events.live.LiveErrorEvent;
import nl.jalnedex.mmt.events.live.NetworkMessageEvent;
import nl.jalnedex.mmt.events.live.ParticipantToDisplayEvent;
import nl.jalnedex.mmt.events.live.ProgressIndicatorEvent;
import nl.jalnedex.mmt.events.live.ShowLeaderboardsEvent;
import nl.jalnedex.mmt.events.live.ShowResultsEvent;
import nl.jalnedex.mmt.events.live.ShowSearchEvent;
import nl.jalnedex.mmt.events.live.ShowTrackMeEvent;
import nl.jalnedex.mmt.events.live.StatusMessageEvent;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.jalnedex.mmt.fragments.onboarding.StartOnboardingFragment;
import nl.jalnedex.mmt.livetracking.EventRacesHelper;
import nl.jalnedex.mmt.livetracking.LiveTrackingSearch;
import nl.jalnedex.mmt.ui.adapters.LiveTrackingParticipantOverviewAdapter;
import nl.jalnedex.mmt.ui.adapters.ParticipantSearchListAdapter;
import nl.jalnedex.mmt.util.SimpleShareWrapper;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.CacheManager;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;
import nl.sybelix.common.interfaces.SocialShareConfigProvider;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.ui.MaxHeightScrollView;
import nl.sybelix.common.util.ScreenUtil;
import nl.sybelix.common.util.StringUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as the map fragment's status listener, with an empty callback, and as the share config
 * provider. It also receives taps on rows of the participant list adapter.
 */
public class LiveTrackingOverviewFragment extends BaseFragment implements LiveTrackingMapFragment.MapStatusListener, SocialShareConfigProvider, LiveTrackingParticipantOverviewAdapter.OnParticipantClickListener {
    /**
     * Passed to the onboarding dialog as the target-fragment request code, so that the dialog's
     * result comes back through onActivityResult.
     */
    public static final int LOGIN_DIALOG_REQUEST_CODE = 58314;
    private static final String TAG = LiveTrackingOverviewFragment.class.getSimpleName();
    /**
     * Created in initParticipantList. Position updates, race info and follow actions all refresh
     * the list through this adapter.
     */
    public LiveTrackingParticipantOverviewAdapter mParticipantListAdapter;
    protected LinearLayout mNoConnectionLayout;
    protected TextView mNoConnectionTextView;
    protected LinearLayout mStatusMessageLayout;
    protected TextView mStatusMessageTextView;
    private FrameLayout mSearchLayout;
    private RecyclerView mParticipantRecyclerView;
    private LinearLayout mOverviewLayout;
    private LiveTrackingMapFragment mMapFragment;
    private SearchView mSearchView;
    private ParticipantSearchListAdapter mSearchListAdapter;
    private LinearLayout mSearchHolder;
    private Button mButtonAddAll;
    /**
     * True while the no-connection panel shows a message. onEvent(StatusMessageEvent) reads it to
     * keep the status panel hidden during that time.
     */
    private boolean mShowingNetworkMessage;
    private Toolbar mToolbar;
    /**
     * Set in onActivityResult after a login made for searching. The next onPrepareOptionsMenu
     * expands the search item and then clears the flag, because the menu item may not exist yet
     * when the login returns.
     */
    private boolean mShouldClickOnSearch;
    private MenuItem mSearchItem;
    private LinearLayout mProgressLayout;
    private TextView mHeaderText, mHeaderNoResults;
    /**
     * Non-null only while attached to a host that implements LiveTrackingOverviewListener.
     * Otherwise the leaderboard button does nothing.
     */
    private LiveTrackingOverviewListener listener;
    /**
     * Non-null only while registered. Start and stop both check it, so the receiver is registered
     * at most once and never unregistered twice.
     */
    private NetworkChangeReceiver networkChangeReceiver;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface is accepted silently, and listener stays
        // null.
        if(context instanceof LiveTrackingOverviewListener) {
            listener = (LiveTrackingOverviewListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscriptions exist only while the fragment is started. Non-sticky events posted while
        // it is stopped never reach these handlers.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // The connectivity receiver is registered on the activity, so it is removed here to avoid
        // firing into a stopped fragment.
        stopListenConnectivityChange();
    }

    @Override
    public void onResume() {
        super.onResume();
        // setHasOptionsMenu is called on each resume, so the menu callbacks below run again and
        // rebuild the search item.
        setHasOptionsMenu(true);

        //load saved participants from persistence
        mApp.getLiveTrackingManager().loadSavedParticipants();

        // Loading must come before the manager's onResume, so that the resumed tracking works on
        // the saved participant set.
        mApp.getLiveTrackingManager().onResume();

        if(!CacheManager.isNetworkAvailable(getActivity())) {
            // While offline, listen for connectivity so that NetworkChangeReceiver can rerun the
            // current search once the network returns.
            startListenConnectivityChange();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.live_tracking_overview_fragment, container, false);
        mOverviewLayout = v.findViewById(R.id.live_tracking_overview_layout);
        mSearchLayout = v.findViewById(R.id.live_tracking_search_layout_container);
        mToolbar = v.findViewById(R.id.shared_toolbar);

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_event_live_tracking_overview));

        //do not add the map for Chinese apps
        if (!MmtApplication.getApp().isChineseApp()) {
            // addMap only commits the transaction when the fragment is added and the activity is
            // not finishing, so mMapFragment may exist without being shown.
            addMap();
        } else {
            //hide the map
            ViewParent parent = v.findViewById(R.id.live_tracking_map_container).getParent();
            if (parent != null) {
                ((View) parent).setVisibility(View.GONE);
            }
            //set the list view to fill parent and set max height to very large
            MaxHeightScrollView maxHeightScrollView = v.findViewById(R.id.list_view_max_height_container);
            // Without the map, the list container takes the whole height, and its max height is
            // raised to Integer.MAX_VALUE so that it no longer caps the list.
            ViewGroup.LayoutParams layoutParams = maxHeightScrollView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            maxHeightScrollView.setLayoutParams(layoutParams);
            maxHeightScrollView.setMaxHeight(Integer.MAX_VALUE);
        }

        // initParticipantList must run before getRaceInfo, because getRaceInfo skips its work
        // while mParticipantListAdapter is null.
        initParticipantList(v);
        setupButtons(v);
        initSearchViews(mSearchLayout);
        setupStatusAndConnectionMessageViews(v);

        // addTestCases only acts for one configured event id when the user is logged in.
        addTestCases();

        // If the race model is not cached yet, onEvent(EventRacesModel) repeats this call when the
        // model arrives.
        getRaceInfo();

        return v;
    }

    /**
     * Does nothing when either the adapter or the cached race model is missing. A later
     * EventRacesModel event retries.
     */
    private void getRaceInfo() {
        EventRacesModel eventRacesModel = EventRacesHelper.getEventRacesModel();
        if (mParticipantListAdapter != null && eventRacesModel != null) {
            mParticipantListAdapter.setRaceInfo(eventRacesModel);
        }
    }

    public void setupStatusAndConnectionMessageViews(View v) {
        mNoConnectionLayout = v.findViewById(R.id.live_tracking_panel_no_connection);
        mNoConnectionTextView = v.findViewById(R.id.live_tracking_panel_no_connection_textview);
        mStatusMessageLayout = v.findViewById(R.id.live_tracking_status_message_panel);
        mStatusMessageTextView = v.findViewById(R.id.live_tracking_panel_status_message_textview);

        // Tapping the status panel acts as a dismiss. Every stored holder whose text matches the
        // shown text is flagged, so onEvent(StatusMessageEvent) returns early for that message
        // from then on.
        mStatusMessageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //proceed as if the status message was dismissed
                mStatusMessageLayout.setVisibility(View.GONE);
                for (StatusMessageHolder message : mApp.getLiveTrackingManager().statusMessagesHolder) {
                    if (message.statusMessage.equals(mStatusMessageTextView.getText())) {
                        message.hasBeenDismissed = true;
                    }
                }
            }
        });
    }

    private void setupButtons(View view) {
        View searchParticipantsButton = view.findViewById(R.id.button_search_participants);
        View participateInRaceButton = view.findViewById(R.id.button_track_me);
        View leaderboardsButton = view.findViewById(R.id.button_view_leaderboards);
        View resultsButton = view.findViewById(R.id.button_view_results);
        final ImageView bannerView = view.findViewById(R.id.live_tracking_footer_banner_view);

        //search button
        searchParticipantsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the subscriber method directly instead of posting, so the login check and
                // the search expansion happen right away.
                onEvent(new ShowSearchEvent());
            }
        });

        if (participateInRaceButton != null) {
            // The track-me button is shown only while live tracking has not expired.
            participateInRaceButton.setVisibility(mApp.getLiveTrackingManager().isLiveTrackingExpired() ? View.GONE : View.VISIBLE);
            participateInRaceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTrackMe();
                }
            });
        }

        // Visibility comes from showLeaderboards(), but the click is wired only when
        // FeatureLeaderboardEnabled is set. A visible button can therefore have no click action.
        leaderboardsButton.setVisibility(EventAppConfigManager.getInstance(mContext).showLeaderboards() ? View.VISIBLE : View.GONE);
        if (EventAppConfigManager.getInstance(mContext).getEventConfigurationModel().Configuration.FeatureLeaderboardEnabled) {
            leaderboardsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.openLeaderboard();
                    }
                }
            });
        }


        if (EventAppConfigManager.getInstance(mContext).getEventConfigurationModel().Configuration.FeatureEventResultsEnabled) {
            // Results are shown only once live tracking has expired, and only when the results
            // feature is enabled. Otherwise the button is hidden.
            resultsButton.setVisibility(mApp.getLiveTrackingManager().isLiveTrackingExpired() ? View.VISIBLE : View.GONE);
            resultsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEvent(new ShowResultsEvent());
                }
            });
        } else {
            resultsButton.setVisibility(View.GONE);
        }

        setupBannerView(bannerView);
    }

    private void setupBannerView(ImageView bannerView) {
        //get the url to show
        final String navigateUrl, logoUrl;
        logoUrl = EventAppConfigManager.getInstance(mContext).getEventConfigurationModel().Configuration.LiveTrackingSponsorLogoUrl;
        if (StringUtil.isNotNullOrEmpty(logoUrl)) {
            bannerView.setVisibility(View.VISIBLE);

            //calulate height
            ViewGroup.LayoutParams params = bannerView.getLayoutParams();
            // The height is 15% of the screen width in integer math. For example, 1080 * 3 / 20 =
            // 162 px.
            params.height = ScreenUtil.getScreenWidth(getActivity()) * 3 / 20;  //15%
            bannerView.setLayoutParams(params);

            //set url
            PicassoWrapper.with(getContext()).load(logoUrl).centerInside().fit().into(bannerView);
        } else {
            bannerView.setVisibility(View.GONE);
            // Without a logo, the banner stays hidden and no click listener is attached.
            return;
        }

        navigateUrl = EventAppConfigManager.getInstance(mContext).getEventConfigurationModel().Configuration.LiveTrackingSponsorNavigateUrl;
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigate URL is read when the listener is built. An empty URL makes the tap
                // do nothing.
                if (StringUtil.isNotNullOrEmpty(navigateUrl)) {
                    Uri parsedURL = null;
                    try {
                        parsedURL = Uri.parse(navigateUrl);
                    } catch (ParseException e) {
                        Log.e(TAG, "Url could not be parsed: " + navigateUrl, e);
                    }
                    if (parsedURL != null) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, parsedURL);
                        // startActivity throws ActivityNotFoundException when nothing resolves the
                        // intent, so the intent is launched only when at least one activity
                        // matches.
                        List<ResolveInfo> infos = getActivity().getPackageManager().queryIntentActivities(browserIntent, 0);
                        if (infos.size() > 0) {
                            startActivity(browserIntent);
                        } else {
                            Log.i(TAG, "No activity for intent, likely an invalid url: " + navigateUrl);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Log.i("TrackingLifeCycle", "onCreateOptionsMenu");
        // The menu is cleared first so that repeated inflation does not duplicate items, and it is
        // inflated only while the fragment is attached.
        menu.clear();
        if (isAdded()) {
            inflater.inflate(R.menu.live_tracking_overview_menu, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Log.i("TrackingLifeCycle", "onPrepareOptionsMenu");
        if (isAdded()) {
            // Assumes the inflated menu has a search_participants item with a SearchView action
            // view. The fields are refreshed on each prepare.
            mSearchItem = menu.findItem(R.id.search_participants);
            mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchItem);
            try {
                // Finds the SearchView's text field, then sets the private cursor drawables of
                // TextView and its editor through reflection. Any failure, such as a missing
                // field, is caught and logged, and the default cursor stays.
                AutoCompleteTextView autoCompleteTextView = findAutoCompleteTextView(mSearchView);

                // SRC_IN keeps the cursor's shape and replaces its colour.
                int color = Color.WHITE;
                Field fCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                fCursorDrawableRes.setAccessible(true);
                int cursorDrawableRes = fCursorDrawableRes.getInt(autoCompleteTextView);

                Field fEditor = TextView.class.getDeclaredField("mEditor");
                fEditor.setAccessible(true);
                Object editor = fEditor.get(autoCompleteTextView);

                // Two copies of the cursor drawable are tinted and stored in the editor's cursor
                // drawable array.
                Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
                fCursorDrawable.setAccessible(true);
                Drawable[] drawables = new Drawable[2];
                drawables[0] = autoCompleteTextView.getContext().getResources().getDrawable(cursorDrawableRes);
                drawables[1] = autoCompleteTextView.getContext().getResources().getDrawable(cursorDrawableRes);
                drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
                drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
                fCursorDrawable.set(editor, drawables);
            } catch (Exception e) {
                Log.e(TAG, "Error doing something", e);
            }


            // Both submit and every text change go to searchHandled, so a search is requested on
            // each keystroke.
            mSearchView.setQueryHint(getString(R.string.search));
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return searchHandled(query);
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    return searchHandled(query);
                }
            });

            MenuItemCompat.setOnActionExpandListener(mSearchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Expansion succeeds only when logged in. The search list is cleared and the
                    // overlay shown. Returning false keeps the item collapsed while the login
                    // dialog opens.
                    if (mApp.isLoggedIn()) {
                        mSearchView.requestFocusFromTouch();
                        mSearchListAdapter.clear();
                        showSearchUI();
                        return true;
                    } else {
                        // The sticky event records that search was the pending action.
                        // onActivityResult reads it after the dialog returns.
                        EventBus.getDefault().postSticky(new HandleLoginEvent(true, false, false));
                        showAccountDialog();
                        return false;
                    }
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Both collapse and the SearchView close button restore the overview through
                    // hideSearch.
                    hideSearch();
                    return true;
                }
            });

            mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    hideSearch();
                    return true;
                }
            });

            MenuItem trackMeMenuItem = menu.findItem(R.id.action_track_me);
            if (trackMeMenuItem != null) {
                // The track-me menu item follows the same expiry rule as the track-me button.
                trackMeMenuItem.setVisible(!mApp.getLiveTrackingManager().isLiveTrackingExpired());
            }

            if (mShouldClickOnSearch) {
                // Expanding triggers onMenuItemActionExpand, which checks the login again and
                // shows the search UI.
                MenuItemCompat.expandActionView(mSearchItem);
                mShouldClickOnSearch = false;
            }
        }
    }

    /**
     * Searches depth-first for the first AutoCompleteTextView under the given view, checking each
     * child before descending into it. Returns null when the view is null or holds no such field.
     */
    public AutoCompleteTextView findAutoCompleteTextView(View view) {
        View child = null;
        if (view == null) {
            child = null;
        } else if (view instanceof AutoCompleteTextView) {
            child = (AutoCompleteTextView) view;
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = ((ViewGroup) view);
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                child = viewGroup.getChildAt(i);
                if (child instanceof AutoCompleteTextView) {
                    child = (AutoCompleteTextView) child;
                    break;
                } else {
                    child = findAutoCompleteTextView(child);
                    if (child != null && child instanceof AutoCompleteTextView) {
                        child = (AutoCompleteTextView) child;
                        break;
                    }
                }
            }
        }

        return (AutoCompleteTextView) child;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Log.i("TrackingLifeCycle", "onOptionsItemSelected");
        // Track-me is handled here without returning early. The item still falls through to
        // super.onOptionsItemSelected below.
        if (itemId == R.id.action_track_me) {
            showTrackMe();
        }

        boolean returnValue;
        if (itemId == R.id.action_share) {
            // Shares the event id and the configured event name. Only the share item reports true
            // directly.
            SimpleShareWrapper.share(this.getActivity(), mApp.getEventId(), EventAppConfigManager.getInstance(mContext).getEventConfigurationModel().Configuration.Name);
            returnValue = true;
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    /**
     * Shows the login dialog when the user is not logged in
     */
    private void showAccountDialog() {
        // Does nothing when already logged in. Any exception while showing the dialog, for example
        // a missing activity, is logged and reported to Crashlytics instead of crashing.
        if (!mApp.isLoggedIn()) {
            try {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                StartOnboardingFragment startOnboardingFragment = StartOnboardingFragment.newInstance(true);
                if (!startOnboardingFragment.isAdded()) {
                    // The request code links the dialog's result back to this fragment's
                    // onActivityResult.
                    startOnboardingFragment.setTargetFragment(this, LOGIN_DIALOG_REQUEST_CODE);
                    startOnboardingFragment.show(fm, "");
                }
            } catch (Exception ex) {
                Log.e(TAG, "Could not show account dialog!", ex);
                Crashlytics.logException(ex);
            }
        }
    }

    private void initParticipantList(View v) {
        mParticipantRecyclerView = v.findViewById(R.id.live_tracking_overview_list);
        // Nested scrolling is off because the list sits inside a scroll container that scrolls
        // instead.
        mParticipantRecyclerView.setNestedScrollingEnabled(false);

        // Fixed row height, used to size the list without measuring its rows.
        final int childHeight = (int) v.getContext().getResources().getDimension(R.dimen.live_tracking_overview_participant_item_height);


        LinearLayoutManager linearLayoutManager =
            new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false) {

                // Scrolling is disabled because the list is measured to its full height and the
                // outer container scrolls it.
                @Override
                public boolean canScrollVertically() {
                    return false;
                }

                @Override
                public void setMeasuredDimension(int widthSize, int heightSize) {

                    // The height is the item count times the row height. For example, 3
                    // participants at 72 px each gives 216 px, and an empty adapter gives 0.
                    super.setMeasuredDimension(widthSize, mParticipantRecyclerView.getAdapter().getItemCount() * childHeight);
                }
            };

        mParticipantRecyclerView.setLayoutManager(linearLayoutManager);

        // The adapter is told once whether tracking has expired, at creation time.
        mParticipantListAdapter = new LiveTrackingParticipantOverviewAdapter(mApp, mContext,
            mApp.getLiveTrackingManager().isLiveTrackingExpired(), this);

        //toggle visibility of disclaimer
        final View disclaimer = v.findViewById(R.id.footer_disclaimer);
        // The footer disclaimer is shown only when at least one participant is listed. The
        // observer keeps it in sync after each full data change.
        disclaimer.setVisibility(mParticipantListAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
        mParticipantListAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                disclaimer.setVisibility(mParticipantListAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
            }
        });
        mParticipantRecyclerView.setAdapter(mParticipantListAdapter);

        setupButtons(v);
    }

    private void showTrackMe() {
        // Track-me needs a login. With a stored external id, the matching tracked participant's
        // detail is opened. Without one, race onboarding starts.
        if (mApp.isLoggedIn()) {
            Activity parentActivity = getActivity();
            String externalId = LiveTrackingSettings.getParticipantExternalId(getContext());

            if (StringUtil.isNotNullOrEmpty(externalId)) {
                // The event carries no chipcode, so onEvent(ParticipantToDisplayEvent) matches on
                // the external id. Nothing opens if no tracked participant has that id.
                onEvent(new ParticipantToDisplayEvent(null, externalId, null));
            } else if (parentActivity != null) {
                Log.d(TAG, "showTrackMe() chipcode is not good parentActivity is");
                parentActivity.startActivity(new Intent(mContext, RaceOnboardingActivity.class));
            }
        } else {
            Log.d(TAG, "showTrackMe()not looged in");
            // The sticky event marks track-me as the action to resume after the login dialog.
            EventBus.getDefault().postSticky(new HandleLoginEvent(false, false, true));
            showAccountDialog();
        }
    }

    private void initSearchViews(View v) {
        mSearchHolder = v.findViewById(R.id.participant_search_list_holder);
        ListView searchList = v.findViewById(R.id.participant_search_list);
        View emptyView = v.findViewById(R.id.participant_search_list_empty_view);

        mHeaderText = emptyView.findViewById(R.id.live_tracking_header_text);
        // The header text starts visible, and the progress bar starts invisible, until results or
        // errors arrive.
        mHeaderText.setVisibility(View.VISIBLE);
        mHeaderNoResults = emptyView.findViewById(R.id.live_tracking_header_no_results_found);
        mProgressLayout = emptyView.findViewById(R.id.live_tracking_header_progress_bar);
        mProgressLayout.setVisibility(View.INVISIBLE);
        // The search adapter starts empty. onEvent(FindParticipantsResponse) fills it later.
        mSearchListAdapter = new ParticipantSearchListAdapter(mContext, 0, new ArrayList<Registration>());
        // The empty view holds the header, progress and no-results texts shown while the list has
        // no rows.
        searchList.setEmptyView(emptyView);
        searchList.setAdapter(mSearchListAdapter);
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onSearchListItemClicked(position);
            }
        });


        mButtonAddAll = v.findViewById(R.id.live_tracking_search_button_add_all);


        // The results holder is hidden whenever the search adapter is empty and shown when it has
        // rows.
        mSearchListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
            mSearchHolder.setVisibility(mSearchListAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
            }
        });

        mButtonAddAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts a follow request for each search result not already tracked, and requests
                // a position update after each one. It then collapses the search and refreshes the
                // overview list.
                for (Registration p : mSearchListAdapter.getParticipants()) {
                    if (!mApp.getLiveTrackingManager().mCurrentlyTrackingParticipants.contains(p)) {
                        EventBus.getDefault().post(new FollowRequestEvent(getActivity(), true, p, new FollowRequest()));
                        mApp.getLiveTrackingManager().updateLivePositions(false);
                    }
                }
                mSearchView.clearFocus();
                MenuItemCompat.collapseActionView(mSearchItem);
                mParticipantListAdapter.notifyDataSetChanged();
            }
        });
    }

    private void showSearchUI() {
        // INVISIBLE rather than GONE keeps the overview's layout space while the search overlay is
        // on top.
        mOverviewLayout.setVisibility(View.INVISIBLE);
        mSearchLayout.setVisibility(View.VISIBLE);
        if (isAdded()) {
            AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_live_tracking_search));
            AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_button_press_live_tracking_search));
        }
    }

    private void hideSearch() {
        // The keyboard is closed using the SearchView's window token before the overview is shown
        // again.
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
        mOverviewLayout.setVisibility(View.VISIBLE);
        mSearchLayout.setVisibility(View.INVISIBLE);
    }

    private void addMap() {
        mMapFragment = new LiveTrackingMapFragment();
        mMapFragment.setMapStatusListener(this);

        // getFragmentManager is the manager that holds this fragment, and commitAllowingStateLoss
        // avoids an exception if state has already been saved.
        if (isAdded() && !getActivity().isFinishing()) {
            getFragmentManager().beginTransaction().disallowAddToBackStack().replace(R.id.live_tracking_map_container, mMapFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public Toolbar getToolbar() {
        return mToolbar;
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.live_tracking);
    }

    @Override
    public int getActionBarConfig() {
        return BaseActivity.ACTION_BAR_DRAWER_INDICATOR;
    }


    /**
     * Follows the tapped result, closes the search, and requests positions with true, unlike the
     * add-all path, which passes false.
     */
    private void onSearchListItemClicked(int position) {
        Registration participant = mSearchListAdapter.getItem(position);
        EventBus.getDefault().post(new FollowRequestEvent(getActivity(), true, participant, new FollowRequest()));
        mParticipantListAdapter.notifyDataSetChanged();
        mSearchView.clearFocus();
        MenuItemCompat.collapseActionView(mSearchItem);
        hideSearch();
        mApp.getLiveTrackingManager().updateLivePositions(true);
    }

    /**
     * Convenience method for the hosting activity to use to communicate backpress events.
     *
     * @return true if this fragment handled the back press, false otherwise
     */
    public boolean onBackPressed() {

        // Consumes the back press only while the search overlay is visible, collapsing it instead
        // of leaving the screen.
        if (mSearchLayout != null) {
            if (mSearchLayout.getVisibility() == View.VISIBLE) {
                MenuItemCompat.collapseActionView(mSearchItem);
                hideSearch();
                return true;
            }
        }

        return false;
    }

    private void startListenConnectivityChange() {
        Activity activity = getActivity();
        if(activity != null) {
            // Registers only when no receiver is held, so repeated offline searches or errors do
            // not stack receivers.
            if(networkChangeReceiver == null) {
                IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                networkChangeReceiver = new NetworkChangeReceiver();
                activity.registerReceiver(networkChangeReceiver, intentFilter);
            }
        }
    }

    private void stopListenConnectivityChange() {
        Activity activity = getActivity();
        if(activity != null) {
            if(networkChangeReceiver != null) {
                activity.unregisterReceiver(networkChangeReceiver);
                // Cleared so that a later offline event can register a fresh receiver.
                networkChangeReceiver = null;
            }
        }
    }

    /**
     * Returns false only for an empty query while online, letting the SearchView apply its default
     * behaviour. In every other case it returns true, including when the fragment is detached.
     */
    private boolean searchHandled(String query) {
        if (isAdded()) {
            if (!CacheManager.isNetworkAvailable(mContext)) {
                // Offline, the no-internet text is shown instead of searching, and the
                // connectivity receiver reruns this query when the network returns.
                showNoResults(getString(R.string.dialog_no_internet_connection));
                startListenConnectivityChange();
            }
            else {
                if(StringUtil.isNullOrEmpty(query)) {
                    return false;
                }
                else {
                    // The false flag is the opposite of the flag passed by addTestCases. Results
                    // come back as a FindParticipantsResponse event.
                    LiveTrackingSearch.findParticipants(query, false);
                }
            }
        }
        return true;
    }



    /**
     * Replaces the header and progress with the reason text and hides add-all, because there is
     * nothing to add.
     */
    private void showNoResults(String reason) {
        mHeaderNoResults.setText(reason);
        mProgressLayout.setVisibility(View.GONE);
        mHeaderText.setVisibility(View.GONE);
        mHeaderNoResults.setVisibility(View.VISIBLE);
        mButtonAddAll.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The map fragment's onPause is called directly here, alongside the live tracking
        // manager's own pause.
        if (mMapFragment != null) {
            mMapFragment.onPause();
        }
        mApp.getLiveTrackingManager().onPause();
    }

    @Subscribe
    public void onEvent(ParticipantToDisplayEvent participantToDisplayEvent) {
        // Looks up a tracked participant by chipcode when one is given, or else by external id.
        // With several matches, the last one in the list wins. No match opens nothing.
        Log.d(TAG, String.format("participantToDiusplayEvent chipcode = %s externalId = %s", participantToDisplayEvent.ChipCode, participantToDisplayEvent.externalId));
        Registration registration = null;
        //there couldn't be participant with no chipcode and no guid, let's find it
        if (participantToDisplayEvent.ChipCode != null) {
            for (Registration participant : mApp.getLiveTrackingManager().mCurrentlyTrackingParticipants) {
                Log.d(TAG, String.format("participantToDuspalyEvent looping participant %s", participant.Chipcode));
                if (participant.Chipcode != null && participant.Chipcode.equals(participantToDisplayEvent.ChipCode)) {
                    registration = participant;
                }
            }
        } else if(participantToDisplayEvent.externalId != null) {
            for (Registration participant : mApp.getLiveTrackingManager().mCurrentlyTrackingParticipants) {
                if(participantToDisplayEvent.externalId.equals(participant.ExternalId)) {
                    registration = participant;
                }
            }
        }
        if (registration != null) {
            // The detail screen replaces the main activity container through the fragment
            // listener.
            mFragmentListener.replaceFragment(R.id.main_activity_container, ParticipantDetailFragment.newInstance(registration));
        }
    }

    @Override
    public void onMapInitialized() {
    }

    @Subscribe
    public void onEvent(FindParticipantsResponse findParticipantsResponse) {
        // When the server reports registrations unavailable and sends no list, the unavailable
        // text is shown and the adapter is left unchanged.
        if (!findParticipantsResponse.RegistrationsAvailable
            && (findParticipantsResponse.Registrations == null
            || findParticipantsResponse.Registrations.isEmpty())) {
            showNoResults(getString(R.string.event_timing_live_tracking_registrations_not_available));
        } else {
            // Registrations available but no list sent: no results.
            if (findParticipantsResponse.Registrations == null) {
                // A null list becomes empty, so the size and emptiness checks below work.
                findParticipantsResponse.Registrations = new ArrayList<>();
            }
            if(findParticipantsResponse.Registrations.isEmpty()) {
                showNoResults(getString(R.string.event_timing_live_tracking_no_search_results));
            }
            // Add-all appears only for two or more results. For example, 2 results shows it and 1
            // result hides it.
            mButtonAddAll.setVisibility(findParticipantsResponse.Registrations.size() > 1 ? View.VISIBLE : View.GONE);
            mSearchListAdapter.setParticipants(findParticipantsResponse.Registrations);
            // A response that arrives after the query was cleared is discarded, so stale results
            // do not show under an empty search box.
            if (StringUtil.isNullOrEmpty(mSearchView.getQuery().toString())) {
                mSearchListAdapter.clear();
            }
        }
    }

    /**
     * The race list arrives here when it was not cached yet when the view was created.
     */
    @Subscribe
    public void onEvent(EventRacesModel eventRacesModel) {
        // Retries the race-info hand-off for the case where the model was not cached when the view
        // was created, then redraws the list.
        getRaceInfo();
        if (mParticipantListAdapter != null) {
            mParticipantListAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onEvent(ProgressIndicatorEvent progressIndicatorEvent) {
        // Ignored when the view no longer exists. INVISIBLE keeps the bar's space so the layout
        // does not shift.
        View parentView = getView();
        if(parentView != null) {
            View progressBar = parentView.findViewById(R.id.live_tracking_overview_progress_bar);
            progressBar.setVisibility(progressIndicatorEvent.isRunning ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Subscribe
    public void handlePositionUpdate(GetPositionResponse getPositionResponse) {
        // Positions are applied to the adapter when present. A null response or null position list
        // only redraws the list.
        if (mParticipantListAdapter != null) {
            //filter out null positions
            if (getPositionResponse != null && getPositionResponse.LiveRacePositions != null) {
                mParticipantListAdapter.updatePositions(getPositionResponse.LiveRacePositions);
            } else {
                mParticipantListAdapter.notifyDataSetChanged();
            }
        }

        if (mMapFragment != null && mParticipantListAdapter != null) {
            // Map markers are rebuilt from the adapter's positions and the manager's tracked
            // participants after every position response.
            mMapFragment.updateMarkers(mParticipantListAdapter.getPositionsMap(), mApp.getLiveTrackingManager().mCurrentlyTrackingParticipants);
        }
    }

    @Subscribe
    public void handleError(LiveErrorEvent liveErrorEvent) {
        // On an error, the text depends on connectivity at that moment. Offline also starts
        // listening so the search can rerun.
        mButtonAddAll.setVisibility(View.GONE);
        String reason;
        if(CacheManager.isNetworkAvailable(mContext)) {
            reason = getString(R.string.event_timing_live_tracking_no_search_results);
        } else {
            reason = getString(R.string.dialog_no_internet_connection);
            startListenConnectivityChange();
        }
        showNoResults(reason);
    }

    @Subscribe
    public void onEvent(ShowSearchEvent showSearchEvent) {
        // Logged-in users get the search expanded at once when the menu item exists. Otherwise the
        // pending search is stored in a sticky event and the login dialog opens.
        if (mApp.isLoggedIn()) {
            if (mSearchItem != null) {
                MenuItemCompat.expandActionView(mSearchItem);
            }
        } else {
            EventBus.getDefault().postSticky(new HandleLoginEvent(true, false, false));
            showAccountDialog();
        }
    }

    /**
     * Handles opening track me for the cached guid if exists, if doesn't exist, starts onboarding
     *
     * @param showTrackMeEvent
     */
    @Subscribe
    public void onEvent(ShowTrackMeEvent showTrackMeEvent) {
        showTrackMe();
    }

    @Subscribe
    public void onEvent(ShowResultsEvent showResultsEvent) {
        // Switches the host's navigation to event results through the menu listener.
        mMenuListener.MenuItemSelected(Navigation.MenuItems.EventResults);
    }

    @Subscribe
    public void onEvent(ShowLeaderboardsEvent showLeaderboardsEvent) {
        ((MainActivity)getActivity()).MenuItemSelected(Navigation.MenuItems.Leaderboards);
    }

    @Subscribe
    public void onEvent(NetworkMessageEvent networkMessageEvent) {
        String message = networkMessageEvent.getMessage();
        // A null message means the connection is back, which hides the panel and lets status
        // messages show again.
        mShowingNetworkMessage = (message == null) ? false : true;

        if (mNoConnectionLayout != null && mNoConnectionTextView != null) {
            int visibility = message == null ? View.GONE : View.VISIBLE;
            //hide the status message while a network message is shown
            if (message != null) mStatusMessageLayout.setVisibility(View.GONE);
            mNoConnectionLayout.setVisibility(visibility);
            mNoConnectionTextView.setText(message);
        }
    }

    @Subscribe
    public void onEvent(StatusMessageEvent statusMessageEvent) {
        String message = statusMessageEvent.getMessage();

        // Null or empty messages are ignored, so the panel keeps its current text.
        if (StringUtil.isNullOrEmpty(message)) return;

        boolean containsMessage = false;
        // Each distinct message is stored once in the manager's list. A message the user has
        // dismissed returns before any view change.
        for (StatusMessageHolder statusMessageHolder : mApp.getLiveTrackingManager().statusMessagesHolder) {
            //check if this message has been dismissed by user before, do not show if it has been dismissed and do nothing else
            if (statusMessageHolder.statusMessage.equals(message)) {
                containsMessage = true;
                if (statusMessageHolder.hasBeenDismissed) return;
            }
        }

        //if not in the list, add new StatusMessageHolder to the manager to hold message and its state (seen or not by user)
        if (!containsMessage) {
            StatusMessageHolder holder = new StatusMessageHolder(message);
            mApp.getLiveTrackingManager().statusMessagesHolder.add(holder);
        }

        //make it visible if layout and textview are not null
        if (mStatusMessageLayout != null) {
            // The no-connection message, while shown, keeps the status panel hidden.
            int visibility = message == null || mShowingNetworkMessage ? View.GONE : View.VISIBLE;
            mStatusMessageLayout.setVisibility(visibility);
            mStatusMessageTextView.setText(message);
        }
    }

    //for sharing stuff
    @Override
    public String getUserName() {
        return mApp.getUserName();
    }

    @Override
    public String getAppName() {
        return mApp.getAppNaam();
    }

    @Override
    public Integer getEventId() {
        return mApp.getEventId();
    }

    @Override
    public Context getContext() {
        // Overridden to return the application context, so every getContext() call in this
        // fragment, including the Picasso load and LiveTrackingSettings, gets that context.
        return mApp.getApplicationContext();
    }

    @Override
    public void onClickOnParticipant(Registration registration, int position) {
        // Logged-out taps store the tapped row and registration in a sticky event, so the detail
        // can open after login.
        if (!mApp.isLoggedIn()) {
            EventBus.getDefault().postSticky(new HandleLoginEvent(false, true, false, position, registration));
            showAccountDialog();
        } else {
            onEvent(new ParticipantToDisplayEvent(registration.Chipcode, registration.ExternalId, position));
        }
    }

    private void addTestCases() {
        // Runs three searches with the true flag, only when the configured event id equals one
        // fixed value and the user is logged in.
        if (getResources().getInteger(R.integer.config_event_id) == 1147 && mApp.isLoggedIn()) {

            LiveTrackingSearch.findParticipants("Doris Nguyen", true);
            LiveTrackingSearch.findParticipants("Elizabeth Stanley", true);
            LiveTrackingSearch.findParticipants("Gerald Ferguson", true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reads the sticky login event, whatever the request code, and resumes the one recorded
        // action: search, track-me, or opening the tapped participant. Searching also sets
        // mShouldClickOnSearch, so the next menu prepare expands the search.
        HandleLoginEvent event = EventBus.getDefault().getStickyEvent(HandleLoginEvent.class);
        if (event != null) {
            if (event.isSearching) {
                onEvent(new ShowSearchEvent());
                mShouldClickOnSearch = true;
            } else if (event.showTrackMe) {
                showTrackMe();
            } else if (event.clickedListItem) {
                onEvent(new ParticipantToDisplayEvent(event.registration.Chipcode, event.registration.ExternalId, event.listPositionClicked));
            }
        }
    }

    /**
     * Host callback for opening the leaderboard
     */
    public interface LiveTrackingOverviewListener {
        /**
         * Implemented by the host activity to open the leaderboard from the leaderboard button.
         */
        void openLeaderboard();
    }

    /**
     * Helper class for keeping track of seen status per message
     */
    public class StatusMessageHolder {
        /**
         * Holders live in the live tracking manager's statusMessagesHolder list and are matched by
         * this text.
         */
        public String statusMessage;
        /**
         * Set by tapping the status panel. Once true, that message is never shown again by
         * onEvent(StatusMessageEvent).
         */
        public boolean hasBeenDismissed;

        public StatusMessageHolder(String message) {
            statusMessage = message;
        }
    }

    public class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Once connected, the receiver unregisters itself first and then reruns the current
            // query through searchHandled. A disconnect only logs.
            boolean connected = CacheManager.isNetworkAvailable(context);
            if(connected) {
                stopListenConnectivityChange();
                if(mSearchView != null) {
                    searchHandled(mSearchView.getQuery().toString());
                }
            }
            Log.d(TAG, "network change connected = " + String.valueOf(connected));

        }
    }
}
