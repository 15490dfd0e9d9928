/*
 * Intercepts OkHttp requests and uses the Cache-Control header value as a plain number of seconds
 * for a file cache keyed by URL. Requests without that header go through the subclass's
 * processRequest and are never cached. Other requests are answered from a cache file when
 * CacheManager accepts it. Otherwise the network response is used and saved when it is successful
 * and valid JSON. When the network call fails, any older cached copy is returned instead.
 */
package nl.sybelix.common.api;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class CacheInterceptor implements Interceptor {


    public static final String TAG = CacheInterceptor.class.getSimpleName();
    private static final String DEFAULT_MIME_TYPE = "application/json; charset=utf-8";


    public static final String CACHE_HEADER_KEY = "Cache-Control";
    /**
     * Header line prefix; for example CACHE + 5 * MINUTES builds the text "Cache-Control: 300".
     */
    public static final String CACHE = CACHE_HEADER_KEY + ": ";

    /**
     * Units for the header value, counted in seconds: 2 * HOURS is 7200 and DAYS is 86400.
     */
    public static final int SECONDS = 1;
    public static final int MINUTES = 60 * SECONDS;
    public static final int HOURS = 60 * MINUTES;
    public static final int DAYS = 24 * HOURS;

    private Context mContext;
    /**
     * Cache files sit flat in the app cache directory, named by the MD5 of the query-stripped URL;
     * CacheManager copies assets into the same directory.
     */
    private File mCacheDir;

    public CacheInterceptor(Context context) {
        mContext = context;
        mCacheDir = context.getCacheDir();
    }

    /**
     * Called for requests without a cache header before they are sent.
     *
     * @param request
     * @return a modified request or the given request
     */
    protected abstract Request processRequest(Request request) throws IOException;


    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();

        String cacheHeader = request.header(CACHE_HEADER_KEY);

        Response response;

        if (cacheHeader == null) {
            response = chain.proceed(processRequest(request));
        } else {
            int cacheMaxAge = 0;
            try {
                // A value that is not a plain integer, such as max-age=60, leaves 0, which makes a
                // cached copy usable only while offline.
                cacheMaxAge = Integer.parseInt(cacheHeader);
            } catch (Exception e) {
            }

            String cacheName = request.url().toString();

            String query = request.url().query();

            if (query != null) {
                cacheName = cacheName.replace(query, "");
            }
            String encodedName = CacheManager.generateMD5(cacheName);


            response = getCachedResponse(request, cacheMaxAge, encodedName);

            if (response != null) {
                Log.d(TAG, "return cached response for " + cacheName);
            } else {
                response = cacheAndExecute(chain, request, encodedName);
            }
        }

        return response;
    }


    private Response cacheAndExecute(Chain chain, Request request, String encodedName) throws IOException {

        // The request is sent as is, without processRequest, and still carries its Cache-Control
        // value.
        Response response = chain.proceed(request);

        boolean isSuccess = response.isSuccessful();

        Log.d(TAG, String.format("cacheAndExecute() %s isSuccessful = %s", request.url().encodedPath(), isSuccess));

        Response finalResponse;

        // Integer.MAX_VALUE as the age limit accepts a cached file however old, as long as it
        // still parses as JSON.
        if (!isSuccess) {
            Log.d(TAG, "response not successful try to load from cache");

            // try to load from cache
            finalResponse = getCachedResponse(request, Integer.MAX_VALUE, encodedName);

            if (finalResponse != null) {
                // cached response found
                return finalResponse;
            }

        }


        ResponseBody body = response.body();

        if (body != null) {
            MediaType mediaType = body.contentType();

            // string() consumes the body, so the response is rebuilt below with a new body made
            // from the same text.
            String bodyString = body.string();

            Log.d(TAG, String.format("cache and execute reponse string = %s", bodyString));

            // Only successful bodies that parse as JSON are written, so an error body never
            // overwrites the cache. The body is returned either way.
            if (isSuccess && CacheManager.isValidJson(bodyString)) {
                try {
                    CacheManager.writeFile(new File(mCacheDir,  encodedName), bodyString);
                    Log.i(TAG, "OK, created cache file: " + encodedName);
                } catch (Exception e) {
                    Log.e(TAG, "Cannot write to cache file: " + encodedName);
                }
            }

            // The rebuilt response keeps the original status and carries none of the original
            // headers.
            finalResponse = new Response.Builder().body(ResponseBody.create(mediaType, bodyString)).code(response.code()).message(response.message()).protocol(Protocol.HTTP_1_1).request(request).build();
        } else {
            // Without a body, a bare 404 is built whatever status the network returned.
            finalResponse = new Response.Builder().code(404).message("Not Found").protocol(Protocol.HTTP_1_1).request(request).build();
        }

        return finalResponse;
    }


    /**
     * Returns a 200 JSON response holding the whole file when CacheManager accepts it, or null
     * when the file is missing, too old while online, not JSON, or unreadable.
     */
    private Response getCachedResponse(Request request, int cacheMaxAge, String filename) {

        File cacheFile = new File(mCacheDir, filename);

        if (CacheManager.isValidCacheFile(cacheFile, cacheMaxAge, mContext)) {

            try {
                InputStream ins = new FileInputStream(cacheFile);

                long length = cacheFile.length();

                byte[] bytes = new byte[(int) length];

                ins.read(bytes);

                return new Response.Builder().request(request).body(ResponseBody.create(MediaType.parse("application/json"), bytes)).protocol(Protocol.HTTP_1_1).code(200).message("OK").build();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;

    }


}
