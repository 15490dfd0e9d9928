/*
 * Data model of one timing point at a distance from the start, with the positions recorded there.
 */
package nl.sybelix.common.api.models.Event.leaderboards;

import java.util.List;

public class LeaderboardTimeline {

    public int DistanceFromStartInMeters;
    public String Name;
    public List<LeaderboardPosition> Positions;

}
