/*
 * Builds and holds one set of Retrofit services behind static getters. The constructor makes two
 * OkHttp clients that share one Gson, with an ISO date adapter, and one disk cache. The first
 * client uses GeneralRequestInterceptor and serves the info, media and track-me services on the
 * main API host. The second uses MmtRequestInterceptor and serves the live service, on the live
 * host or, when DebugSettings.useTestApi is true, on the test host. init must run before any
 * getter, because each getter dereferences the static instance and throws NullPointerException
 * while it is null.
 */
package nl.jalnedex.mmt.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.Date;

import nl.jalnedex.core.R;
import nl.jalnedex.core.api.GeneralRequestInterceptor;
import nl.jalnedex.core.util.DebugSettings;
import nl.jalnedex.mmt.MmtApplication;
import nl.sybelix.common.api.ISODateSerializer;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MmtRetrofitApiClient {

    /**
     * Set only by init and null until then.
     */
    private static MmtRetrofitApiClient instance = null;

    private EventMediaService mEventMediaService;
    private EventInfoService mEventInfoService;

    private TrackMeService mTrackMeService;
    private EventLiveService mEventLiveService;

    private MmtRetrofitApiClient(MmtApplication app) {

        Gson mmtGson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new ISODateSerializer())
                .create();

        // Both clients below use this one Cache object in the httpcache folder of the app cache
        // directory, so responses from both APIs share its size limit.
        File httpCacheDir = new File(app.getCacheDir(), "httpcache");
        Cache cache = new Cache(httpCacheDir, 10 * 1024 * 1024); // 10MB

        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(new GeneralRequestInterceptor(app))
                .cache(cache)
                .build();

        // The media and track-me paths start with "/", so for them any path in this base URL is
        // dropped; only scheme and host count.
        Retrofit restAdapter = new Retrofit.Builder()
                .baseUrl(app.getString(R.string.api_host_scheme) + "://" + app.getString(nl.jalnedex.mmt.R.string.api_host))
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(mmtGson))
                .build();

        mEventInfoService = restAdapter.create(EventInfoService.class);
        mEventMediaService = restAdapter.create(EventMediaService.class);
        mTrackMeService = restAdapter.create(TrackMeService.class);

        String serviceUrl = String.format("%s://%s", app.getString(nl.jalnedex.mmt.R.string.api_host_scheme), app.getString(nl.jalnedex.mmt.R.string.api_host_live_sporthive));

        // The live API uses its own request interceptor
        httpClient = new OkHttpClient.Builder()
                .addInterceptor(new MmtRequestInterceptor(app))
                .cache(cache)
                .build();

        // Now for the Live API
        Retrofit liveRestAdapter = new Retrofit.Builder()
                .baseUrl(DebugSettings.useTestApi(app) ? app.getString(nl.jalnedex.mmt.R.string.api_host_live_test) : serviceUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(mmtGson))
                .build();

        mEventLiveService = liveRestAdapter.create(EventLiveService.class);
    }

    /**
     * Each call builds new clients and replaces the instance; service objects fetched before that
     * keep using the old clients.
     */
    public synchronized static void init(MmtApplication app) {
        instance = new MmtRetrofitApiClient(app);
    }

    public static MmtRetrofitApiClient getInstance() {
        return instance;
    }

    public static EventLiveService getLiveService() {
        return instance.mEventLiveService;
    }

    public static EventInfoService getEventInfoService() {
        return instance.mEventInfoService;
    }

    public static EventMediaService getEventMediaService() {
        return instance.mEventMediaService;
    }

    public static TrackMeService getTrackMeService() {
        return instance.mTrackMeService;
    }
}
