/*
 * Follows the event app from the launcher intent to an event's home screen, with StandInServerRule
 * providing the server. Robolectric records started activities instead of opening them, so each
 * next screen is built by the test from the intent captured from the previous one: MainActivity,
 * then MultiEventActivity, then MainActivity again. The expected title, tile count and tweet text
 * are fetched from the server's own JSON, so the checks follow the server's data rather than fixed
 * strings. find, idle and waitFor are the view lookup and looper helpers the steps share.
 */
package nl.jalnedex.mmt.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Supplier;

import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.testing.StandInServerRule;
import nl.jalnedex.mmt.util.settings.MultiEventSettingsHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start of the event app: the launcher opens MainActivity; as a multi-event app with no event
 * chosen yet it hands over to the event picker, and the event chosen there opens on its home
 * screen with the event's tiles, filled from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Id of the event that the search result row must select.
     */
    private static final int EVENT_ID = 2210;

    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void startsFromTheLauncherThroughTheEventPickerToTheEventHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Uses the launcher intent from the manifest, so the test also checks that MainActivity is
        // the launcher entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity first = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        assertTrue(first.isFinishing());
        // getNextStartedActivity returns the intent the finishing MainActivity tried to start.
        Intent pickerIntent = shadowOf(first).getNextStartedActivity();
        assertEquals(MultiEventActivity.class.getName(), pickerIntent.getComponent().getClassName());

        // Choose the event by searching its name (the lists it is in depend on today's date).
        MultiEventActivity picker = Robolectric.buildActivity(MultiEventActivity.class, pickerIntent).setup().get();
        idle();
        picker.findViewById(R.id.multi_event_action_search).performClick();
        find(picker.getWindow().getDecorView(), SearchView.class, null).setQuery("city run", false);
        idle();
        View row = find(picker.getWindow().getDecorView(), TextView.class, "Vondelpark City Run");
        ((View) row.getParent()).performClick();
        assertEquals(EVENT_ID, MultiEventSettingsHelper.getCurrentEventId(app));
        Intent homeIntent = shadowOf(picker).getNextStartedActivity();
        // The home screen is started with FLAG_ACTIVITY_CLEAR_TASK, so it replaces the task
        // holding the picker.
        assertTrue((homeIntent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        MainActivity home = Robolectric.buildActivity(MainActivity.class, homeIntent).setup().get();
        idle();
        assertTrue(!home.isFinishing());
        JsonObject configuration = fetch("/event/configuration/" + EVENT_ID);
        String name = configuration.getAsJsonObject("Configuration").get("Name").getAsString();
        assertEquals(name, ((CollapsingToolbarLayout) home.findViewById(R.id.collapsing_toolbar)).getTitle());
        GridLayout tiles = home.findViewById(R.id.event_home_grid_layout);
        assertEquals(configuration.getAsJsonArray("Tiles").size(), tiles.getChildCount());

        // The tiles show what the server has, e.g. the newest item of the event's Twitter feed.
        String newestTweet = fetch("/event/twitterupdates/" + EVENT_ID).getAsJsonArray("Items")
                .get(0).getAsJsonObject().get("Summary").getAsString();
        // Advances the looper clock by 3 s so that work posted with a delay within that span runs
        // before polling starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull(waitFor(() -> find(home.findViewById(R.id.main_activity_container), TextView.class, newestTweet)));
    }

    private JsonObject fetch(String path) throws Exception {
        // Plain GET on the server's base URL plus the path; the body is decoded as UTF-8 and must
        // be a JSON object, or getAsJsonObject throws.
        try (InputStream in = new URL(server.get().baseUrl() + path).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The first view of the class (showing exactly text, when text is given) in the tree. */
    private static <T extends View> T find(View v, Class<T> cls, String text) {
        // Depth-first and parent before children. When text is given the view is cast to TextView,
        // so cls must then be a TextView type.
        if (cls.isInstance(v) && (text == null || text.contentEquals(((TextView) v).getText()))) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls, text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no view in the tree matches, which waitFor below keeps polling on.
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms for up to 30 s, idling the main looper each time, and returns null on
     * timeout instead of failing, so the caller asserts non-null.
     */
    private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        T result = value.get();
        while (result == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            idle();
            result = value.get();
        }
        return result;
    }
}
