/*
 * Tile that opens MultiEventActivity when tapped anywhere on it. On load, a title from the tile
 * summary replaces the layout's text. When an image URL is given, the tile shows an overlay, turns
 * the title white against it, and loads the image cropped to fill the background view. Without a
 * URL the layout's own look is kept.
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
import nl.jalnedex.mmt.activities.MultiEventActivity;
import nl.jalnedex.mmt.interfaces.LoadTile;

/**
 * Tile which lets the user navigate to the Multi-Event Screen
 */
public class OverviewExploreMoreEventsCard extends FrameLayout implements LoadTile, View.OnClickListener {
	public OverviewExploreMoreEventsCard(Context context) {
		super(context);
		setup();
	}

	public OverviewExploreMoreEventsCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public OverviewExploreMoreEventsCard(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setup();
	}

	private void setup() {
		inflate(getContext(), R.layout.tile_explore_more_events, this);
		// The listener is set on the whole card, not on a child view, so any tap on the tile opens
		// the multi-event screen.
		setOnClickListener(this);
	}

	@Override
	public void onLoad(Fragment fragment, EventConfigurationModel.EventTileSummary tileSummary) {
		final String imgUrl = tileSummary.ImageUrl;
		final String text = tileSummary.Title;

		if (text != null) {
			((TextView) findViewById(R.id.text_view_title)).setText(text);
		}

		// The overlay and the white title are only switched on together with a background image,
		// so that the text stays readable over the photo.
		if (imgUrl != null) {
			findViewById(R.id.bg_overlay).setVisibility(VISIBLE);
			((TextView) findViewById(R.id.text_view_title)).setTextColor(getResources().getColor(R.color.white));
			Picasso.with(getContext())
					.load(imgUrl)
					.fit()
					.centerCrop()
					.into(((ImageView) findViewById(R.id.image_view_bg)));
		}
	}

	@Override
	public void onClick(View v) {
		// The activity is started from the view's own context.
		getContext().startActivity(new Intent(getContext(), MultiEventActivity.class));
	}
}
