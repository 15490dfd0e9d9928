/*
 * Wraps a message to display, set once and read through getMessage.
 */
package nl.jalnedex.mmt.events.live;

public class NetworkMessageEvent {

    private String message;

    public NetworkMessageEvent(String msgToDisplay){
        message = msgToDisplay;
    }

    public String getMessage(){
        return message;
    }
}
