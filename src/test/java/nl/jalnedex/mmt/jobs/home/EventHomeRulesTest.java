package nl.jalnedex.mmt.jobs.home;

import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.EVENT_ID;
import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.content;
import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.controller;
import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.idle;
import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.idleFor;
import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.launch;
import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridLayout;

import java.util.ArrayList;
import java.util.Date;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.fragments.BrowserFragment;
import nl.jalnedex.mmt.fragments.event.content.EventHomeFragment;
import nl.jalnedex.mmt.fragments.event.livetracking.LiveTrackingOverviewFragment;
import nl.jalnedex.mmt.fragments.event.ResultsFragment;
import nl.jalnedex.mmt.jobs.live.testing.LiveRule;
import nl.jalnedex.mmt.ui.cards.OverviewAboutEventCard;
import nl.sybelix.common.converters.DpConverter;
import nl.sybelix.common.util.ScreenUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules the event home rests on: the call-to-action button's state from the configuration's
 * dates and flags (moved with the stand-in server's clock, whose dates the app compares with its
 * own), and the tile sizes from each tile's spans and size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MmtApplication.class)
public class EventHomeRulesTest {

    private static final long MINUTE = 60000L, DAY = 1440 * MINUTE;

    @Rule
    public LiveRule server = new LiveRule();

    @Test
    public void theCallToActionLeadsToRegistrationThenLiveTrackingThenResults() throws Exception {
        Date start = server.get().getEventStart(EVENT_ID);
        // Before registration opens and more than a week before live tracking: no button.
        server.get().setNow(new Date(start.getTime() - 100 * DAY));
        MainActivity activity = launch();
        idleFor(3000);
        waitFor(() -> cta(activity).getVisibility() == View.GONE);

        server.get().setNow(new Date(start.getTime() - 3 * DAY));
        Button register = refreshedCta(activity, R.string.register);
        register.performClick();
        idle();
        WebView web = content(activity).getView().findViewById(R.id.shared_browser_webview);
        assertEquals(server.get().baseUrl() + "/event/2210/register", shadowOf(web).getLastLoadedUrl());
        activity.onBackPressed();
        idle();

        server.get().setNow(new Date(start.getTime() + 30 * MINUTE));
        refreshedCta(activity, R.string.live_tracking).performClick();
        idle();
        assertTrue(content(activity) instanceof LiveTrackingOverviewFragment);
        activity.onBackPressed();
        idle();

        // A day after live tracking closed, without a results URL the results feature is shown.
        server.get().setNow(new Date(start.getTime() + 2 * DAY + 30 * MINUTE));
        refreshedCta(activity, R.string.results).performClick();
        idle();
        assertTrue(content(activity) instanceof ResultsFragment);
    }

    @Test
    public void anOpenRegistrationWithoutALinkShowsNoButton() throws Exception {
        // The winter run (a month ago) had no registration link; the city run's registration is
        // open at the same moment, so the button follows the chosen event.
        server.get().setNow(new Date(server.get().getEventStart(2208).getTime() - 3 * DAY));
        MainActivity activity = launch(2208);
        idleFor(3000);
        waitFor(() -> "Vondelpark Winter Run".equals(EventAppConfigManager.getInstance(activity).getEventConfigurationModel().Configuration.Name)
                && EventAppConfigManager.getInstance(activity).getEventConfigurationModel().Configuration.RegistrationCloseTimeUtc.after(new Date()));
        idle();
        assertEquals(View.GONE, cta(activity).getVisibility());
    }

    @Test
    public void tileSizesFollowTheirSpansAndSize() throws Exception {
        MainActivity activity = launch();
        EventConfigurationModel model = new EventConfigurationModel();
        model.Configuration = EventAppConfigManager.getInstance(activity).getEventConfigurationModel().Configuration;
        model.Tiles = new ArrayList<>();
        // Type, row start, row span, column span, size; type 99 is unknown and left out.
        int[][] tiles = {{1, 0, 1, 2, 3}, {1, 1, 2, 1, 3}, {1, 3, 3, 1, 1}, {1, 6, 3, 1, 2}, {1, 9, 3, 1, 3}, {1, 12, 3, 1, 0}, {99, 15, 1, 1, 2}};
        for (int[] t : tiles) {
            EventConfigurationModel.EventTileSummary tile = new EventConfigurationModel.EventTileSummary();
            tile.Type = t[0];
            tile.RowStart = t[1];
            tile.RowSpan = t[2];
            tile.ColumnSpan = t[3];
            tile.Size = t[4];
            model.Tiles.add(tile);
        }
        EventBus.getDefault().post(model);
        idle();

        GridLayout grid = content(activity).getView().findViewById(R.id.event_home_grid_layout);
        assertEquals(6, grid.getChildCount());
        int column = ScreenUtil.getScreenSize(activity).x / grid.getColumnCount();
        int[][] sizes = {{2, 90}, {1, 150}, {1, 150}, {1, 180}, {1, 240}, {1, 300}};
        for (int i = 0; i < sizes.length; i++) {
            assertTrue(grid.getChildAt(i) instanceof OverviewAboutEventCard);
            ViewGroup.LayoutParams params = grid.getChildAt(i).getLayoutParams();
            assertEquals("width " + i, column * sizes[i][0] - DpConverter.dpToPx(8), params.width);
            assertEquals("height " + i, DpConverter.dpToPx(sizes[i][1]), params.height);
        }
    }

    private static Button cta(MainActivity activity) {
        return ((EventHomeFragment) content(activity)).getView().findViewById(R.id.main_cta_button);
    }

    /** Back on the home (as after leaving and coming back), the configuration is refreshed from the server. */
    private static Button refreshedCta(MainActivity activity, int label) throws InterruptedException {
        controller.pause().resume();
        idleFor(3000);
        String text = activity.getString(label);
        waitFor(() -> cta(activity).getVisibility() == View.VISIBLE && text.contentEquals(cta(activity).getText()),
                () -> cta(activity).getText() + " " + cta(activity).getVisibility());
        return cta(activity);
    }
}
