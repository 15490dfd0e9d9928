package nl.jalnedex.core.gis;

/**
 * A point on the earth in degrees. NaN in both fields stands for "no point".
 */
public class Coordinate {

    public double Latitude;
    public double Longitude;

    public Coordinate(double latitude, double longitude) {
        Latitude = latitude;
        Longitude = longitude;
    }
}
