/*
 * Shows a selfie tile that opens the selfie screen when tapped and takes its title and background
 * image from the tile summary. The click handler is attached when the layout is inflated, and
 * onLoad only fills in the text and image.
 */
package nl.jalnedex.mmt.ui.cards;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.activities.SelfieActivity;
import nl.jalnedex.mmt.interfaces.LoadTile;
import nl.sybelix.common.util.StringUtil;

public class OverviewTakeSelfieCard extends FrameLayout implements LoadTile {

    /**
     * Request code passed with startActivityForResult so the hosting activity can match the result
     * that comes back.
     */
    private static final int REQUEST_CAMERA = 0x90;

    public OverviewTakeSelfieCard(Context context) {
        super(context);
        setup();
    }

    public OverviewTakeSelfieCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OverviewTakeSelfieCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        View view = inflate(getContext(), R.layout.tile_selfie, this);
        // Set during setup, so the tile reacts to taps even before onLoad runs. The cast needs the
        // context to be a BaseActivity, or the click throws a ClassCastException.
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity)getContext()).startActivityForResult(
                        new Intent(getContext(), SelfieActivity.class), REQUEST_CAMERA);
            }
        });
    }

    @Override
    public void onLoad(final Fragment fragment, final EventConfigurationModel.EventTileSummary tileSummary) {
        String imgUrl = tileSummary.ImageUrl;
        String text = tileSummary.Title;
        // The layout text is replaced only when StringUtil.isNotNullOrEmpty accepts the title.
        // Otherwise the text from the layout stays.
        if (StringUtil.isNotNullOrEmpty(text))
            ((TextView)findViewById(R.id.tile_photos_title)).setText(text);
        if(StringUtil.isNotNullOrEmpty(imgUrl)) {
            // The white overlay is shown only together with a background image. Without a URL,
            // both keep the layout's defaults.
            findViewById(R.id.tile_web_content_white_overlay).setVisibility(VISIBLE);
            Picasso.with(getContext())
                    .load(imgUrl)
                    .fit()
                    .centerCrop()
                    .into(((ImageView)findViewById(R.id.image_view_bg)));
        }
    }
}
