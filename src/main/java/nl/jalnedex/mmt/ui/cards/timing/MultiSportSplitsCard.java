/*
 * Builds a vertical list of a multi-sport race's legs in race order, rebuilt from scratch on each
 * loadView. A transition leg becomes a single line with its duration, numbered 1, 2 and so on in
 * order. Any other leg becomes a container with the sport icon and one row per split of that leg,
 * plus the transition split that directly follows. Each split row picks the best available elapsed
 * time, a clock time of passing and a speed formatted by the sport of the preceding split's leg,
 * and is dimmed until it is passed.
 */
package nl.jalnedex.mmt.ui.cards.timing;

import android.content.Context;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.models.livenew.EventRacesModel;
import nl.jalnedex.mmt.api.models.livenew.LegSummary;
import nl.jalnedex.mmt.api.models.livenew.LiveLegSummary;
import nl.jalnedex.mmt.api.models.livenew.LiveRacePosition;
import nl.jalnedex.mmt.api.models.livenew.SplitSummary;
import nl.jalnedex.mmt.api.models.livenew.SportType;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.util.DateUtil;
import nl.sybelix.common.util.StringUtil;

public class MultiSportSplitsCard extends LinearLayout {

    public MultiSportSplitsCard(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
    }

    public void loadView(EventRacesModel.EventRaceSummary currentRace, LiveRacePosition liveRacePosition) {

        // With no live position the method returns early, so rows from an earlier call stay on
        // screen.
        if (liveRacePosition == null || liveRacePosition.position == null) return;

        LayoutInflater inflater = LayoutInflater.from(getContext());

        // Old rows are cleared before rebuilding, so repeated refreshes do not stack rows.
        this.removeAllViews();

        // Counts transition legs only: for swim, T, bike, T, run, the two transitions are numbered
        // 1 and 2.
        int transitionNumber = 1;
        for (LegSummary leg : currentRace.legs) {

            if (leg == null) continue;

            LiveLegSummary liveLegSummary = liveRacePosition.getLegById(leg.Id);

            if (leg.sportType == SportType.TRANSITION) {
                addTransitionRow(liveLegSummary, transitionNumber++, inflater);
            } else {
                addLegRow(leg, currentRace, liveRacePosition, inflater);
            }
        }
    }

    private void addTransitionRow(LiveLegSummary liveLegSummary, int number, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.timing_card_multi_sport_splits_transition_row, this, false);

        String textValue;
        // A duration of 0 means the transition has no time yet and uses the no-time text.
        if (liveLegSummary.durationInS == 0) {
            textValue = StringFormatter.fromResource(getContext(), R.string.event_timing_card_multisport_splits_transition_no_time)
                    .with("number", number)
                    .format();
        } else {
            textValue = StringFormatter.fromResource(getContext(), R.string.event_timing_card_multisport_splits_transition_with_time)
                    .with("number", number)
                    .with("time", RunDataFormatter.secondesToDisplay(liveLegSummary.durationInS, false)).format();
        }

        TextView textView = view.findViewById(R.id.text_view);
        textView.setText(textValue);

        addView(view);
    }

    private void addLegRow(LegSummary leg, EventRacesModel.EventRaceSummary currentRace, LiveRacePosition liveRacePosition, LayoutInflater inflater) {

        // A non-transition leg is skipped entirely when there are no splits, while transition rows
        // are still added.
        if (!liveRacePosition.hasSplits()) return;

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.event_timing_card_multisport_splits_leg_container, this, false);
        // On 12-hour clocks, the icon column gets the wider passing-time width, matching the
        // widened passing-time column in each split row so the columns line up.
        if (!DateFormat.is24HourFormat(getContext())) {
            View sportImageView = view.findViewById(R.id.sport_image_view);
            ViewGroup.LayoutParams layoutParams = sportImageView.getLayoutParams();
            layoutParams.width = getResources().getDimensionPixelSize(R.dimen.multisport_splits_card_passing_time_text_view_width_big);
            sportImageView.setLayoutParams(layoutParams);
        }

        this.addView(view);
        ViewGroup container = view.findViewById(R.id.container);
        ((ImageView) view.findViewById(R.id.sport_image_view)).setImageResource(leg.sportType.getIconResId());
        boolean passed = false;
        SplitSummary previousSplit = null;
        // Splits are scanned in list order. previousSplit supplies the sport used for speed
        // formatting, which is TRANSITION when there is no earlier split or its leg is unknown.
        for (int i = 0; i < liveRacePosition.splits.size(); i++) {

            SplitSummary split = liveRacePosition.splits.get(i);
            SportType previousSplitSportType = SportType.TRANSITION;
            {
                if (previousSplit != null) {
                    LegSummary previousLeg = currentRace.getLegById(previousSplit.LegId);
                    if (previousLeg != null) {
                        previousSplitSportType = previousLeg.sportType;
                    }
                }
            }
            // Splits of this leg are collected. At the first split of another leg after a match,
            // that split is added only if its leg is a transition, and then the scan stops. For
            // example, splits B1, B2, T1, R1 for a bike leg give rows B1, B2 and T1. Splits of
            // this leg that appear after the stop are not shown.
            if (split.LegId == leg.Id) {
                passed = true;
                container.addView(makeLegSplitRow(inflater, split, previousSplitSportType));
            } else if (passed) {
                //If the leg is passed earlier, and this leg doesn't match, then return
                LegSummary currentLeg = currentRace.getLegById(split.LegId);
                if (currentLeg != null && currentLeg.sportType == SportType.TRANSITION) {
                    container.addView(makeLegSplitRow(inflater, split, previousSplitSportType));
                }
                return;
            }
            previousSplit = split;
        }
    }

    private ViewGroup makeLegSplitRow(LayoutInflater inflater, SplitSummary split, SportType previousSplitSportType) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.event_timing_card_multisport_splits_leg_row, null, false);

        String legTime;
        // Elapsed-time priority is leg time, then time from start, then estimate. When all are 0,
        // the row shows 00:00:00 at distance 0 and is blank elsewhere.
        if (split.legTimeFromStartInS != 0) {
            legTime = RunDataFormatter.secondesToDisplay(split.legTimeFromStartInS, true);
        } else if (split.TimeFromStartInS != 0) {
            legTime = RunDataFormatter.secondesToDisplay(split.TimeFromStartInS, true);
        } else if (split.EstimatedTimeInS != 0) {
            legTime = RunDataFormatter.secondesToDisplay(split.EstimatedTimeInS, true);
        } else {
            if (split.DistanceFromStartInM == 0) {
                legTime = "00:00:00";
            } else {
                legTime = "";
            }
        }

        String time = "";

        // The actual passing time wins over the estimate; either is formatted as hours and minutes
        // following the device clock setting.
        if (split.TimeOfPassingInUtc != null) {
            time = DateUtil.getDeviceTimeFormatHoursMinutes(getContext()).format(split.TimeOfPassingInUtc);
        } else if (split.EstimatedTimeOfPassingUtc != null) {
            time = DateUtil.getDeviceTimeFormatHoursMinutes(getContext()).format(split.EstimatedTimeOfPassingUtc);
        }

        SpannableString speed = new SpannableString("");

        if (split.Speed != 0) {
            // A speed of 0 leaves the field empty. Otherwise, the preceding split's sport type
            // decides how the speed is formatted.
            speed = previousSplitSportType.formatSpeed(split.Speed);
        }

        TextView textViewLegTime = view.findViewById(R.id.leg_time_text_view);
        TextView textViewPassingTime = view.findViewById(R.id.passing_time_text_view);
        TextView textViewSpeed = view.findViewById(R.id.speed_text_view);
        TextView textViewStatus = view.findViewById(R.id.status_text_view);
        TextView textViewName = view.findViewById(R.id.name_text_view);
        if (!DateFormat.is24HourFormat(getContext())) {
            ViewGroup.LayoutParams layoutParams = textViewPassingTime.getLayoutParams();
            layoutParams.width = getResources().getDimensionPixelSize(R.dimen.multisport_splits_card_passing_time_text_view_width_big);
            textViewPassingTime.setLayoutParams(layoutParams);
        }

        // A status replaces the time and speed only when neither leg time nor time from start is
        // set; an estimate alone does not prevent it.
        boolean isStatus = StringUtil.isNotNullOrEmpty(split.Status)
                && split.legTimeFromStartInS == 0 && split.TimeFromStartInS == 0;

        if (isStatus) {
            textViewLegTime.setVisibility(GONE);
            textViewSpeed.setVisibility(GONE);
            textViewStatus.setVisibility(VISIBLE);
            textViewStatus.setText(split.Status);
        } else {
            textViewStatus.setVisibility(GONE);
            textViewLegTime.setText(legTime);
            textViewPassingTime.setText(time);
            textViewSpeed.setText(speed);
        }

        // Splits not yet passed are drawn at half opacity. The passing time is set again here so
        // it also appears next to a status.
        float alpha = split.Passed ? 1f : 0.5f;
        textViewLegTime.setAlpha(alpha);
        textViewSpeed.setAlpha(alpha);
        textViewPassingTime.setAlpha(alpha);
        textViewPassingTime.setText(time);

        textViewName.setText(split.Name);

        return view;
    }
}
