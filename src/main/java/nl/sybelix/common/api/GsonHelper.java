package nl.sybelix.common.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

/**
 * The Gson used for cached JSON, with the servers' ISO dates.
 */
public class GsonHelper {

    public Gson createGson() {
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new ISODateSerializer())
                .create();
    }
}
