/*
 * Describes one race leg; Gson maps JSON DistanceInM into totalDistanceInM and SportType into
 * sportType.
 */
package nl.jalnedex.mmt.api.models.livenew;

import com.google.gson.annotations.SerializedName;

/**
 * Model with information about a leg/stage/relay exchange.
 */
public class LegSummary {
    public int Id;

    public String Name;

    @SerializedName("DistanceInM")
    public int totalDistanceInM;

    public int DisplayPercentage;

    @SerializedName("SportType")
    public SportType sportType;
}
