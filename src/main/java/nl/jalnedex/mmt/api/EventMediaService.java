/*
 * Declares the Retrofit endpoints for event selfies: a multipart upload of a capture time and an
 * image, and a fetch of an event's selfie overlays, each with the event id in the path.
 */
package nl.jalnedex.mmt.api;

import nl.jalnedex.mmt.api.models.selfie.EventMediaModel;
import nl.sybelix.common.api.models.GenericModel;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface EventMediaService {

    @Multipart
    @POST("/event/uploadselfie/{eventId}")
    // Returns: GenericModel
    Call<GenericModel> uploadSelfie(@Path("eventId") int eventId,
                           @Part MultipartBody.Part captureTime,
                           @Part MultipartBody.Part image);

    @GET("/event/selfieoverlays/{eventId}")
    @Headers("Cache-Control: 3600")
    Call<EventMediaModel> getSelfieOverlaysForEvent(@Path("eventId") int eventId);

}
