package nl.jalnedex.core.api.service;

import nl.jalnedex.core.api.CoreRetrofitApiClient;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.WeatherInformationModel;

import retrofit2.Call;

/**
 * Static wrappers of the general API: start the call with the callback and return it.
 */
public class GeneralServiceApi {

    private GeneralServiceApi() {
    }

    /**
     * The weather now, today and the next two days at the given place.
     */
    public static Call<WeatherInformationModel> GetWeersinformatie(double latitude, double longitude, ApiCallback<WeatherInformationModel> callback) {
        Call<WeatherInformationModel> call = CoreRetrofitApiClient.getGeneralService().getWeather(latitude, longitude);
        call.enqueue(callback);
        return call;
    }
}
