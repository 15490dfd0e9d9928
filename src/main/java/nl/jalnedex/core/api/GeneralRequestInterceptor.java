package nl.jalnedex.core.api;

import java.io.IOException;

import nl.jalnedex.core.BaseApplication;
import nl.sybelix.common.api.CacheInterceptor;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * The request interceptor of the core clients: requests with a Cache-Control header are served
 * through the JSON file cache, every other request gets the user (when logged in), this device
 * and the app version as query parameters.
 */
public class GeneralRequestInterceptor extends CacheInterceptor {

    private final BaseApplication mApp;

    public GeneralRequestInterceptor(BaseApplication app) {
        super(app);
        mApp = app;
    }

    @Override
    protected Request processRequest(Request originalRequest) throws IOException {
        HttpUrl.Builder urlBuilder = originalRequest.url().newBuilder();

        if (mApp.isLoggedIn()) {
            urlBuilder.addQueryParameter("userguid", mApp.getUserGuid());
        }
        urlBuilder.addQueryParameter("uniqueDeviceId", mApp.getDeviceGuid());
        urlBuilder.addQueryParameter("versionCode", "" + mApp.getVersieCode());

        return originalRequest.newBuilder()
                .header("Accept", "application/json")
                .url(urlBuilder.build())
                .build();
    }
}
