/*
 * Fits the shared social-updates tile to the Facebook feed. The base class reads the header and
 * empty-state strings from these hooks and calls loadUpdates from onLoad to fetch the feed through
 * EventInfoServiceApi. OverviewUpdatesCard holds the request handling, the choice of the newest
 * item and its display.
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
 * Tile with the latest update of the event's Facebook feed (event/facebookupdates). A tap opens the
 * Facebook update list.
 */
public class OverviewFacebookCard extends OverviewUpdatesCard {

    public OverviewFacebookCard(Context context) {
        super(context);
    }

    public OverviewFacebookCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverviewFacebookCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The base constructor's setup calls this before the subclass constructor body runs, so it
     * must not depend on fields of this class.
     */
    @Override
    int headerText() {
        return R.string.facebook;
    }

    @Override
    int noUpdatesText() {
        return R.string.event_news_facebook_no_updates;
    }

    @Override
    Call loadUpdates(int eventId, ApiCallback<EventNewsModel> callback) {
        return EventInfoServiceApi.GetEventFacebookUpdates(eventId, callback);
    }
}
