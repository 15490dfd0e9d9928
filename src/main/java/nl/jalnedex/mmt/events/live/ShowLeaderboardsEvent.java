/*
 * Field-less marker event whose type alone requests showing the leaderboards.
 */
package nl.jalnedex.mmt.events.live;

public class ShowLeaderboardsEvent {

    public ShowLeaderboardsEvent(){

    }
}
