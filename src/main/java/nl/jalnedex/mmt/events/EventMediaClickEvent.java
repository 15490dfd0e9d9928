/*
 * Carries the single media item that was clicked, set once in the constructor and exposed as a
 * public field.
 */
package nl.jalnedex.mmt.events;

import nl.sybelix.common.api.models.Event.EventMediaModel;

public class EventMediaClickEvent {

    public EventMediaModel.EventMediaItem mediaItem;

    public EventMediaClickEvent(EventMediaModel.EventMediaItem clickedItem){
        mediaItem = clickedItem;
    }
}
