/*
 * Wraps each EventLiveService endpoint in a static helper that takes the call from
 * MmtRetrofitApiClient's live service, enqueues it with the caller's ApiCallback and returns it so
 * the caller can cancel it. Arguments pass straight to the interface, so list and set values
 * become repeated query parameters there. Follow is the only helper that changes its input: it
 * writes the app's LCID onto the request body before sending. A returned call is already enqueued
 * and cannot be started again.
 */
package nl.jalnedex.mmt.api;

import java.util.List;
import java.util.Set;

import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.api.models.FollowStatusResponse;
import nl.jalnedex.mmt.api.models.livenew.FindParticipantsResponse;
import nl.jalnedex.mmt.api.models.livenew.FollowRequest;
import nl.jalnedex.mmt.api.models.livenew.GetPositionResponse;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.Event.leaderboards.GetLeaderboardListResponse;
import nl.sybelix.common.api.models.Event.leaderboards.GetLeaderboardResponse;
import nl.sybelix.common.api.models.Event.results.GetOverallResultsResponse;
import nl.sybelix.common.api.models.Event.results.GetPersonalResultsResponse;
import nl.sybelix.common.api.models.Event.results.GetSearchResultsResponse;
import nl.sybelix.common.api.models.GenericModel;

import retrofit2.Call;

public class EventLiveServiceApi {

    /**
     * The service is fetched on each call; the response or failure reaches the caller only through
     * the callback, after this method has returned.
     */
    public static Call<GetLeaderboardListResponse> getLeaderboardList(int eventId, ApiCallback<GetLeaderboardListResponse> callback) {
        Call<GetLeaderboardListResponse> call = MmtRetrofitApiClient.getLiveService().getLeaderboardList(eventId);
        call.enqueue(callback);
        return call;
    }

    public static Call<GetLeaderboardResponse> getLeaderboard(int eventId, long leaderboardId, ApiCallback<GetLeaderboardResponse> callback) {
        Call<GetLeaderboardResponse> call = MmtRetrofitApiClient.getLiveService().getLeaderboard(eventId, leaderboardId);
        call.enqueue(callback);
        return call;
    }

    public static Call<GetOverallResultsResponse> getResults(int eventId, ApiCallback<GetOverallResultsResponse> callback) {
        Call<GetOverallResultsResponse> call = MmtRetrofitApiClient.getLiveService().getResults(eventId);
        call.enqueue(callback);
        return call;
    }

    public static Call<GetSearchResultsResponse> getResultByChipcode(int eventId, List<String> chipcodes, ApiCallback<GetSearchResultsResponse> callback) {
        Call<GetSearchResultsResponse> call = MmtRetrofitApiClient.getLiveService().getResultByChipcode(eventId, chipcodes);
        call.enqueue(callback);
        return call;
    }

    public static Call<GetSearchResultsResponse> getResultsByNameOrBib(int eventId, String query, ApiCallback<GetSearchResultsResponse> callback) {
        Call<GetSearchResultsResponse> call = MmtRetrofitApiClient.getLiveService().getResultsByNameOrBib(eventId, query);
        call.enqueue(callback);
        return call;
    }

    /**
     * Duplicates cannot occur in the set, and parameter order follows its iteration order.
     */
    public static Call<GetPersonalResultsResponse> getResultsByExternalId(int eventId, Set<String> externalIds, ApiCallback<GetPersonalResultsResponse> callback) {
        Call<GetPersonalResultsResponse> call = MmtRetrofitApiClient.getLiveService().getResultsByExternalId(eventId, externalIds);
        call.enqueue(callback);
        return call;
    }


    public static Call<FollowStatusResponse> getFollowStatus(int eventId, String externalId, ApiCallback<FollowStatusResponse> callback) {
        Call<FollowStatusResponse> call = MmtRetrofitApiClient.getLiveService().getFollowStatus(eventId, externalId);
        call.enqueue(callback);
        return call;
    }

    public static Call<FindParticipantsResponse> FindParticipantsByExternalId(int eventId, List<String> externalIds, ApiCallback<FindParticipantsResponse> callback) {
        Call<FindParticipantsResponse> call = MmtRetrofitApiClient.getLiveService().FindParticipantsByExternalId(eventId, externalIds);
        call.enqueue(callback);
        return call;
    }

    public static Call<FindParticipantsResponse> FindParticipants(int eventId, String query, ApiCallback<FindParticipantsResponse> callback) {
        Call<FindParticipantsResponse> call = MmtRetrofitApiClient.getLiveService().FindParticipants(eventId, query);
        call.enqueue(callback);
        return call;
    }

    /**
     * request must not be null, because its PreferredLcid is written before the call is sent.
     */
    public static Call<GenericModel> Follow(int eventId, String externalId, FollowRequest request, ApiCallback<GenericModel> callback) {
        Call<GenericModel> call = MmtRetrofitApiClient.getLiveService().Follow(eventId, externalId, request);
        // Set after the call is created but before enqueue; Retrofit converts the body when the
        // call is enqueued, so this value is still sent, and it replaces any PreferredLcid the
        // caller set.
        request.PreferredLcid = MmtApplication.getApp().getLCID();
        call.enqueue(callback);
        return call;
    }

    /**
     * No body is sent; only the path names the participant to stop following.
     */
    public static Call<GenericModel> Unfollow(int eventId, String externalId, ApiCallback<GenericModel> callback) {
        Call<GenericModel> call = MmtRetrofitApiClient.getLiveService().Unfollow(eventId, externalId);
        call.enqueue(callback);
        return call;
    }

    /**
     * compareTime passes unchanged as the t query parameter, and a null value leaves t out.
     */
    public static Call<GetPositionResponse> GetParticipantPositions(int eventId, List<String> chipCodes, String compareTime, ApiCallback<GetPositionResponse> callback) {
        Call<GetPositionResponse> call = MmtRetrofitApiClient.getLiveService().GetParticipantPositions(eventId, chipCodes, compareTime);
        call.enqueue(callback);
        return call;
    }

    /**
     * Uses the same response type as GetParticipantPositions.
     */
    public static Call<GetPositionResponse> getEventStatus(int eventId, ApiCallback<GetPositionResponse> callback){
        Call<GetPositionResponse> call = MmtRetrofitApiClient.getLiveService().getEventStatus(eventId);
        call.enqueue(callback);
        return call;
    }
}
