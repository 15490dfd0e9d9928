/*
 * Shows a videos tile whose thumbnail is the preview image of the current event's first usable
 * video. Each constructor inflates the layout and finds the image and progress bar. onLoad
 * requests the videos for the configured event id and keeps the Call. Success hides the progress
 * bar and loads one preview; failure only hides the progress bar. Detaching the view cancels the
 * request.
 */
package nl.jalnedex.mmt.ui.cards;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.EventInfoServiceApi;
import nl.jalnedex.mmt.interfaces.LoadTile;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.Event.EventMediaModel;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.picasso.transformations.PaletteTransformation;

import retrofit2.Call;

public class OverviewVideosCard extends FrameLayout implements LoadTile {
    /**
     * Set by onLoad and cancelled in onDetachedFromWindow; it is null until onLoad has run.
     */
    private Call getEventVideoCall;
    private ImageView thumbnail;
    private ProgressBar progressIndicator;

    public OverviewVideosCard(Context context) {
        super(context);
        setup();
    }

    public OverviewVideosCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OverviewVideosCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        View view = inflate(getContext(), R.layout.tile_videos, this);
        thumbnail = view.findViewById(R.id.tile_media_generic_image);
        progressIndicator = view.findViewById(R.id.media_card_progress);
    }

    @Override
    public void onLoad(final Fragment fragment, final EventConfigurationModel.EventTileSummary tileSummary) {
        // Taken from the shared configuration rather than tileSummary, so a configuration must be
        // loaded before onLoad.
        int eventId = EventAppConfigManager.getInstance(fragment.getContext()).getEventConfigurationModel().Configuration.Id;
        getEventVideoCall = EventInfoServiceApi.GetEventVideos(eventId, new ApiCallback<EventMediaModel>() {
            @Override
            public void onSuccess(EventMediaModel result) {
                // Both guards return before any view is changed, so the loop below can rely on a
                // context and a non-null Items list.
                if(getContext() == null)
                    return;

                if(result == null || result.Items == null)
                    return;

                // Hidden before the loop, so it disappears even when no item qualifies.
                progressIndicator.setVisibility(View.GONE);

                // Only the first item with a non-empty LinkUrl and a PreviewUrl is used, and its
                // PreviewUrl is loaded. An empty list leaves the thumbnail as the layout sets it.
                for (EventMediaModel.EventMediaItem item : result.Items)
                {
                    // An item with LinkUrl set but PreviewUrl null is skipped, whereas the photos
                    // card would load its LinkUrl. For example, with [LinkUrl "x" and no preview,
                    // LinkUrl "y" with a preview], only the second item's preview is shown.
                    if(item != null && item.LinkUrl != null && !item.LinkUrl.isEmpty() && item.PreviewUrl != null) {
                        PicassoWrapper.with(getContext())
                                .load(Uri.parse(item.PreviewUrl))
                                .fit()
                                .centerCrop()
                                .transform(PaletteTransformation.instance())
                                .into(thumbnail);
                        return;
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // Failure only hides the progress bar; no fallback image is loaded, so the
                // thumbnail keeps the layout's image.
                if(getContext() != null) {
                    progressIndicator.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels the pending video request when the tile leaves the window.
        if(getEventVideoCall != null)
            getEventVideoCall.cancel();
    }
}
