/*
 * Wraps a status message string, set once and read through getMessage.
 */
package nl.jalnedex.mmt.events.live;

public class StatusMessageEvent {
    private String mMessage;

    public StatusMessageEvent(String message){
        mMessage = message;
    }

    public String getMessage(){
        return mMessage;
    }
}
