/*
 * Drives the leaderboard and results screens end to end under Robolectric, with LiveRule serving
 * the app's calls and HomeDriver launching, idling and reading screens. Each test starts the app,
 * reaches a screen through the drawer or a navigation call, then uses open, tap and detailShowing
 * to go from a list row to the participant detail and check what it shows. The helpers lean on
 * HomeDriver.waitFor, which re-checks a condition every 20 ms while running the main looper, for
 * up to 30 seconds, so data that reaches a list later is awaited rather than assumed. Follow state
 * is checked both on screen and in the app's live tracking manager.
 */
package nl.jalnedex.mmt.jobs.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Date;

import nl.jalnedex.core.util.LiveTrackingSettings;
import nl.jalnedex.core.ui.Navigation;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.fragments.event.LeaderboardFragment;
import nl.jalnedex.mmt.fragments.event.ResultsFragment;
import nl.jalnedex.mmt.fragments.event.livetracking.ParticipantDetailFragment;
import nl.jalnedex.mmt.jobs.home.testing.HomeDriver;
import nl.jalnedex.mmt.jobs.live.testing.LiveRule;
import nl.jalnedex.mmt.jobs.testing.AppSteps;
import nl.sybelix.common.api.models.Event.leaderboards.LeaderboardPosition;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;
import nl.sybelix.common.api.models.Event.results.ParticipantResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The leaderboards (picker, refresh, athlete) and the results (races, followed, search, detail). */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardResultsJobTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own rule; its launch
     * and link helpers start the app, and get() gives the server whose clock and data the tests
     * read and change.
     */
    @Rule
    public LiveRule server = new LiveRule();

    /**
     * Navigates through the drawer item and returns the fragment now in the main container. A
     * wrong type fails with the fragment's string form as the message, and the extra idle lets
     * work posted by the navigation run before the container is read.
     */
    private static Fragment open(MainActivity main, int drawerItem, Class<?> type) {
        AppSteps.drawer(main, drawerItem);
        HomeDriver.idle();
        Fragment f = HomeDriver.content(main);
        assertTrue(String.valueOf(f), type.isInstance(f));
        return f;
    }

    /** Taps the row of the list whose item (a leaderboard position or a result) has a registration of this name. */
    private static void tap(ListView list, String name) throws Exception {
        // A one-element array, since the lambda may only change the contents of an effectively
        // final variable; -1 means no matching row has been found yet.
        int[] at = {-1};
        HomeDriver.waitFor(() -> {
            // The adapter is re-checked on each pass because the list may have none until its data
            // arrives; every row is scanned, so when several rows match, the last one wins.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                // Leaderboard rows and result rows carry their registration in different types;
                // any other item gives null and is skipped.
                Registration r = item instanceof LeaderboardPosition ? ((LeaderboardPosition) item).Registration
                        : item instanceof ParticipantResult ? ((ParticipantResult) item).Registration : null;
                if (r != null && r.DisplayName.contains(name)) at[0] = i;
            }
            return at[0] >= 0;
        }, () -> String.valueOf(list.getAdapter() == null ? null : list.getAdapter().getCount()));
        // The row view is made fresh from the adapter and passed with its position, so the list's
        // item click listener fires without the list having been laid out.
        list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], 0);
        HomeDriver.idle();
    }

    /**
     * Requires the participant detail to be the shown content, then waits until every given text
     * is among its visible TextViews; the second supplier makes a timeout report the texts
     * actually on screen.
     */
    private static Fragment detailShowing(MainActivity main, String... texts) throws Exception {
        Fragment detail = HomeDriver.content(main);
        assertTrue(String.valueOf(detail), detail instanceof ParticipantDetailFragment);
        HomeDriver.waitFor(() -> Arrays.stream(texts).allMatch(HomeDriver.texts(detail.getView())::contains),
                () -> HomeDriver.texts(detail.getView()));
        return detail;
    }

    /**
     * Opens the leaderboards, waits for the live race's board, moves the server clock on and waits
     * for the progress to grow, then picks another race, opens a runner from it and turns on push
     * for that runner.
     */
    @Test
    public void leaderboardPicksTheLiveRaceRefreshesWhileOpenAndOpensAnAthlete() throws Exception {
        MainActivity main = server.launchDuringEvent(31);
        Fragment board = open(main, R.id.nav_leaderboards, LeaderboardFragment.class);
        ProgressBar progress = board.getView().findViewById(R.id.leaderboard_progress_race_indicator);
        ListView list = board.getView().findViewById(R.id.leaderboard_list_view);
        // The board counts as ready when the progress bar reads 7500 and the 10 km overall heading
        // is shown; on timeout the message gives the bar's value and the screen text.
        HomeDriver.waitFor(() -> progress.getProgress() == 7500 && HomeDriver.texts(board.getView()).contains("10 km - Overall"),
                () -> progress.getProgress() + " " + HomeDriver.texts(board.getView()));

        // three minutes on, the next poll shows the leaders at the finish (the app's clock runs, so
        // a poll that a loaded machine answers late or not at all is followed by the next)
        server.get().setNow(new Date(server.get().getEventStart(2210).getTime() + 34 * 60000L));
        // Each check advances the main looper's clock by a second, so the app's timed polls come
        // due without real waiting; the loop ends once the bar has passed 7500.
        HomeDriver.waitFor(() -> {
            HomeDriver.idleFor(1000);
            return progress.getProgress() > 7500;
        }, () -> "" + progress.getProgress());

        // the race picker: the fun run's board
        Spinner picker = board.getView().findViewById(R.id.leaderboard_races_spinner);
        // Nothing lays the spinner out in this test, so it is measured and given a size by hand
        // before a selection is made.
        picker.measure(0, 0);
        picker.layout(0, 0, 1000, 100);
        HomeDriver.idle();
        picker.setSelection(3);
        // A Spinner tells its listener about a new selection during layout, so this second layout
        // is what makes the board switch to the fourth entry's race.
        picker.layout(0, 0, 1000, 100);
        HomeDriver.idle();
        HomeDriver.waitFor(() -> HomeDriver.texts(board.getView()).contains("Fun run 3.3 km - Overall"));
        // Waits for the row of the named runner in the fun run's board and taps it, which must
        // open the participant detail.
        tap(list, "Hendriks");
        Fragment detail = detailShowing(main, "Hendriks");

        // push for this athlete on: the user's choice to follow outlasts the screen
        detail.getView().findViewById(R.id.participant_activity_button_notification).performClick();
        HomeDriver.idle();
        // Going back leaves the detail screen, so the check after it shows the follow is held by
        // the live tracking manager, not by the screen.
        main.onBackPressed();
        HomeDriver.idle();
        assertTrue(MmtApplication.getApp().getLiveTrackingManager().mCurrentlyTrackingParticipants.stream()
                .anyMatch(r -> r.DisplayName.contains("Hendriks")));
    }

    /**
     * Stores one followed registration for event 2208 before launch, so the results list must show
     * it above the race's results; then checks that search stays shut until log-in and leads to a
     * finished runner's detail.
     */
    @Test
    public void resultsShowTheRaceAndFollowedAndSearchBehindLogInOpensTheDetail() throws Exception {
        MmtApplication app = MmtApplication.getApp();
        // Saved before launch so the app finds it when it starts; the registration belongs to
        // event 2208, the event launched next.
        LiveTrackingSettings.saveFollowingRegistrations(app, Arrays.asList(registration("R2002", "C2002", "Ruben Kok", 2208)), 2208);
        MainActivity main = HomeDriver.launch(2208);
        Fragment results = open(main, R.id.nav_event_results, ResultsFragment.class);
        ListView list = results.getView().findViewById(R.id.results_list);
        HomeDriver.waitFor(() -> {
            // The list is measured and laid out on each check so its rows exist as child views for
            // texts to read; the index comparison places the followed runner's text above the race
            // heading.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 6000);
            String shown = HomeDriver.texts(list);
            return shown.contains("Winter 10 km") && shown.contains("Bakker") && shown.indexOf("Kok") < shown.indexOf("Winter 10 km");
        }, () -> HomeDriver.texts(list));

        // search is behind log-in
        main.invalidateOptionsMenu();
        HomeDriver.idle();
        MenuItem item = shadowOf(main).getOptionsMenu().findItem(R.id.search_results);
        // While logged out the item refuses to expand; after logIn the same item must expand.
        assertFalse(MenuItemCompat.expandActionView(item));
        HomeDriver.logIn(main);
        assertTrue(MenuItemCompat.expandActionView(item));
        SearchView search = (SearchView) MenuItemCompat.getActionView(item);
        ListView found = results.getView().findViewById(R.id.results_search_list);
        assertEquals(View.VISIBLE, found.getVisibility());
        // The query is cleared before the name is set, so the name arrives as a fresh change of
        // the field's text.
        search.setQuery("", false);
        search.setQuery("Bakker", false);
        tap(found, "Bakker");
        // Besides the name, the detail must show the app's finished-state string.
        detailShowing(main, "Bakker", main.getString(R.string.event_timing_finished));
    }

    /**
     * Opens a link with one chipcode, waits until its registration is followed, then goes to
     * results and checks that the runner's detail shows the disqualified state and that its follow
     * button unfollows.
     */
    @Test
    public void aFollowedDisqualifiedResultShowsAsSuchAndUnfollowsFromItsDetail() throws Exception {
        MmtApplication app = MmtApplication.getApp();
        MainActivity main = server.openLink(150, "C1008");
        HomeDriver.waitFor(() -> app.getLiveTrackingManager().isBeingTracked("R1008"));
        main.MenuItemSelected(Navigation.MenuItems.EventResults);   // as the overview's results button does
        HomeDriver.idle();
        Fragment results = HomeDriver.content(main);
        tap(results.getView().findViewById(R.id.results_list), "Bos");
        Fragment detail = detailShowing(main, "Bos", main.getString(R.string.event_timing_live_tracking_participant_state_disqualified));

        // The button's label is checked before and after the click and the manager afterwards, so
        // both the label and the tracking state must flip.
        TextView follow = detail.getView().findViewById(R.id.live_tracking_detail_follow_button_text);
        assertEquals(main.getString(R.string.event_timing_live_tracking_following), follow.getText().toString());
        detail.getView().findViewById(R.id.live_tracking_detail_follow_button).performClick();
        HomeDriver.idle();
        assertEquals(main.getString(R.string.event_timing_live_tracking_follow), follow.getText().toString());
        assertFalse(app.getLiveTrackingManager().isBeingTracked("R1008"));
    }

    /**
     * Builds a bare registration with only event, external id, chipcode and display name set,
     * enough for it to be stored as followed data.
     */
    private static Registration registration(String externalId, String chip, String name, int eventId) {
        Registration r = new Registration();
        r.EventId = eventId;
        r.ExternalId = externalId;
        r.Chipcode = chip;
        r.DisplayName = name;
        return r;
    }
}
