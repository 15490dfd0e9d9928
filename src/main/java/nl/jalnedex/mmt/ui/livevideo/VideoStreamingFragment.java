/*
 * Polls a live event-status service on a repeating timer and shows a draggable video panel
 * whenever the reply carries a stream URL that has not already ended. Each poll reply drives the
 * panel. A new URL is stored and the panel shown, and expanding the panel starts playback. A reply
 * without video marks the stream ended, records its URL so it is never replayed, and shrinks the
 * panel to an icon that only reacts to clicks. The flags clickedOnPlayer, videoEnded and
 * showingPlayer are shared by the poll callback, the panel listeners and the lifecycle methods.
 * The instance is retained, so the player survives a configuration change between onStop and the
 * next onCreateView.
 */
package nl.jalnedex.mmt.ui.livevideo;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.DimenRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;

import java.util.ArrayList;

import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.EventLiveServiceApi;
import nl.jalnedex.mmt.api.models.livenew.GetPositionResponse;
import nl.jalnedex.mmt.util.AnimationListenerAdapter;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.ApiCallback;

import retrofit2.Call;

/**
 * Listens to the streaming view's events and to its own buttons' clicks; the hosting context must
 * implement VideoStreamingFragmentListener, as onAttach casts it.
 */
public class VideoStreamingFragment extends Fragment implements VideoStreamingView.VideoStreamingEventListener, View.OnClickListener {

    public static final String TAG = "VideoStreamingFragment";
    /**
     * Default of 15000 ms; the field is static and onCreate overwrites it from a resource in
     * seconds, so the new value applies to every instance afterwards.
     */
    public static long LIVE_VIDEO_UPDATER_INTERVAL = 15 * 1000; // 15 seconds

    private DraggablePanel draggablePanel;
    private VideoStreamingView videoStreamingView;
    private VideoStreamingControlView videoControlView;
    private ImageView toggleAudioButton;
    /**
     * Single handler that runs the poll and the hide-controls timer and is handed to the video
     * view for playback callbacks.
     */
    private Handler mainHandler = new Handler();

    private boolean audioOn = true;
    /**
     * Whether the panel should be visible; onCreateView reapplies it after the view is rebuilt.
     */
    private boolean showingPlayer = false;
    /**
     * Set when an expand loads the URL and starts playback; the close button and a real onStop
     * clear it, so the next expand loads and plays again.
     */
    private boolean clickedOnPlayer = false;
    /**
     * Never cleared here; once set, an ended stream keeps the panel in its ended state instead of
     * hiding it.
     */
    private boolean clickedOnPlayerOnce = false;
    private boolean videoEnded = false;
    /**
     * Screen height from setScreenSize; the portrait listener scales the controls and title
     * against it.
     */
    private int bgFullHeight;

    private RelativeLayout titleContainer;
    private RelativeLayout controlPanel;

    @Nullable
    private Call<GetPositionResponse> getPositionCall;

    /**
     * URLs of streams that have ended. A poll returning one of these is ignored, so a stopped
     * stream is not shown again even if the status still reports it.
     */
    private ArrayList<String> burnedVideoUrls = new ArrayList<>();
    private String videoUrl;
    /**
     * Only non-null between an onStop caused by a configuration change and the following
     * onCreateView, which hands them back to the video view.
     */
    private ExoPlayer exoPlayer;
    private MediaCodecVideoTrackRenderer videoTrackRenderer;
    private MediaCodecAudioTrackRenderer audioTrackRenderer;

    private VideoStreamingFragmentListener listener;

    public interface VideoStreamingFragmentListener {
        void toggleFullscreen(boolean fullscreen);
    }

    private final Runnable liveVideoUpdater = new Runnable() {
        @Override
        public void run() {
            updateLivePositions();
        }
    };

    /**
     * Requests status for the current event id; the reply goes to updatePositionsCallback, which
     * also schedules the next poll.
     */
    public void updateLivePositions() {
        EventLiveServiceApi.getEventStatus(MmtApplication.getApp().getEventId(), updatePositionsCallback);
    }

    private ApiCallback<GetPositionResponse> updatePositionsCallback = new ApiCallback<GetPositionResponse>() {
        @Override
        public void onSuccess(GetPositionResponse getPositionResponse) {
            if (getPositionResponse.hasVideo) {
                // This is actually a video URL, handle it:
                if (!isVideoUrlBurned(getPositionResponse.videoUrl)) {
                    // Compared before videoUrl is overwritten; after an end videoUrl is null, so
                    // any fresh URL counts as new.
                    boolean newUrl = !getPositionResponse.videoUrl.equals(videoUrl);

                    videoUrl = getPositionResponse.videoUrl;

                    // We have a new URL to load:
                    if (clickedOnPlayer && videoStreamingView != null) {
                        videoStreamingView.setVideoUrl(videoUrl, mainHandler);
                    }

                    // Show the player:
                    showPlayer();

                    // Example: a stream ends, its URL is burned and videoUrl becomes null; a later
                    // poll brings a different URL, so newUrl and videoEnded are both true and the
                    // panel leaves its ended, click-only mode.
                    if (newUrl && videoEnded) {
                        handleVideoStreamingRestart();
                    }
                }

            } else if (!videoEnded) {
                // The video has ended:
                boolean draggablePanelIsVisible = draggablePanel != null && draggablePanel.getVisibility() == View.VISIBLE;

                // A user who has opened the player sees the ended state in the panel; otherwise
                // the panel is hidden entirely.
                if (clickedOnPlayerOnce) {
                    if (videoStreamingView != null) {
                        videoStreamingView.stopAndRelease();
                        videoStreamingView.setVideoEnded();
                    }
                } else {
                    showingPlayer = false;
                    if (draggablePanel != null) {
                        draggablePanel.setVisibility(View.GONE);
                    }
                }

                handleVideoStreamingEnd(draggablePanelIsVisible);
            }

            // Removing first keeps at most one poll queued. Polls are only rescheduled while
            // resumed; onResume restarts them.
            mainHandler.removeCallbacks(liveVideoUpdater);
            if (isResumed()) { // Only reschedule if available
                mainHandler.postDelayed(liveVideoUpdater, LIVE_VIDEO_UPDATER_INTERVAL);
            }
        }

        @Override
        public void onFailure(Throwable error) {
            // A failed request is retried after the same interval.
            mainHandler.removeCallbacks(liveVideoUpdater);
            mainHandler.postDelayed(liveVideoUpdater, LIVE_VIDEO_UPDATER_INTERVAL);
        }
    };

    // Scales the controls and title along with the panel's expansion:
    DraggablePanel.OnStateChangeListener portraitDraggablePanelListener = new DraggablePanelStateChangeListener() {
        @Override
        public void onPercentageChange(float percentage) {
            if (controlPanel != null) {
                ViewGroup.LayoutParams layoutParams = controlPanel.getLayoutParams();
                layoutParams.height = (int) (bgFullHeight * percentage);
                layoutParams.width = percentage <= 0 ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
                controlPanel.setLayoutParams(layoutParams);
                controlPanel.setAlpha(percentage);

                if (titleContainer != null) {
                    layoutParams = titleContainer.getLayoutParams();
                    layoutParams.height = (int) (bgFullHeight * percentage);
                    layoutParams.width = percentage <= 0 ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
                    titleContainer.setLayoutParams(layoutParams);
                    titleContainer.setAlpha(percentage);
                }
            }
        }
    };

    // Shows the controls over the full panel and toggles fullscreen on expand/collapse:
    DraggablePanel.OnStateChangeListener landscapeDraggablePanelListener = new DraggablePanelStateChangeListener() {
        @Override
        public void onPercentageChange(float percent) {
            if (controlPanel != null) {
                ViewGroup.LayoutParams layoutParams = controlPanel.getLayoutParams();
                // In landscape the controls cover the whole panel once it is expanded at all,
                // fading in with the percentage.
                layoutParams.height = percent <= 0 ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.width = percent <= 0 ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
                controlPanel.setLayoutParams(layoutParams);
                controlPanel.setAlpha(percent);
            }
        }

        @Override
        public void onExpanded() {
            super.onExpanded();
            setFullscreen(true);
        }

        @Override
        public void onCollapsed() {
            super.onCollapsed();
            setFullscreen(false);
        }
    };

    /**
     * Linear scan with equals; list entries are never null because only a non-null videoUrl is
     * added.
     */
    private boolean isVideoUrlBurned(String videoUrl) {
        for (String url : burnedVideoUrls) {
            if (url.equals(videoUrl)) {
                return true;
            }
        }
        return false;
    }

    private void setControlsVisibility(boolean show) {
        // Cancels any pending fade so controls just shown are not hidden by an older timer.
        mainHandler.removeCallbacks(hideControlsRunnable);
        if (controlPanel != null) {
            controlPanel.setAlpha(show ? 1 : 0);
            controlPanel.setVisibility(show ? View.VISIBLE : View.GONE);

            // Always hide video controls when video has ended:
            show = !videoEnded && show;
            videoControlView.setAlpha(show ? 1 : 0);
            videoControlView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void setFullscreen(boolean fullscreen) {
        if (listener != null) {
            listener.toggleFullscreen(fullscreen);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement VideoStreamingFragmentListener.
        listener = (VideoStreamingFragmentListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the player, URL, flags and burned list survive recreation of the activity.
        setRetainInstance(true);
        // Example: a resource value of 15 gives 15000 ms.
        LIVE_VIDEO_UPDATER_INTERVAL = getContext().getResources().getInteger(R.integer.live_tracking_manager_update_interval_seconds) * 1000;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_streaming_fragment, container, false);

        videoStreamingView = view.findViewById(R.id.video_streaming_view);
        videoControlView = view.findViewById(R.id.video_control_view);
        draggablePanel = view.findViewById(R.id.draggable_panel);
        toggleAudioButton = view.findViewById(R.id.toggle_audio_button);
        controlPanel = view.findViewById(R.id.video_controls_container);
        titleContainer = view.findViewById(R.id.video_title_container);

        videoStreamingView.setListener(this);
        videoStreamingView.setControlView(videoControlView);

        // Initialize views:
        view.findViewById(R.id.minimize_button).setOnClickListener(this);
        view.findViewById(R.id.minimize_text_view).setOnClickListener(this);
        // The tag holds the audio state the next click will apply, so it starts as the opposite of
        // audioOn.
        toggleAudioButton.setTag(!audioOn);
        toggleAudioButton.setImageResource(audioOn ? R.drawable.ic_volume_up_white_48dp : R.drawable.ic_volume_off_white_48dp);
        toggleAudioButton.setOnClickListener(this);
        view.findViewById(R.id.close_video_streaming_button).setOnClickListener(this);

        // Reattaches the player kept by onStop during a configuration change, so playback
        // continues after rotation.
        if (exoPlayer != null) {
            videoStreamingView.setPlayer(exoPlayer, videoTrackRenderer, audioTrackRenderer);
        }

        if (showingPlayer) {
            draggablePanel.setVisibility(View.VISIBLE);
        }

        // Taken from the hosting activity; in portrait its laid-out size sets the panel's screen
        // size.
        final View content = getActivity().findViewById(R.id.main_activity_container);
        setupScreenSizeComputation(content);

        return view;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.close_video_streaming_button) {
            // Closing the stream completely:
            videoStreamingView.reset();
            // With clickedOnPlayer cleared and the panel at icon size, the next expand reloads the
            // URL and starts playing again.
            clickedOnPlayer = false;

            setDraggablePanelCollapsedSize(R.dimen.draggable_panel_collapsed_icon_width, R.dimen.draggable_panel_collapsed_icon_height);
            draggablePanel.collapse();

            AnalyticsWrapper.sendButtonPressEvent("live_video_close_button");

        } else if (id == R.id.toggle_audio_button) {
            toggleAudio(v);

            AnalyticsWrapper.sendButtonPressEvent("live_video_toggle_audio");

        } else if (id == R.id.minimize_button || id == R.id.minimize_text_view) {
            // Collapsing the draggablePanel:
            draggablePanel.collapse();

            AnalyticsWrapper.sendButtonPressEvent("live_video_minimize");
        }
    }

    private void toggleAudio(View v) {
        // A missing tag is treated as false, so the first click then turns audio off.
        Boolean audioEnabled = (Boolean) v.getTag();
        if (audioEnabled == null) {
            audioEnabled = false;
        }
        ((ImageView) v).setImageResource(audioEnabled ? R.drawable.ic_volume_up_white_48dp : R.drawable.ic_volume_off_white_48dp);
        v.setTag(!audioEnabled);
        videoStreamingView.setVolume(audioEnabled);
        audioOn = audioEnabled;
    }

    private void setupScreenSizeComputation(final View content) {
        // Landscape uses the full physical display, system bars included, via getRealSize on API
        // 17 and up, falling back to display metrics. Portrait waits for the container's first
        // layout and uses its size, removing the listener so this runs once.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape, use the full display size

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    // The getRealSize-method may not be known on older devices, so an error can be thrown
                    Point point = new Point();
                    getActivity().getWindowManager().getDefaultDisplay().getRealSize(point);

                    setScreenSize(point.x, point.y);
                    return;
                } catch (NoSuchMethodError e) {
                    e.printStackTrace();
                }
            }

            DisplayMetrics dm = getResources().getDisplayMetrics();
            setScreenSize(dm.widthPixels, dm.heightPixels);
        } else {
            content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    setScreenSize(content.getWidth(), content.getHeight());
                }
            });
        }
    }

    /**
     * Returns true when the back press was used to collapse an open panel, false when the panel
     * was already collapsed or has no view.
     */
    public boolean onBackPressed() {
        // Returns true and collapses the draggablePanel if it is not collapsed:
        if (draggablePanel != null && !draggablePanel.isCollapsed()) {
            draggablePanel.collapse();
            return true;
        }
        return false;
    }

    private void showPlayer() {
        if (draggablePanel != null) {
            draggablePanel.setVisibility(View.VISIBLE);
        }
        showingPlayer = true;
    }

    @Override
    public void onVideoStreamingEnded() {
        // Shows the toast, because the stream stopped while the panel was in use.
        handleVideoStreamingEnd(true);
    }

    private void handleVideoStreamingRestart() {
        // Undoes the click-only mode and ended image set by handleVideoStreamingEnd.
        videoEnded = false;

        if (draggablePanel != null) {
            draggablePanel.setOnlyHandleClick(false);
        }

        if (videoStreamingView != null) {
            videoStreamingView.setImageViewBackgroundEnabled();
        }
    }

    /**
     * showToast only controls the toast. The panel always collapses and switches to click-only
     * handling.
     */
    private void handleVideoStreamingEnd(boolean showToast) {
        videoEnded = true;

        setDraggablePanelCollapsedSize(R.dimen.draggable_panel_collapsed_icon_width, R.dimen.draggable_panel_collapsed_icon_height);

        if (draggablePanel != null) {
            draggablePanel.collapse();
            draggablePanel.setOnlyHandleClick(true);
        }

        // The URL must be burned before videoUrl is cleared below, or the ended stream would not
        // be recorded.
        if (videoUrl != null) {
            burnedVideoUrls.add(videoUrl);
        }

        if (videoStreamingView != null) {
            // Clears the view's URL so a later resume or expand does not reload the ended stream.
            videoStreamingView.setVideoUrl(null, mainHandler);
            videoStreamingView.setVideoEnded();
        }

        videoUrl = null;

        if (getActivity() != null && showToast) {
            Toast.makeText(getActivity(), R.string.live_video_stopped_playing, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onVideoUrlError() {
        // Clicking the close button runs the same reset and collapse as a user close before the
        // end handling.
        View root = getView();
        if (root != null) {
            // Something went wrong, close video streaming:
            root.findViewById(R.id.close_video_streaming_button).performClick();
        }

        handleVideoStreamingEnd(false);
    }

    @Override
    public void onVideoStreamingError() {
        handleVideoStreamingEnd(false);
        View root = getView();
        if (root != null) {
            // Something went wrong, close video streaming:
            root.findViewById(R.id.close_video_streaming_button).performClick();
        }

        handleVideoStreamingEnd(false);
    }

    private void setScreenSize(int width, int height) {
        bgFullHeight = height;
        draggablePanel.setScreenSize(width, height);
        // The listener is chosen by comparing width and height, not by configuration; for example
        // 1080×1920 selects the portrait listener. It is applied to the current percentage at once
        // so the controls match the panel.
        DraggablePanel.OnStateChangeListener panelListener = width > height ? landscapeDraggablePanelListener : portraitDraggablePanelListener;
        draggablePanel.setOnStateChangeListener(panelListener);
        panelListener.onPercentageChange(draggablePanel.getPercent());
    }

    @Override
    public void onResume() {
        super.onResume();
        // With a known URL the view reloads it and the next poll waits a full interval; otherwise
        // a poll runs immediately.
        mainHandler.removeCallbacks(liveVideoUpdater);
        if (videoUrl != null && videoStreamingView != null) {
            videoStreamingView.setVideoUrl(videoUrl, mainHandler);
            mainHandler.postDelayed(liveVideoUpdater, LIVE_VIDEO_UPDATER_INTERVAL);
        } else {
            mainHandler.post(liveVideoUpdater);
        }

        boolean isExpanded = draggablePanel != null && !draggablePanel.isCollapsed();

        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Fullscreen only while landscape and expanded, so a collapsed panel or portrait leaves
        // the host out of fullscreen.
        setFullscreen(isLandscape && isExpanded);

        // While playing, controls are shown briefly and fade; when nothing has been opened or the
        // stream ended, they are hidden at once.
        if (videoStreamingView.isPlaying()) {
            // Hide controls in 500 ms:
            postHideControls(500);

        } else if (!clickedOnPlayer || videoEnded) {
            setControlsVisibility(false);
        }

        // An ended stream keeps the panel in click-only mode after a resume.
        draggablePanel.setOnlyHandleClick(videoEnded);

        @DimenRes int width, height;
        // The collapsed panel uses the larger video size only while a stream the user opened is
        // still live; otherwise it is an icon.
        boolean dimensionBig = clickedOnPlayer && !videoEnded;
        width = dimensionBig ? R.dimen.draggable_panel_collapsed_video_width : R.dimen.draggable_panel_collapsed_icon_width;
        height = dimensionBig ? R.dimen.draggable_panel_collapsed_video_height : R.dimen.draggable_panel_collapsed_icon_height;
        setDraggablePanelCollapsedSize(width, height);
        videoStreamingView.setShowIcon(!clickedOnPlayer || videoEnded);
        if (videoEnded) {
            videoStreamingView.setVideoEnded();
        }
    }

    private void postHideControls(long postDelayMillis) {
        // Replaces any pending fade, so the delay counts from the latest call.
        mainHandler.removeCallbacks(hideControlsRunnable);
        mainHandler.postDelayed(hideControlsRunnable, postDelayMillis);
    }

    /**
     * Fades the controls out over 750 ms, then hides them fully when the animation ends; the
     * playback controls share the same animation unless the stream has ended.
     */
    private Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            if (controlPanel != null) {
                controlPanel.clearAnimation();
                final AlphaAnimation hideAnimation = new AlphaAnimation(1, 0);
                hideAnimation.setDuration(750);
                hideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                hideAnimation.setAnimationListener(new AnimationListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        setControlsVisibility(false);
                    }
                });
                controlPanel.startAnimation(hideAnimation);

                if (!videoEnded) {
                    videoControlView.startAnimation(hideAnimation);
                }
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        // Tells a rotation apart from leaving the screen; only a real stop tears playback down.
        final boolean changingConfiguration = getActivity().isChangingConfigurations();

        // Stop all current tasks:
        if (!changingConfiguration) {
            if (getPositionCall != null) {
                getPositionCall.cancel();
            }
            mainHandler.removeCallbacks(liveVideoUpdater);

            videoStreamingView.reset();
            clickedOnPlayer = false;

            // Force start again on clicked icon:
            setDraggablePanelCollapsedSize(R.dimen.draggable_panel_collapsed_icon_width, R.dimen.draggable_panel_collapsed_icon_height);
            draggablePanel.collapse();

            exoPlayer = null;
            videoTrackRenderer = null;
            audioTrackRenderer = null;

        } else {
            // Keeps the running player and renderers so onCreateView can hand them to the new
            // view.
            exoPlayer = videoStreamingView.getExoPlayer();
            videoTrackRenderer = videoStreamingView.getVideoTrackRenderer();
            audioTrackRenderer = videoStreamingView.getAudioTrackRenderer();
        }
    }

    private void setDraggablePanelCollapsedSize(@DimenRes int widthRes, @DimenRes int heightRes) {
        if (draggablePanel != null) {
            int width = getResources().getDimensionPixelSize(widthRes);
            int height = getResources().getDimensionPixelSize(heightRes);

            // Example: width 320 px and a 1280×720 video give ratio 0.5625 and height 180 px; the
            // resource height is used unless the video is ready and playing.
            int[] videoSize = videoStreamingView.getVideoSize();
            if (videoSize != null && videoStreamingView.getState() == ExoPlayer.STATE_READY && videoStreamingView.isPlaying()) {
                // Set proper aspect ratio:
                float aspectRatio = (float) videoSize[1] / videoSize[0];
                height = (int) (width * aspectRatio);
            }

            draggablePanel.setCollapsedSize(width, height);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views are dropped since the retained instance outlives them. The poll callback
        // null-checks these views, and the hide timer is cancelled here.
        draggablePanel = null;
        videoStreamingView = null;
        controlPanel = null;
        mainHandler.removeCallbacks(hideControlsRunnable);
    }

    // ------------------------------------ DraggablePanelStateChangeListener

    public abstract class DraggablePanelStateChangeListener implements DraggablePanel.OnStateChangeListener {
        @Override
        public void onExpanded() {
            // Each expand shows the controls and fades them after two seconds.
            setControlsVisibility(true);
            postHideControls(2000);

            // The first expand after a close or reset loads the current URL and starts playback.
            if (!clickedOnPlayer) {
                videoStreamingView.setVideoUrl(videoUrl, mainHandler);
                videoStreamingView.play();
                clickedOnPlayer = true;
                clickedOnPlayerOnce = true;
            }

            // Retrieve dimensions which define size if video is streaming:
            int width = getResources().getDimensionPixelSize(R.dimen.draggable_panel_collapsed_video_width);
            int height = getResources().getDimensionPixelSize(R.dimen.draggable_panel_collapsed_video_height);

            if (draggablePanel != null) {
                draggablePanel.setCollapsedSize(width, height);
            }

            setDraggablePanelCollapsedSize(R.dimen.draggable_panel_collapsed_video_width, R.dimen.draggable_panel_collapsed_video_height);
        }

        @Override
        public void onCollapsed() {
        }

        @Override
        public void onTouch() {
            // Touching an expanded panel shows the controls again and restarts the two-second
            // fade.
            if (draggablePanel != null && !draggablePanel.isCollapsed()) {
                setControlsVisibility(true);
                postHideControls(2000);
            }
        }

        @Override
        public void onOnlyHandledClickClick() {
            // Show rejection message:
            if (videoEnded && getActivity() != null) {
                Toast.makeText(getActivity(), R.string.live_video_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }
}
