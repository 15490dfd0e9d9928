/*
 * Records three UI flags (searching, list item clicked, show track-me) and, when an entry was
 * clicked, its list position and registration.
 */
package nl.jalnedex.mmt.events.live;

import nl.sybelix.common.api.models.Event.leaderboards.Registration;

public class HandleLoginEvent {

    public boolean isSearching;
    public boolean clickedListItem;
    public  boolean showTrackMe;
    public int listPositionClicked;
    public Registration registration;

    public HandleLoginEvent(boolean isSearching, boolean clickedListItem, boolean showTrackMe){
        // This short form has no clicked entry, so the position is -1 and the registration stays
        // null.
        listPositionClicked = -1;
        this.isSearching = isSearching;
        this.clickedListItem = clickedListItem;
        this.showTrackMe = showTrackMe;
    }

    /**
     * This full form is for a clicked entry, and positionFollowed is stored unchecked.
     */
    public HandleLoginEvent(boolean isSearching, boolean clickedListItem, boolean showTrackMe, int positionFollowed, Registration personClicked){
        this.isSearching = isSearching;
        this.clickedListItem = clickedListItem;
        this.showTrackMe = showTrackMe;
        listPositionClicked = positionFollowed;
        registration = personClicked;
    }
}
