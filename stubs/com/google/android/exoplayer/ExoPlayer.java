// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.ExoPlayer (1.x is not served; the stand-in decodes nothing).
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A player driving track renderers. The stand-in decodes nothing: prepare goes through
 * PREPARING and BUFFERING to READY (listeners told on the main looper), or reports an error
 * when a renderer has no stream address.
 */
public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    /** Something a message can be sent to (a renderer). */
    interface ExoPlayerComponent {
        void handleMessage(int messageType, Object message) throws ExoPlaybackException;
    }

    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void prepare(TrackRenderer... renderers);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    int getPlaybackState();

    void sendMessage(ExoPlayerComponent target, int messageType, Object message);

    void stop();

    void release();

    final class Factory {

        private Factory() {
        }

        public static ExoPlayer newInstance(int rendererCount) {
            return new Player(rendererCount);
        }
    }

    /** The stand-in player. */
    final class Player implements ExoPlayer {
        private final int mRendererCount;
        private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
        /**
         * The real 1.x player delivers listener callbacks on the looper of the thread that created
         * it; this stub always posts them to the main looper.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private boolean mPlayWhenReady;
        private int mState = STATE_IDLE;
        private boolean mReleased;

        Player(int rendererCount) {
            mRendererCount = rendererCount;
        }

        @Override
        public void addListener(Listener listener) {
            mListeners.add(listener);
        }

        @Override
        public void removeListener(Listener listener) {
            mListeners.remove(listener);
        }

        @Override
        public void prepare(TrackRenderer... renderers) {
            if (mReleased) {
                throw new IllegalStateException("Player is released");
            }
            if (renderers.length != mRendererCount) {
                throw new IllegalArgumentException("Expected " + mRendererCount + " renderers, got " + renderers.length);
            }
            for (TrackRenderer renderer : renderers) {
                if (renderer == null || renderer.getUri() == null) {
                    final ExoPlaybackException error = new ExoPlaybackException("No stream to play");
                    setState(STATE_IDLE);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (Listener listener : mListeners) {
                                listener.onPlayerError(error);
                            }
                        }
                    });
                    return;
                }
            }
            setState(STATE_PREPARING);
            setState(STATE_BUFFERING);
            setState(STATE_READY);
        }

        @Override
        public void setPlayWhenReady(boolean playWhenReady) {
            if (mPlayWhenReady == playWhenReady) {
                return;
            }
            mPlayWhenReady = playWhenReady;
            notifyState();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : mListeners) {
                        listener.onPlayWhenReadyCommitted();
                    }
                }
            });
        }

        @Override
        public boolean getPlayWhenReady() {
            return mPlayWhenReady;
        }

        @Override
        public int getPlaybackState() {
            return mState;
        }

        @Override
        public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
            // The real sendMessage hands the message to the playback thread and returns at once;
            // this stub calls handleMessage synchronously on the caller's thread, and only the
            // error report is posted.
            try {
                target.handleMessage(messageType, message);
            } catch (final ExoPlaybackException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (Listener listener : mListeners) {
                            listener.onPlayerError(e);
                        }
                    }
                });
            }
        }

        @Override
        public void stop() {
            setState(STATE_IDLE);
        }

        @Override
        public void release() {
            stop();
            mReleased = true;
            mListeners.clear();
            mHandler.removeCallbacksAndMessages(null);
        }

        private void setState(int state) {
            if (mState == state) {
                return;
            }
            mState = state;
            notifyState();
        }

        private void notifyState() {
            final boolean playWhenReady = mPlayWhenReady;
            final int state = mState;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : mListeners) {
                        listener.onPlayerStateChanged(playWhenReady, state);
                    }
                }
            });
        }
    }
}
