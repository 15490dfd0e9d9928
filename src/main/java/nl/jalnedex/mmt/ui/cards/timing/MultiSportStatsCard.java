/*
 * Summary card for a multi-sport participant. It shows a header, the elapsed time, an expected
 * finish clock time while racing, a progress bar divided by the race's legs, and a legs view. The
 * constructor inflates the layout and applies the color. loadView fills the card from the race,
 * the live position and the participant summary, and can be called again to refresh it.
 */
package nl.jalnedex.mmt.ui.cards.timing;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.models.livenew.EventRacesModel;
import nl.jalnedex.mmt.api.models.livenew.LiveRacePosition;
import nl.jalnedex.mmt.api.models.livenew.ParticipantSummary;
import nl.jalnedex.mmt.ui.LiveTrackingProgressBar;
import nl.jalnedex.mmt.ui.MultiSportLegsView;
import nl.sybelix.common.StringFormatter;

public class MultiSportStatsCard extends FrameLayout {

    /**
     * Fixed 24-hour pattern that ignores the device's 12/24-hour setting. As a static field, it is
     * shared by every card.
     */
    public static final SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");

    private LiveTrackingProgressBar progressBar;
    private TextView textViewTotalTime;
    private TextView textViewFinishTime;
    private TextView textViewHeader;
    private MultiSportLegsView legsView;

    public MultiSportStatsCard(Context context, int color) {
        super(context);

        inflate(context, R.layout.timing_card_stats_multi_sport, this);

        progressBar = findViewById(R.id.progress_bar);
        textViewTotalTime = findViewById(R.id.total_time_text_view);
        textViewFinishTime = findViewById(R.id.finish_time_text_view);
        textViewHeader = findViewById(R.id.participant_activity_card_during_stats_header);
        legsView = findViewById(R.id.legs_view);
        progressBar.setColor(color);
        textViewTotalTime.setTextColor(color);
    }

    public void loadView(EventRacesModel.EventRaceSummary currentRace, LiveRacePosition liveRacePosition, ParticipantSummary participantSummary) {

        // The state comes from participantSummary, while all time values come from the live
        // position.
        if (liveRacePosition == null || liveRacePosition.position == null) return;
        ParticipantSummary.State state = participantSummary.getState();
        ParticipantSummary pos = liveRacePosition.position;

        // Only STARTED gets the attending label; every other state shows the finished label.
        textViewHeader.setText(getContext().getString(state == ParticipantSummary.State.STARTED ? R.string.attending : R.string.event_timing_finished) + " " + currentRace.Name);

        // While racing, the interpolated time is shown, which can advance between server updates.
        // Otherwise, the recorded time from start is used.
        String duringTimeText = RunDataFormatter.secondesToDisplay(
                state == ParticipantSummary.State.STARTED ? pos.interpolatedTimeFromStartInS : pos.timeFromStartInS, false);
        textViewTotalTime.setText(duringTimeText);

        // The expected finish line is shown only while racing and when an estimate exists;
        // otherwise it is hidden so no old value remains.
        if (pos.estimatedFinishTimeUtc != null && state == ParticipantSummary.State.STARTED) {
            String finishTime = sdfTime.format(pos.estimatedFinishTimeUtc);
            String finishTimeText = StringFormatter
                    .fromResource(getContext(), R.string.event_timing_live_tracking_expected_finish_at)
                    .with("time", finishTime)
                    .format();

            textViewFinishTime.setText(finishTimeText);
            textViewFinishTime.setVisibility(View.VISIBLE);
        } else {
            textViewFinishTime.setVisibility(View.GONE);
        }

        // The progress bar and legs view both receive the same race and position, so they stay
        // consistent with the time shown above.
        progressBar.setDivision(currentRace, liveRacePosition);
        legsView.setLegs(currentRace, liveRacePosition);
    }
}
