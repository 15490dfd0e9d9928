package nl.jalnedex.mmt.jobs.home.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.core.viewmodels.LoginViewModel;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.util.settings.MultiEventSettingsHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test support for the home jobs: starts the event app as a launcher does, with an event (2210
 * unless named) chosen in the event list as MultiEventActivity stores it, waits for screens and
 * HTTP answers, and taps tiles, drawer items and lists as a user does.
 */
public final class HomeDriver {

    public static final int EVENT_ID = 2210;

    private HomeDriver() {
    }

    /** The controller of the last launch, to pause and resume the screen as leaving and coming back does. */
    public static ActivityController<MainActivity> controller;

    public static MainActivity launch() {
        return launch(EVENT_ID);
    }

    /** Starts the app with the given event of the event list chosen. */
    public static MainActivity launch(int eventId) {
        MmtApplication app = MmtApplication.getApp();
        MultiEventSettingsHelper.setCurrentMultiEventId(app, eventId);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(intent, 0);
        intent.setClassName(app, launchers.get(0).activityInfo.name);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        idle();
        return activity;
    }

    public static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_container);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, null);
    }

    public static void waitFor(BooleanSupplier condition, java.util.function.Supplier<String> state) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        boolean met;
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(state == null ? "" : state.get(), met);
    }

    /** The shown texts under a view, for "is X on screen" checks. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    /** Opens the drawer, taps the item and lets the drawer finish closing (where the app navigates). */
    public static void drawer(MainActivity activity, int itemId) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        drawer.openDrawer(Gravity.START, false);
        nav.getMenu().performIdentifierAction(itemId, 0);
        drawer.closeDrawer(Gravity.START, false);
        idle();
    }

    /** The home tile with the given title. */
    public static View tile(MainActivity activity, String title) {
        GridLayout grid = content(activity).getView().findViewById(R.id.event_home_grid_layout);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View v = grid.getChildAt(i);
            if (title.equals(((EventConfigurationModel.EventTileSummary) v.getTag()).Title)) return v;
        }
        throw new AssertionError("no tile " + title);
    }

    /** A finger tap on the middle of a laid-out view: the touch goes to whatever covers that point. */
    public static void tap(View v) {
        assertTrue("not laid out", v.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The first row of a list, after laying the list out on a phone-sized screen. */
    public static View firstItem(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.getChildAt(0);
    }

    /** Logs in with the seeded account as the app's log-in screen does. */
    public static void logIn(MainActivity main) throws InterruptedException {
        LoginViewModel login = new LoginViewModel();
        login.attach(main);
        login.setUsername("sanne@example.com");
        login.setPassword("RunFast2024");
        login.getLoginCommand().Invoke(null);
        waitFor(MmtApplication.getApp()::isLoggedIn);
    }

    /** The notification bell on the home's toolbar. */
    public static View badge(MainActivity activity) {
        Toolbar toolbar = content(activity).getView().findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.action_home_notifications).getActionView();
    }

    /** The count on the bell ("" when hidden, "?" before the menu is made). */
    public static String badgeCount(MainActivity activity) {
        View badge = badge(activity);
        if (badge == null) return "?";
        TextView counter = badge.findViewById(R.id.notifs_counter);
        return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : "";
    }

    /** Pulls the list of the shown updates screen down, as a finger does, and lets go. */
    public static void pullToRefresh(MainActivity activity) throws ReflectiveOperationException {
        SwipeRefreshLayout swipe = content(activity).getView().findViewById(R.id.swipe_refresh_layout);
        swipe.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}
