package nl.jalnedex.mmt.jobs.home.testing;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.testing.StandInServerRule;

import org.greenrobot.eventbus.EventBus;

/**
 * Test support for the home jobs: the stand-in server rule plus a clean start of the statics that
 * outlive a test in one JVM: the default EventBus's subscribers (screens and managers of earlier
 * tests' applications) and sticky events, and the config manager holding an earlier application.
 */
public class HomeRule extends StandInServerRule {

    @Override
    protected void before() {
        super.before();
        MmtApplication app = MmtApplication.getApp();
        EventBus bus = EventBus.getDefault();
        try {
            Field f = EventBus.class.getDeclaredField("typesBySubscriber");
            f.setAccessible(true);
            for (Object s : new ArrayList<>(((Map<?, ?>) f.get(bus)).keySet())) {
                if (s != app && s != app.getLiveTrackingManager()) bus.unregister(s);
            }
            Field instance = EventAppConfigManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            // Made again at once on this (main) thread, as the application's start does.
            EventAppConfigManager.getInstance(app);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        bus.removeAllStickyEvents();
    }
}
