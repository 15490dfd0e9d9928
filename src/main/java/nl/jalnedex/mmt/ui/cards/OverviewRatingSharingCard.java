/*
 * Wires up a tile with a rate button and a share button, plus a background image when the tile
 * summary carries an image URL. Construction inflates the layout and finds both buttons. onLoad
 * reads the application and the configured event id, attaches the two click listeners, and then
 * styles the background. It makes no API call, so nothing is kept to cancel on detach.
 */
package nl.jalnedex.mmt.ui.cards;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.interfaces.LoadTile;
import nl.jalnedex.mmt.ui.AppRater;
import nl.jalnedex.mmt.util.SimpleShareWrapper;
import nl.sybelix.common.AnalyticsWrapper;

/**
 * Rating and sharing card: one button opens the app's market page,
 * the other shares the app.
 */
public class OverviewRatingSharingCard extends FrameLayout implements LoadTile {

    private LinearLayout mRateBtn;
    private LinearLayout mShareBtn;

    public OverviewRatingSharingCard(Context context) {
        super(context);
        setup();
    }

    public OverviewRatingSharingCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OverviewRatingSharingCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        View view = inflate(getContext(), R.layout.tile_rate_share, this);
        mRateBtn = view.findViewById(R.id.tile_rate_btn);
        mShareBtn = view.findViewById(R.id.tile_share_btn);
    }

    @Override
    public void onLoad(final Fragment fragment, final EventConfigurationModel.EventTileSummary tileSummary) {
        // Both values are final locals so the click listeners can read them later. The fragment
        // must be attached to an activity here, or getActivity() returns null.
        final MmtApplication app = (MmtApplication) fragment.getActivity().getApplication();
        final int eventId = EventAppConfigManager.getInstance(fragment.getContext()).getEventConfigurationModel().Configuration.Id;

        mRateBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two buttons send different analytics names, tile_rating and tile_sharing, so
                // their presses can be told apart.
                AnalyticsWrapper.sendButtonPressEvent("tile_rating");
                // The market link is built from the application's package name; the event id plays
                // no part in rating.
                AppRater.showMarketLink(getContext(), app.getPackageName());
            }
        });

        mShareBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsWrapper.sendButtonPressEvent("tile_sharing");
                // The cast needs the view's context to be a BaseActivity, or a ClassCastException
                // is thrown on click. The event id captured in onLoad is passed with a fixed
                // label.
                SimpleShareWrapper.share((BaseActivity)getContext(), eventId, "Share app");
            }
        });
        String imgUrl = tileSummary.ImageUrl;
        // A null or empty URL skips this block. With a background image, the overlay is shown and
        // both titles are switched to white against it.
        if (imgUrl != null && !imgUrl.isEmpty()) {
            findViewById(R.id.bg_overlay).setVisibility(VISIBLE);
            TextView tileRateTitle = findViewById(R.id.tile_rate_title);
            TextView tileShareTitle = findViewById(R.id.tile_share_title);
            tileRateTitle.setTextColor(getResources().getColor(R.color.white));
            tileShareTitle.setTextColor(getResources().getColor(R.color.white));
            // The image is fitted and center-cropped into image_view_bg. Without a URL, that view
            // and the title colours keep what the layout gives them.
            Picasso.with(getContext())
                    .load(imgUrl)
                    .fit()
                    .centerCrop()
                    .into(((ImageView)findViewById(R.id.image_view_bg)));
        }
    }
}
