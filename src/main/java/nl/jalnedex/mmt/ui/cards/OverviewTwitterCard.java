/*
 * Supplies the Twitter-specific parts of an updates tile to its parent card class: the header
 * string, the text shown when the feed has no updates, and the request that loads the event's
 * Twitter updates.
 */
package nl.jalnedex.mmt.ui.cards;

import android.content.Context;
import android.util.AttributeSet;

import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.EventInfoServiceApi;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.Event.EventNewsModel;

import retrofit2.Call;

/**
 * Tile with the latest update of the event's Twitter feed (event/twitterupdates). A tap opens the
 * Twitter update list.
 */
public class OverviewTwitterCard extends OverviewUpdatesCard {

    public OverviewTwitterCard(Context context) {
        super(context);
    }

    public OverviewTwitterCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverviewTwitterCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    int headerText() {
        return R.string.twitter;
    }

    @Override
    int noUpdatesText() {
        return R.string.event_news_twitter_no_updates;
    }

    /**
     * Passes the event id and callback straight to the event info API and returns the Call it
     * makes.
     */
    @Override
    Call loadUpdates(int eventId, ApiCallback<EventNewsModel> callback) {
        return EventInfoServiceApi.GetEventTwitterUpdates(eventId, callback);
    }
}
