package nl.sybelix.common.api;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit callback that hands a successful answer's body to onSuccess and everything else (an
 * HTTP error, an empty body, no connection) to onFailure. A call that was cancelled reports
 * nothing, since its screen is usually gone.
 */
public abstract class ApiCallback<T> implements Callback<T> {

    private static final String TAG = "ApiCallback";

    public abstract void onSuccess(T result);

    public abstract void onFailure(Throwable error);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (call.isCanceled()) {
            return;
        }
        T body = response.body();
        if (response.isSuccessful() && body != null) {
            onSuccess(body);
        } else {
            Log.w(TAG, "Request " + call.request().url() + " answered " + response.code());
            onFailure(new Exception("HTTP " + response.code() + " " + response.message()));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        if (call.isCanceled()) {
            return;
        }
        Log.w(TAG, "Request " + call.request().url() + " failed: " + t);
        onFailure(t);
    }
}
