package nl.sybelix.common.api;

/**
 * For calls whose answer nobody waits for.
 */
public class EmptyCallback<T> extends ApiCallback<T> {

    @Override
    public void onSuccess(T result) {
    }

    @Override
    public void onFailure(Throwable error) {
    }
}
