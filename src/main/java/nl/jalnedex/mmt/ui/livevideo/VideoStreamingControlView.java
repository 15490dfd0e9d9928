/*
 * Draws one button, built in code, that asks the linked VideoStreamingView to pause or play
 * depending on mPlaying. A tap does not change mPlaying or the label itself; only setPlaying does,
 * so the label follows what the stream reports back. Until setVideoStreamingView is called, taps
 * do nothing.
 */
package nl.jalnedex.mmt.ui.livevideo;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import nl.jalnedex.mmt.R;

/**
 * The player's own control over the live video: one button that pauses and resumes the stream,
 * labelled with what a tap does. VideoStreamingView tells it whether the stream plays.
 */
public class VideoStreamingControlView extends FrameLayout {

    private final TextView mPlayPauseButton;
    private VideoStreamingView mVideoStreamingView;
    private boolean mPlaying;

    public VideoStreamingControlView(Context context) {
        this(context, null);
    }

    public VideoStreamingControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 8 dp in pixels; the sides get twice that, so the button is wider than tall.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        mPlayPauseButton = new TextView(context);
        mPlayPauseButton.setGravity(Gravity.CENTER);
        mPlayPauseButton.setPadding(padding * 2, padding, padding * 2, padding);
        mPlayPauseButton.setTextColor(Color.WHITE);
        // Semi-transparent black background, so the label stays readable over the video.
        mPlayPauseButton.setBackgroundColor(0x99000000);
        mPlayPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoStreamingView == null) {
                    return;
                }
                // Chooses by the last state passed to setPlaying, not by the label text.
                if (mPlaying) {
                    mVideoStreamingView.pause();
                } else {
                    mVideoStreamingView.play();
                }
            }
        });
        addView(mPlayPauseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Starts as not playing, so the first label offers play.
        setPlaying(false);
    }

    /**
     * Package-private, so only classes in this package can link or update the control.
     */
    void setVideoStreamingView(VideoStreamingView videoStreamingView) {
        mVideoStreamingView = videoStreamingView;
    }

    void setPlaying(boolean playing) {
        mPlaying = playing;
        // The label names the action a tap will take: pause while playing, play otherwise.
        mPlayPauseButton.setText(playing ? R.string.live_video_pause : R.string.live_video_play);
    }
}
