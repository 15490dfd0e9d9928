/*
 * Builds start and finish points of interest from the first and last vertex of a race's route
 * line, and decides whether a point of interest stays visible at the current map distance. Both
 * builders fill the same fields and return null when the route has no points, so callers must
 * handle a missing marker.
 */
package nl.jalnedex.mmt.util;

import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.models.livenew.EventRacesModel;
import nl.jalnedex.mmt.api.models.livenew.EventRacesModel.PointOfInterestSummary;
import nl.jalnedex.mmt.api.models.raceDisplayModel;

public class MapPoiUtil {

	public static @Nullable PointOfInterestSummary createStartPoi(MmtApplication app, EventRacesModel eventRacesModel, raceDisplayModel model) {
		// The summary is an inner class of the event model, so it is created through that
		// instance; it is filled in first and discarded if the route turns out to be empty.
		PointOfInterestSummary startPoi = eventRacesModel.new PointOfInterestSummary();
		startPoi.Name = app.getString(R.string.event_course_map_poi_start);
		startPoi.Type = EventRacesModel.START;
		startPoi.IncludeInTour = true;

		// A null route line, a null point list or an empty list all yield null rather than a point
		// at an undefined location.
		if (model.routeLine == null || model.routeLine.getPoints() == null || model.routeLine.getPoints().size() == 0) {
			startPoi = null;
		} else {
			LatLng loc = model.routeLine.getPoints().get(0);
			startPoi.Latitude = loc.latitude;
			startPoi.Longitude = loc.longitude;
		}
		return startPoi;
	}

	public static @Nullable PointOfInterestSummary createFinishPoi(MmtApplication app, EventRacesModel eventRacesModel, raceDisplayModel model) {
		PointOfInterestSummary finishPoi = eventRacesModel.new PointOfInterestSummary();
		finishPoi.Name = app.getString(R.string.event_course_map_poi_finish);
		finishPoi.Type = EventRacesModel.FINISH;
		finishPoi.IncludeInTour = true;

		if (model.routeLine == null || model.routeLine.getPoints() == null || model.routeLine.getPoints().size() == 0) {
			finishPoi = null;
		}
		else {
			List<LatLng> points = model.routeLine.getPoints();
			// With a single-point route the finish lands on the same spot as the start.
			LatLng lastPoint = points.get(points.size() - 1);
			finishPoi.Latitude = lastPoint.latitude;
			finishPoi.Longitude = lastPoint.longitude;
		}
		return finishPoi;
	}

	public static boolean showPoiByDistance(float currentDisplayedDistance, PointOfInterestSummary poi) {
		boolean showPoi = true;
		// Points included in the tour, which covers the generated start and finish, are never
		// hidden. For the others the tests run in order: at a distance of 3000 the first two tests
		// apply, so a point whose importance is at most IMPORTANCE_VERY_LOW or at most
		// IMPORTANCE_LOW is hidden, and the IMPORTANCE_DEFAULT test only joins from 5000.
		if (!poi.IncludeInTour) {
			// Make POI's invisible depending on the displayed distance
			if (currentDisplayedDistance >= 2000 && poi.Importance <= EventRacesModel.IMPORTANCE_VERY_LOW) {
				showPoi = false;
			} else if (currentDisplayedDistance >= 2500 && poi.Importance <= EventRacesModel.IMPORTANCE_LOW) {
				showPoi = false;
			} else if (currentDisplayedDistance >= 5000 && poi.Importance <= EventRacesModel.IMPORTANCE_DEFAULT) {
				showPoi = false;
			}
		}
		return showPoi;
	}

}
