/*
 * Data model of one split: distance, time, speed and a pace string.
 */
package nl.sybelix.common.api.models.Event.results;

public class SplitResult {
    public float SpeedInKmH;
    public int DistanceInM;
    public int TimeInS;
    public String Pace;
}
