/*
 * setData swaps in the timeline's positions and name, then tells the list to redraw. The ListView
 * asks getItemViewType for each row, and since there are two types it only ever hands getView a
 * recycled view of the same kind. That is why the row branch can safely read its ViewHolder from
 * the tag and the section branch needs none. Section headers are disabled, so only participant
 * rows react to taps. The timeline name is kept as the fallback title for sections without a
 * registration name.
 */
package nl.jalnedex.mmt.ui.adapters;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.sybelix.common.api.models.Event.leaderboards.LeaderboardPosition;
import nl.sybelix.common.api.models.Event.leaderboards.LeaderboardTimeline;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;

/**
 * Ranked positions of one leaderboard timeline. A position marked isSection is drawn as a section
 * header; every other position as a row with rank, participant, time and gap to the leader.
 */
public class LeaderboardAdapter extends BaseAdapter {

    private final Activity mActivity;
    private final LayoutInflater mInflater;
    private String mTimelineName;
    /**
     * Starts empty so getCount and getView work before the first setData.
     */
    private List<LeaderboardPosition> mPositions = new ArrayList<>();

    /**
     * The application parameter is part of the callers' signature; rows need only the activity.
     */
    public LeaderboardAdapter(MmtApplication app, Activity activity) {
        mActivity = activity;
        mInflater = LayoutInflater.from(activity);
    }

    /**
     * Shows the positions of the timeline; null empties the list.
     */
    public void setData(LeaderboardTimeline timeline) {
        // Keeps the timeline's own list rather than a copy, so later changes to that list show
        // after the next notify.
        mPositions = (timeline == null || timeline.Positions == null) ? new ArrayList<LeaderboardPosition>() : timeline.Positions;
        mTimelineName = timeline == null ? null : timeline.Name;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mPositions.size();
    }

    /**
     * Returns null for a position outside the list.
     */
    @Override
    public LeaderboardPosition getItem(int position) {
        // Range-checked so getItemViewType can ask for any position without throwing.
        return (position >= 0 && position < mPositions.size()) ? mPositions.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts are used, section header and participant row. Recycling relies on this count
        // matching the kinds getItemViewType returns.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        LeaderboardPosition item = getItem(position);
        // A position without an item falls back to the row type.
        return item == null ? LeaderboardPosition.ITEM : item.getItemType();
    }

    @Override
    public boolean isEnabled(int position) {
        // Section headers cannot be selected or clicked; only participant rows can.
        return getItemViewType(position) == LeaderboardPosition.ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LeaderboardPosition item = getItem(position);
        if (getItemViewType(position) == LeaderboardPosition.SECTION) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.leaderboard_list_section, parent, false);
            }
            TextView title = convertView.findViewById(R.id.leaderboard_section_title);
            // The item is non-null here, because a missing item is reported as ITEM and never
            // reaches the section branch.
            Registration registration = item.Registration;
            title.setText(registration != null && registration.DisplayName != null ? registration.DisplayName : mTimelineName);
            return convertView;
        }

        ViewHolder holder;
        // The ViewHolder is stored in the tag the first time, so recycled rows skip the
        // findViewById lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.leaderboard_list_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.bind(item);
        return convertView;
    }

    private static String formatSeconds(BigDecimal seconds) {
        // Rounds half up to whole seconds before formatting, so 59.4 shows as 59 s and 59.5 as 60
        // s.
        return RunDataFormatter.secondesToDisplay(seconds.setScale(0, BigDecimal.ROUND_HALF_UP).longValue(), true);
    }

    private class ViewHolder {
        final TextView rank;
        final TextView initials;
        final TextView name;
        final TextView bib;
        final TextView time;
        final TextView diff;

        ViewHolder(View v) {
            rank = v.findViewById(R.id.leaderboard_item_rank);
            initials = v.findViewById(R.id.leaderboard_item_initials);
            name = v.findViewById(R.id.leaderboard_item_name);
            bib = v.findViewById(R.id.leaderboard_item_bib);
            time = v.findViewById(R.id.leaderboard_item_time);
            diff = v.findViewById(R.id.leaderboard_item_diff);
        }

        void bind(LeaderboardPosition item) {
            // A rank of 0 or below is shown as "-".
            rank.setText(item.Rank > 0 ? String.valueOf(item.Rank) : "-");

            Registration registration = item.Registration;
            if (registration != null) {
                name.setText(registration.DisplayName);
                initials.setText(registration.Initials);
                Drawable background = initials.getBackground();
                if (background != null) {
                    // SRC_IN keeps the background's shape but paints it in the participant's style
                    // colour.
                    background.setColorFilter(registration.getStyleColor(), PorterDuff.Mode.SRC_IN);
                }
                if (registration.Bibtag != null) {
                    bib.setVisibility(View.VISIBLE);
                    // The bib line is the localized short bib label, a space, then the bib tag.
                    bib.setText(mActivity.getString(R.string.bib_short) + " " + registration.Bibtag);
                } else {
                    bib.setVisibility(View.GONE);
                }
            } else {
                // Without a registration the chip code stands in for the name, and the initials
                // and bib are cleared.
                name.setText(item.ChipCode);
                initials.setText("");
                bib.setVisibility(View.GONE);
            }

            // A participant who has not passed yet, or has no time, shows a placeholder and never
            // a gap.
            if (item.NotYetPassed || item.TimeInS == null) {
                time.setText(R.string.event_timing_leaderboard_not_yet_passed);
                diff.setVisibility(View.GONE);
            } else {
                time.setText(formatSeconds(item.TimeInS));
                // The leader (and anyone level with the leader) shows no gap.
                if (item.DiffInS != null && item.DiffInS.signum() > 0) {
                    diff.setVisibility(View.VISIBLE);
                    // The gap gets the same rounding as the time, so 12.6 seconds shows as a plus
                    // sign before 13 seconds.
                    diff.setText("+" + formatSeconds(item.DiffInS));
                } else {
                    diff.setVisibility(View.GONE);
                }
            }
        }
    }
}
