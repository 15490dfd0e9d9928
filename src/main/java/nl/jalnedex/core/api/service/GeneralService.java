/*
 * Retrofit interface for one request: a GET to general/weather with lat and lon query parameters,
 * answered as WeatherInformationModel.
 */
package nl.jalnedex.core.api.service;

import nl.sybelix.common.api.models.WeatherInformationModel;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GeneralService {

    @GET("general/weather")
    Call<WeatherInformationModel> getWeather(@Query("lat") double latitude, @Query("lon") double longitude);
}
