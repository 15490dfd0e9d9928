/*
 * Event-information tile. On construction it inflates its layout; on load it shows the current
 * event's name from EventAppConfigManager as the title. The message is either the tile summary's
 * description or a default resource message with the event name filled in.
 */
package nl.jalnedex.mmt.ui.cards;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.interfaces.LoadTile;
import nl.sybelix.common.StringFormatter;

/**
 * Tile which shows some basic information of the event.
 */
public class OverviewAboutEventCard extends FrameLayout implements LoadTile {
	private TextView txtTitle;
	private TextView txtMessage;

	public OverviewAboutEventCard(Context context) {
		super(context);
		setup();
	}

	public OverviewAboutEventCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public OverviewAboutEventCard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	/**
	 * Every constructor calls this, so both text views exist before onLoad runs.
	 */
	private void setup() {
		View view = inflate(getContext(), R.layout.tile_overview_about, this);
		txtTitle = view.findViewById(R.id.tile_overview_title_text);
		txtMessage = view.findViewById(R.id.tile_overview_about_text);
	}

	@Override
	public void onLoad(Fragment fragment, EventConfigurationModel.EventTileSummary tileSummary) {

		final MmtApplication app = (MmtApplication) fragment.getActivity().getApplication();
		// A description set in the tile summary takes priority. Otherwise the resource message
		// gets the current event's name put in place of its "eventname" placeholder.
		if (tileSummary.Description != null) {
			txtMessage.setText(tileSummary.Description);
		}
		else {
			String summary = StringFormatter.fromResource(getContext(), R.string.event_home_tile_info_message).with("eventname", EventAppConfigManager.getInstance(getContext()).getEventConfigurationModel().Configuration.Name).toString();
			txtMessage.setText(summary);
		}
		txtTitle.setText(EventAppConfigManager.getInstance(getContext()).getEventConfigurationModel().Configuration.Name);

	}
}
