/*
 * Shows a photos tile whose thumbnail is taken from the current event's photo list. Each
 * constructor inflates the layout and looks up the image, the progress bar and a colour view.
 * onLoad requests the photos for the configured event id and stores the Call. On success it hides
 * the progress bar and loads either the bundled bg drawable, for an empty list, or the first
 * linked photo. On failure it loads the same bg drawable. Detaching the view cancels the pending
 * call.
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

import com.squareup.picasso.Picasso;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.EventInfoServiceApi;
import nl.jalnedex.mmt.api.MmtRetrofitApiClient;
import nl.jalnedex.mmt.interfaces.LoadTile;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.Event.EventMediaModel;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.picasso.transformations.PaletteTransformation;
import nl.sybelix.common.picasso.transformations.RoundedTransformation;

import retrofit2.Call;

public class OverviewPhotosCard extends FrameLayout implements LoadTile {
    private ImageView mImageViewThumbnail;
    /**
     * Held only so onDetachedFromWindow can cancel the request; it is null before onLoad, hence
     * the null check there.
     */
    private Call getEventPhotosCall;
    private View mColorOverlayView;
    private ProgressBar mProgressBar;

    public OverviewPhotosCard(Context context) {
        super(context);
        setup();
    }

    public OverviewPhotosCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OverviewPhotosCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        View view = inflate(getContext(), R.layout.tile_photos, this);
        mImageViewThumbnail = view.findViewById(R.id.tile_photos_image);
        mProgressBar = view.findViewById(R.id.tile_photos_progress);
        mColorOverlayView = view.findViewById(R.id.tile_photos_color_view);
    }

    @Override
    public void onLoad(final Fragment fragment, final EventConfigurationModel.EventTileSummary tileSummary) {
        MmtRetrofitApiClient.getEventInfoService();
        // The event id comes from the shared configuration, not from tileSummary, so that
        // configuration must be loaded before onLoad.
        int eventId = EventAppConfigManager.getInstance(fragment.getContext()).getEventConfigurationModel().Configuration.Id;
        getEventPhotosCall = EventInfoServiceApi.GetEventPhotos(eventId, new ApiCallback<EventMediaModel>() {
            @Override
            public void onSuccess(EventMediaModel photosModel) {

                // Both guards return before the progress bar is touched, so the remaining code can
                // rely on a context and a non-null Items list.
                if(getContext() == null)
                    return;

                if(photosModel == null || photosModel.Items == null)
                    return;

                mProgressBar.setVisibility(View.GONE);
                // load preview images
                if(photosModel.Items.size() == 0) {
                    // An empty list falls back to the bundled bg drawable with
                    // RoundedTransformation(2, 0). The loop below then has nothing to scan, so
                    // this image stays.
                    Picasso.with(getContext())
                            .load(R.drawable.bg)
                            .fit()
                            .centerCrop()
                            .transform(new RoundedTransformation(2, 0))
                            .into(mImageViewThumbnail);
                }
                // The first item with a non-empty LinkUrl decides the thumbnail. Its PreviewUrl is
                // what gets loaded, or the photo at LinkUrl itself when it has no preview.
                for (EventMediaModel.EventMediaItem item: photosModel.Items)
                {
                    // A null item or a missing or empty LinkUrl is skipped even when that item has
                    // a PreviewUrl. For example, with items [LinkUrl empty, LinkUrl set], only the
                    // second is used.
                    if(item != null && item.LinkUrl != null && !item.LinkUrl.isEmpty()) {
                        // PaletteTransformation is applied to the loaded image before it is shown,
                        // unlike the bg fallback, which uses RoundedTransformation instead.
                        PicassoWrapper.with(getContext())
                                .load(Uri.parse(item.PreviewUrl != null ? item.PreviewUrl : item.LinkUrl))
                                .fit()
                                .centerCrop()
                                .transform(PaletteTransformation.instance())
                                .into(mImageViewThumbnail);
                        return;
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if(getContext() != null) {
                    // A failed request shows the same rounded bg fallback as an empty list and
                    // then hides the progress bar.
                    Picasso.with(getContext())
                            .load(R.drawable.bg)
                            .fit()
                            .centerCrop()
                            .transform(new RoundedTransformation(2, 0))
                            .into(mImageViewThumbnail);
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels the request still running when the tile leaves the window.
        if(getEventPhotosCall != null)
            getEventPhotosCall.cancel();
    }
}
