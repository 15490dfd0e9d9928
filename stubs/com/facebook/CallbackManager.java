// Stand-in for com.facebook.CallbackManager (Facebook SDK; no Facebook service on this host).
package com.facebook;

import android.content.Intent;

/**
 * Routes activity results of Facebook screens to their callbacks. The stand-in opens no Facebook
 * screen, so no result is ever its own: onActivityResult answers false.
 */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
