/*
 * Gson response model pairing a list of leaderboard definitions with server messages read from the
 * "messages" key.
 */
package nl.sybelix.common.api.models.Event.leaderboards;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetLeaderboardListResponse {

    public List<LeaderboardDefinition> Definitions;
    @SerializedName("messages")
    public String[] ResponseMessages;

}
