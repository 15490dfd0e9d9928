/*
 * Gson response model carrying one leaderboard under the "leaderboard" key and server messages
 * under "messages".
 */
package nl.sybelix.common.api.models.Event.leaderboards;

import com.google.gson.annotations.SerializedName;

public class GetLeaderboardResponse {

    @SerializedName("leaderboard")
    public Leaderboard Leaderboard;
    @SerializedName("messages")
    public String[] ResponseMessages;

}
