package nl.jalnedex.mmt.jobs.testing;

import java.lang.reflect.Field;

import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.livetracking.EventRacesHelper;

/**
 * The event app as a new process starts it. In one JVM the config singleton keeps the application
 * and chosen event of the test before, and the app's start would read its language and units from
 * that: it is dropped before the app starts.
 */
public class FreshProcessApp extends MmtApplication {

    @Override
    public void onCreate() {
        try {
            Field instance = EventAppConfigManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        EventRacesHelper.reset();
        super.onCreate();
    }
}
