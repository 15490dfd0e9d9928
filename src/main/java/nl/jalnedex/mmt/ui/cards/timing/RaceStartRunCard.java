package nl.jalnedex.mmt.ui.cards.timing;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import nl.jalnedex.core.activity.Inschrijving;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.WorkoutActivity;
import nl.jalnedex.mmt.fragments.workout.setuprun.TargetSettingsHelper;

/**
 * Shows a card with a button to start the run activity for viewing the map
 * and race coaching during a live tracking race. It gives a warning if the
 * live tracking is not yet available.
 * 
 */
public class RaceStartRunCard extends FrameLayout {
	
	private final Context mContext;
	private final MmtApplication mApp;

	public RaceStartRunCard(MmtApplication app, Context context) {
		super(context);
		mContext = context;
		mApp = app;
		inflate(mContext, R.layout.timing_card_race_start_run, this);
		
		// Button to start the run with map view and other live stats
		Button startButton = findViewById(R.id.timing_card_race_start_button);
		// Availability is read only here, so the button state, its color and the explanation text
		// do not change if tracking becomes available later.
		startButton.setEnabled(mApp.getLiveTrackingManager().isLiveTrackingAvailableNow());
		startButton.setBackgroundColor(mApp.getLiveTrackingManager().isLiveTrackingAvailableNow()?getResources().getColor(R.color.brand_background_dark):getResources().getColor(R.color.sportHiveGrey));
		
		startButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Store the target (time 2, distance 1, speed 3) in the run data
				float time = TargetSettingsHelper.getTargetSetting(mContext, 2);
				float distance = TargetSettingsHelper.getTargetSetting(mContext, 1);
				float speed = TargetSettingsHelper.getTargetSetting(mContext, 3);
				// The target is copied only when both time and distance are nonzero; otherwise any
				// registration already in the run data is left as is. Speed may be zero.
				if (time != 0 && distance != 0){
					Inschrijving inschrijving = mApp.getRunData().getInschrijving();
					// A missing registration is created here and handed to the run data below.
					if (inschrijving == null) inschrijving = new Inschrijving();
					// The casts drop fractions: 2700.6 s becomes 2700 and 10000.4 m becomes 10000.
					inschrijving.StreeftijdInSecondes = (int) time;
					inschrijving.AfstandInMeters = (int) distance;
					inschrijving.DoelSnelheid = speed;
					inschrijving.setDoel(0);
					mApp.getRunData().setInschrijving(inschrijving);
				}
				// Start the activity
				mContext.startActivity(new Intent(mContext, WorkoutActivity.class));
			}
		});
		
		findViewById(R.id.timing_card_race_explanation_text).setVisibility(mApp.getLiveTrackingManager().isLiveTrackingAvailableNow()?View.GONE:View.VISIBLE);
	}
}
