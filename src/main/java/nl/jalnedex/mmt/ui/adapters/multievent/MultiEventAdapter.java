/*
 * Holds the event list shared by the top and bottom adapters: the list as given, and a working
 * copy that the RecyclerView shows. filter rebuilds the working copy from the original list,
 * keeping events whose name or city contains the query, ignoring case. fixedSort reorders the
 * working copy in place. Both tell the view to redraw everything. Binding goes from
 * onBindViewHolder to the holder's bindItem, which caches the event at that position so that a
 * click can pass it to the listener. Subclasses supply onCreateViewHolder and their own holders.
 */
package nl.jalnedex.mmt.ui.adapters.multievent;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.R;

public abstract class MultiEventAdapter extends RecyclerView.Adapter<MultiEventAdapter.MultiEventViewHolder> {
	public class MultiEventViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public final ImageView imageViewLogo;
		public final TextView textViewDateAndLocation;
		protected EventConfigurationModel mItem;

		public MultiEventViewHolder(View itemView) {
			super(itemView);
			imageViewLogo = itemView.findViewById(R.id.image_view_logo);
			textViewDateAndLocation = itemView.findViewById(R.id.text_view_date_and_location);
			// The whole row is clickable, and onClick reports the event last bound to this holder.
			itemView.setOnClickListener(this);
		}

		public void bindItem(int position) {
			mItem = getItem(position);
		}

		@Override
		public void onClick(View view) {
			mListener.onEventSelected(mItem);
		}
	}

	public interface MultiEventAdapterListener {
		void onEventSelected(EventConfigurationModel event);
	}

	/**
	 * Used by subclasses for the date part of the row text: day, full month name and four-digit
	 * year, in the device's default locale.
	 */
	protected SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");

	private List<EventConfigurationModel> mOriginalData;
	private List<EventConfigurationModel> mData;
	private MultiEventAdapterListener mListener;

	public MultiEventAdapter(List<EventConfigurationModel> data, MultiEventAdapterListener listener) {
		// The original list is kept by reference and never changed here; every filter starts from
		// it. mData is a separate copy that filtering and sorting change.
		mOriginalData = data;
		mData = new ArrayList<>(data);
		mListener = listener;
	}

	public void filter(String q) {
		// A null query becomes "", and every string contains "", so an empty query brings back
		// every event.
		mData.clear();
		if (q == null) {
			q = "";
		}
		// Names and cities are compared in lower case, so the query is too
		q = q.toLowerCase();
		for (EventConfigurationModel event : mOriginalData) {
			// An event missing a name or a city is kept whatever the query, since there is nothing
			// to match it against.
			if (event.Configuration.Name == null || event.Configuration.City == null) {
				mData.add(event);
			}
			else if (event.Configuration.Name.toLowerCase().contains(q) || event.Configuration.City.toLowerCase().contains(q)) {
				mData.add(event);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return mData.size();
	}

	private EventConfigurationModel getItem(int position) {
		return mData.get(position);
	}

	@Override
	public void onBindViewHolder(MultiEventViewHolder holder, int position) {
		holder.bindItem(position);
	}

	public void fixedSort(Comparator<EventConfigurationModel> comparator) {
		// Only the shown copy is sorted. A later filter call rebuilds from the unsorted original,
		// so the order is lost unless the sort is applied again.
		Collections.sort(mData, comparator);
		notifyDataSetChanged();
	}
}
