/*
 * Shows a news tile whose thumbnail comes from the current event's news feed. Each constructor
 * inflates the layout and finds the progress bar and image view. onLoad starts an asynchronous
 * news request for the event id held in the app configuration and keeps the returned Call. The
 * callback hides the progress bar and loads the first item that has an image. Detaching the view
 * cancels that Call.
 */
package nl.jalnedex.mmt.ui.cards;

import android.content.Context;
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
import nl.sybelix.common.api.models.Event.EventNewsModel;
import nl.sybelix.common.picasso.PicassoWrapper;

import retrofit2.Call;

public class OverviewNewsCard extends FrameLayout implements LoadTile {
    private ProgressBar mProgressBar;
    /**
     * Kept so onDetachedFromWindow can cancel the request; it stays null until onLoad runs, which
     * is why the cancel is guarded.
     */
    private Call getEventNewsUpdatesCall;
    private ImageView thumbnail;

    public OverviewNewsCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public OverviewNewsCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OverviewNewsCard(Context context) {
        super(context);
        setup();
    }

    /**
     * All three constructors call this, so the child views are found once at construction and
     * onLoad can use them directly.
     */
    private void setup() {
        View view = inflate(getContext(), R.layout.tile_news, this);
        mProgressBar = view.findViewById(R.id.tile_generic_progress_indicator);
        thumbnail = view.findViewById(R.id.tile_news_image);
    }

    @Override
    public void onLoad(Fragment fragment, final EventConfigurationModel.EventTileSummary tileSummary) {
        // The event id is read from the shared configuration on every load, so a configuration
        // must already be present when onLoad runs; tileSummary is not used by this card.
        int eventId = EventAppConfigManager.getInstance(fragment.getContext()).getEventConfigurationModel().Configuration.Id;
        getEventNewsUpdatesCall = EventInfoServiceApi.GetEventNewsUpdates(eventId, new ApiCallback<EventNewsModel>() {
            @Override
            public void onSuccess(EventNewsModel eventNewsModel) {

                // A null context ends the callback before any view is touched, since Picasso is
                // started from it.
                if(getContext() == null)
                    return;

                if (eventNewsModel == null || eventNewsModel.Items == null)
                    return;

                mProgressBar.setVisibility(View.GONE);
                // Items are scanned in list order: with ImageUrl values null, empty, then set,
                // only the third is loaded and the return stops later items from replacing it. If
                // no item has an image, the thumbnail keeps the layout's image.
                for (EventNewsModel.EventNewsItem item : eventNewsModel.Items) {
                    if (item != null && item.ImageUrl != null && !item.ImageUrl.isEmpty()) {
                        PicassoWrapper.with(getContext())
                                .load(item.ImageUrl)
                                .fit()
                                .centerCrop()
                                .into(thumbnail);
                        return;
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if(getContext() != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(getEventNewsUpdatesCall != null)
            getEventNewsUpdatesCall.cancel();
    }
}
