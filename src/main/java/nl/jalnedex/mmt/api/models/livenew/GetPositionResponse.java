/*
 * Holds a position poll's status, the live positions read from JSON key "positions", and optional
 * video link and flag.
 */
package nl.jalnedex.mmt.api.models.livenew;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetPositionResponse {

    public String status;

    @SerializedName("positions")
    public List<LiveRacePosition> LiveRacePositions;

    public String videoUrl;

    public boolean hasVideo;
}
