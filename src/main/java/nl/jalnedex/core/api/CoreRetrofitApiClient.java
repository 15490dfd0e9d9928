/*
 * Builds one Retrofit adapter from a Gson that uses ISODateSerializer for Date values and an
 * OkHttp client that runs every request through GeneralRequestInterceptor, then creates the
 * account and general service proxies from it. The two static getters both go through the
 * synchronized getInstance, so callers share the same pair of services until
 * BaseApplication.getInstance() returns a different object.
 */
package nl.jalnedex.core.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.R;
import nl.jalnedex.core.api.service.AccountService;
import nl.jalnedex.core.api.service.GeneralService;
import nl.sybelix.common.api.ISODateSerializer;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Retrofit services of the account and general APIs, on the api_host server, made on first
 * use for the running application (and made anew for another one).
 */
public class CoreRetrofitApiClient {

    /**
     * Shared client; it is replaced, not updated, when its mApp stops matching the current
     * application.
     */
    private static CoreRetrofitApiClient instance = null;

    private final BaseApplication mApp;
    private final AccountService mAccountService;
    private final GeneralService mGeneralService;

    private CoreRetrofitApiClient(BaseApplication app) {
        mApp = app;
        // Date fields in request bodies and responses of both services are converted by
        // ISODateSerializer.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new ISODateSerializer())
                .create();

        // Every call of both services passes this interceptor, which adds the user, device and
        // version query parameters or serves the call from the file cache.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(new GeneralRequestInterceptor(app))
                .build();

        // The base URL joins the two string resources with "://"; paths such as "account/login"
        // are resolved against it.
        Retrofit restAdapter = new Retrofit.Builder()
                .baseUrl(app.getString(R.string.api_host_scheme) + "://" + app.getString(R.string.api_host))
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        mAccountService = restAdapter.create(AccountService.class);
        mGeneralService = restAdapter.create(GeneralService.class);
    }

    private static synchronized CoreRetrofitApiClient getInstance() {
        // The check is by reference: a different application object causes a rebuild, and the
        // synchronized method stops two threads from building clients at the same time.
        if (instance == null || instance.mApp != BaseApplication.getInstance()) {
            instance = new CoreRetrofitApiClient(BaseApplication.getInstance());
        }
        return instance;
    }

    public static AccountService getAccountService() {
        return getInstance().mAccountService;
    }

    public static GeneralService getGeneralService() {
        return getInstance().mGeneralService;
    }
}
