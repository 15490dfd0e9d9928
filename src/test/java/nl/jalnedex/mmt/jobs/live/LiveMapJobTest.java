/*
 * Tests the live tracking map and the drawer's course map under Robolectric, reading markers and
 * polylines straight from the GoogleMap objects the fragments hold. titles collects the visible
 * titled markers, which the tests use to follow timing points and points of interest as data
 * arrives from LiveRule. The last test drives the location permission request and its answer by
 * hand through the activity's shadow.
 */
package nl.jalnedex.mmt.jobs.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.jalnedex.core.activity.PermissionsManager;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.fragments.courseview.CourseViewFragment;
import nl.jalnedex.mmt.fragments.event.livetracking.LiveTrackingMapFragment;
import nl.jalnedex.mmt.fragments.event.livetracking.ParticipantDetailFragment;
import nl.jalnedex.mmt.jobs.home.testing.HomeDriver;
import nl.jalnedex.mmt.jobs.live.testing.LiveRule;
import nl.jalnedex.mmt.jobs.testing.AppSteps;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The live map with course, points of interest and followed runners; the drawer's course map. */
@RunWith(RobolectricTestRunner.class)
public class LiveMapJobTest {

    @Rule
    public LiveRule server = new LiveRule();

    /**
     * Only visible markers with a title are listed, and repeats are kept, so a test can count how
     * often one title appears.
     */
    private static List<String> titles(GoogleMap map) {
        List<String> out = new ArrayList<>();
        for (Marker m : map.getMarkers()) if (m.isVisible() && m.getTitle() != null) out.add(m.getTitle());
        return out;
    }

    @Test
    public void liveMapShowsCourseAndRunnersAndAMarkerOpensItsParticipant() throws Exception {
        MainActivity main = server.openLink(20, "C1001", "C1002");
        HomeDriver.logIn(main);

        LiveTrackingMapFragment mapFragment = (LiveTrackingMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.live_tracking_map_container);
        // the followed runners' markers come with the next poll of positions, the timing points with the courses
        HomeDriver.waitFor(() -> {
            HomeDriver.idleFor(1000);
            // The map must exist, the fragment's own marker map must hold exactly the two followed
            // runners, and the timing point titled 5 km must be shown.
            return mapFragment.getMap() != null && mapFragment.getMarkers().size() == 2 && titles(mapFragment.getMap()).contains("5 km");
        }, () -> mapFragment.getMarkers().keySet() + " " + (mapFragment.getMap() == null ? "" : titles(mapFragment.getMap())));
        GoogleMap map = mapFragment.getMap();
        assertTrue("course drawn", !map.getPolylines().isEmpty());
        // later position updates add no second marker for a timing point
        HomeDriver.idleFor(3000);
        assertEquals(titles(map).toString(), 1, Collections.frequency(titles(map), "5 km"));

        // The fragment's markers are keyed by external id; first is the marker held for R1002.
        Marker demir = mapFragment.getMarkers().get("R1002").first;
        // Clicking the marker and then its info window is the path that opens the participant's
        // detail screen.
        map.clickMarker(demir);
        map.clickInfoWindow(demir);
        HomeDriver.idle();
        Fragment detail = HomeDriver.content(main);
        assertTrue(String.valueOf(detail), detail instanceof ParticipantDetailFragment);
        HomeDriver.waitFor(() -> HomeDriver.texts(detail.getView()).contains("Demir"));
    }

    @Test
    public void drawerCourseMapShowsEachRacesCourse() throws Exception {
        // Launches, opens the course map from the drawer and checks that each race's course and
        // points of interest are drawn.
        MainActivity main = server.launchDuringEvent(-60);
        AppSteps.drawer(main, R.id.nav_course_map);
        HomeDriver.idle();
        Fragment course = HomeDriver.content(main);
        assertTrue(String.valueOf(course), course instanceof CourseViewFragment);
        MapView mapView = course.getView().findViewById(R.id.course_view_map_view);
        GoogleMap[] map = new GoogleMap[1];
        // getMapAsync hands over the map in a callback, so a one-element array carries it out of
        // the lambda for the later checks.
        mapView.getMapAsync(m -> map[0] = m);
        Spinner races = course.getView().findViewById(R.id.course_view_race_spinner);
        // Ready when the map exists, the race spinner is visible, a course is drawn and the first
        // race's point of interest is shown.
        HomeDriver.waitFor(() -> map[0] != null && races.getVisibility() == View.VISIBLE && !map[0].getPolylines().isEmpty()
                && titles(map[0]).contains("Drum band"), () -> map[0] == null ? "" : titles(map[0]).toString());
        assertEquals(2, races.getCount());

        // Picking the second race must swap the points of interest, the first race's gone and the
        // other's shown, with a course still drawn.
        races.setSelection(1);
        HomeDriver.idle();
        HomeDriver.waitFor(() -> !titles(map[0]).contains("Drum band") && titles(map[0]).contains("Cheering zone")
                && !map[0].getPolylines().isEmpty(), () -> titles(map[0]).toString());
    }

    @Test
    public void courseMapTurnsOnMyLocationWhenTheUserGrantsIt() throws Exception {
        // Resets PermissionsManager's asking state before launch, so the request the course map
        // makes in this test can be read back.
        PermissionsManager.resetAskingForPermissions();
        MainActivity main = server.launchDuringEvent(-60);
        AppSteps.drawer(main, R.id.nav_course_map);
        HomeDriver.idle();
        CourseViewFragment course = (CourseViewFragment) HomeDriver.content(main);
        HomeDriver.waitFor(() -> course.getMapCourseHelper() != null);
        // The shadow records the last permission request; it must carry the GPS request code, and
        // location stays off until an answer comes.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(PermissionsManager.REQUEST_GPS_PERMISSIONS, asked.requestCode);
        assertFalse(course.getMapCourseHelper().isLocationEnabled());

        // Permissions are granted in the shadow before the activity's result callback is called by
        // hand with them granted, so checks of the granted state agree with the answer.
        shadowOf(MmtApplication.getApp()).grantPermissions(asked.requestedPermissions);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(course.getMapCourseHelper().isLocationEnabled());
    }
}
