/*
 * Retrofit endpoints that check whether a bib can be connected for an event and then connect one,
 * sending the bib data as query parameters.
 */
package nl.jalnedex.mmt.api;

import nl.jalnedex.mmt.api.models.BibConnectModel;
import nl.jalnedex.mmt.api.models.CanConnectBibModel;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface TrackMeService {

    @GET("/event/canconnectbib/{eventId}")
    // Returns: CanConnectBibModel
    Call<CanConnectBibModel> canConnectBib(@Path("eventId") int eventId);

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null consent flag is not
     * sent.
     */
    @POST("/event/connectbib/{eventId}")
    // Returns: BibConnectModel
    Call<BibConnectModel> connectBib(@Path("eventId") int eventId,
            @Query("bib") String bib,
            @Query("birthdate") String birthDate,
            @Query("isGpsTrackingApproved") Boolean isGpsTrackingApproved);

}
