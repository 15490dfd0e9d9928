/*
 * Tile that shows an image and an optional title from the tile summary passed to onLoad, with a
 * progress indicator until then. setup inflates the layout and caches the views that onLoad fills.
 */
package nl.jalnedex.mmt.ui.cards;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.interfaces.LoadTile;
import nl.sybelix.common.picasso.PicassoWrapper;

public class OverviewWebContentCard extends FrameLayout implements LoadTile {

    private ProgressBar mProgressBar;
    private ImageView thumbnail;
    private TextView txtTitle;
    private View mOverlayWhiteView;
    /**
     * Constructor context, passed to the image loader.
     */
    private Context mContext;

    public OverviewWebContentCard(Context context) {
        super(context);
        mContext = context;
        setup();
    }

    public OverviewWebContentCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setup();
    }

    public OverviewWebContentCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setup();
    }

    private void setup() {
        // Inflate template and get it's content view
        View v = View.inflate(getContext(), R.layout.tile_web_content, this);
        mProgressBar = v.findViewById(R.id.tile_generic_progress_indicator);
        thumbnail = v.findViewById(R.id.image_view_bg);
        txtTitle = v.findViewById(R.id.text_view_title);
        mOverlayWhiteView = v.findViewById(R.id.tile_web_content_white_overlay);
    }

    @Override
    public void onLoad(Fragment fragment, EventConfigurationModel.EventTileSummary tileSummary) {
        // A null summary changes nothing, so the progress indicator stays visible.
        if (tileSummary != null) {
            mProgressBar.setVisibility(View.GONE);
            if (tileSummary.ImageUrl != null) {
                // ImageSizeMode 1 scales the whole image to fit inside the thumbnail; any other
                // value crops it to fill the thumbnail.
                if (tileSummary.ImageSizeMode == 1)
                    PicassoWrapper.with(mContext).load(tileSummary.ImageUrl).fit().centerInside().into(thumbnail);
                else
                    PicassoWrapper.with(mContext).load(tileSummary.ImageUrl).fit().centerCrop().into(thumbnail);
            }
            // The white overlay appears only when there is a title. With no title it is hidden,
            // and the title TextView keeps its previous text.
            if (tileSummary.Title != null) {
                txtTitle.setText(tileSummary.Title);
                mOverlayWhiteView.setVisibility(View.VISIBLE);
            } else
                mOverlayWhiteView.setVisibility(View.GONE);
        }

    }
}
