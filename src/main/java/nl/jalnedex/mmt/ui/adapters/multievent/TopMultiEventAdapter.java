/*
 * Shows event configurations as a vertical list in which the first row is taller than the rest,
 * each row with a logo, a background photo and a city-and-date line, built on MultiEventAdapter.
 * bindItem sizes the row and its logo by position, loads both images with Picasso and sets the
 * text. The nested LayoutManager turns off scrolling and measures the list as one big row plus
 * small rows, matching the heights bindItem applies. That lets the list show every row at full
 * height inside another container.
 */
package nl.jalnedex.mmt.ui.adapters.multievent;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.List;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.R;

public class TopMultiEventAdapter extends MultiEventAdapter {
	public class ViewHolder extends MultiEventAdapter.MultiEventViewHolder {
		public final ImageView imageViewBg;

		public ViewHolder(View itemView) {
			super(itemView);
			imageViewBg = itemView.findViewById(R.id.image_view_bg);
		}

		@Override
		public void bindItem(int position) {
			super.bindItem(position);
			final int sizeRes;
			// The height is chosen on every bind, not when the holder is created, because a
			// recycled holder can move between the first position and a later one.
			if (position == 0) {
				sizeRes = R.dimen.multievent_list_top_row_height_big;
			}
			else {
				sizeRes = R.dimen.multievent_list_top_row_height_small;
			}
			final int size = itemView.getResources().getDimensionPixelSize(sizeRes);
			ViewGroup.LayoutParams layoutParams;
			layoutParams = itemView.getLayoutParams();
			layoutParams.height = size;
			itemView.setLayoutParams(layoutParams);
			// The logo gets the same height as its row, so it fills the row whether that row is
			// big or small.
			layoutParams = imageViewLogo.getLayoutParams();
			layoutParams.height = size;
			imageViewLogo.setLayoutParams(layoutParams);

			// The logo uses the menu photo URL and the background uses the top photo URL, each
			// loaded into its own view.
			Picasso.with(itemView.getContext()).load(mItem.Configuration.MenuPhotoUrl).into(imageViewLogo);
			Picasso.with(itemView.getContext()).load(mItem.Configuration.TopPhotoUrl).into(imageViewBg);

			// City first, then date, the reverse of the bottom list. An event without a date yet
			// shows its city alone.
			textViewDateAndLocation.setText(mItem.Configuration.EventDateUtc == null ? mItem.Configuration.City
					: String.format("%s, %s", mItem.Configuration.City, sdf.format(mItem.Configuration.EventDateUtc)));
		}
	}

	public TopMultiEventAdapter(List<EventConfigurationModel> data, MultiEventAdapterListener listener) {
		super(data, listener);
	}

	@Override
	public MultiEventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_multi_event_top, parent, false));
	}

	public static class LayoutManager extends LinearLayoutManager {
		private int bigHeight, smallHeight;

		public LayoutManager(Context context) {
			super(context, LinearLayoutManager.VERTICAL, false);
			bigHeight = context.getResources().getDimensionPixelSize(R.dimen.multievent_list_top_row_height_big);
			smallHeight = context.getResources().getDimensionPixelSize(R.dimen.multievent_list_top_row_height_small);
		}

		@Override
		public boolean canScrollVertically() {
			return false;
		}

		@Override
		public void setMeasuredDimension(int widthSize, int heightSize) {
			// For example, 3 items give big + 2 × small, 1 item gives big alone, and 0 items
			// measure 0, so the list matches the per-row heights set in bindItem.
			int itemCount = getItemCount();
			int height = 0;
			if (itemCount > 0) {
				height += bigHeight;
			}
			if (itemCount > 1) {
				height += smallHeight * (itemCount - 1);
			}
			super.setMeasuredDimension(widthSize, height);
		}
	}
}
