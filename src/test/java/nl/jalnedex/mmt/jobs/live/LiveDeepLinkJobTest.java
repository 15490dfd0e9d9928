/*
 * Checks that opening a link with chipcodes through LiveRule shows the live tracking overview and
 * makes the app follow the participants the codes name.
 */
package nl.jalnedex.mmt.jobs.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.fragments.event.livetracking.LiveTrackingOverviewFragment;
import nl.jalnedex.mmt.jobs.home.testing.HomeDriver;
import nl.jalnedex.mmt.jobs.live.testing.LiveRule;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A link with chipcodes opens the overview and follows those participants. */
@RunWith(RobolectricTestRunner.class)
public class LiveDeepLinkJobTest {

    @Rule
    public LiveRule server = new LiveRule();

    @Test
    public void chipcodeLinkFollowsBothAndShowsOverview() throws Exception {
        MmtApplication app = MmtApplication.getApp();
        // Three codes go in; the assertions below require exactly two followed afterwards, C1001
        // and C1002, so the third code must add no follow.
        MainActivity main = server.openLink(20, "C1001", "C1002", "NOPE");
        assertTrue(HomeDriver.content(main) instanceof LiveTrackingOverviewFragment);
        // The wait stops at two or more, and the later size check of exactly two catches any extra
        // follow.
        HomeDriver.waitFor(() -> app.getLiveTrackingManager().mCurrentlyTrackingParticipants.size() >= 2);
        List<Registration> followed = app.getLiveTrackingManager().mCurrentlyTrackingParticipants;
        List<String> ids = new ArrayList<>();
        for (Registration r : followed) ids.add(r.Chipcode);
        assertTrue(ids.toString(), ids.contains("C1001") && ids.contains("C1002"));
        assertEquals(2, followed.size());
        RecyclerView list = main.findViewById(R.id.live_tracking_overview_list);
        // The overview's list must get an adapter with at least two items before the test passes.
        HomeDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 2);
    }
}
