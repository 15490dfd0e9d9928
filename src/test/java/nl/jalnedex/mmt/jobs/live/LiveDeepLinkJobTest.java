package nl.jalnedex.mmt.jobs.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.fragments.event.livetracking.LiveTrackingOverviewFragment;
import nl.jalnedex.mmt.jobs.home.testing.HomeDriver;
import nl.jalnedex.mmt.jobs.live.testing.LiveRule;
import nl.jalnedex.mmt.util.settings.MultiEventSettingsHelper;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J2 job 6: a link with chipcodes opens the overview and follows those participants. */
@RunWith(RobolectricTestRunner.class)
public class LiveDeepLinkJobTest {

    @Rule
    public LiveRule server = new LiveRule();

    @Test
    public void chipcodeLinkFollowsBothAndShowsOverview() throws Exception {
        server.get().setNow(new Date(server.get().getEventStart(2210).getTime() + 20 * 60000L));
        server.configurationFetched();
        MmtApplication app = MmtApplication.getApp();
        MultiEventSettingsHelper.setCurrentMultiEventId(app, HomeDriver.EVENT_ID);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mmt://live?chipcode=C1001&chipcode=C1002&chipcode=NOPE"))
                .setClassName(app, MainActivity.class.getName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        HomeDriver.idle();
        assertTrue(HomeDriver.content(main) instanceof LiveTrackingOverviewFragment);
        HomeDriver.waitFor(() -> app.getLiveTrackingManager().mCurrentlyTrackingParticipants.size() >= 2);
        List<Registration> followed = app.getLiveTrackingManager().mCurrentlyTrackingParticipants;
        List<String> ids = new ArrayList<>();
        for (Registration r : followed) ids.add(r.Chipcode);
        assertTrue(ids.toString(), ids.contains("C1001") && ids.contains("C1002"));
        assertEquals(2, followed.size());
        RecyclerView list = (RecyclerView) main.findViewById(R.id.live_tracking_overview_list);
        HomeDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 2);
    }
}
