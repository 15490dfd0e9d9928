/*
 * Field-less marker event whose type alone requests showing track-me.
 */
package nl.jalnedex.mmt.events.live;

public class ShowTrackMeEvent {

    public ShowTrackMeEvent() {

    }
}
