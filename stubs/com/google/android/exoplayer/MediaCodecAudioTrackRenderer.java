// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.MediaCodecAudioTrackRenderer (1.x is not served; the stand-in decodes nothing).
package com.google.android.exoplayer;

import android.net.Uri;

/** The audio track: keeps the volume it is told (nothing is played). */
public class MediaCodecAudioTrackRenderer extends TrackRenderer {

    public static final int MSG_SET_VOLUME = 1;

    private float mVolume = 1f;

    public MediaCodecAudioTrackRenderer(Uri uri) {
        super(uri);
    }

    public float getVolume() {
        return mVolume;
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == MSG_SET_VOLUME) {
            mVolume = (Float) message;
        }
    }
}
