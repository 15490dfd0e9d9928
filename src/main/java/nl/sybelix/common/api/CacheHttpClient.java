/*
 * An OkHttpClient subclass that adds no members of its own.
 */
package nl.sybelix.common.api;

import okhttp3.OkHttpClient;

public class CacheHttpClient extends OkHttpClient {
}
