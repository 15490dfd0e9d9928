/*
 * Builds the Retrofit client for the fundrunner API once per process and hands out its
 * FundrunnerService. The constructor sets up three things: Gson with an ISO date adapter for Date
 * fields, an OkHttp client that passes every request through GeneralRequestInterceptor, and the
 * base URL read from the app's string resources. getService goes through getInstance, so the
 * BaseApplication passed on the first call decides the configuration.
 */
package nl.norbero.fundrunner.plugin.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.api.GeneralRequestInterceptor;
import nl.sybelix.common.api.ISODateSerializer;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FundrunnerApiClient {
    /**
     * Set lazily by getInstance, and kept separately from the instance held by
     * FundrunnerApiClientFactory.
     */
    private static FundrunnerApiClient instance = null;
    private FundrunnerService mFundrunnerService;

    public FundrunnerApiClient(BaseApplication app) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new ISODateSerializer())
                .create();

        final OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new GeneralRequestInterceptor(app))
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(app.getString(nl.norbero.fundrunner.plugin.R.string.fundrunner_api_base_url))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        mFundrunnerService = retrofit.create(FundrunnerService.class);
    }

    /**
     * Once the client exists, later calls return it and ignore the app argument.
     */
    public static FundrunnerApiClient getInstance(BaseApplication app) {
        if (instance == null) {
            instance = new FundrunnerApiClient(app);
            return instance;
        } else {
            return instance;
        }
    }

    public static FundrunnerService getService(BaseApplication app) {
        return getInstance(app).mFundrunnerService;
    }
}
