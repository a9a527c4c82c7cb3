/*
 * These static helpers build challenge URLs and send them through ApiHttpManager. They cover lists
 * scoped to an organization, a team or the current user, plus single fetches, create, update,
 * delete, posts and statistics. Two methods chain listeners: requestStatisticParticipants wraps
 * the caller's listener and calls requestStatistic. requestStatistic wraps that listener in turn
 * and calls requestAllStatistics, so only one HTTP request is made. Each wrapper narrows the wider
 * response, stores the result as the outer listener's payload, then calls its onDataUpdate.
 */
package com.dalnomex.android.api.controllers;

import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiHttpManager.ResponseListener;
import com.dalnomex.android.api.ApiRequest;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.ApiUrl;
import com.dalnomex.android.api.models.ChallengeParticipant;
import com.dalnomex.android.api.models.ChallengeRequest;
import com.dalnomex.android.api.models.ChallengeStatistic;
import com.dalnomex.android.api.models.requests.CreateChallengeRequest;
import com.dalnomex.android.api.models.responses.ChallengeParticipantsResponse;
import com.dalnomex.android.api.models.responses.ChallengeResponse;
import com.dalnomex.android.api.models.responses.ChallengeStatisticResponse;
import com.dalnomex.android.api.models.responses.ChallengeStatisticsResponse;
import com.dalnomex.android.api.models.responses.ChallengesResponse;
import com.dalnomex.android.api.models.responses.PostsResponse;

import java.util.ArrayList;
import java.util.List;

public class ChallengeController
{
	/////////////////////////////////////////
	/// Get All
	/////////////////////////////////////////
	public static void requestAllByOrg(ResponseListener<ChallengesResponse> responseListener, int orgId, String filter, int perPage, int page)
	{
		// The filter is inserted as the state parameter without encoding. orgId 7, filter
		// "active", perPage 10 and page 1 give
		// "organizations/7/challenges?state=active&per_page=10&page=1".
		ApiHttpManager.sendAPIRequest(
			new ApiRequest<Void, ChallengesResponse>(
				new ApiUrl("organizations/" + orgId + "/challenges?state=" + filter + "&per_page=" + perPage + "&page=" + page), 
				"GET",
				ApiRequest.JSON,
				null, 
				ChallengesResponse.class, 
				responseListener));
	}

	public static void requestAllByTeam(ResponseListener<ChallengesResponse> responseListener, int teamId, String filter, int perPage, int page)
	{
		// Same query shape as the organization list, scoped by team id.
		ApiHttpManager.sendAPIRequest(
			new ApiRequest<Void, ChallengesResponse>(
				new ApiUrl("teams/" + teamId + "/challenges?state=" + filter + "&per_page=" + perPage + "&page=" + page), 
				"GET",
				ApiRequest.JSON,
				null, 
				ChallengesResponse.class, 
				responseListener));
	}

	public static void requestAll(ResponseListener<ChallengesResponse> responseListener, String filter, int perPage, int page)
	{
		// Same query shape again, scoped to the signed-in user through the me/ path.
		ApiHttpManager.sendAPIRequest(
			new ApiRequest<Void, ChallengesResponse>(
				new ApiUrl("me/challenges?state=" + filter + "&per_page=" + perPage + "&page=" + page), 
				"GET",
				ApiRequest.JSON,
				null, 
				ChallengesResponse.class, 
				responseListener));
	}
	
	/////////////////////////////////////////
	/// Get Single & Related Objects
	/////////////////////////////////////////
	public static void request(ResponseListener<ChallengeResponse> responseListener, int id)
	{
		// An id of -1 means nothing is sent and the listener is not called.
		if (id != -1)
		{
			ApiHttpManager.sendAPIRequest(
				new ApiRequest<Void, ChallengeResponse>(
					new ApiUrl("challenges/" + id), 
					"GET",
					ApiRequest.JSON,
					null, 
					ChallengeResponse.class, 
					responseListener));
		}
	}

	/////////////////////////////////////////
	/// Create/Update/Delete
	/////////////////////////////////////////
	public static void createOrUpdate(ResponseListener<ChallengeResponse> responseListener, ChallengeRequest challenge, boolean update)
	{
		// A null challenge is ignored. Otherwise the flag chooses between a PUT to the existing id
		// and a POST that creates a new challenge.
		if(challenge != null)
		{
			if(update){
				update(responseListener, challenge);
			}else{
				create(responseListener, challenge);
			}
		}
	}

	public static void create(ResponseListener<ChallengeResponse> responseListener, ChallengeRequest challenge)
	{
		// Only create checks for null. update and delete call challenge.getId() at once, so they
		// need a non-null challenge.
		if(challenge != null)
		{
			ApiHttpManager.sendAPIRequest(
				new ApiRequest<CreateChallengeRequest, ChallengeResponse>(
					new ApiUrl("challenges"), 
					"POST",
					ApiRequest.JSON,
					new CreateChallengeRequest(challenge), 
					ChallengeResponse.class, 
					responseListener));
		}
	}

	public static void update(ResponseListener<ChallengeResponse> responseListener, ChallengeRequest challenge)
	{
		// The challenge id goes in the path, and the body is built from the same object.
		ApiHttpManager.sendAPIRequest(
			new ApiRequest<CreateChallengeRequest, ChallengeResponse>(
				new ApiUrl("challenges/" + challenge.getId()), 
				"PUT",
				ApiRequest.JSON,
				new CreateChallengeRequest(challenge), 
				ChallengeResponse.class, 
				responseListener));
	}
	
	public static void delete(ResponseListener<ChallengeResponse> responseListener, ChallengeRequest challenge)
	{
		// A bodyless DELETE whose path comes from the challenge's id.
		ApiHttpManager.sendAPIRequest(
			new ApiRequest<Void, ChallengeResponse>(
				new ApiUrl("challenges/" + challenge.getId()), 
				"DELETE",
				ApiRequest.JSON,
				null, 
				ChallengeResponse.class, 
				responseListener));
	}

	public static void requestAllPosts(ResponseListener<PostsResponse> responseListener, int challengeId, int perPage, int oldestId)
	{
		// Without a cursor this returns the first page; for example, challengeId 5 and perPage 20
		// give "challenges/5/posts?per_page=20".
		String postsUrl = "challenges/" + challengeId + "/posts?per_page=" + perPage;

		// Only a positive oldestId adds the cursor, so 0 or a negative value asks for the first
		// page; 88 adds "&oldest_id=88".
		if(oldestId > 0) {
			postsUrl += "&oldest_id=" + oldestId;
		}
		ApiHttpManager.sendAPIRequest(
			new ApiRequest<Void, PostsResponse>(
				new ApiUrl(postsUrl), 
				"GET",
				ApiRequest.JSON, 
				null,
				PostsResponse.class, 
				responseListener));
	}
	
	public static void requestAllStatistics(ResponseListener<ChallengeStatisticsResponse> responseListener, int challengeId)
	{
		// This request passes the extra true argument, the same slot CommentController.requestAll
		// fills with its cacheResult flag.
		ApiHttpManager.sendAPIRequest(
			new ApiRequest<Void, ChallengeStatisticsResponse>(
				new ApiUrl("challenges/" + challengeId + "/basic_statistics"), 
				"GET",
				ApiRequest.JSON, 
				null,
				ChallengeStatisticsResponse.class, 
				true,
				responseListener));
	}
	
	public static void requestStatistic(final ResponseListener<ChallengeStatisticResponse> responseListener, int challengeId, final int statIndex)
	{
		// The intermediate listener shares the caller's data context, so the forwarded result is
		// tied to the same context.
		ResponseListener<ChallengeStatisticsResponse> intermediateListener = new ResponseListener<ChallengeStatisticsResponse>(responseListener.getDataContext())
		{
			@Override
			public void onDataUpdate(ApiResponse<ChallengeStatisticsResponse> apiResponse)
			{
				if(apiResponse != null && apiResponse.isSuccessful())
				{
					ChallengeStatistic resultStat = null;
					
					// A missing list or an index past its end yields a null statistic that is
					// still reported as a success. With three items, statIndex 3 gives null.
					if(apiResponse.getData().getItems() != null && apiResponse.getData().getItems().size() > statIndex)
						resultStat = apiResponse.getData().getItems().get(statIndex);

					// The narrowed result is stored on the caller's listener before that listener
					// is notified.
					responseListener.setPayload(new ApiResponse<ChallengeStatisticResponse>(new ChallengeStatisticResponse(resultStat), null));
				}
				else
					responseListener.setPayload(new ApiResponse<ChallengeStatisticResponse>(null, apiResponse.getEx()));
				
				// The payload is set first so that the caller's onDataUpdate receives the value
				// just built.
				responseListener.onDataUpdate(responseListener.getPayload());
			}
		};
		
		// This one statistics request serves requestStatistic and any wrapper chained on top of
		// it.
		requestAllStatistics(intermediateListener, challengeId);
	}

	public static void requestStatisticParticipants(final ResponseListener<ChallengeParticipantsResponse> responseListener, int challengeId, final int statIndex)
	{
		ResponseListener<ChallengeStatisticResponse> intermediateListener = new ResponseListener<ChallengeStatisticResponse>(responseListener.getDataContext())
		{
			@Override
			public void onDataUpdate(ApiResponse<ChallengeStatisticResponse> apiResponse)
			{
				if(apiResponse != null && apiResponse.isSuccessful())
				{
					// The statistic can be null when the index was out of range in
					// requestStatistic.
					ChallengeStatistic stat = apiResponse.getData().getChallengeStatistic();
					// Starting from an empty list means a missing statistic still gives a
					// successful, empty participant list.
					List<ChallengeParticipant> participants = new ArrayList<ChallengeParticipant>();
					
					if(stat != null)
					{
						participants = stat.getParticipants();
						
						// Only the first participant gets the statistic's value as its overall
						// average.
						if(participants.size() > 0)
							participants.get(0).setOverallAverage(stat.getValue());
					}
					
					responseListener.setPayload(new ApiResponse<ChallengeParticipantsResponse>(new ChallengeParticipantsResponse(participants), null));
				}
				else
					responseListener.setPayload(new ApiResponse<ChallengeParticipantsResponse>(null, apiResponse.getEx()));
				
				responseListener.onDataUpdate(responseListener.getPayload());
			}
		};
		
		// Chaining through requestStatistic reuses its index check and its error forwarding.
		requestStatistic(intermediateListener, challengeId, statIndex);
	}
}
