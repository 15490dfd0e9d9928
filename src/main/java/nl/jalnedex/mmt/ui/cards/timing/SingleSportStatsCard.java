/*
 * Shows one participant's live statistics for one race: elapsed time, average speed or pace,
 * distance covered with its accuracy and the race total, a progress bar, and the expected finish
 * time. All of these are tinted with the colour given to the constructor. The constructor only
 * inflates the layout. loadView fills the views and does nothing when the estimated position is
 * null. To format speed, it briefly overrides the app-wide pace setting and then restores it.
 */
package nl.jalnedex.mmt.ui.cards.timing;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.models.livenew.EventRacesModel;
import nl.jalnedex.mmt.api.models.livenew.ParticipantSummary;
import nl.jalnedex.mmt.api.models.livenew.SportType;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.ui.FontFitTextView;
import nl.sybelix.common.util.DateUtil;

public class SingleSportStatsCard extends FrameLayout {
	public static final String TAG = SingleSportStatsCard.class.getSimpleName();
	private final Activity mParentActivity;
	private final int mColor;
	private final MmtApplication mApp;
	/**
	 * "#.#" gives at most one decimal and drops a trailing zero, e.g. 12.34 becomes "12.3" and 5.0
	 * becomes "5"; the separators come from the default locale.
	 */
	private DecimalFormat mDecimalFormat;

	public SingleSportStatsCard(MmtApplication app, Activity parentActivity, int color) {
		super(parentActivity);
		mParentActivity = parentActivity;
		mColor = color;
		mApp = app;
		mDecimalFormat = new DecimalFormat("#.#", new DecimalFormatSymbols());
        View.inflate(mParentActivity, R.layout.timing_card_stats_single_sport, this);
	}

	public void loadView(EventRacesModel.EventRaceSummary currentRace, ParticipantSummary estimatedPosition) {
		if (estimatedPosition != null) {
			final TextView duringHeaderText = findViewById(R.id.participant_activity_card_during_stats_header);
			final TextView duringTimeText = findViewById(R.id.participant_activity_card_during_stats_time);
			final TextView duringTimeDescriptionText = findViewById(R.id.participant_activity_card_during_stats_time_description);
			final TextView duringDistanceText = findViewById(R.id.participant_activity_card_during_stats_distance);
			final TextView duringDistanceDescriptionText = findViewById(R.id.participant_activity_card_during_stats_distance_description);
			final FontFitTextView duringExpectedFinishText = findViewById(R.id.participant_activity_card_during_stats_expected_finish);
			final TextView duringExpectedFinishDescriptionText = findViewById(R.id.participant_activity_card_during_stats_expected_finish_description);
			final ProgressBar progress = findViewById(R.id.participant_activity_card_during_stats_progress);
			
			// Apply color
			duringTimeText.setTextColor(mColor);
			duringDistanceText.setTextColor(mColor);
			duringExpectedFinishText.setTextColor(mColor);
			
			final Drawable progressDrawable = progress.getProgressDrawable();
			// MULTIPLY tints the progress bar's existing drawable with the card colour.
			progressDrawable.setColorFilter(mColor, PorterDuff.Mode.MULTIPLY);
			
			duringHeaderText.setText(mParentActivity.getString(R.string.attending) + " " + currentRace.Name);
			// Max first, otherwise the progress is clamped to the default max
			progress.setMax(currentRace.DistanceInM);
			// Progress is in metres, on the same scale as the race distance used as the max.
			progress.setProgress(estimatedPosition.distanceFromStartInM);
			
			String duringTimeString;
			// An interpolated time of zero is treated as absent. Example: interpolated 0 and
			// measured 1820 shows 1820 seconds; interpolated 1850 would be shown instead.
			if (estimatedPosition.interpolatedTimeFromStartInS == 0) {
				duringTimeString = RunDataFormatter.secondesToDisplay(estimatedPosition.timeFromStartInS, true);
			} else {
				duringTimeString = RunDataFormatter.secondesToDisplay(estimatedPosition.interpolatedTimeFromStartInS, true);
			}
			duringTimeText.setText(duringTimeString);
			
			// Cycling never uses pace; other sports follow the user's setting.
			boolean pace = false;
			if (currentRace.sportType != SportType.CYCLING) {
				if (mApp.getSettings().showSnelheidInPace()) pace = true;
			}
			
			// The user's setting is saved, overridden for the formatting below, then restored, so
			// only the label text and the temporarily forced setting differ between the two
			// branches.
			boolean savedPaceSetting = mApp.getSettings().showSnelheidInPace();
			mApp.getSettings().snelheidInPace(pace);
			String speedString;
			if (pace){
				speedString = mParentActivity.getString(R.string.averagepace) + " " + RunDataFormatter.getFormattedSpeed(estimatedPosition.speedInKmH, true, false);
			} else {
				speedString = mParentActivity.getString(R.string.averagespeed) + " " + RunDataFormatter.getFormattedSpeed(estimatedPosition.speedInKmH, true, false);
			}
			mApp.getSettings().snelheidInPace(savedPaceSetting);
			duringTimeDescriptionText.setText(speedString);
			duringDistanceText.setText(RunDataFormatter.getFormattedDistanceInKmOrMile(estimatedPosition.distanceFromStartInM, false, mDecimalFormat));
			
			// The template's "current" placeholder gets the ± accuracy and "total" gets the race
			// distance.
			String distanceDescription = 
				StringFormatter.fromResource(mParentActivity, R.string.event_timing_live_tracking_distance_of_total)
				.with("current", " \u00B1 " + RunDataFormatter.getFormattedDistanceInKmOrMile(estimatedPosition.accuracyInM, true, mDecimalFormat)) // \u00B1 means plus or minus
				.with("total", RunDataFormatter.getFormattedDistanceInKmOrMile(currentRace.DistanceInM, true, mDecimalFormat)).toString();
			
			duringDistanceDescriptionText.setText(distanceDescription);
			
			// Set the finish text and description
			if (estimatedPosition.estimatedFinishTimeUtc != null) {
				duringExpectedFinishText.setText(DateUtil.getDeviceTimeFormat(mParentActivity).format(estimatedPosition.estimatedFinishTimeUtc));
				duringExpectedFinishDescriptionText.setText("\u00B1 " + DateUtil.remainingTimeString(mParentActivity, estimatedPosition.accuracyInS));
			} else {
				findViewById(R.id.participant_activity_card_during_stats_finish_holder).setVisibility(View.GONE);
			}
			
			duringExpectedFinishText.addLinkedView(duringDistanceText);
		}
	}
}
