/*
 * Holds the drawing state of one race on a map: its id, whether it has been drawn, its color,
 * route polylines, distance markers and three lists of points of interest. A shared static palette
 * supplies candidate colors.
 */
package nl.jalnedex.mmt.api.models;

import android.graphics.Color;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import nl.jalnedex.mmt.api.models.livenew.EventRacesModel;

public class raceDisplayModel
{

    public int raceId;
    public boolean hasBeenDrawn ;
    public int raceColor; // This is the RGBA color of the line
    public Polyline routeLine;
    public Polyline routeOutline;
    public List<Marker> mDistanceMarkers ;
    public ArrayList<EventRacesModel.PointOfInterestSummary> timelines;
    public ArrayList<EventRacesModel.PointOfInterestSummary> allPoisForTrack;
    public ArrayList<EventRacesModel.PointOfInterestSummary> filteredPois;
    /**
     * Public, mutable and shared by all instances; the static block below replaces it with the
     * inverted list.
     */
    public static List<Integer> colors=new LinkedList<>();

    static {
        colors.add(Color.rgb(232, 83, 12));
        colors.add(Color.rgb(91, 10, 255));
        colors.add(Color.rgb(12, 232, 150));
        colors.add(Color.rgb(255, 160, 0));
        colors.add(Color.rgb(255, 0, 0));
        colors.add(Color.rgb(219, 12, 232));
        colors.add(Color.rgb(0, 194, 255));
        colors.add(Color.rgb(0, 255, 0));
        colors.add(Color.rgb(183, 232, 12));
        colors.add(Color.rgb(255, 126, 10));

        // Replace the palette by its inverted (fully opaque) colors
        List<Integer> colorsInverted=new LinkedList<>();
        for(Integer c:colors)
        {
            // Each channel becomes 255 minus itself, so rgb(232, 83, 12) becomes rgb(23, 172,
            // 243).
            int inverted = (255-((c >> 16) & 0xFF)) << 16 ;
            inverted += (255-((c >> 8) & 0xFF)) << 8 ;
            inverted += (255-((c >> 0) & 0xFF));
            // 0xFF000000 is a negative int, but the addition wraps, so the top byte becomes FF and
            // the color is fully opaque.
            inverted +=0xFF000000;
            colorsInverted.add(inverted);
        }
        colors=colorsInverted;
    }



    /**
     * timelines is stored by reference, not copied; after construction raceColor is 0 and
     * routeLine and routeOutline are null.
     */
    public raceDisplayModel(int Id, ArrayList<EventRacesModel.PointOfInterestSummary> timelines)
    {
        raceId = Id;
        hasBeenDrawn = false;
        allPoisForTrack = new ArrayList<>();
        filteredPois = new ArrayList<>();
        mDistanceMarkers = new ArrayList<>();
        this.timelines = timelines;
    }
}
