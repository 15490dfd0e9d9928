package nl.jalnedex.mmt.livetracking;

import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.api.EventInfoServiceApi;
import nl.jalnedex.mmt.api.models.livenew.EventRacesModel;
import nl.sybelix.common.api.ApiCallback;

import org.greenrobot.eventbus.EventBus;

/**
 * Helper class that can get the races model that is grabbed from the server.
 */
public class EventRacesHelper {

    private static EventRacesModel eventRacesModel = null;

    /**
     * May return null, in that case fetchEventRacesModel() has been called and
     * a callback will post the model on the eventbus.
     */
    public static EventRacesModel getEventRacesModel() {
        // Every call while nothing is cached starts another request. Callers receive the model
        // later through the EventBus post.
        if (eventRacesModel == null) {
            EventRacesHelper.fetchEventRacesModel();
            return null;
        }
        return eventRacesModel;
    }

    private static void fetchEventRacesModel() {
        // Get the race tracks
        final int eventId = MmtApplication.getApp().getEventId();
        EventInfoServiceApi.GetEventTracks(eventId, new ApiCallback<EventRacesModel>() {
            @Override
            public void onSuccess(EventRacesModel racesModel) {
                // An answer for an event that is no longer the current one is dropped.
                if (eventId != MmtApplication.getApp().getEventId()) return;
                EventRacesHelper.eventRacesModel = racesModel;
                EventBus.getDefault().post(EventRacesHelper.eventRacesModel);
            }

            @Override
            public void onFailure(Throwable error) {
            }
        });
    }

    public static EventRacesModel.EventRaceSummary getRaceSummary(int raceId) {
        // This never starts a fetch and returns null until a model is cached.
        if (eventRacesModel != null) {
            return eventRacesModel.getRaceById(raceId);
        }
        return null;
    }

    /**
     * After a reset, the next getEventRacesModel call fetches the model again.
     */
    public static void reset() {
        eventRacesModel = null;
    }
}
