// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.MediaCodecVideoTrackRenderer (1.x is not served; the stand-in decodes nothing).
package com.google.android.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

/** The video track: keeps the surface it is told to draw on (nothing is drawn on it here). */
public class MediaCodecVideoTrackRenderer extends TrackRenderer {

    public static final int MSG_SET_SURFACE = 1;

    private Surface mSurface;

    public MediaCodecVideoTrackRenderer(Context context, Uri uri) {
        super(uri);
    }

    public Surface getSurface() {
        return mSurface;
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == MSG_SET_SURFACE) {
            mSurface = (Surface) message;
        }
    }
}
