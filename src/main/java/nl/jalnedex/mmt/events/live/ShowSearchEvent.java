/*
 * Field-less marker event whose type alone requests showing the search.
 */
package nl.jalnedex.mmt.events.live;

public class ShowSearchEvent {

    public ShowSearchEvent(){

    }
}
