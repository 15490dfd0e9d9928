package nl.jalnedex.mmt.events.live;

import android.content.Context;

import nl.jalnedex.mmt.api.models.livenew.FollowRequest;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;

public class FollowRequestEvent {

    public boolean follow;
    public Registration registration;
    public FollowRequest followRequest;
    /**
     * Holds the Context reference for as long as this event object lives.
     */
    public Context context;

    public FollowRequestEvent(Context context, boolean onlyFollowers, Registration registration, FollowRequest followRequest){
        this.context = context;
        // follow takes the value passed as onlyFollowers; nothing else is derived from it.
        follow = onlyFollowers;
        this.registration = registration;
        this.followRequest = followRequest;
    }
}
