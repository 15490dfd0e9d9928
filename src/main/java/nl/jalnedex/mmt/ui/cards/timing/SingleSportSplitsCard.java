/*
 * Builds a vertical list of split rows for one sport, from either a live tracking position or
 * final result splits. The live constructor only inflates the layout and waits for
 * loadView(LiveRacePosition), which can be called again to refresh. The results constructor builds
 * its rows at once. Each build clears the holder, adds a header, then adds a row and a separator
 * for every split; live builds also end with a disclaimer footer. In the header and in result rows
 * the speed column follows mSportType. Live rows instead take the sport type of the race, looked
 * up by its id.
 */
package nl.jalnedex.mmt.ui.cards.timing;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.models.livenew.LiveRacePosition;
import nl.jalnedex.mmt.api.models.livenew.ParticipantSummary;
import nl.jalnedex.mmt.api.models.livenew.SplitSummary;
import nl.jalnedex.mmt.api.models.livenew.SportType;
import nl.jalnedex.mmt.livetracking.Constants;
import nl.jalnedex.mmt.livetracking.EventRacesHelper;
import nl.sybelix.common.api.models.Event.results.SplitResult;
import nl.sybelix.common.converters.DpConverter;
import nl.sybelix.common.util.DateUtil;
import nl.sybelix.common.util.StringUtil;

public class SingleSportSplitsCard extends FrameLayout {

	/**
	 * Replaced on each live loadView; getLiveListItem reads its split count and participant state
	 * to handle the final split.
	 */
	private LiveRacePosition mModel;
	private MmtApplication mApp;
	
	private final Activity mParentActivity;
	private List<SplitResult> mResultSplits;
	/**
	 * Chooses the header's speed/pace label and the speed formatter for result rows.
	 */
	private SportType mSportType;
	
	public SingleSportSplitsCard(MmtApplication app, Activity activity, LiveRacePosition model, SportType sportType) {
		super(activity);
		mApp = app;
		mParentActivity = activity;
		mModel = model;
		mSportType = sportType;

        // No rows exist until loadView(LiveRacePosition) is called.
        View.inflate(mParentActivity, R.layout.timing_card_splits, this);
	}
	
	public SingleSportSplitsCard(MmtApplication app, Activity activity, List<SplitResult> splits, SportType sportType) {
		super(activity);
		mSportType = sportType;
		mApp = app;
		mParentActivity = activity;
		mResultSplits = splits;
        View.inflate(mParentActivity, R.layout.timing_card_splits, this);
        
        // Result splits are final, so the rows are built here; the list must not be null because
        // its size is read directly.
        loadView(splits);
	}
	
	private void addHeaderView(LinearLayout splitHolder, boolean showPassingTimeColumn, LiveRacePosition liveRacePosition) {
		// Header row above the splits
		View headerView = LayoutInflater.from(mParentActivity).inflate(R.layout.live_tracking_detail_list_header, null);
		LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.list_item_height));
		headerView.setLayoutParams(headerParams);
		// The passing-time column is shown only for live data; result rows hide their split-time
		// cell to match.
		headerView.findViewById(R.id.live_tracking_detail_list_header_passing_time).setVisibility(showPassingTimeColumn ? View.VISIBLE : View.GONE);
		
		String speedOrPaceLabel;
		// Cycling always shows speed; other sports show pace or speed depending on the app
		// setting.
		if (mSportType == SportType.CYCLING) {
			speedOrPaceLabel = mParentActivity.getString(R.string.speed);
		}
		else {
			speedOrPaceLabel = mApp.getSettings().showSnelheidInPace() ? mParentActivity.getString(R.string.pace) : mParentActivity.getString(R.string.speed);
		}
		
		final TextView speedOrPaceTextView = headerView.findViewById(R.id.live_tracking_detail_list_header_speed_or_pace);
		speedOrPaceTextView.setText(speedOrPaceLabel);
		
		splitHolder.addView(headerView);
		splitHolder.addView(getSeperator());
	}
	
	public void loadView(LiveRacePosition participantPositionModel) {
		mModel = participantPositionModel;
		
		// With a null position, mModel becomes null but the rows built earlier stay on screen.
		if (mModel != null) {
			LinearLayout splitHolder = findViewById(R.id.card_splits_split_holder);
			// Clearing first keeps repeated refreshes from stacking duplicate rows.
			splitHolder.removeAllViews();
			addHeaderView(splitHolder, true, participantPositionModel);
			
			final List<SplitSummary> splits = mModel.splits;
			for (int position = 0; position < splits.size(); position++) {
				final SplitSummary splitSummary = splits.get(position);
				splitHolder.addView(getLiveListItem(splitSummary, position, participantPositionModel));
				// A separator follows every row, including the last, so one sits between the final
				// split and the footer.
				splitHolder.addView(getSeperator());
			}	
			
			View footerView = LayoutInflater.from(mParentActivity).inflate(R.layout.live_tracking_list_footer_disclaimer, null);
			splitHolder.addView(footerView);
		}
	}
	
	private void loadView(List<SplitResult> splits) {
		LinearLayout splitHolder = findViewById(R.id.card_splits_split_holder);
		splitHolder.removeAllViews();
		// No footer is added for result splits.
		addHeaderView(splitHolder, false, null);

		for (int position = 0; position < splits.size(); position++) {
			final SplitResult splitResult = splits.get(position);
			splitHolder.addView(getResultListItem(splitResult));
			splitHolder.addView(getSeperator());
		}		
	}
	
	private View getResultListItem(SplitResult splitResult) {
		View v = LayoutInflater.from(mParentActivity).inflate(R.layout.live_tracking_detail_list_item, null);
		final TextView splitDistance = v.findViewById(R.id.live_tracking_detail_split_distance);
		final TextView splitTime = v.findViewById(R.id.live_tracking_detail_split_time);
		final TextView splitNettoTime = v.findViewById(R.id.live_tracking_detail_split_netto_time);
		final TextView averageSpeed = v.findViewById(R.id.live_tracking_detail_speed);
		
		splitTime.setVisibility(View.GONE);
		
		// Each result row shows the split's distance, its time, and its speed, in that order.
		splitDistance.setText(RunDataFormatter.getFormattedDistanceInKmOrMile(splitResult.DistanceInM, true, Constants.ONE_DECIMAL_FORMAT));
		
		splitNettoTime.setText(RunDataFormatter.secondesToDisplay(splitResult.TimeInS, true));
		
		String speedText;
		if (mSportType == SportType.CYCLING) {
			speedText = RunDataFormatter.getFormattedSpeedNoPace(splitResult.SpeedInKmH, true, false);
		}
		else {
			speedText = RunDataFormatter.getFormattedSpeed(splitResult.SpeedInKmH, true, false);
		}
		
		// A speed of zero or less leaves the cell empty instead of showing a formatted zero.
		averageSpeed.setText(splitResult.SpeedInKmH > 0 ? speedText : "");
		
		return v;
	}
	
	private View getLiveListItem(SplitSummary splitSummary, int position, LiveRacePosition liveRacePosition) {
		View v = LayoutInflater.from(mParentActivity).inflate(R.layout.live_tracking_detail_list_item, null);
		final TextView splitDistance = v.findViewById(R.id.live_tracking_detail_split_distance);
		final TextView splitTime = v.findViewById(R.id.live_tracking_detail_split_time);
		final TextView splitNettoTime = v.findViewById(R.id.live_tracking_detail_split_netto_time);
		final TextView averageSpeed = v.findViewById(R.id.live_tracking_detail_speed);
		
		// Check on name and status first since these comes in an exception to the rules.
		if (splitSummary.Name != null) {
			// A split name takes priority over its distance.
			splitDistance.setText(splitSummary.Name);
		}
		else if (splitSummary.DistanceFromStartInM > 0 || position == 0) {
			splitDistance.setText(RunDataFormatter.getFormattedDistanceInKmOrMile(splitSummary.DistanceFromStartInM, true, Constants.ONE_DECIMAL_FORMAT));
		}
		else {
			// No distance known for this split
			splitDistance.setText("");
		}
		
		// A status replaces the times only while the split is not yet passed.
		if (StringUtil.isNotNullOrEmpty(splitSummary.Status) && !splitSummary.Passed) {
			splitTime.setText(splitSummary.Status);
			splitTime.setTextColor(getResources().getColor(R.color.app_grey));
			
			LinearLayout.LayoutParams splitParams = (LinearLayout.LayoutParams)splitTime.getLayoutParams();
			// The row's LayoutParams are changed in place; weight 3 lets the status fill the space
			// of the two columns hidden below.
			splitParams.weight = 3;
			
			splitNettoTime.setVisibility(View.GONE);
			averageSpeed.setVisibility(View.GONE);
		} else {
			// The estimated clock time is written first in grey, then replaced by the real passing
			// time in the normal colour when one exists.
			if (splitSummary.TimeFromStartInS > 0 || splitSummary.TimeOfPassingInUtc != null) {
				// Example: a split with TimeFromStartInS 600 and both an estimated and a real
				// passing time first shows the estimate in grey, then the real time in the primary
				// colour; if only the estimate exists, it stays grey.
				if (splitSummary.EstimatedTimeOfPassingUtc != null) {
					splitTime.setText(DateUtil.getDeviceTimeFormat(mParentActivity).format(splitSummary.EstimatedTimeOfPassingUtc));
					splitTime.setTextColor(getResources().getColor(R.color.app_grey));
				}
				splitNettoTime.setText(RunDataFormatter.secondesToDisplay(splitSummary.TimeFromStartInS, true));
				
				if (splitSummary.TimeOfPassingInUtc != null) {
					splitTime.setText(DateUtil.getDeviceTimeFormat(mParentActivity).format(splitSummary.TimeOfPassingInUtc));
					splitTime.setTextColor(getResources().getColor(R.color.text_primary_dark));
				}
			} else if (splitSummary.EstimatedTimeInS > 0){
				splitNettoTime.setText(RunDataFormatter.secondesToDisplay(splitSummary.EstimatedTimeInS, true));
				splitNettoTime.setTextColor(getResources().getColor(R.color.app_grey));
			} else if(position == mModel.splits.size()-1) {
				if (mModel.position.getState() == ParticipantSummary.State.DID_NOT_FINISH) {
					splitTime.setText(getContext().getString(R.string.event_timing_live_tracking_participant_state_did_not_finish));
					splitNettoTime.setText("");
				}
				else if (mModel.position.getState() == ParticipantSummary.State.MIGHT_NOT_FINISH) {
					splitTime.setText(getContext().getString(R.string.event_timing_live_tracking_participant_state_might_not_finish));
					splitNettoTime.setText("");
				}
			} else {
				splitTime.setText("");
				splitNettoTime.setText("");
			}
			
			// If the time cell is still empty, an estimated passing time is used in grey; the
			// finish-state texts above prevent this fallback.
			if (splitTime.getText().equals("") && splitSummary.EstimatedTimeOfPassingUtc != null){
				splitTime.setText(DateUtil.getDeviceTimeFormat(mParentActivity).format(splitSummary.EstimatedTimeOfPassingUtc));
				splitTime.setTextColor(getResources().getColor(R.color.app_grey));
			}
			
			// The race must exist in the shared races model, because the result of getRaceById is
			// dereferenced directly.
			SportType raceSportType = EventRacesHelper.getEventRacesModel().getRaceById(liveRacePosition.raceId).sportType;
			String speedText;
			if (raceSportType == SportType.CYCLING) {
				speedText = RunDataFormatter.getFormattedSpeedNoPace(splitSummary.Speed, true, false);
			}
			else {
				speedText = RunDataFormatter.getFormattedSpeed(splitSummary.Speed, true, false);
			}
			averageSpeed.setText(splitSummary.Speed > 0d ? speedText : "");
		}
		
		// Ensure it has an minimal height
		v.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.list_item_height));
		// Full width and wrapped height, so the minimum height set above sets the row's floor.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		v.setLayoutParams(layoutParams);
		return v;
	}
	
	private View getSeperator() {
		View listSeperator = LayoutInflater.from(mParentActivity).inflate(R.layout.shared_seperator, null);
		// A 1dp line, inset on both sides by margin_medium.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DpConverter.dpToPx(1));
		params.leftMargin = getResources().getDimensionPixelSize(R.dimen.margin_medium);
		params.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin_medium);
		listSeperator.setLayoutParams(params);
		return listSeperator;
	}
}
