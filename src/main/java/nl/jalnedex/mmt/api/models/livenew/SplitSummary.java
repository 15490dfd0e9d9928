/*
 * One split point for a participant, read from short JSON keys: name, leg, whether passed,
 * location, speed, distance and time from start, rank, estimates, passing times and a status
 * string.
 */
package nl.jalnedex.mmt.api.models.livenew;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class SplitSummary {

    @SerializedName("name")
    public String Name;

    /**
     * Boxed Integer, so it can be null, unlike the int fields here.
     */
    @SerializedName("l")
    public Integer LegId;

    @SerializedName("p")
    public boolean Passed;

    @SerializedName("lat")
    public double Latitude;

    @SerializedName("lng")
    public double Longitude;

    @SerializedName("spd")
    public double Speed;

    @SerializedName("d")
    public int DistanceFromStartInM;

    @SerializedName("t")
    public int TimeFromStartInS;

    @SerializedName("rank")
    public int Rank;

    @SerializedName("et")
    public int EstimatedTimeInS;

    @SerializedName("pt")
    public Date TimeOfPassingInUtc;

    @SerializedName("lt")
    public int legTimeFromStartInS;

    @SerializedName("ept")
    public Date EstimatedTimeOfPassingUtc;

    @SerializedName("status")
    public String Status;

}
