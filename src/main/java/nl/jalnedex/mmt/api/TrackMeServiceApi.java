/*
 * Static wrappers over TrackMeService. Each gets the service from MmtRetrofitApiClient, queues the
 * call with the caller's callback, and returns the Call for cancelling. MmtRetrofitApiClient.init
 * must have run first.
 */
package nl.jalnedex.mmt.api;

import nl.jalnedex.mmt.api.models.BibConnectModel;
import nl.jalnedex.mmt.api.models.CanConnectBibModel;
import nl.sybelix.common.api.ApiCallback;

import retrofit2.Call;

public class TrackMeServiceApi {

    private TrackMeServiceApi() {
    }

    public static Call<CanConnectBibModel> canConnectBib(int eventId, ApiCallback<CanConnectBibModel> callback) {
        Call<CanConnectBibModel> c = MmtRetrofitApiClient.getTrackMeService().canConnectBib(eventId);
        c.enqueue(callback);
        return c;
    }

    public static Call<BibConnectModel> connectBib(int eventId, String bib, String birthDate, Boolean isGpsTrackingApproved, ApiCallback<BibConnectModel> callback) {
        // Arguments pass through unchanged; a null bib, birth date or consent flag leaves that
        // query parameter out.
        Call<BibConnectModel> c = MmtRetrofitApiClient.getTrackMeService().connectBib(eventId, bib, birthDate, isGpsTrackingApproved);
        c.enqueue(callback);
        return c;
    }
}
