/*
 * Walks from a freshly started app to the Utrecht marathon's event home and its 112 tile. It then
 * checks both results of a button press on the contact screen: the dial intent that is started and
 * the alarm call that the rule's server records. The helpers find list rows by text and grid tiles
 * by their tag. press returns the next activity that was started, and waitForCall blocks until the
 * server has logged a given number of alarm calls. The location permission is granted only after
 * the first press, so that first press covers the path without a position.
 */
package nl.jalnedex.mmt.jobs.more;

import static nl.jalnedex.mmt.jobs.testing.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.jobs.testing.FreshProcessApp;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.activities.MultiEventActivity;
import nl.jalnedex.mmt.testing.StandInServerRule;
import nl.jalnedex.mmt.ui.cards.customcards.UtrechtMarathon.ContactActivity;
import nl.jalnedex.mmt.ui.cards.customcards.UtrechtMarathon.UtrechtMarathonCard;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The marathon's 112 tile: the contact screen sends the caller's position and opens the dialer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshProcessApp.class)
public class EmergencyJobTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    /**
     * Returns the child index of the first row whose date-and-location line starts with the city.
     * The 4000-pixel layout height lets enough rows be bound for the search, and if no row
     * matches, the test fails.
     */
    private static int row(MultiEventActivity picker, int listId, String city) {
        RecyclerView list = picker.findViewById(listId);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView line = list.getChildAt(i).findViewById(R.id.text_view_date_and_location);
            if (line.getText().toString().startsWith(city)) {
                return i;
            }
        }
        throw new AssertionError("no event in " + city);
    }

    private static View tile(MainActivity main, String title) {
        ViewGroup grid = main.findViewById(R.id.event_home_grid_layout);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Tiles are matched by the Title of the EventTileSummary that each grid child carries
            // as its tag. A child with a different tag type would throw ClassCastException here.
            if (title.equals(((EventConfigurationModel.EventTileSummary) grid.getChildAt(i).getTag()).Title)) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no tile " + title);
    }

    /**
     * Clicks the button, runs the pending main-looper work, and returns the next activity the
     * contact screen started, or null if it started none.
     */
    private Intent press(ContactActivity contact, int buttonId) {
        contact.findViewById(buttonId).performClick();
        idle();
        return shadowOf(contact).getNextStartedActivity();
    }

    /**
     * Waits until exactly n alarm calls are logged, then parses the n-th one (counting from 1) as
     * JSON. For example, with 3 calls already logged, waitForCall(4) reads the entry at list index
     * 3.
     */
    private JsonObject waitForCall(int n) {
        waitFor(() -> server.get().getAlarmCalls().size() == n);
        List<String> calls = server.get().getAlarmCalls();
        return JsonParser.parseString(calls.get(n - 1)).getAsJsonObject();
    }

    @Test
    public void theMarathonsTileSendsThePositionAndOpensTheDialer() {
        MmtApplication app = MmtApplication.getApp();
        MainActivity first = startWithEvent();
        // the server's event list, with the marathon, replaces the bundled one a few seconds after the start
        wacht(6);
        // The Utrecht row is looked up only once the parent model lists four sub-events.
        waitFor(() -> EventAppConfigManager.getInstance(app).getParentModel().SubEvents.size() == 4);
        first.findViewById(R.id.main_navigation_list_header_multi_button).performClick();
        idle();
        MultiEventActivity picker = follow(first, MultiEventActivity.class);
        tapEvent(picker, R.id.recycler_view_top, row(picker, R.id.recycler_view_top, "Utrecht"));
        MainActivity main = follow(picker, MainActivity.class);
        // Picking the Utrecht row makes 1618 the app's current event.
        assertEquals(1618, (int) app.getEventId());

        View emergency = tile(main, "112");
        assertTrue(emergency instanceof UtrechtMarathonCard);
        emergency.performClick();
        ContactActivity contact = follow(main, ContactActivity.class);

        // without the location permission there is no position to send: the dialer opens all the same
        int calls = server.get().getAlarmCalls().size();
        Intent dial = press(contact, R.id.activity_utrecht_marathon_contact_emergency_services);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:112", dial.getDataString());

        // with a fix, each press sends the position and the kind of call
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.0851);
        fix.setLongitude(5.1108);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fix carries the current wall-clock and elapsed-realtime times and is delivered
        // through the shadow LocationManager, so the app reads it as a recent position.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        dial = press(contact, R.id.activity_utrecht_marathon_contact_emergency_services);
        assertEquals("tel:112", dial.getDataString());
        JsonObject call = waitForCall(calls + 1);
        // The emergency-services button sends alarm kind 1, and the organisation button below
        // sends kind 2.
        assertEquals(1, call.get("alarm").getAsInt());
        assertEquals(52.0851, call.get("latitude").getAsDouble(), 1e-6);
        assertEquals(5.1108, call.get("longitude").getAsDouble(), 1e-6);

        dial = press(contact, R.id.activity_utrecht_marathon_contact_organisatie);
        assertEquals("tel:+31201234567", dial.getDataString());
        assertEquals(2, waitForCall(calls + 2).get("alarm").getAsInt());
    }
}
