/*
 * These helpers build URLs for the current user's activity feed and send them through
 * ApiHttpManager. Boolean options turn into optional query fragments. The single-item request
 * either reads an item or marks it as read, depending on one flag.
 */
package com.dalnomex.android.api.controllers;

import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiHttpManager.ResponseListener;
import com.dalnomex.android.api.ApiRequest;
import com.dalnomex.android.api.ApiUrl;
import com.dalnomex.android.api.models.responses.ActivityItemResponse;
import com.dalnomex.android.api.models.responses.ActivityItemsResponse;

public class ActivityFeedController 
{
	/**
	 * With id "42", true gives "me/activities/42/mark_as_read" and false gives "me/activities/42".
	 */
	public static ApiUrl getActivityItemUrl(String activityItemId, boolean marksAsRead)
	{
		String marksAsReadSegment = "";
		
		if(marksAsRead)
			marksAsReadSegment = "/mark_as_read";
		
		return new ApiUrl("me/activities/" + activityItemId + marksAsReadSegment);
	}

	/**
	 * Each flag adds a fragment only when it is set. With perPage 20, page 2, onlyAnnouncements
	 * true, inclusiveActivities true and feedStr null, the path is
	 * "me/activities?per_page=20&feed=&page=2&read=false".
	 */
	public static void requestAll(ResponseListener<ActivityItemsResponse> responseListener, int perPage, int page, boolean onlyAnnouncements, boolean inclusiveActivities, String feedStr){
		String onlyUnread = "";

		if(onlyAnnouncements)
			onlyUnread = "&read=false";

		String markAsRead = "";

		if(!inclusiveActivities)
			markAsRead = "&mark_as_read=false";

		// Turning null into an empty string sends an empty feed parameter instead of the text
		// "null".
		if(feedStr == null)
			feedStr = "";

		ApiHttpManager.sendAPIRequest(
			new ApiRequest<Void, ActivityItemsResponse>(
				new ApiUrl("me/activities?per_page=" + perPage + "&feed=" + feedStr + "&page=" + page + onlyUnread + markAsRead), 
				"GET",
				ApiRequest.JSON, 
				null, 
				ActivityItemsResponse.class, 
				true,
				responseListener));
	}

	/**
	 * The flag picks both the path and the verb: PUT on the mark_as_read path, or GET on the plain
	 * item path.
	 */
	public static void request(ResponseListener<ActivityItemResponse> responseListener, String id, boolean marksAsRead)
	{
		ApiHttpManager.sendAPIRequest(
			new ApiRequest<Void, ActivityItemResponse>(
				getActivityItemUrl(id, marksAsRead), 
				marksAsRead ? "PUT" : "GET",
				ApiRequest.JSON, 
				null, 
				ActivityItemResponse.class, 
				true,
				responseListener));
	}

	/**
	 * This shortcut is request with marksAsRead set to true, so it sends a PUT.
	 */
	public static void markItemAsRead(ResponseListener<ActivityItemResponse> responseListener, String id) {
		request(responseListener, id, true);
	}

}
