/*
 * Shows a sponsor image and optional title from the tile summary given to onLoad, and opens a
 * sponsor link on tap. Every constructor calls setup, which looks up the views once. onLoad hides
 * the progress bar, loads the image with a scale mode chosen by ImageSizeMode, shows the white
 * overlay only with a title, and takes the link from the tile or else from the event
 * configuration.
 */
package nl.jalnedex.mmt.ui.cards;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.interfaces.LoadTile;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.util.StringUtil;

/**
 * Tile with the sponsor's logo or banner (the tile's ImageUrl) and an optional title. A tap opens
 * the tile's Url, or else the event's SponsorUrl, in the browser.
 */
public class OverviewSponsorCard extends FrameLayout implements LoadTile {
    private static final String TAG = "SponsorTile";

    private ProgressBar mProgressBar;
    private View mContent;
    private ImageView thumbnail;
    private TextView txtTitle;
    private View mOverlayWhiteView;

    public OverviewSponsorCard(Context context) {
        super(context);
        setup();
    }

    public OverviewSponsorCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OverviewSponsorCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        View v = inflate(getContext(), R.layout.tile_sponsor, this);
        mProgressBar = v.findViewById(R.id.tile_generic_progress_indicator);
        mContent = v.findViewById(R.id.tile_sponsor_content);
        thumbnail = v.findViewById(R.id.image_view_bg);
        txtTitle = v.findViewById(R.id.text_view_title);
        mOverlayWhiteView = v.findViewById(R.id.tile_web_content_white_overlay);
    }

    @Override
    public void onLoad(Fragment fragment, EventConfigurationModel.EventTileSummary tileSummary) {
        // A null summary returns before the progress bar is hidden, so the tile keeps its progress
        // indicator and gets no click handler.
        if (tileSummary == null)
            return;
        mProgressBar.setVisibility(View.GONE);
        // Without an image URL nothing is loaded and the thumbnail keeps whatever the layout gives
        // it.
        if (StringUtil.isNotNullOrEmpty(tileSummary.ImageUrl)) {
            // Mode 1 shows the whole logo; any other value fills the tile with the banner.
            if (tileSummary.ImageSizeMode == 1)
                PicassoWrapper.with(getContext()).load(tileSummary.ImageUrl).fit().centerInside().into(thumbnail);
            else
                PicassoWrapper.with(getContext()).load(tileSummary.ImageUrl).fit().centerCrop().into(thumbnail);
        }
        if (StringUtil.isNotNullOrEmpty(tileSummary.Title)) {
            txtTitle.setText(tileSummary.Title);
            // The overlay follows the title: visible when the tile has one, hidden when it has
            // none.
            mOverlayWhiteView.setVisibility(View.VISIBLE);
        } else {
            mOverlayWhiteView.setVisibility(View.GONE);
        }

        String url = tileSummary.Url;
        // Only used when the tile has no Url of its own; a non-empty tile Url always wins over the
        // event's SponsorUrl.
        if (StringUtil.isNullOrEmpty(url))
            url = EventAppConfigManager.getInstance(getContext()).getEventConfigurationModel().Configuration.SponsorUrl;
        // The home fragment takes over the tile's own click listener, so the tap is caught on the
        // content that covers the tile.
        if (StringUtil.isNotNullOrEmpty(url)) {
            // url is reassigned above, so it is copied into a final local that the anonymous
            // listener can capture. When both URLs are empty no listener is set and a tap does
            // nothing here.
            final String sponsorUrl = url;
            mContent.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_VIEW throws ActivityNotFoundException when no installed app handles
                    // the URL; it is caught and logged so the tap fails quietly instead of
                    // crashing.
                    try {
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sponsorUrl)));
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "No app to open " + sponsorUrl);
                    }
                }
            });
        }
    }
}
