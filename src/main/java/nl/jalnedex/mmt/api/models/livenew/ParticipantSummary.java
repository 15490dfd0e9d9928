/*
 * Holds one participant's live position from short JSON keys: coordinates, speed, altitude, time
 * and distance from start, rank, estimated finish, accuracy, state and start time. The state field
 * is private and read only through getState, which turns a missing state into UNKNOWN.
 */
package nl.jalnedex.mmt.api.models.livenew;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import nl.jalnedex.mmt.R;

public class ParticipantSummary {

    @SerializedName("lat")
    public double latitude;

    @SerializedName("lng")
    public double longitude;

    @SerializedName("spd")
    public double speedInKmH;

    @SerializedName("alt")
    public int altitudeInM;

    @SerializedName("t")
    public int timeFromStartInS;

    @SerializedName("d")
    public int distanceFromStartInM;

    @SerializedName("rank")
    public int rank;

    @SerializedName("ft")
    public Date estimatedFinishTimeUtc;

    @SerializedName("fs")
    public int estimatedFinishTimeInS;

    public int interpolatedTimeFromStartInS;

    @SerializedName("am")
    public int accuracyInM;

    @SerializedName("as")
    public int accuracyInS;

    @SerializedName("state")
    private State state;

    @SerializedName("st")
    public Date startTimeUtc;

    /**
     * API states arrive as the strings 1 to 7; UNKNOWN has no such mapping.
     */
    public enum State {
        // This state is not a real state from the API. Its the default state for when the state is unknown
        UNKNOWN,
        @SerializedName("1")
        WAITING_GUNSHOT(R.string.event_timing_live_tracking_participant_state_waiting_start),
        @SerializedName("2")
        STARTED,
        @SerializedName("3")
        FINISHED,
        @SerializedName("4")
        DID_NOT_FINISH(R.string.event_timing_live_tracking_participant_state_did_not_finish),
        @SerializedName("5")
        DID_NOT_START(R.string.event_timing_live_tracking_participant_state_did_not_start),
        @SerializedName("6")
        DISQUALIFIED(R.string.event_timing_live_tracking_participant_state_disqualified),
        @SerializedName("7")
        MIGHT_NOT_FINISH(R.string.event_timing_live_tracking_participant_state_might_not_finish);

        /**
         * Resource id of the text which represents this state in the UI.
         */
        public final int stringResId;

        /**
         * UNKNOWN, STARTED and FINISHED use this constructor, so their stringResId is -1, and
         * callers must check it before using it as a resource.
         */
        State() {
            stringResId = -1;
        }

        State(int stringResId) {
            this.stringResId = stringResId;
        }
    }

    public ParticipantSummary(State state){
        this.state = state;
    }

    /**
     * Returns the current state of the participant
     * @return State
     */
    public State getState(){
        // Replaces a null state, such as one never set, with UNKNOWN and stores it, so this and
        // every later call return a non-null state.
        if(state == null){
            state = State.UNKNOWN;
        }
        return state;
    }
}
