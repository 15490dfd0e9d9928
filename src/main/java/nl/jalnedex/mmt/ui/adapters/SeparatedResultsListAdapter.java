/*
 * Flattens several ResultsAdapters into one list, with a header row before each section's rows.
 * Positions are mapped on every call by walking visibleSections and subtracting each section's
 * size (header plus rows); getItem, getView and getItemViewType all repeat that walk and nothing
 * is cached. Index -1 stands for the personal section built in the constructor, which is listed
 * first and appears only once insert has given it a result. Every child adapter is observed, so a
 * change in any section refreshes the whole list.
 */
package nl.jalnedex.mmt.ui.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.events.ResultsSectionClickEvent;
import nl.sybelix.common.api.models.Event.results.ParticipantResult;
import nl.sybelix.common.api.models.Event.results.RaceResults;
import nl.sybelix.common.util.StringUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * Results in sections, one per race: a header with the race name, then that race's rows. Results
 * handed to insert form a section of their own at the top. Tapping a header that has a results
 * page posts a ResultsSectionClickEvent with its URL.
 */
public class SeparatedResultsListAdapter extends BaseAdapter {

    /**
     * View types must run from 0 to getViewTypeCount() - 1, which getViewTypeCount keeps at two.
     */
    private static final int TYPE_SECTION_HEADER = 0;
    private static final int TYPE_RESULT = 1;

    private final LayoutInflater mInflater;
    private final List<RaceResults> mSections = new ArrayList<>();
    /**
     * Parallel to mSections: addSection appends to both, so index i in one belongs to index i in
     * the other.
     */
    private final List<ResultsAdapter> mAdapters = new ArrayList<>();

    private final RaceResults mPersonalSection;
    private final ResultsAdapter mPersonalAdapter;

    /**
     * Forwards a child's change, for example after mPersonalAdapter.add, so the outer list
     * recounts its rows and headers.
     */
    private final DataSetObserver mSectionObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };

    public SeparatedResultsListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);

        mPersonalSection = new RaceResults();
        mPersonalSection.RaceName = context.getString(R.string.results_followed_participants);
        mPersonalSection.Results = new ArrayList<>();
        // The ResultsAdapter uses mPersonalSection.Results directly, so every result added through
        // it also lands in this section's list.
        mPersonalAdapter = new ResultsAdapter(context, mPersonalSection);
        mPersonalAdapter.registerDataSetObserver(mSectionObserver);
    }

    public void addSection(RaceResults section, ResultsAdapter adapter) {
        mSections.add(section);
        mAdapters.add(adapter);
        adapter.registerDataSetObserver(mSectionObserver);
        notifyDataSetChanged();
    }

    /**
     * Adds the result of a followed participant to the section at the top. A result already there
     * (same chip code) is not added twice.
     */
    public void insert(ParticipantResult result) {
        if (result == null) {
            return;
        }
        // A linear scan by chip code; a result whose chip code is null matches nothing and is
        // always appended.
        for (ParticipantResult existing : mPersonalAdapter.getResults()) {
            if (existing.Chipcode != null && existing.Chipcode.equals(result.Chipcode)) {
                return;
            }
        }
        // add notifies its observers, and through mSectionObserver this adapter too, so no
        // separate notify is needed here.
        mPersonalAdapter.add(result);
    }

    /**
     * The sections that are shown: the personal one only once it has a result.
     */
    private List<Integer> visibleSections() {
        List<Integer> sections = new ArrayList<>();
        if (mPersonalAdapter.getCount() > 0) {
            // -1 marks the personal section; section and adapter pick it out with index < 0.
            sections.add(-1);
        }
        for (int i = 0; i < mSections.size(); i++) {
            sections.add(i);
        }
        return sections;
    }

    private RaceResults section(int index) {
        return index < 0 ? mPersonalSection : mSections.get(index);
    }

    private ResultsAdapter adapter(int index) {
        return index < 0 ? mPersonalAdapter : mAdapters.get(index);
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int index : visibleSections()) {
            // Each section counts one header plus its rows: a personal section with 2 results and
            // one race with 5 give 3 + 6 = 9.
            count += 1 + adapter(index).getCount();
        }
        return count;
    }

    /**
     * Returns the RaceResults of a header row and the ParticipantResult of a result row.
     */
    @Override
    public Object getItem(int position) {
        // With section sizes 3 and 6, position 4 skips the first section (4 - 3 = 1) and returns
        // the second section's result 0, while position 3 drops to 0 and returns the second
        // header. A position past the last row gives null.
        for (int index : visibleSections()) {
            int size = 1 + adapter(index).getCount();
            if (position == 0) {
                return section(index);
            }
            if (position < size) {
                return adapter(index).getItem(position - 1);
            }
            position -= size;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The type follows from getItem, so each call repeats the walk over the sections.
        return getItem(position) instanceof RaceResults ? TYPE_SECTION_HEADER : TYPE_RESULT;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers are disabled, so the list's item clicks come only from result rows; header taps
        // go through the listener that getHeaderView sets.
        return getItemViewType(position) == TYPE_RESULT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (int index : visibleSections()) {
            int size = 1 + adapter(index).getCount();
            if (position == 0) {
                return getHeaderView(section(index), convertView, parent);
            }
            if (position < size) {
                // ListView recycles per view type, so the convertView passed on to the child is a
                // recycled result row or null.
                return adapter(index).getView(position - 1, convertView, parent);
            }
            position -= size;
        }
        return null;
    }

    private View getHeaderView(final RaceResults section, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.results_list_section_header, parent, false);
        }
        TextView title = convertView.findViewById(R.id.results_section_title);
        View allResults = convertView.findViewById(R.id.results_section_all_results);
        title.setText(section.RaceName);

        // The listener is set or cleared on every bind because convertView can be a recycled
        // header of another section; clearing it keeps a header without a URL from posting the
        // previous section's URL.
        if (StringUtil.isNotNullOrEmpty(section.ResultsUrl)) {
            allResults.setVisibility(View.VISIBLE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new ResultsSectionClickEvent(section.ResultsUrl));
                }
            });
        } else {
            allResults.setVisibility(View.GONE);
            convertView.setOnClickListener(null);
            // setOnClickListener makes the view clickable even when it is given null, so clickable
            // is turned off afterwards.
            convertView.setClickable(false);
        }
        return convertView;
    }
}
