package nl.jalnedex.mmt.jobs.more;

import static nl.jalnedex.mmt.jobs.testing.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.jobs.testing.FreshProcessApp;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.activities.MultiEventActivity;
import nl.jalnedex.mmt.livetracking.EventRacesHelper;
import nl.jalnedex.mmt.testing.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The event picker: upcoming and past events, search and sort, and the switch to the chosen event. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshProcessApp.class)
public class MultiEventJobTest {

    /**
     * A new StandInServerRule per test serves the event list and races that these tests wait for.
     */
    @Rule
    public StandInServerRule server = new StandInServerRule();

    /**
     * Returns the text of each row the list has laid out, in screen order, reading the name line
     * or, when a row has none, its date-and-location line.
     */
    private static List<String> names(MultiEventActivity picker, int listId) {
        RecyclerView list = picker.findViewById(listId);
        // Nothing is drawn under Robolectric, so the list is measured and laid out by hand on a
        // 1000 by 4000 pixel area; only rows created within that area are read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.text_view_name);
            TextView line = list.getChildAt(i).findViewById(R.id.text_view_date_and_location);
            // A row without a name view is read by its date-and-location line, as for the undated
            // lake run, which shows as "Rotterdam" alone.
            names.add(name != null ? name.getText().toString() : line.getText().toString());
        }
        return names;
    }

    /**
     * Depth-first search of the view tree in child order; returns the first ActionMenuView met, or
     * null when the tree has none.
     */
    private static ActionMenuView actionMenu(View v) {
        if (v instanceof ActionMenuView) {
            return (ActionMenuView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ActionMenuView found = actionMenu(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean shown(MultiEventActivity picker, int id) {
        return picker.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The picker from the drawer header, after the server's event list came and this event's date was changed. */
    private static MultiEventActivity pickerWithDate(int eventId, Date date) {
        MainActivity first = startWithEvent();
        // Moves the main looper's clock six seconds so the delayed fetch of the server's event
        // list becomes due.
        wacht(6);
        // the start asks for the server's event list more than once: the date is changed after the
        // last answer has landed, once the list has stayed the same for two seconds
        Object[] landed = {null};
        // One-element arrays let the lambda keep state between polls: the last model object seen
        // and the wall-clock time it first appeared.
        long[] landedAt = {0};
        waitFor(() -> {
            EventConfigurationModel parent = EventAppConfigManager.getInstance(first).getParentModel();
            // Compared by identity, so each newly landed model restarts the two-second window even
            // when its contents look the same.
            if (parent != landed[0]) {
                landed[0] = parent;
                landedAt[0] = System.currentTimeMillis();
            }
            // Passes only with four sub-events and at least 2000 ms of wall clock since the last
            // new model; waitFor polls every 20 ms and fails after 30 seconds.
            return parent.SubEvents.size() == 4 && System.currentTimeMillis() - landedAt[0] > 2000;
        });
        // The date is set on the model object the manager holds, before the picker exists, so the
        // picker sorts with it.
        for (EventConfigurationModel event : EventAppConfigManager.getInstance(first).getParentModel().SubEvents) {
            if (event.Configuration.Id == eventId) {
                event.Configuration.EventDateUtc = date;
            }
        }
        // The drawer header's button starts the picker; follow checks that a MultiEventActivity
        // was asked for and starts it.
        first.findViewById(R.id.main_navigation_list_header_multi_button).performClick();
        idle();
        return follow(first, MultiEventActivity.class);
    }

    @Test
    public void withNoPastEventsTheirToggleStaysHidden() {
        // the winter run, the only past event, moved to next season
        MultiEventActivity picker = pickerWithDate(2208, new Date(System.currentTimeMillis() + 90 * 24 * 3600 * 1000L));
        // GONE rather than merely INVISIBLE: the toggle takes no room when no event has passed.
        assertEquals(View.GONE, picker.findViewById(R.id.button_previous_events).getVisibility());
    }

    @Test
    public void anEventWithoutADateYetComesLastInTheListAndInTheDateSort() {
        // the lake run's date is not known yet
        MultiEventActivity picker = pickerWithDate(2212, null);
        // listed last, with its city alone
        List<String> top = names(picker, R.id.recycler_view_top);
        // Size and third row are compared as one list, so a failure shows both: three upcoming
        // rows, with the undated event last as its city.
        assertEquals(List.of(3, "Rotterdam"), List.of(top.size(), top.get(2)));
        ActionMenuView bar = actionMenu(picker.getWindow().getDecorView());
        // Opening the search and setting an empty query lists every event in the search lists.
        bar.getMenu().findItem(R.id.multi_event_action_search).expandActionView();
        idle();
        ((SearchView) bar.getMenu().findItem(R.id.multi_event_action_search).getActionView()).setQuery("", false);
        // Name sort first, then date sort, so the date order is what the last click chose; the
        // undated lake run still comes last.
        picker.findViewById(R.id.multi_event_text_name).performClick();
        picker.findViewById(R.id.multi_event_text_date).performClick();
        assertEquals(List.of("Vondelpark City Run", "Utrecht Marathon", "Kralingen Lake Run"), names(picker, R.id.recycler_view_search_top));
    }

    @Test
    public void upcomingAndPastEventsSearchSortAndTheSwitchToTheChosenEvent() {
        MainActivity first = startWithEvent();
        // the first event's home loads its races
        waitFor(() -> EventRacesHelper.getEventRacesModel() != null);
        // Race 101 belongs to the first event; it is checked gone after the switch at the end.
        assertNotNull(EventRacesHelper.getRaceSummary(101));

        // the server's event list (with the marathon) replaces the bundled one a few seconds after the start
        wacht(6);
        // Four sub-events: three upcoming and one past.
        waitFor(() -> EventAppConfigManager.getInstance(first).getParentModel().SubEvents.size() == 4);
        // the drawer header leads back to the picker
        first.findViewById(R.id.main_navigation_list_header_multi_button).performClick();
        idle();
        MultiEventActivity picker = follow(first, MultiEventActivity.class);
        // With the server's list, all three upcoming events fit the top list, so the
        // other-upcoming and past sections stay hidden.
        assertEquals(3, names(picker, R.id.recycler_view_top).size());
        assertEquals(View.GONE, picker.findViewById(R.id.other_upcoming_events).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.passed_events).getVisibility());

        // past events, and back to the upcoming ones
        picker.findViewById(R.id.button_previous_events).performClick();
        assertEquals(List.of("Vondelpark Winter Run"), names(picker, R.id.recycler_view_passed));
        assertEquals(View.GONE, picker.findViewById(R.id.upcoming_events).getVisibility());
        picker.onBackPressed();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.upcoming_events).getVisibility());

        // search: by city, then a query that matches nothing, then all events sorted by name
        ActionMenuView bar = actionMenu(picker.getWindow().getDecorView());
        // Fails with a clear message when no toolbar menu was found, before the null would be
        // dereferenced.
        assertNotNull("action bar menu", bar);
        bar.getMenu().findItem(R.id.multi_event_action_search).expandActionView();
        idle();
        SearchView search = (SearchView) bar.getMenu().findItem(R.id.multi_event_action_search).getActionView();
        // The sort bar shows only once the search is open.
        assertEquals(View.VISIBLE, picker.findViewById(R.id.multi_event_sort_layout).getVisibility());
        // The query matches on the city: only the lake run matches, and with no past match the
        // bottom search section is hidden.
        search.setQuery("rotterdam", false);
        assertEquals(List.of("Kralingen Lake Run"), names(picker, R.id.recycler_view_search_top));
        assertEquals(View.GONE, picker.findViewById(R.id.search_bottom).getVisibility());
        search.setQuery("xyz", false);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.empty_view).getVisibility());
        // An empty query lists upcoming events in date order on top and the past event below.
        search.setQuery("", false);
        assertEquals(List.of("Vondelpark City Run", "Utrecht Marathon", "Kralingen Lake Run"), names(picker, R.id.recycler_view_search_top));
        assertEquals(List.of("Vondelpark Winter Run"), names(picker, R.id.recycler_view_search_bottom));
        // The name sort orders the upcoming events alphabetically.
        picker.findViewById(R.id.multi_event_text_name).performClick();
        assertEquals(List.of("Kralingen Lake Run", "Utrecht Marathon", "Vondelpark City Run"), names(picker, R.id.recycler_view_search_top));
        // near me, from a fix in Amsterdam
        MmtApplication app = MmtApplication.getApp();
        // Location permissions are granted and a fix simulated before the near-me sort is chosen,
        // so that sort has a position to measure from.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location amsterdam = new Location(LocationManager.GPS_PROVIDER);
        amsterdam.setLatitude(52.37);
        amsterdam.setLongitude(4.89);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(amsterdam);
        picker.findViewById(R.id.multi_event_text_nearme).performClick();
        // From the fix at 52.37, 4.89 the order runs from the city run through Utrecht to the
        // Rotterdam lake run.
        assertEquals(List.of("Vondelpark City Run", "Utrecht Marathon", "Kralingen Lake Run"), names(picker, R.id.recycler_view_search_top));

        // choosing an event switches the app to it; its races replace the first event's
        tapEvent(picker, R.id.recycler_view_search_top, 2);
        MainActivity main = follow(picker, MainActivity.class);
        assertEquals(2212, (int) MmtApplication.getApp().getEventId());
        assertEquals("Kralingen Lake Run", ((CollapsingToolbarLayout) main.findViewById(R.id.collapsing_toolbar)).getTitle());
        waitFor(() -> EventRacesHelper.getEventRacesModel() != null);
        // Race 101 gone and race 301 present shows the races model was replaced, not merged.
        assertNull(EventRacesHelper.getRaceSummary(101));
        assertNotNull(EventRacesHelper.getRaceSummary(301));
    }
}
