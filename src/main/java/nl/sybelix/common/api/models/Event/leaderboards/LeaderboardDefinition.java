/*
 * Plain data model describing one leaderboard; Gender is boxed, so Gson leaves it null when
 * absent.
 */
package nl.sybelix.common.api.models.Event.leaderboards;

public class LeaderboardDefinition {

    public String Name;
    public Integer  Gender;
    public String Category;
    public boolean IsLive;
    public long Id;
    public int Size;
    public int RaceId;

}
