package nl.jalnedex.mmt.jobs.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.activities.MultiEventActivity;
import nl.jalnedex.mmt.jobs.live.testing.LiveRule;
import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.ui.adapters.multievent.MultiEventAdapter;
import nl.jalnedex.mmt.util.settings.MultiEventSettingsHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test support for the event app's jobs: starting it as its launcher does and moving through it. */
@SuppressWarnings("unchecked")
public final class AppSteps {
    private AppSteps() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void wacht(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The launcher's start of the app: the main screen (which may hand on to another at once). */
    public static MainActivity launch() {
        MmtApplication app = MmtApplication.getApp();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        freshStatics();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shown.put(c.get(), c);
        idle();
        return c.get();
    }

    /** Starts the activity the given one asked for, checking its class. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(expected, next).setup();
        // the screen left behind is stopped, and destroyed when it finished itself
        ActivityController<?> before = shown.remove(from);
        if (before != null) {
            before.pause().stop();
            if (from.isFinishing()) {
                before.destroy();
            }
        }
        last = c;
        shown.put(c.get(), c);
        idle();
        return c.get();
    }

    private static final java.util.Map<Activity, ActivityController<?>> shown = new java.util.HashMap<>();
    private static ActivityController<?> last;

    /** The user leaves the screen last opened by follow (it is paused and stopped). */
    public static void leaveLast() {
        last.pause().stop();
        shown.remove(last.get());
        idle();
    }

    /**
     * In one JVM the statics outlive a test: screens of earlier tests stay "shown" in BaseActivity's
     * map and subscribed to the default EventBus. A new start forgets them, as a new process would
     * (FreshProcessApp drops the config singleton).
     */
    private static void freshStatics() {
        shown.clear();
        LiveRule.forgetSubscribers(MmtApplication.getApp());
        LiveRule.<java.util.Map<?, ?>>field(BaseActivity.class, "activeActivities", null).clear();
    }

    /** A new user's first start: the event picker, the event 2210, its main screen. */
    public static MainActivity startWithEvent() {
        MultiEventActivity picker = follow(launch(), MultiEventActivity.class);
        tapEvent(picker, 2210);
        assertEquals(2210, MultiEventSettingsHelper.getCurrentEventId(picker));
        return follow(picker, MainActivity.class);
    }

    /**
     * Taps the event in whichever list holds it: before the server answers, the picker sorts the
     * bundled configuration by its own dates, which age with the device's clock.
     */
    public static void tapEvent(Activity picker, int eventId) {
        for (int listId : new int[] {R.id.recycler_view_top, R.id.recycler_view_bottom, R.id.recycler_view_passed}) {
            Object adapter = ((RecyclerView) picker.findViewById(listId)).getAdapter();
            java.util.List<EventConfigurationModel> events = adapter == null ? java.util.Collections.emptyList()
                    : LiveRule.<java.util.List<EventConfigurationModel>>field(MultiEventAdapter.class, "mData", adapter);
            for (int i = 0; i < events.size(); i++) {
                if (events.get(i).Configuration.Id == eventId) {
                    tapEvent(picker, listId, i);
                    return;
                }
            }
        }
        throw new AssertionError("no event " + eventId);
    }

    public static void tapEvent(Activity picker, int listId, int position) {
        RecyclerView list = picker.findViewById(listId);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        assertTrue("only " + list.getChildCount() + " events shown", position < list.getChildCount());
        list.getChildAt(position).performClick();
        idle();
    }

    /** Picks a drawer item as a user does (open, tap, the drawer closes); returns what it started. */
    public static Intent drawer(MainActivity main, int itemId) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertTrue("drawer item shown", nav.getMenu().findItem(itemId).isVisible());
        nav.getMenu().performIdentifierAction(itemId, 0);
        // Robolectric draws nothing, so the closing slide never ends: end it at once.
        drawer.closeDrawer(GravityCompat.START, false);
        idle();
        return shadowOf(main).getNextStartedActivity();
    }
}
