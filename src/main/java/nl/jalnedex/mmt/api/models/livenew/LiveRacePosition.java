/*
 * Live tracking result for one participant, keyed by race, event and chip code, with current
 * position, splits, leg progress and a timestamp. The helpers treat a null or empty splits or legs
 * list as absent, so callers can test before iterating.
 */
package nl.jalnedex.mmt.api.models.livenew;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LiveRacePosition {

    @SerializedName("rid")
    public int raceId;

    @SerializedName("eid")
    public int eventId;

    @SerializedName("cc")
    public String chipCode;

    @SerializedName("found")
    public boolean isParticipantFound;

    @SerializedName("updated")
    public boolean isUpdated;

    @SerializedName("pos")
    public ParticipantSummary position;

    @SerializedName("splits")
    public List<SplitSummary> splits;

    @SerializedName("legs")
    public List<LiveLegSummary> legs;

    @SerializedName("ts")
    public long timestamp;

    public boolean hasSplits() {
        return (splits != null && !splits.isEmpty());
    }

    public boolean hasLegs() {
        return (legs != null && legs.size() != 0);
    }

    /**
     * Scans from the end, so it returns the passed leg that comes last in list order, not
     * necessarily the highest id. Example: passed flags true, true, false yield the second leg; no
     * passed leg yields null.
     */
    public LiveLegSummary getLastPassedLeg() {
        if (hasLegs()) {
            for (int i = legs.size() - 1; i >= 0; i--) {
                LiveLegSummary s = legs.get(i);
                if (s.passed) {
                    return s;
                }
            }
        }
        return null;
    }

    public LiveLegSummary getLegById(int legId) {
        if (hasLegs()) {
            for (LiveLegSummary s : legs) {
                if (s.id == legId) {
                    return s;
                }
            }
        }
        return null;
    }

}
