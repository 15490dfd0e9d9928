/*
 * Plain data model of one event's leaderboard, holding one board per race.
 */
package nl.sybelix.common.api.models.Event.leaderboards;

public class Leaderboard {

    public String EventName;
    public int EventId;
    public LeaderboardRace[] Races;

}
