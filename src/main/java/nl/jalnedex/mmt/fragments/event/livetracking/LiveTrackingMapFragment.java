/*
 * Hosts a MapView that shows live positions of tracked participants, in either a
 * single-participant detail mode or a multi-participant overview mode. The map arrives
 * asynchronously through configureMap, and its ready callback creates the MapCourseHelper that the
 * live tracking manager shares; most methods do nothing until mMap is set. Detail mode follows the
 * chip code taken from the arguments: position responses arrive over EventBus between onStart and
 * onStop and move one marker and one estimated path line. Overview mode, driven by updateMarkers,
 * keeps one marker and path pair per participant, shows or clears race courses and timing point
 * markers, and drops participants no longer tracked. mCurrentFragment records which mode updated
 * last, and the click handlers act on it.
 */
package nl.jalnedex.mmt.fragments.event.livetracking;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.jalnedex.core.activity.PermissionsManager;
import nl.jalnedex.core.gis.Coordinate;
import nl.jalnedex.core.gis.CoordinateUtil;
import nl.jalnedex.mmt.MapCourseHelper;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.models.livenew.EventRacesModel;
import nl.jalnedex.mmt.api.models.livenew.GetPositionResponse;
import nl.jalnedex.mmt.api.models.livenew.LiveRacePosition;
import nl.jalnedex.mmt.api.models.raceDisplayModel;
import nl.jalnedex.mmt.events.live.ParticipantToDisplayEvent;
import nl.jalnedex.mmt.util.MapUtil;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;
import nl.sybelix.common.converters.DpConverter;
import nl.sybelix.common.util.StringUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LiveTrackingMapFragment extends Fragment
{
    private final static String TAG = "LiveMapFragment";

    /**
     * Null until the map ready callback runs; updateMarker, updateMarkers and setUserVisibleHint
     * check it before touching the map.
     */
    private GoogleMap mMap = null;
    private MapView   mMapView = null;
    /**
     * Overview mode entries, keyed by participant ExternalId, each pairing the participant's
     * marker with its estimated path line. The info window handler searches it in reverse, from
     * marker to id.
     */
    private HashMap<String, Pair<Marker, Polyline>> mMapItemsHashMap = new HashMap<>();
    /**
     * The timing point markers of each race whose course the overview shows, keyed by race id, so
     * each is added once and removed with its course.
     */
    private HashMap<Integer, List<Marker>> mTimelineMarkers = new HashMap<>();
    private Context   mContext;

    private static final int FRAGMENT_OVERVIEW = 1;
    private static final int FRAGMENT_DETAIL = 2;
    /**
     * Starts at 0, which matches neither mode, so marker clicks do nothing until updateMarker sets
     * DETAIL or updateMarkers sets OVERVIEW.
     */
    private int               mCurrentFragment = 0;
    private MapStatusListener mMapStatusListener;

    /**
     * The single marker and path line of detail mode, kept apart from the overview entries in
     * mMapItemsHashMap.
     */
    private Marker             mMarker;
    private Polyline           mPolyline;
    /**
     * Built once, from the first tracked participant's colour and display name, then reused; later
     * updates change only the title and position.
     */
    private BitmapDescriptor   mMarkerIcon;
    /**
     * A single generator for all icons, so its colour must be set just before each makeIcon call.
     */
    private IconGenerator      mGenerator;
    private Bitmap             mDotMarkerBitmap;
    /**
     * One options object reused for every addMarker call. Each call overwrites its title and
     * position, so it carries the values of the last marker added. Its anchor puts the bottom
     * centre of the icon on the position. It is null until the map is ready.
     */
    private MarkerOptions      mBaseMarkerOptions;

    /**
     * Read only by shouldCenterMarker; newInstance does not set it, so getBoolean yields false
     * unless a caller adds it.
     */
    public static final String KEY_CENTER_MARKER = "CENTER_MARKER";
    public static final String KEY_CHIPCODE      = "CHIPCODE";
    private String chipCode;

    /**
     * Stores only the registration's chip code; everything else about the participant is looked up
     * later in the tracking manager's list.
     */
    public static LiveTrackingMapFragment newInstance(Registration registration)
    {
        LiveTrackingMapFragment fragment = new LiveTrackingMapFragment();
        Bundle b = new Bundle();

        b.putString(KEY_CHIPCODE, registration.Chipcode);

        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registering here and unregistering in onStop limits handlePositionUpdate to the time the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        mContext = context;
        // The generator needs a context, so it is created on attach, with white text for the
        // labels drawn on coloured icons.
        mGenerator = new IconGenerator(mContext);
        mGenerator.setTextAppearance(R.style.WhiteText);
        try
        {
            MapsInitializer.initialize(context);
        }
        catch (Exception e)
        {
            // A failed initialisation is only logged; the map is still configured in
            // onViewCreated.
            Log.d(TAG, e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle arguments = getArguments();
        if(arguments != null)
        {
            // Without arguments chipCode stays null, and handlePositionUpdate then ignores every
            // response.
            chipCode = arguments.getString(KEY_CHIPCODE);
        }

        return inflater.inflate(R.layout.live_tracking_detail_map_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // A new view brings a new map, which has none of the earlier timing point markers.
        mTimelineMarkers.clear();
        configureMap(view, savedInstanceState);
        final ImageView customLocationButton = view.findViewById(R.id.live_tracking_detail_map_fragment_custom_location_button);

        // The location icon is swapped in only when permission already exists; otherwise the
        // layout's icon stays until the button is clicked.
        if(PermissionsManager.hasGPSPermissions(mContext))
        {
            customLocationButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_my_location_white_24dp));
        }
        customLocationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Before the map is ready no helper exists, and the click does nothing.
                if(MmtApplication.getApp() != null && MmtApplication.getApp().getLiveTrackingManager() != null && MmtApplication.getApp().getLiveTrackingManager().getMapCourseHelper() != null)
                {
                    MapCourseHelper helper = MmtApplication.getApp().getLiveTrackingManager().getMapCourseHelper();
                    // With location on, the click centres the map on the user; otherwise it shows
                    // the location icon and asks the helper to enable location.
                    if(helper.isLocationEnabled())
                        helper.moveMapToCurrentLocation();
                    else
                    {
                        customLocationButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_my_location_white_24dp));
                        helper.tryEnableLocation(true);
                    }
                }
            }
        });
    }

    @Override
    public void onResume()
    {
        // MapView needs each host lifecycle call forwarded to it in order to draw and to release
        // resources.
        if (mMapView != null)
        {
            mMapView.onResume();
        }
        if (MmtApplication.getApp().getLiveTrackingManager().getMapCourseHelper() != null)
        {
            MmtApplication.getApp().getLiveTrackingManager().getMapCourseHelper().onResume();
        }
        super.onResume();
    }

    @Override
    public void onPause()
    {
        if (mMapView != null)
        {
            mMapView.onPause();
        }
        if (MmtApplication.getApp() != null && MmtApplication.getApp().getLiveTrackingManager() != null && MmtApplication.getApp().getLiveTrackingManager().getMapCourseHelper() != null)
            MmtApplication.getApp().getLiveTrackingManager().getMapCourseHelper().onPause();
        super.onPause();
    }

    @Override
    public void onLowMemory()
    {
        if (mMapView != null)
        {
            mMapView.onLowMemory();
        }
        super.onLowMemory();
        // After passing the warning to the map, the whole app is restarted.
        MmtApplication.getApp().restart();
    }

    @Override
    public void onDestroy()
    {
        if (mMapView != null)
        {
            mMapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        //save Map Data
        Bundle mapViewSaveState = new Bundle(outState);
        // The map's state goes into a nested bundle that starts as a copy of outState;
        // configureMap reads it back under the same key.
        if (mMapView != null)
        {
            mMapView.onSaveInstanceState(mapViewSaveState);
        }
        outState.putBundle("mapViewSaveState", mapViewSaveState);
        super.onSaveInstanceState(outState);
    }

    private void configureMap(View v, Bundle savedInstanceState)
    {
        mMapView = v.findViewById(R.id.track_racer_detail_map_view);

        Bundle bundle = null;
        if (savedInstanceState != null)
        {
            bundle = savedInstanceState.getBundle("mapViewSaveState");
        }

        // onCreate must reach the MapView before getMapAsync; it receives the saved nested bundle,
        // or null on a fresh start.
        mMapView.onCreate(bundle);
        // The callback runs once the map is loaded. Everything that needs the GoogleMap, including
        // mBaseMarkerOptions, is set up only here.
        mMapView.getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                mMap = googleMap;
                if (mMap != null)
                {
                    // The map's own location button is hidden; the custom button in onViewCreated
                    // takes its place.
                    mMap.getUiSettings().setMyLocationButtonEnabled(false);
                    MmtApplication app = MmtApplication.getApp();

                    // Replaces any earlier helper on the tracking manager, so the other lifecycle
                    // methods and updates reach this map through the manager.
                    app.getLiveTrackingManager().setMapCourseHelper(new MapCourseHelper(mContext, mMapView, mMap, getActivity()));

                    app.getLiveTrackingManager().getMapCourseHelper().tryEnableLocation(true);
                    app.getLiveTrackingManager().getMapCourseHelper().getRaceCourse(EventRacesModel.TIMELINE,true);
                    app.getLiveTrackingManager().getMapCourseHelper().moveCameraToEvent();

                    if (mMapStatusListener != null && mMap != null)
                    {
                        // Tells the listener only after the helper exists, so the listener may
                        // rely on getMapCourseHelper.
                        mMapStatusListener.onMapInitialized();
                    }

                    mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
                    {
                        @Override
                        public boolean onMarkerClick(Marker marker)
                        {
                            // In overview mode the camera moves to the tapped marker and its info
                            // window opens. Returning false also lets the map apply its default
                            // click behaviour.
                            if(mCurrentFragment == FRAGMENT_OVERVIEW)
                            {
                                LatLng position = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
                                mMap.animateCamera(CameraUpdateFactory.newLatLng(position));
                                marker.showInfoWindow();
                            }
                            else if(mCurrentFragment == FRAGMENT_DETAIL)
                            {
                            }
                           return false;
                        }
                    });

                    mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
                    {
                        @Override
                        public void onInfoWindowClick(Marker marker)
                        {
                            if(mCurrentFragment == FRAGMENT_OVERVIEW)
                            {
                                String externalId = null;
                                // Finds the participant id whose marker equals the tapped one.
                                // Timing point markers are not in this map, so tapping them posts
                                // nothing.
                                for(Map.Entry<String, Pair<Marker, Polyline>> stringMarkerPolylineEntry : mMapItemsHashMap.entrySet())
                                {
                                    if(marker.equals(stringMarkerPolylineEntry.getValue().first))
                                        externalId = stringMarkerPolylineEntry.getKey();
                                }

                                if(externalId != null)
                                {
                                    // Only the first tracked participant with that ExternalId is
                                    // posted, and it is posted with a null third argument.
                                    for(Registration participant : MmtApplication.getApp().getLiveTrackingManager().mCurrentlyTrackingParticipants)
                                    {
                                        if (participant.ExternalId.equals(externalId))
                                        {
                                            EventBus.getDefault().post(new ParticipantToDisplayEvent(participant.Chipcode, participant.ExternalId, null));
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    });


                    // Draws the dot drawable into a square bitmap of 24 dp on each side.
                    int px = DpConverter.dpToPx(24);
                    mDotMarkerBitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888); // Create an empty bitmap
                    Canvas canvas = new Canvas(mDotMarkerBitmap); // Create canvas
                    Drawable shape = getResources().getDrawable(R.drawable.marker_dot); // and draw the dot shape
                    shape.setBounds(0, 0, mDotMarkerBitmap.getWidth(), mDotMarkerBitmap.getHeight()); //set bounds for the shape
                    shape.draw(canvas); //draw the shape on the canvas

                    mBaseMarkerOptions = new MarkerOptions().anchor(0.5f, 1.0f);
                }
            }
        });

        if (mMap == null)
        {
            Log.e(TAG, "mMap is null in configureMap");
        }
    }

    public void setMapStatusListener(MapStatusListener mapStatusListener)
    {
        this.mMapStatusListener = mapStatusListener;
    }

    public interface MapStatusListener
    {
        void onMapInitialized();
    }

    @Subscribe
    public void handlePositionUpdate(GetPositionResponse getPositionResponse)
    {
        // Each position in the response whose chip code matches triggers one marker update. For
        // example, if one of three positions carries the fragment's chip code, exactly one update
        // runs.
        if(!StringUtil.isNullOrEmpty(chipCode))
        {
            for (LiveRacePosition liveRacePosition : getPositionResponse.LiveRacePositions)
            {
                if(liveRacePosition.chipCode.equals(chipCode))
                {
                    updateMarker(liveRacePosition);
                }
            }
        }
    }

    /**
     * Moves the detail marker and its estimated path for one position. Any call puts the fragment
     * into detail mode, but only once the map is ready and the position is present.
     */
    public void updateMarker(LiveRacePosition positionModel)
    {
       if(mMap != null && positionModel != null && positionModel.position != null)
       {
           mCurrentFragment = FRAGMENT_DETAIL;
           List<Coordinate> estimatedCurrentPath = null;
           Registration trackedParticipant = null;

           for (Registration participant : MmtApplication.getApp().getLiveTrackingManager().mCurrentlyTrackingParticipants)
           {
               if (participant.Chipcode != null && participant.Chipcode.equals(positionModel.chipCode))
               {
                   trackedParticipant = participant;
                   break;
               }
           }

           // Skips participants that are not tracked, and those whose name is still the loading
           // placeholder; they are drawn on a later update.
           if (trackedParticipant == null || trackedParticipant.DisplayName.equals(getResources().getString(R.string.loading)))
           {
               return;
           }

           String displayName = trackedParticipant.DisplayName;
           LatLng position = new LatLng(positionModel.position.latitude, positionModel.position.longitude);

           // A position at exactly 0,0 is treated as having no fix. Here it is skipped only when
           // both values are zero, whereas updateMarkers skips when either value is zero.
           if (position.longitude == 0.0 && position.latitude == 0.0)
               return;

           List<Coordinate> course = MmtApplication.getApp().getLiveTrackingManager().getMapCourseHelper().getTrackCourse(trackedParticipant.RaceId);
           // The path spans the reported distance plus or minus the accuracy. For example, 1200 m
           // with 50 m accuracy yields the course between 1150 m and 1250 m.
           if (course != null)
           {
               //Part of the course within the accuracy range around the distance from start
               estimatedCurrentPath = CoordinateUtil.pathBetweenDistances(course,
                                                                          positionModel.position.distanceFromStartInM - positionModel.position.accuracyInM,
                                                                          positionModel.position.distanceFromStartInM + positionModel.position.accuracyInM);
           }

           // If the participant's race course is hidden, the marker is removed and the course
           // drawn; the marker is then added again below, since mMarker is null.
           if (!MmtApplication.getApp().getLiveTrackingManager().getMapCourseHelper().isRaceVisible(trackedParticipant.RaceId))
           {
               if (mMarker != null)
               {
                   mMarker.remove();
                   mMarker = null;
               }
               MmtApplication.getApp().getLiveTrackingManager().getMapCourseHelper().displaySingleRace(trackedParticipant.RaceId, false);
           }

           if(!Double.isNaN(position.latitude))
           {
               if(mMarkerIcon == null)
                   mMarkerIcon = createBitmapDescriptor(trackedParticipant.getStyleColor(), displayName);

               if (mMarker == null)
               {
                   // Builds on the shared base options, so this marker takes its anchor from them.
                   mMarker = mMap.addMarker(mBaseMarkerOptions
                                                    .title(displayName)
                                                    .position(position)
                                                    .icon(mMarkerIcon));
               }
               mMarker.setTitle(displayName);
               mMarker.setPosition(position);

               mMarker.setIcon(mMarkerIcon);
               // The line is created only once a path exists; after that its points are replaced
               // on each update.
               if (mPolyline == null)
               {
                   if (estimatedCurrentPath != null)
                   {
                       mPolyline = mMap.addPolyline(new PolylineOptions().addAll(CoordinateUtil.convertCoordinateToLatLng(estimatedCurrentPath))
                                                                         .color(trackedParticipant.getStyleColor())
                                                                         .width(DpConverter.dpToPx(5))
                                                                         .zIndex(25));
                   }
               }
               else
               {
                   mPolyline.setPoints(CoordinateUtil.convertCoordinateToLatLng(estimatedCurrentPath));
               }

               // The camera follows the participant at the current zoom, truncated to a whole
               // level.
               MapUtil.tryMoveCamera(mMapView, position, (int) mMap.getCameraPosition().zoom, true);
           }
       }
    }


    /**
     * Colours the shared generator and renders the text as a coloured label icon.
     */
    private BitmapDescriptor createBitmapDescriptor(int color, String text)
    {
        mGenerator.setColor(color);
        Bitmap markerIcon = mGenerator.makeIcon(text);
        return BitmapDescriptorFactory.fromBitmap(markerIcon);
    }

    /**
     * Works in three passes: it updates or creates each participant's marker and path, then shows
     * or clears each race course, then removes entries for participants no longer tracked.
     */
    public void updateMarkers(HashMap<String, LiveRacePosition> positionMap, List<Registration> participants)
    {
        if (mMap != null)
        {
            mCurrentFragment = FRAGMENT_OVERVIEW;
            if (MmtApplication.getApp().getLiveTrackingManager().getMapCourseHelper() == null)
            {
                // The course helper is created only in onMapReady, so the map is configured again
                // to obtain one. That answers later: the markers follow with the next update.
                configureMap(getView(), null); //late configure;
                return;
            }

            for (Registration participant : participants)
            {
                LiveRacePosition positionModel = positionMap.get(participant.Chipcode);
                // Skips participants with no position, with either coordinate exactly zero, or
                // still named with the loading placeholder.
                if (positionModel == null
                        || positionModel.position == null
                        || positionModel.position.longitude == 0.0 || positionModel.position.latitude == 0.0
                        || participant.DisplayName.equals(getResources().getString(R.string.loading)))
                    continue;

                LatLng position = new LatLng(positionModel.position.latitude, positionModel.position.longitude);

                // first, does this marker even exist?
                Pair<Marker, Polyline> entry = mMapItemsHashMap.get(participant.ExternalId);
                List<Coordinate> course = MmtApplication.getApp().getLiveTrackingManager().getMapCourseHelper().getTrackCourse(participant.RaceId);

                //we do not know marker for this participant yet.
                if (entry == null)
                {
                    if (shouldAddToMap(positionModel))
                    {
                        List<Coordinate> estimatedCurrentPath = null;
                        if (course != null)
                        {
                            // A new participant starts with the course path between 0 m and 0 m,
                            // at the start of the course; later updates widen it to the accuracy
                            // range.
                            estimatedCurrentPath = CoordinateUtil.pathBetweenDistances(course, 0, 0);
                        }
                        Marker newMarkerToAdd = mMap.addMarker(mBaseMarkerOptions
                                                                       .title(participant.DisplayName)
                                                                       .position(position));
                        mGenerator.setColor(participant.getStyleColor());
                        // Overview markers are labelled with the participant's initials, while
                        // detail mode uses the full display name.
                        newMarkerToAdd.setIcon(BitmapDescriptorFactory.fromBitmap(mGenerator.makeIcon(participant.Initials)));
                        newMarkerToAdd.setAnchor(0.5f, 1);

                        Polyline polylineToAdd;
                        if (estimatedCurrentPath != null && estimatedCurrentPath.size() > 0)
                        {
                            polylineToAdd = mMap.addPolyline(new PolylineOptions()
                                                                    .addAll(CoordinateUtil.convertCoordinateToLatLng(estimatedCurrentPath))
                                                                    .color(participant.getStyleColor())
                                                                    .width(DpConverter.dpToPx(5))
                                                                    .zIndex(25));
                        }
                        else
                        {
                            // An empty line is still added, so every entry has a line that later
                            // updates can fill and the removal pass can remove.
                            polylineToAdd = mMap.addPolyline(new PolylineOptions()
                                                                    .color(participant.getStyleColor())
                                                                    .width(DpConverter.dpToPx(5))
                                                                    .zIndex(25));
                        }

                        Pair<Marker, Polyline> newEntry = new Pair<>(newMarkerToAdd, polylineToAdd);
                        mMapItemsHashMap.put(participant.ExternalId, newEntry);
                    }
                }
                else
                {
                    if (shouldAddToMap(positionModel))
                    {
                        // The marker moves only for real coordinates; the path update below still
                        // runs.
                        if (!Double.isNaN(position.latitude) && !Double.isNaN(position.longitude))
                            entry.first.setPosition(position);

                        List<Coordinate> estimatedCurrentPath = null;

                        if (course != null)
                        {
                            //Part of the course within the accuracy range around the distance from start
                            estimatedCurrentPath = CoordinateUtil.pathBetweenDistances(course,
                                                                                       positionModel.position.distanceFromStartInM - positionModel.position.accuracyInM,
                                                                                       positionModel.position.distanceFromStartInM + positionModel.position.accuracyInM);
                        }

                        if (estimatedCurrentPath != null && !estimatedCurrentPath.isEmpty())
                        {
                            //a single NaN point is ignored, leaving the current path as it is
                            if (estimatedCurrentPath.size() == 1 && Double.isNaN(estimatedCurrentPath.get(0).Latitude))
                                continue;
                            entry.second.setPoints(CoordinateUtil.convertCoordinateToLatLng(estimatedCurrentPath));
                        }
                    }
                }
            }
            // A race's course is drawn when at least one given participant runs in it, and cleared
            // otherwise. For example, with participants in races 3 and 5 and display races 3, 5
            // and 7, race 7 is cleared along with its timing point markers.
            for(raceDisplayModel raceDisplay : MmtApplication.getApp().getLiveTrackingManager().getMapCourseHelper().mRacesForDisplay.values())
            {
                boolean trackAmongRacers = false;
                for (Registration participant : participants)
                {
                    if (participant.RaceId == raceDisplay.raceId)
                    {
                        trackAmongRacers = true;
                        break;
                    }
                }
                if(trackAmongRacers)
                {
                    MmtApplication.getApp().getLiveTrackingManager().getMapCourseHelper().displaySingleRace(raceDisplay.raceId, false);

                    // These point-of-interest markers are not kept in mMapItemsHashMap, so the
                    // removal loop below never removes them; they are added once per shown course.
                    if (!mTimelineMarkers.containsKey(raceDisplay.raceId))
                    {
                        // One marker per timing point, placed at its coordinates with its name as
                        // the title.
                        List<Marker> timelineMarkers = new ArrayList<>();
                        for (EventRacesModel.PointOfInterestSummary timeline : raceDisplay.timelines)
                        {
                            LatLng position = new LatLng(timeline.Latitude, timeline.Longitude);
                            timelineMarkers.add(mMap.addMarker(new MarkerOptions()
                                                                       .position(position)
                                                                       .title(timeline.Name)
                                                                       .icon(BitmapDescriptorFactory.fromResource(R.drawable.poi_marker_101))));
                        }
                        mTimelineMarkers.put(raceDisplay.raceId, timelineMarkers);
                    }
                }
                else
                {
                    MmtApplication.getApp().getLiveTrackingManager().getMapCourseHelper().clearDrawnRoute(raceDisplay.raceId);
                    // remove returns null for a race whose timing points were never drawn, so
                    // clearing such a race removes no markers.
                    List<Marker> timelineMarkers = mTimelineMarkers.remove(raceDisplay.raceId);
                    if (timelineMarkers != null)
                    {
                        for (Marker marker : timelineMarkers)
                        {
                            marker.remove();
                        }
                    }
                }
            }

            //Removal of markers of participants that are no longer tracked.
            for (Iterator<Map.Entry<String,
                                   Pair<Marker, Polyline>>> it = mMapItemsHashMap.entrySet().iterator();
                 it.hasNext(); )
            {
                Map.Entry<String, Pair<Marker, Polyline>> entry = it.next();
                String externalId = entry.getKey();
                // Removing through the iterator lets entries go while the map is traversed; the
                // marker and the line are both taken off the map first.
                if (!MmtApplication.getApp().getLiveTrackingManager().isBeingTracked(externalId))
                {
                    entry.getValue().first.remove();
                    entry.getValue().second.remove();
                    it.remove();
                }
            }
        }

    }

    /**
     * Holds only when both the position model and its position are present.
     */
    private boolean shouldAddToMap(LiveRacePosition positionModel)
    {
        return positionModel != null && positionModel.position != null;
    }

    /**
     * Null until the map ready callback has run.
     */
    public GoogleMap getMap()
    {
        return mMap;
    }

    /**
     * Returns the fragment's own map, so changes made by callers affect the next updateMarkers
     * pass.
     */
    public HashMap<String, Pair<Marker, Polyline>> getMarkers()
    {
        return mMapItemsHashMap;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        // Centres on the detail marker at zoom 15 when it becomes visible, but only if the
        // arguments ask for centring and that marker exists.
        super.setUserVisibleHint(isVisibleToUser);
        if ((MmtApplication.getApp().getLiveTrackingManager().getMapCourseHelper() != null)
                && mMap != null
                && shouldCenterMarker())
        {
                MapUtil.tryMoveCamera(mMapView, mMarker.getPosition(), 15, false);
        }
    }

    private boolean shouldCenterMarker()
    {
        return getArguments() != null && getArguments().getBoolean(KEY_CENTER_MARKER) && mMarker != null;
    }

    public void moveCameraTo(LatLng position)
    {
        // Moves the camera to the given position at zoom level 16.
        MapUtil.tryMoveCamera(mMapView, position, 16, true);
    }

}
