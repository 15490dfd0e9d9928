/*
 * Rewrites each request it is given into a copy with query parameters for the user, device,
 * configured event, API key and locale, plus JSON Accept and Content-type headers. It extends
 * CacheInterceptor and does this work in its processRequest override. MmtRetrofitApiClient
 * installs it only on the live-API client.
 */
package nl.jalnedex.mmt.api;

import android.content.Context;

import java.io.IOException;

import nl.jalnedex.core.R;
import nl.jalnedex.mmt.MmtApplication;
import nl.sybelix.common.api.CacheInterceptor;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class MmtRequestInterceptor extends CacheInterceptor {

    public MmtRequestInterceptor(Context c) {
        super(c);
    }

    @Override
    public Request processRequest(Request originalRequest) throws IOException {

        // Request customization: add query parameters and request headers
        HttpUrl originalHttpUrl = originalRequest.url();
        HttpUrl.Builder urlBuilder = originalHttpUrl.newBuilder();

        MmtApplication app = MmtApplication.getApp();
        // userguid is added only for a logged-in user; otherwise the request identifies only the
        // device.
        if (app != null && app.isLoggedIn()) {
            urlBuilder.addQueryParameter("userguid", app.getUserGuid());
        }
        urlBuilder.addQueryParameter("uniqueDeviceId", app.getDeviceGuid());
        // A configured event id of 0 means none, so the parameter is left out; a value of 42 would
        // add eventId=42.
        if (app.getResources().getInteger(R.integer.config_event_id) != 0) {
            urlBuilder.addQueryParameter("eventId", "" + app.getResources().getInteger(R.integer.config_event_id));
        }
        // Events LiveSporthive Key
        urlBuilder.addQueryParameter("key", "YOUR_API_KEY");
        urlBuilder.addQueryParameter("lcid", app.getLCID());

        // addHeader appends rather than replaces, so a header already on the original request is
        // kept next to the new one.
        Request.Builder requestBuilder = originalRequest.newBuilder()
                .addHeader("Accept", "application/json")
                .addHeader("Content-type", "application/json")
                .url(urlBuilder.build());

        return requestBuilder.build();
    }

}
