package nl.jalnedex.mmt.ui.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;

/**
 * Participants found by a live tracking search. Each row shows the initials in the participant's
 * colour, the name, bib and country, and whether the participant is already followed.
 */
public class ParticipantSearchListAdapter extends ArrayAdapter<Registration> {

    private final LayoutInflater mInflater;
    /**
     * The same list the ArrayAdapter works on, so clear() and setParticipants keep both in step.
     */
    private final List<Registration> mParticipants;

    /**
     * The resource is not used: rows are inflated from the adapter's own layout.
     */
    public ParticipantSearchListAdapter(Context context, int resource, List<Registration> participants) {
        this(context, participants != null ? participants : new ArrayList<Registration>());
    }

    private ParticipantSearchListAdapter(Context context, List<Registration> participants) {
        super(context, 0, participants);
        mParticipants = participants;
        mInflater = LayoutInflater.from(context);
    }

    public List<Registration> getParticipants() {
        return mParticipants;
    }

    /**
     * Replaces the rows with the given participants; null leaves the list empty.
     */
    public void setParticipants(List<Registration> participants) {
        List<Registration> newParticipants = participants != null ? new ArrayList<>(participants) : new ArrayList<Registration>();
        setNotifyOnChange(false);
        clear();
        addAll(newParticipants);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.participant_search_list_item, parent, false);
        }
        Registration participant = getItem(position);

        TextView initials = convertView.findViewById(R.id.participant_search_item_initials);
        TextView name = convertView.findViewById(R.id.participant_search_item_name);
        TextView description = convertView.findViewById(R.id.participant_search_item_description);
        View following = convertView.findViewById(R.id.participant_search_item_following);

        initials.setText(participant.Initials);
        Drawable background = initials.getBackground();
        if (background != null) {
            background.setColorFilter(participant.getStyleColor(), PorterDuff.Mode.SRC_IN);
        }
        name.setText(participant.DisplayName);

        StringBuilder text = new StringBuilder();
        if (participant.Bibtag != null) {
            text.append(getContext().getString(R.string.bib_short)).append(" ").append(participant.Bibtag);
        }
        if (participant.CountryCode != null) {
            if (text.length() > 0) {
                text.append(" ");
            }
            text.append(participant.CountryCode);
        }
        description.setText(text);
        description.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);

        MmtApplication app = MmtApplication.getApp();
        boolean followed = app != null && app.getLiveTrackingManager().isBeingTracked(participant.ExternalId);
        following.setVisibility(followed ? View.VISIBLE : View.GONE);

        return convertView;
    }
}
