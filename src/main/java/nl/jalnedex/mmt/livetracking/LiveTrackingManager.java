package nl.jalnedex.mmt.livetracking;

import android.os.Handler;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import nl.jalnedex.core.gis.Coordinate;
import nl.jalnedex.core.gis.CoordinateUtil;
import nl.jalnedex.core.util.LiveTrackingSettings;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.MapCourseHelper;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.EventLiveServiceApi;
import nl.jalnedex.mmt.api.models.livenew.EventRacesModel;
import nl.jalnedex.mmt.api.models.livenew.FindParticipantsResponse;
import nl.jalnedex.mmt.api.models.livenew.FollowRequest;
import nl.jalnedex.mmt.api.models.livenew.GetPositionResponse;
import nl.jalnedex.mmt.api.models.livenew.LiveRacePosition;
import nl.jalnedex.mmt.api.models.livenew.ParticipantSummary;
import nl.jalnedex.mmt.api.models.livenew.SplitSummary;
import nl.jalnedex.mmt.events.live.FollowRequestEvent;
import nl.jalnedex.mmt.events.live.NetworkMessageEvent;
import nl.jalnedex.mmt.events.live.ProgressIndicatorEvent;
import nl.jalnedex.mmt.events.live.ReplayInterfaceUpdateEvent;
import nl.jalnedex.mmt.events.live.StatusMessageEvent;
import nl.jalnedex.mmt.fragments.event.livetracking.LiveTrackingOverviewFragment;
import nl.jalnedex.mmt.util.TimeConverter;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.CacheManager;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;
import nl.sybelix.common.util.DateUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LiveTrackingManager {
    private static final String TAG = "LiveTrackingManager";
    //region Constants / Static
    public static final DecimalFormat ONE_DECIMAL_FORMAT = new DecimalFormat("#,##0.#");
    
    /**
     * Multipliers for replay time per real second. When assigned to mPlaybackIntervalInSeconds,
     * negative entries move the playback date backwards.
     */
    public static final int[] PLAYBACK_SPEEDS = { -240, -120, -60, -45, -30, -15, -10, -5, -1, 1, 5, 10, 15, 30, 45, 60, 120, 240 };

    /**
     * Handler() binds to the Looper of the constructing thread, so the manager must be created on
     * a thread that has one.
     */
    private final Handler mHandler = new Handler();
    private final Handler mDisplayHandler = new Handler();

    public List<Registration> mCurrentlyTrackingParticipants = new ArrayList<>();

    public Registration mCurrentlyAddingParticipant;
    private Date mLastDataUpdate;
    public long mElapsedSinceLastCalculationInMs;
    public boolean mPlaybackIsPaused = true;
    public int mPlaybackIntervalInSeconds = 60;
    private Date mCurrentPlaybackDate;
    private GetPositionResponse mGetPositionResponse;
    public List<LiveTrackingOverviewFragment.StatusMessageHolder> statusMessagesHolder = new ArrayList<>();
    private int mPlaybackTimeInSeconds = 0;
    private double mLastFinishTimeInSeconds = 0;
    private boolean mUpdaterShouldRun = true;
    private int updateIntervalSeconds = 15;
    private long lastUpdateCallTime;
    private boolean isLoadingDataFromServer;
    private boolean mRunnablesPosted;
    private Date mLastUpdateReceivedFromApi;

    private MapCourseHelper mMapCourseHelper;

    public LiveTrackingManager() {
        EventBus.getDefault().register(this);
    }

    public MapCourseHelper getMapCourseHelper() {
        return mMapCourseHelper;
    }

    public void setMapCourseHelper(MapCourseHelper mapCourseHelper) {
        mMapCourseHelper = mapCourseHelper;
    }

    // region Section 1: Main loops
    public void resetFollowingRegistrations() {
        // Assigns a new list rather than clearing, so any reference to the old list keeps its
        // contents.
        mCurrentlyTrackingParticipants = new ArrayList<>();
    }

    public void onResume() {
        mUpdaterShouldRun = true;
        // Guards against posting each runnable twice, which would run two loops at double rate.
        // onStop clears the flag once the callbacks are removed.
        if (!mRunnablesPosted) {
            mHandler.post(mLivePositionUpdater);
            mDisplayHandler.post(mDisplayRunnable);
            mRunnablesPosted = true;
        }

        if (mGetPositionResponse != null) {
            // Republishes the last known positions so views shown again get data without waiting
            // for the next request.
            EventBus.getDefault().post(mGetPositionResponse);
        }
    }

    public void loadSavedParticipants() {
        final MmtApplication app = MmtApplication.getApp();
        List<LiveTrackingSettings.StringableRegistration> savedParticipants = LiveTrackingSettings.getFollowingRegistrations(app, app.getEventId());
        if (savedParticipants != null) {
            // TODO Possible optimisation: keep track of which chipcodes are already added?
            List<String> externalIdsToAdd = new ArrayList<>();
            for (LiveTrackingSettings.StringableRegistration savedParticipant : savedParticipants) {
                boolean alreadyAddedParticipant = false;
                for (Registration trackedParticipant : mCurrentlyTrackingParticipants) {

                    // Participants are matched by ExternalId. A tracked participant with a null
                    // ExternalId never matches, so its saved copy is requested again.
                    if (trackedParticipant.ExternalId != null && trackedParticipant.ExternalId.equals(savedParticipant.externalId)) {
                        alreadyAddedParticipant = true;
                    }
                }
                if (!alreadyAddedParticipant) {
                    externalIdsToAdd.add(savedParticipant.externalId);
                }
            }

            // All missing participants are fetched in one request. The request is skipped entirely
            // when every saved one is already tracked.
            if (!externalIdsToAdd.isEmpty()) {
                // make 1 server call to retrieve all saved external ID's as registrations
                EventLiveServiceApi.FindParticipantsByExternalId(MmtApplication.getApp().getEventId(), externalIdsToAdd, new ApiCallback<FindParticipantsResponse>() {
                    @Override
                    public void onSuccess(FindParticipantsResponse response) {
                        if (response != null) {
                            for (Registration newParticipant : response.Registrations) {
                                if (newParticipant != null) {
                                    FollowRequestHelper.followParticipant(app.getApplicationContext(), newParticipant, new FollowRequest(), false);
                                }
                            }
                            EventBus.getDefault().post(response);
                            // Forced so the newly followed participants get positions at once
                            // instead of waiting up to 15 s.
                            updateLivePositions(true);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // won't save anything; next time will try again
                    }
                });
            }
        }
    }

    public void onPause() {
        mUpdaterShouldRun = false;

        // The followed list is stored per event id on pause, so loadSavedParticipants can restore
        // it later.
        if (mCurrentlyTrackingParticipants != null) {
            LiveTrackingSettings.saveFollowingRegistrations(MmtApplication.getApp().getContext(), mCurrentlyTrackingParticipants, MmtApplication.getApp().getEventId());
        }
    }

    public void onStop() {
        // always stop updating when not in foreground
        mHandler.removeCallbacksAndMessages(null);
        mDisplayHandler.removeCallbacksAndMessages(null);

        mRunnablesPosted = false;
    }

    private void postStatusMessageToDisplay(String status) {
        EventBus.getDefault().post(new StatusMessageEvent(status));
    }

    private void tryShowBadConnectionView() {
        // Connection messages only matter while at least one participant is followed.
        if (mCurrentlyTrackingParticipants != null && !mCurrentlyTrackingParticipants.isEmpty()) { //we only care when we're updating for 1 or more participants

            final MmtApplication app = MmtApplication.getApp();
            if (!CacheManager.isNetworkAvailable(app.getBaseContext())) {
                String noNetworkError = app.getString(R.string.event_timing_live_tracking_no_network);
                EventBus.getDefault().post(new NetworkMessageEvent(noNetworkError));
            } else if (mLastUpdateReceivedFromApi != null) {
                long lastRequestInMinutesAgo = DateUtil.getDateDiffInMinutes(mLastUpdateReceivedFromApi, new Date());
                // A response older than 3 minutes counts as a slow connection. Otherwise a null
                // message is posted, which clears any earlier message.
                if (lastRequestInMinutesAgo >= 3) {
                    String slowNetworkMessage = StringFormatter.from(app.getString(R.string.event_timing_live_tracking_slow_network)).with("minutes", lastRequestInMinutesAgo).toString();
                    EventBus.getDefault().post(new NetworkMessageEvent(slowNetworkMessage));
                } else {
                    EventBus.getDefault().post(new NetworkMessageEvent(null));
                }
            }
        }
    }
    //endregion

    //region Section 2: Server updates
    /**
     * Init replay shows either one frozen frame, or starts replaying from the earliest passing time.
     * If a replay is still in progress and playOnlyOnce is false, the replay simply continues.
     * @param playOnlyOnce if true only a single frame is loaded and the slider is reset to 0
     */
    public void initReplay(final boolean playOnlyOnce) {
        if (mCurrentlyTrackingParticipants == null || mCurrentlyTrackingParticipants.isEmpty()) {
            // nothing to replay, resume normal mode, schedule next run
            mUpdaterShouldRun = true;
        } else if (playOnlyOnce || mPlaybackTimeInSeconds == 0 || mPlaybackTimeInSeconds >= mLastFinishTimeInSeconds) {

            // initialization in a finished direction
            isLoadingDataFromServer = true;
            EventLiveServiceApi.GetParticipantPositions(MmtApplication.getApp().getEventId(), getChipCodes(), null, new ApiCallback<GetPositionResponse>() {
                @Override
                public void onSuccess(GetPositionResponse response) {
                    mGetPositionResponse = response;

                    // find min time of passed times of participants, and set current playback time to it
                    Calendar irrelevantFutureDate = Calendar.getInstance();
                    // The sentinel lies 200 years ahead, so any real passing time is earlier than
                    // it. If it survives the loop, no passed split was found.
                    irrelevantFutureDate.setTime(new Date());
                    irrelevantFutureDate.add(Calendar.YEAR, 200);
                    mCurrentPlaybackDate = irrelevantFutureDate.getTime();
                    // A response without positions has no passing times.
                    for (LiveRacePosition racePosition : mGetPositionResponse.LiveRacePositions != null ? mGetPositionResponse.LiveRacePositions : new ArrayList<LiveRacePosition>()){
                        if(racePosition.hasSplits()){
                            for (SplitSummary splitSummary : racePosition.splits){

                                // find earliest passing time
                                if(splitSummary.Passed
                                        && splitSummary.TimeOfPassingInUtc != null
                                        && splitSummary.TimeOfPassingInUtc.before(mCurrentPlaybackDate)){
                                    mCurrentPlaybackDate = splitSummary.TimeOfPassingInUtc;
                                }

                                // find last passing time of entire event
                                if(splitSummary.Passed && splitSummary.TimeFromStartInS > mLastFinishTimeInSeconds){ // find (latest) finish time
                                    mLastFinishTimeInSeconds = splitSummary.TimeFromStartInS;
                                }
                            }
                        }
                    }

                    // no passed split found, fall back to the event date
                    if(mCurrentPlaybackDate.equals(irrelevantFutureDate.getTime())){
                        Log.e(TAG, "We looped through participants for playback but we did not find a good start time! Using EventDateUtc instead.");
                        mCurrentPlaybackDate = EventAppConfigManager.getInstance(MmtApplication.getApp()).getEventConfigurationModel().Configuration.EventDateUtc;
                    }

                    isLoadingDataFromServer = false;
                    // The replay restarts at the earliest passing time found above, so the slider
                    // offset is reset to match it.
                    mPlaybackTimeInSeconds = 0;
                    EventBus.getDefault().post(new ReplayInterfaceUpdateEvent(mPlaybackIntervalInSeconds,mLastFinishTimeInSeconds));
                    if (playOnlyOnce) {
                        // Handle only freeze frame
                        mUpdaterShouldRun = false;
                        updateLivePositions(true);

                        //reset slider to 0
                        EventBus.getDefault().post(new ReplayInterfaceUpdateEvent(0,0));
                    } else {
                        //Handle replay
                        updateLivePositions(true);
                        mUpdaterShouldRun = true;
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    isLoadingDataFromServer = false;
                    // TODO: fail actively?
                }
            });
        }
        else {
            // initialization in an unfinished direction
            mUpdaterShouldRun = true;
        }
    }

    /**
     * @param forced if true it will make the api call, and handle its result, instantly regardless of normal scheduling. use forced to refresh instantly
     */
    public void updateLivePositions(boolean forced) {
        final MmtApplication app = MmtApplication.getApp();

        Date liveTrackingAvailableTill = EventAppConfigManager.getInstance(app).getEventConfigurationModel().Configuration.LiveTrackingAvailableTillUtc;
        // Only the end of the window is checked, so any moment before LiveTrackingAvailableTillUtc
        // counts as live, including before the window opens.
        boolean liveTrackingAvailable = new Date().before(liveTrackingAvailableTill);

        if (mCurrentlyTrackingParticipants == null || mCurrentlyTrackingParticipants.isEmpty()) {
            // nothing to update, schedule next run
            mUpdaterShouldRun = true;
            return;
        }

        // Outside the live window with replay paused there is nothing to fetch. A forced call
        // still goes through so a single frame can be shown.
        if (!liveTrackingAvailable && mPlaybackIsPaused && !forced) {
            // Update is being slept, so schedule next run. but only if we're not calling it instantly.
            mUpdaterShouldRun = true;
            return;
        }

        // prepare callback function, which will be used in both live and playback mode
        ApiCallback<GetPositionResponse> updatePositionCallback = new ApiCallback<GetPositionResponse>() {
            @Override
            public void onSuccess(GetPositionResponse response) {
                isLoadingDataFromServer = false;
                EventBus.getDefault().post(new ProgressIndicatorEvent(false));
                mLastUpdateReceivedFromApi = new Date();
                // Fresh server data restarts the extrapolation clock, so the next frame measures
                // elapsed time from this response.
                mLastDataUpdate = new Date();
                mUpdaterShouldRun = true;
                mGetPositionResponse = response;

                // Only forced calls publish the response at once. Otherwise the display loop
                // publishes it on its next tick after extrapolating positions.
                if (forced) {
                    EventBus.getDefault().post(mGetPositionResponse);
                }

                if (response.status != null) {
                    postStatusMessageToDisplay(response.status);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                isLoadingDataFromServer = false;
                EventBus.getDefault().post(new ProgressIndicatorEvent(false));
                Log.d(TAG, "GetParticipantPositions failure: " + error.getMessage());

                //schedule next run
                mUpdaterShouldRun = true;
            }
        };

        // when live tracking is available, the newest information is fetched
        // and no time filter needs to be set.
        if (liveTrackingAvailable) {
            EventLiveServiceApi.GetParticipantPositions(app.getEventId(), getChipCodes(), null, updatePositionCallback);
        } else {
            // if getting replay data (event is not live), only one point in time needs to be fetched at a time
            if (mCurrentPlaybackDate != null) {
                isLoadingDataFromServer = true;
                EventBus.getDefault().post(new ProgressIndicatorEvent(true));
                EventLiveServiceApi.GetParticipantPositions(app.getEventId(), getChipCodes(), TimeConverter.TimeInUtcText(mCurrentPlaybackDate), updatePositionCallback);
            } else {
                // no playback time initialized yet, fetch without a time filter
                EventLiveServiceApi.GetParticipantPositions(app.getEventId(), getChipCodes(), null, updatePositionCallback);
            }
        }
    }
    //endregion


    //region Section 3: internals
    private List<String> getChipCodes() {
        List<String> chipCodes = new ArrayList<>();
        for (Registration trackedParticipant : mCurrentlyTrackingParticipants) {
            chipCodes.add(trackedParticipant.Chipcode);
        }
        return chipCodes;
    }

    private void updateEstimatedLocation(LiveRacePosition racePositionWithPosition, boolean isPlayBacking) {
        List<Coordinate> runnerTrack = mMapCourseHelper.getTrackCourse(racePositionWithPosition.raceId);
        if (runnerTrack == null || runnerTrack.isEmpty()) {
            // nothing to calculate, just never touch this participant
            return;
        }
        // Finished participants keep the position reported by the server and are not extrapolated.
        if (racePositionWithPosition.position.getState() == ParticipantSummary.State.FINISHED) {
            return;
        }

        serverVersion:
        {
            double millisecondsSinceLastPoint = mElapsedSinceLastCalculationInMs;
            // Converts km/h to m/s, since 1000 / 3600 = 0.2777… For example, 12 km/h is 3.33 m/s,
            // and over a 1000 ms tick the runner moves about 3.33 m along the course.
            double metersPerSecond = racePositionWithPosition.position.speedInKmH * 0.2777777777777778;
            double metersTraveled = metersPerSecond * (millisecondsSinceLastPoint / 1000d);
            // The new point is the server distance plus the extrapolated metres, measured along
            // the race's track.
            Coordinate newCoordinate = CoordinateUtil.coordinateAtDistance(runnerTrack, racePositionWithPosition.position.distanceFromStartInM + metersTraveled);

            racePositionWithPosition.position.latitude = newCoordinate.Latitude;
            racePositionWithPosition.position.longitude = newCoordinate.Longitude;
            racePositionWithPosition.position.distanceFromStartInM += metersTraveled;

            // stop animation if past finish
            EventRacesModel.EventRaceSummary raceSummary = EventRacesHelper.getRaceSummary(racePositionWithPosition.raceId);
            // Caps the stored distance at the race length, so repeated frames cannot push it past
            // the finish.
            if (raceSummary != null && racePositionWithPosition.position.distanceFromStartInM > raceSummary.DistanceInM) {
                racePositionWithPosition.position.distanceFromStartInM = raceSummary.DistanceInM;
            }

            // also update time from start
            if(racePositionWithPosition.position.startTimeUtc == null){
                racePositionWithPosition.position.interpolatedTimeFromStartInS = 0;
            }
            else{
                // In replay the time from start is measured to the playback date, live it is
                // measured to the current time.
                racePositionWithPosition.position.interpolatedTimeFromStartInS =  (isPlayBacking)
                        ? (int)DateUtil.getDateDiffInSeconds(
                        racePositionWithPosition.position.startTimeUtc, mCurrentPlaybackDate)
                        : (int)DateUtil.getDateDiffInSeconds(racePositionWithPosition.position.startTimeUtc, new Date());
            }
       }     
    }

    /**
     * Get details of participant live position only one time (not continuous)
     * Adds the received positions to the current positions and passes the result to the callback
     */
    public void getLivePosition(Registration registration, final ApiCallback<GetPositionResponse> cancelableCallback) {
        List<String> chipcodes = new ArrayList<String>() {{ add(registration.Chipcode); }};
        ApiCallback<GetPositionResponse> getPositionCallback = new ApiCallback<GetPositionResponse>() {
            @Override
            public void onSuccess(GetPositionResponse response) {
                if (response.LiveRacePositions != null) {
                    for (LiveRacePosition racePosition : response.LiveRacePositions) {
                        // Single-lookup results are appended to the shown positions only when a
                        // full response already exists. No check is made for an entry of the same
                        // participant.
                        if (mGetPositionResponse != null && mGetPositionResponse.LiveRacePositions != null) {
                            mGetPositionResponse.LiveRacePositions.add(racePosition);
                        }
                    }
                }
                cancelableCallback.onSuccess(response);
            }

            @Override
            public void onFailure(Throwable t) {
                cancelableCallback.onFailure(t);
            }
        };

        // If replaying, we always handle one frame only
        if (mCurrentPlaybackDate != null) {
            EventLiveServiceApi.GetParticipantPositions(MmtApplication.getApp().getEventId(), chipcodes, TimeConverter.TimeInUtcText(mCurrentPlaybackDate), getPositionCallback);
        // If detailed view
        } else {
            EventLiveServiceApi.GetParticipantPositions(MmtApplication.getApp().getEventId(), chipcodes, null, getPositionCallback);
        }
    }

    // endregion

    //region EventBus
    @Subscribe
    public void handleFollowRequest(FollowRequestEvent followRequestEvent) {
        if(followRequestEvent.follow) {
            FollowRequestHelper.followParticipant(followRequestEvent.context, followRequestEvent.registration, followRequestEvent.followRequest);
        }
        else {
            FollowRequestHelper.unFollowParticipant(followRequestEvent.registration);
        }
    }

    /**
     * True only after LiveTrackingAvailableTillUtc, so before the window opens this also returns
     * false.
     */
    public boolean isLiveTrackingExpired(){
        Date liveTrackingAvailableTill = EventAppConfigManager.getInstance(MmtApplication.getApp()).getEventConfigurationModel().Configuration.LiveTrackingAvailableTillUtc;
        return new Date().after(liveTrackingAvailableTill);
    }

    public boolean isLiveTrackingAvailableNow(){
        Date liveTrackingAvailableFrom = EventAppConfigManager.getInstance(MmtApplication.getApp()).getEventConfigurationModel().Configuration.LiveTrackingAvailableFromUtc;
        Date liveTrackingAvailableTill = EventAppConfigManager.getInstance(MmtApplication.getApp()).getEventConfigurationModel().Configuration.LiveTrackingAvailableTillUtc;
        return new Date().after(liveTrackingAvailableFrom)
                && new Date().before(liveTrackingAvailableTill);

    }

    //endregion

    public boolean isBeingTracked(String externalId){
        boolean isBeingTracked = false;

        if(externalId != null){
            for (Registration participant : mCurrentlyTrackingParticipants){
                if(externalId.equals(participant.ExternalId)){
                    isBeingTracked = true;
                    break;
                }
            }
        }

        return  isBeingTracked;
    }

    private final Runnable mLivePositionUpdater = new Runnable() {
        @Override
        public void run() {
            if (mUpdaterShouldRun) {
                // Cleared before the request is sent. It is set again only by the request
                // callbacks or by the early returns in updateLivePositions, so the 15 s loop never
                // starts a second request while one is pending.
                mUpdaterShouldRun = false;
                updateLivePositions(false);
                tryShowBadConnectionView();
            }
            // Always reposted, even when no update ran this round. The loop only stops when onStop
            // removes the callbacks.
            mHandler.postDelayed(mLivePositionUpdater, updateIntervalSeconds * 1000);
        }
    };

    public final Runnable mDisplayRunnable = new Runnable() {
        @Override
        public void run() {
            //TODO prevent instant ontop of older position jumps?
            Date liveTrackingAvailableTill = EventAppConfigManager.getInstance(MmtApplication.getApp()).getEventConfigurationModel().Configuration.LiveTrackingAvailableTillUtc;
            boolean liveTrackingAvailable = new Date().before(liveTrackingAvailableTill);
            if (mGetPositionResponse == null
                || mGetPositionResponse.LiveRacePositions == null
                || mMapCourseHelper == null
                || isLoadingDataFromServer) {
                // course or positions not known yet
                mDisplayHandler.postDelayed(mDisplayRunnable, Constants.REFRESH_RATE_IN_MS);
            }
            else {
                // The live window is over and replay is paused, so positions stay frozen and the
                // loop only keeps polling.
                if (!liveTrackingAvailable && mPlaybackIsPaused) {
                    // paused, wait 1 second to recheck
                    mDisplayHandler.postDelayed(mDisplayRunnable, Constants.REFRESH_RATE_IN_MS);
                }
                else {
                    // The first frame starts counting from now, which yields no movement until the
                    // next tick.
                    if (mLastDataUpdate == null) {
                        mLastDataUpdate = new Date();
                    }
                    // This is the time since the previous tick, not since the last server
                    // response, because mLastDataUpdate is reset after every drawn frame. Each
                    // frame therefore adds only its own increment to distanceFromStartInM.
                    mElapsedSinceLastCalculationInMs = new Date().getTime() - mLastDataUpdate.getTime();
                    if (!liveTrackingAvailable) {
                        // using playback, multiply elapsed time by timefactor
                        mElapsedSinceLastCalculationInMs *= mPlaybackIntervalInSeconds;
                    }
                    // A zero product lands here and skips the frame: a clock that has not moved. A
                    // negative interval during replay gives a negative product, which moves the
                    // replay backwards.
                    if (mElapsedSinceLastCalculationInMs == 0) {
                        // wait 1 second to check again
                        mDisplayHandler.postDelayed(mDisplayRunnable, Constants.REFRESH_RATE_IN_MS);
                    }
                    else {
                        // recalculate positions
                        for (LiveRacePosition position : mGetPositionResponse.LiveRacePositions) {
                            updateEstimatedLocation(position, !liveTrackingAvailable);
                        }

                        // increase time if on playback mode, and trigger changes of the UI
                        if(!liveTrackingAvailable){
                            double addTimeInSeconds = 1d; // The assumption is that the refresh rate is 1 per second
                            // This assumes one frame per Constants.REFRESH_RATE_IN_MS (1 s). At interval 60
                            // the playback date moves 60000 ms and the slider moves 60 s per
                            // frame. A negative interval moves the date backwards. A new Date is
                            // taken, as the one set by initReplay is a split's passing time or the
                            // event configuration's date.
                            mCurrentPlaybackDate = new Date(mCurrentPlaybackDate.getTime() + (long)(mPlaybackIntervalInSeconds * addTimeInSeconds) * 1000L);
                            mPlaybackTimeInSeconds += (int)(mPlaybackIntervalInSeconds * addTimeInSeconds);
                            EventBus.getDefault().post(new ReplayInterfaceUpdateEvent(mPlaybackTimeInSeconds, mLastFinishTimeInSeconds));
                        }

                        EventBus.getDefault().post(mGetPositionResponse);
                        mLastDataUpdate = new Date();
                        mDisplayHandler.postDelayed(mDisplayRunnable, Constants.REFRESH_RATE_IN_MS);
                    }
                }
            }
        }
    };

}
