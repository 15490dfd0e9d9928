package com.sybelix.trainingplans.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.interfaces.TrainingPlanConfigProvider;

import java.io.IOException;
import java.util.Date;

import nl.sybelix.common.api.ISODateSerializer;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Retrofit client of the training-plan API on the host app's endpoint
 * (TrainingPlanConfigProvider.getApiEndpoint()). Every request carries the provider's user (when
 * logged in), device and LCID, read at the time of the request.
 */
public class TrainingPlanApiClient {

    private static TrainingPlanApiClient instance = null;

    private final TrainingService mTrainingService;

    private TrainingPlanApiClient(Context context, final TrainingPlanConfigProvider provider) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new ISODateSerializer())
                .create();

        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request original = chain.request();
                        HttpUrl.Builder urlBuilder = original.url().newBuilder();
                        if (provider.isLoggedIn()) {
                            urlBuilder.addQueryParameter("userguid", provider.getUserGuid());
                        }
                        urlBuilder.addQueryParameter("uniqueDeviceId", provider.getDeviceGuid());
                        urlBuilder.addQueryParameter("lcid", provider.getLCID());
                        return chain.proceed(original.newBuilder()
                                .header("Accept", "application/json")
                                .url(urlBuilder.build())
                                .build());
                    }
                })
                .build();

        // The service paths are relative, so the base URL ends with "/".
        Retrofit restAdapter = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.api_host_scheme) + "://" + provider.getApiEndpoint() + "/")
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        mTrainingService = restAdapter.create(TrainingService.class);
    }

    /**
     * Replaces any earlier client; called by the host application on start.
     */
    public static synchronized void init(Context context, TrainingPlanConfigProvider provider) {
        instance = new TrainingPlanApiClient(context, provider);
    }

    /**
     * Throws NullPointerException until init has run.
     */
    public static TrainingService getTrainingService() {
        return instance.mTrainingService;
    }
}
