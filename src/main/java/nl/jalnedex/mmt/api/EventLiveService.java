/*
 * Declares the Retrofit endpoints for live event data: leaderboards, results, participant search,
 * follow state, positions and event status, all under api/v1 and keyed by event id. Paths are
 * resolved against the client's base URL, except the two that start with a slash; Retrofit
 * resolves those from the host root and drops any path in the base URL. List and Set query
 * parameters go out as one repeated parameter per element.
 */
package nl.jalnedex.mmt.api;

import java.util.List;
import java.util.Set;

import nl.jalnedex.mmt.api.models.FollowStatusResponse;
import nl.jalnedex.mmt.api.models.livenew.FindParticipantsResponse;
import nl.jalnedex.mmt.api.models.livenew.FollowRequest;
import nl.jalnedex.mmt.api.models.livenew.GetPositionResponse;
import nl.sybelix.common.api.models.Event.leaderboards.GetLeaderboardListResponse;
import nl.sybelix.common.api.models.Event.leaderboards.GetLeaderboardResponse;
import nl.sybelix.common.api.models.Event.results.GetOverallResultsResponse;
import nl.sybelix.common.api.models.Event.results.GetPersonalResultsResponse;
import nl.sybelix.common.api.models.Event.results.GetSearchResultsResponse;
import nl.sybelix.common.api.models.GenericModel;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface EventLiveService {
	@GET("api/v1/leaderboard/list/{eventId}")
	Call<GetLeaderboardListResponse> getLeaderboardList(@Path("eventId") int eventId);

	@GET("api/v1/leaderboard/merged/{eventId}/definition/{leaderboardId}")
	Call<GetLeaderboardResponse> getLeaderboard(@Path("eventId") int eventId, @Path("leaderboardId") long leaderboardId);

	@GET("api/v1/results/{eventId}/overall")
	Call<GetOverallResultsResponse> getResults(@Path("eventId") int eventId);

	/**
	 * Each chip code becomes its own chipcodes parameter, so ["A","B"] gives
	 * ?chipcodes=A&chipcodes=B.
	 */
	@GET("api/v1/results/{eventId}/find/chipcodes")
	Call<GetSearchResultsResponse> getResultByChipcode(@Path("eventId") int eventId, @Query("chipcodes") List<String> chipcodes);

    @GET("api/v1/results/{eventId}/search")
    Call<GetSearchResultsResponse> getResultsByNameOrBib(@Path("eventId") int eventId, @Query("q") String query);

	/**
	 * A Set cannot hold duplicate ids, and the repeated id parameters follow the set's iteration
	 * order.
	 */
	@GET("api/v1/results/{eventId}/find/externalIds")
	Call<GetPersonalResultsResponse> getResultsByExternalId(@Path("eventId") int eventId, @Query("id") Set<String> externalIds);

	@GET("api/v1/event/{eventId}/registration/{externalId}/followstatus")
	Call<FollowStatusResponse> getFollowStatus(@Path("eventId") int eventId, @Path("externalId") String externalId);

	/**
	 * The leading slash makes this path start at the host root, unlike the paths around it.
	 */
	@GET("/api/v1/participants/{eventId}/get")
	Call<FindParticipantsResponse> FindParticipantsByExternalId(@Path("eventId") int eventId, @Query("id") List<String> externalIds);

	@GET("api/v1/participants/{eventId}")
	Call<FindParticipantsResponse> FindParticipants(@Path("eventId") int eventId, @Query("q") String query);

	/**
	 * The FollowRequest is serialized as the POST body; Unfollow below sends no body.
	 */
	@POST("api/v1/participants/{eventId}/follow/{externalId}")
	Call<GenericModel> Follow(@Path("eventId") int eventId, @Path("externalId") String externalId, @Body FollowRequest request);

	@POST("api/v1/participants/{eventId}/unfollow/{externalId}")
	Call<GenericModel> Unfollow(@Path("eventId") int eventId, @Path("externalId") String externalId);

	/**
	 * cc repeats once per chip code and t carries compareTime as given; a null compareTime leaves
	 * t out.
	 */
	@GET("api/v1/position/{eventId}")
	Call<GetPositionResponse> GetParticipantPositions(@Path("eventId") int eventId, @Query("cc") List<String> chipCodes, @Query("t") String compareTime);

    /**
     * Returns the same response type as GetParticipantPositions; like
     * FindParticipantsByExternalId, its path starts at the host root.
     */
    @GET("/api/v1/event/{eventId}/status")
    Call<GetPositionResponse> getEventStatus(@Path("eventId") int eventId);


}
