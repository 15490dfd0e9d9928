/*
 * Live progress for one leg, read from short JSON keys: id, distance, duration, passed flag and
 * percentage completed.
 */
package nl.jalnedex.mmt.api.models.livenew;

import com.google.gson.annotations.SerializedName;

public class LiveLegSummary {

    @SerializedName("id")
    public int id;

    @SerializedName("d")
    public int currentDistanceInM;

    @SerializedName("t")
    public int durationInS;

    @SerializedName("p")
    public boolean passed;

    @SerializedName("pc")
    public int percentageCompleted;

    /**
     * Shows only id and passed, the two fields that the leg lookups use.
     */
    @Override
    public String toString() {
        return String.format("LiveLegSummary id[%s] passed[%s]", id, passed);
    }
}
