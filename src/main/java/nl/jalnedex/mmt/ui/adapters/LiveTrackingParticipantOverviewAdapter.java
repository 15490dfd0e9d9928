/*
 * Builds a RecyclerView list with one row per participant in the LiveTrackingManager's tracked
 * list, with an optional first row of replay controls. The adapter keeps no participant list of
 * its own: counts and rows are read from the manager's shared list, and live positions come from a
 * map keyed by chipcode that updatePositions replaces wholesale before rebinding every row. Each
 * participant row is reset on bind and then filled by a fixed sequence of helpers for name,
 * distance, state and progress bar. Race details come from setRaceInfo; until it is called, every
 * row is treated as single sport. The header's buttons read and write the manager's playback
 * fields directly, and the header receives replay progress over EventBus only while it is
 * attached.
 */
package nl.jalnedex.mmt.ui.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.models.livenew.EventRacesModel;
import nl.jalnedex.mmt.api.models.livenew.LegSummary;
import nl.jalnedex.mmt.api.models.livenew.LiveLegSummary;
import nl.jalnedex.mmt.api.models.livenew.LiveRacePosition;
import nl.jalnedex.mmt.api.models.livenew.ParticipantSummary;
import nl.jalnedex.mmt.api.models.livenew.SportType;
import nl.jalnedex.mmt.events.live.ReplayInterfaceUpdateEvent;
import nl.jalnedex.mmt.livetracking.Constants;
import nl.jalnedex.mmt.livetracking.EventRacesHelper;
import nl.jalnedex.mmt.livetracking.LiveTrackingManager;
import nl.jalnedex.mmt.ui.LiveTrackingProgressBar;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;
import nl.sybelix.common.util.ArrayUtil;
import nl.sybelix.common.util.StringUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LiveTrackingParticipantOverviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    // Define the different type of rows this adapter supports
    private static final int TYPE_ITEM_LIVE_TRACKING = 2;
    /**
     * Row type ids; they only need to differ, since getItemViewType returns them and
     * onCreateViewHolder switches on them.
     */
    private static final int TYPE_HEADER = 1;
    private static final String TAG = LiveTrackingParticipantOverviewAdapter.class.getSimpleName();
    /**
     * Built once at class load with the default locale's short time style, then shared by every
     * adapter instance to format finish and ETA times.
     */
    public static DateFormat shortTimeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);

    private final Context mContext;
    /**
     * Set in the constructor from displayHeader, but recomputed by updatePositions from the
     * manager's expiry flag. getItemCount and getItem both depend on it, so it must not change
     * without notifying the adapter.
     */
    public boolean mUseHeader; // Whether this LiveTrackingParticipantOverviewAdapter uses header items or not
    private OnParticipantClickListener clickListener;
    private LiveTrackingManager liveTrackingManager;
    /**
     * Starts with a null value for each chipcode. Each updatePositions call replaces it with a new
     * map, so participants absent from the latest update have no entry and show the loader.
     */
    private HashMap<String, LiveRacePosition> mParticipantPositionMap; // Map of participant chipcodes to their live position
    /**
     * Null until setRaceInfo is called; every reader checks for null, except
     * setViewHolderMultiSportIcon, which is only reached when isPositionMultiSport found a model.
     */
    private EventRacesModel mEventRacesModel;

    // Provide a reference to the views for each data item
// Complex data items may need more than one view per item, and
// you provide access to all the views for a data item in a view holder
    public class LiveTrackingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView participantName;
        public final TextView participantBib;
        public final TextView participantInitials;
        public final TextView participantState;
        public final LiveTrackingProgressBar progressBar;
        public final TextView currentDistance;
        public final ImageView multiSportIcon;
        public final ProgressBar loader;
        /**
         * Remembered on each bind so the click handler and the progress bar colour use the
         * participant currently shown in this recycled holder.
         */
        private Registration registration;
        private int position;

        public LiveTrackingViewHolder(View itemView) {
            super(itemView);
            participantName = itemView.findViewById(R.id.live_tracking_participant_name);
            participantBib = itemView.findViewById(R.id.live_tracking_participant_bib);
            participantInitials = itemView.findViewById(R.id.live_tracking_participant_initials);
            participantState = itemView.findViewById(R.id.live_tracking_state);
            progressBar = itemView.findViewById(R.id.live_tracking_participant_progress_bar);
            currentDistance = itemView.findViewById(R.id.live_tracking_distance_from_finish);
            multiSportIcon = itemView.findViewById(R.id.live_tracking_multi_sport_icon);
            loader = itemView.findViewById(R.id.progress_bar);

            itemView.setOnClickListener(this);
        }

        /**
         * Must be called on every bind, because holders are reused for other participants and a
         * stale value would report the wrong participant on click.
         */
        public void setRegistration(Registration registration, int position) {
            this.registration = registration;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Pass the clicked participant on to the listener
            clickListener.onClickOnParticipant(registration, position);
        }
    }

    /**
     * Header row with the replay controls. Its buttons are wired in
     * bindLiveTrackingExpiredHeaderViewHolder, while its progress bar is driven by events.
     */
    public class LiveTrackingExpiredHeaderViewHolder extends RecyclerView.ViewHolder {

        public final TextView mPlaybackStatusText;
        public final ProgressBar mPlaybackProgressBar;
        public final ImageView mPlaybackPlayBtn;
        public final TextView mPlaybackSpeedText;
        public final Button mResetButton;
        public final Button mFFButton;
        public final Button mREWButton;
        public final LinearLayout speedTextForClick;

        public LiveTrackingExpiredHeaderViewHolder(View itemView) {
            super(itemView);

            // The header is subscribed while it is on screen, so replay progress events can drive
            // its progress bar directly.
            itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Registering on attach and unregistering on detach keeps the registrations
                    // paired as the row scrolls on and off screen; each registration is matched by
                    // an unregistration when the row leaves the window.
                    EventBus.getDefault().register(LiveTrackingExpiredHeaderViewHolder.this);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    EventBus.getDefault().unregister(LiveTrackingExpiredHeaderViewHolder.this);
                }
            });

            mPlaybackProgressBar = itemView.findViewById(R.id.live_tracking_playback_progressbar);
            mPlaybackPlayBtn = itemView.findViewById(R.id.live_tracking_expired_play_btn);
            mPlaybackStatusText = itemView.findViewById(R.id.live_tracking_playback_status_text);
            mPlaybackSpeedText = itemView.findViewById(R.id.live_tracking_playback_speed_text);
            mResetButton = itemView.findViewById(R.id.live_tracking_expired_reset_btn);
            mFFButton = itemView.findViewById(R.id.live_tracking_expired_ff_btn);
            mREWButton = itemView.findViewById(R.id.live_tracking_expired_rew_btn);
            speedTextForClick = itemView.findViewById(R.id.live_tracking_expired_speed_text_click);
        }

        /**
         * Progress is applied on every event. A maxProgress of zero leaves the previous maximum in
         * place, so an event without a maximum does not reset the bar's range.
         */
        @Subscribe
        public void onEvent(ReplayInterfaceUpdateEvent replayInterfaceUpdateEvent) {

            if (mPlaybackProgressBar != null) {
                mPlaybackProgressBar.setProgress(replayInterfaceUpdateEvent.currentProgress);
                if (replayInterfaceUpdateEvent.maxProgress != 0.0) {
                    mPlaybackProgressBar.setMax((int) replayInterfaceUpdateEvent.maxProgress);
                }
            }
        }
    }

    // Create an interface that handles click events for participants
    public interface OnParticipantClickListener {
        void onClickOnParticipant(Registration registration, int position);
    }

    // Pass in the application, the context and the click listener
    public LiveTrackingParticipantOverviewAdapter(MmtApplication app, Context context, boolean displayHeader, OnParticipantClickListener listener) {

        liveTrackingManager = app.getLiveTrackingManager();
        mParticipantPositionMap = new HashMap<>();
        mContext = context;
        // With an empty participant list the header is suppressed even when requested, so
        // getItemCount returns 0 rather than a lone header.
        mUseHeader = displayHeader && (liveTrackingManager.mCurrentlyTrackingParticipants.size() > 0); // Only show the header when there are participants
        clickListener = listener;

        for (Registration p : app.getLiveTrackingManager().mCurrentlyTrackingParticipants) {
            if (p != null && p.Chipcode != null) {
                mParticipantPositionMap.put(p.Chipcode, null);
            } else {
                Log.e(TAG, "Participant or chipcode is null!");
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM_LIVE_TRACKING;
    }

    // Create the view holder for the given row type
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case TYPE_ITEM_LIVE_TRACKING:
                View standardView = LayoutInflater.from(mContext).inflate(R.layout.live_tracking_overview_list_item, parent, false);
                viewHolder = new LiveTrackingViewHolder(standardView);
                break;

            case TYPE_HEADER:
                View headerView = LayoutInflater.from(mContext).inflate(R.layout.live_tracking_expired_header, parent, false);
                viewHolder = new LiveTrackingExpiredHeaderViewHolder(headerView);
                break;

            default:
                throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // The dispatch goes by holder class rather than by view type, so the header and item binds
        // each receive a holder of the right class.
        if (viewHolder instanceof LiveTrackingExpiredHeaderViewHolder) {
            bindLiveTrackingExpiredHeaderViewHolder((LiveTrackingExpiredHeaderViewHolder) viewHolder);
        } else if (viewHolder instanceof LiveTrackingViewHolder) {
            bindLiveTrackingViewHolder((LiveTrackingViewHolder) viewHolder, position);
        }
    }

    /**
     * Initial text and icon come from the manager's paused flag, so a rebound header reflects the
     * shared playback state rather than anything stored in the holder.
     */
    private void bindLiveTrackingExpiredHeaderViewHolder(final LiveTrackingExpiredHeaderViewHolder viewHolder) {
        viewHolder.mPlaybackStatusText.setText(liveTrackingManager.mPlaybackIsPaused ? mContext.getResources().getString(R.string.event_timing_live_tracking_playback_paused) : mContext.getResources().getString(R.string.event_timing_live_tracking_playback_playing));
        viewHolder.mPlaybackPlayBtn.setImageDrawable(liveTrackingManager.mPlaybackIsPaused ? mContext.getResources().getDrawable(R.drawable.ic_action_play) : mContext.getResources().getDrawable(R.drawable.ic_action_pause));
        viewHolder.mPlaybackSpeedText.setText(liveTrackingManager.mPlaybackIntervalInSeconds + "x");

        viewHolder.mPlaybackPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsWrapper.sendButtonPressEvent(mContext.getString(R.string.analytics_button_press_live_tracking_playback));

                // Toggles the shared paused flag. Resuming clears the flag before calling
                // initReplay(false), while pausing only sets the flag and updates the views,
                // without calling the manager.
                if (liveTrackingManager.mPlaybackIsPaused) {
                    viewHolder.mPlaybackPlayBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_action_pause));
                    viewHolder.mPlaybackStatusText.setText(mContext.getResources().getString(R.string.event_timing_live_tracking_playback_playing));
                    liveTrackingManager.mPlaybackIsPaused = false;
                    liveTrackingManager.initReplay(false);
                } else {
                    liveTrackingManager.mPlaybackIsPaused = true;
                    viewHolder.mPlaybackStatusText.setText(mContext.getResources().getString(R.string.event_timing_live_tracking_playback_paused));
                    viewHolder.mPlaybackPlayBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_action_play));
                }
            }
        });

        viewHolder.mResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset forces the paused state before initReplay(true). The views are then
                // refreshed from the flag rather than hard-coded, so they follow whatever value
                // the flag holds after initReplay returns.
                liveTrackingManager.mPlaybackIsPaused = true;
                liveTrackingManager.initReplay(true);
                viewHolder.mPlaybackStatusText.setText(liveTrackingManager.mPlaybackIsPaused ? mContext.getResources().getString(R.string.event_timing_live_tracking_playback_paused) : mContext.getResources().getString(R.string.event_timing_live_tracking_playback_playing));
                viewHolder.mPlaybackPlayBtn.setImageDrawable(liveTrackingManager.mPlaybackIsPaused ? mContext.getResources().getDrawable(R.drawable.ic_action_play) : mContext.getResources().getDrawable(R.drawable.ic_action_pause));
            }
        });

        viewHolder.mFFButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPlaybackSpeed(viewHolder, true);
            }
        });

        viewHolder.mREWButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPlaybackSpeed(viewHolder, false);
            }
        });
    }

    /**
     * Recycled holders keep the previous participant's icon, loader, text and progress, so the
     * first steps reset them. Without this, a participant who has no live data yet would show
     * another participant's values.
     */
    private void bindLiveTrackingViewHolder(LiveTrackingViewHolder viewHolder, int position) {

        // Guards binding against an empty manager list, since getItem would otherwise index past
        // its end.
        if (liveTrackingManager.mCurrentlyTrackingParticipants == null || liveTrackingManager.mCurrentlyTrackingParticipants.isEmpty()) {
            return;
        }
        final Registration reg = getItem(position);
        viewHolder.setRegistration(reg, position);

        setViewHolderName(viewHolder, reg);
        viewHolder.multiSportIcon.setVisibility(View.GONE);
        viewHolder.progressBar.setVisibility(View.VISIBLE);
        viewHolder.progressBar.setSingleDivision(0);
        viewHolder.loader.setVisibility(View.VISIBLE);
        viewHolder.participantState.setText("");

        // Show the race name until live data is available
        EventRacesModel.EventRaceSummary race = EventRacesHelper.getRaceSummary(reg.RaceId);
        // The race name from EventRacesHelper is a placeholder in the distance line. It stays
        // visible if no live data exists or if the distance helpers return early.
        if (race != null) {
            viewHolder.currentDistance.setText(race.Name);
        }

        LiveRacePosition livePosition = mParticipantPositionMap.get(reg.Chipcode);
        boolean liveDataAvailable = true;

        // No chipcode? assume that the participant hasn't started yet. Construct a "dummy" live position for view to be able to use it.
        if (StringUtil.isNullOrEmpty(reg.Chipcode)) {
            LiveRacePosition dummyRacePosition = new LiveRacePosition();
            dummyRacePosition.eventId = reg.EventId;
            dummyRacePosition.raceId = reg.RaceId;
            dummyRacePosition.position = new ParticipantSummary(ParticipantSummary.State.WAITING_GUNSHOT);
            dummyRacePosition.position.distanceFromStartInM = 0;
            livePosition = dummyRacePosition;
        }

        // There's no live data for this participant yet
        else if (livePosition == null || livePosition.position == null) {
            liveDataAvailable = false;
        }

        boolean multiSport = isPositionMultiSport(position);

        // Only display live data if we have any, else show the loader
        if (liveDataAvailable) {
            viewHolder.loader.setVisibility(View.GONE);

            // Only reached when isPositionMultiSport found race data, which guarantees
            // mEventRacesModel is non-null inside setViewHolderMultiSportIcon.
            if (multiSport) {
                setViewHolderMultiSportIcon(viewHolder, livePosition);
            }

            if (multiSport) {
                setViewHolderDistanceMultiSport(viewHolder, livePosition);
            } else {
                setViewHolderDistanceSingleSport(viewHolder, livePosition);
            }
            setViewHolderState(viewHolder, livePosition);
            setViewHolderProgressBar(position, viewHolder, livePosition);
        }
    }


    /**
     * The finish distance is the DistanceFromStartInM of the last split, assuming splits are
     * ordered by distance; without splits it is 0. For example, 4200 m covered with a last split
     * at 10000 m gives the "current of total" template with 4.2 and 10.0 in km or miles. A covered
     * distance of 0 shows only the finish distance.
     */
    private void setViewHolderDistanceSingleSport(LiveTrackingViewHolder viewHolder, LiveRacePosition livePosition) {
        ParticipantSummary ps = livePosition.position;
        // There might not be any splits to get the finish distance from, fall back to 0 then
        int finishDistanceInMeter = 0;
        if (livePosition.hasSplits()) {
            finishDistanceInMeter = livePosition.splits.get(livePosition.splits.size() - 1).DistanceFromStartInM;
        }
        String finishDistance = RunDataFormatter.getFormattedDistanceInKmOrMile(finishDistanceInMeter, true, Constants.ONE_DECIMAL_FORMAT);
        String progressString;

        // No actual value for covered distance yet, just display the finish distance for easy reference
        if (ps.distanceFromStartInM == 0) {
            progressString = finishDistance;
        } else {
            String currentDistance = RunDataFormatter.getFormattedDistanceInKmOrMile(ps.distanceFromStartInM, true, Constants.ONE_DECIMAL_FORMAT);
            progressString = StringFormatter.fromResource(mContext, R.string.event_timing_live_tracking_distance_of_total)
                    .with("current", currentDistance)
                    .with("total", finishDistance)
                    .toString();
        }
        viewHolder.currentDistance.setText(progressString);
    }

    /**
     * Each early return leaves the distance line as set earlier in the bind, usually the race
     * name. This happens when there are no legs, no passed leg, no race model, no race with legs,
     * or no leg matching the passed leg's id.
     */
    private void setViewHolderDistanceMultiSport(LiveTrackingViewHolder viewHolder, LiveRacePosition livePosition) {
        if (!livePosition.hasLegs()) {
            return;
        }
        LiveLegSummary currentlyDoingLegDetails = livePosition.getLastPassedLeg();

        if (currentlyDoingLegDetails == null) {
            return;
        }

        if (mEventRacesModel == null) {
            return;
        }

        EventRacesModel.EventRaceSummary raceDetails = mEventRacesModel.getRaceById(livePosition.raceId);

        if (raceDetails == null || !raceDetails.hasLegs()) {
            return;
        }

        // Look up the leg in the race details to find its sport type and total distance
        LegSummary correspondingLeg = raceDetails.getLegById(currentlyDoingLegDetails.id);

        if (correspondingLeg == null) {
            return;
        }
        String progressString;
        // Only STARTED and MIGHT_NOT_FINISH show progress within the current leg. A TRANSITION leg
        // replaces that with the in-transition text, and every other state falls back to the race
        // name.
        switch (livePosition.position.getState()) {

            case STARTED:
            case MIGHT_NOT_FINISH:
                String currentDistance = RunDataFormatter.getFormattedDistanceInKmOrMile(currentlyDoingLegDetails.currentDistanceInM, true, Constants.ONE_DECIMAL_FORMAT);
                String finishDistance = RunDataFormatter.getFormattedDistanceInKmOrMile(correspondingLeg.totalDistanceInM, true, Constants.ONE_DECIMAL_FORMAT);
                progressString = StringFormatter.fromResource(mContext, R.string.event_timing_live_tracking_distance_of_total)
                        .with("current", currentDistance)
                        .with("total", finishDistance)
                        .toString();
                if (correspondingLeg.sportType == SportType.TRANSITION) {
                    progressString = mContext.getString(R.string.event_timing_live_tracking_participant_in_transition);
                }
                break;

            // Fallback
            default:
                progressString = raceDetails.Name;
        }
        viewHolder.currentDistance.setText(progressString);
    }

    private void setViewHolderName(LiveTrackingViewHolder viewHolder, Registration reg) {
        // Set the name of the runner
        viewHolder.participantName.setText(reg.DisplayName);

        // Set the bib number among with the runners name
        if (reg.Bibtag != null) {
            viewHolder.participantBib.setVisibility(View.VISIBLE);
            viewHolder.participantBib.setText(mContext.getString(R.string.bib_short) + " " + reg.Bibtag);
        } else {
            viewHolder.participantBib.setVisibility(View.GONE);
        }

        // Set the initials for the participant
        viewHolder.participantInitials.setText(reg.Initials);

        // Set the color of participant based on its style color
        Drawable background = viewHolder.participantInitials.getBackground();
        // SRC_IN keeps the shape of the initials' background drawable and paints it in the
        // participant's style colour.
        background.setColorFilter(reg.getStyleColor(), PorterDuff.Mode.SRC_IN);
    }

    private void setViewHolderState(LiveTrackingViewHolder viewHolder, LiveRacePosition livePosition) {
        // Display state information
        String stateText = "";
        ParticipantSummary part = livePosition.position;

        // States without a case leave stateText empty. The listed failure and waiting states use
        // the string resource carried on the state itself.
        switch (part.getState()) {
            case MIGHT_NOT_FINISH:
            case WAITING_GUNSHOT:
            case DID_NOT_FINISH:
            case DID_NOT_START:
            case DISQUALIFIED:
                stateText = mContext.getString(part.getState().stringResId);
                break;
            case STARTED:
                stateText = getEtaString(part);
                break;
            case FINISHED:
                // If available, show the finish time
                if (part.estimatedFinishTimeUtc != null) {
                    stateText = StringFormatter.fromResource(mContext, R.string.event_timing_live_tracking_finished_description)
                            .with("time", shortTimeFormat.format(part.estimatedFinishTimeUtc))
                            .toString();
                } else {
                    stateText = mContext.getString(R.string.event_timing_live_tracking_finished);
                }
                break;
        }
        viewHolder.participantState.setText(stateText);
    }

    /**
     * A non-zero accuracyInS appends a plus-minus term in minutes to the ETA time, and zero omits
     * it. Without an estimated finish time, the generic started text is returned and the accuracy
     * is dropped.
     */
    private String getEtaString(ParticipantSummary part) {
        int accuracyInS = part.accuracyInS;
        String accuracy = "";
        if (accuracyInS != 0) {
            accuracy = " \u00B1 " + RunDataFormatter.secondsToMinutes(accuracyInS) + " " + mContext.getString(R.string.training_plan_unit_minute_short);
        }

        return part.estimatedFinishTimeUtc != null ?
                StringFormatter.fromResource(mContext, R.string.event_timing_live_tracking_eta_description)
                        .with("time", shortTimeFormat.format(part.estimatedFinishTimeUtc) + accuracy).toString()
                : mContext.getString(R.string.event_timing_live_tracking_participant_state_started);
    }

    /**
     * The progress bar needs a finish distance from the splits. Without splits, the distance line
     * falls back to the race name, or the not-available text when the race or its name is missing
     * or empty.
     */
    private void setViewHolderProgressBar(int position, LiveTrackingViewHolder viewHolder, LiveRacePosition livePosition) {
        EventRacesModel.EventRaceSummary race = getRaceAtPosition(position);
        // Without splits there is no finish distance to show progress against
        boolean showPlaceHolder = !livePosition.hasSplits();

        // No splits, show the race name instead
        if (showPlaceHolder) {
            if (race != null && race.Name != null && !race.Name.isEmpty()) {
                viewHolder.currentDistance.setText(race.Name);
            } else {
                viewHolder.currentDistance.setText(mContext.getString(R.string.not_available));
            }
        } else {
            if (isPositionMultiSport(position)) {
                if (race != null && race.hasLegs()) {
                    viewHolder.progressBar.setDivision(race, livePosition);
                }
            } else {
                // Single-sport progress is the covered distance over the last split's distance,
                // capped at 1. For example, 4200 m of 10000 m gives 0.42, and 10500 m gives 1.0.
                int finishDistanceInMeter = livePosition.splits.get(livePosition.splits.size() - 1).DistanceFromStartInM;
                float relativeProgress = Math.min(((float) livePosition.position.distanceFromStartInM) / ((float) finishDistanceInMeter), 1.0f);
                viewHolder.progressBar.setSingleDivision(relativeProgress);
            }
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            // The bar takes the participant's style colour, read from the registration stored on
            // the holder by setRegistration earlier in this bind.
            viewHolder.progressBar.setColor(viewHolder.registration.getStyleColor());
        }
    }

    /**
     * Uses the icon of the race leg whose id matches the last passed leg. The loop visits every
     * leg, so a later match overwrites an earlier one. The value -1 means no match was found, and
     * the icon is only shown while the participant is STARTED or MIGHT_NOT_FINISH.
     */
    private void setViewHolderMultiSportIcon(LiveTrackingViewHolder holder, @NonNull LiveRacePosition livePosition) {
        if (!livePosition.hasLegs()) {
            return;
        }

        EventRacesModel.EventRaceSummary race = mEventRacesModel.getRaceById(livePosition.raceId);
        if (race == null || !race.hasLegs()) {
            return;
        }

        int imageResourceId = -1;
        LiveLegSummary lastLegPassed = livePosition.getLastPassedLeg();
        if (lastLegPassed != null) {
            for (LegSummary leg : race.legs) {
                if (leg.Id == lastLegPassed.id && leg.sportType != null) {
                    imageResourceId = leg.sportType.getIconResId();
                }
            }
            if (imageResourceId != -1 && (livePosition.position.getState() == ParticipantSummary.State.STARTED || livePosition.position.getState() == ParticipantSummary.State.MIGHT_NOT_FINISH)) {
                holder.multiSportIcon.setVisibility(View.VISIBLE);
                holder.multiSportIcon.setImageResource(imageResourceId);
            }
        }
    }

    @Nullable
    private EventRacesModel.EventRaceSummary getRaceAtPosition(int position) {
        if (mEventRacesModel == null) {
            return null;
        }
        return mEventRacesModel.getRaceById(getItem(position).RaceId);
    }

    /**
     * Steps to the neighbouring entry in PLAYBACK_SPEEDS and clamps at both ends. A current speed
     * that is not in the list gives index -1, and both directions then land on the first entry:
     * down through the first branch, up through the else branch with index 0. With three entries,
     * turning up at index 2 stays at index 2.
     */
    private void setPlaybackSpeed(LiveTrackingExpiredHeaderViewHolder holder, boolean turnUp) {

        int currentSpeed = liveTrackingManager.mPlaybackIntervalInSeconds;
        List<Integer> playbackSpeeds = ArrayUtil.toIntegerList(Constants.PLAYBACK_SPEEDS);
        int currentSpeedIndex = playbackSpeeds.indexOf(currentSpeed);
        if (currentSpeedIndex <= 0 && !turnUp) {
            liveTrackingManager.mPlaybackIntervalInSeconds = playbackSpeeds.get(0);
        } else if (currentSpeedIndex >= playbackSpeeds.size() - 1 && turnUp) {
            liveTrackingManager.mPlaybackIntervalInSeconds = playbackSpeeds.get(playbackSpeeds.size() - 1);
        } else {
            liveTrackingManager.mPlaybackIntervalInSeconds = turnUp ? playbackSpeeds.get(currentSpeedIndex + 1) : playbackSpeeds.get(currentSpeedIndex - 1);
        }
        holder.mPlaybackSpeedText.setText(liveTrackingManager.mPlaybackIntervalInSeconds + "x");
    }

    @Override
    public int getItemCount() {
        // If we have a header, there's one extra item out of the range which we receive
        return (liveTrackingManager.mCurrentlyTrackingParticipants.size()) + (mUseHeader ? 1 : 0);
    }

    public boolean isPositionHeader(int position) {
        return position == 0 && mUseHeader;
    }

    // Returns whether a specific position is multi sport or not
    public boolean isPositionMultiSport(int position) {
        Registration reg = getItem(position);
        boolean isMultiSport = false;
        if (mEventRacesModel != null) {
            EventRacesModel.EventRaceSummary raceInfo = mEventRacesModel.getRaceById(reg.RaceId);
            if (raceInfo != null && raceInfo.sportType == SportType.MULTISPORT) {
                isMultiSport = true;
            }
        }
        return isMultiSport;
    }

    // Update the positions of participants
    public void updatePositions(List<LiveRacePosition> newPositions) {
        if (newPositions != null) {
            mParticipantPositionMap = new HashMap<>();
            for (LiveRacePosition livePosition : newPositions) {
                mParticipantPositionMap.put(livePosition.chipCode, livePosition);
            }

            // The header is recomputed here from the manager's expiry flag and participant count,
            // independent of the constructor's displayHeader argument. This can change the row
            // count, which notifyDataSetChanged covers.
            mUseHeader = (liveTrackingManager.mCurrentlyTrackingParticipants.size() > 0) && liveTrackingManager.isLiveTrackingExpired();

            this.notifyDataSetChanged();
        }
    }

    /**
     * Returns the current map object. A later updatePositions assigns a new map, so a caller
     * holding this reference will not see positions that arrive afterwards.
     */
    public HashMap<String, LiveRacePosition> getPositionsMap() {
        return mParticipantPositionMap;
    }

    /**
     * Converts an adapter position to a list index by skipping the header row, so with a header
     * row 1 maps to participant 0. It must not be called for the header position itself.
     */
    public Registration getItem(int position) {
        // If we have a header take into account that every position is 1 more
        if (mUseHeader) {
            position = position - 1;
        }
        return liveTrackingManager.mCurrentlyTrackingParticipants.get(position);
    }

    /**
     * Does not notify the adapter. Rows use the new race data only when they are next bound, for
     * example by the next updatePositions call.
     */
    public void setRaceInfo(EventRacesModel eventRacesModel) {
        this.mEventRacesModel = eventRacesModel;
    }
}
