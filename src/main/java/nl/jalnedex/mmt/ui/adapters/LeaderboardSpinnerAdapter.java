/*
 * Supplies leaderboard definitions to a spinner, binding each definition's name into both the
 * closed view and the dropdown rows through one shared bind routine. A null list is swapped for an
 * empty ArrayList before it reaches ArrayAdapter, so the spinner shows no entries. bind treats the
 * category view as optional, so a layout without it shows the name alone.
 */
package nl.jalnedex.mmt.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.mmt.R;
import nl.sybelix.common.api.models.Event.leaderboards.LeaderboardDefinition;
import nl.sybelix.common.util.StringUtil;

/**
 * The leaderboards of the event for the race spinner. A null list gives an empty spinner.
 */
public class LeaderboardSpinnerAdapter extends ArrayAdapter<LeaderboardDefinition> {

    private final LayoutInflater mInflater;

    public LeaderboardSpinnerAdapter(Activity activity, List<LeaderboardDefinition> definitions) {
        super(activity, R.layout.leaderboard_spinner_item,
                definitions != null ? definitions : new ArrayList<LeaderboardDefinition>());
        mInflater = LayoutInflater.from(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, R.layout.leaderboard_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, R.layout.leaderboard_spinner_dropdown_item);
    }

    /**
     * A recycled convertView is reused as it is, so the layout argument only decides what gets
     * inflated for a fresh row.
     */
    private View bind(int position, View convertView, ViewGroup parent, int layout) {
        if (convertView == null) {
            convertView = mInflater.inflate(layout, parent, false);
        }
        LeaderboardDefinition definition = getItem(position);
        TextView name = convertView.findViewById(R.id.leaderboard_spinner_name);
        name.setText(definition.Name);

        // The dropdown also names the category the leaderboard is limited to, if any.
        TextView category = convertView.findViewById(R.id.leaderboard_spinner_category);
        // findViewById returns null when the inflated layout has no category view, and then only
        // the name is bound.
        if (category != null) {
            if (StringUtil.isNotNullOrEmpty(definition.Category)) {
                category.setVisibility(View.VISIBLE);
                category.setText(definition.Category);
            } else {
                // GONE rather than empty text, so a recycled row that showed a category before
                // neither keeps that text nor keeps its space.
                category.setVisibility(View.GONE);
            }
        }
        return convertView;
    }
}
