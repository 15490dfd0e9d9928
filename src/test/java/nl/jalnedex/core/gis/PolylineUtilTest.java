/*
 * Plain JUnit tests, run without Robolectric, for the encoded-polyline decoder and the metre-based
 * distance helpers over a short track along the equator.
 */
package nl.jalnedex.core.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class PolylineUtilTest {

    @Test
    public void decodesGooglesEncodedPolylineWithSignedDeltas() {
        // Gives the three points asserted below; each point after the first is the previous point
        // plus a signed delta.
        List<LatLng> points = PolylineUtil.decodePoly("_p~iF~ps|U_ulLnnqC_mqNvxq`@");

        assertEquals(3, points.size());
        assertEquals(38.5, points.get(0).latitude, 1e-9);
        assertEquals(-120.2, points.get(0).longitude, 1e-9);
        assertEquals(40.7, points.get(1).latitude, 1e-9);
        assertEquals(-120.95, points.get(1).longitude, 1e-9);
        assertEquals(43.252, points.get(2).latitude, 1e-9);
        assertEquals(-126.453, points.get(2).longitude, 1e-9);
        // An empty string decodes to an empty list.
        assertTrue(PolylineUtil.decodePoly("").isEmpty());
    }

    @Test
    public void distancesAreMetresAlongTheTrack() {
        // One degree of longitude on the equator is about 111.2 km.
        assertEquals(111195, PolylineUtil.distance(new LatLng(0, 0), new LatLng(0, 1)), 10);

        // Points 0.01° apart on the equator, about 1112 m between neighbours.
        List<Coordinate> track = Arrays.asList(new Coordinate(0, 0), new Coordinate(0, 0.01), new Coordinate(0, 0.02));
        // 1111.95 m lands exactly on the middle point.
        Coordinate half = CoordinateUtil.coordinateAtDistance(track, 1111.95);
        assertEquals(0.01, half.Longitude, 1e-6);
        // A distance beyond the end of the track gives the last point.
        assertEquals(0.02, CoordinateUtil.coordinateAtDistance(track, 99999).Longitude, 1e-9);
        assertEquals(2, CoordinateUtil.coordinatesWithDistanceInBetween(track, 1000).size());

        // From 500 m to 1600 m gives the start point, the middle vertex and the end point.
        List<Coordinate> part = CoordinateUtil.pathBetweenDistances(track, 500, 1600);
        assertEquals(3, part.size());
        assertEquals(0.01, part.get(1).Longitude, 1e-9);
        List<Coordinate> none = CoordinateUtil.pathBetweenDistances(track, 0, 0);
        // A zero-length range yields one coordinate whose latitude is NaN.
        assertEquals(1, none.size());
        assertTrue(Double.isNaN(none.get(0).Latitude));
    }
}
