/*
 * These helpers fetch a user's badges, one badge chosen by slug, or award a badge to a post. Each
 * one builds an ApiRequest and passes it to ApiHttpManager.
 */
package com.dalnomex.android.api.controllers;

import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiHttpManager.ResponseListener;
import com.dalnomex.android.api.ApiRequest;
import com.dalnomex.android.api.ApiUrl;
import com.dalnomex.android.api.models.responses.BadgeResponse;
import com.dalnomex.android.api.models.responses.BadgesResponse;
import com.dalnomex.android.api.models.responses.PostResponse;

public class BadgeController {

	public static void requestAll(ResponseListener<BadgesResponse> responseListener, int perPage, int page, int userId) 
	{
		// A userId of -1 means no request is sent, and this method never calls the listener.
		if (userId != -1)
		{
			// The user id, page size and page number all go into the path, for example
			// "users/5/badges?per_page=10&page=1".
			ApiHttpManager.sendAPIRequest(new ApiRequest<Void, BadgesResponse>(new ApiUrl("users/" + userId + "/badges?per_page=" + perPage + "&page=" + page),
																	"GET",
																	ApiRequest.JSON,
																	null,
																	BadgesResponse.class,
																	true,
																	responseListener ));
		}
	}

	public static void request(ResponseListener<BadgeResponse> responseListener, int userId, String slug)
	{
		// The slug is appended to the path without encoding.
		ApiHttpManager.sendAPIRequest(new ApiRequest<Void, BadgeResponse>(new ApiUrl("users/" + userId + "/badges/" + slug), 
				"GET",
				ApiRequest.JSON,
				null,
				BadgeResponse.class,
				true,
				responseListener));
	}

	/**
	 * This is a bodyless PUT, and it answers with the updated post rather than a badge.
	 */
	public static void awardPost(ResponseListener<PostResponse> responseListener, int postId) {
		ApiHttpManager.sendAPIRequest(new ApiRequest<Void, PostResponse>(new ApiUrl("posts/" + postId + "/award_badge"),
				"PUT",
				ApiRequest.JSON,
				null,
				PostResponse.class,
				responseListener ));
	}

}
