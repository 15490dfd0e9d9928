/*
 * Live-tracking tile whose title and description depend on where the current time falls against
 * the live-tracking window in the event configuration. Before the start it shows the "soon" text,
 * and inside the window the "during" text. Otherwise, including after the end, it shows the
 * expired title and the "replay" text. Each description is a resource string with the event name
 * filled in. Any title or description in the tile summary then overrides the computed text.
 */
package nl.jalnedex.mmt.ui.cards;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Date;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.interfaces.LoadTile;
import nl.sybelix.common.StringFormatter;

/**
 * Tile which shows some information of the live-tracking feature of the event.
 */
public class OverviewLiveTrackingCard extends FrameLayout implements LoadTile {
	private TextView titleView;
	private TextView descriptionView;

	public OverviewLiveTrackingCard(Context context) {
		super(context);
		setup();
	}

	public OverviewLiveTrackingCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public OverviewLiveTrackingCard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	private void setup() {
		final View view = inflate(getContext(), R.layout.tile_live_tracking, this);
		titleView = view.findViewById(R.id.tile_live_tracking_text);
		descriptionView = view.findViewById(R.id.tile_live_tracking_text_detail);
	}


	@Override
	public void onLoad(Fragment fragment, EventConfigurationModel.EventTileSummary tileSummary) {
		final MmtApplication app = (MmtApplication) fragment.getActivity().getApplication();
		final EventConfigurationModel.AppConfigModel configuration = EventAppConfigManager.getInstance(fragment.getContext()).getEventConfigurationModel().Configuration;
		// Without a configuration there is no window to compare against, so the layout's default
		// texts stay.
		if (app == null || configuration == null) {
			return;
		}

		final Date currentDate = new Date();
		// Both comparisons are strict, so a current time exactly equal to the start or to the end
		// falls through to the expired branch.
		if (currentDate.before(configuration.LiveTrackingAvailableFromUtc)) {
			titleView.setText(getResources().getString(R.string.live_tracking));
			String description = StringFormatter.fromResource(getContext(), R.string.event_home_tile_livetracking_description_soon).with("event", EventAppConfigManager.getInstance(fragment.getContext()).getEventConfigurationModel().Configuration.Name).toString();
			descriptionView.setText(description);
		}
		else if (currentDate.after(configuration.LiveTrackingAvailableFromUtc) && currentDate.before(configuration.LiveTrackingAvailableTillUtc)) {
			titleView.setText(getResources().getString(R.string.live_tracking));
			String description = StringFormatter.fromResource(getContext(), R.string.event_home_tile_livetracking_description_during).with("event", EventAppConfigManager.getInstance(fragment.getContext()).getEventConfigurationModel().Configuration.Name).toString();
			descriptionView.setText(description);
		}
		else {
			titleView.setText(getResources().getString(R.string.live_tracking_expired));
			String description = StringFormatter.fromResource(getContext(), R.string.event_home_tile_livetracking_description_replay).with("event", EventAppConfigManager.getInstance(fragment.getContext()).getEventConfigurationModel().Configuration.Name).toString();
			descriptionView.setText(description);
		}

		// Overridden texts
		if (tileSummary.Title != null) {
			titleView.setText(tileSummary.Title);
		}

		if (tileSummary.Description != null) {
			descriptionView.setText(tileSummary.Description);
		}

	}
}
