/*
 * A clickable card that shows the participant's race target time, or a "no goal" prompt, and opens
 * a dialog for setting or dropping that target. Which text appears depends on a flag stored in
 * LiveTrackingSettings. When the flag is set, the time target is read through TargetSettingsHelper
 * and formatted for display. Otherwise placeholder text and a "set goal" label are shown. The
 * dialog's callbacks write the flag before the text is refreshed, so the card matches what later
 * readers of the flag see.
 */
package nl.jalnedex.mmt.ui.cards.timing;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.core.util.LiveTrackingSettings;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.api.models.livenew.EventRacesModel;
import nl.jalnedex.mmt.fragments.workout.setuprun.TargetSettingsHelper;
import nl.jalnedex.mmt.fragments.workout.setuprun.WorkoutSetTargetDialogFragment;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;

/**
 * Card for viewing and setting the goal/target for the race.
 */
public class RaceGoalCard extends FrameLayout {
	
	/**
	 * Kept as a BaseActivity so its support fragment manager can show the target dialog.
	 */
	private final BaseActivity mActivity;
	/**
	 * Only passed on to the dialog when the card is tapped.
	 */
	private final Registration mRegistration;
	private final EventRacesModel.EventRaceSummary mRace;
	
	private TextView raceGoalText;
	private TextView label;

	public RaceGoalCard(final BaseActivity activity, final Registration registration, final EventRacesModel.EventRaceSummary currentRace) {
		super(activity);
		mActivity = activity;
		mRegistration = registration;
		mRace = currentRace;
		
		// The layout must be inflated before the two lookups and before setTargetText, which
		// writes into those views.
		inflate(mActivity, R.layout.timing__card_race_goal, this);
		raceGoalText = findViewById(R.id.participant_detail_card_race_goal_goal);
		label = findViewById(R.id.participant_detail_card_race_goal_label);
		
		setTargetText();
		
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				WorkoutSetTargetDialogFragment f = WorkoutSetTargetDialogFragment.newInstance(activity, 0, mRegistration, mRace);
				f.setTargetListener(new WorkoutSetTargetDialogFragment.TargetDialogListener(){
					@Override
					public void onTargetSet() {
						// The flag is written first because setTargetText reads it back; in the
						// other order the card would show the old state.
						LiveTrackingSettings.setTargetSet(getContext(), true);
						setTargetText();
					}
					@Override
					public void onTargetDropped() {
						LiveTrackingSettings.setTargetSet(getContext(), false);
						setNoTargetText();
					}
		        });
		        f.show(mActivity.getSupportFragmentManager(), "timeAndSpeed");
			}
		});
	}
	
	private void setTargetText(){
		// With the flag set, the target is shown in the primary colour and the label asks to
		// change it; otherwise the no-target texts are used.
		if (LiveTrackingSettings.getTargetSet(getContext())){
			// 2 selects the target time setting
			raceGoalText.setText(RunDataFormatter.secondesToDisplay((long) TargetSettingsHelper.getTargetSetting(getContext(), 2), false));
			raceGoalText.setTextColor(getResources().getColor(R.color.text_primary_dark));
			label.setText(getResources().getString(R.string.event_timing_card_race_goal_change));
		}
		else setNoTargetText();
	}
	
	private void setNoTargetText(){
		raceGoalText.setText(getResources().getString(R.string.event_timing_card_race_goal_no_goal));
		raceGoalText.setTextColor(getResources().getColor(R.color.text_secondary_dark));
		label.setText(getResources().getString(R.string.event_timing_card_race_goal_set_goal));
	}
}
