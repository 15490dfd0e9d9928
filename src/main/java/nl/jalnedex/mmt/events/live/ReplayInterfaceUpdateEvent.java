/*
 * Reports replay progress as an int current value against a double maximum.
 */
package nl.jalnedex.mmt.events.live;

public class ReplayInterfaceUpdateEvent {

    public int currentProgress;
    public double maxProgress;

    public ReplayInterfaceUpdateEvent(int current, double max){
        currentProgress = current;
        maxProgress = max;
    }
}
