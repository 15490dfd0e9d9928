/*
 * Builds an event's home screen: a collapsing header with backdrop images, a grid of cards drawn
 * from the event configuration's tile list, a call-to-action button whose label follows the event
 * timeline, and a toolbar notification badge. onResume drives each refresh: it loads the images,
 * sets the button, resolves the model to show (the selected sub-event in a multi-event app) and
 * rebuilds the grid, then requests notifications. Tile types are looked up in a static table of
 * card classes, built by reflection, sized from their span and size, and routed through one shared
 * click listener. EventBus delivers configuration updates and notification events between onStart
 * and onStop, and a successful notification fetch invalidates the options menu so the badge is
 * counted again.
 */
package nl.jalnedex.mmt.fragments.event.content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.core.ui.Navigation;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.api.EventInfoServiceApi;
import nl.jalnedex.mmt.events.NotificationEvent;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.jalnedex.mmt.fragments.BrowserFragment;
import nl.jalnedex.mmt.interfaces.LoadTile;
import nl.jalnedex.mmt.ui.cards.OverviewAboutEventCard;
import nl.jalnedex.mmt.ui.cards.OverviewCountdownCard;
import nl.jalnedex.mmt.ui.cards.OverviewCourseMapCard;
import nl.jalnedex.mmt.ui.cards.OverviewExploreMoreEventsCard;
import nl.jalnedex.mmt.ui.cards.OverviewFacebookCard;
import nl.jalnedex.mmt.ui.cards.OverviewLiveTrackingCard;
import nl.jalnedex.mmt.ui.cards.OverviewNewsCard;
import nl.jalnedex.mmt.ui.cards.OverviewPhotosCard;
import nl.jalnedex.mmt.ui.cards.OverviewProfileCard;
import nl.jalnedex.mmt.ui.cards.OverviewRatingSharingCard;
import nl.jalnedex.mmt.ui.cards.OverviewSponsorCard;
import nl.jalnedex.mmt.ui.cards.OverviewTakeSelfieCard;
import nl.jalnedex.mmt.ui.cards.OverviewTrainingCard;
import nl.jalnedex.mmt.ui.cards.OverviewTwitterCard;
import nl.jalnedex.mmt.ui.cards.OverviewVideosCard;
import nl.jalnedex.mmt.ui.cards.OverviewWeatherCard;
import nl.jalnedex.mmt.ui.cards.OverviewWebContentCard;
import nl.jalnedex.mmt.ui.cards.customcards.UtrechtMarathon.UtrechtMarathonCard;
import nl.jalnedex.mmt.util.SimpleShareWrapper;
import nl.jalnedex.mmt.util.settings.MultiEventSettingsHelper;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.Event.EventNewsModel;
import nl.sybelix.common.converters.DpConverter;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.util.ColorUtil;
import nl.sybelix.common.util.DateUtil;
import nl.sybelix.common.util.ScreenUtil;
import nl.sybelix.common.util.SharedPreferencesHelper;
import nl.sybelix.common.util.StringUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;

public class EventHomeFragment extends BaseFragment {
    /**
     * Margin applied on all four sides of every tile; setTilesToUi converts it to pixels with
     * DpConverter before use.
     */
    public static final int TILE_MARGIN_IN_DP = 2;
    private static final String TAG = "HomeFragment";
    /**
     * Maps an integer tile type to the card class that draws it. Each mapped class must have a
     * public constructor taking a Context and must be a FrameLayout, because setTilesToUi builds
     * it by reflection and casts it. A type with no entry here is skipped when the grid is built.
     */
    private static final SparseArray<Class<?>> MAP_LAYOUTS = new SparseArray<>();

    static {
        MAP_LAYOUTS.put(EventConfigurationModel.EventTileType.EventInfo.getValue(), OverviewAboutEventCard.class);
        MAP_LAYOUTS.put(EventConfigurationModel.EventTileType.CourseMap.getValue(), OverviewCourseMapCard.class);
        MAP_LAYOUTS.put(EventConfigurationModel.EventTileType.News.getValue(), OverviewNewsCard.class);
        MAP_LAYOUTS.put(EventConfigurationModel.EventTileType.Sponsor.getValue(), OverviewSponsorCard.class);
        MAP_LAYOUTS.put(EventConfigurationModel.EventTileType.Photos.getValue(), OverviewPhotosCard.class);
        MAP_LAYOUTS.put(EventConfigurationModel.EventTileType.Videos.getValue(), OverviewVideosCard.class);
        MAP_LAYOUTS.put(EventConfigurationModel.EventTileType.Facebook.getValue(), OverviewFacebookCard.class);
        MAP_LAYOUTS.put(EventConfigurationModel.EventTileType.Twitter.getValue(), OverviewTwitterCard.class);
        MAP_LAYOUTS.put(EventConfigurationModel.EventTileType.Weather.getValue(), OverviewWeatherCard.class);
        MAP_LAYOUTS.put(EventConfigurationModel.EventTileType.WebContent.getValue(), OverviewWebContentCard.class);
        MAP_LAYOUTS.put(EventConfigurationModel.EventTileType.Profile.getValue(), OverviewProfileCard.class);
        MAP_LAYOUTS.put(EventConfigurationModel.EventTileType.TrainingPlans.getValue(), OverviewTrainingCard.class);
        MAP_LAYOUTS.put(EventConfigurationModel.EventTileType.LiveTracking.getValue(), OverviewLiveTrackingCard.class);
        // Two tile types share one card class, so live tracking and activity tracking tiles look
        // the same and differ only in their tile data.
        MAP_LAYOUTS.put(EventConfigurationModel.EventTileType.TrackActivity.getValue(), OverviewLiveTrackingCard.class);
        MAP_LAYOUTS.put(EventConfigurationModel.EventTileType.CountDown.getValue(), OverviewCountdownCard.class);
        MAP_LAYOUTS.put(EventConfigurationModel.EventTileType.Selfie.getValue(), OverviewTakeSelfieCard.class);
        MAP_LAYOUTS.put(EventConfigurationModel.EventTileType.RatingSharing.getValue(), OverviewRatingSharingCard.class);
        MAP_LAYOUTS.put(EventConfigurationModel.EventTileType.ExploreMoreEvents.getValue(), OverviewExploreMoreEventsCard.class);
    }

    private Toolbar mToolbar;
    private GridLayout mGridLayout;
    /**
     * Model whose Tiles list is currently drawn; set by loadTilesFromConfig and read by
     * setTilesToUi, so it may be a sub-event rather than the top-level configuration.
     */
    private EventConfigurationModel mShownEventModel;
    /**
     * Latest pending notification request; onStop cancels it so its callback does not arrive after
     * the fragment has stopped.
     */
    private Call getEventNotificationCall;
    private Button mCtaButton;
    /**
     * Last notification list fetched; stays null until the first successful request, and a failed
     * request leaves the previous value in place.
     */
    private EventNewsModel mEventNotificationModel;
    /**
     * Number of unseen notifications, recomputed by calculateNotifsCounter each time the menu is
     * built and read both by the badge and by its click handler.
     */
    private int mNotifsCounter;

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means the two @Subscribe handlers only run
        // while the fragment is started.
        EventBus.getDefault().register(this);

        setHasOptionsMenu(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

        // Cancelling here pairs with loadNotifications, which overwrites this field each time it
        // starts a new request.
        if (getEventNotificationCall != null) getEventNotificationCall.cancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null parent means the XML root's own layout params are not applied; the
        // fragment container supplies the sizing instead.
        View v = inflater.inflate(R.layout.event_home_fragment, null);

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_event_home));

        mGridLayout = v.findViewById(R.id.event_home_grid_layout);
        mCtaButton = v.findViewById(R.id.main_cta_button);
        mToolbar = v.findViewById(R.id.toolbar);

        setCollapsingBar(v);

        CoordinatorLayout coordinatorLayout = v.findViewById(R.id.event_home_coordinatorlayout);
        // The status bar behind the coordinator layout uses a darker shade of the brand background
        // colour so it stays apart from the header.
        coordinatorLayout.setStatusBarBackgroundColor(ColorUtil.darken(getResources().getColor(R.color.brand_background_dark)));


        LinearLayout poweredByContainer = v.findViewById(R.id.event_home_sponsor_message);

        // The sponsor message shows when AppEdition is 0 or when the configured event id matches
        // either of two listed ids; every other case hides it.
        if(EventAppConfigManager.getInstance(mContext).getEventConfigurationModel().AppEdition == 0
                || getResources().getInteger(R.integer.config_event_id) == 1147
                || getResources().getInteger(R.integer.config_event_id) == 1164){
            poweredByContainer.setVisibility(View.VISIBLE);
        }else{
            poweredByContainer.setVisibility(View.GONE);
        }

        poweredByContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL gets a language path from GetLanguageCodeForEventManager, so an unlisted
                // language adds nothing and opens the root page.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://eventmanager.example" + GetLanguageCodeForEventManager(mApp.getLCID())));
                startActivity(browserIntent);
            }
        });

        return v;
    }

    /**
     * Sets the collapsing toolbar title to the event name.
     */
    private void setCollapsingBar(View v) {
        if (v != null) {
            CollapsingToolbarLayout collapsingToolbarLayout = v.findViewById(R.id.collapsing_toolbar);
            if (collapsingToolbarLayout != null) {
                // The expanded title uses a separate text appearance, while setTitle supplies the
                // text shown by the toolbar layout.
                collapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.InvisibleHeaderText);
                collapsingToolbarLayout.setTitle(EventAppConfigManager.getInstance(mContext).getEventConfigurationModel().Configuration.Name);
            }
        }
    }

    /**
     * Turns a language id string into a path segment with leading and trailing slashes; any id not
     * listed returns an empty string. lcid must not be null, since a switch on a null String
     * throws NullPointerException.
     */
    private String GetLanguageCodeForEventManager(String lcid){
        String languagePath = "";

        switch(lcid){
            case "1043"://nl
                languagePath = "/nl/";
                break;
            case "1041"://ja
                languagePath = "/ja/";
                break;
            case "3082"://es
                languagePath = "/es/";
                break;
            default:
                break;
        }

        return languagePath;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Images and the button are set before the tiles, because these read the top-level
        // configuration directly, while the grid uses the resolved model below.
        loadBackdrop();
        setCtaButton();

        // Whatever is cached is drawn at once; a configuration that arrives later is handled by
        // handleConfigUpdate while the fragment is started.
        EventConfigurationModel eventConfigurationModel = EventAppConfigManager.getInstance(getActivity()).getEventConfigurationFromCacheAndThenDownload();
        loadTilesFromConfig(eventConfigurationModel);

        // The result only reaches the badge through invalidateOptionsMenu in the callback, so the
        // badge may first show a count from the previous model.
        loadNotifications();
        setCollapsingBar(getView());
    }

    @Override
    public void onDestroyView() {
        // Clearing the grid before the view is torn down detaches the card views, which
        // setTilesToUi builds afresh on the next resume.
        mGridLayout.removeAllViews();
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Without both a menu and an inflater nothing is inflated and the notification badge setup
        // is skipped.
        if (inflater != null && menu != null) {
            inflater.inflate(R.menu.home_actions, menu);
        } else {
            return;
        }

        MenuItem menuItem = menu.findItem(R.id.action_home_notifications);

        if (menuItem != null) {
            // Swapping in a custom action view lets the badge show a number over the icon; clicks
            // then go to the view's own listener, not to onOptionsItemSelected.
            MenuItemCompat.setActionView(menuItem, R.layout.action_bar_notification_icon);

            View notifsBadge = menuItem.getActionView();
            // The counter must be computed before the badge text and icon are chosen below, since
            // both read mNotifsCounter.
            calculateNotifsCounter();

            if (notifsBadge != null) {
                TextView notifCounterText = notifsBadge.findViewById(R.id.notifs_counter);
                ImageView img = notifsBadge.findViewById(R.id.notifs_icon);

                //set click listener for notification count btn
                notifsBadge.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mNotifsCounter is read when tapped, so the updates screen gets the count
                        // from the latest menu build.
                        EventUpdatesFragment notifsFragment = EventUpdatesFragment.newInstance(EventUpdatesFragment.NOTIFICATIONS, mNotifsCounter);
                        mFragmentListener.replaceFragment(R.id.main_activity_container, notifsFragment, true);
                    }
                });

                //update icon depending on count
                int imgResourceId = 0;
                // calculateNotifsCounter floors the count at zero, so one of these two branches
                // always picks the icon.
                if (mNotifsCounter > 0) {
                    // set count to not count btn
                    notifCounterText.setVisibility(View.VISIBLE);
                    notifCounterText.setText(String.valueOf(mNotifsCounter));

                    imgResourceId = R.drawable.ic_notifications;
                } else if (mNotifsCounter == 0) {
                    notifCounterText.setVisibility(View.INVISIBLE);

                    imgResourceId = R.drawable.ic_notifications_none;
                }

                img.setImageResource(imgResourceId);

                // getResources needs the fragment attached to an activity, so the white tint is
                // only applied while it is added.
                if (isAdded()) {
                    img.getDrawable().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
                }
            }

            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        if (item.getItemId() == R.id.action_home_share) {
            // Shares the current event id with the top-level event name; the menu's other items
            // fall through to the base class.
            SimpleShareWrapper.share(getActivity(), mApp.getEventId(), EventAppConfigManager.getInstance(mContext).getEventConfigurationModel().Configuration.Name);
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    private void loadNotifications() {
        // Success stores the list and triggers a menu rebuild, which recalculates the badge;
        // failure only logs, so the badge keeps its last count.
        getEventNotificationCall = EventInfoServiceApi.getEventNotifications(mApp.getEventId(), new ApiCallback<EventNewsModel>() {
            @Override
            public void onSuccess(EventNewsModel eventNotificationModel) {
                mEventNotificationModel = eventNotificationModel;

                // The response can arrive after the fragment has detached, when getActivity
                // returns null and the menu rebuild is skipped.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.invalidateOptionsMenu();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                Log.e(getClass().getName(), error.toString());
            }

        });
    }

    /**
     * Subtracts the stored seen count from the fetched item count; a missing model or item list
     * gives 0.
     */
    private void calculateNotifsCounter() {
        int seenCount = 0;
        int itemCount = 0;

        Activity activity = getActivity();
        if(activity != null){
            seenCount = SharedPreferencesHelper.getNotificationsCount(activity);
        }

        if (mEventNotificationModel != null && mEventNotificationModel.Items != null) {
            itemCount = mEventNotificationModel.Items.size();

            // The badge count is the item count minus the seen count, floored at zero. With 5
            // items, 3 seen gives 2 and 7 seen gives 0. Without an activity the seen count stays
            // 0, so every item counts.
            int notifsCount = itemCount - seenCount;
            if (itemCount > seenCount) {
                mNotifsCounter = notifsCount;
            } else {
                mNotifsCounter = 0;
            }
        } else {
            mNotifsCounter = 0;
        }
    }

    private void loadBackdrop() {
        EventConfigurationModel config = EventAppConfigManager.getInstance(mContext).getEventConfigurationModel();
        // Both views are looked up in the current view, so this must run after onCreateView, as it
        // does from onResume.
        ImageView imageView = getView().findViewById(R.id.backdrop);
        ImageView whiteImageView = getView().findViewById(R.id.header_image);

        // The top photo fills and crops the backdrop, while the menu photo is scaled to fit whole
        // inside the header image; a null URL leaves that view unchanged.
        if (imageView != null && config.Configuration.TopPhotoUrl != null)
            PicassoWrapper.with(mContext).load(config.Configuration.TopPhotoUrl).fit().centerCrop().into(imageView);

        if (config.Configuration.MenuPhotoUrl != null)
            PicassoWrapper.with(mContext).load(config.Configuration.MenuPhotoUrl).fit().centerInside().into(whiteImageView);

    }

    /**
     * Example: with a multi-event app, a stored current id of 42 and sub-events with ids 41 and
     * 42, the loop returns the second sub-event; with a stored id of 0 the top-level model is
     * returned.
     */
    private EventConfigurationModel getActualEventModel(EventConfigurationModel eventConfigurationModel) {
        //For a multi-event app with a selected event, take that sub-event's model.
        //Otherwise (or when no sub-event matches) take the given model.
        if (eventConfigurationModel.Configuration.IsMultiEventApp) {
            if (MultiEventSettingsHelper.getCurrentEventId(mContext) != 0) {

                for (EventConfigurationModel model : eventConfigurationModel.SubEvents) {
                    // The stored current id is read again on each pass of the loop rather than
                    // once before it.
                    if (model.Configuration.Id == MultiEventSettingsHelper.getCurrentEventId(mContext)) {
                        return model;
                    }
                }
            }
        }

        return eventConfigurationModel;
    }

    private void loadTilesFromConfig(EventConfigurationModel eventConfigurationModel) {
        // Both onResume and handleConfigUpdate go through here, so the grid always shows the
        // resolved model rather than the raw configuration.
        mShownEventModel = getActualEventModel(eventConfigurationModel);
        setTilesToUi();
    }

    private void setTilesToUi() {
        // The grid is emptied first, so each call redraws every tile from scratch instead of
        // adding to the earlier ones.
        mGridLayout.removeAllViews();

        Point screenSize = ScreenUtil.getScreenSize(mContext);
        for (EventConfigurationModel.EventTileSummary tile : mShownEventModel.Tiles) {
            //Custom tiles will be added here
            //Now check for utrecht marathon
            if (mApp.getEventId() == 1618 && tile.Type == EventConfigurationModel.EventTileType.WebContent.getValue() && StringUtil.isNotNullOrEmpty(tile.Title) && tile.Title.equals("112")) {
                UtrechtMarathonCard.addCustomTile(mContext, tile, mGridLayout, screenSize);

                continue;
            } else if (tile.Type == EventConfigurationModel.EventTileType.CourseMap.getValue() && MmtApplication.getApp().isChineseApp()) {
                continue;
            }

            Class<?> tileViewClass = MAP_LAYOUTS.get(tile.Type);
            if (tileViewClass == null) {
                continue;
            }

            FrameLayout tileView = null;
            try {
                // The card's Context constructor is found by reflection; any failure is printed
                // and leaves tileView null, so the tile is skipped and the loop goes on.
                Constructor constructor = tileViewClass.getConstructor(Context.class);
                tileView = (FrameLayout) constructor.newInstance(mContext);
            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

            if (tileView == null) {
                continue;
            }

            // Row and column start and span come straight from the tile data, so overlapping or
            // out-of-range values are left to GridLayout.
            GridLayout.Spec row = GridLayout.spec(tile.RowStart, tile.RowSpan, GridLayout.FILL);
            GridLayout.Spec column = GridLayout.spec(tile.ColumnStart, tile.ColumnSpan, GridLayout.FILL);

            GridLayout.LayoutParams params = new GridLayout.LayoutParams(row, column);
            // Integer division comes before the span multiply. Example: a 1080 px screen, 4
            // columns and a span of 2 gives 1080 / 4 = 270, times 2 = 540, minus 8 dp; at 3 px per
            // dp that is 540 - 24 = 516 px.
            params.width = screenSize.x / mGridLayout.getColumnCount() * tile.ColumnSpan - DpConverter.dpToPx(8);
            int margin = DpConverter.dpToPx(TILE_MARGIN_IN_DP);
            params.setMargins(margin, margin, margin, margin);

            // Height depends first on the row span: span 1 and span 2 use fixed heights, and only
            // larger spans look at the tile's size. Any size value other than mini, normal or
            // large falls through to the extra-large height.
            if (tile.RowSpan == 1) {
                params.height = DpConverter.dpToPx(getResources().getInteger(R.integer.tile_sizemode_one_row_span_height));
            } else if (tile.RowSpan == 2) {
                params.height = DpConverter.dpToPx(getResources().getInteger(R.integer.tile_sizemode_mini_height));
            } else {
                if (tile.Size == EventConfigurationModel.EventTileSize.Mini.getValue()) {
                    params.height = DpConverter.dpToPx(getResources().getInteger(R.integer.tile_sizemode_mini_height));
                } else if (tile.Size == EventConfigurationModel.EventTileSize.Normal.getValue()) {
                    params.height = DpConverter.dpToPx(getResources().getInteger(R.integer.tile_sizemode_normal_height));
                } else if (tile.Size == EventConfigurationModel.EventTileSize.Large.getValue()) {
                    params.height = DpConverter.dpToPx(getResources().getInteger(R.integer.tile_sizemode_large_height));
                } else {
                    params.height = DpConverter.dpToPx(getResources().getInteger(R.integer.tile_sizemode_xlarge_height));
                }
            }

            // The tag carries the tile data to mOnTileClickListener, which casts it back to read
            // the type, URL and menu item.
            tileView.setTag(tile);
            // A card that handles its own tap (explore more events, selfie) keeps its listener.
            if (!tileView.hasOnClickListeners()) {
                tileView.setOnClickListener(mOnTileClickListener);
            }

            // A card may already be attached by its own constructor; it is only added here when it
            // has no parent.
            if (tileView.getParent() == null) {
                mGridLayout.addView(tileView, params);
            }

            // The listener stays registered and fires on every later layout pass, but the loaded
            // flag means onLoad runs only once, after the first layout when the card has a size.
            if (tileView instanceof LoadTile) {
                ViewTreeObserver vto = tileView.getViewTreeObserver();
                final View finalTileView = tileView;
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    boolean loaded = false;

                    @Override
                    public void onGlobalLayout() {
                        if (!loaded) {
                            ((LoadTile) finalTileView).onLoad(EventHomeFragment.this, tile);
                            loaded = true;
                        }
                    }
                });
            }
        }
    }

    /**
     * Shared by every tile without its own listener; it needs the view's tag to be an
     * EventTileSummary, as setTilesToUi sets it.
     */
    private final View.OnClickListener mOnTileClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            EventConfigurationModel.EventTileSummary eventTileItem = (EventConfigurationModel.EventTileSummary) v.getTag();
            Navigation.MenuItems menuItem = eventTileItem.menuItem();

            Log.i(TAG, "onClick tile");
            if (eventTileItem.Type == EventConfigurationModel.EventTileType.WebContent.getValue()) {
                // URLs containing "external" or ending in "pdf" open in an outside app and return
                // at once, without the menu dispatch below.
                if (eventTileItem.Url.contains("external") || eventTileItem.Url.endsWith("pdf")) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(eventTileItem.Url));
                    startActivity(i);
                    return;
                }
                else {
                    // the webcontent is not a pdf or external, so it is shown in the in-app browser
                    mFragmentListener.replaceFragment(R.id.main_activity_container, BrowserFragment.newInstance(eventTileItem.Title, eventTileItem.Url, true));
                }
            }

            // A web content tile shown in the in-app browser also reaches this step, so its menu
            // item, if any, is dispatched after the browser fragment is placed.
            if (menuItem != null) {
                AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_event_home_tile_prefix) + menuItem.toString());

                mMenuListener.MenuItemSelected(menuItem);
            } else {
                Log.e("EventHomeFragment", "Tile does not have menuItem attached.");
            }
        }
    };

    @Override
    public Toolbar getToolbar() {
        return mToolbar;
    }

    @Override
    public String getActionBarTitle() {
        return EventAppConfigManager.getInstance(mContext).getEventConfigurationModel().Configuration.Name;
    }

    @Override
    public int getActionBarConfig() {
        // Tells the hosting activity to show the navigation drawer indicator for this screen.
        return BaseActivity.ACTION_BAR_DRAWER_INDICATOR;
    }

    @Subscribe
    public void handleConfigUpdate(EventConfigurationModel eventConfigurationModel) {
        loadTilesFromConfig(eventConfigurationModel);

        setCtaButton();
    }

    @Subscribe
    public void handleNotificationEvent(NotificationEvent notificationEvent) {
        loadNotifications();
    }

    public void setCtaButton() {
        setCtaButton(GetCtaState());
    }

    /**
     * The label comes from the ctaState argument, but the click handler below calls GetCtaState
     * again when tapped, so the action follows the time and configuration at the moment of the
     * tap.
     */
    public void setCtaButton(CtaState ctaState) {
        mCtaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CtaState state = GetCtaState();

                switch (state) {
                    case Register:
                        String url = EventAppConfigManager.getInstance(mContext).getEventConfigurationModel().Configuration.RegistrationUrl;
                        // Without a registration URL the tap only shows a toast; with one, the
                        // in-app browser opens the registration page.
                        if (!StringUtil.isNullOrEmpty(url)) {
                            mFragmentListener.replaceFragment(R.id.main_activity_container, BrowserFragment.newInstance(getString(R.string.register), EventAppConfigManager.getInstance(mContext).getEventConfigurationModel().Configuration.RegistrationUrl, true));
                        } else {
                            Toast.makeText(mContext, "No registration URL has been set!", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case LiveTrackingBeforeEvent:
                    case LiveNow:
                        mMenuListener.MenuItemSelected(Navigation.MenuItems.LiveTracking);
                        break;
                    case Results:
                        mMenuListener.MenuItemSelected(Navigation.MenuItems.EventResults);
                        break;
                    default:
                        break;

                }
            }
        });

        switch (ctaState) {
            case Register:
                // The Register label is only shown when a registration URL is set; otherwise the
                // button is hidden even in the registration window.
                String url = EventAppConfigManager.getInstance(mContext).getEventConfigurationModel().Configuration.RegistrationUrl;
                if (!StringUtil.isNullOrEmpty(url)) {
                    mCtaButton.setVisibility(View.VISIBLE);
                    mCtaButton.setText(getString(R.string.register));
                } else {
                    mCtaButton.setVisibility(View.GONE);
                }
                break;
            case LiveTrackingBeforeEvent:
                mCtaButton.setVisibility(View.VISIBLE);
                mCtaButton.setText(getString(R.string.live_tracking));
                break;
            case LiveNow:
                mCtaButton.setVisibility(View.VISIBLE);
                mCtaButton.setText(getString(R.string.live_tracking));
                break;
            case Results:
                mCtaButton.setVisibility(View.VISIBLE);
                mCtaButton.setText(getString(R.string.results));
                break;
            case Hidden:
                mCtaButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * States are tried in a fixed order and the first match wins, so an open registration window
     * hides live tracking even when it is available. A null configuration gives Hidden.
     */
    private CtaState GetCtaState() {
        EventConfigurationModel eventModel = EventAppConfigManager.getInstance(mContext).getEventConfigurationModel();
        eventModel = getActualEventModel(eventModel);
        EventConfigurationModel.AppConfigModel config = eventModel.Configuration;

        if (config == null) {
            return CtaState.Hidden;
        }

        //For event id 1147 no registration button is shown and live tracking is always active
        if (mApp.getEventId() == 1147) {
            // For this event id the button always offers live tracking, whatever the dates.
            return CtaState.LiveNow;
        } else {
            Date now = new Date();

            // If currentTime is between Registration open/close => return Register
            // else if currentTime is within 7 days before LiveTrackingAvailable From => return LiveTrackingBeforeEvent
            // else if live tracking is available now => return LiveNow
            // else if currentTime is after LiveTrackingAvailable Till and results are available (ResultsUrl filled in or results feature enabled) => return Results
            // else (= before/anytime where none of the above apply), return hidden.
            if (config.RegistrationOpenTimeUtc != null && config.RegistrationCloseTimeUtc != null && now.after(config.RegistrationOpenTimeUtc) && now.before(config.RegistrationCloseTimeUtc)) {
                return CtaState.Register;
            } else if (config.isFeatureLiveTrackingEnabled()
                    && config.LiveTrackingAvailableFromUtc != null
                    && now.after(DateUtil.addDaysToDate(config.LiveTrackingAvailableFromUtc, -7))
                    && now.before(config.LiveTrackingAvailableFromUtc)) {
                return CtaState.LiveTrackingBeforeEvent;
            } else if (config.isFeatureLiveTrackingEnabled() && mApp.getLiveTrackingManager().isLiveTrackingAvailableNow()) {
                return CtaState.LiveNow;
            } else if (config.LiveTrackingAvailableTillUtc != null
                    && now.after(config.LiveTrackingAvailableTillUtc)
                    && (StringUtil.isNotNullOrEmpty(config.ResultsUrl) || EventAppConfigManager.getInstance(mContext).getEventConfigurationModel().Configuration.FeatureEventResultsEnabled)) {
                // The results feature flag is read anew through getEventConfigurationModel, which
                // also gives the selected sub-event's configuration when one is chosen.
                return CtaState.Results;
            } else {
                return CtaState.Hidden;
            }
        }
    }

    /**
     * Button states chosen by GetCtaState; Register, LiveTrackingBeforeEvent and LiveNow lead to
     * actions on tap, Results opens the results, and Hidden removes the button.
     */
    public enum CtaState {
        Register,
        LiveTrackingBeforeEvent,
        LiveNow,
        Results,
        Hidden
    }
}
