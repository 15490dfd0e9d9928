/*
 * Static helpers for the JSON file cache: freshness and JSON checks, file reading and writing,
 * copying bundled assets into the app cache directory, a connectivity check and the MD5 names of
 * cache files. Freshness compares a file's modification time with an age limit, and any file
 * counts as fresh while no network is connected. Copied assets therefore get their timestamps set
 * on purpose: JSON assets as stale, images as fresh.
 */
package nl.sybelix.common.api;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.common.io.ByteStreams;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CacheManager {

    private static final String TAG = "CacheManager";
    /**
     * Asset folders whose files are copied into the cache directory under their own file names.
     */
    public static final String JSON_CACHE_ASSETS_DIR = "jsoncache";
    public static final String IMAGE_CACHE_ASSETS_DIR = "imagecache";

    /**
     * Accepts a file only if it is a regular file, is fresh or the device is offline, and its
     * whole content parses to a non-null JsonElement.
     */
    public static boolean isValidCacheFile(File file, Integer cacheMaxAgeInSeconds, Context context ) {
        if (fileExists(file) && isValid(file, cacheMaxAgeInSeconds, context)) {
            JsonElement obj = readFromJson(file, JsonElement.class);

            if (obj != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Parses with the Gson built by GsonHelper; any exception or a null result gives false.
     */
    public static boolean isValidJson(String json) {
        boolean isValid = false;
        try {
            JsonElement obj = new GsonHelper().createGson().fromJson(json, JsonElement.class);

            if (obj != null) {
                isValid = true;
            }

        } catch (Exception e) {
        }

        return isValid;
    }


    /**
     * Returns the parsed object, or null when the file is missing, stale while online, or fails to
     * parse.
     */
    public static <T> T getResultFromFile(File cacheFile, Integer cacheMaxAgeInSeconds, Context context, Class<T> theClass) {
        if (fileExists(cacheFile)) {
            Log.i(TAG, "Cache file " + cacheFile.getPath() + " found");
            if (isValid(cacheFile, cacheMaxAgeInSeconds, context)) {
                return readFromJson(cacheFile, theClass);
            }
        } else {
            Log.i(TAG, "File with filename " + cacheFile.getPath() + " doesn't exist");
        }
        return null;
    }

    /**
     * Compares whole seconds since the last change with the limit. A file changed 90 s ago against
     * a limit of 60 gives 90 < 60, which is false, so it counts as valid only when no network is
     * connected. The limit is unboxed, so null throws NullPointerException.
     */
    public static boolean isValid(File cacheFile, Integer cacheMaxAgeInSeconds, Context context) {
        long currentTime = System.currentTimeMillis();
        long cacheFileLastModified = cacheFile.lastModified();
        // Integer division truncates, so 59.9 s elapsed counts as 59.
        long cacheTimeElapsedInSeconds = (currentTime - cacheFileLastModified) / 1000;

        return (cacheTimeElapsedInSeconds < cacheMaxAgeInSeconds || !isNetworkAvailable(context));
    }

    /**
     * Copies all of data into file, replacing its content, then closes both streams, including the
     * caller's input.
     */
    public static void writeFile (File file, InputStream data) throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(file);

        ByteStreams.copy(data, fileOutputStream);

        data.close();
        fileOutputStream.close();
    }

    /**
     * Writes the text in the platform default charset and returns true only after the writer has
     * closed without error; failures are logged and give false.
     */
    public static boolean writeFile(File file, String data) {
        boolean status = false;
        OutputStreamWriter outputStreamWriter = null;

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            outputStreamWriter = new OutputStreamWriter(fileOutputStream);
            outputStreamWriter.write(data);
            outputStreamWriter.close();
            status = true;
        } catch (IOException e) {
            Log.w(TAG, "File write failed: " + e.toString());
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return status;
    }

    /**
     * A missing file gives null instead of an exception.
     */
    public static <T> T readFromJson(File file, Class<T> theClass) {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream (file);
        } catch (FileNotFoundException e) {
            Log.d(TAG, e.getMessage());
            return null;
        }

        return readFromJson(fileInputStream, theClass);
    }

    /**
     * Closing the JsonReader also closes inputStream, on success and on error; any failure is
     * logged and yields null.
     */
    public static <T> T readFromJson (InputStream inputStream,  Class<T> theClass) {

        T result = null;

        JsonReader reader = null;

        try {
            reader = new JsonReader(new InputStreamReader(inputStream));
            result = new GsonHelper().createGson().fromJson(reader, theClass);
            reader.close();
        } catch (Exception e) {
            Log.w(TAG, "Cannot read json: " + e.getMessage());
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e1) {
                    Log.w(TAG, e1.getMessage());
                }
            }
        }

        return result;
    }

    /**
     * Directories are rejected, so a folder with a cache name never counts as a cache hit.
     */
    public static boolean fileExists(File file) {
        return file.exists() && !file.isDirectory();
    }

    /**
     * Only files not yet in the cache directory are copied, so existing cache files are never
     * overwritten by assets.
     */
    public static void writeAssetsToCache(Context context) {
        Log.i(TAG, "Checking assets...");
        writeJsonAssetsToFile(context);
        writeImageAssetsToFile(context);
    }

    private static void writeJsonAssetsToFile(Context context) {

        AssetManager am = context.getAssets();
        InputStream is = null;


        try {
            String jsonCacheDir = JSON_CACHE_ASSETS_DIR;

            String[] jsonCacheFiles = am.list(jsonCacheDir);

            for (int i=0; i < jsonCacheFiles.length; i++) {

                File file = new File(context.getCacheDir(), jsonCacheFiles[i]);

                if (!CacheManager.fileExists(file)) {

                    Log.i(TAG, "Writing json asset " +jsonCacheFiles[i] + " to file.");

                    is = am.open(jsonCacheDir + "/" + jsonCacheFiles[i]);

                    // A zero available() count is treated as an empty asset and skipped, so no
                    // cache file is created.
                    if (is.available() == 0) {
                        Log.w(TAG, "Inputstream not available for file " + jsonCacheFiles[i]);
                    } else {

                        JsonElement jsonItemElement = readFromJson(is, JsonElement.class);


                        if (jsonItemElement != null) {
                            // The parsed element is written back with a plain Gson, so the cached
                            // text is Gson's output, not the asset bytes; when parsing fails
                            // nothing is written and the timestamp call below returns false.
                            CacheManager.writeFile(file, new Gson().toJson(jsonItemElement));
                        }

                        // bundled json counts as outdated, so it is refreshed once a network is available
                        if (!file.setLastModified(0)) {
                            Log.w(TAG, "Error, cannot set last modified date");
                        }

                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }


    private static void writeImageAssetsToFile(Context context) {

        AssetManager am = context.getAssets();
        InputStream is = null;

        try {
            String imageCacheDir = IMAGE_CACHE_ASSETS_DIR;

            String[] imageCacheFiles = am.list(imageCacheDir);

            // One timestamp, taken before the loop, is given to every copied image.
            long currentTime = System.currentTimeMillis();
            for (int i=0; i < imageCacheFiles.length; i++) {
                File file = new File(context.getCacheDir(), imageCacheFiles[i]);

                if (!CacheManager.fileExists(file)) {

                    Log.i(TAG, "Writing image asset " +imageCacheFiles[i] + " to file.");

                    is = am.open(imageCacheDir + "/" + imageCacheFiles[i]);

                    if (is.available() == 0) {
                        Log.w(TAG, "Inputstream not available for file " + imageCacheFiles[i]);
                    } else {
                        CacheManager.writeFile(file, is);

                        // Images get the current time, so unlike JSON assets they count as fresh.
                        if (!file.setLastModified(currentTime)) {
                            Log.w(TAG, "Error, cannot set last modified date");
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }


    /**
     * True only when an active network exists and reports itself connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Hex MD5 of the string's bytes in the platform default charset, 32 lowercase characters;
     * returns null if MD5 is unavailable.
     */
    public static String generateMD5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF maps the signed byte to 0..255: byte -1 gives ff, and byte 5
                // gives 5, which is padded to 05 below.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }
}
