/*
 * Wraps each FundrunnerService endpoint in a static method that takes the application and a
 * callback. Every method gets the shared service through FundrunnerApiClient.getService, which
 * builds the client on first use. It then creates the call with the given arguments and enqueues
 * it, so the method returns at once and the result reaches the callback asynchronously. The Call
 * is not returned, so callers have no handle to cancel a request.
 */
package nl.norbero.fundrunner.plugin.api;

import nl.jalnedex.core.BaseApplication;
import nl.sybelix.common.api.ApiCallback;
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

public class FundrunnerServiceApi {
    public static void GetRecentResults(BaseApplication app, ApiCallback<RecentResultsModel> callback) {
        Call<RecentResultsModel> call = FundrunnerApiClient.getService(app).GetRecentResults();
        call.enqueue(callback);
    }

    public static void GetActiviteiten(BaseApplication app, ApiCallback<ActiviteitenModel> callback) {
        Call<ActiviteitenModel> call = FundrunnerApiClient.getService(app).GetActiviteiten();
        call.enqueue(callback);
    }

    /**
     * latitude, longitude and sorting may be null, and the request then omits them; they are
     * passed on in the order the service declares.
     */
    public static void GetGoedeDoelen(BaseApplication app, int activiteitId, Double latitude, Double longitude, Integer sorting, ApiCallback<GoedeDoelenModel> callback)  {
        Call<GoedeDoelenModel> call = FundrunnerApiClient.getService(app).GetGoedeDoelen(activiteitId, latitude, longitude, sorting);
        call.enqueue(callback);
    }

    public static void GetCampagnes(BaseApplication app, int activiteitId, int goedDoelId, Double latitude, Double longitude, Integer sorting, ApiCallback<CampagnesModel> callback) {
        Call<CampagnesModel> call = FundrunnerApiClient.getService(app).GetCampagnes(activiteitId, goedDoelId, latitude, longitude, sorting);
        call.enqueue(callback);
    }

    /**
     * Reserves the given activity for a charity and an optional sponsor campaign;
     * SamenvattingFragment passes the ids from the stored summary here.
     */
    public static void ReserveerVoorActiviteit(BaseApplication app, int activiteitId, int goedDoelId, Integer sponsorCampaignId, ApiCallback<ReserveerActiviteitModel> callback) {
        Call<ReserveerActiviteitModel> call = FundrunnerApiClient.getService(app).ReserveerVoorActiviteit(activiteitId, goedDoelId, sponsorCampaignId);
        call.enqueue(callback);
    }

    /**
     * The save model goes out as the JSON body of a POST.
     */
    public static void TijdOpslaan(BaseApplication app, ActivitySaveModel activitySaveModel, ApiCallback<TijdOpslaanModel> callback) {
        Call<TijdOpslaanModel> call = FundrunnerApiClient.getService(app).TijdOpslaan(activitySaveModel);
        call.enqueue(callback);
    }

    public static void IsValidFacebookConnection(BaseApplication app, ApiCallback<FacebookConnectionModel> callback) {
        Call<FacebookConnectionModel> call = FundrunnerApiClient.getService(app).IsValidFacebookConnection();
        call.enqueue(callback);
    }

    public static void IsValidTwitterConnection(BaseApplication app, ApiCallback<GenericModel> callback) {
        Call<GenericModel> call = FundrunnerApiClient.getService(app).IsValidTwitterConnection();
        call.enqueue(callback);
    }
}
