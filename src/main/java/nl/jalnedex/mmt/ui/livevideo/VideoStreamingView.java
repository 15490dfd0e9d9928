/*
 * Shows a stream on a surface under a cover view and a centred badge, all stacked in one frame.
 * The stream's address is stored by setVideoUrl, and play() builds the player from it when none is
 * held. Surface callbacks and sendSurface pass the current surface to the player. Player state
 * changes run updateViews, which hides the cover only while playback is ready and wanted, and
 * mirrors the play intent to the control view. While mEnded is set, the cover stays up until
 * setImageViewBackgroundEnabled clears it.
 */
package nl.jalnedex.mmt.ui.livevideo;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;

import nl.jalnedex.mmt.R;

/**
 * Plays the live video stream with ExoPlayer (a video and an audio track renderer on the stream's
 * address) on a surface. While nothing plays a dark background covers the surface, with a "LIVE"
 * badge (or "ENDED" once the stream is over) when the icon is to show. The player is built on
 * play() and released on stopAndRelease()/reset(); a player kept over a configuration change is
 * handed back with setPlayer().
 */
public class VideoStreamingView extends FrameLayout {

    private static final String TAG = "VideoStreamingView";
    /**
     * Matches the two renderers, video and audio, that play() prepares the player with.
     */
    private static final int RENDERER_COUNT = 2;

    public interface VideoStreamingEventListener {
        void onVideoStreamingEnded();

        void onVideoUrlError();

        void onVideoStreamingError();
    }

    private final SurfaceView mSurfaceView;
    private final ImageView mBackgroundView;
    private final TextView mIconView;
    @Nullable
    private VideoStreamingControlView mControlView;
    private VideoStreamingEventListener mListener;

    private ExoPlayer mExoPlayer;
    private MediaCodecVideoTrackRenderer mVideoTrackRenderer;
    private MediaCodecAudioTrackRenderer mAudioTrackRenderer;
    private String mVideoUrl;
    /**
     * Starts on the thread that builds the view; a non-null handler passed to setVideoUrl replaces
     * it, and it is used only to post URL errors.
     */
    private Handler mMainHandler = new Handler();
    /**
     * Kept because the surface can exist before any player, so play() and setPlayer() can send it
     * once a player appears.
     */
    private android.view.Surface mSurface;
    /**
     * Remembered so a player built later in play() gets the sound setting chosen before it
     * existed.
     */
    private boolean mAudioOn = true;
    /**
     * While true, updateViews leaves the cover visible, so the ENDED badge stays up through later
     * state changes.
     */
    private boolean mEnded;

    private final ExoPlayer.Listener mPlayerListener = new ExoPlayer.Listener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Each state change re-checks the cover; for example, going from buffering to ready
            // while playWhenReady is set hides it.
            updateViews();
            // Only reports the end; the ENDED badge appears when the listener calls setVideoEnded.
            if (playbackState == ExoPlayer.STATE_ENDED && mListener != null) {
                mListener.onVideoStreamingEnded();
            }
        }

        @Override
        public void onPlayWhenReadyCommitted() {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // The player is not released here; whether to stop is left to the listener.
            Log.w(TAG, "Playback failed", error);
            if (mListener != null) {
                mListener.onVideoStreamingError();
            }
        }
    };

    public VideoStreamingView(Context context) {
        this(context, null);
    }

    public VideoStreamingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);

        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mSurface = holder.getSurface();
                sendSurface();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Null is sent so the video renderer stops holding a surface that is gone.
                mSurface = null;
                sendSurface();
            }
        });
        // Child order sets drawing order: the surface at the bottom, the cover over it and the
        // badge on top.
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mBackgroundView = new ImageView(context);
        mBackgroundView.setBackgroundColor(getResources().getColor(R.color.live_video_controls));
        addView(mBackgroundView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Converts 4 dp to pixels; at a density of 2.0 this gives 8 px of padding.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        mIconView = new TextView(context);
        mIconView.setTextColor(Color.WHITE);
        mIconView.setGravity(Gravity.CENTER);
        mIconView.setPadding(padding, padding, padding, padding);
        addView(mIconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        showLiveBadge();
    }

    public void setListener(VideoStreamingEventListener listener) {
        mListener = listener;
    }

    public void setControlView(VideoStreamingControlView controlView) {
        mControlView = controlView;
        // The link runs both ways; updateViews runs at once so the control shows the current play
        // state, such as that of a player handed over before.
        controlView.setVideoStreamingView(this);
        updateViews();
    }

    /**
     * Takes over a player (with its renderers) that an earlier view of the same fragment used.
     */
    public void setPlayer(ExoPlayer exoPlayer, MediaCodecVideoTrackRenderer videoTrackRenderer, MediaCodecAudioTrackRenderer audioTrackRenderer) {
        // Only a different player is released; handing back the player already held keeps it
        // running.
        if (mExoPlayer != null && mExoPlayer != exoPlayer) {
            stopAndRelease();
        }
        mExoPlayer = exoPlayer;
        mVideoTrackRenderer = videoTrackRenderer;
        mAudioTrackRenderer = audioTrackRenderer;
        mExoPlayer.addListener(mPlayerListener);
        sendSurface();
        updateViews();
    }

    /**
     * A null URL stops the stream. Another URL than the current one replaces the stream; if the
     * old one was playing, the new one starts at once. An address that is no web URL is reported
     * through onVideoUrlError.
     */
    public void setVideoUrl(@Nullable String url, Handler mainHandler) {
        // A null handler keeps the one already set.
        if (mainHandler != null) {
            mMainHandler = mainHandler;
        }
        if (url == null) {
            if (mVideoUrl != null) {
                stopAndRelease();
            }
            mVideoUrl = null;
            return;
        }
        // The same address again does nothing, so repeated calls do not restart playback.
        if (url.equals(mVideoUrl)) {
            return;
        }
        // Read before stopAndRelease, which clears mExoPlayer and would make this always false.
        boolean wasPlaying = mExoPlayer != null && mExoPlayer.getPlayWhenReady();
        stopAndRelease();
        mVideoUrl = url;
        // A bad address is still stored, so a later play() reports the error again instead of
        // building a player.
        if (!isWebUrl(url)) {
            postUrlError();
        } else if (wasPlaying) {
            play();
        }
    }

    private static boolean isWebUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return uri.getHost() != null && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
    }

    private void postUrlError() {
        // Posted, so the listener runs after the current call has returned, on the handler's
        // thread.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onVideoUrlError();
                }
            }
        });
    }

    public void play() {
        if (mVideoUrl == null || !isWebUrl(mVideoUrl)) {
            postUrlError();
            return;
        }
        // A held player is reused, so play() after pause() resumes instead of rebuilding.
        if (mExoPlayer == null) {
            Uri uri = Uri.parse(mVideoUrl);
            mVideoTrackRenderer = new MediaCodecVideoTrackRenderer(getContext(), uri);
            mAudioTrackRenderer = new MediaCodecAudioTrackRenderer(uri);
            mExoPlayer = ExoPlayer.Factory.newInstance(RENDERER_COUNT);
            mExoPlayer.addListener(mPlayerListener);
            mExoPlayer.prepare(mVideoTrackRenderer, mAudioTrackRenderer);
            // If the surface is not created yet, surfaceCreated sends it later.
            sendSurface();
            setVolume(mAudioOn);
        }
        // This only marks the intent to play; the cover hides once the listener sees STATE_READY.
        mExoPlayer.setPlayWhenReady(true);
        updateViews();
    }

    void pause() {
        if (mExoPlayer != null) {
            mExoPlayer.setPlayWhenReady(false);
            updateViews();
        }
    }

    public void stopAndRelease() {
        if (mExoPlayer != null) {
            // Removed first, so callbacks from the stopping player no longer reach this view or
            // its listener.
            mExoPlayer.removeListener(mPlayerListener);
            mExoPlayer.stop();
            mExoPlayer.release();
        }
        // With no player, the call only clears the fields and refreshes the views.
        mExoPlayer = null;
        mVideoTrackRenderer = null;
        mAudioTrackRenderer = null;
        updateViews();
    }

    /**
     * Back to the start: no player, no stream, the live badge showing.
     */
    public void reset() {
        stopAndRelease();
        mVideoUrl = null;
        // Clears mEnded and restores the LIVE badge; the icon is shown again because
        // setShowIcon(false) may have hidden it.
        setImageViewBackgroundEnabled();
        setShowIcon(true);
    }

    public void setVideoEnded() {
        mEnded = true;
        mIconView.setText(R.string.live_video_ended);
        mIconView.setBackgroundColor(Color.DKGRAY);
        // Shown directly, because updateViews skips the cover while mEnded is set.
        mBackgroundView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the background (and the live badge) again after the ended state, for a new stream.
     */
    public void setImageViewBackgroundEnabled() {
        mEnded = false;
        showLiveBadge();
        mBackgroundView.setVisibility(View.VISIBLE);
        updateViews();
    }

    private void showLiveBadge() {
        mIconView.setText(R.string.live_video_live);
        mIconView.setBackgroundColor(getResources().getColor(R.color.live_video_badge));
    }

    public void setShowIcon(boolean showIcon) {
        mIconView.setVisibility(showIcon ? View.VISIBLE : View.GONE);
    }

    public void setVolume(boolean audioOn) {
        mAudioOn = audioOn;
        if (mExoPlayer != null && mAudioTrackRenderer != null) {
            // The volume is either full or zero, never a level in between; without a player the
            // value is only remembered.
            mExoPlayer.sendMessage(mAudioTrackRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, audioOn ? 1f : 0f);
        }
    }

    public boolean isPlaying() {
        // playWhenReady alone is not enough; while buffering, the state is not READY, so this is
        // false and the cover stays.
        return mExoPlayer != null && mExoPlayer.getPlayWhenReady() && mExoPlayer.getPlaybackState() == ExoPlayer.STATE_READY;
    }

    /**
     * ExoPlayer's playback state; STATE_IDLE without a player.
     */
    public int getState() {
        return mExoPlayer == null ? ExoPlayer.STATE_IDLE : mExoPlayer.getPlaybackState();
    }

    /**
     * {width, height} of the picture as shown (the surface), or null while nothing is shown.
     */
    @Nullable
    public int[] getVideoSize() {
        // The surface has zero size before its first layout.
        if (mExoPlayer == null || mSurfaceView.getWidth() == 0 || mSurfaceView.getHeight() == 0) {
            return null;
        }
        return new int[]{mSurfaceView.getWidth(), mSurfaceView.getHeight()};
    }

    public ExoPlayer getExoPlayer() {
        return mExoPlayer;
    }

    public MediaCodecVideoTrackRenderer getVideoTrackRenderer() {
        return mVideoTrackRenderer;
    }

    public MediaCodecAudioTrackRenderer getAudioTrackRenderer() {
        return mAudioTrackRenderer;
    }

    private void sendSurface() {
        if (mExoPlayer != null && mVideoTrackRenderer != null) {
            // mSurface may be null and is sent as is, which detaches the surface.
            mExoPlayer.sendMessage(mVideoTrackRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, mSurface);
        }
    }

    private void updateViews() {
        boolean playing = isPlaying();
        // Only the ended state overrides this; otherwise the cover follows the playing state
        // alone.
        if (!mEnded) {
            mBackgroundView.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (mControlView != null) {
            // Reflects the intent to play, so the control shows playing even while the stream is
            // still buffering.
            mControlView.setPlaying(mExoPlayer != null && mExoPlayer.getPlayWhenReady());
        }
    }
}
