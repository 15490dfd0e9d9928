// Stand-in for com.facebook.FacebookException (Facebook SDK; no Facebook service on this host).
package com.facebook;

/** An error reported by the Facebook SDK. */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }

    public FacebookException(String message, Throwable cause) {
        super(message, cause);
    }
}
