/*
 * Declares the fundrunner HTTP endpoints for Retrofit; FundrunnerApiClient turns the interface
 * into an implementation and FundrunnerServiceApi calls it. Each method returns a Call that has
 * not been started yet. Every path begins with a slash, so Retrofit resolves it from the root of
 * the base URL's host rather than under any path the base URL has.
 */
package nl.norbero.fundrunner.plugin.api;

import nl.sybelix.common.api.models.ActivitySaveModel;
import nl.sybelix.common.api.models.FacebookConnectionModel;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.api.models.TijdOpslaanModel;
import nl.sybelix.common.api.models.fundrunner.ActiviteitenModel;
import nl.sybelix.common.api.models.fundrunner.CampagnesModel;
import nl.sybelix.common.api.models.fundrunner.GoedeDoelenModel;
import nl.sybelix.common.api.models.fundrunner.RecentResultsModel;
import nl.sybelix.common.api.models.fundrunner.ReserveerActiviteitModel;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface FundrunnerService {
    @GET("/fundrunner/GetRecentResults")
    Call<RecentResultsModel> GetRecentResults();

    /**
     * Sends a fixed Cache-Control header with this request only.
     */
    @Headers({
            "Cache-Control: 36000"
    })
    @GET("/fundrunner/GetActiviteiten")
    Call<ActiviteitenModel> GetActiviteiten();

    /**
     * Retrofit leaves out a query parameter whose boxed value is null, so latitude, longitude and
     * sorting are optional, while the int activiteit is always sent.
     */
    @GET("/fundrunner/GetGoedeDoelen")
    Call<GoedeDoelenModel> GetGoedeDoelen(
            @Query("activiteit") int activiteitId,
            @Query("latitude") Double latitude,
            @Query("longitude") Double longitude,
            @Query("sorting") Integer orderby);

    @GET("/fundrunner/GetCampagnes")
    Call<CampagnesModel> GetCampagnes(
            @Query("activiteit") int activiteitId,
            @Query("goedDoelId") int goedDoelId,
            @Query("latitude") Double latitude,
            @Query("longitude") Double longitude,
            @Query("sorting") Integer orderby);

    /**
     * All three values travel as query parameters of the POST rather than in a body, and a null
     * sponsorCampaignId is left out of the URL.
     */
    @POST("/fundrunner/ReserveerVoorActiviteit")
    Call<ReserveerActiviteitModel> ReserveerVoorActiviteit(
            @Query("activiteit") int activiteitId,
            @Query("goedDoelId") int goedDoelId,
            @Query("sponsorCampaignId") Integer sponsorCampaignId
    );

    /**
     * The v=3 query is part of the fixed path, and the Gson converter serializes the model as the
     * JSON body, writing its Date fields through ISODateSerializer.
     */
    @POST("/fundrunner/TijdOpslaan?v=3")
    Call<TijdOpslaanModel> TijdOpslaan(
            @Body ActivitySaveModel model);

    @GET("/fundrunner/IsValidFacebookConnection")
    Call<FacebookConnectionModel> IsValidFacebookConnection();

    @GET("/fundrunner/IsValidTwitterConnection")
    Call<GenericModel> IsValidTwitterConnection();
}
