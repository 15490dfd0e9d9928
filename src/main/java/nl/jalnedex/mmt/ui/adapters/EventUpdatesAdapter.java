/*
 * One adapter serves several kinds of update list. The newsSource given at construction is
 * compared with EventUpdatesFragment's FACEBOOK, TWITTER and NOTIFICATIONS constants to choose how
 * the author is written, whether like and comment counts appear and whether the new mark is used.
 * Binding sets every text and image view's visibility from its own value, so a recycled card never
 * keeps fields from the item it showed before. Taps go through the activity's replaceFragment into
 * the main container, using the item the holder was last bound to.
 */
package nl.jalnedex.mmt.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.fragments.BrowserFragment;
import nl.jalnedex.mmt.fragments.event.content.EventUpdatesFragment;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.api.models.Event.EventNewsModel;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.util.StringUtil;

/**
 * Cards of an update list: news, Facebook or Twitter posts, or notifications. A card shows the
 * author with picture, the date, title, text and image; posts also show their likes and comments,
 * and the newest notifsCounter notifications are marked as new. A tap opens the item's Url in the
 * in-app browser.
 */
public class EventUpdatesAdapter extends RecyclerView.Adapter<EventUpdatesAdapter.UpdateViewHolder> {

    private final BaseActivity mActivity;
    private final List<EventNewsModel.EventNewsItem> mItems;
    private final int mNewsSource;
    /**
     * Counts from the top of the list: with a value of 3, positions 0, 1 and 2 get the new mark,
     * and only on the notifications list.
     */
    private final int mNotifsCounter;

    public class UpdateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageView authorImage;
        public final TextView author;
        public final TextView date;
        public final TextView title;
        public final TextView summary;
        public final ImageView image;
        public final TextView counts;
        public final TextView newMark;
        private EventNewsModel.EventNewsItem item;

        public UpdateViewHolder(View itemView) {
            super(itemView);
            authorImage = itemView.findViewById(R.id.update_card_author_image);
            author = itemView.findViewById(R.id.update_card_author);
            date = itemView.findViewById(R.id.update_card_date);
            title = itemView.findViewById(R.id.update_card_title);
            summary = itemView.findViewById(R.id.update_card_summary);
            image = itemView.findViewById(R.id.update_card_image);
            counts = itemView.findViewById(R.id.update_card_counts);
            newMark = itemView.findViewById(R.id.update_card_new);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Items without a Url ignore the tap. The browser title falls back to the generic
            // latest_updates string when the item has no title.
            if (item != null && StringUtil.isNotNullOrEmpty(item.Url)) {
                String title = StringUtil.isNotNullOrEmpty(item.Title) ? item.Title : mActivity.getString(R.string.latest_updates);
                mActivity.replaceFragment(R.id.main_activity_container, BrowserFragment.newInstance(title, item.Url, false), true);
            }
        }
    }

    public EventUpdatesAdapter(BaseActivity activity, List<EventNewsModel.EventNewsItem> items, int newsSource, int notifsCounter) {
        mActivity = activity;
        mItems = items;
        mNewsSource = newsSource;
        mNotifsCounter = notifsCounter;
    }

    @Override
    public UpdateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_event_update, parent, false);
        return new UpdateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(UpdateViewHolder holder, int position) {
        EventNewsModel.EventNewsItem item = mItems.get(position);
        holder.item = item;

        // Prefers the full author name and falls back to the nickname. On Twitter, when both are
        // present they are combined, for example "Author @nick".
        String author = StringUtil.isNotNullOrEmpty(item.Author) ? item.Author : item.AuthorNickname;
        if (mNewsSource == EventUpdatesFragment.TWITTER && StringUtil.isNotNullOrEmpty(item.AuthorNickname) && StringUtil.isNotNullOrEmpty(item.Author))
            author = item.Author + " @" + item.AuthorNickname;
        setText(holder.author, author);

        // Date and time are joined with a space. Either one appears alone when the other is
        // missing, and the field is hidden when both are missing.
        String date = item.DateForDisplay == null ? "" : item.DateForDisplay;
        if (StringUtil.isNotNullOrEmpty(item.TimeForDisplay))
            date = date.isEmpty() ? item.TimeForDisplay : date + " " + item.TimeForDisplay;
        setText(holder.date, date);
        setText(holder.title, item.Title);
        setText(holder.summary, item.Summary);

        loadImage(holder.authorImage, item.AuthorProfileImageUrl);
        loadImage(holder.image, item.ImageUrl);

        // Only social posts carry like and comment counts; other sources hide the counts line
        // entirely.
        if (mNewsSource == EventUpdatesFragment.FACEBOOK || mNewsSource == EventUpdatesFragment.TWITTER) {
            holder.counts.setVisibility(View.VISIBLE);
            // The resource string holds likes and comments placeholders that StringFormatter fills
            // with the item's counts.
            holder.counts.setText(StringFormatter.fromResource(mActivity, R.string.event_updates_likes_comments)
                    .with("likes", Integer.toString(item.LikeCount))
                    .with("comments", Integer.toString(item.CommentCount))
                    .toString());
        } else {
            holder.counts.setVisibility(View.GONE);
        }

        // Notification cards past mNotifsCounter, and every card of other sources, have the mark
        // hidden again, which matters when holders are recycled.
        holder.newMark.setVisibility(mNewsSource == EventUpdatesFragment.NOTIFICATIONS && position < mNotifsCounter ? View.VISIBLE : View.GONE);
    }

    private static void setText(TextView view, String text) {
        // Hiding empty texts collapses their space in the card instead of leaving blank lines.
        view.setText(text);
        view.setVisibility(StringUtil.isNotNullOrEmpty(text) ? View.VISIBLE : View.GONE);
    }

    /**
     * Without a URL the view is only hidden, and the old bitmap stays behind it. This is enough
     * because a later bind with a URL loads a new image before the view is shown.
     */
    private void loadImage(ImageView view, String url) {
        if (StringUtil.isNotNullOrEmpty(url)) {
            view.setVisibility(View.VISIBLE);
            PicassoWrapper.with(mActivity).load(url).fit().centerCrop().into(view);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as an empty one.
        return mItems == null ? 0 : mItems.size();
    }
}
