/*
 * Static wrappers that cannot be instantiated. Each one gets the media service from the
 * MmtRetrofitApiClient singleton, queues the call asynchronously with the given callback, and
 * returns the Call so the caller can cancel it.
 */
package nl.jalnedex.mmt.api;

import nl.jalnedex.mmt.api.models.selfie.EventMediaModel;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.GenericModel;

import okhttp3.MultipartBody;

import retrofit2.Call;

public class EventMediaServiceApi {

    private EventMediaServiceApi() {
    }


    public static Call<GenericModel> uploadSelfie(int eventId, MultipartBody.Part captureTime,
                                                  MultipartBody.Part image, ApiCallback<GenericModel> callback) {
        // Throws NullPointerException if MmtRetrofitApiClient.init has not run, because the getter
        // reads its static instance.
        Call<GenericModel> c = MmtRetrofitApiClient.getEventMediaService().uploadSelfie(eventId, captureTime, image);
        c.enqueue(callback);
        return c;
    }

    public static Call<EventMediaModel> getSelfieOverlaysForEvent(int eventId, ApiCallback<EventMediaModel> callback) {
        Call<EventMediaModel> c = MmtRetrofitApiClient.getEventMediaService().getSelfieOverlaysForEvent(eventId);
        c.enqueue(callback);
        return c;
    }
}
