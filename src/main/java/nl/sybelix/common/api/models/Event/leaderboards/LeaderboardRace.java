/*
 * Data model of one race on a leaderboard, divided into timelines along the course.
 */
package nl.sybelix.common.api.models.Event.leaderboards;

public class LeaderboardRace {

    public String RaceName;
    public int TotalDistanceInM;
    public int RaceId;
    public LeaderboardTimeline[] Timelines;
}
