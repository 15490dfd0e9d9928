// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.ExoPlaybackException (1.x is not served; the stand-in decodes nothing).
package com.google.android.exoplayer;

/** A playback failure, reported to the player's listeners. */
public class ExoPlaybackException extends Exception {

    public ExoPlaybackException(String message) {
        super(message);
    }

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
