/*
 * Signals whether a progress indicator should be running or stopped.
 */
package nl.jalnedex.mmt.events.live;

public class ProgressIndicatorEvent {

    public boolean isRunning;

    public ProgressIndicatorEvent(boolean running){
        isRunning = running;
    }
}
