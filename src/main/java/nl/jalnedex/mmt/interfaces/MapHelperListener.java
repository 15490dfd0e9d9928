/*
 * Callbacks for a map screen: receiving race tracks and points of interest, clicks on a point's
 * marker or info window, and errors given as resource ids.
 */
package nl.jalnedex.mmt.interfaces;

import java.util.List;

import nl.jalnedex.mmt.api.models.livenew.EventRacesModel;

/**
 * A listener for map events.
 */
public interface MapHelperListener {
    void setTracks(EventRacesModel eventRacesModel);
    void setPois(List<EventRacesModel.PointOfInterestSummary> pointsOfInterest);
    void onMarkerClicked(EventRacesModel.PointOfInterestSummary poi);
    void onInfoWindowClicked(EventRacesModel.PointOfInterestSummary poi);
    void displayError(int messageResourceId);
}
