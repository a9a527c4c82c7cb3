/*
 * These helpers build participant and member list URLs for a challenge, and URLs for candidate
 * participants scoped to a team or an organization. They send each one as a GET through
 * ApiHttpManager. The URL builders are public, and getPaginatedUrl appends paging to any path
 * whether or not it already has a query string.
 */
package com.dalnomex.android.api.controllers;

import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiHttpManager.ResponseListener;
import com.dalnomex.android.api.ApiRequest;
import com.dalnomex.android.api.ApiUrl;
import com.dalnomex.android.api.models.ChallengeParticipant;
import com.dalnomex.android.api.models.responses.ChallengeParticipantsResponse;

public class ChallengeParticipantController
{
	public static void requestAllPotentialByChallenge(ResponseListener<ChallengeParticipantsResponse> responseListener, int challengeId, int page, int perPage)
	{
		// The base already contains '?', so paging is joined with '&'. challengeId 12, page 2 and
		// perPage 25 give
		// "challenges/12/participants?include_suggestions=true&per_page=25&page=2". The page and
		// perPage arguments are swapped into getPaginatedUrl's perPage, page order.
		ApiUrl apiUrl = new ApiUrl(getPaginatedUrl(String.format("challenges/%s/participants?include_suggestions=true", challengeId), perPage, page));
		ApiHttpManager.sendAPIRequest(new ApiRequest<Void, ChallengeParticipantsResponse>(apiUrl,
																		"GET",
																		ApiRequest.JSON,
																		null,
																		ChallengeParticipantsResponse.class,
																		responseListener));
	}
	
	public static void requestAllPotentialByTeam(ResponseListener<ChallengeParticipantsResponse> responseListener, ChallengeParticipant.Type type, int teamId, int page, int perPage)
	{
		// The participant type is sent as its toString() in lower case.
		ApiUrl apiUrl = new ApiUrl(String.format("challenge_participants?type=%s&team_id=%s&page=%s&per_page=%s", type.toString().toLowerCase(), teamId, page, perPage));
		ApiHttpManager.sendAPIRequest(new ApiRequest<Void, ChallengeParticipantsResponse>(apiUrl,
																							"GET",
																							ApiRequest.JSON,
																							null,
																							ChallengeParticipantsResponse.class,
																							responseListener));
	}

	public static void requestAllPotentialByOrg(ResponseListener<ChallengeParticipantsResponse> responseListener, ChallengeParticipant.Type type, int teamId, int page, int perPage)
	{
		// The argument named teamId fills the organization_id parameter.
		ApiUrl apiUrl = new ApiUrl(String.format("challenge_participants?type=%s&organization_id=%s&page=%s&per_page=%s", type.toString().toLowerCase(), teamId, page, perPage));
		ApiHttpManager.sendAPIRequest(new ApiRequest<Void, ChallengeParticipantsResponse>(apiUrl,
				"GET",
				ApiRequest.JSON,
				null,
				ChallengeParticipantsResponse.class,
				responseListener));
	}
	
	public static void requestAllParticipants(ResponseListener<ChallengeParticipantsResponse> responseListener, int challengeId, boolean isEncouragement, int page, int perPage)
	{
		// Paging is added after the optional score_type query, so getPaginatedUrl joins it with
		// '&' when encouragement scoring is on.
		ApiHttpManager.sendAPIRequest(new ApiRequest<Void, ChallengeParticipantsResponse>(new ApiUrl(getPaginatedUrl(getAllParticipantsUrl(challengeId, isEncouragement), perPage, page)), 
																		"GET",
																		ApiRequest.JSON,
																		null,
																		ChallengeParticipantsResponse.class,
																		responseListener));
	}
	
	public static void requestAllParticipants(ResponseListener<ChallengeParticipantsResponse> responseListener, String urlCommand)
	{
		// The caller supplies the whole relative path and query; no paging or encoding is added
		// here.
		ApiHttpManager.sendAPIRequest(new ApiRequest<Void, ChallengeParticipantsResponse>(new ApiUrl(urlCommand),
				                                        "GET",
				                                        ApiRequest.JSON,
				                                        null,
				                                        ChallengeParticipantsResponse.class,
				                                        responseListener));
	}

	public static void requestAllMembers(ResponseListener<ChallengeParticipantsResponse> responseListener, int challengeId, boolean isEncouragement, int page, int perPage)
	{
		// Same as requestAllParticipants, but against the challenge's members path.
		ApiHttpManager.sendAPIRequest(new ApiRequest<Void, ChallengeParticipantsResponse>(new ApiUrl(getPaginatedUrl(getAllMembersUrl(challengeId, isEncouragement), perPage, page)),
				"GET",
				ApiRequest.JSON,
				null,
				ChallengeParticipantsResponse.class,
				responseListener));
	}
	
	public static String getPaginatedUrl(String url, int perPage, int page)
	{
		String pageUrl = String.format("per_page=%s&page=%s", perPage, page);
		// The '?' check keeps any existing query. "challenges/3/members" with 10 and 1 becomes
		// "challenges/3/members?per_page=10&page=1", and a path that already has a query gets
		// "&per_page=10&page=1".
		return url + (url.contains("?") ? "&" : "?") + pageUrl;
	}
	
	public static String getAllParticipantsUrl(int challengeId, boolean isEncouragement)
	{
		// With isEncouragement true, id 3 gives
		// "challenges/3/participants?score_type=encouraging"; otherwise the path has no query.
		return String.format("challenges/%s/participants%s", challengeId, isEncouragement ? "?score_type=encouraging" : "");
	}
	
	public static String getAllMembersUrl(int challengeId, boolean isEncouragement)
	{
		// Same pattern as getAllParticipantsUrl, for members.
		return String.format("challenges/%s/members%s", challengeId, isEncouragement ? "?score_type=encouraging" : "");
	}
}
