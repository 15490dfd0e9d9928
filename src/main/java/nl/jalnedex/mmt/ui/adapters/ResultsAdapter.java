/*
 * Shows one race's participant results as rows of position, name, bib and time, read straight from
 * the RaceResults list it is given. That list is not copied, so add writes into the caller's
 * RaceResults.Results and getResults hands out the same list. A result with a validity state shows
 * the state text in place of the time and a dash as its position. validityText is static and needs
 * only a Context, so it can be called without an adapter instance.
 */
package nl.jalnedex.mmt.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.mmt.R;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;
import nl.sybelix.common.api.models.Event.results.ParticipantResult;
import nl.sybelix.common.api.models.Event.results.RaceResults;

/**
 * The results of one race: position, name, bib and chip time per participant.
 */
public class ResultsAdapter extends BaseAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Holds the RaceResults list itself when there is one; a null RaceResults or null Results
     * falls back to a private empty list, which add then fills.
     */
    private final List<ParticipantResult> mResults;

    public ResultsAdapter(Context context, RaceResults raceResults) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mResults = (raceResults != null && raceResults.Results != null) ? raceResults.Results : new ArrayList<ParticipantResult>();
    }

    /**
     * Appends a result and refreshes the rows.
     */
    public void add(ParticipantResult result) {
        mResults.add(result);
        notifyDataSetChanged();
    }

    public List<ParticipantResult> getResults() {
        return mResults;
    }

    @Override
    public int getCount() {
        return mResults.size();
    }

    @Override
    public ParticipantResult getItem(int position) {
        return mResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.results_list_item, parent, false);
        }
        ParticipantResult result = getItem(position);

        TextView positionText = convertView.findViewById(R.id.results_item_position);
        TextView name = convertView.findViewById(R.id.results_item_name);
        TextView bib = convertView.findViewById(R.id.results_item_bib);
        TextView time = convertView.findViewById(R.id.results_item_time);

        // The state is worked out first because it decides both columns: a DNF result with
        // OverallPosition 12 shows "-" and the did-not-finish text, while a valid result with
        // OverallPosition 0 shows "-" next to its formatted chip time.
        String state = validityText(mContext, result);
        positionText.setText(state == null && result.OverallPosition > 0 ? String.valueOf(result.OverallPosition) : "-");
        time.setText(state != null ? state : RunDataFormatter.secondesToDisplay(result.ChipTimeInS, true));

        Registration registration = result.Registration;
        // Without a linked registration the chip code is shown as the name and the bib is hidden.
        name.setText(registration != null ? registration.DisplayName : result.Chipcode);
        if (registration != null && registration.Bibtag != null) {
            bib.setVisibility(View.VISIBLE);
            bib.setText(mContext.getString(R.string.bib_short) + " " + registration.Bibtag);
        } else {
            bib.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * The state text of a disqualified, not started or not finished result, or null for a result
     * that counts.
     */
    public static String validityText(Context context, ParticipantResult result) {
        // A switch on a null value throws NullPointerException, so a result without a validity is
        // handled first, as one that counts.
        if (result.Validity == null) {
            return null;
        }
        switch (result.Validity) {
            case ParticipantResult.DQ:
                return context.getString(R.string.event_timing_live_tracking_participant_state_disqualified);
            case ParticipantResult.DNS:
                return context.getString(R.string.event_timing_live_tracking_participant_state_did_not_start);
            case ParticipantResult.DNF:
                return context.getString(R.string.event_timing_live_tracking_participant_state_did_not_finish);
            // Any other validity value also counts as a normal result, so its time and position
            // are shown.
            default:
                return null;
        }
    }
}
