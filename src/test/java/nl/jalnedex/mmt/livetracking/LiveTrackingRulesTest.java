package nl.jalnedex.mmt.livetracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.MapView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import nl.jalnedex.core.gis.Coordinate;
import nl.jalnedex.core.gis.CoordinateUtil;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.MapCourseHelper;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.api.models.livenew.EventRacesModel;
import nl.jalnedex.mmt.api.models.livenew.FollowRequest;
import nl.jalnedex.mmt.api.models.livenew.GetPositionResponse;
import nl.jalnedex.mmt.api.models.livenew.LiveRacePosition;
import nl.jalnedex.mmt.api.models.livenew.ParticipantSummary;
import nl.jalnedex.mmt.jobs.live.testing.LiveRule;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/**
 * The rules live tracking rests on: the followed list (one entry per participant, at most 25),
 * the display loop that moves participants along their course between server updates, and the
 * cached race list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MmtApplication.class)
public class LiveTrackingRulesTest {

    /**
     * The live-window end as it was before the display-loop test changed it; it stays null when
     * that test did not run, and the configuration is then left alone.
     */
    private Date savedTill;

    @After
    public void restoreConfiguration() {
        // Puts back the original end of the live window so later tests see the configured value.
        if (savedTill != null) {
            EventAppConfigManager.getInstance(MmtApplication.getApp()).getEventConfigurationModel().Configuration.LiveTrackingAvailableTillUtc = savedTill;
        }
        EventRacesHelper.reset();
    }

    /**
     * The chip code is derived as "CC" plus the id, and stays null for a null id. The display name
     * is always set, even as "Runner null".
     */
    private static Registration registration(String externalId) {
        Registration registration = new Registration();
        registration.ExternalId = externalId;
        registration.Chipcode = externalId == null ? null : "CC" + externalId;
        registration.DisplayName = "Runner " + externalId;
        return registration;
    }

    @Test
    public void followListKeepsOneEntryPerParticipantAndRefusesThe26th() {
        LiveTrackingManager manager = MmtApplication.getApp().getLiveTrackingManager();
        // The manager belongs to the application, so any follows from earlier in the process are
        // cleared before counting.
        manager.resetFollowingRegistrations();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        for (int i = 1; i <= 25; i++) {
            FollowRequestHelper.followParticipant(activity, registration("p" + i), new FollowRequest(), false);
        }
        assertEquals(25, manager.mCurrentlyTrackingParticipants.size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Following someone already followed replaces the old entry instead of adding one.
        Registration again = registration("p3");
        FollowRequestHelper.followParticipant(activity, again, new FollowRequest(), false);
        assertEquals(25, manager.mCurrentlyTrackingParticipants.size());
        // The repeated follow of p3 leaves the new Registration object as the last entry (index
        // 24), so the old p3 entry is removed and the new one is appended at the end.
        assertSame(again, manager.mCurrentlyTrackingParticipants.get(24));

        // The 26th is refused with an error dialog that names the maximum.
        FollowRequestHelper.followParticipant(activity, registration("p26"), new FollowRequest(), false);
        assertEquals(25, manager.mCurrentlyTrackingParticipants.size());
        assertFalse(manager.isBeingTracked("p26"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(shadowOf(dialog).getMessage().toString().contains("25"));
        // The dialog title is the app's generic error string, and the message contains the limit
        // of 25.
        assertEquals(activity.getString(nl.jalnedex.mmt.R.string.error), shadowOf(dialog).getTitle().toString());

        // Searches follow with the application context, where no dialog can be shown.
        FollowRequestHelper.followParticipant(MmtApplication.getApp().getApplicationContext(), registration("p27"), new FollowRequest(), false);
        assertEquals(25, manager.mCurrentlyTrackingParticipants.size());
        // With the application context the refusal shows up as a toast containing 25 instead of a
        // dialog.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("25"));

        // A participant without an external id cannot be followed; unfollowing frees a place.
        FollowRequestHelper.unFollowParticipant(again);
        assertFalse(manager.isBeingTracked("p3"));
        FollowRequestHelper.followParticipant(activity, registration(null), new FollowRequest(), false);
        assertEquals(24, manager.mCurrentlyTrackingParticipants.size());
        FollowRequestHelper.followParticipant(activity, registration("p26"), new FollowRequest(), false);
        assertTrue(manager.isBeingTracked("p26"));
    }

    @Test
    public void displayLoopMovesStartedParticipantsAlongTheCourseUntilReplayIsPaused() throws Exception {
        MmtApplication app = MmtApplication.getApp();
        LiveTrackingManager manager = app.getLiveTrackingManager();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        // About 1.1 km straight north.
        final List<Coordinate> course = Arrays.asList(new Coordinate(52.0, 5.0), new Coordinate(52.01, 5.0));
        // The anonymous helper hands out the course only for track 7, the race id position() gives
        // both participants, and null for any other track.
        manager.setMapCourseHelper(new MapCourseHelper(activity, new MapView(activity), null, activity) {
            @Override
            public List<Coordinate> getTrackCourse(int trackId) {
                return trackId == 7 ? course : null;
            }
        });

        LiveRacePosition runner = position(ParticipantSummary.State.STARTED, 100);
        LiveRacePosition finished = position(ParticipantSummary.State.FINISHED, 500);
        GetPositionResponse response = new GetPositionResponse();
        response.LiveRacePositions = new ArrayList<>(Arrays.asList(runner, finished));
        // The response is put in by reflection, so no server call is involved; the display loop
        // works on these two positions.
        setField(manager, "mGetPositionResponse", response);

        savedTill = EventAppConfigManager.getInstance(app).getEventConfigurationModel().Configuration.LiveTrackingAvailableTillUtc;
        // The live window now ends a day from now, so the first frame runs as live tracking rather
        // than replay.
        EventAppConfigManager.getInstance(app).getEventConfigurationModel().Configuration.LiveTrackingAvailableTillUtc =
                new Date(System.currentTimeMillis() + 24 * 3600 * 1000L);

        // Ten seconds since the last frame at 36 km/h (10 m/s) is about 100 m further.
        setField(manager, "mLastDataUpdate", new Date(System.currentTimeMillis() - 10000));
        // Worked number: 10 s at 36 km/h (10 m/s) adds 100 m to the runner's 100 m, so 200 ± 2 m
        // is expected.
        manager.mDisplayRunnable.run();

        assertEquals(200, runner.position.distanceFromStartInM, 2);
        // The expected point is looked up on the same course at 200 m, about 0.0018 degrees north
        // of the start. The tolerance of 0.00003 degrees is a few metres, and the longitude stays
        // at 5.0 because the course runs due north.
        Coordinate expected = CoordinateUtil.coordinateAtDistance(course, 200);
        assertEquals(expected.Latitude, runner.position.latitude, 0.00003);
        assertEquals(5.0, runner.position.longitude, 0.000001);
        // A finished participant keeps the position the server gave.
        assertEquals(500, finished.position.distanceFromStartInM);
        // position() never sets a latitude, so 0.0 shows that the loop wrote no coordinate for the
        // finished participant.
        assertEquals(0.0, finished.position.latitude, 0.0);

        // After the live window a paused replay leaves every position where it is.
        EventAppConfigManager.getInstance(app).getEventConfigurationModel().Configuration.LiveTrackingAvailableTillUtc =
                new Date(System.currentTimeMillis() - 3600 * 1000L);
        manager.mPlaybackIsPaused = true;
        // Even with 10 s passed since the last frame, the paused replay must not move the runner.
        int before = runner.position.distanceFromStartInM;
        setField(manager, "mLastDataUpdate", new Date(System.currentTimeMillis() - 10000));
        manager.mDisplayRunnable.run();
        assertEquals(before, runner.position.distanceFromStartInM);

        // A replay played backwards moves the runner and the playback date back.
        long splitMillis = System.currentTimeMillis() - 3 * 3600 * 1000L;
        setField(manager, "mCurrentPlaybackDate", new Date(splitMillis));
        manager.mPlaybackIsPaused = false;
        // Speed index 2 taken from the manager's own table; one frame after 100 ms must move the
        // playback date back exactly 60000 ms and the runner back along the course.
        manager.mPlaybackIntervalInSeconds = LiveTrackingManager.PLAYBACK_SPEEDS[2];
        setField(manager, "mLastDataUpdate", new Date(System.currentTimeMillis() - 100));
        manager.mDisplayRunnable.run();
        assertTrue(runner.position.distanceFromStartInM < before);
        // LiveRule.field reads the private playback date back by reflection for the exact
        // comparison.
        assertEquals(splitMillis - 60000, LiveRule.<Date>field(LiveTrackingManager.class, "mCurrentPlaybackDate", manager).getTime());
    }

    private static LiveRacePosition position(ParticipantSummary.State state, int distance) {
        LiveRacePosition position = new LiveRacePosition();
        position.raceId = 7;
        // The chip code comes from the distance, so the two positions differ; the speed of 36 km/h
        // gives the 10 m/s used above.
        position.chipCode = "CC" + distance;
        position.position = new ParticipantSummary(state);
        position.position.distanceFromStartInM = distance;
        position.position.speedInKmH = 36;
        return position;
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the named field must be
        // declared there and not in a superclass, or NoSuchFieldException is thrown.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * EventBus calls only public subscriber methods; the catcher keeps the last posted model so
     * waitFor can poll it.
     */
    public static class RacesCatcher {
        EventRacesModel model;

        @Subscribe
        public void onEvent(EventRacesModel model) {
            this.model = model;
        }
    }

    @Test
    public void raceListIsFetchedWhenFirstAskedAndThenServedFromTheCache() throws Exception {
        StandInServer.shared();
        RacesCatcher catcher = new RacesCatcher();
        EventBus.getDefault().register(catcher);
        try {
            EventRacesHelper.reset();
            // Nothing cached: null now, the model is posted once it arrives.
            assertNull(EventRacesHelper.getEventRacesModel());
            waitFor(() -> catcher.model != null);

            EventRacesModel model = catcher.model;
            assertFalse(model.Races.isEmpty());
            EventRacesModel.EventRaceSummary race = model.Races.get(0);
            // Lookups by id return the same summary object held in the cached model, and null for
            // an id such as -1 that no race has.
            assertSame(race, EventRacesHelper.getRaceSummary(race.Id));
            assertNull(EventRacesHelper.getRaceSummary(-1));
            assertSame(model, EventRacesHelper.getEventRacesModel());

            // After a reset (another event chosen) the old races are gone until fetched again.
            EventRacesHelper.reset();
            assertNull(EventRacesHelper.getRaceSummary(race.Id));
        } finally {
            // Unregistered in finally, so a failed assertion does not leave the catcher registered
            // on the default bus.
            EventBus.getDefault().unregister(catcher);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for at most 30 s of real time. Each round idles the main looper so posts queued to
        // the main thread run, then sleeps 20 ms. The final assert re-checks the condition, so one
        // met just at the deadline still passes.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
