package nl.jalnedex.mmt.jobs.home;

import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.badge;
import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.badgeCount;
import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.content;
import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.drawer;
import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.firstItem;
import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.tile;
import nl.jalnedex.mmt.jobs.home.testing.HomeDriver;
import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.idle;
import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.idleFor;
import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.launch;
import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.texts;
import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.GridLayout;
import android.widget.TextView;

import java.util.Date;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.activities.SettingsActivity;
import nl.jalnedex.mmt.events.NotificationEvent;
import nl.jalnedex.mmt.fragments.BrowserFragment;
import nl.jalnedex.mmt.fragments.event.content.EventHomeFragment;
import nl.jalnedex.mmt.fragments.event.content.EventPhotosFragment;
import nl.jalnedex.mmt.fragments.event.content.EventUpdatesFragment;
import nl.jalnedex.mmt.fragments.event.content.EventVideosFragment;
import nl.jalnedex.mmt.jobs.live.testing.LiveRule;
import nl.jalnedex.mmt.util.settings.MultiEventSettingsHelper;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The event app's home jobs, started from the launcher against the stand-in server: the home
 * dashboard, the drawer, the tiles, the updates lists with the notification badge, photos and
 * videos, and the in-app browser and share.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MmtApplication.class)
public class EventHomeJobsTest {

    @Rule
    public LiveRule server = new LiveRule();

    @Test
    public void startShowsTheEventHomeFromTheBundledConfigurationThenTheServers() throws Exception {
        MainActivity activity = launch();
        assertTrue(content(activity) instanceof EventHomeFragment);
        View home = content(activity).getView();

        // The title and the 16 tiles come from the bundled configuration before any server answer.
        assertEquals("Vondelpark City Run", ((CollapsingToolbarLayout) home.findViewById(R.id.collapsing_toolbar)).getTitle());
        GridLayout grid = home.findViewById(R.id.event_home_grid_layout);
        assertEquals(16, grid.getChildCount());
        TextView cta = home.findViewById(R.id.main_cta_button);
        assertEquals(View.VISIBLE, cta.getVisibility());

        // Remembers the bundled configuration's LastModifiedUtc. After the clock moves 3000 ms,
        // the wait holds until the manager carries another date, meaning the server's
        // configuration replaced it.
        Date bundled = EventAppConfigManager.getInstance(activity).getParentModel().Configuration.LastModifiedUtc;
        idleFor(3000);
        waitFor(() -> !bundled.equals(EventAppConfigManager.getInstance(activity).getParentModel().Configuration.LastModifiedUtc));
        // The server's configuration keeps the same 16 tiles.
        assertEquals(16, grid.getChildCount());
        // Registration closed two days ago, live tracking opens tomorrow: the button leads there.
        assertEquals(activity.getString(R.string.live_tracking), cta.getText().toString());
    }

    @Test
    public void drawerItemsOpenTheirSectionsAndFollowTheFlags() throws Exception {
        MainActivity activity = launch();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        Menu menu = nav.getMenu();
        assertTrue(menu.findItem(R.id.nav_news).isVisible());
        assertTrue(menu.findItem(R.id.nav_photos).isVisible());
        // The debug entry is hidden by its flag while news and photos are shown.
        assertFalse(menu.findItem(R.id.nav_debug).isVisible());

        drawer(activity, R.id.nav_news);
        assertTrue(content(activity) instanceof EventUpdatesFragment);
        assertEquals(activity.getString(R.string.latest_updates), activity.getSupportActionBar().getTitle().toString());

        drawer(activity, R.id.nav_photos);
        assertTrue(content(activity) instanceof EventPhotosFragment);

        // Settings opens as its own activity, so the content fragment stays on photos.
        drawer(activity, R.id.nav_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(content(activity) instanceof EventPhotosFragment);

        // Back from the settings, opening and closing the drawer without a choice opens nothing.
        HomeDriver.controller.pause().resume();
        idle();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer opens and closes without animation and without a choice, so no activity
        // starts and no fragment changes.
        drawer.openDrawer(Gravity.START, false);
        drawer.closeDrawer(Gravity.START, false);
        idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(content(activity) instanceof EventPhotosFragment);

        // turned (the screen made anew), the drawer's home still leads home
        activity = HomeDriver.controller.recreate().get();
        idle();
        assertTrue(content(activity) instanceof EventPhotosFragment);
        drawer(activity, R.id.nav_home);
        assertTrue(content(activity) instanceof EventHomeFragment);
    }

    @Test
    public void aPageAskedForAtTheStartOpensInTheBrowserOnce() throws Exception {
        MmtApplication app = MmtApplication.getApp();
        // Sets the current event so MainActivity opens this event, and passes the page to open in
        // the extra.
        MultiEventSettingsHelper.setCurrentMultiEventId(app, HomeDriver.EVENT_ID);
        Intent intent = new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_OPEN_BROWSER, server.get().baseUrl() + "/events");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        assertTrue(content(controller.get()) instanceof BrowserFragment);
        // back from another screen, the page is not stacked again
        controller.pause().resume();
        idle();
        assertEquals(1, controller.get().getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void tilesOpenWhatTheyStandFor() throws Exception {
        MainActivity activity = launch();
        tile(activity, "News").performClick();
        idle();
        assertTrue(content(activity) instanceof EventUpdatesFragment);
        // Back from the updates returns to the home fragment.
        activity.onBackPressed();
        idle();
        assertTrue(content(activity) instanceof EventHomeFragment);

        tile(activity, "Getting there").performClick();
        idle();
        assertTrue(content(activity) instanceof BrowserFragment);
        WebView web = content(activity).getView().findViewById(R.id.shared_browser_webview);
        // The tile's page address is the server base URL plus the event's page path.
        assertEquals(server.get().baseUrl() + "/event/2210/page/transport", shadowOf(web).getLastLoadedUrl());
        // a secure page loads no insecure scripts or content
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
    }

    @Test
    public void notificationBadgeCountsTheUnseenAndGoingBackMarksThemSeen() throws Exception {
        Date start = server.get().getEventStart(2210);
        // Five minutes after the start, the server reports three updates the user has not seen.
        server.get().setNow(new Date(start.getTime() + 5 * 60000L));
        MainActivity activity = launch();
        // The second supplier builds the failure message from the badge's current text.
        waitFor(() -> badgeCount(activity).equals("3"), () -> "badge " + badgeCount(activity));

        // Tapping the badge opens the updates list, which loads the same three items.
        badge(activity).performClick();
        idle();
        EventUpdatesFragment updates = (EventUpdatesFragment) content(activity);
        RecyclerView list = updates.getView().findViewById(R.id.newsCardListView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        assertTrue(texts(list).contains("The 10 km has started"));

        // Going back marks the updates seen, so the badge becomes empty.
        activity.onBackPressed();
        idle();
        assertTrue(content(activity) instanceof EventHomeFragment);
        waitFor(() -> badgeCount(activity).isEmpty());
    }

    @Test
    public void pullToRefreshReloadsTheNewsList() throws Exception {
        Date start = server.get().getEventStart(2210);
        // An hour before the start, the news list has four items.
        server.get().setNow(new Date(start.getTime() - 60 * 60000L));
        MainActivity activity = launch();
        drawer(activity, R.id.nav_news);
        RecyclerView list = content(activity).getView().findViewById(R.id.newsCardListView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);

        // Moving the server clock to 30 minutes after the start gives five items after the pull,
        // and the spinner stops.
        server.get().setNow(new Date(start.getTime() + 30 * 60000L));
        SwipeRefreshLayout swipe = content(activity).getView().findViewById(R.id.swipe_refresh_layout);
        HomeDriver.pullToRefresh(activity);
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        assertFalse(swipe.isRefreshing());
        assertTrue(texts(list).contains("The 10 km is on its way"));

        // a push while the news is shown leaves the news list as it is
        EventBus.getDefault().post(new NotificationEvent(2210, "Results are online", null, null, null, null));
        // About a second of 20 ms rounds gives the posted notification time to act before the list
        // is checked.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(5, list.getAdapter().getItemCount());
        assertFalse(texts(list).contains("The 10 km has started"));
    }

    @Test
    public void photosAndVideosShowTwoColumnGridsAndOpenTheTappedItem() throws Exception {
        Date start = server.get().getEventStart(2210);
        // Two hundred minutes after the start, the server has photos and two videos.
        server.get().setNow(new Date(start.getTime() + 200 * 60000L));
        MainActivity activity = launch();
        drawer(activity, R.id.nav_photos);
        RecyclerView photos = content(activity).getView().findViewById(R.id.event_media_recycler_view);
        waitFor(() -> photos.getAdapter() != null && photos.getAdapter().getItemCount() > 1);
        // Both media lists use a grid of two columns.
        assertEquals(2, ((GridLayoutManager) photos.getLayoutManager()).getSpanCount());
        firstItem(photos).performClick();
        idle();
        assertTrue(content(activity) instanceof BrowserFragment);
        WebView web = content(activity).getView().findViewById(R.id.shared_browser_webview);
        // A tapped photo opens in the in-app browser at an image address on the server.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.get().baseUrl() + "/img/"));

        drawer(activity, R.id.nav_videos);
        assertTrue(content(activity) instanceof EventVideosFragment);
        RecyclerView videos = content(activity).getView().findViewById(R.id.event_media_recycler_view);
        waitFor(() -> videos.getAdapter() != null && videos.getAdapter().getItemCount() == 2);
        firstItem(videos).performClick();
        idle();
        // A tapped video starts a view intent with a YouTube watch address instead of the in-app
        // browser.
        Intent watch = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        assertTrue(watch.getDataString().startsWith("http://www.youtube.com/watch?v="));
    }

    @Test
    public void videosLeftBeforeTheirAnswerLoadWhenTheUserComesBack() throws Exception {
        Date start = server.get().getEventStart(2210);
        server.get().setNow(new Date(start.getTime() + 200 * 60000L));
        MainActivity activity = launch();
        // the app goes to the background as soon as the videos screen has asked for its list
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The videos item is chosen with the drawer open and closed without animation, as a user
        // would.
        drawer.openDrawer(Gravity.START, false);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_videos, 0);
        drawer.closeDrawer(Gravity.START, false);
        // Runs main-looper tasks one at a time, for at most 1000, and stops as soon as the videos
        // fragment is resumed, right after it asked for its list.
        for (int i = 0; i < 1000 && !(content(activity) instanceof EventVideosFragment && content(activity).isResumed()); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(content(activity).isResumed());
        // Going to the background and back before the answer is handled must still end with the
        // two videos shown.
        HomeDriver.controller.pause().stop();
        HomeDriver.controller.start().resume();
        RecyclerView videos = content(activity).getView().findViewById(R.id.event_media_recycler_view);
        waitFor(() -> videos.getAdapter() != null && videos.getAdapter().getItemCount() == 2);
    }

    @Test
    public void photosAndVideosWhoseRefreshFailsStopSpinningAndKeepTheirGrids() throws Exception {
        Date start = server.get().getEventStart(2210);
        server.get().setNow(new Date(start.getTime() + 200 * 60000L));
        MainActivity activity = launch();
        // Photos are opened first while the server is up; videos then load their two items before
        // the server stops.
        drawer(activity, R.id.nav_photos);
        drawer(activity, R.id.nav_videos);
        RecyclerView videos = content(activity).getView().findViewById(R.id.event_media_recycler_view);
        waitFor(() -> videos.getAdapter() != null && videos.getAdapter().getItemCount() == 2);
        // With the server stopped, the pull fails; the spinner must stop and the grid stay
        // visible.
        server.get().stop();
        HomeDriver.pullToRefresh(activity);
        SwipeRefreshLayout swipe = content(activity).getView().findViewById(R.id.swipe_refresh_layout);
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(View.VISIBLE, videos.getVisibility());

        drawer(activity, R.id.nav_photos);
        RecyclerView photos = content(activity).getView().findViewById(R.id.event_media_recycler_view);
        waitFor(() -> photos.getAdapter() != null && photos.getAdapter().getItemCount() > 1);
        HomeDriver.pullToRefresh(activity);
        SwipeRefreshLayout photosSwipe = content(activity).getView().findViewById(R.id.swipe_refresh_layout);
        // Photos must also hide their progress bar once the failed refresh ends.
        waitFor(() -> !photosSwipe.isRefreshing()
                && content(activity).getView().findViewById(R.id.shared_progress_bar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, photos.getVisibility());
    }

    @Test
    public void shareSendsTheEventNameAndLink() throws Exception {
        MainActivity activity = launch();
        Toolbar toolbar = content(activity).getView().findViewById(R.id.toolbar);
        MenuItem share = toolbar.getMenu().findItem(R.id.action_home_share);
        // Calls the fragment's menu handler directly with the toolbar's share item.
        content(activity).onOptionsItemSelected(share);
        // The share is sent through a chooser that wraps ACTION_SEND: the event name as subject
        // and text containing 2210.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Vondelpark City Run", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("2210"));
    }
}
