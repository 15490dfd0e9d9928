/*
 * Drives the live-tracking detail screen under Robolectric. Each test opens the app from a
 * live-tracking link through the LiveRule's server, logs in, and waits until the followed
 * participants and the race summary are in place. It then opens a participant's detail from the
 * overview list. The server clock, set in minutes after the event's start, decides whether a
 * detail shows a countdown, stats and splits, or a final state. followByLink must run before
 * openDetail, and a test goes back to the overview with onBackPressed and idle before it opens the
 * next detail.
 */
package nl.jalnedex.mmt.jobs.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.fragments.event.livetracking.LiveTrackingMapFragment;
import nl.jalnedex.mmt.fragments.event.livetracking.ParticipantDetailFragment;
import nl.jalnedex.mmt.jobs.home.testing.HomeDriver;
import nl.jalnedex.mmt.jobs.live.testing.LiveRule;
import nl.jalnedex.mmt.livetracking.EventRacesHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A followed participant's detail from the overview: its cards, push, share, map, unfollow. */
@RunWith(RobolectricTestRunner.class)
public class ParticipantDetailJobTest {

    @Rule
    public LiveRule server = new LiveRule();

    /** The app opened from a live-tracking link for these chip codes at {@code minutes} after the start, logged in. */
    private MainActivity followByLink(int minutes, String... chips) throws Exception {
        MmtApplication app = MmtApplication.getApp();
        MainActivity main = server.openLink(minutes, chips);
        HomeDriver.logIn(main);
        // One tracked participant is expected per chip code passed, so with two codes the wait
        // ends at a size of exactly 2.
        HomeDriver.waitFor(() -> app.getLiveTrackingManager().mCurrentlyTrackingParticipants.size() == chips.length);
        // the detail reads the event's races when it resumes and draws no card without them
        HomeDriver.waitFor(() -> EventRacesHelper.getRaceSummary(101) != null);
        return main;
    }

    /** Taps the overview row of the participant with this name and waits for the detail's cards. */
    private static Fragment openDetail(MainActivity main, String name) throws Exception {
        RecyclerView list = main.findViewById(R.id.live_tracking_overview_list);
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // hand the found row out to this method.
        View[] row = new View[1];
        HomeDriver.waitFor(() -> {
            // The list is measured and laid out again on every attempt, so rows for items the
            // adapter received since the last try get bound and can be searched.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 3000);
            for (int i = 0; i < list.getChildCount(); i++) {
                // No break: if several rows contain the name, the last one found is the one
                // clicked.
                if (HomeDriver.texts(list.getChildAt(i)).contains(name)) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        }, () -> HomeDriver.texts(list));
        row[0].performClick();
        HomeDriver.idle();
        Fragment detail = HomeDriver.content(main);
        assertTrue(String.valueOf(detail), detail instanceof ParticipantDetailFragment);
        // the positions come with the app's next poll or display tick when the last ones lack this runner
        HomeDriver.waitFor(() -> {
            // Each attempt advances the main looper by 1000 ms, so scheduled polls and display
            // ticks can run before the texts and the progress indicator are checked.
            HomeDriver.idleFor(1000);
            return HomeDriver.texts(detail.getView()).contains(name)
                    && main.findViewById(R.id.participant_activity_loading_progress).getVisibility() != View.VISIBLE;
        }, () -> name + " loading: " + main.findViewById(R.id.participant_activity_loading_progress).getVisibility()
                        + " " + HomeDriver.texts(detail.getView()));
        return detail;
    }

    private static boolean hasCard(Fragment detail, int container) {
        // A card counts as shown when its container holds at least one child. If the container
        // were missing from the layout, findViewById would return null and this would throw
        // instead of returning false.
        return ((ViewGroup) detail.getView().findViewById(container)).getChildCount() > 0;
    }

    @Test
    public void detailShowsTheCardsAndFollowsPushSharesMapsAndUnfollows() throws Exception {
        MmtApplication app = MmtApplication.getApp();
        // Two followed participants at 20 minutes into the event: one whose run has not started
        // yet, and one already racing.
        MainActivity main = followByLink(20, "C1002", "C1010");

        // the fun run has not started yet: a countdown
        Fragment waiting = openDetail(main, "Peters");
        HomeDriver.waitFor(() -> hasCard(waiting, R.id.participant_activity_card_countdown_container));
        main.onBackPressed();
        HomeDriver.idle();

        Fragment detail = openDetail(main, "Demir");
        HomeDriver.waitFor(() -> hasCard(detail, R.id.participant_activity_card_stats_container)
                && hasCard(detail, R.id.participant_activity_card_splits_container));
        // A racing participant gets stats and splits, and the countdown container stays empty.
        assertTrue(!hasCard(detail, R.id.participant_activity_card_countdown_container));

        // push for this participant on: the server keeps the choice, the user is told
        detail.getView().findViewById(R.id.participant_activity_button_notification).performClick();
        HomeDriver.idle();
        // The latest toast's text doubles as the failure message, so a wrong toast shows what was
        // said.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Demir"));

        // share the live-tracking link
        shadowOf(main).clickMenuItem(R.id.action_share);
        // Sharing starts a chooser, and the actual send intent with the link text is wrapped
        // inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertNotNull(chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("C1002"));

        // unfollow
        TextView follow = detail.getView().findViewById(R.id.live_tracking_detail_follow_button_text);
        assertEquals(main.getString(R.string.event_timing_live_tracking_following), follow.getText().toString());
        detail.getView().findViewById(R.id.live_tracking_detail_follow_button).performClick();
        HomeDriver.idle();
        assertEquals(main.getString(R.string.event_timing_live_tracking_follow), follow.getText().toString());
        // Unfollowing removes only this participant locally, so one of the two followed
        // participants remains.
        assertEquals(1, app.getLiveTrackingManager().mCurrentlyTrackingParticipants.size());
        // The server's list of followed participants is polled, because it changes only once the
        // request has completed.
        HomeDriver.waitFor(() -> !server.get().getFollowed(app.getUserGuid(), 2210).contains("R1002"));

        // show on the map
        detail.getView().findViewById(R.id.participant_activity_button_show_on_map).performClick();
        HomeDriver.idle();
        assertTrue(HomeDriver.content(main) instanceof LiveTrackingMapFragment);
    }

    @Test
    public void outAfterTheCutOffShowsDidNotFinishDisqualifiedAndDidNotStart() throws Exception {
        // At 150 minutes the cut-off has passed, so each of these three chips should show a final
        // state rather than positions.
        MainActivity main = followByLink(150, "C1007", "C1008", "C1009");
        String[][] cases = {
                {"Mulder", main.getString(R.string.event_timing_live_tracking_participant_state_did_not_finish)},
                {"Bos", main.getString(R.string.event_timing_live_tracking_participant_state_disqualified)},
                {"Vos", main.getString(R.string.event_timing_live_tracking_participant_state_did_not_start)}};
        for (String[] c : cases) {
            Fragment detail = openDetail(main, c[0]);
            // On timeout the message gives the participant's name and every text the detail shows.
            HomeDriver.waitFor(() -> HomeDriver.texts(detail.getView()).contains(c[1]), () -> c[0] + ": " + HomeDriver.texts(detail.getView()));
            main.onBackPressed();
            HomeDriver.idle();
        }
    }
}
