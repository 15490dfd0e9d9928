/*
 * Base for tiles that preview the newest item of a social feed; subclasses supply the header text,
 * the empty-state text and the request through three abstract hooks. setup inflates the layout and
 * sets the default header during construction. onLoad may replace the header with the tile's
 * title, starts the request and keeps its Call. The callback hides the progress bar and shows
 * either the item picked by latest or the empty state, and onDetachedFromWindow cancels the kept
 * call once the tile leaves the window.
 */
package nl.jalnedex.mmt.ui.cards;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.interfaces.LoadTile;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.Event.EventNewsModel;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.util.StringUtil;

import retrofit2.Call;

/**
 * Overview tile that previews the latest update of a social feed (Facebook or Twitter): author,
 * text, date and the author's picture. A tap on the tile is handled by EventHomeFragment, which
 * opens the feed's update list.
 */
abstract class OverviewUpdatesCard extends FrameLayout implements LoadTile {
    private ProgressBar mProgressBar;
    private TextView txtHeader;
    private TextView txtAuthor;
    private TextView txtText;
    private TextView txtDate;
    private ImageView imgAuthor;
    /**
     * Holds the call from the latest onLoad only, so only that request is cancelled on detach.
     */
    private Call getUpdatesCall;

    OverviewUpdatesCard(Context context) {
        super(context);
        setup();
    }

    OverviewUpdatesCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    OverviewUpdatesCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        View view = inflate(getContext(), R.layout.tile_social_updates, this);
        mProgressBar = view.findViewById(R.id.tile_generic_progress_indicator);
        txtHeader = view.findViewById(R.id.tile_updates_header);
        txtAuthor = view.findViewById(R.id.tile_updates_author);
        txtText = view.findViewById(R.id.tile_updates_text);
        txtDate = view.findViewById(R.id.tile_updates_date);
        imgAuthor = view.findViewById(R.id.tile_updates_author_image);
        // headerText runs here, inside the base constructor, before any subclass fields are set;
        // the subclasses return constant resource ids.
        txtHeader.setText(headerText());
    }

    /** The tile header when the server gives no title. */
    abstract int headerText();

    /** The text shown when the feed has no updates. */
    abstract int noUpdatesText();

    /** Starts the request for the feed. */
    abstract Call loadUpdates(int eventId, ApiCallback<EventNewsModel> callback);

    @Override
    public void onLoad(Fragment fragment, EventConfigurationModel.EventTileSummary tileSummary) {
        if (tileSummary != null && StringUtil.isNotNullOrEmpty(tileSummary.Title)) {
            txtHeader.setText(tileSummary.Title);
        }
        // The event id comes from the app's event configuration, not from the tile summary.
        int eventId = EventAppConfigManager.getInstance(fragment.getContext()).getEventConfigurationModel().Configuration.Id;
        // The call is kept so that onDetachedFromWindow can cancel it.
        getUpdatesCall = loadUpdates(eventId, new ApiCallback<EventNewsModel>() {
            @Override
            public void onSuccess(EventNewsModel result) {
                if (getContext() == null)
                    return;
                mProgressBar.setVisibility(View.GONE);
                // A null result, or one whose items give no pick, ends in the same empty state as
                // a failure.
                showUpdate(result == null ? null : latest(result));
            }

            @Override
            public void onFailure(Throwable error) {
                if (getContext() != null) {
                    mProgressBar.setVisibility(View.GONE);
                    // A failed request shows the same empty state as a feed without items.
                    showUpdate(null);
                }
            }
        });
    }

    /**
     * The newest item by date. Items without a date count as older than dated ones; among equals
     * the first in the list wins.
     */
    private static EventNewsModel.EventNewsItem latest(EventNewsModel model) {
        EventNewsModel.EventNewsItem newest = null;
        // A feed without an item list counts as having no updates, and showUpdate then shows the
        // empty state.
        if (model.Items == null)
            return null;
        for (EventNewsModel.EventNewsItem item : model.Items) {
            if (item == null)
                continue;
            // For items A (no date), B (dated t1), C (dated t2, after t1) and D (dated t2): A is
            // taken first, B replaces it because it has a date, C replaces B because it is after,
            // and D is not after C, so C is returned.
            if (newest == null || (item.Date != null && (newest.Date == null || item.Date.after(newest.Date))))
                newest = item;
        }
        return newest;
    }

    private void showUpdate(EventNewsModel.EventNewsItem item) {
        if (item == null) {
            // Author, date and picture are hidden so that only the empty-state text shows.
            txtText.setText(noUpdatesText());
            txtAuthor.setVisibility(View.GONE);
            txtDate.setVisibility(View.GONE);
            imgAuthor.setVisibility(View.GONE);
            return;
        }
        // The summary is preferred, and the title is shown when the summary is empty.
        txtText.setText(StringUtil.isNotNullOrEmpty(item.Summary) ? item.Summary : item.Title);

        String author = StringUtil.isNotNullOrEmpty(item.AuthorNickname) ? item.AuthorNickname : item.Author;
        txtAuthor.setText(author);
        txtAuthor.setVisibility(StringUtil.isNotNullOrEmpty(author) ? View.VISIBLE : View.GONE);

        // Date and time are joined with a space, either one is shown alone, and the date line is
        // hidden when both are missing: no date with a time of "10:15" shows "10:15".
        String date = item.DateForDisplay == null ? "" : item.DateForDisplay;
        if (StringUtil.isNotNullOrEmpty(item.TimeForDisplay))
            date = date.isEmpty() ? item.TimeForDisplay : date + " " + item.TimeForDisplay;
        txtDate.setText(date);
        txtDate.setVisibility(date.isEmpty() ? View.GONE : View.VISIBLE);

        if (StringUtil.isNotNullOrEmpty(item.AuthorProfileImageUrl)) {
            imgAuthor.setVisibility(View.VISIBLE);
            PicassoWrapper.with(getContext()).load(item.AuthorProfileImageUrl).fit().centerCrop().into(imgAuthor);
        } else {
            imgAuthor.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling on detach ends the request once the tile has left the window; a tile whose
        // onLoad never ran holds no call.
        if (getUpdatesCall != null)
            getUpdatesCall.cancel();
    }
}
