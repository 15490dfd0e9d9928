/*
 * Wraps each EventInfoService endpoint in a static helper that builds the call from the shared
 * service, starts it asynchronously with the caller's ApiCallback and returns it. The returned
 * call is already enqueued, so a caller can only cancel or inspect it. A Retrofit call runs once,
 * and a second enqueue or execute throws, so a retry needs clone() or a new helper call. Results
 * and failures reach the caller only through the callback.
 */
package nl.jalnedex.mmt.api;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.api.models.EventAppSetupModel;
import nl.jalnedex.mmt.api.models.livenew.EventRacesModel;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.Event.EventMediaModel;
import nl.sybelix.common.api.models.Event.EventNewsModel;

import retrofit2.Call;

public class EventInfoServiceApi {
	/**
	 * Private constructor: the class holds only static helpers and is never instantiated.
	 */
	private EventInfoServiceApi() {}

    public static Call<EventConfigurationModel> refreshEventConfig(int eventId, ApiCallback<EventConfigurationModel> callback) {
        // Every helper follows the same three steps and gets the service from MmtRetrofitApiClient
        // on each call, not from a field here.
        Call<EventConfigurationModel> call = MmtRetrofitApiClient.getEventInfoService().refreshEventConfig(eventId);
        // enqueue returns at once; the callback runs later, when the response or failure arrives.
        call.enqueue(callback);
        // Returning the call lets a caller cancel it, for example when its screen goes away.
        return call;
    }

    public static Call<EventRacesModel> GetEventTracks(int eventId, ApiCallback<EventRacesModel> callback) {
        Call<EventRacesModel> call = MmtRetrofitApiClient.getEventInfoService().GetEventTracks(eventId);
        call.enqueue(callback);
        return call;
    }

    public static Call<EventNewsModel> GetEventNewsUpdates(int eventId, ApiCallback<EventNewsModel> callback) {
        Call<EventNewsModel> call = MmtRetrofitApiClient.getEventInfoService().GetEventNewsUpdates(eventId);
        call.enqueue(callback);
        return call;
    }

    /**
     * Same request as GetEventNewsUpdates except for the Cache-Control header set in
     * EventInfoService; the same holds for each Get and Refresh pair below.
     */
    public static Call<EventNewsModel> RefreshEventNewsUpdates(int eventId, ApiCallback<EventNewsModel> callback) {
        Call<EventNewsModel> call = MmtRetrofitApiClient.getEventInfoService().RefreshEventNewsUpdates(eventId);
        call.enqueue(callback);
        return call;
    }

    public static Call<EventNewsModel> GetEventTwitterUpdates(int eventId, ApiCallback<EventNewsModel> callback) {
        Call<EventNewsModel> call = MmtRetrofitApiClient.getEventInfoService().GetEventTwitterUpdates(eventId);
        call.enqueue(callback);
        return call;
    }

    public static Call<EventNewsModel> RefreshEventTwitterUpdates(int eventId, ApiCallback<EventNewsModel> callback) {
        Call<EventNewsModel> call = MmtRetrofitApiClient.getEventInfoService().RefreshEventTwitterUpdates(eventId);
        call.enqueue(callback);
        return call;
    }

    public static Call<EventNewsModel> GetEventFacebookUpdates(int eventId, ApiCallback<EventNewsModel> callback) {
        Call<EventNewsModel> call = MmtRetrofitApiClient.getEventInfoService().GetEventFacebookUpdates(eventId);
        call.enqueue(callback);
        return call;
    }

    public static Call<EventNewsModel> RefreshEventFacebookUpdates(int eventId, ApiCallback<EventNewsModel> callback) {
        Call<EventNewsModel> call = MmtRetrofitApiClient.getEventInfoService().RefreshEventFacebookUpdates(eventId);
        call.enqueue(callback);
        return call;
    }

    public static Call<EventMediaModel> GetEventPhotos(int eventId, ApiCallback<EventMediaModel> callback) {
        Call<EventMediaModel> call = MmtRetrofitApiClient.getEventInfoService().GetEventPhotos(eventId);
        call.enqueue(callback);
        return call;
    }

    public static Call<EventMediaModel> GetEventVideos(int eventId, ApiCallback<EventMediaModel> callback) {
        Call<EventMediaModel> call = MmtRetrofitApiClient.getEventInfoService().GetEventVideos(eventId);
        call.enqueue(callback);
        return call;
    }

    public static Call<EventMediaModel> RefreshEventPhotos(int eventId, ApiCallback<EventMediaModel> callback) {
        Call<EventMediaModel> call = MmtRetrofitApiClient.getEventInfoService().RefreshEventPhotos(eventId);
        call.enqueue(callback);
        return call;
    }

    public static Call<EventMediaModel> RefreshEventVideos(int eventId, ApiCallback<EventMediaModel> callback) {
        Call<EventMediaModel> call = MmtRetrofitApiClient.getEventInfoService().RefreshEventVideos(eventId);
        call.enqueue(callback);
        return call;
    }

    /**
     * The eventId argument fills the path segment that the interface calls id.
     */
    public static Call<EventAppSetupModel> getEventAppSetupModel(int eventId,ApiCallback<EventAppSetupModel> callback) {
        Call<EventAppSetupModel> call = MmtRetrofitApiClient.getEventInfoService().getEventAppSetupModel(eventId);
        call.enqueue(callback);
        return call;
    }

    public static Call<EventNewsModel> getEventNotifications(int eventId, ApiCallback<EventNewsModel> callback){
        Call<EventNewsModel> call = MmtRetrofitApiClient.getEventInfoService().getEventNotifications(eventId);
        call.enqueue(callback);
        return call;
    }
}
