/*
 * Field-less marker event whose type alone requests showing the results.
 */
package nl.jalnedex.mmt.events.live;

public class ShowResultsEvent {

    public ShowResultsEvent(){

    }
}
