/*
 * Rebuilds the view from scratch on every setLegs call, one inflated column per leg, so repeated
 * calls with fresh live positions replace the columns instead of adding to them. The race supplies
 * each leg's sport type, distance and width weight. The optional live position supplies the leg's
 * progress, looked up by leg Id, and that decides both the texts and whether the column is greyed.
 * Without a race, or with a race that has no legs, the view stays empty.
 */
package nl.jalnedex.mmt.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.models.livenew.EventRacesModel;
import nl.jalnedex.mmt.api.models.livenew.LegSummary;
import nl.jalnedex.mmt.api.models.livenew.LiveLegSummary;
import nl.jalnedex.mmt.api.models.livenew.LiveRacePosition;
import nl.jalnedex.mmt.api.models.livenew.SportType;

/**
 * Overview of the legs of a multisport race, one column per leg in the same proportions as the
 * LiveTrackingProgressBar above it: the sport icon, the distance covered of the leg, and the leg
 * time once the participant has been in that leg. Legs not reached yet are greyed.
 */
public class MultiSportLegsView extends LinearLayout {

    public MultiSportLegsView(Context context) {
        this(context, null);
    }

    public MultiSportLegsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setLegs(EventRacesModel.EventRaceSummary race, LiveRacePosition position) {
        // Old columns must go first, otherwise each refresh would append another full row of legs.
        removeAllViews();
        if (race == null || !race.hasLegs()) {
            return;
        }

        // Columns are weighted like the divisions of LiveTrackingProgressBar: by DisplayPercentage,
        // else by distance, else equally.
        int percentageTotal = 0;
        int distanceTotal = 0;
        // The totals are computed before any column is made because the weighting rule depends on
        // them. One positive DisplayPercentage anywhere makes every leg weighted by percentage, so
        // a leg with 0 percentage in such a race gets zero width. Negative values count as 0.
        for (LegSummary leg : race.legs) {
            percentageTotal += Math.max(leg.DisplayPercentage, 0);
            distanceTotal += Math.max(leg.totalDistanceInM, 0);
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (LegSummary leg : race.legs) {
            View column = inflater.inflate(R.layout.multisport_legs_view_item, this, false);
            ImageView icon = column.findViewById(R.id.multisport_leg_icon);
            TextView distance = column.findViewById(R.id.multisport_leg_distance);
            TextView time = column.findViewById(R.id.multisport_leg_time);

            LiveLegSummary liveLeg = position != null ? position.getLegById(leg.Id) : null;
            // A leg counts as reached when it is passed or shows any distance or percentage. A
            // live leg whose values are all zero is still shown greyed, like a leg with no live
            // data at all.
            boolean reached = liveLeg != null && (liveLeg.passed || liveLeg.currentDistanceInM > 0 || liveLeg.percentageCompleted > 0);

            // -1 marks a sport without an icon. INVISIBLE rather than GONE keeps the icon's space,
            // so the texts of all columns stay at the same height.
            int iconResId = leg.sportType != null ? leg.sportType.getIconResId() : -1;
            if (iconResId != -1) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(iconResId);
            } else {
                icon.setVisibility(View.INVISIBLE);
            }

            // Transitions and legs with no sport type show no distance. Other sports format
            // current over total, using 0 as the current distance when there is no live data.
            if (leg.sportType == SportType.TRANSITION || leg.sportType == null) {
                distance.setText("");
            } else {
                distance.setText(leg.sportType.formatDistance(liveLeg != null ? liveLeg.currentDistanceInM : 0, leg.totalDistanceInM));
            }

            // The reached check also guarantees liveLeg is non-null here. A zero duration leaves
            // the time blank.
            time.setText(reached && liveLeg.durationInS > 0 ? RunDataFormatter.secondesToDisplay(liveLeg.durationInS, false) : "");

            int textColor = getResources().getColor(reached ? R.color.text_primary_dark : R.color.text_secondary_dark);
            distance.setTextColor(textColor);
            time.setTextColor(textColor);
            column.setAlpha(reached ? 1f : 0.5f);

            // Example: with percentages 20, 60 and 20 the columns get 20%, 60% and 20% of the
            // width. With all percentages 0 but distances 1500, 40000 and 10000, the middle column
            // gets about 77%. With neither, every column gets weight 1.
            float weight = percentageTotal > 0 ? Math.max(leg.DisplayPercentage, 0)
                    : distanceTotal > 0 ? Math.max(leg.totalDistanceInM, 0) : 1;
            addView(column, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        }
    }
}
