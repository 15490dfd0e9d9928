/*
 * Shows an event's course on a MapView, one race at a time, with a spinner to switch between
 * races. onCreateView wires the spinner and requests the map asynchronously. Once the map is
 * ready, a MapCourseHelper is built with this fragment as its MapHelperListener and asked for the
 * course; setTracks, displayError and the marker callbacks are how it talks back. mRaces and
 * mDisplayedRaceId are shared by setTracks and the spinner listener, so a selection redraws only
 * when it names a different race. The MapView gets each lifecycle call forwarded by hand, and its
 * state is kept in a nested bundle.
 */
package nl.jalnedex.mmt.fragments.courseview;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.mmt.MapCourseHelper;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.api.models.livenew.EventRacesModel;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.jalnedex.mmt.interfaces.MapHelperListener;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.util.StringUtil;

/**
 * The course map of the event: the route of one race at a time with its points of interest, drawn
 * by MapCourseHelper. A spinner above the map picks the race when the event has several.
 */
public class CourseViewFragment extends BaseFragment implements MapHelperListener {

    /**
     * Key of the nested bundle that holds the MapView's own saved state inside the fragment's
     * state.
     */
    private static final String MAP_VIEW_STATE_KEY = "courseMapViewState";

    private MapView mMapView;
    private MapCourseHelper mMapCourseHelper;
    private Spinner mRaceSpinner;
    private TextView mErrorText;
    private Toolbar mToolbar;
    /**
     * Races in spinner order, so a spinner position indexes straight into this list; only
     * setTracks fills it.
     */
    private final List<EventRacesModel.EventRaceSummary> mRaces = new ArrayList<>();
    /**
     * Id of the race currently drawn; it is 0 until setTracks sets it to the first race.
     */
    private int mDisplayedRaceId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.course_view_fragment, container, false);
        mToolbar = v.findViewById(R.id.shared_toolbar);
        mRaceSpinner = v.findViewById(R.id.course_view_race_spinner);
        mErrorText = v.findViewById(R.id.course_view_error_text);
        mMapView = v.findViewById(R.id.course_view_map_view);

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_event_course_map));

        // Hidden until setTracks knows there is more than one race.
        mRaceSpinner.setVisibility(View.GONE);
        mRaceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ignores selections that arrive before the races or the helper exist.
                if (position < mRaces.size() && mMapCourseHelper != null) {
                    int raceId = mRaces.get(position).Id;
                    // The first race is drawn by the helper itself when the races arrive.
                    if (raceId != mDisplayedRaceId) {
                        mDisplayedRaceId = raceId;
                        mMapCourseHelper.displaySingleRace(raceId, true);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // MapView keeps its own bundle rather than the fragment's, so the one stored by
        // onSaveInstanceState is unpacked here; it is null on first creation.
        Bundle mapState = savedInstanceState != null ? savedInstanceState.getBundle(MAP_VIEW_STATE_KEY) : null;
        mMapView.onCreate(mapState);
        // Prepares the Maps SDK so its factory classes can be used once the helper starts drawing.
        MapsInitializer.initialize(getActivity());
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The callback can arrive after the fragment has left its activity; then no helper
                // is built, and mMapCourseHelper stays null, which the other methods check for.
                if (googleMap == null || !isAdded()) {
                    return;
                }
                mMapCourseHelper = new MapCourseHelper(mContext, mMapView, googleMap, getActivity());
                mMapCourseHelper.setListener(CourseViewFragment.this);
                mMapCourseHelper.tryEnableLocation(true);
                // Asks for the course with every point-of-interest type; the helper reaches this
                // fragment through the listener set just above.
                mMapCourseHelper.getRaceCourse(MapCourseHelper.POI_TYPE_ALL, true);
            }
        });
        return v;
    }

    /**
     * Null until the map is ready, and it stays null if the fragment was detached by then.
     */
    public MapCourseHelper getMapCourseHelper() {
        return mMapCourseHelper;
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView needs its host's lifecycle calls forwarded; the helper follows only once it
        // exists.
        mMapView.onResume();
        if (mMapCourseHelper != null) {
            mMapCourseHelper.onResume();
        }
    }

    @Override
    public void onPause() {
        // Map and helper pause before the fragment itself does, the reverse of onResume's order.
        mMapView.onPause();
        if (mMapCourseHelper != null) {
            mMapCourseHelper.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mMapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Null-checked because this call can come before onCreateView has set the view.
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same guard: no map state is stored if the view was never created.
        if (mMapView != null) {
            Bundle mapState = new Bundle();
            mMapView.onSaveInstanceState(mapState);
            outState.putBundle(MAP_VIEW_STATE_KEY, mapState);
        }
    }

    @Override
    public void setTracks(EventRacesModel eventRacesModel) {
        // The helper can answer after the fragment is gone; then no view is touched.
        if (!isAdded()) {
            return;
        }
        mRaces.clear();
        mRaces.addAll(eventRacesModel.Races);
        // Expects at least one race. The first race counts as drawn, so the spinner's initial
        // selection of position 0 is skipped by the listener.
        mDisplayedRaceId = mRaces.get(0).Id;
        // Clears an error left by an earlier displayError.
        mErrorText.setVisibility(View.GONE);

        List<String> names = new ArrayList<>();
        for (EventRacesModel.EventRaceSummary race : mRaces) {
            names.add(race.Name);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mRaceSpinner.setAdapter(adapter);
        // For example, one race keeps the spinner hidden, while two or more show it.
        mRaceSpinner.setVisibility(mRaces.size() > 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setPois(List<EventRacesModel.PointOfInterestSummary> pointsOfInterest) {
        // The helper draws the points of interest itself; the screen has no list of them.
    }

    @Override
    public void onMarkerClicked(EventRacesModel.PointOfInterestSummary poi) {
        // Clicks that arrive before the helper exists are ignored.
        if (mMapCourseHelper != null) {
            mMapCourseHelper.showMapPin(poi.Id);
        }
    }

    @Override
    public void onInfoWindowClicked(EventRacesModel.PointOfInterestSummary poi) {
        // A point without a description gets no dialog, since it would show only the name.
        if (!isAdded() || StringUtil.isNullOrEmpty(poi.Description)) {
            return;
        }
        new AlertDialog.Builder(mContext)
                .setTitle(poi.Name)
                .setMessage(poi.Description)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void displayError(int messageResourceId) {
        if (!isAdded()) {
            return;
        }
        mErrorText.setText(messageResourceId);
        // Shown over the map; the next setTracks hides it again.
        mErrorText.setVisibility(View.VISIBLE);
    }

    @Override
    public Toolbar getToolbar() {
        return mToolbar;
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.event_course_map);
    }

    @Override
    public int getActionBarConfig() {
        return BaseActivity.ACTION_BAR_DRAWER_INDICATOR;
    }
}
