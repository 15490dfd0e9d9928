/*
 * Exercises the live tracking overview under Robolectric: search and follow behind log-in, the
 * track me button, the limit of 25 followed runners, the screen after the bib claim wizard, the
 * replay after an event, and a second event's own content. Screens are reached with openOverview
 * and openSearch, log-in prompts are found and closed by loginAsked, and follows come either from
 * taps or from FollowRequestEvent posts on the EventBus. Outcomes are checked in the live tracking
 * manager's list and in what LiveRule's server reports as followed for the user and event.
 */
package nl.jalnedex.mmt.jobs.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import nl.jalnedex.core.util.LiveTrackingSettings;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.activities.event.RaceOnboardingActivity;
import nl.jalnedex.mmt.api.models.livenew.FollowRequest;
import nl.jalnedex.mmt.events.live.FollowRequestEvent;
import nl.jalnedex.mmt.events.live.ReplayInterfaceUpdateEvent;
import nl.jalnedex.mmt.fragments.event.content.EventUpdatesFragment;
import nl.jalnedex.mmt.fragments.event.livetracking.LiveTrackingOverviewFragment;
import nl.jalnedex.mmt.fragments.event.livetracking.ParticipantDetailFragment;
import nl.jalnedex.mmt.fragments.onboarding.StartOnboardingFragment;
import nl.jalnedex.mmt.jobs.home.testing.HomeDriver;
import nl.jalnedex.mmt.jobs.live.testing.LiveRule;
import nl.jalnedex.mmt.jobs.testing.AppSteps;
import nl.jalnedex.mmt.ui.cards.OverviewNewsCard;
import nl.jalnedex.mmt.util.settings.MultiEventSettingsHelper;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import retrofit2.Call;

/** The live tracking overview, its search and follow behind log-in, track me, the cap, replay. */
@RunWith(RobolectricTestRunner.class)
public class LiveOverviewJobTest {

    /**
     * Each test gets its own rule, which starts the app and serves and records the follow calls
     * checked below.
     */
    @Rule
    public LiveRule server = new LiveRule();

    /**
     * Navigates through the drawer and returns the overview, failing with the shown fragment's
     * string form when something else is in the container.
     */
    private static LiveTrackingOverviewFragment openOverview(MainActivity main) {
        AppSteps.drawer(main, R.id.nav_live_tracking);
        HomeDriver.idle();
        Fragment overview = HomeDriver.content(main);
        assertTrue(String.valueOf(overview), overview instanceof LiveTrackingOverviewFragment);
        return (LiveTrackingOverviewFragment) overview;
    }

    /**
     * The log-in prompt here is a StartOnboardingFragment; each one found is dismissed so the test
     * can go on, and the idle lets the dismissals finish before the answer is returned.
     */
    private static boolean loginAsked(MainActivity main) {
        boolean asked = false;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof StartOnboardingFragment) {
                ((StartOnboardingFragment) f).dismiss();
                asked = true;
            }
        }
        HomeDriver.idle();
        return asked;
    }

    /**
     * Checks that search asks for log-in first, then searches, follows a tapped result locally and
     * on the server, and shows it in the overview with a status.
     */
    @Test
    public void searchIsGatedThenFollowsATappedResultShownWithItsStatus() throws Exception {
        MmtApplication app = MmtApplication.getApp();
        MainActivity main = server.launchDuringEvent(20);
        LiveTrackingOverviewFragment overview = openOverview(main);

        overview.getView().findViewById(R.id.button_search_participants).performClick();
        HomeDriver.idle();
        assertTrue("log-in asked", loginAsked(main));
        HomeDriver.logIn(main);

        SearchView search = openSearch(main, overview);
        ListView results = overview.getView().findViewById(R.id.participant_search_list);
        TextView noResults = overview.getView().findViewById(R.id.live_tracking_header_no_results_found);
        // A query no one matches must fill the no-results header with the app's string before real
        // queries are tried.
        search.setQuery("nobody-by-that-name", false);
        HomeDriver.waitFor(() -> main.getString(R.string.event_timing_live_tracking_no_search_results).equals(noResults.getText().toString()));
        search.setQuery("de", false);   // de Wit, Demir, Dekker
        // With more than one hit, the add-all button is expected to show.
        HomeDriver.waitFor(() -> results.getAdapter().getCount() > 1);
        assertEquals(View.VISIBLE, overview.getView().findViewById(R.id.live_tracking_search_button_add_all).getVisibility());
        search.setQuery("Demir", false);
        // Narrowed to one name, the single result must be the registration with chipcode C1002.
        HomeDriver.waitFor(() -> results.getAdapter().getCount() == 1
                && "C1002".equals(((Registration) results.getAdapter().getItem(0)).Chipcode));
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        HomeDriver.idle();

        // The tap must follow exactly that runner locally; the server side is then awaited for the
        // user's guid and event 2210, by external id R1002.
        List<Registration> followed = app.getLiveTrackingManager().mCurrentlyTrackingParticipants;
        assertEquals(1, followed.size());
        assertEquals("C1002", followed.get(0).Chipcode);
        HomeDriver.waitFor(() -> server.get().getFollowed(app.getUserGuid(), 2210).contains("R1002"),
                () -> String.valueOf(server.get().getFollowed(app.getUserGuid(), 2210)));
        RecyclerView list = main.findViewById(R.id.live_tracking_overview_list);
        // Laying the list out on each check creates its rows; the first row's state text must be
        // non-empty, so the followed runner shows with a status.
        HomeDriver.waitFor(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 1000, 3000);
            TextView state = list.getChildCount() == 0 ? null : list.getChildAt(0).findViewById(R.id.live_tracking_state);
            return HomeDriver.texts(list).contains("Demir") && state != null && state.getText().length() > 0;
        }, () -> HomeDriver.texts(list));
    }

    /**
     * Checks that track me asks for log-in while logged out, opens the bib claim wizard once
     * logged in, and opens the user's own registration after a bib is claimed.
     */
    @Test
    public void trackMeAsksLogInThenOpensTheBibClaimWizardOrTheOwnRegistration() throws Exception {
        MainActivity main = server.launchDuringEvent(20);
        LiveTrackingOverviewFragment overview = openOverview(main);
        overview.getView().findViewById(R.id.button_track_me).performClick();
        HomeDriver.idle();
        assertTrue("log-in asked", loginAsked(main));
        // The tap while logged out starts no activity; the log-in prompt is its only effect.
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        HomeDriver.logIn(main);
        overview.getView().findViewById(R.id.button_track_me).performClick();
        HomeDriver.idle();
        // Logged in with no claimed bib, the tap must start RaceOnboardingActivity.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(RaceOnboardingActivity.class.getName(), started.getComponent().getClassName());

        // back from the wizard with a claimed bib (stored as it does): track me opens the user's own registration
        MmtApplication app = MmtApplication.getApp();
        // Pausing and resuming the launch's controller brings the screen back as returning from
        // the wizard does; the external id is saved in between, and the wait below shows the
        // resumed screen follows that registration.
        HomeDriver.controller.pause();
        LiveTrackingSettings.saveParticipantExternalId(app, registration("R1001", "C1001", 2210));
        HomeDriver.controller.resume();
        HomeDriver.waitFor(() -> app.getLiveTrackingManager().isBeingTracked("R1001"));
        overview.getView().findViewById(R.id.button_track_me).performClick();
        HomeDriver.idle();
        Fragment own = HomeDriver.content(main);
        assertTrue(String.valueOf(own), own instanceof ParticipantDetailFragment);
        HomeDriver.waitFor(() -> HomeDriver.texts(own.getView()).contains("Sanne"));
        assertEquals(View.VISIBLE, own.getView().findViewById(R.id.participant_detail_fragment_buttons_participants).getVisibility());
    }

    /**
     * Builds MainActivity twice with the wizard's completion extras: without an external id it
     * must hold one overview even after a pause and resume, with one it must show that runner's
     * page and still navigate from the drawer.
     */
    @Test
    public void theWizardsEndShowsTheOverviewOnceOrTheClaimedRunnerWithTheDrawerAtWork() throws Exception {
        MmtApplication app = MmtApplication.getApp();
        // These activities are built here rather than through HomeDriver.launch, so the current
        // event is set by hand as launch would.
        MultiEventSettingsHelper.setCurrentMultiEventId(app, HomeDriver.EVENT_ID);
        // ended without a bib: one overview, also after coming back to the screen
        Intent done = new Intent(app, MainActivity.class).putExtra(RaceOnboardingActivity.WIZARD_COMPLETED, true);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, done).setup();
        HomeDriver.idle();
        // Pausing and resuming imitates leaving and coming back; the count of exactly one overview
        // fragment shows the resume adds no second one.
        first.pause().resume();
        HomeDriver.idle();
        assertEquals(1, first.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LiveTrackingOverviewFragment).count());
        // The first activity is paused and stopped before the second is built.
        first.pause().stop();

        // with the claimed bib's runner: the runner's page, and the drawer leads on from there
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(RaceOnboardingActivity.WIZARD_COMPLETED, true)
                        .putExtra(RaceOnboardingActivity.WIZARD_EXTERNALID, "R1001")).setup().get();
        HomeDriver.waitFor(() -> HomeDriver.content(main) instanceof ParticipantDetailFragment);
        // The drawer must still navigate from the runner's page: choosing news replaces it with
        // the updates screen.
        HomeDriver.drawer(main, R.id.nav_news);
        assertTrue(String.valueOf(HomeDriver.content(main)), HomeDriver.content(main) instanceof EventUpdatesFragment);
    }

    /**
     * Fills the followed list up to the cap, then checks that a new follow is refused with a
     * dialog, a repeat follow is ignored, and unfollows free places and reach the server.
     */
    @Test
    public void followKeepsTheCapOf25AndUnfollowTellsTheServer() throws Exception {
        MmtApplication app = MmtApplication.getApp();
        MainActivity main = server.launchDuringEvent(20);
        HomeDriver.logIn(main);
        List<Registration> followed = app.getLiveTrackingManager().mCurrentlyTrackingParticipants;
        // The manager's list is filled directly with 25 made-up registrations, putting the app at
        // the cap.
        for (int i = 0; i < 25; i++) followed.add(registration("X" + i, "CX" + i, 2210));

        // A follow request for a new runner at the cap must leave the count at 25 and show a
        // dialog.
        EventBus.getDefault().post(new FollowRequestEvent(main, true, registration("R1002", "C1002", 2210), new FollowRequest()));
        HomeDriver.idle();
        assertEquals(25, followed.size());
        Dialog refused = ShadowDialog.getLatestDialog();
        assertNotNull("cap message shown", refused);
        refused.dismiss();

        // following one already followed again is no 26th follow
        EventBus.getDefault().post(new FollowRequestEvent(main, true, registration("X3", "CX3", 2210), new FollowRequest()));
        HomeDriver.idle();
        assertEquals(25, followed.size());
        // The latest dialog must still be the one just dismissed, so the repeat follow raised no
        // new refusal.
        assertTrue("no second refusal", ShadowDialog.getLatestDialog() == refused);

        // Unfollowing the first entry frees a place, so the follow posted right after is accepted
        // and the count is back at 25.
        EventBus.getDefault().post(new FollowRequestEvent(main, false, followed.get(0), new FollowRequest()));
        EventBus.getDefault().post(new FollowRequestEvent(main, true, registration("R1002", "C1002", 2210), new FollowRequest()));
        HomeDriver.idle();
        assertEquals(25, followed.size());
        HomeDriver.waitFor(() -> server.get().getFollowed(app.getUserGuid(), 2210).contains("R1002"));
        // The test takes the last entry to be the runner just followed; unfollowing it must reach
        // the server and leave 24.
        EventBus.getDefault().post(new FollowRequestEvent(main, false, followed.get(followed.size() - 1), new FollowRequest()));
        HomeDriver.waitFor(() -> !server.get().getFollowed(app.getUserGuid(), 2210).contains("R1002"));
        assertEquals(24, followed.size());
    }

    /**
     * Launches event 2208 with one stored follow and checks that the overview leads with replay
     * controls that play and that stop updating once the screen is left.
     */
    @Test
    public void afterTheEventTheOverviewOffersTheReplay() throws Exception {
        MmtApplication app = MmtApplication.getApp();
        // Saved before launch so the app starts already following this runner of event 2208.
        LiveTrackingSettings.saveFollowingRegistrations(app, Arrays.asList(registration("R2002", "C2002", 2208)), 2208);
        MainActivity main = HomeDriver.launch(2208);
        openOverview(main);
        HomeDriver.waitFor(() -> app.getLiveTrackingManager().mCurrentlyTrackingParticipants.size() == 1);

        // the event is over: once the positions are in, the replay controls head the list
        RecyclerView list = main.findViewById(R.id.live_tracking_overview_list);
        // Two adapter items and two laid-out rows are expected: the replay header and the one
        // followed runner.
        HomeDriver.waitFor(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 1000, 3000);
            return list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2;
        });
        TextView status = list.getChildAt(0).findViewById(R.id.live_tracking_playback_status_text);
        assertEquals(main.getString(R.string.event_timing_live_tracking_playback_paused), status.getText().toString());
        // The label changes straight after the click, with no idle in between.
        list.getChildAt(0).findViewById(R.id.live_tracking_expired_play_btn).performClick();
        assertEquals(main.getString(R.string.event_timing_live_tracking_playback_playing), status.getText().toString());
        HomeDriver.waitFor(() -> HomeDriver.texts(list).contains("Kok"));

        // back home, the replay controls that were left follow the replay no more
        View header = list.getChildAt(0);
        ProgressBar progress = header.findViewById(R.id.live_tracking_playback_progressbar);
        main.onBackPressed();
        HomeDriver.idle();
        assertFalse(header.isAttachedToWindow());
        int shown = progress.getProgress();
        // The first value posted is chosen to differ from the bar's shown progress, 0 when that is
        // above zero and 1 otherwise, so an unchanged bar shows the detached header ignored the
        // update.
        EventBus.getDefault().post(new ReplayInterfaceUpdateEvent(shown > 0 ? 0 : 1, 0));
        assertEquals(shown, progress.getProgress());
    }

    /**
     * On event 2208 the News tile's call must target that event, and the logged-in search must
     * find a runner who is only in that event.
     */
    @Test
    public void onAnotherEventTheNewsTileAndTheSearchAreThatEventsOwn() throws Exception {
        MainActivity main = HomeDriver.launch(2208);
        // LiveRule.field fetches getEventNewsUpdatesCall from the News tile; the call's request
        // path must end in event 2208.
        Call<?> newsCall = LiveRule.field(OverviewNewsCard.class, "getEventNewsUpdatesCall", HomeDriver.tile(main, "News"));
        assertEquals("/event/newsupdates/2208", newsCall.request().url().encodedPath());

        HomeDriver.logIn(main);
        LiveTrackingOverviewFragment overview = openOverview(main);
        openSearch(main, overview).setQuery("Kok", false);   // Ruben Kok runs in 2208 only
        ListView results = overview.getView().findViewById(R.id.participant_search_list);
        // Exactly one result with chipcode C2002 must come back.
        HomeDriver.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1
                && "C2002".equals(((Registration) results.getAdapter().getItem(0)).Chipcode));
    }

    /** The overview's search field, opened as a logged-in user does from its button. */
    private static SearchView openSearch(MainActivity main, LiveTrackingOverviewFragment overview) {
        // The menu is rebuilt and idled so the search item exists; the button click then opens the
        // search, and the item's action view is the field returned.
        main.invalidateOptionsMenu();
        HomeDriver.idle();
        MenuItem item = shadowOf(main).getOptionsMenu().findItem(R.id.search_participants);
        overview.getView().findViewById(R.id.button_search_participants).performClick();
        HomeDriver.idle();
        return (SearchView) MenuItemCompat.getActionView(item);
    }

    /**
     * Builds a bare registration that uses the external id as display name, so lists show the id
     * for these made-up runners.
     */
    private static Registration registration(String externalId, String chip, int eventId) {
        Registration r = new Registration();
        r.EventId = eventId;
        r.ExternalId = externalId;
        r.Chipcode = chip;
        r.DisplayName = externalId;
        return r;
    }
}
