package nl.jalnedex.mmt.jobs.live.testing;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.jobs.home.testing.HomeDriver;
import nl.jalnedex.mmt.livetracking.EventRacesHelper;
import nl.jalnedex.mmt.testing.StandInServerRule;
import nl.jalnedex.mmt.util.settings.MultiEventSettingsHelper;
import nl.sybelix.common.api.CacheManager;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;

/**
 * Test support for the live tracking jobs: the stand-in server rule plus a clean start of the app's
 * static state. In one JVM the sandbox keeps statics between tests: the default EventBus still
 * holds the previous tests' application, LiveTrackingManager and screens as subscribers (they
 * would answer follow requests and position events with stale lists) and its sticky events
 * (HandleLoginEvent, Registration, ParticipantResult); the config singleton and the races cache
 * keep the previous test's event. Only the current application and its manager stay subscribed.
 */
public class LiveRule extends StandInServerRule {

    @Override
    protected void before() {
        super.before();
        reset(MmtApplication.getApp());
    }

    /**
     * After the test nothing of it stays subscribed, so later tests without this rule start clean
     * too. Answers to calls its screens made last land first, within this test: arriving in the
     * next one, they would reach this test's screens with the next test's state.
     */
    @Override
    protected void after() {
        for (int i = 0; i < 25; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            HomeDriver.idle();
        }
        reset(null);
    }

    private static void reset(MmtApplication app) {
        forgetSubscribers(app);
        setStatic(EventAppConfigManager.class, "instance");
        if (app != null) EventAppConfigManager.getInstance(app);   // on the main thread, as the app's start does
        EventRacesHelper.reset();
    }

    /**
     * Only this application (none when null) and its LiveTrackingManager stay subscribed to the
     * default EventBus, and its sticky events are dropped.
     */
    public static void forgetSubscribers(MmtApplication app) {
        EventBus bus = EventBus.getDefault();
        Map<Object, ?> subscribers = field(EventBus.class, "typesBySubscriber", bus);
        for (Object s : new ArrayList<>(subscribers.keySet())) {
            if (s != app && (app == null || s != app.getLiveTrackingManager())) bus.unregister(s);
        }
        bus.removeAllStickyEvents();
    }

    /** The event app at {@code minutes} after event 2210's start, its launcher started. */
    public MainActivity launchDuringEvent(int minutes) throws InterruptedException {
        duringEvent(minutes);
        return HomeDriver.launch();
    }

    /** The event app opened from a live-tracking link for these chip codes at {@code minutes} after event 2210's start. */
    public MainActivity openLink(int minutes, String... chips) throws InterruptedException {
        duringEvent(minutes);
        MmtApplication app = MmtApplication.getApp();
        MultiEventSettingsHelper.setCurrentMultiEventId(app, HomeDriver.EVENT_ID);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mmt://live?chipcode=" + String.join("&chipcode=", chips)))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // resolved by the manifest's filters, as a browser hands the link on
        ResolveInfo handler = app.getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
        if (handler == null) throw new AssertionError("no activity of the app takes " + link.getData());
        link.setClassName(app, handler.activityInfo.name);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        HomeDriver.idle();
        return main;
    }

    /**
     * The server's clock at {@code minutes} after event 2210's start, and the app as after an
     * earlier start: the event configuration fetched from the server then and kept in the app's
     * cache, where the next start reads it. Without it the app starts from the bundled
     * configuration, whose dates are fixed.
     */
    private void duringEvent(int minutes) throws InterruptedException {
        get().setNow(new Date(get().getEventStart(HomeDriver.EVENT_ID).getTime() + minutes * 60000L));
        MmtApplication app = MmtApplication.getApp();
        File cached = new File(app.getCacheDir(), CacheManager.generateMD5(get().baseUrl() + "/event/configuration/" + HomeDriver.EVENT_ID));
        cached.delete();
        EventAppConfigManager config = EventAppConfigManager.getInstance(app);
        Object before = config.getParentModel();
        config.getConfigFromServerToStoreInCache();
        HomeDriver.waitFor(() -> cached.exists() && config.getParentModel() != before);
    }

    /** A private field's value, for what a screen keeps to itself (an owner of null reads a static). */
    @SuppressWarnings("unchecked")
    public static <T> T field(Class<?> type, String name, Object owner) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setStatic(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
