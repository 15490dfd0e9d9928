/*
 * Shows event configurations as a vertical list of plain rows, each with the event name and a
 * date-and-city line. The list data, filtering, sorting and click handling come from
 * MultiEventAdapter. onCreateViewHolder inflates the bottom row layout. Each ViewHolder.bindItem
 * first lets the base class store the item, then fills its own views from that item. The nested
 * LayoutManager turns off scrolling and sizes the list to hold every row, so the list can sit
 * inside another scrolling container.
 */
package nl.jalnedex.mmt.ui.adapters.multievent;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.R;

public class BottomMultiEventAdapter extends MultiEventAdapter {
	public class ViewHolder extends MultiEventAdapter.MultiEventViewHolder {
		public final TextView textViewName;

		public ViewHolder(View itemView) {
			super(itemView);
			textViewName = itemView.findViewById(R.id.text_view_name);
		}

		@Override
		public void bindItem(int position) {
			// super.bindItem must run first, because it sets mItem, which the lines below read.
			super.bindItem(position);
			textViewName.setText(mItem.Configuration.Name);
			// Date first, then city. The top adapter uses the opposite order. An event without a
			// date yet shows its city alone.
			textViewDateAndLocation.setText(mItem.Configuration.EventDateUtc == null ? mItem.Configuration.City
					: String.format("%s, %s", sdf.format(mItem.Configuration.EventDateUtc), mItem.Configuration.City));
		}
	}

	private int primaryColor;


	public BottomMultiEventAdapter(List<EventConfigurationModel> data, MultiEventAdapterListener listener) {

		super(data, listener);
	}


	@Override
	public MultiEventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The theme's primary colour is read only once, when the first view holder is created.
		// Zero means it has not been read yet, and if reading it throws, black is stored instead.
		if (primaryColor == 0) {
			try {
				TypedValue typedValue = new TypedValue();
				TypedArray a = parent.getContext().obtainStyledAttributes(typedValue.data,
						new int[] {
								android.R.attr.colorPrimary});
				primaryColor = a.getColor(0, 0);
				a.recycle();
			}
			catch (Exception e) {
				primaryColor = Color.BLACK;
			}
		}
		return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_multi_event_bottom, parent, false));
	}

	public static class LayoutManager extends LinearLayoutManager {
		private int itemHeight;

		public LayoutManager(Context context) {
			super(context, LinearLayoutManager.VERTICAL, false);
			itemHeight = context.getResources().getDimensionPixelSize(R.dimen.list_item_height);
		}

		@Override
		public boolean canScrollVertically() {
			return false;
		}

		@Override
		public void setMeasuredDimension(int widthSize, int heightSize) {
			// The proposed height is ignored. The list reports row count times the fixed row
			// height instead, so 4 rows of 72 px give 288 px and an empty list measures 0.
			super.setMeasuredDimension(widthSize, getItemCount() * itemHeight);
		}
	}
}
