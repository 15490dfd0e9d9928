package nl.jalnedex.mmt.livetracking;

import android.content.Context;
import android.util.Log;

import java.util.List;

import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.EventLiveServiceApi;
import nl.jalnedex.mmt.api.models.livenew.FollowRequest;
import nl.jalnedex.mmt.ui.MmtDialogHelpers;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.api.EmptyCallback;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;
import nl.sybelix.common.util.StringUtil;

public class FollowRequestHelper {

    private static final String TAG = "FollowRequests";

    public static void followParticipant(Context context, Registration participantModel, FollowRequest
            followRequest) {
        followParticipant(context, participantModel, followRequest, true);
    }

    /**
     * Adds the participant to the currentlyTrackingParticipants list and, if requested, notifies the API.
     *
     * @param notifyServer     Whether to notify server of the follow request.
     */
    public static void followParticipant(Context context, Registration participantModel, FollowRequest
            followRequest, boolean notifyServer) {
        // Sent before validation, so it is recorded even for rejected or invalid participants.
        AnalyticsWrapper.sendButtonPressEvent(MmtApplication.getApp().getString(R.string.analytics_button_press_live_tracking_search_add_athlete));

        // Participants are matched and sent to the API by ExternalId, so one without it cannot be
        // followed.
        if (participantModel == null || StringUtil.isNullOrEmpty(participantModel.ExternalId)) {
            Log.e(TAG, "participantModel is null in method followParticipant!");
            return;
        }

        List<Registration> currentlyTrackingParticipants = MmtApplication.getApp().getLiveTrackingManager().mCurrentlyTrackingParticipants;

        // nl: Als de deelnemer al in de lijst staat, verwijder deze dan, en voeg in onderstaand keer weer toe
        for (Registration p : currentlyTrackingParticipants) {
            if (p.ExternalId.equals(participantModel.ExternalId)) {
                currentlyTrackingParticipants.remove(p);
                break;
            }
        }

        // nl: Check max deelnemers
        if (currentlyTrackingParticipants.size() >= 25) {
            String warning = MmtApplication.getApp().getString(R.string.event_timing_live_tracking_max_25_participants_message);
            String formattedWarning = StringFormatter.from(warning)
                    .with("maximum", "25")
                    .format();
            MmtDialogHelpers.showFoutMelding(context,
                    MmtApplication.getApp().getString(R.string.error),
                    formattedWarning);
            return;
        }

        currentlyTrackingParticipants.add(participantModel);

        if (notifyServer) {
            EventLiveServiceApi.Follow(MmtApplication.getApp().getEventId(), participantModel.ExternalId, followRequest, new EmptyCallback<>());
        }
    }

    /**
     * Removes the participant from the currentlyTrackingParticipants list and notifies the API.
     */
    public static void unFollowParticipant(Registration participantModel) {

        AnalyticsWrapper.sendButtonPressEvent(MmtApplication.getApp().getString(R.string.analytics_button_press_live_tracking_unfollow));

        // nl: verwijder uit de lijst
        List<Registration> currentlyTrackingParticipants = MmtApplication.getApp().getLiveTrackingManager().mCurrentlyTrackingParticipants;
        // Matched by ExternalId as in followParticipant (a detail page may hold another copy of
        // the registration). The server is notified only when the entry was in the list.
        for (Registration p : currentlyTrackingParticipants) {
            if (p.ExternalId.equals(participantModel.ExternalId)) {
                participantModel = p;
                break;
            }
        }
        if (currentlyTrackingParticipants.contains(participantModel)) {
            currentlyTrackingParticipants.remove(participantModel);
            EventLiveServiceApi.Unfollow(MmtApplication.getApp().getEventId(), participantModel.ExternalId, new EmptyCallback<>());
        }
    }
}
