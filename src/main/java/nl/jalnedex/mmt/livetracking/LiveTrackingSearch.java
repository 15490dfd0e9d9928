/*
 * Searches the current event's participants for a query text and reports the result on the default
 * EventBus. On success it posts the FindParticipantsResponse; on failure it posts a LiveErrorEvent
 * with SEARCH_ERROR. When saving is requested, each registration found is passed to
 * FollowRequestHelper.followParticipant before the response is posted, so subscribers receive it
 * only after those calls return.
 */
package nl.jalnedex.mmt.livetracking;

import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.api.EventLiveServiceApi;
import nl.jalnedex.mmt.api.models.livenew.FindParticipantsResponse;
import nl.jalnedex.mmt.api.models.livenew.FollowRequest;
import nl.jalnedex.mmt.events.live.LiveErrorEvent;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;

import org.greenrobot.eventbus.EventBus;

public class LiveTrackingSearch
{
	/**
	 * Passes true for saveInPreferencesOnBackend.
	 */
	public static void findParticipants(String query, boolean saveInPreferences)
	{
		findParticipants(query, saveInPreferences, true);
	}

	public static void findParticipants(String query, final boolean saveInPreferences, final boolean saveInPreferencesOnBackend)
	{
		final MmtApplication app = MmtApplication.getApp();

		final ApiCallback<FindParticipantsResponse> searchCallback = new ApiCallback<FindParticipantsResponse>()
		{
			@Override
			public void onSuccess(FindParticipantsResponse findParticipantsResponse)
			{
				// A null response posts nothing, so subscribers get neither a result nor an error.
				if (findParticipantsResponse != null)
				{
					if (findParticipantsResponse.Registrations.isEmpty())
					{
						EventBus.getDefault().post(findParticipantsResponse);
					}
					else
					{

						for (Registration newParticipant : findParticipantsResponse.Registrations)
						{
							// Null entries are skipped, and each participant gets its own new,
							// empty FollowRequest.
							if (newParticipant != null && saveInPreferences)
							{
								FollowRequestHelper.followParticipant(app.getApplicationContext(), newParticipant, new FollowRequest(), saveInPreferencesOnBackend);
							}
						}

						EventBus.getDefault().post(findParticipantsResponse);
					}
				}
			}

			@Override
			public void onFailure(Throwable error)
			{
				EventBus.getDefault().post(new LiveErrorEvent(LiveErrorEvent.SEARCH_ERROR, error));
			}
		};

		// The search is limited to the event id the application holds at call time.
		EventLiveServiceApi.FindParticipants(app.getEventId(), query, searchCallback);
	}


}
