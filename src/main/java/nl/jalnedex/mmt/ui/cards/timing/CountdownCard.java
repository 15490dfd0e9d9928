/*
 * Card that shows the time left until an event start as whole days and hours, under an "attending
 * <sport>" header, with the numbers tinted. The constructor inflates the layout and fills it
 * immediately, so the values are computed once and do not tick. The target date falls back first
 * to the event configuration's EventDateUtc and then to the current time.
 */
package nl.jalnedex.mmt.ui.cards.timing;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Date;

import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.sybelix.common.util.DateUtil;

public class CountdownCard extends FrameLayout {
    private final MmtApplication mApp;

    /**
     * Text color applied to the day and hour numbers only, not to the labels.
     */
    private final int mColor;

    public CountdownCard(MmtApplication app, Context context, int colorCode, Date dateTime, String sportName) {
        super(context);

        this.mColor = colorCode;
        this.mApp = app;

        View.inflate(context, R.layout.timing_card_countdown, this);
        loadView(sportName, dateTime);

    }

    private void loadView(String sportName, Date dateTime) {
        TextView textViewHeader = findViewById(R.id.participant_activity_card_before_header);
        String attending = getResources().getString(R.string.attending);
        attending += " ";
        attending += sportName;
        textViewHeader.setText(attending);

        TextView textViewDaysValue = findViewById(R.id.participant_activity_card_before_days);
        TextView textViewHoursValue = findViewById(R.id.participant_activity_card_before_hours);

        TextView textViewDaysLabel = findViewById(R.id.text_view_days);
        TextView textViewHoursLabel = findViewById(R.id.text_view_hours);

        if (dateTime == null) {
            EventAppConfigManager configManager = EventAppConfigManager.getInstance(getContext());
            dateTime = configManager.getEventConfigurationModel().Configuration.EventDateUtc;
        }

        // Falling back to now makes the difference 0 days and 0 hours.
        if (dateTime == null) dateTime = new Date();

        long[] timeValues = DateUtil.calculateDiffInDaysAndHours(new Date(), dateTime);
        textViewDaysValue.setTextColor(mColor);
        textViewHoursValue.setTextColor(mColor);
        // Only the hour part is checked; when it is negative, both values are forced to 0, so the
        // card shows zeros instead of a negative count.
        if (timeValues[1] < 0) {
            timeValues[0] = 0;
            timeValues[1] = 0;
        }

        textViewDaysValue.setText(String.valueOf(timeValues[0]));
        textViewHoursValue.setText(String.valueOf(timeValues[1]));
        // The plural label is used only for values above 1, so both 0 and 1 use the singular day
        // and hour strings.
        textViewDaysLabel.setText(timeValues[0] > 1 ? R.string.days : R.string.day);
        textViewHoursLabel.setText(timeValues[1] > 1 ? R.string.hours : R.string.hour);
    }

}
