/*
 * Carries a follow or unfollow request together with a context, the participant's registration and
 * the follow request model, all as public fields set by the one constructor.
 */
package nl.jalnedex.mmt.events.live;

import android.content.Context;

import nl.jalnedex.mmt.api.models.livenew.FollowRequest;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;

public class FollowRequestEvent {

    public boolean follow;
    public Registration registration;
    public FollowRequest followRequest;
    /**
     * Stored as given, so the event keeps a reference to this context for as long as the event
     * itself is held.
     */
    public Context context;

    public FollowRequestEvent(Context context, boolean follow, Registration registration, FollowRequest followRequest){
        this.context = context;
        // True follows the participant, false stops following; nothing else is derived from it.
        this.follow = follow;
        this.registration = registration;
        this.followRequest = followRequest;
    }
}
