/*
 * Countdown tile. On construction it inflates its layout and sets a title built from a resource
 * string with the current event's name. On load it hands the event start date from
 * EventAppConfigManager to the FlipClock in the layout. The tile summary passed to onLoad is not
 * read.
 */
package nl.jalnedex.mmt.ui.cards;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.interfaces.LoadTile;
import nl.jalnedex.mmt.ui.controls.flipClock.FlipClock;
import nl.sybelix.common.StringFormatter;

/**
 * Tile which shows the count down to the start of the event.
 */
public class OverviewCountdownCard extends FrameLayout implements LoadTile {
	Context mContext;
	CountDownTimer mCountDownTimer;

	public OverviewCountdownCard(Context context) {
		super(context);
		mContext = context;

		setup();
	}

	public OverviewCountdownCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		setup();
	}

	public OverviewCountdownCard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;

		setup();
	}


	private void setup() {
		// The title is set at construction, so it reflects whichever event configuration is
		// current when the view is created, not when it is loaded.
		View view = inflate(mContext, R.layout.tile_countdown, this);

		TextView title = view.findViewById(R.id.tile_countdown_title);
		title.setText(StringFormatter.fromResource(getContext(), R.string.event_home_tile_countdown_prefix).with("event", EventAppConfigManager.getInstance(getContext()).getEventConfigurationModel().Configuration.Name).toString());
	}


	@Override
	public void onLoad(Fragment fragment, EventConfigurationModel.EventTileSummary tileSummary) {

		FlipClock flipClock = findViewById(R.id.flip_clock);
		// If the fragment is no longer attached to an activity, this returns and leaves the clock
		// untouched.
		if (fragment.getActivity() == null) {
			return;
		}

		flipClock.setDate(EventAppConfigManager.getInstance(mContext).getEventConfigurationModel().Configuration.EventDateUtc);

	}
}
