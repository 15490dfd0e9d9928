package nl.jalnedex.core.activity;

import android.location.Location;

/**
 * One GPS sample of a run, taken while the run was running. Time and distance are those of the
 * run at the moment of the sample, so pauses are not counted in them.
 */
public class DataPoint {
    public double latitude;
    public double longitude;
    public double altitude;
    public float accuracy;
    /** Running time of the run at this sample, in seconds. */
    public long tijdInSecondes;
    /** Distance covered from the start up to this sample, in metres. */
    public double afstandInMeters;
    /** Speed at this sample in km/h. */
    public double snelheid;
    /** Wall-clock time of the fix, in ms since the epoch. */
    public long timestamp;

    public DataPoint() {
    }

    public DataPoint(Location location, long tijdInSecondes, double afstandInMeters, double snelheid) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.altitude = location.getAltitude();
        this.accuracy = location.getAccuracy();
        this.timestamp = location.getTime();
        this.tijdInSecondes = tijdInSecondes;
        this.afstandInMeters = afstandInMeters;
        this.snelheid = snelheid;
    }
}
