package nl.sybelix.common.picasso;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import nl.sybelix.common.api.CacheManager;

/**
 * Wrapper for the Picasso library. It adds a request handler that serves images from MD5-named files
 * in the app's cache directory while they are still valid.
 */
public class PicassoWrapper {

    private static final String TAG = PicassoWrapper.class.getName();
    /**
     * 60*60*24 = 86400; how this is read is up to CacheManager.isValid.
     */
    private static final int MAX_IMAGE_CACHE_AGE = 60*60*24*1;  //Maximum age of cached images (one day)


    private static Context mContext;
    private static File imageCacheDirectory;

    private static Picasso instance;

    /** Main method. Calling this with a valid context will return a Picasso instance for loading drawables. */
    public static Picasso with(Context context) {
        // We return a Picasso singleton
        if (instance == null) {
            // Holding the application context keeps the singleton from keeping an Activity alive.
            // The context passed on later calls is ignored.
            instance = buildCustomPicasso(context.getApplicationContext());
        }

        return instance;
    }

    /** Build a custom Picasso instance that first looks in the image cache directory. */
    private static Picasso buildCustomPicasso(Context context) {
        // mContext and imageCacheDirectory must be set before the handler runs, because it reads
        // both statically.
        mContext = context;

        // Init the image cache directory
        imageCacheDirectory = mContext.getCacheDir();


        return new Picasso.Builder(context)
                .addRequestHandler(cacheRequestHandler)
                .build();
    }

    /**
     * Takes a request only when a fresh file named by the MD5 of the URI exists; otherwise
     * Picasso's other handlers load it.
     */
    private static RequestHandler cacheRequestHandler = new RequestHandler() {
        @Override
        public boolean canHandleRequest(Request data) {

                boolean canHandleRequest = false;
            try {
                Uri uri = data.uri;


                if(uri != null){

                    // load() must build the filename the same way, or it will not find the file
                    // this check found.
                    String filename = CacheManager.generateMD5( data.uri.toString() );
                    File cacheFile = new File(imageCacheDirectory, filename);

                    if(CacheManager.fileExists(cacheFile)){
                        // File.lastModified returns 0 when the time cannot be read, so such files
                        // are never served.
                        if (cacheFile.lastModified() >= 1000) {
                            canHandleRequest = CacheManager.isValid(cacheFile, MAX_IMAGE_CACHE_AGE, mContext);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while checking means the request is not handled here.
                canHandleRequest = false;
            }
                return canHandleRequest;
        }

        @Override
        public Result load(Request data, int networkPolicy) throws IOException {
            InputStream in = null;
            Result result = null;

            String filename = CacheManager.generateMD5( data.uri.toString() );

            File cacheFile = new File(imageCacheDirectory, filename);

            if(CacheManager.fileExists(cacheFile)){
                try {
                    in = new FileInputStream(cacheFile);
                }catch(Exception e){
                    Log.e(TAG, "Exception in load() " + e);
                    // Returns null when the file cannot be opened.
                    return result;
                }
                Log.d(TAG, "Loaded from cache: " + data.uri.toString());
                result = new Result(in, Picasso.LoadedFrom.DISK);
            }

            return result;
        }
    };



}
