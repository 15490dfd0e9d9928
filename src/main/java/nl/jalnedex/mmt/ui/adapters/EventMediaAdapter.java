/*
 * Binds each cell to the item at the same position in mModel.Items. The isVideo flag, fixed at
 * construction, decides for the whole grid whether the play mark is shown. Each holder keeps the
 * item it was last bound to, so a tap on a recycled cell posts the item currently on screen, not
 * the one the holder was created for. The click reaches its receiver only through the default
 * EventBus.
 */
package nl.jalnedex.mmt.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.events.EventMediaClickEvent;
import nl.sybelix.common.api.models.Event.EventMediaModel;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.util.StringUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * Grid cells of the event's photos or videos: the preview, the title and, for videos, a play
 * mark. A tap posts an EventMediaClickEvent with the item, which EventMediaFragment opens.
 */
public class EventMediaAdapter extends RecyclerView.Adapter<EventMediaAdapter.MediaViewHolder> {

    private final Context mContext;
    private final EventMediaModel mModel;
    private final boolean mIsVideo;

    public class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageView preview;
        public final TextView title;
        public final ImageView playMark;
        /**
         * Set in onBindViewHolder and null until then; a tap before binding would post an event
         * with a null item.
         */
        private EventMediaModel.EventMediaItem item;

        public MediaViewHolder(View itemView) {
            super(itemView);
            preview = itemView.findViewById(R.id.event_media_item_image);
            title = itemView.findViewById(R.id.event_media_item_title);
            playMark = itemView.findViewById(R.id.event_media_item_play);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            EventBus.getDefault().post(new EventMediaClickEvent(item));
        }
    }

    public EventMediaAdapter(Context context, EventMediaModel model, boolean isVideo) {
        mContext = context;
        mModel = model;
        mIsVideo = isVideo;
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_event_media, parent, false);
        return new MediaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        EventMediaModel.EventMediaItem item = mModel.Items.get(position);
        holder.item = item;
        holder.title.setText(item.Title);
        // An empty title is hidden so the cell has no blank text row.
        holder.title.setVisibility(StringUtil.isNotNullOrEmpty(item.Title) ? View.VISIBLE : View.GONE);
        holder.playMark.setVisibility(mIsVideo ? View.VISIBLE : View.GONE);
        if (StringUtil.isNotNullOrEmpty(item.PreviewUrl)) {
            PicassoWrapper.with(mContext).load(item.PreviewUrl).fit().centerCrop().into(holder.preview);
        } else {
            // Holders are reused, so without clearing, a cell with no preview would keep the
            // picture of the item it showed before.
            holder.preview.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        // A null model or item list counts as an empty grid. onBindViewHolder reads mModel.Items
        // without a check and relies on this count being 0 in those cases.
        return mModel == null || mModel.Items == null ? 0 : mModel.Items.size();
    }
}
