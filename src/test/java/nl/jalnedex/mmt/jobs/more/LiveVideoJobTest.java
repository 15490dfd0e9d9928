/*
 * Runs the app in landscape with the server clock 30 minutes into event 2210, opens that event,
 * and drives the VideoStreamingFragment's DraggablePanel with synthetic touch events. A tap, a
 * short drag, a long drag and the close button are each checked against the panel's collapsed
 * state and percent, the player's playing state, and the window's fullscreen flag. Finally the
 * clock jumps to 600 minutes after the start. The test then waits past one
 * LIVE_VIDEO_UPDATER_INTERVAL so that the fragment's poll sees no stream.
 */
package nl.jalnedex.mmt.jobs.more;

import static nl.jalnedex.mmt.jobs.testing.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.Date;

import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.jobs.testing.FreshProcessApp;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.activities.MultiEventActivity;
import nl.jalnedex.mmt.testing.StandInServerRule;
import nl.jalnedex.mmt.ui.livevideo.DraggablePanel;
import nl.jalnedex.mmt.ui.livevideo.VideoStreamingFragment;
import nl.jalnedex.mmt.ui.livevideo.VideoStreamingView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The live video overlay while the event runs: opened with a tap, dragged, full screen, closed; ended after the race. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshProcessApp.class, qualifiers = "land")
public class LiveVideoJobTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    /**
     * Sends one single-pointer event at x 20 and the given y, with its down time and event time
     * both set to now. Each gesture is therefore built from separate DOWN, MOVE and UP calls on
     * the same view.
     */
    private static void touch(View v, int action, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 20, y, 0));
    }

    private static boolean fullscreen(MainActivity main) {
        // Full screen is read from the SYSTEM_UI_FLAG_FULLSCREEN bit of the decor view's system UI
        // visibility.
        return (main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void duringTheRaceTheVideoOpensDragsGoesFullScreenAndCloses() {
        MmtApplication app = MmtApplication.getApp();
        // 30 minutes after event 2210's start puts the app inside the live window, where the
        // overlay is offered.
        server.get().setNow(new Date(server.get().getEventStart(2210).getTime() + 30 * 60000L));
        MultiEventActivity picker = follow(launch(), MultiEventActivity.class);
        // the server's configuration replaces the bundled one a few seconds after the start
        wacht(6);
        // The event is tapped only once the server configuration reports live tracking as
        // available.
        waitFor(() -> EventAppConfigManager.getInstance(app).isLiveTrackingCurrentlyAvailable());
        tapEvent(picker, 2210);
        MainActivity main = follow(picker, MainActivity.class);

        // The overlay is found by its fragment tag; a null result means no video is offered while
        // live.
        VideoStreamingFragment video = (VideoStreamingFragment) main.getSupportFragmentManager()
                .findFragmentByTag("VideoStreamingFragment");
        assertNotNull("no video overlay while live", video);
        DraggablePanel panel = video.getView().findViewById(R.id.draggable_panel);
        VideoStreamingView player = video.getView().findViewById(R.id.video_streaming_view);
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        assertTrue(panel.isCollapsed());
        assertFalse(player.isPlaying());

        // a tap opens it full screen and plays the stream
        touch(panel, MotionEvent.ACTION_DOWN, 10);
        touch(panel, MotionEvent.ACTION_UP, 10);
        wacht(1);
        assertFalse(panel.isCollapsed());
        assertTrue(player.isPlaying());
        assertTrue(fullscreen(main));

        // dragged down a little it springs back; dragged most of the way it goes to the corner
        touch(panel, MotionEvent.ACTION_DOWN, 10);
        touch(panel, MotionEvent.ACTION_MOVE, 60);
        // While the finger is down the panel follows it, so a 50-pixel move from y 10 to 60
        // already lowers the percent below 1.
        assertTrue(panel.getPercent() < 1f);
        touch(panel, MotionEvent.ACTION_UP, 60);
        wacht(1);
        assertEquals(1f, panel.getPercent(), 0f);
        touch(panel, MotionEvent.ACTION_DOWN, 10);
        // The move covers 80 percent of the display height; on a 1000-pixel-high display it would
        // end at y 810.
        touch(panel, MotionEvent.ACTION_MOVE, 10 + main.getResources().getDisplayMetrics().heightPixels * 0.8f);
        touch(panel, MotionEvent.ACTION_UP, 10 + main.getResources().getDisplayMetrics().heightPixels * 0.8f);
        wacht(1);
        assertTrue(panel.isCollapsed());
        assertFalse(fullscreen(main));
        assertTrue("the stream plays on in the corner", player.isPlaying());

        // the close button stops it
        touch(panel, MotionEvent.ACTION_DOWN, 10);
        touch(panel, MotionEvent.ACTION_UP, 10);
        wacht(1);
        video.getView().findViewById(R.id.close_video_streaming_button).performClick();
        wacht(1);
        assertTrue(panel.isCollapsed());
        assertFalse(player.isPlaying());
        assertFalse(fullscreen(main));

        // the races are over: the next poll finds no stream, and a tap only says so
        server.get().setNow(new Date(server.get().getEventStart(2210).getTime() + 600 * 60000L));
        // Waits one updater interval, in whole seconds, plus one second, so that at least one poll
        // runs after the clock moves. An interval of 30000 ms, for example, gives a 31-second
        // wait.
        wacht((int) (VideoStreamingFragment.LIVE_VIDEO_UPDATER_INTERVAL / 1000) + 1);
        waitFor(() -> app.getString(R.string.live_video_stopped_playing).equals(ShadowToast.getTextOfLatestToast()));
        touch(panel, MotionEvent.ACTION_DOWN, 10);
        touch(panel, MotionEvent.ACTION_UP, 10);
        wacht(1);
        // After the stream has ended, a tap only shows the not-available toast and leaves the
        // panel collapsed and the player stopped.
        assertEquals(app.getString(R.string.live_video_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(panel.isCollapsed());
        assertFalse(player.isPlaying());
    }
}
