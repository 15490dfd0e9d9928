// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.TrackRenderer (1.x is not served; the stand-in decodes nothing).
package com.google.android.exoplayer;

import android.net.Uri;

/** One track of a stream that the player drives; it knows the stream's address and takes messages. */
public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    private final Uri mUri;

    protected TrackRenderer(Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}
