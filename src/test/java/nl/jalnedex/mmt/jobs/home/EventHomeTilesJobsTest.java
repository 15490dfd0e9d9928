/*
 * Robolectric tests that launch MainActivity through the HomeDriver helpers against the LiveRule
 * server, sometimes after moving that server's clock to place the app before or during the race.
 * Each test taps a home tile, drawer entry or button, then checks what resulted: the fragment now
 * shown, the intent the activity started, or the URL the web view last loaded. Where the server
 * sends no such case, a card is built directly and fed a hand-made tile summary through onLoad.
 * Two tests call EventInfoServiceApi directly, storing the answer or the error in an
 * AtomicReference that waitFor polls. The app settings, the cache directory and
 * TrainingPlanApiClient's global setup outlive a single step, so the tests set them first or put
 * them back afterwards.
 */
package nl.jalnedex.mmt.jobs.home;

import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.EVENT_ID;
import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.badgeCount;
import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.content;
import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.controller;
import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.drawer;
import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.firstItem;
import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.idle;
import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.idleFor;
import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.launch;
import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.logIn;
import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.tap;
import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.texts;
import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.tile;
import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import com.sybelix.trainingplans.activities.TrainingPlanActivity;
import com.sybelix.trainingplans.api.TrainingPlanApiClient;
import com.sybelix.trainingplans.interfaces.TrainingPlanConfigProvider;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.activities.MultiEventActivity;
import nl.jalnedex.mmt.api.EventInfoServiceApi;
import nl.jalnedex.mmt.fragments.BrowserFragment;
import nl.jalnedex.mmt.fragments.courseview.CourseViewFragment;
import nl.jalnedex.mmt.fragments.event.content.EventPhotosFragment;
import nl.jalnedex.mmt.fragments.event.content.EventUpdatesFragment;
import nl.jalnedex.mmt.fragments.event.content.EventVideosFragment;
import nl.jalnedex.mmt.fragments.event.livetracking.LiveTrackingOverviewFragment;
import nl.jalnedex.mmt.jobs.live.testing.LiveRule;
import nl.jalnedex.mmt.ui.cards.OverviewLiveTrackingCard;
import nl.jalnedex.mmt.ui.cards.OverviewRatingSharingCard;
import nl.jalnedex.mmt.ui.cards.OverviewTrainingCard;
import nl.jalnedex.mmt.ui.cards.OverviewWeatherCard;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.CacheManager;
import nl.sybelix.common.api.models.Event.EventNewsModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The home tiles not covered by EventHomeJobsTest, the Facebook and Twitter updates lists, and the
 * in-app browser pages for results and "powered by", started from the launcher against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MmtApplication.class)
public class EventHomeTilesJobsTest {

    /**
     * In milliseconds, a minute is 60,000 and a day is 1440 minutes, which is 86,400,000.
     */
    private static final long MINUTE = 60000L, DAY = 1440 * MINUTE;

    /**
     * Each test gets its own server through this rule, so a clock moved by setNow in one test does
     * not carry into the next.
     */
    @Rule
    public LiveRule server = new LiveRule();

    @Test
    public void tilesOpenTheirPagesAndApps() throws Exception {
        // the photo list kept from an earlier start has a photo without a preview: the tile shows the photo itself
        String photos = server.get().baseUrl() + "/event/photos/" + EVENT_ID;
        // The file is named by the MD5 of the photos URL, as CacheManager names cached responses,
        // so the app finds it as an earlier answer. It is written before launch so the very first
        // load of the photos tile already sees it.
        CacheManager.writeFile(new File(MmtApplication.getApp().getCacheDir(), CacheManager.generateMD5(photos)),
                "{\"Items\":[{\"Title\":\"Finish\",\"LinkUrl\":\"" + server.get().baseUrl() + "/img/finish.png\"}]}");
        MainActivity activity = launch();
        idleFor(100);
        // The progress indicator disappears once the tile has shown a picture, which here has to
        // come from the photo's own LinkUrl.
        waitFor(() -> tile(activity, "Photos").findViewById(R.id.tile_photos_progress).getVisibility() == View.GONE);
        waitFor(() -> texts(tile(activity, "About the run")).contains("Three laps of the Vondelpark"));
        tap(tile(activity, "About the run"));
        assertTrue(content(activity) instanceof BrowserFragment);
        // The URL doubles as the failure message, so a mismatch shows what was actually loaded.
        assertTrue(loadedUrl(activity), loadedUrl(activity).endsWith("/event/2210/show/index?mode=embed"));
        activity.onBackPressed();
        idleFor(100);

        // The two arrays are parallel: titles[i] is the tile tapped and sections[i] is the
        // fragment class it must open. The loop is bounded by titles.length, so both arrays must
        // keep the same length.
        Class<?>[] sections = {CourseViewFragment.class, LiveTrackingOverviewFragment.class, EventPhotosFragment.class, EventVideosFragment.class};
        String[] titles = {"Course map", "Live tracking", "Photos", "Videos"};
        for (int i = 0; i < titles.length; i++) {
            tap(tile(activity, titles[i]));
            assertEquals(sections[i], content(activity).getClass());
            activity.onBackPressed();
            idleFor(100);
        }

        tap(tile(activity, "Race selfie"));
        // The selfie activity is compared by its class-name string rather than a class literal.
        assertEquals("nl.jalnedex.mmt.activities.SelfieActivity", nextStarted(activity).getComponent().getClassName());
        tap(tile(activity, "More events"));
        assertEquals(MultiEventActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // An external link is expected here: a VIEW intent carrying the sponsor URL for event
        // 2210, rather than an in-app browser page.
        tap(tile(activity, "Our sponsor"));
        Intent sponsor = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, sponsor.getAction());
        assertEquals(server.get().baseUrl() + "/sponsor/2210", sponsor.getDataString());

        // a rate-and-share tile sent with an empty image address shows as one without an image
        EventConfigurationModel.EventTileSummary noImage = new EventConfigurationModel.EventTileSummary();
        // An empty string, not null, is the case under test; the card must treat it as having no
        // image at all.
        noImage.ImageUrl = "";
        OverviewRatingSharingCard plain = new OverviewRatingSharingCard(activity);
        plain.onLoad(content(activity), noImage);
        assertEquals(View.GONE, plain.findViewById(R.id.bg_overlay).getVisibility());

        // One tile holds two buttons, so each is found inside the tile and tapped on its own.
        View rateShare = tile(activity, "Rate the app");
        tap(rateShare.findViewById(R.id.tile_rate_btn));
        Intent rate = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rating link is recognised only by ending in the app's own package id.
        assertTrue(rate.getDataString(), rate.getDataString().endsWith("id=" + activity.getPackageName()));
        tap(rateShare.findViewById(R.id.tile_share_btn));
        // The share button starts a chooser; the SEND intent itself is carried inside it as the
        // EXTRA_INTENT extra.
        Intent send = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("2210"));
    }

    @Test
    public void beforeTheRaceCountdownWeatherUnitsAndNoFacebookPostsYet() throws Exception {
        Date start = server.get().getEventStart(EVENT_ID);
        // The server clock sits 3 days, 5 hours and 30 minutes before the start, so the countdown
        // reads 03 days and 05 hours. The extra 30 minutes keeps the hour digits at 05 while the
        // test runs for a short while.
        server.get().setNow(new Date(start.getTime() - 3 * DAY - 5 * 60 * MINUTE - 30 * MINUTE));
        MainActivity activity = launch();
        idleFor(3000);
        waitFor(() -> {
            // The looper is advanced on every poll so the countdown ticks and late configuration
            // updates reach the tile.
            idleFor(50);
            return texts(tile(activity, "Race day")).contains("03\n" + activity.getString(R.string.flip_clock_days) + "\n05\n");
        }, () -> texts(tile(activity, "Race day")));

        // the tiles are made anew when the server's configuration comes, so the card is looked up each time
        Supplier<String> temperature = () -> ((TextView) tile(activity, "Weather").findViewById(R.id.weather_temperature)).getText().toString();
        // The " °C" suffix appears only once a temperature has loaded, so this also waits for the
        // weather data.
        waitFor(() -> temperature.get().endsWith(" °C"), temperature);
        double celsius = Double.parseDouble(temperature.get().replace(" °C", ""));
        tap(tile(activity, "Weather").findViewById(R.id.tile_weather_overflow_icon));
        ShadowAlertDialog units = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        units.clickOnItem(1);
        idle();
        // The expected value truncates the Celsius value to an int before converting. For example,
        // 18.6 becomes 18, then 18 × 9/5 + 32 = 64.4, which rounds to "64 °F".
        String fahrenheit = Math.round((int) celsius * 9f / 5f + 32f) + " °F";
        waitFor(() -> fahrenheit.equals(temperature.get()), temperature);
        assertFalse(MmtApplication.getApp().getSettings().tempUnitIsCelsius());
        // a weather tile made anew takes the unit before it has loaded
        OverviewWeatherCard fresh = new OverviewWeatherCard(activity);
        // The overflow menu is opened on a card that never had onLoad called, so changing the unit
        // must work before any data has arrived.
        fresh.findViewById(R.id.tile_weather_overflow_icon).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertTrue(MmtApplication.getApp().getSettings().tempUnitIsCelsius());

        // before live tracking opens, the tile says it soon will (when the server sends no text of its own)
        OverviewLiveTrackingCard live = new OverviewLiveTrackingCard(activity);
        // A blank summary carries no text from the server, so the card has to fall back to its own
        // "soon" message.
        live.onLoad(content(activity), new EventConfigurationModel.EventTileSummary());
        assertTrue(texts(live), texts(live).contains("Soon you can follow"));

        // Nothing has been posted on Facebook yet: the tile and its list say so.
        String none = activity.getString(R.string.event_news_facebook_no_updates);
        waitFor(() -> texts(tile(activity, "Facebook")).contains(none));
        tap(tile(activity, "Facebook"));
        assertTrue(content(activity) instanceof EventUpdatesFragment);
        waitFor(() -> placeholder(activity).equals(none));
    }

    @Test
    public void profileAndTrainingTilesFollowTheSignedInUser() throws Exception {
        // Event 2212 is used here; these tiles are checked on that event.
        MainActivity activity = launch(2212);
        idleFor(3000);
        // The polling starts only once hasTile finds the profile tile, because tile() fails for a
        // tile that is not yet there. The looper is idled on each round.
        waitFor(() -> {
            idleFor(50);
            return hasTile(activity, "My profile") && texts(tile(activity, "My profile")).contains(activity.getString(R.string.tile_profile_log_in));
        });
        tap(tile(activity, "My profile"));
        // Signed out, tapping the profile tile starts the app's login activity.
        assertEquals(MmtApplication.getApp().getLoginActivity().getName(), nextStarted(activity).getComponent().getClassName());

        logIn(activity);
        // Pausing and resuming makes the home refresh, so the tiles pick up the signed-in user.
        controller.pause().resume();
        waitFor(() -> {
            idleFor(50);
            return texts(tile(activity, "My profile")).contains(MmtApplication.getApp().getUserName())
                    && tile(activity, "Train for it").findViewById(R.id.tile_training_plan_has_workout_layout).hasOnClickListeners();
        });
        // the plan comes but its trainings don't (no connection): the tile offers a plan or a run instead
        MmtApplication app = MmtApplication.getApp();
        OverviewTrainingCard offline = new OverviewTrainingCard(activity);
        // The tile's tag holds its EventTileSummary, so the fresh card loads with the same
        // settings as the one on screen.
        offline.onLoad(content(activity), (EventConfigurationModel.EventTileSummary) tile(activity, "Train for it").getTag());
        // Every TrainingPlanConfigProvider method is forwarded to the app by reflection, except
        // getApiEndpoint, which returns an unreachable endpoint so that fetching the trainings
        // fails.
        TrainingPlanApiClient.init(app, (TrainingPlanConfigProvider) Proxy.newProxyInstance(app.getClassLoader(), new Class<?>[]{TrainingPlanConfigProvider.class},
                (proxy, method, args) -> method.getName().equals("getApiEndpoint") ? "127.0.0.1:1" : method.invoke(app, args)));
        // Once loading stops, the no-workout layout must be showing, since the trainings could not
        // be fetched.
        waitFor(() -> offline.findViewById(R.id.tiletraining_plan_loading_layout).getVisibility() != View.VISIBLE);
        assertEquals(View.VISIBLE, offline.findViewById(R.id.tile_training_plan_has_no_workout_layout).getVisibility());
        // The app is restored as the real provider so that the later training tap, and later
        // tests, use the normal endpoint.
        TrainingPlanApiClient.init(app, app);

        tap(tile(activity, "Train for it"));
        assertEquals(TrainingPlanActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        tap(tile(activity, "My profile"));
        assertTrue(content(activity) instanceof BrowserFragment);
        assertTrue(loadedUrl(activity), loadedUrl(activity).contains("eventid=2212&userguid=" + MmtApplication.getApp().getUserGuid()));
    }

    @Test
    public void facebookAndTwitterUpdatesFromTheirTilesAndTheDrawer() throws Exception {
        // During the race: four tweets, the newest first, three Facebook posts, three notifications.
        server.get().setNow(new Date(server.get().getEventStart(EVENT_ID).getTime() + 90 * MINUTE));
        MainActivity activity = launch();
        // The second supplier gives waitFor the current badge text to report.
        waitFor(() -> badgeCount(activity).equals("3"), () -> badgeCount(activity));
        waitFor(() -> {
            idleFor(50);
            return texts(tile(activity, "Twitter")).contains("Fun run done");
        });
        tap(tile(activity, "Twitter"));
        assertEquals(activity.getString(R.string.twitter), activity.getSupportActionBar().getTitle().toString());
        // The updates screen's list is read from the fragment now shown; four tweets arrive with
        // the newest first.
        RecyclerView tweets = content(activity).getView().findViewById(R.id.newsCardListView);
        waitFor(() -> tweets.getAdapter() != null && tweets.getAdapter().getItemCount() == 4);
        assertTrue(texts(firstItem(tweets)).contains("Fun run done"));

        // The drawer route is used here so both the tile path and the drawer path are covered.
        drawer(activity, R.id.nav_facebook);
        assertEquals(activity.getString(R.string.facebook), activity.getSupportActionBar().getTitle().toString());
        RecyclerView posts = content(activity).getView().findViewById(R.id.newsCardListView);
        waitFor(() -> posts.getAdapter() != null && posts.getAdapter().getItemCount() == 3);
        assertTrue(texts(firstItem(posts)).contains("Thousands of supporters"));

        // Reading the social lists leaves the notifications unseen.
        activity.onBackPressed();
        idle();
        // The badge stays at 3: opening the social lists must not mark the notifications as seen.
        waitFor(() -> badgeCount(activity).equals("3"), () -> badgeCount(activity));
    }

    @Test
    public void resultsAndPoweredByOpenTheirPages() throws Exception {
        MainActivity activity = launch(2212);
        idleFor(3000);
        // The results drawer entry opens the browser only once the configuration carries a
        // ResultsUrl, so the test waits for it.
        waitFor(() -> EventAppConfigManager.getInstance(activity).getEventConfigurationModel().Configuration.ResultsUrl != null);
        drawer(activity, R.id.nav_event_results);
        assertTrue(content(activity) instanceof BrowserFragment);
        assertEquals(server.get().baseUrl() + "/event/2212/results", loadedUrl(activity));
        assertEquals(activity.getString(R.string.results), activity.getSupportActionBar().getTitle().toString());

        // Back on the home of this free-edition event, the "powered by" link shows.
        activity.onBackPressed();
        idle();
        View poweredBy = content(activity).getView().findViewById(R.id.event_home_sponsor_message);
        assertEquals(View.VISIBLE, poweredBy.getVisibility());
        poweredBy.performClick();
        Intent site = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // Only the start of the URL is checked, so any path on that site passes.
        assertTrue(site.getDataString(), site.getDataString().startsWith("http://eventmanager.example"));
    }

    @Test
    public void newsUpdatesGoThroughABundleWithTheirItems() throws Exception {
        // The reference holds either the result or a Throwable. Being non-null marks the call as
        // finished, which is what waitFor polls for.
        AtomicReference<Object> answer = new AtomicReference<>();
        EventInfoServiceApi.GetEventNewsUpdates(EVENT_ID, answerTo(answer));
        waitFor(() -> answer.get() != null);
        EventNewsModel news = (EventNewsModel) answer.get();
        assertFalse(news.Items.isEmpty());
        Bundle kept = new Bundle();
        kept.putSerializable("news", news);
        Parcel parcel = Parcel.obtain();
        // Writing the Bundle to a Parcel serializes the news model and its items. A member that
        // cannot be serialized would make this write throw.
        kept.writeToParcel(parcel, 0);
        assertTrue(parcel.dataSize() > 0);
        parcel.recycle();
    }

    @Test
    public void photosOfAnEventTheServerDoesNotKnowAreAFailureAndAreNotKept() throws Exception {
        AtomicReference<Object> answer = new AtomicReference<>();
        EventInfoServiceApi.GetEventPhotos(9999, answerTo(answer));
        waitFor(() -> answer.get() != null);
        // The answer itself is the failure message, so an unexpected success shows what arrived.
        assertTrue(String.valueOf(answer.get()), answer.get() instanceof Throwable);
        String photos = server.get().baseUrl() + "/event/photos/9999";
        // The cache file name is built the same way as when the photo list was seeded, so a
        // missing file means the failed answer was not cached.
        assertFalse(new File(MmtApplication.getApp().getCacheDir(), CacheManager.generateMD5(photos)).exists());
    }

    /** A callback that keeps the answer, or the failure. */
    private static <T> ApiCallback<T> answerTo(AtomicReference<Object> answer) {
        // Success and failure both write to the same reference, so whichever arrives first ends
        // the wait.
        return new ApiCallback<T>() {
            @Override
            public void onSuccess(T result) {
                answer.set(result);
            }

            @Override
            public void onFailure(Throwable error) {
                answer.set(error);
            }
        };
    }

    private static Intent nextStarted(MainActivity activity) {
        // Robolectric removes each started intent as it returns it, so successive calls go through
        // the starts in order. If nothing was started, the call returns null.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String loadedUrl(MainActivity activity) {
        // The URL comes from the WebView shadow's record, not from a loaded page. The current
        // content must hold the shared browser web view.
        WebView web = content(activity).getView().findViewById(R.id.shared_browser_webview);
        return shadowOf(web).getLastLoadedUrl();
    }

    /** The text an updates screen shows in place of an empty list. */
    private static String placeholder(MainActivity activity) {
        TextView empty = content(activity).getView().findViewById(R.id.event_updates_empty_view);
        // An empty string is returned while the placeholder is hidden, so the equality check keeps
        // polling until the text is actually shown.
        return empty.getVisibility() == View.VISIBLE ? empty.getText().toString() : "";
    }

    private static boolean hasTile(MainActivity activity, String title) {
        // tile() signals a missing tile with an AssertionError; catching it turns that into false,
        // so the check can be polled.
        try {
            tile(activity, title);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }
}
