package nl.jalnedex.core.gis;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Distances along tracks, all in metres on a sphere of the earth's mean radius.
 */
public class CoordinateUtil {

    private static final double EARTH_RADIUS_M = 6371008.8;

    private CoordinateUtil() {
    }

    public static List<Coordinate> convertLatLngToCoordinate(List<LatLng> latLngs) {
        List<Coordinate> coordinates = new ArrayList<>(latLngs.size());
        for (LatLng latLng : latLngs) {
            coordinates.add(new Coordinate(latLng.latitude, latLng.longitude));
        }
        return coordinates;
    }

    public static List<LatLng> convertCoordinateToLatLng(List<Coordinate> coordinates) {
        List<LatLng> latLngs = new ArrayList<>(coordinates.size());
        for (Coordinate coordinate : coordinates) {
            latLngs.add(new LatLng(coordinate.Latitude, coordinate.Longitude));
        }
        return latLngs;
    }

    public static float distance(Coordinate from, Coordinate to) {
        return (float) distanceInMeters(from.Latitude, from.Longitude, to.Latitude, to.Longitude);
    }

    static double distanceInMeters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * The point the given distance along the track; the first point for 0 or less, the last one
     * past the end, and a NaN point for an empty track.
     */
    public static Coordinate coordinateAtDistance(List<Coordinate> track, double distanceInM) {
        if (track == null || track.isEmpty()) {
            return new Coordinate(Double.NaN, Double.NaN);
        }
        Coordinate previous = track.get(0);
        if (distanceInM <= 0) {
            return new Coordinate(previous.Latitude, previous.Longitude);
        }
        double covered = 0;
        for (int i = 1; i < track.size(); i++) {
            Coordinate next = track.get(i);
            double segment = distance(previous, next);
            if (covered + segment >= distanceInM && segment > 0) {
                return interpolate(previous, next, (distanceInM - covered) / segment);
            }
            covered += segment;
            previous = next;
        }
        return new Coordinate(previous.Latitude, previous.Longitude);
    }

    /**
     * Points every spacingInM metres along the track (at 1, 2, 3... times the spacing), up to its
     * end.
     */
    public static List<Coordinate> coordinatesWithDistanceInBetween(List<Coordinate> track, double spacingInM) {
        List<Coordinate> result = new ArrayList<>();
        if (track == null || track.size() < 2 || spacingInM <= 0) {
            return result;
        }
        double nextMark = spacingInM;
        double covered = 0;
        for (int i = 1; i < track.size(); i++) {
            Coordinate from = track.get(i - 1);
            Coordinate to = track.get(i);
            double segment = distance(from, to);
            while (segment > 0 && covered + segment >= nextMark) {
                result.add(interpolate(from, to, (nextMark - covered) / segment));
                nextMark += spacingInM;
            }
            covered += segment;
        }
        return result;
    }

    /**
     * The part of the track between two distances from its start. When that part is empty
     * (from not before to, or the track is empty) the result is a single NaN point.
     */
    public static List<Coordinate> pathBetweenDistances(List<Coordinate> track, double fromInM, double toInM) {
        List<Coordinate> path = new ArrayList<>();
        double start = Math.max(0, fromInM);
        if (track == null || track.isEmpty() || start >= toInM) {
            path.add(new Coordinate(Double.NaN, Double.NaN));
            return path;
        }
        path.add(coordinateAtDistance(track, start));
        double covered = 0;
        for (int i = 1; i < track.size(); i++) {
            covered += distance(track.get(i - 1), track.get(i));
            if (covered >= toInM) {
                break;
            }
            if (covered > start) {
                path.add(track.get(i));
            }
        }
        path.add(coordinateAtDistance(track, toInM));
        return path;
    }

    private static Coordinate interpolate(Coordinate from, Coordinate to, double fraction) {
        return new Coordinate(from.Latitude + (to.Latitude - from.Latitude) * fraction,
                from.Longitude + (to.Longitude - from.Longitude) * fraction);
    }
}
