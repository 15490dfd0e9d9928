/*
 * Card for a participant's final result. The constructor inflates the layout and keeps its three
 * text views, and callers then use one of three fillers. The first takes free text for header,
 * time and description. The second shows a finish time with average speed or pace, and the third
 * shows a not-started, disqualified or not-finished status. Each filler sets only the views it
 * touches, so text from an earlier call on the same card can remain.
 */
package nl.jalnedex.mmt.ui.cards.timing;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.models.livenew.EventRacesModel;
import nl.jalnedex.mmt.api.models.livenew.SportType;
import nl.sybelix.common.api.models.Event.results.ParticipantResult;

public class FinishTimeCard extends FrameLayout {

    private final Context mContext;
    private final MmtApplication mApp;

    private TextView headerText;
    private TextView timeText;
    private TextView descriptionText;
    private final int mColor;

    public FinishTimeCard(MmtApplication app, Context context, int colorCode) {
        super(context);
        mContext = context;
        this.mColor = colorCode;
        this.mApp = app;

        View.inflate(mContext, R.layout.timing_card_finish, this);

        headerText = this.findViewById(R.id.participant_activity_card_finish_header_text);
        timeText = this.findViewById(R.id.participant_activity_card_finish_time_text);
        descriptionText = this.findViewById(R.id.participant_activity_card_finish_desription_text);
    }

    /**
     * A null description leaves the previous text in place. The time is forced to 18sp in app
     * black, unlike the race filler, which tints it with mColor.
     */
    public void loadView(String header, String time, String description) {
        headerText.setText(header);
        timeText.setText(time);

        if (description != null) {
            descriptionText.setText(description);
        }

        timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        timeText.setTextColor(getContext().getResources().getColor(R.color.app_black));
    }

    public void loadView(EventRacesModel.EventRaceSummary race, int finishTimeInSeconds, double averageSpeed) {
        // The header is the finished label, followed by a space and the race name when a race is
        // given.
        headerText.setText(race == null ? mContext.getString(R.string.event_timing_finished) : mContext.getString(R.string.event_timing_finished) + " " + race.Name);
        timeText.setText(RunDataFormatter.secondesToDisplay(finishTimeInSeconds, true));
        timeText.setTextColor(mColor);

        //set speed unit depending on sport
        boolean showAsPace = race == null ? mApp.getSettings().showSnelheidInPace() : //No race specified
                (race.sportType != SportType.CYCLING && mApp.getSettings().showSnelheidInPace()); //Not a cycling race and settings for pace: true
        // getFormattedSpeed is called with the same arguments in both branches, so the only thing
        // choosing pace over speed is the shared setting. It is switched temporarily around the
        // call and restored afterwards; skipping the restore would change the user's stored
        // preference.
        boolean savedPaceSetting = mApp.getSettings().showSnelheidInPace(); //Save current setting
        mApp.getSettings().snelheidInPace(showAsPace);
        descriptionText.setText(showAsPace ?
                getContext().getString(R.string.averagepace) + " " + RunDataFormatter.getFormattedSpeed(averageSpeed, true, false) :
                getContext().getString(R.string.averagespeed) + " " + RunDataFormatter.getFormattedSpeed(averageSpeed, true, false));
        mApp.getSettings().snelheidInPace(savedPaceSetting); //reset back to user settings
    }

    public void loadDNFView(EventRacesModel.EventRaceSummary race, ParticipantResult participantResult) {
        headerText.setText(race == null ? "" : race.Name);

        // Only the DNS, DQ and DNF codes set a text; any other validity leaves the time text as it
        // was.
        if (participantResult.Validity.intValue() == ParticipantResult.DNS) {
            timeText.setText(getResources().getString(R.string.event_timing_live_tracking_participant_state_did_not_start));
        } else if (participantResult.Validity.intValue() == ParticipantResult.DQ) {
            timeText.setText(getResources().getString(R.string.event_timing_live_tracking_participant_state_disqualified));
        } else if (participantResult.Validity.intValue() == ParticipantResult.DNF) {
            timeText.setText(getResources().getString(R.string.event_timing_live_tracking_participant_state_did_not_finish));
        }
    }
}
