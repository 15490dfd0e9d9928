package nl.jalnedex.mmt.scratcha4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;
import java.time.Duration;
import java.util.Date;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.*;
import nl.jalnedex.mmt.testing.Screenshots;
import nl.jalnedex.mmt.testing.StandInServerRule;
import nl.jalnedex.mmt.ui.livevideo.*;
import nl.jalnedex.mmt.util.settings.MultiEventSettingsHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class A4Scratch {
    @Rule public StandInServerRule server = new StandInServerRule();

    @Test public void settingsBrowserVideo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MultiEventSettingsHelper.setCurrentMultiEventId(app, 2210);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        CheckBox n = s.findViewById(R.id.settings_notifications);
        assertTrue(n.isChecked());
        n.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.settings_general_notifications_key), true));
        System.out.println("locale before " + MmtApplication.getApp().getSettings().getLocale());
        ((Spinner) s.findViewById(R.id.settings_language)).setSelection(1);
        idle();
        System.out.println("locale after " + MmtApplication.getApp().getSettings().getLocale() + " lcid " + MmtApplication.getApp().getLCID());
        Screenshots.save(s, "a4-settings");

        BrowserActivity.start(s, "T", "http://127.0.0.1:8765/events", false);
        Intent bi = shadowOf(s).getNextStartedActivity();
        BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, bi).setup().get();
        idle();
        WebView wv = b.findViewById(R.id.shared_browser_webview);
        System.out.println("browser url " + shadowOf(wv).getLastLoadedUrl());

        DebugActivity d = Robolectric.buildActivity(DebugActivity.class).setup().get();
        idle();

        server.get().setNow(new Date(server.get().getEventStart(2210).getTime() + 30 * 60000));
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        VideoStreamingFragment f = new VideoStreamingFragment();
        m.getSupportFragmentManager().beginTransaction().add(R.id.live_video_fragment_container, f, "VideoStreamingFragment").commit();
        idle();
        DraggablePanel p = m.findViewById(R.id.draggable_panel);
        long end = System.currentTimeMillis() + 8000;
        while (p.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) { Thread.sleep(50); idle(); }
        final Object[] res = new Object[1];
        nl.jalnedex.mmt.api.EventLiveServiceApi.getEventStatus(2210, new nl.sybelix.common.api.ApiCallback<nl.jalnedex.mmt.api.models.livenew.GetPositionResponse>() {
            public void onSuccess(nl.jalnedex.mmt.api.models.livenew.GetPositionResponse r) { res[0] = r == null ? "null" : ("hasVideo=" + r.hasVideo + " url=" + r.videoUrl); }
            public void onFailure(Throwable e) { res[0] = e; }
        });
        end = System.currentTimeMillis() + 8000;
        while (res[0] == null && System.currentTimeMillis() < end) { Thread.sleep(50); idle(); }
        System.out.println("direct status " + res[0] + " serverNow " + server.get().getNow());
        System.out.println("panel visible " + (p.getVisibility() == View.VISIBLE) + " tx " + p.getTranslationX() + " ty " + p.getTranslationY() + " w " + p.getWidth());
        Screenshots.save(m, "a4-video1");
        long t = SystemClock.uptimeMillis();
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        VideoStreamingView v = m.findViewById(R.id.video_streaming_view);
        System.out.println("expanded " + !p.isCollapsed() + " pct " + p.getPercent() + " playing " + v.isPlaying() + " state " + v.getState());
        Screenshots.save(m, "a4-video2");
        m.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        System.out.println("collapsed " + p.isCollapsed() + " pct " + p.getPercent() + " finishing " + m.isFinishing());
        Screenshots.save(m, "a4-video3");
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
}
