/*
 * Runs the event app's main screen: a navigation drawer, one content container
 * (main_activity_container) whose fragment is swapped per page, and an optional live video
 * fragment in its own container. Tapping a drawer item only checks it and records its id in
 * mCurrentMenuId. Navigation happens when the drawer closes: onDrawerClosed maps the id to a
 * Navigation.MenuItems value and calls MenuItemSelected, which replaces the fragment or starts
 * another activity and then updates mCurrentItem and the highlight. onCreate picks the first page
 * or sends multi-event apps without a chosen event to MultiEventActivity. onResume rebuilds the
 * drawer and uses up one-shot intent data: notification extras, a browser URL, chipcode links and
 * the wizard flag. After login, the account status is fetched, copied into the settings, and the
 * drawer header is redrawn.
 */
package nl.jalnedex.mmt.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybelix.trainingplans.activities.TrainingPlanActivity;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.core.api.service.AccountServiceApi;
import nl.jalnedex.core.ui.Navigation;
import nl.jalnedex.mmt.BuildConfig;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.MapCourseHelper;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.event.RaceOnboardingActivity;
import nl.jalnedex.mmt.events.NotificationEvent;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.jalnedex.mmt.fragments.BrowserFragment;
import nl.jalnedex.mmt.fragments.courseview.CourseViewFragment;
import nl.jalnedex.mmt.fragments.event.LeaderboardFragment;
import nl.jalnedex.mmt.fragments.event.ResultsFragment;
import nl.jalnedex.mmt.fragments.event.content.EventHomeFragment;
import nl.jalnedex.mmt.fragments.event.content.EventPhotosFragment;
import nl.jalnedex.mmt.fragments.event.content.EventUpdatesFragment;
import nl.jalnedex.mmt.fragments.event.content.EventVideosFragment;
import nl.jalnedex.mmt.fragments.event.livetracking.LiveTrackingOverviewFragment;
import nl.jalnedex.mmt.interfaces.MenuListener;
import nl.jalnedex.mmt.livetracking.LiveTrackingSearch;
import nl.jalnedex.mmt.notifications.EventNotificationHandler;
import nl.jalnedex.mmt.ui.livevideo.VideoStreamingFragment;
import nl.jalnedex.mmt.util.settings.MultiEventSettingsHelper;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.AccountStatusModel;
import nl.sybelix.common.interfaces.ActionBarFragmentListener;
import nl.sybelix.common.interfaces.FragmentListener;
import nl.sybelix.common.interfaces.LoginListener;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.picasso.transformations.PicassoCircleTransform;
import nl.sybelix.common.util.StringUtil;

import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;

public class MainActivity extends BaseActivity implements LoginListener, FragmentListener, MenuListener, ActionBarFragmentListener, VideoStreamingFragment.VideoStreamingFragmentListener, LiveTrackingOverviewFragment.LiveTrackingOverviewListener
{
    /**
     * Log tag for this activity's debug and error output.
     */
    public static final String TAG = "MainActivity";
    /**
     * Request code passed to startActivityForResult by both the Workout and the
     * RecordEventActivity cases, which open WorkoutActivity.
     */
    private static final int REQUEST_MEET_TIJD = 123;
    public static final String RETURN_AFTER_LOGIN_TO_KEY = "loginkey";
    /**
     * Set only by setupLiveVideoFragment. It stays null when live video is off or unavailable, and
     * onBackPressed then skips straight to the content fragment.
     */
    private VideoStreamingFragment videoStreamingFragment;
    /**
     * Intent extra holding a URL. onResume opens it in a BrowserFragment and removes the extra
     * before opening, so it is shown once.
     */
    public static final String EXTRA_OPEN_BROWSER = "openBrowser";
    public static final int REQUEST_CODE_TRAINING_PLAN = 121;

    // Actionbar stuff
    private boolean actionbarBackButtonEnabled;


    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    /**
     * Last drawer menu id checked. highlightNavigationItem and the item-selected listener write
     * it, and onDrawerClosed reads it to choose the page. Because a plain highlight also writes
     * it, closing the drawer without a tap re-selects the current page, which MenuItemSelected
     * then ignores as the same page.
     */
    private int mCurrentMenuId;
    /**
     * Pending account status request, kept so onStop can cancel it.
     */
    private Call getAccountStatusCall;
    /**
     * Drawer header inflated by setupDrawerContent. It is removed and inflated again on each
     * onResume, so headers never pile up. setupDrawerHeader does nothing while it is null.
     */
    private View mMenuHeaderView;

    /**
     * Maps the drawer enum to its menu id. Items with no entry (EventAbout, Debug, etc.) make get
     * return null. Unboxing that null to int throws a NullPointerException, which
     * highlightNavigationItemForEnum catches.
     */
    private static HashMap<Navigation.MenuItems, Integer> mNavigationMap = new HashMap<>();
    /**
     * The page currently shown. It is saved under "SELECTED_ITEM" and compared in MenuItemSelected
     * to ignore re-selection of the same page.
     */
    private Navigation.MenuItems mCurrentItem;

    static {
        // This is the reverse of the id chain in onDrawerClosed, with 14 entries. nav_debug is the
        // only id handled there that has no entry here, so the Debug page can never be
        // highlighted.
        mNavigationMap.put(Navigation.MenuItems.EventInformation, R.id.nav_home);
        mNavigationMap.put(Navigation.MenuItems.EventCourseMap, R.id.nav_course_map);
        mNavigationMap.put(Navigation.MenuItems.EventLatestUpdates, R.id.nav_news);
        mNavigationMap.put(Navigation.MenuItems.LiveTracking, R.id.nav_live_tracking);
        mNavigationMap.put(Navigation.MenuItems.Facebook, R.id.nav_facebook);
        mNavigationMap.put(Navigation.MenuItems.Twitter, R.id.nav_twitter);
        mNavigationMap.put(Navigation.MenuItems.Workout, R.id.nav_workout);
        mNavigationMap.put(Navigation.MenuItems.TrainingPlans, R.id.nav_training_plan);
        mNavigationMap.put(Navigation.MenuItems.Leaderboards, R.id.nav_leaderboards);
        mNavigationMap.put(Navigation.MenuItems.EventResults, R.id.nav_event_results);
        mNavigationMap.put(Navigation.MenuItems.Settings, R.id.nav_settings);
        mNavigationMap.put(Navigation.MenuItems.TakeSelfie, R.id.nav_event_cam);
        mNavigationMap.put(Navigation.MenuItems.EventPhotos, R.id.nav_photos);
        mNavigationMap.put(Navigation.MenuItems.EventVideos, R.id.nav_videos);
    }


    /**
     * Reused by the EventInformation case so the same home instance comes back. It is set in
     * onCreate only on first creation, so after recreation it is null until MenuItemSelected
     * creates it.
     */
    private EventHomeFragment mEventHomeFragment;

    /**
     * The view lookups must run before highlightNavigationItem, which reads mNavigationView. The
     * multi-event check runs before any fragment is added, so a redirected launch adds nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mNavigationView = findViewById(R.id.nav_view);

        // Home is the default selection, or after recreation the one saved in
        // onSaveInstanceState. MenuItemSelected compares against mCurrentItem to skip re-selecting
        // the same page.
        mCurrentItem = savedInstanceState == null ? Navigation.MenuItems.EventInformation
                : (Navigation.MenuItems) savedInstanceState.getSerializable("SELECTED_ITEM");
        // Always highlights home here, even when a different item was restored. onResume then
        // highlights the restored mCurrentItem. This call also sets mCurrentMenuId to nav_home.
        highlightNavigationItem(R.id.nav_home);

        // check if multiEvent and if current event is set
        if (EventAppConfigManager.getInstance(this).getParentModel().Configuration.IsMultiEventApp &&
                MultiEventSettingsHelper.getCurrentEventId(this) == 0)
        {
            // show list of multi events
            Intent i = new Intent(this, MultiEventActivity.class);
            // finish() inside onCreate makes the system skip onStart and onResume, so the back
            // stack listener, drawer listener and live video below are never set up for this
            // instance.
            startActivity(i);
            finish();
        }
        else
        {

            // Only on first creation. After recreation, the FragmentManager restores the container
            // fragment itself, and adding another would stack a duplicate.
            if (savedInstanceState == null)
            {
                // This call uses up the chipcode link or the wizard flag. The same check in the
                // following onResume then returns false for this intent, so the live tracking page
                // is not added twice.
                if (shouldContinueToLiveTracking())
                {
                    // if started from URL scheme, search for participant and show their page
                    String externalID = getIntent().getStringExtra(RaceOnboardingActivity.WIZARD_EXTERNALID);
                    if (StringUtil.isNotNullOrEmpty(externalID))
                    {
                        followParticipantFromExternalId(externalID);
                    }
                    else
                    {
                        // The wizard finished without a participant id, so the overview lists the
                        // tracked participants instead of opening one.
                        addFragment(R.id.main_activity_container, new LiveTrackingOverviewFragment());
                    }
                }
                else
                {
                    // Add Home Fragment
                    mEventHomeFragment = new EventHomeFragment();
                    addFragment(R.id.main_activity_container, mEventHomeFragment);
                }
            }

            // Whenever the back stack changes and home is on top, the highlight and mCurrentItem
            // are reset to home. Without this, opening Leaderboards and pressing Back would leave
            // mCurrentItem at Leaderboards, and picking Leaderboards again would be ignored as the
            // same page.
            getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
            {

                @Override
                public void onBackStackChanged()
                {
                    Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_activity_container);
                    if (f instanceof EventHomeFragment)
                    {
                        highlightNavigationItem(R.id.nav_home);
                        mCurrentItem = Navigation.MenuItems.EventInformation;
                    }
                }
            });



            // Navigation waits until the drawer has closed. The analytics event fires on every
            // close, including one with no tap.
            mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener()
            {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset)
                {
                }

                @Override
                public void onDrawerOpened(View drawerView)
                {
                }

                @Override
                public void onDrawerClosed(View drawerView)
                {
                    AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_button_press_nav_drawer_item_clicked));
                    // Turns the recorded menu id back into its enum. An id not listed here changes
                    // nothing.
                    if (mCurrentMenuId == R.id.nav_home)
                    {
                        MenuItemSelected(Navigation.MenuItems.EventInformation);
                    }
                    else if (mCurrentMenuId == R.id.nav_live_tracking)
                    {
                        MenuItemSelected(Navigation.MenuItems.LiveTracking);
                    }
                    else if (mCurrentMenuId == R.id.nav_course_map)
                    {
                        MenuItemSelected(Navigation.MenuItems.EventCourseMap);
                    }
                    else if (mCurrentMenuId == R.id.nav_news)
                    {
                        MenuItemSelected(Navigation.MenuItems.EventLatestUpdates);
                    }
                    else if (mCurrentMenuId == R.id.nav_facebook)
                    {
                        MenuItemSelected(Navigation.MenuItems.Facebook);
                    }
                    else if (mCurrentMenuId == R.id.nav_twitter)
                    {
                        MenuItemSelected(Navigation.MenuItems.Twitter);
                    }
                    else if (mCurrentMenuId == R.id.nav_workout)
                    {
                        MenuItemSelected(Navigation.MenuItems.Workout);
                    }
                    else if (mCurrentMenuId == R.id.nav_training_plan)
                    {
                        MenuItemSelected(Navigation.MenuItems.TrainingPlans);
                    }
                    else if (mCurrentMenuId == R.id.nav_leaderboards)
                    {
                        MenuItemSelected(Navigation.MenuItems.Leaderboards);
                    }
                    else if (mCurrentMenuId == R.id.nav_event_results)
                    {
                        MenuItemSelected(Navigation.MenuItems.EventResults);
                    }
                    else if (mCurrentMenuId == R.id.nav_settings)
                    {
                        MenuItemSelected(Navigation.MenuItems.Settings);
                    }
                    else if (mCurrentMenuId == R.id.nav_photos)
                    {
                        MenuItemSelected(Navigation.MenuItems.EventPhotos);
                    }
                    else if (mCurrentMenuId == R.id.nav_videos)
                    {
                        MenuItemSelected(Navigation.MenuItems.EventVideos);
                    }
                    else if (mCurrentMenuId == R.id.nav_event_cam)
                    {
                        MenuItemSelected(Navigation.MenuItems.TakeSelfie);
                    }
                    else if (mCurrentMenuId == R.id.nav_debug)
                    {
                        // nav_debug is hidden by setupDrawerContent, so this branch runs only if
                        // that item is made visible.
                        MenuItemSelected(Navigation.MenuItems.Debug);
                    }
                }

                @Override
                public void onDrawerStateChanged(int newState)
                {
                }
            });

            // Runs on recreation too. There it picks up the tagged fragment the FragmentManager
            // restored.
            setupLiveVideoFragment();
        }
    }

    /**
     * The player is set up only on API 16 or newer, with FeatureLiveVideoEnabled set and
     * isLiveTrackingCurrentlyAvailable true. In any other case the field stays null.
     */
    private void setupLiveVideoFragment()
    {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN && EventAppConfigManager.getInstance(this).getEventConfigurationModel().Configuration.FeatureLiveVideoEnabled) {
            boolean hasVideoPlayer = EventAppConfigManager.getInstance(this).isLiveTrackingCurrentlyAvailable();
            if (hasVideoPlayer)
            {
                // Check if we do not already have attached one:
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("VideoStreamingFragment");
                // A tagged fragment surviving recreation is reused. Adding a new one would put a
                // second player in the container.
                if (fragment != null)
                {
                    videoStreamingFragment = (VideoStreamingFragment) fragment;
                }
                else
                {
                    videoStreamingFragment = new VideoStreamingFragment();
                    getSupportFragmentManager().beginTransaction().add(R.id.live_video_fragment_container, videoStreamingFragment, "VideoStreamingFragment").commit();
                }

            }
        }
    }

    /**
     * Reads the notification extras, clears them, then dispatches. An eventId of 0 means no
     * notification, because 0 is the default getIntExtra returns when the extra is missing.
     */
    private void displayPossibleNotification()
    {
        Intent caller = getIntent();
        int eventId = caller.getIntExtra(EventNotificationHandler.RECEIVED_NOTIFICATION_EVENTID, 0);
        String message = caller.getStringExtra(EventNotificationHandler.RECEIVED_NOTIFICATION_MESSAGE);
        String type = caller.getStringExtra(EventNotificationHandler.RECEIVED_NOTIFICATION_TYPE);
        String externalId = caller.getStringExtra(EventNotificationHandler.RECEIVED_NOTIFICATION_EXTERNALID);
        String img = caller.getStringExtra(EventNotificationHandler.RECEIVED_NOTIFICATION_IMG);
        String url = caller.getStringExtra(EventNotificationHandler.RECEIVED_NOTIFICATION_LINK);

        // Reset in order not to show this notification twice
        caller.putExtra(EventNotificationHandler.RECEIVED_NOTIFICATION_EVENTID, 0);
        caller.putExtra(EventNotificationHandler.RECEIVED_NOTIFICATION_MESSAGE, (String) null);
        caller.putExtra(EventNotificationHandler.RECEIVED_NOTIFICATION_TYPE, (String) null);
        caller.putExtra(EventNotificationHandler.RECEIVED_NOTIFICATION_EXTERNALID, (String) null);
        caller.putExtra(EventNotificationHandler.RECEIVED_NOTIFICATION_IMG, (String) null);
        caller.putExtra(EventNotificationHandler.RECEIVED_NOTIFICATION_LINK, (String) null);
        // Stores the cleared intent, so the next onResume reads eventId 0 and shows nothing.
        setIntent(caller);

        if (eventId != 0)
        {
            NotificationEvent notificationEvent = new NotificationEvent(eventId, message, type, externalId, url, img);
            notificationEvent.showDialog = true;
            // Delivered through the same onEvent handler as bus events, with showDialog set so a
            // dialog is shown for it.
            onEvent(notificationEvent);
        }
    }

    /**
     * On success this also moves mCurrentMenuId through highlightNavigationItem. For an item with
     * no map entry, such as Debug, the exception is logged and the previous highlight and
     * mCurrentMenuId stay as they were.
     */
    private void highlightNavigationItemForEnum(Navigation.MenuItems item)
    {
        try
        {
            int id = mNavigationMap.get(item);
            highlightNavigationItem(id);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.d(TAG, "Item has no navigation view attached");
        }
    }

    /**
     * mCurrentMenuId is updated even when the id is not in the menu and nothing gets checked.
     */
    private void highlightNavigationItem(int id)
    {
        mCurrentMenuId = id;
        MenuItem item = mNavigationView.getMenu().findItem(id);
        if (item != null)
        {
            item.setChecked(true);
        }
    }

    /**
     * Side effect: each "chipcode" query parameter on the launch URI starts a participant search.
     * Uri.getQueryParameters returns an empty list, not null, when the parameter is absent. So any
     * intent that carries data takes the chipcode branch and returns true, even with no chipcodes.
     * The link and the wizard's flag are used once: both are cleared, so a later onResume doesn't
     * repeat them.
     */
    private boolean shouldContinueToLiveTracking()
    {
        boolean result;

        Uri uri = getIntent().getData();
        List<String> chipCodes = null;

        if (uri != null)
        {
            chipCodes = uri.getQueryParameters("chipcode");
        }

        // chipCodes stays null only when the intent carries no data URI.
        if (chipCodes == null)
        {
            // check if user can go back from wizard screen
            result = getIntent().getBooleanExtra(RaceOnboardingActivity.WIZARD_COMPLETED, false);
            getIntent().removeExtra(RaceOnboardingActivity.WIZARD_COMPLETED);
        }
        else
        {
            // URL scheme with chipcodes
            for (String chipcode : chipCodes)
            {
                LiveTrackingSearch.findParticipants(chipcode, true);
            }
            // Clearing the data makes the next call take the wizard branch, where the flag was
            // already removed or never set, so it returns false.
            getIntent().setData(null);
            result = true;
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The maps ask for the location through their MapCourseHelper: the answer goes to the
        // helper of the map on screen (the course map, else the live map).
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_activity_container);
        MapCourseHelper helper = f instanceof CourseViewFragment ? ((CourseViewFragment) f).getMapCourseHelper()
                : mApp.getLiveTrackingManager().getMapCourseHelper();
        // With no helper, the permission answer is dropped.
        if (helper != null)
        {
            helper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * onResume runs after onNewIntent, so storing the new intent lets it read the fresh
     * notification extras, browser URL and chipcode link.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * setupDrawerContent must come before setupDrawerHeader, because it replaces mMenuHeaderView,
     * which the header setup fills. The training plans flag is cleared before the login check, so
     * a logged-out user's pending request is dropped.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // Re-applies item visibility from the current configuration on every resume.
        setupDrawerContent();

        if (mApp.shouldContinueToTrainingPlans())
        {
            // Tell app not to restart training plans
            mApp.setContinueToTrainingPlans(false);

            // Open training plans activity
            if (mApp.isLoggedIn())
            {
                Intent trainingIntent = new Intent(this, TrainingPlanActivity.class);
                trainingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(trainingIntent);
            }
        }

        setupDrawerHeader();

        Log.d(TAG, "onResume");

        Log.d(TAG, "highlight item: " + mCurrentItem);
        // Replaces the home highlight set in onCreate with the page actually shown, for example
        // one restored after rotation.
        highlightNavigationItemForEnum(mCurrentItem);

        displayPossibleNotification();

        Intent intent = getIntent();
        if (intent != null)
        {
            String url = intent.getStringExtra(EXTRA_OPEN_BROWSER);
            // Opened once: a later onResume doesn't push the page again.
            intent.removeExtra(EXTRA_OPEN_BROWSER);
            if (url != null)
            {
                String title = "";
                // Passes true where MenuItemSelected passes its addToBackstack flag.
                replaceFragment(R.id.main_activity_container, BrowserFragment.newInstance(title, url, true), true);
            }
        }

        // On first creation this returns false, because onCreate already used up the link or flag.
        // It acts here after recreation or when onNewIntent brought a new link. In that case the
        // live tracking page is added on top of whatever the container holds.
        if (shouldContinueToLiveTracking())
        {
            // if started from URL scheme, search for participant and show their page
            String externalID = getIntent().getStringExtra(RaceOnboardingActivity.WIZARD_EXTERNALID);
            if (StringUtil.isNotNullOrEmpty(externalID))
            {
                followParticipantFromExternalId(externalID);
            }
            else
            {
                addFragment(R.id.main_activity_container, new LiveTrackingOverviewFragment());
            }
        }
    }

    /**
     * Each tap only checks the item, records its id and closes the drawer. The page switch happens
     * in onDrawerClosed. Every findItem call expects the id to exist in the drawer menu.
     */
    private void setupDrawerContent()
    {
        // remove visibility of some items

        if (mNavigationView != null)
        {
            if (mMenuHeaderView != null)
            {
                mNavigationView.removeHeaderView(mMenuHeaderView);
            }

            mMenuHeaderView = mNavigationView.inflateHeaderView(R.layout.main_drawer_header);

            mNavigationView.setNavigationItemSelectedListener(
                    new NavigationView.OnNavigationItemSelectedListener()
                    {
                        @Override
                        public boolean onNavigationItemSelected(MenuItem menuItem)
                        {

                            menuItem.setChecked(true);
                            mCurrentMenuId = menuItem.getItemId();

                            // Close drawers
                            mDrawerLayout.closeDrawers();

                            return true;
                        }
                    });

            EventConfigurationModel.AppConfigModel configModel = EventAppConfigManager.getInstance(this).getEventConfigurationModel().Configuration;

            Menu menu = mNavigationView.getMenu();

            // Each item's visibility follows one configuration flag, or a helper on
            // EventAppConfigManager for results and leaderboards.
            menu.findItem(R.id.nav_news).setVisible(configModel.FeatureNewsEnabled);
            menu.findItem(R.id.nav_live_tracking).setVisible(configModel.isFeatureLiveTrackingEnabled());
            menu.findItem(R.id.nav_facebook).setVisible(configModel.FeatureFacebookEnabled);
            menu.findItem(R.id.nav_twitter).setVisible(configModel.FeatureTwitterEnabled);
            menu.findItem(R.id.nav_event_results).setVisible(EventAppConfigManager.getInstance(this).showResults());
            menu.findItem(R.id.nav_leaderboards).setVisible(EventAppConfigManager.getInstance(this).showLeaderboards());
            menu.findItem(R.id.nav_workout).setVisible(configModel.FeatureActivityTrackingEnabled);
            menu.findItem(R.id.nav_training_plan).setVisible(configModel.FeatureTrainingPlansEnabled);
            menu.findItem(R.id.nav_photos).setVisible(configModel.FeaturePhotosEnabled);
            menu.findItem(R.id.nav_videos).setVisible(configModel.FeatureVideosEnabled);
            menu.findItem(R.id.nav_event_cam).setVisible(configModel.FeatureSelfieEnabled);
            // The debug item is always hidden here.
            menu.findItem(R.id.nav_debug).setVisible(false);
            // The course map item is hidden whenever isChineseApp returns true.
            menu.findItem(R.id.nav_course_map).setVisible(!MmtApplication.getApp().isChineseApp());
        }
    }

    /**
     * Redraws the header right away for the new name, then again when the account status response
     * arrives with the photo URL.
     */
    @Override
    public void onLoginSuccess(boolean showWelcomeFragment)
    {
        setupDrawerHeader();
        getAccountStatus();
    }

    /**
     * Receives EventConfigurationModel posts through the greenrobot EventBus. Only the live
     * tracking item is updated, and a null model or missing drawer is ignored.
     */
    @Subscribe
    public void handleConfigUpdate(EventConfigurationModel configurationModel)
    {
        if (mNavigationView != null)
        {
            if (configurationModel != null)
            {
                Menu menu = mNavigationView.getMenu();
                menu.findItem(R.id.nav_live_tracking).setVisible(configurationModel.Configuration.isFeatureLiveTrackingEnabled());
            }
        }
    }

    /**
     * Cancelling the stored call stops the account status request once the activity is no longer
     * visible.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (getAccountStatusCall != null) getAccountStatusCall.cancel();
    }

    @Override
    public void onLoginFailed(int reason)
    {
        setupDrawerHeader();
    }

    @Override
    public void onSetupFinished()
    {
        setupDrawerHeader();
    }

    /**
     * Chooses between two layouts in the header. Multi-event apps show the event's menu photo and
     * a button to pick another event. Single-event apps show the user's photo and name, or the
     * not-logged-in text. Nothing happens until setupDrawerContent has inflated the header.
     */
    private void setupDrawerHeader()
    {
        EventConfigurationModel config = EventAppConfigManager.getInstance(this).getEventConfigurationModel();

        if (mMenuHeaderView != null)
        {

            LinearLayout headerContainerMultiEvent = mMenuHeaderView.findViewById(R.id.main_navigation_list_header_multi);
            LinearLayout headerContainerSingleEvent = mMenuHeaderView.findViewById(R.id.main_navigation_list_header_single);
            ImageView navDrawerImgPhoto = mMenuHeaderView.findViewById(R.id.navDrawerImgPhoto);
            TextView navDrawerTxtName = mMenuHeaderView.findViewById(R.id.navDrawerTxtName);

            if (EventAppConfigManager.getInstance(this).getParentModel().Configuration.IsMultiEventApp)
            {
                headerContainerSingleEvent.setVisibility(View.GONE);
                headerContainerMultiEvent.setVisibility(View.VISIBLE);
                ImageView multiEventImageView = headerContainerMultiEvent.findViewById(R.id.navDrawerImgPhotoMultiEvent);
                PicassoWrapper.with(this)
                        .load(config.Configuration.MenuPhotoUrl)
                        .fit()
                        .centerInside()
                        .into(multiEventImageView);

                // The listener is set again on each call. Closing the drawer first fires
                // onDrawerClosed, which re-selects the current page, and MenuItemSelected ignores
                // that.
                headerContainerMultiEvent.findViewById(R.id.main_navigation_list_header_multi_button).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mDrawerLayout.closeDrawers();
                        Intent i = new Intent(MainActivity.this, MultiEventActivity.class);
                        startActivity(i);
                    }
                });
            }
            else
            {
                headerContainerSingleEvent.setVisibility(View.VISIBLE);
                headerContainerMultiEvent.setVisibility(View.GONE);

                // set visibility
                navDrawerImgPhoto.setVisibility(mApp.isLoggedIn() ? View.VISIBLE : View.GONE);
                navDrawerTxtName.setText(mApp.isLoggedIn() ? mApp.getUserName() : getString(R.string.onboarding_not_logged_in));

                if (mApp.isLoggedIn())
                {
                    final String pasFotoUrl = mApp.getSettings().getPasFotoUrl();
                    // With no stored photo URL, a grey circled placeholder is used. Otherwise the
                    // URL is parsed and loaded with the circle transform.
                    if (pasFotoUrl == null)
                    {
                        // Set user placeholder
                        Picasso.with(this).load(R.drawable.profile_placeholder)
                                .transform(new PicassoCircleTransform(getResources().getColor(R.color.sportHiveGreyLight)))
                                .centerCrop().fit().into(navDrawerImgPhoto);
                    }
                    else
                    {
                        PicassoWrapper.with(this).load(Uri.parse(pasFotoUrl))
                                .transform(new PicassoCircleTransform(true)).centerCrop().fit().into(navDrawerImgPhoto);
                    }
                }
                else
                {
                    // Set user placeholder
                    Picasso.with(this).load(R.drawable.profile_placeholder)
                            .transform(new PicassoCircleTransform(getResources().getColor(R.color.sportHiveGreyLight)))
                            .centerCrop().fit().into(navDrawerImgPhoto);
                }
            }
        }
    }

    /**
     * Runs only when logged in. The call is kept for cancelling in onStop. A failure leaves the
     * stored settings untouched.
     */
    private void getAccountStatus()
    {
        if (mApp.isLoggedIn())
        {
            getAccountStatusCall = AccountServiceApi.GetAccountStatus(new ApiCallback<AccountStatusModel>()
            {
                @Override
                public void onSuccess(AccountStatusModel response)
                {
                    refreshAccountStatus(response);
                }

                @Override
                public void onFailure(Throwable error)
                {
                }
            });
        }
    }

    /**
     * Copies each account field into the settings, then redraws the header. The redraw must come
     * after setPasFotoUrl so a changed photo shows at once.
     */
    private void refreshAccountStatus(AccountStatusModel model)
    {
        Log.i("MainActivity1", "Plus status: " + model.HasPlus);
        mApp.getSettings().setHasPlusAccountSetting(model.HasPlus);
        mApp.getSettings().setGewichtInKg(model.GewichtInKg);
        mApp.getSettings().setLichaamsvetPercentage(model.LichaamsvetPercentage);
        mApp.getSettings().setIsMan(model.IsMan);
        mApp.getSettings().setLeeftijd(model.Leeftijd);
        mApp.getSettings().setLengteInCm(model.LengteInCm);
        mApp.getSettings().setDefaultTheme(model.DefaultTheme);
        mApp.getSettings().setHartslagzone1Lower(model.Hartslagzone1Lower);
        mApp.getSettings().setHartslagzone2Lower(model.Hartslagzone2Lower);
        mApp.getSettings().setHartslagzone3Lower(model.Hartslagzone3Lower);
        mApp.getSettings().setHartslagzone4Lower(model.Hartslagzone4Lower);
        mApp.getSettings().setHartslagzone5Lower(model.Hartslagzone5Lower);
        mApp.getSettings().setMaxHartslag(model.MaxHartslag);
        mApp.getSettings().setPasFotoUrl(model.PasfotoUrl);

        setupDrawerHeader();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_actions, menu);
        // The inflated menu is shown only if the base class returns true.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The live video fragment gets the Back press first, and if it consumes it nothing else runs.
     * Otherwise home finishes the activity, and the listed fragment types may consume Back before
     * the default runs. The specific types are tested before the BaseFragment fallback, so their
     * own onBackPressed is used rather than backPressHandled.
     */
    @Override
    public void onBackPressed()
    {

        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.main_activity_container);
        if(videoStreamingFragment==null || !videoStreamingFragment.onBackPressed())
        {

        // finish() closes the activity even if the back stack still holds entries.
        if (frag != null && frag instanceof EventHomeFragment)
        {
            // Exit app here
            finish();
        }
        else if (frag != null && frag instanceof ResultsFragment)
        {
            ResultsFragment resultsFragment = (ResultsFragment) frag;
            if (resultsFragment.onBackPressed() == false)
                super.onBackPressed();
        }
        else if (frag != null && frag instanceof EventUpdatesFragment)
        {
            EventUpdatesFragment updatesFragment = (EventUpdatesFragment) frag;
            if (updatesFragment.onBackPressed() == false)
                super.onBackPressed();
        }
        else if (frag instanceof LiveTrackingOverviewFragment)
        {
            LiveTrackingOverviewFragment overviewFragment = (LiveTrackingOverviewFragment) frag;
            if (overviewFragment.onBackPressed() == false)
            {
                super.onBackPressed();
            }
        }
        else if (frag instanceof BaseFragment)
        {
            BaseFragment baseFragment = (BaseFragment) frag;
            if (baseFragment.backPressHandled() == false)
            {
                super.onBackPressed();
            }
        }
        else
        {
            super.onBackPressed();
        }
    }
    }

    /**
     * The home button means two things: with the back flag off it opens the drawer; with it on it
     * acts as Back. In the Back case the code falls through to the base class result instead of
     * returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            if (!actionbarBackButtonEnabled)
            {
                // Open drawer
                mDrawerLayout.openDrawer(Gravity.START);
                return true;
            }
            else
            {
                // User pressed back
                if (mKeyListener != null)
                {
                    // mKeyListener is set to the BrowserFragment by the EventAbout and
                    // PersonalPhotosAndVideos cases, and it is told about the press before
                    // onBackPressed runs.
                    mKeyListener.onMenuBackDown();
                }
                onBackPressed();
            }
        }
        else if (id == R.id.action_settings)
        {
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            startActivity(settingsIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * ACTION_BAR_BACK_BUTTON shows a back arrow, locks the drawer closed and makes home act as
     * Back. ACTION_BAR_HIDDEN only hides the bar, leaving lock mode and the back flag as they were.
     * ACTION_BAR_DRAWER_INDICATOR shows the menu icon, unlocks the drawer and makes home open it.
     * Other values change nothing.
     */
    @Override
    public void setActionBarConfig(int actionBarLayoutType)
    {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            switch (actionBarLayoutType)
            {
                case ACTION_BAR_BACK_BUTTON:
                    actionBar.show();
                    actionBar.setDisplayShowTitleEnabled(true);
                    actionBar.setHomeButtonEnabled(true);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    actionbarBackButtonEnabled = true;
                    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                    break;

                case ACTION_BAR_HIDDEN:
                    actionBar.hide();
                    break;


                case ACTION_BAR_DRAWER_INDICATOR:
                    actionBar.show();
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setHomeButtonEnabled(true);
                    actionBar.setDisplayShowTitleEnabled(true);
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
                    actionbarBackButtonEnabled = false;
                    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The MenuItems enum is Serializable, which lets onCreate read it back with
        // getSerializable.
        outState.putSerializable("SELECTED_ITEM", mCurrentItem);
    }

    /**
     * addToBackstack is true only while the home fragment, looked up by its class name as tag, is
     * attached. So pages opened from home return to it on Back, while page-to-page switches
     * replace without stacking. A null item, or the page already shown, changes nothing.
     */
    @Override
    public void MenuItemSelected(Navigation.MenuItems selectedMenuItem)
    {


        if (selectedMenuItem != null)
        {
            AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_button_press_nav_drawer_prefix) + selectedMenuItem.toString());
            String homeTag = EventHomeFragment.class.getName();
            EventHomeFragment homeFragment = (EventHomeFragment)getSupportFragmentManager().findFragmentByTag(homeTag);

            boolean addToBackstack = false;
            if (homeFragment != null && homeFragment.isAdded())
            {
                Log.d(TAG, "Home fragment is currently shown");
                addToBackstack = true;
            }

            if (mCurrentItem == selectedMenuItem)
            {
                Log.d(TAG, "Same page selected, ignoring");
            }
            else
            {
                switch (selectedMenuItem)
                {
                    case EventInformation:

                        // Created lazily after recreation, when onCreate did not set it.
                        if(mEventHomeFragment==null)
                        {
                            mEventHomeFragment = new EventHomeFragment();
                        }
                        // The isAdded check keeps the same instance from being added twice when it
                        // is already in place.
                        if (!mEventHomeFragment.isAdded())
                            replaceFragment(R.id.main_activity_container, mEventHomeFragment, addToBackstack);


                        break;
                    case EventAbout:
                        // The URL is built as the host, then "/event/", then the event id, then
                        // "/show/index?mode=embed". The fragment also becomes mKeyListener so the
                        // action bar home button can notify it.
                        BrowserFragment browserFragment = BrowserFragment.newInstance(getString(R.string.event_home), mApp.getUrlHost() + "/event/" + EventAppConfigManager.getInstance(this).getEventConfigurationModel().Configuration.Id + "/show/index?mode=embed", false);
                        mKeyListener = browserFragment;
                        replaceFragment(R.id.main_activity_container, browserFragment, addToBackstack);
                        break;
                    case EventCourseMap:
                        replaceFragment(R.id.main_activity_container, new CourseViewFragment(), addToBackstack);
                        break;
                    case EventLatestUpdates:
                        EventUpdatesFragment eventUpdatesFragment = new EventUpdatesFragment();
                        eventUpdatesFragment.setNewsSource(EventUpdatesFragment.NEWS);
                        replaceFragment(R.id.main_activity_container, eventUpdatesFragment, addToBackstack);
                        break;
                    case LiveTracking:
                        replaceFragment(R.id.main_activity_container, new LiveTrackingOverviewFragment(), addToBackstack);
                        break;
                    case TrainingPlans:
                        // The cases that start another activity return early, so mCurrentItem
                        // stays on the page still shown. When the user comes back, onResume
                        // highlights it again.
                        Intent trainingIntent = new Intent(this, TrainingPlanActivity.class);
                        trainingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(trainingIntent);
                        return;
                    case Workout:
                        Intent intent = new Intent(this, WorkoutActivity.class);
                        startActivityForResult(intent, REQUEST_MEET_TIJD);
                        return;
                    case Twitter:
                        EventUpdatesFragment twitterUpdatesFragment = new EventUpdatesFragment();
                        twitterUpdatesFragment.setNewsSource(EventUpdatesFragment.TWITTER);
                        replaceFragment(R.id.main_activity_container, twitterUpdatesFragment, addToBackstack);
                        break;
                    case Facebook:
                        EventUpdatesFragment fbUpdatesFragment = new EventUpdatesFragment();
                        fbUpdatesFragment.setNewsSource(EventUpdatesFragment.FACEBOOK);
                        replaceFragment(R.id.main_activity_container, fbUpdatesFragment, addToBackstack);
                        break;
                    case EventPhotos:
                        EventPhotosFragment eventPhotosFragment = new EventPhotosFragment();
                        replaceFragment(R.id.main_activity_container, eventPhotosFragment, addToBackstack);
                        break;
                    case EventVideos:
                        EventVideosFragment eventVideosFragment = new EventVideosFragment();
                        replaceFragment(R.id.main_activity_container, eventVideosFragment, addToBackstack);
                        break;
                    case RecordEventActivity:
                        Intent recordIntent = new Intent(this, WorkoutActivity.class);
                        startActivityForResult(recordIntent, REQUEST_MEET_TIJD);
                        return;
                    case EventResults:
                        // A non-empty ResultsUrl containing "external" or ending in "pdf", such as
                        // one ending in results.pdf, opens in an outside viewer through
                        // ACTION_VIEW. Any other URL opens in an in-app BrowserFragment. An empty
                        // URL shows ResultsFragment only when FeatureEventResultsEnabled is set,
                        // and otherwise the container is left unchanged. In every one of these
                        // paths mCurrentItem still becomes EventResults.
                        if (StringUtil.isNotNullOrEmpty(EventAppConfigManager.getInstance(this).getEventConfigurationModel().Configuration.ResultsUrl))
                        {
                            String url = EventAppConfigManager.getInstance(this).getEventConfigurationModel().Configuration.ResultsUrl;
                            if (url.contains("external") || url.endsWith("pdf"))
                            {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(browserIntent);
                            }
                            else
                            {
                                replaceFragment(R.id.main_activity_container, BrowserFragment.newInstance(getString(R.string.results), EventAppConfigManager.getInstance(this).getEventConfigurationModel().Configuration.ResultsUrl, true));
                            }
                        }
                        else
                        {
                            if (EventAppConfigManager.getInstance(this).getEventConfigurationModel().Configuration.FeatureEventResultsEnabled)
                            {
                                replaceFragment(R.id.main_activity_container, new ResultsFragment());
                            }
                        }
                        break;
                    case PersonalPhotosAndVideos:
                        // The title is personal_videos when both personal photos and videos are
                        // enabled. With only one or neither enabled, it is personal_photos.
                        String title = EventAppConfigManager.getInstance(this).featurePersonalPhotosEnabled() && EventAppConfigManager.getInstance(this).featurePersonalVideosEnabled() ? getString(R.string.personal_videos) : getString(R.string.personal_photos);
                        final BrowserFragment photosBrowserFragment = BrowserFragment.newInstance(title, mApp.getUrlHost() + "/inapp/event/" + EventAppConfigManager.getInstance(this).getEventConfigurationModel().Configuration.Id + "/personal-photos", true);
                        mKeyListener = photosBrowserFragment;
                        replaceFragment(R.id.main_activity_container, photosBrowserFragment, addToBackstack);
                        break;
                    case TakeSelfie:
                        startActivity(new Intent(this, SelfieActivity.class));
                        return;
                    case Leaderboards:
                        // openLeaderboard always passes true, whatever addToBackstack holds.
                        openLeaderboard();
                        break;
                    case Settings:
                        Intent settingsIntent = new Intent(this, SettingsActivity.class);
                        startActivity(settingsIntent);
                        return;


                    // In debug builds, open the debug activity
                    case Debug:
                        // In release builds nothing opens, but mCurrentItem still becomes Debug.
                        if(BuildConfig.DEBUG){
                            startActivity(new Intent(this, DebugActivity.class));
                        }
                        break;
                }

                // Reached only through break. The early-return cases skip it.
                mCurrentItem = selectedMenuItem;
                highlightNavigationItemForEnum(mCurrentItem);


            }
        }
    }

    /**
     * Always replaces the container with a new LeaderboardFragment and passes true for the back
     * stack flag. The same path serves MenuItemSelected and outside callers of this interface
     * method.
     */
    @Override
    public void openLeaderboard()
    {
        replaceFragment(R.id.main_activity_container, new LeaderboardFragment(), true);
    }

    /**
     * Closing fires onDrawerClosed, which calls MenuItemSelected with the recorded mCurrentMenuId.
     */
    @Override
    public void closeDrawer()
    {
        mDrawerLayout.closeDrawers();
    }

    private void startLoginActivity()
    {
        Intent intent = new Intent(this, OnboardingActivity.class);

        startActivity(intent);
    }


    /**
     * Changes only how the home button behaves, without touching the drawer lock mode or the icon
     * that setActionBarConfig sets.
     */
    @Override
    public void setActionbarBackButtonEnabled(boolean enabled)
    {
        actionbarBackButtonEnabled = enabled;
    }

    /**
     * Fullscreen hides the status and navigation bars in immersive mode and lays content out
     * behind them. Leaving fullscreen keeps only LAYOUT_STABLE, which clears every other flag.
     */
    @Override
    public void toggleFullscreen(boolean fullscreen)
    {
        Log.d(TAG, String.format("toggleFullscreen(%s)", fullscreen));
        View decorView = getWindow().getDecorView();
        if (fullscreen)
        {
            // FULLSCREEN
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
        else
        {
            // NON-FULLSCREEN
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }





}
