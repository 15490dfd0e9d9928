/*
 * Pairs an integer error code, such as SEARCH_ERROR, with the Throwable behind it.
 */
package nl.jalnedex.mmt.events.live;

public class LiveErrorEvent {

    public static final int SEARCH_ERROR = 1;

    public int ErrorCode;
    public Throwable Error;

    public LiveErrorEvent(int errorCode, Throwable error){
        ErrorCode = errorCode;
        Error = error;
    }
}
