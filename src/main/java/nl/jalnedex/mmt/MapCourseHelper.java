/*
 * Draws an event's race routes, distance markers and points of interest on a Google map, and
 * routes map clicks back to a MapHelperListener. Race data comes from EventRacesHelper at
 * construction and from EventInfoServiceApi in getRaceCourse, whose success handler fills
 * mRacesForDisplay and calls displaySingleRace. displaySingleRace then runs DrawRoute,
 * addPoisToInterface and tryAddStartAndFinishPois. Per-race drawing state (polylines, colors,
 * marker lists, filtered POIs) lives in raceDisplayModel entries keyed by race id, and the map
 * listeners redraw from that shared state when the zoom changes. A Handler loop started in the
 * constructor and onResume, and stopped in onPause, restarts the app when the Java heap nears its
 * limit.
 */
package nl.jalnedex.mmt;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Debug;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import nl.jalnedex.core.activity.PermissionsManager;
import nl.jalnedex.core.gis.Coordinate;
import nl.jalnedex.core.gis.CoordinateUtil;
import nl.jalnedex.core.gis.PolylineUtil;
import nl.jalnedex.mmt.api.EventInfoServiceApi;
import nl.jalnedex.mmt.api.models.livenew.EventRacesModel;
import nl.jalnedex.mmt.api.models.raceDisplayModel;
import nl.jalnedex.mmt.interfaces.MapHelperListener;
import nl.jalnedex.mmt.livetracking.EventRacesHelper;
import nl.jalnedex.mmt.util.MapPoiUtil;
import nl.jalnedex.mmt.util.MapUtil;
import nl.jalnedex.mmt.util.MarkerUtil;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.converters.DpConverter;

import retrofit2.Call;

public class MapCourseHelper implements ActivityCompat.OnRequestPermissionsResultCallback {
    private final String TAG = "MapCourseHelper";
    /**
     * Special values for mPoiTypesToDisplay. NONE hides every POI, ALL shows all but timelines and
     * arrows, and ACTIVITY_MAP_FRAGMENT keeps a fixed subset. Any other value is read in
     * addPoisToInterface as a single POI type.
     */
    public static final int POI_TYPE_NONE = -1;
    public static final int POI_TYPE_ALL = -2;
    public static final int POI_TYPE_ACTIVITY_MAP_FRAGMENT = -3;
    /**
     * Width in dp, converted with DpConverter.dpToPx. The white route outline uses this width and
     * the colored route line on top uses two dp less, which leaves a one-dp border on each side.
     */
    public static final int POLYLINE_WIDTH = 7;
    /**
     * The zoom must be strictly greater than this for distance markers to show, so at exactly 14
     * they are removed.
     */
    private static final int MINIMUM_ZOOM_LEVEL_FOR_DISTANCE_MARKERS = 14;
    /**
     * Insertion-ordered map from race id to its drawing state. setColors walks it in this order,
     * so colors follow the order in which races were first added.
     */
    public final HashMap<Integer, raceDisplayModel> mRacesForDisplay;
    private final MapView mMapView;
    private final MarkerOptions mBaseMarkerOptions;
    private final Context mContext;
    private final GoogleMap mMap;
    private final FragmentActivity mActivity;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the helper.
     */
    public Handler mMemoryCheckHandler = new Handler();
    private MapHelperListener mListener;
    private boolean mEnableLocation;
    /**
     * Race id whose POIs are shown and whose markers answer clicks. It stays 0 until
     * displaySingleRace finds a matching race.
     */
    private int mCurrentlyDisplayedTrack;
    private LatLng mEventLocation;
    private int mHeight;
    private boolean mShowDistanceIndicators = false;
    private Call getEventTracksCall;
    @Nullable
    private EventRacesModel mEventRacesModel;
    /**
     * Width of the visible map region, recomputed by the camera listener on each zoom change. It
     * stays 0 until then and is passed to MapPoiUtil.showPoiByDistance to decide which POIs
     * appear.
     */
    private float mDisplayedDistance;
    /**
     * Ids added by DrawRoute and cleared only when displaySingleRace is asked to clear the map.
     * addPoisToInterface draws POIs only for races in this list.
     */
    private List<Integer> mVisibleRaces = new ArrayList<>();
    private int mWidth;
    private Integer mPoiTypesToDisplay;
    /**
     * POI type to enabled flag, set by filterPoisForDisplay. While it is null,
     * tryAddStartAndFinishPois adds no start or finish POI.
     */
    private HashMap<Integer, Boolean> mMarkersEnabledByFilterDictionary;
    private Runnable checkMemoryRunnable = new Runnable() {
        @Override
        public void run() {
            // Byte counts are divided by 1048576 to give megabytes. For example, 52428800 bytes
            // becomes 50.00 MB.
            Double allocMem = new Double(Debug.getNativeHeapAllocatedSize()) / new Double((1048576));
            Double allocTotal = new Double(Debug.getNativeHeapSize()) / 1048576.0;
            Double freeMem = new Double(Debug.getNativeHeapFreeSize()) / 1048576.0;

            DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(2);
            df.setMinimumFractionDigits(2);

            // Restarts the app once the used Java heap reaches 90% of its maximum, e.g. 230.4 MB
            // of a 256 MB limit. The native heap figures are only logged.
            if (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() >= Runtime.getRuntime().maxMemory() * 0.9) {
                Log.d("debug", " =================================");
                Log.d("debug", "heap native: allocated " + df.format(allocMem) + "MB of " + df.format(allocTotal) + "MB (" + df.format(freeMem) + "MB free)");
                // These values are long divisions, so they are truncated to whole megabytes before
                // formatting and always print as .00.
                Log.d("debug", "memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory() / 1048576)) + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory() / 1048576)) + "MB (" + df.format(new Double(Runtime.getRuntime().freeMemory() / 1048576)) + "MB free)");
                Log.d("debug", "RESTARTING APP DUE TO LOW REMAINING HEAP SPACE");
                MmtApplication.getApp().restart();
            }
            // Reschedules itself every 5000 ms whether or not a restart was triggered. The loop
            // ends only when onPause removes all callbacks from the handler.
            mMemoryCheckHandler.postDelayed(this, 5000);

        }
    };

    /**
     * Reads the map view size now. If the view has not been laid out yet, both values are 0, and
     * setCameraToDrawnRoutes reads them again later.
     */
    public MapCourseHelper(Context context, MapView mapView, GoogleMap map, FragmentActivity activity) {
        mContext = context;
        mMapView = mapView;
        mMap = map;
        mActivity = activity;
        mHeight = mapView.getHeight();
        mWidth = mapView.getWidth();
        mBaseMarkerOptions = new MarkerOptions();
        mRacesForDisplay = new LinkedHashMap<>();
        // Seeds the model from EventRacesHelper, so getTrackCourse can answer before
        // getRaceCourse's network call returns.
        mEventRacesModel = EventRacesHelper.getEventRacesModel();
        // Initializes the Maps SDK, which must happen before BitmapDescriptorFactory is used for
        // marker icons.
        MapsInitializer.initialize(mActivity);

        double latitude = 0;
        double longitude = 0;

        //get the coordinates from the EventConfig
        if (EventAppConfigManager.getInstance(mContext) != null && EventAppConfigManager.getInstance(mContext).getEventConfigurationModel() != null) {
            latitude = EventAppConfigManager.getInstance(mContext).getEventConfigurationModel().Configuration.Latitude;
            longitude = EventAppConfigManager.getInstance(mContext).getEventConfigurationModel().Configuration.Longitude;
        }

        //move the camera to the correct coordinates and zoomlevel, based on info from the event config
        if (latitude != 0 && longitude != 0) {
            mEventLocation = new LatLng(latitude, longitude);
            MapUtil.tryMoveCamera(mMapView, mEventLocation, 12, false);
        }

        //start the memory check loop.
        mMemoryCheckHandler.post(checkMemoryRunnable);
    }

    /**
     * Stores the requested flag first, so onRequestPermissionsResult can retry with the same value
     * after the user grants access. Within this class, setMapListeners is called only from here,
     * so click and zoom handling start only once location permission is held.
     */
    public void tryEnableLocation(boolean enableLocation) {
        this.mEnableLocation = enableLocation;

        if (mMap != null) {

            if (!PermissionsManager.hasGPSPermissions(mContext)) {
                PermissionsManager.requestGPSPermissions(mActivity);
            } else {
                try {
                    mMap.setMyLocationEnabled(enableLocation);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                setMapListeners();
            }
        }
    }

    public void moveMapToCurrentLocation() {
        // Reads the last fix of the map's my-location layer. This is null when the layer is off or
        // has no fix yet, and then the camera stays put.
        Location currentLocation = mMap.getMyLocation();
        if (currentLocation != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude())));
        }
    }

    public boolean isLocationEnabled() {
        return mMap.isMyLocationEnabled();
    }

    @Nullable
    public List<Coordinate> getTrackCourse(int trackId) {
        String pathEncoded = null;
        if (mEventRacesModel != null) {
            for (EventRacesModel.EventRaceSummary eventRace : mEventRacesModel.Races) {
                if (eventRace.Id == trackId) {
                    pathEncoded = eventRace.getPathEncoded();
                }
            }
        }

        return pathEncoded != null ? CoordinateUtil.convertLatLngToCoordinate(PolylineUtil.decodePoly(pathEncoded)) : null;
    }

    /**
     * Stores the display options that addPoisToInterface and addDistanceMarkers read later, then
     * loads the event and shows the given race.
     */
    public void getRaceCourse(Integer trackId, Integer poiTypeToDisplay, boolean shouldShowDistanceIndicators) {
        mPoiTypesToDisplay = poiTypeToDisplay;
        mShowDistanceIndicators = shouldShowDistanceIndicators;
        getRaceCourse(trackId.intValue());
    }

    /**
     * Same as above, but passes race id 0, which the success handler reads as "show the first
     * race".
     */
    public void getRaceCourse(Integer poiTypesToDisplay, boolean shouldShowDistanceIndicators) {
        mPoiTypesToDisplay = poiTypesToDisplay;
        mShowDistanceIndicators = shouldShowDistanceIndicators;
        getRaceCourse(0);
    }

    private void getRaceCourse(final int raceId) {
        // Fetches all races for the app's event id. The success handler replaces the cached model
        // and puts a fresh raceDisplayModel for every race. put replaces any existing entry with
        // the same id, so route lines and flags held by an older entry are no longer referenced.
        getEventTracksCall = EventInfoServiceApi.GetEventTracks(MmtApplication.getApp().getEventId(),
                new ApiCallback<EventRacesModel>() {
                    @Override
                    public void onSuccess(final EventRacesModel eventRacesModel) {
                        if (mActivity != null) {
                            mEventRacesModel = eventRacesModel;
                            for (EventRacesModel.EventRaceSummary eventRace : mEventRacesModel.Races) {
                                mRacesForDisplay.put(eventRace.Id, new raceDisplayModel(eventRace.Id, eventRace.getTimelines()));
                            }
                            // With no races, the listener gets a "no route found" error and
                            // nothing is drawn.
                            if (!eventRacesModel.Races.isEmpty()) {
                                if (mListener != null) {
                                    mListener.setTracks(eventRacesModel);
                                }

                                if (raceId == 0) {
                                    displaySingleRace(eventRacesModel.Races.get(0).Id, false);
                                } else {
                                    displaySingleRace(raceId, false);
                                }
                            } else if (mListener != null) {
                                mListener.displayError(R.string.event_course_map_no_route_found);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        if (mActivity != null) {
                            if (t != null) {
                                Log.e(TAG, t.toString(), t);
                            }

                            if (mListener != null) {
                                mListener.displayError(R.string.dialog_shared_network_error_message);
                            }
                        }
                    }
                });
    }

    /**
     * Shows one race on top of whatever is drawn, or, with shouldClearMap, first removes POIs,
     * empties mVisibleRaces, resets every hasBeenDrawn flag and clears the whole map. Resetting
     * the flags matters because mMap.clear removes the polylines, and without the reset the race
     * would never be redrawn.
     */
    public void displaySingleRace(int raceId, boolean shouldClearMap) {
        if (shouldClearMap) {
            RemovePois();
            mVisibleRaces.clear();
            for (raceDisplayModel racesDisplay : mRacesForDisplay.values()) {
                racesDisplay.hasBeenDrawn = false;
            }

            mMap.clear();
        }

        //only display the distance markers if they are enabled and the map is zoomed in far enough
        if (mShowDistanceIndicators && mMap.getCameraPosition().zoom > MINIMUM_ZOOM_LEVEL_FOR_DISTANCE_MARKERS) {
            addDistanceMarkers(raceId);
        }

        if (mEventRacesModel != null) {
            for (EventRacesModel.EventRaceSummary eventRace : mEventRacesModel.Races) {
                if (eventRace.Id == raceId) {
                    mCurrentlyDisplayedTrack = raceId;
                    // Creates the display entry if the race arrived only through the seeded model
                    // and not through getRaceCourse.
                    if (!mRacesForDisplay.containsKey(raceId)) {
                        mRacesForDisplay.put(eventRace.Id, new raceDisplayModel(eventRace.Id, eventRace.getTimelines()));
                    }

                    // Each race is drawn once until shouldClearMap or clearDrawnRoute resets the
                    // flag. This avoids stacking duplicate polylines on repeated calls.
                    if (!mRacesForDisplay.get(raceId).hasBeenDrawn) {
                        DrawRoute(eventRace);
                        mRacesForDisplay.get(raceId).hasBeenDrawn = true;
                    }

                    //pass the points of interest of this track to the listener
                    if (mListener != null) {
                        mListener.setPois(eventRace.getPointsOfInterest());
                    }

                    //display the data points for this track
                    addPoisToInterface(eventRace.Id, true);

                    //do we want to draw the timelines?
                    for (EventRacesModel.PointOfInterestSummary timeLine : eventRace.getTimelines()) {
                        LatLng tempLatLng = new LatLng(timeLine.Latitude, timeLine.Longitude);
                    }
                }
            }
        }
    }

    /**
     * This function will draw distance markers on the current track
     * This will always draw imperial or metric, based on the user preference
     */
    private void addDistanceMarkers(int raceId) {
        if (mEventRacesModel != null) {

            raceDisplayModel raceDisplay = mRacesForDisplay.get(raceId);

            //don't attempt to draw these markers if the route is not even set.
            if (raceDisplay == null || raceDisplay.routeLine == null || !raceDisplay.hasBeenDrawn) {
                return;
            }

            //remove previously drawn distance markers of this race before drawing them again
            if (raceDisplay.mDistanceMarkers != null && !raceDisplay.mDistanceMarkers.isEmpty()) {
                for (Marker marker : raceDisplay.mDistanceMarkers) {
                    marker.remove();
                }
            }

            List<LatLng> latLngList = raceDisplay.routeLine.getPoints();
            List<Coordinate> markersToDraw = CoordinateUtil.coordinatesWithDistanceInBetween(CoordinateUtil.convertLatLngToCoordinate(latLngList), MmtApplication.getApp().getSettings().speedUnitIsMetric() ? 1000 : 1609.3439);

            raceDisplay.mDistanceMarkers = new ArrayList<>();
            // Tints the marker_dot background with the race color. That background is then drawn
            // into each numbered bitmap by MarkerUtil.createDistanceBitmap.
            GradientDrawable markerBackgroundDrawable = (GradientDrawable) mContext.getResources().getDrawable(R.drawable.marker_dot);
            markerBackgroundDrawable.setColor(raceDisplay.raceColor);
            for (int i = 0; i < markersToDraw.size(); i++) {
                Coordinate markerPoint = markersToDraw.get(i);
                // The shared options object is overwritten on every iteration. Position, anchor,
                // title and icon are all set each time, so nothing carries over between markers.
                // Labels count up from 1 in list order, for example "1 km", "2 km".
                raceDisplay.mDistanceMarkers.add(mMap.addMarker(mBaseMarkerOptions
                        .position(new LatLng(markerPoint.Latitude, markerPoint.Longitude))
                        .anchor(0.5f, 0.5f)
                        .title((i + 1) + " " + (MmtApplication.getApp().getSettings().speedUnitIsMetric() ? mContext.getString(R.string.kilometers) : mContext.getString(R.string.miles)))
                        .icon(BitmapDescriptorFactory.fromBitmap(MarkerUtil.createDistanceBitmap(mContext, markerBackgroundDrawable, (i + 1) + "", raceDisplay.raceColor)))));
            }
        }
    }

    /**
     * This function will add start and finish markers if they don't exist yet
     */
    private void tryAddStartAndFinishPois(raceDisplayModel raceDisplay) {
        if (raceDisplay.filteredPois != null) {

            //if there is no poi data present for this track, then attempt to add a finish and start marker
            if (raceDisplay.filteredPois.size() == 0) {
                //start with trying to add the start and finish poi markers (if they exist)
                EventRacesModel.PointOfInterestSummary startPoi = MapPoiUtil.createStartPoi(MmtApplication.getApp(), mEventRacesModel, raceDisplay);
                EventRacesModel.PointOfInterestSummary finishPoi = MapPoiUtil.createFinishPoi(MmtApplication.getApp(), mEventRacesModel, raceDisplay);

                // only add the start poi if it is not null and the filter is set and enabled for it
                if (startPoi != null && mMarkersEnabledByFilterDictionary != null
                        && mMarkersEnabledByFilterDictionary.get(EventRacesModel.START) != null
                        && mMarkersEnabledByFilterDictionary.get(EventRacesModel.START)) {
                    raceDisplay.filteredPois.add(startPoi);
                }

                // only add the finish poi if it is not null and the filter is set and enabled for it
                if (finishPoi != null && mMarkersEnabledByFilterDictionary != null
                        && mMarkersEnabledByFilterDictionary.get(EventRacesModel.FINISH) != null
                        && mMarkersEnabledByFilterDictionary.get(EventRacesModel.FINISH)) {
                    raceDisplay.filteredPois.add(MapPoiUtil.createFinishPoi(MmtApplication.getApp(), mEventRacesModel, raceDisplay));
                }
            } else {
                // Check if start and finish related poi's exist already before adding them
                EventRacesModel.PointOfInterestSummary checkForStartPoi = raceDisplay.filteredPois.get(0);
                EventRacesModel.PointOfInterestSummary checkForFinishPoi = raceDisplay.filteredPois.get(raceDisplay.filteredPois.size() - 1);

                if (checkForStartPoi != null && checkForStartPoi.Type != EventRacesModel.START) {
                    EventRacesModel.PointOfInterestSummary startPoi = MapPoiUtil.createStartPoi(MmtApplication.getApp(), mEventRacesModel, raceDisplay);
                    if (startPoi != null && mMarkersEnabledByFilterDictionary != null
                            && mMarkersEnabledByFilterDictionary.get(EventRacesModel.START) != null
                            && mMarkersEnabledByFilterDictionary.get(EventRacesModel.START)) {
                        raceDisplay.filteredPois.add(0, startPoi);
                    }
                }
                if (checkForFinishPoi != null && checkForFinishPoi.Type != EventRacesModel.FINISH) {
                    EventRacesModel.PointOfInterestSummary finishPoi = MapPoiUtil.createFinishPoi(MmtApplication.getApp(), mEventRacesModel, raceDisplay);
                    if (finishPoi != null && mMarkersEnabledByFilterDictionary != null
                            && mMarkersEnabledByFilterDictionary.get(EventRacesModel.FINISH) != null
                            && mMarkersEnabledByFilterDictionary.get(EventRacesModel.FINISH)) {
                        raceDisplay.filteredPois.add(finishPoi);
                    }
                }
            }
        }
    }

    /**
     * Will add points of interest for the the current route based on the filtering array passed
     *
     * @param markersEnabledDictionary This dictionary represents a type of POI, and the boolean represents if it should be visible on the map or not.
     */
    public void filterPoisForDisplay(HashMap<Integer, Boolean> markersEnabledDictionary) {
        if (markersEnabledDictionary != null) {
            //first remove the currently visible POIs for this track, so that we don't end up with duplicates when new ones are added.
            RemovePois();

            //save the POI filter for later use
            mMarkersEnabledByFilterDictionary = markersEnabledDictionary;

            //based on the current track, we need to filter the new array and display their title based on their types
            raceDisplayModel raceDisplay = null;
            if (mRacesForDisplay.containsKey(mCurrentlyDisplayedTrack)) {
                raceDisplay = mRacesForDisplay.get(mCurrentlyDisplayedTrack);
            }
            //recreate the filtered POI list if the raceDisplay instance is still present
            if (raceDisplay != null) {
                raceDisplay.filteredPois = new ArrayList<>();
                for (EventRacesModel.PointOfInterestSummary poi : raceDisplay.allPoisForTrack) {
                    // Timelines, lines and arrows are always excluded from the filtered list, whatever
                    // the map says.
                    if (poi.Type == EventRacesModel.TIMELINE ||
                            poi.Type == EventRacesModel.LINE ||
                            poi.Type == EventRacesModel.ARROW) {
                        continue;
                    }

                    Boolean markerEnabledBoolean = markersEnabledDictionary.get(poi.Type);

                    if (markerEnabledBoolean != null && markerEnabledBoolean) {
                        raceDisplay.filteredPois.add(poi);
                    }
                }

                if (mListener != null) {
                    mListener.setPois(raceDisplay.filteredPois);
                }

                //re-add the poi's on the map for this track
                addPoisToInterface(raceDisplay.raceId, false);
            }
        }
    }

    /**
     * This function will add the start, finish and points of interest to the current track.
     */
    private void addPoisToInterface(int raceId, boolean forceClear) {
        //always remove the POI's. This prevents the POI's from being added multiple times to the map
        RemovePois();
        raceDisplayModel raceDisplay = mRacesForDisplay.get(raceId);

        if (raceDisplay != null) {
            if ((raceDisplay.filteredPois == null || raceDisplay.filteredPois.size() == 0)
                    && (raceDisplay.allPoisForTrack == null || raceDisplay.allPoisForTrack.size() == 0)) {
                for (EventRacesModel.EventRaceSummary eventRace : mEventRacesModel.Races) {
                    if (eventRace.Id == raceId) {
                        raceDisplay.allPoisForTrack = eventRace.getPointsOfInterest();
                    }
                }
            }

            //only try to add points of interest icons to the current raceDisplay if that raceDisplay is the one being displayed
            if (isRaceVisible(raceId)) {

                if (forceClear) {
                    raceDisplay.filteredPois = raceDisplay.allPoisForTrack;
                }

                // add start and finish pois if they are missing
                tryAddStartAndFinishPois(raceDisplay);

                //only add the pois if the POI's should be visible (not set to POI_TYPE_NONE)
                if (mPoiTypesToDisplay != POI_TYPE_NONE) {

                    // Create the Start zone polyline
                    if (mPoiTypesToDisplay == POI_TYPE_ALL) {
                        for (EventRacesModel.PointOfInterestSummary poi : raceDisplay.filteredPois) {

                            // Timelines and arrows are never drawn in this mode. A line becomes a
                            // start-zone polyline instead of a marker.
                            if (poi.Type == EventRacesModel.TIMELINE || poi.Type == EventRacesModel.ARROW) {
                                continue;
                            }

                            // A line POI with an encoded polyline is drawn as a colored start-zone
                            // polyline, not a marker. It is still subject to the zoom-based
                            // distance check.
                            if (poi.Type == EventRacesModel.LINE) {
                                if (MapPoiUtil.showPoiByDistance(mDisplayedDistance, poi)) {
                                    drawStartZone(poi);
                                }
                            } else if (MapPoiUtil.showPoiByDistance(mDisplayedDistance, poi)) {
                                poi.Marker = mMap.addMarker(new MarkerOptions()
                                        .position(new LatLng(poi.Latitude, poi.Longitude))
                                        .title(poi.Name)
                                        .icon(BitmapDescriptorFactory.fromResource(poi.getIconId())));
                            }
                        }
                    } else if (mPoiTypesToDisplay == POI_TYPE_ACTIVITY_MAP_FRAGMENT) {
                        // Only drinks, drinks and food, first aid, lines and timelines are considered
                        // here. Timelines are only kept by this mode.
                        for (EventRacesModel.PointOfInterestSummary poi : raceDisplay.filteredPois) {
                            if (poi.Type == EventRacesModel.DRINKS
                                    || poi.Type == EventRacesModel.DRINKSANDFOOD
                                    || poi.Type == EventRacesModel.LINE
                                    || poi.Type == EventRacesModel.TIMELINE
                                    || poi.Type == EventRacesModel.FIRSTAID) {

                                if (poi.Type == EventRacesModel.LINE) {
                                    if (MapPoiUtil.showPoiByDistance(mDisplayedDistance, poi)) {
                                        drawStartZone(poi);
                                    }
                                } else if (MapPoiUtil.showPoiByDistance(mDisplayedDistance, poi)) {
                                    poi.Marker = mMap.addMarker(new MarkerOptions()
                                            .position(new LatLng(poi.Latitude, poi.Longitude))
                                            .title(poi.Name)
                                            .icon(BitmapDescriptorFactory.fromResource(poi.getIconId())));
                                }
                            }
                        }

                    } else if (mPoiTypesToDisplay != EventRacesModel.TIMELINE) {
                        for (EventRacesModel.PointOfInterestSummary poi : raceDisplay.filteredPois) {
                            // Matching is by icon id, so any POI sharing the icon of the requested
                            // type, or of the start or finish, is shown. No distance check applies
                            // in this mode.
                            if (poi.getIconId() == poi.getIconId(mPoiTypesToDisplay)
                                    || poi.getIconId() == poi.getIconId(EventRacesModel.START)
                                    || poi.getIconId() == poi.getIconId(EventRacesModel.FINISH)) {
                                poi.Marker = mMap.addMarker(new MarkerOptions()
                                        .position(new LatLng(poi.Latitude, poi.Longitude))
                                        .title(poi.Name)
                                        .icon(BitmapDescriptorFactory.fromResource(poi.getIconId())));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Decodes the POI's encoded polyline and draws it in its hex color at POLYLINE_WIDTH. A POI
     * without a polyline or color is skipped. The polyline is stored on the POI so RemovePois and
     * showStartZoneMarker can find it later. Color.parseColor throws IllegalArgumentException for
     * a string it cannot parse, such as one without a leading "#".
     */
    private void drawStartZone(EventRacesModel.PointOfInterestSummary startZonePoi) {

        if (startZonePoi != null && startZonePoi.PolylineEncoded != null && startZonePoi.ColorHex != null) {
            List<LatLng> line = PolylineUtil.decodePoly(startZonePoi.PolylineEncoded);

            final PolylineOptions plOptions = new PolylineOptions();
            plOptions.color(Color.parseColor(startZonePoi.ColorHex));

            for (LatLng ll : line) {
                plOptions.add(ll);
            }

            startZonePoi.mStartZone = mMap.addPolyline(plOptions.width(DpConverter.dpToPx(POLYLINE_WIDTH)));
        }
    }

    /**
     * Removes POI markers, start-zone polylines and start-zone markers for every race, not just
     * the current one. Only POIs listed in filteredPois are reached. Fields are set to null after
     * removal, so later null checks read as "not drawn" and a second call does nothing.
     */
    private void RemovePois() {
        for (raceDisplayModel raceDisplay : mRacesForDisplay.values()) {
            if (raceDisplay.filteredPois != null && !(raceDisplay.filteredPois.size() == 0)) {
                for (EventRacesModel.PointOfInterestSummary poi : raceDisplay.filteredPois) {
                    if (poi.Marker != null) {
                        poi.Marker.remove();
                        poi.Marker = null;
                    }
                    // remove the start zone polyline and it's marker
                    if (poi.mStartZone != null) {
                        poi.mStartZone.remove();
                        poi.mStartZone = null;
                    }
                    if (poi.mStartZoneMarker != null) {
                        poi.mStartZoneMarker.remove();
                        poi.mStartZoneMarker = null;
                    }
                }
            }
        }
    }

    public boolean isRaceVisible(int raceId) {
        return mVisibleRaces.contains(raceId);
    }

    /**
     * Replaces any existing route polylines for the race and records it as visible. A missing path
     * shows a "no route found" toast, unless the race is kept secret, in which case the camera
     * just fits the race's bounds. Otherwise, an outline and a colored line are drawn from the
     * decoded path, and the camera is fitted to every drawn route.
     */
    private void DrawRoute(EventRacesModel.EventRaceSummary eventRace) {
        raceDisplayModel raceDisplay = mRacesForDisplay.get(eventRace.Id);
        if (raceDisplay != null) {
            if (raceDisplay.routeLine != null && raceDisplay.routeOutline != null) {
                raceDisplay.routeLine.remove();
                raceDisplay.routeOutline.remove();
            }
            // Added before the path check, so a race without a path still counts as visible and
            // its POIs are still drawn.
            mVisibleRaces.add(eventRace.Id);

            if (eventRace.getPathEncoded() == null) {
                if (!eventRace.shouldKeepSecret()) {
                    Toast.makeText(mActivity, mContext.getString(R.string.event_course_map_no_route_found), Toast.LENGTH_SHORT).show();
                } else {
                    MapUtil.tryMoveCameraToBounds(mMap, eventRace.getLatLngBounds(), mWidth, mHeight, 20);
                }
            } else {
                List<LatLng> line = PolylineUtil.decodePoly(eventRace.getPathEncoded());

                final PolylineOptions plOptions = new PolylineOptions();

                for (LatLng ll : line) {
                    plOptions.add(ll);
                }

                // Must run before raceColor is read below. A new race still has color 0 until
                // setColors gives it a palette entry.
                setColors();

                // The same options object holds the points for both polylines. The second call
                // changes only width, color and z-index, so the narrower colored line (zIndex 2)
                // lies over the wider white outline (zIndex 1).
                raceDisplay.routeOutline = mMap.addPolyline(plOptions.width(DpConverter.dpToPx(POLYLINE_WIDTH)).color(MmtApplication.getApp().getResources().getColor(R.color.app_transparant_white)).zIndex(1f));
                raceDisplay.routeLine = mMap.addPolyline(plOptions.width(DpConverter.dpToPx(POLYLINE_WIDTH - 2)).color(raceDisplay.raceColor).zIndex(2f));

                raceDisplay.hasBeenDrawn = true;
                setCameraToDrawnRoutes();
            }
        }
    }

    /**
     * Builds bounds from the points of every drawn route line and fits the camera with 20 px
     * padding. If the view size is still 0, it first re-reads the view, then falls back to the
     * screen's pixel size. LatLngBounds.Builder.build throws IllegalStateException when no point
     * was included, and the catch below absorbs that along with any camera error.
     */
    private void setCameraToDrawnRoutes() {
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();

        for (raceDisplayModel raceDisplay : mRacesForDisplay.values()) {
            if (raceDisplay.routeLine != null && raceDisplay.hasBeenDrawn) {
                for (LatLng latLng : raceDisplay.routeLine.getPoints()) {
                    bounds.include(latLng);
                }
            }
        }

        if (mWidth == 0 && mMapView != null) {
            mWidth = mMapView.getWidth();
        }
        if (mHeight == 0 && mMapView != null) {
            mHeight = mMapView.getHeight();
        }
        try {
            if (mMap != null) {
                if (mHeight != 0 && mWidth != 0) {
                    MapUtil.tryMoveCameraToBounds(mMap, bounds.build(), mWidth, mHeight, 20);
                } else {
                    MapUtil.tryMoveCameraToBounds(mMap, bounds.build(),
                            MmtApplication.getApp().getResources().getDisplayMetrics().widthPixels, MmtApplication.getApp().getResources().getDisplayMetrics().heightPixels, 20);
                }
            }
        } catch (Exception e) {
            // camera update failures are ignored
        }
    }

    /**
     * Gives each race whose color is still 0 the next palette entry, in map order, and wraps to
     * the start when the palette runs out. Only uncolored races advance the counter. For example,
     * with a three-color palette and four uncolored races, they get indices 0, 1, 2 and 0.
     */
    private void setColors() {
        int colorCount = 0;


        for (raceDisplayModel raceDisplay : mRacesForDisplay.values()) {
            if (raceDisplay.raceColor == 0) {
                if (colorCount > raceDisplayModel.colors.size() - 1) {
                    colorCount = 0;
                }
                raceDisplay.raceColor = raceDisplayModel.colors.get(colorCount);
                colorCount++;
            }
        }
    }

    /**
     * Registers four map listeners. Camera changes toggle distance markers and, on a zoom change,
     * recompute mDisplayedDistance and redraw POIs. Marker and info-window clicks are forwarded to
     * the listener, and map clicks may open a start-zone marker. Calling this again replaces the
     * earlier listeners.
     */
    public void setMapListeners() {

        //the callback is fired every time the camera's position actually changes
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            // Starts at 0, so the first camera callback at any nonzero zoom always counts as a
            // zoom change and runs the POI redraw.
            public float mLastZoomlevel;

            @Override
            public void onCameraChange(CameraPosition newCameraPosition) {

                //only display the distance markers if they are enabled based on the zoom
                if (mShowDistanceIndicators && newCameraPosition.zoom > MINIMUM_ZOOM_LEVEL_FOR_DISTANCE_MARKERS) {
                    for (raceDisplayModel racesDisplay : mRacesForDisplay.values()) {
                        addDistanceMarkers(racesDisplay.raceId);
                    }
                } else {
                    //make sure all distance markers are removed (if there are any)
                    for (raceDisplayModel racesDisplay : mRacesForDisplay.values()) {
                        if (racesDisplay.mDistanceMarkers != null && racesDisplay.hasBeenDrawn) {
                            for (Marker marker : racesDisplay.mDistanceMarkers) {
                                marker.remove();
                            }
                        }
                    }
                }


                // the camera change listener is fired fairly frequent. Sadly there is no 'detect zoom' in the API.
                // This check will catch those zoom events and make sure the POI's are re-added with their correct visibility
                if (mLastZoomlevel != newCameraPosition.zoom) {
                    mLastZoomlevel = newCameraPosition.zoom;
                    LatLngBounds currentScreenBoundaries = mMap.getProjection().getVisibleRegion().latLngBounds;
                    mDisplayedDistance = MapUtil.getMeasuredDistance(currentScreenBoundaries);

                    //re-add the POI's to the map. Now it is needing to check wether or not they need to be shown / hidden
                    //based on the displayed distance of the map
                    addPoisToInterface(mCurrentlyDisplayedTrack, false);
                }
            }
        });

        // Only POIs of the currently displayed track are matched. Returning true consumes the
        // click, so the map skips its default centering and info window. Returning false, as for
        // distance or start-zone markers, keeps that default behaviour.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {

                for (raceDisplayModel racesDisplay : mRacesForDisplay.values()) {
                    if (racesDisplay.raceId != mCurrentlyDisplayedTrack) {
                        continue;
                    }

                    for (EventRacesModel.PointOfInterestSummary poi : racesDisplay.filteredPois) {
                        if (poi != null && poi.Marker != null && poi.Marker.equals(marker)) {
                            if (mListener != null) {
                                mListener.onMarkerClicked(poi);
                            }
                            return true;
                        }
                    }
                }

                return false;
            }
        });

        // Searches every race's filtered POIs and does not stop at the first match, so the
        // listener is called once for each POI holding this marker.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(final Marker marker) {
                for (raceDisplayModel raceDisplay : mRacesForDisplay.values()) {
                    for (EventRacesModel.PointOfInterestSummary poi : raceDisplay.filteredPois) {
                        if (marker.equals(poi.Marker)) {
                            if (mListener != null) {
                                mListener.onInfoWindowClicked(poi);
                            }
                        }
                    }
                }
            }
        });

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(final LatLng clickLatLong) {
                showStartZoneMarker(clickLatLong);
            }
        });
    }

    /**
     * Finds the vertex closest to the click among all drawn start-zone polylines of every race. It
     * then places a marker at the middle of that polyline, not at the click. Distances use
     * PolylineUtil.distance, and only vertices nearer than the starting value of 50000 can match.
     * A marker is added only when the nearest one is under 65.
     */
    private void showStartZoneMarker(final LatLng clickLatLong) {
        float closestDistance = 50000;
        LatLng closestPointLatLng = null;
        EventRacesModel.PointOfInterestSummary closestStartZone = null;

        for (raceDisplayModel raceDisplay : mRacesForDisplay.values()) {
            for (EventRacesModel.PointOfInterestSummary poi : raceDisplay.filteredPois) {
                // Only lines that currently have a drawn start-zone polyline can match a click.
                if (poi.Type != EventRacesModel.LINE || poi.mStartZone == null) {
                    continue;
                }

                for (LatLng latLng : poi.mStartZone.getPoints()) {

                    float distanceBetweenPolylineLocationAndClick = PolylineUtil.distance(clickLatLong, latLng);
                    if (distanceBetweenPolylineLocationAndClick < closestDistance) {
                        closestDistance = distanceBetweenPolylineLocationAndClick;
                        closestStartZone = poi;

                        //Calculate the middle point of the start line
                        if (poi.mStartZone.getPoints().size() % 2 == 0) {
                            LatLng pointBefore = poi.mStartZone.getPoints().get((poi.mStartZone.getPoints().size() / 2) - 1);
                            LatLng pointAfter = poi.mStartZone.getPoints().get((poi.mStartZone.getPoints().size() / 2));

                            Coordinate tempCoordinate = CoordinateUtil.coordinateAtDistance(Arrays.asList(new Coordinate(pointBefore.latitude, pointBefore.longitude), new Coordinate(pointAfter.latitude, pointAfter.longitude)), PolylineUtil.distance(pointBefore, pointAfter) / 2);
                            closestPointLatLng = new LatLng(tempCoordinate.Latitude, tempCoordinate.Longitude);
                        } else {
                            closestPointLatLng = poi.mStartZone.getPoints().get((int) Math.floor(poi.mStartZone.getPoints().size() / 2));
                        }
                    }
                }
            }
        }
        //only display the start zone marker if it is very close by (65m)
        if (closestStartZone != null && closestPointLatLng != null && closestDistance < 65) {
            closestStartZone.mStartZoneMarker = mMap.addMarker(new MarkerOptions().position(closestPointLatLng)
                    .title(closestStartZone.Name).icon(BitmapDescriptorFactory.fromResource(R.drawable.poi_marker_27)));
            closestStartZone.mStartZoneMarker.showInfoWindow();
            mMap.animateCamera(CameraUpdateFactory.newLatLng(closestPointLatLng));
        }
    }

    /**
     * Finds the first POI with this id across all races' filtered lists, opens its info window
     * when it has a marker, and centres the camera on it. The camera still moves when no marker is
     * drawn, and nothing happens if no POI matches.
     */
    public void showMapPin(final int id) {
        for (raceDisplayModel raceDisplay : mRacesForDisplay.values()) {
            for (EventRacesModel.PointOfInterestSummary poi : raceDisplay.filteredPois) {
                if (poi.Id == id) {
                    if (poi.Marker != null) {
                        poi.Marker.showInfoWindow();
                    }
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(poi.Latitude, poi.Longitude)));
                    return;
                }
            }
        }
    }

    /**
     * Uses the location read in the constructor at zoom 12, and does nothing when the event
     * configuration had no usable coordinates.
     */
    public void moveCameraToEvent() {
        if (mEventLocation != null) {
            MapUtil.tryMoveCamera(mMapView, mEventLocation, 12, false);
        }
    }

    public void setListener(MapHelperListener listener) {
        this.mListener = listener;
    }

    /**
     * Returns the race's list reference itself, not a copy, so changes by the caller are seen by
     * the helper. An empty list is returned only when the current track has no display entry.
     */
    public ArrayList<EventRacesModel.PointOfInterestSummary> getAllPoisForCurrentTrack() {

        raceDisplayModel raceDisplay = mRacesForDisplay.get(mCurrentlyDisplayedTrack);

        return raceDisplay != null ? raceDisplay.allPoisForTrack : new ArrayList<EventRacesModel.PointOfInterestSummary>();
    }

    /**
     * Restarts the memory check that onPause stopped. The my-location layer is not turned back on
     * here, so tryEnableLocation has to be called again.
     */
    public void onResume() {
        mMemoryCheckHandler.post(checkMemoryRunnable);
    }

    public void onPause() {
        // Turns off the my-location layer, then removes every pending callback and message. The
        // null token makes removeCallbacksAndMessages clear all of them, which stops the memory
        // loop.
        mMap.setMyLocationEnabled(false);
        mMemoryCheckHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Remove a route from the map. This will remove the POI's and distance markers
     * @param id Id of the route to be removed
     */
    public void clearDrawnRoute(int id) {
        for (raceDisplayModel racesDisplay : mRacesForDisplay.values()) {
            if (racesDisplay.raceId == id) {
                racesDisplay.hasBeenDrawn = false;
                if (racesDisplay.routeLine != null && racesDisplay.routeOutline != null) {
                    racesDisplay.routeLine.remove();
                    racesDisplay.routeOutline.remove();
                }
                for (Marker marker : racesDisplay.mDistanceMarkers) {
                    marker.remove();
                }
                for (EventRacesModel.PointOfInterestSummary poi : racesDisplay.filteredPois) {
                    if (poi != null && poi.Marker != null ) {
                        poi.Marker.remove();
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PermissionsManager.REQUEST_GPS_PERMISSIONS: {
                // Only the GPS permission request is handled. Other codes are ignored, and a denial just
                // logs.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    tryEnableLocation(mEnableLocation);
                } else {
                    Log.d(TAG, "Permission for accessing the location denied");
                }
                return;
            }
        }
    }
}
