/*
 * Identifies a participant to show by chip code and external id, with the clicked position as a
 * nullable Integer.
 */
package nl.jalnedex.mmt.events.live;

public class ParticipantToDisplayEvent {

    public String ChipCode;
    public String externalId;
    public Integer PositionClicked;

    public ParticipantToDisplayEvent(String chipCode, String externalId, Integer positionClicked){
        ChipCode = chipCode;
        this.externalId = externalId;
        PositionClicked = positionClicked;
    }

}
