/*
 * Builds a home-grid tile that opens ContactActivity when tapped. addCustomTile is the entry
 * point: it creates the card, binds the tile's image and title, then adds it to the GridLayout
 * with the tile's row and column spans. It converts a dp height resource picked by heightResource
 * to pixels. Every constructor runs setup, so the layout is inflated and its three views are found
 * before bind reads them.
 */
package nl.jalnedex.mmt.ui.cards.customcards.UtrechtMarathon;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.event.content.EventHomeFragment;
import nl.sybelix.common.converters.DpConverter;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.util.StringUtil;

/**
 * Custom "112" tile of the Utrecht marathon (event 1618). It is placed in the home grid like the
 * other tiles, and a tap opens ContactActivity to call the emergency services or the organisation.
 */
public class UtrechtMarathonCard extends FrameLayout {

    /**
     * Views from tile_utrecht_marathon, found once in setup and filled by bind.
     */
    private ImageView thumbnail;
    private TextView txtTitle;
    private View mOverlayWhiteView;

    public UtrechtMarathonCard(Context context) {
        super(context);
        setup();
    }

    public UtrechtMarathonCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public UtrechtMarathonCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    /**
     * All three constructors end here, so a card built from code or from XML gets the same views
     * and tap handling.
     */
    private void setup() {
        View v = inflate(getContext(), R.layout.tile_utrecht_marathon, this);
        thumbnail = v.findViewById(R.id.image_view_bg);
        txtTitle = v.findViewById(R.id.text_view_title);
        mOverlayWhiteView = v.findViewById(R.id.tile_web_content_white_overlay);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ContactActivity.class);
                getContext().startActivity(intent);
            }
        });
    }

    /**
     * Takes the image and title from the tile summary; with a null or empty ImageUrl the thumbnail
     * is left as the layout has it.
     */
    private void bind(EventConfigurationModel.EventTileSummary tile) {
        if (StringUtil.isNotNullOrEmpty(tile.ImageUrl)) {
            // ImageSizeMode 1 fits the whole image inside the view; any other value crops it to
            // fill the view.
            if (tile.ImageSizeMode == 1)
                PicassoWrapper.with(getContext()).load(tile.ImageUrl).fit().centerInside().into(thumbnail);
            else
                PicassoWrapper.with(getContext()).load(tile.ImageUrl).fit().centerCrop().into(thumbnail);
        }
        // The white overlay is shown only when there is a title, and hidden otherwise.
        if (tile.Title != null) {
            txtTitle.setText(tile.Title);
            mOverlayWhiteView.setVisibility(VISIBLE);
        } else {
            mOverlayWhiteView.setVisibility(GONE);
        }
    }

    /**
     * Builds the tile and adds it to the grid at the tile's row and column, sized as
     * EventHomeFragment sizes its tiles: the column width times the span less 8 dp, and a height
     * from the row span or, above two rows, from the tile size.
     */
    public static void addCustomTile(Context ctx, EventConfigurationModel.EventTileSummary tile, GridLayout grid, Point screenSize) {
        // The tile summary is stored as the view's tag so it can be read back from the view later.
        UtrechtMarathonCard card = new UtrechtMarathonCard(ctx);
        card.setTag(tile);
        card.bind(tile);

        GridLayout.Spec row = GridLayout.spec(tile.RowStart, tile.RowSpan, GridLayout.FILL);
        GridLayout.Spec column = GridLayout.spec(tile.ColumnStart, tile.ColumnSpan, GridLayout.FILL);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(row, column);
        // The width is divided first, so leftover pixels are dropped: on a 1000 px screen with 3
        // columns and span 2, this gives 1000 / 3 = 333, times 2 = 666, less 8 dp (24 px at
        // density 3) = 642 px.
        params.width = screenSize.x / grid.getColumnCount() * tile.ColumnSpan - DpConverter.dpToPx(8);
        int margin = DpConverter.dpToPx(EventHomeFragment.TILE_MARGIN_IN_DP);
        params.setMargins(margin, margin, margin, margin);
        // The height resource holds a dp count, which is converted to pixels here.
        params.height = DpConverter.dpToPx(ctx.getResources().getInteger(heightResource(tile)));

        grid.addView(card, params);
    }

    /**
     * Row span decides first, so a one-row tile gets the one-row height and a two-row tile the
     * mini height whatever its Size. For example, RowSpan 3 with Size Large gives the large
     * height, and a Size matching none of the three values falls through to the xlarge height.
     */
    private static int heightResource(EventConfigurationModel.EventTileSummary tile) {
        if (tile.RowSpan == 1) {
            return R.integer.tile_sizemode_one_row_span_height;
        } else if (tile.RowSpan == 2) {
            return R.integer.tile_sizemode_mini_height;
        } else if (tile.Size == EventConfigurationModel.EventTileSize.Mini.getValue()) {
            return R.integer.tile_sizemode_mini_height;
        } else if (tile.Size == EventConfigurationModel.EventTileSize.Normal.getValue()) {
            return R.integer.tile_sizemode_normal_height;
        } else if (tile.Size == EventConfigurationModel.EventTileSize.Large.getValue()) {
            return R.integer.tile_sizemode_large_height;
        }
        return R.integer.tile_sizemode_xlarge_height;
    }
}
