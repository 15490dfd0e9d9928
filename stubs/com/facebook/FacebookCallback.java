// Stand-in for com.facebook.FacebookCallback (Facebook SDK; no Facebook service on this host).
package com.facebook;

/** Told how a Facebook request ended. */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
