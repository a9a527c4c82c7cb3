/*
 * These helpers build comment requests and send them through ApiHttpManager: listing and fetching
 * comments under a post, creating, deleting and flagging them, and adding, listing or removing
 * high fives. Create and flag first log an analytics event through LkEvents. Read and create paths
 * nest comments under their post, while flag and high-five actions use the top-level comments/
 * path keyed only by comment id.
 */
package com.dalnomex.android.api.controllers;

import com.dalnomex.android.LkEvents;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiHttpManager.ResponseListener;
import com.dalnomex.android.api.ApiRequest;
import com.dalnomex.android.api.ApiUrl;
import com.dalnomex.android.api.models.Comment;
import com.dalnomex.android.api.models.requests.CreateCommentRequest;
import com.dalnomex.android.api.models.responses.CommentResponse;
import com.dalnomex.android.api.models.responses.CommentsResponse;
import com.dalnomex.android.api.models.responses.HighFivesResponse;

public class CommentController 
{
	/////////////////////////////////////////
	/// Get All
	/////////////////////////////////////////
	public static void requestAll(ResponseListener<CommentsResponse> responseListener, int postId, Boolean cacheResult)
	{
		// The caller's cacheResult goes into the same constructor slot that other controllers fill
		// with a literal true.
		ApiRequest<Void, CommentsResponse> req = 
			new ApiRequest<Void, CommentsResponse>(
				new ApiUrl(String.format("posts/%s/comments", postId)), 
				"GET",
				ApiRequest.JSON,
				null, 
				CommentsResponse.class, 
				cacheResult,
				responseListener);
		
		ApiHttpManager.sendAPIRequest(req);
	}
	
	/////////////////////////////////////////
	/// Get Single & Related Objects
	/////////////////////////////////////////
	public static void request(ResponseListener<CommentResponse> responseListener, int postId, int commentId)
	{
		ApiRequest<Void, CommentResponse> req = 
			new ApiRequest<Void, CommentResponse>(
				new ApiUrl(String.format("posts/%s/comments/%s", postId, commentId)), 
				"GET",
				ApiRequest.JSON, 
				null,
				CommentResponse.class, 
				false,
				responseListener);
		
		ApiHttpManager.sendAPIRequest(req);
	}

	/////////////////////////////////////////
	/// Create/Update/Delete
	/////////////////////////////////////////
	public static void create(ResponseListener<CommentResponse> responseListener, Comment comment)
	{
		// The event is logged before the request is sent, so it is recorded whether or not the
		// request succeeds. The two flags are combined with a bitwise OR.
		LkEvents.log("Comment", LkEvents.EVENT | LkEvents.EVENT_DETAIL);

		// The post id comes from the comment itself, and the body is built from the same comment.
		ApiRequest<CreateCommentRequest, CommentResponse> req = 
			new ApiRequest<CreateCommentRequest, CommentResponse>(
				new ApiUrl(String.format("posts/%s/comments", comment.getPostId())), 
				"POST",
				ApiRequest.JSON,
				new CreateCommentRequest(comment), 
				CommentResponse.class, 
				false,
				responseListener);
		
		ApiHttpManager.sendAPIRequest(req);
	}
	
	public static void delete(ResponseListener<CommentResponse> responseListener, int commentId, int postId)
	{
		// The argument order is comment id then post id, the reverse of the order used in the
		// path.
		ApiHttpManager.sendAPIRequest(
			new ApiRequest<Void, CommentResponse>(
				new ApiUrl("posts/" + postId + "/comments/" + commentId), 
				"DELETE",
				ApiRequest.JSON, 
				null,
				CommentResponse.class, 
				false,
				responseListener));
	}

	public static void flag(ResponseListener<CommentResponse> responseListener, int commentId)
	{
		// Flagging is logged as both a breadcrumb and an event before the POST.
		LkEvents.log("Flag", LkEvents.BREADCRUMB | LkEvents.EVENT);

		ApiRequest<Void, CommentResponse> req =
				new ApiRequest<Void, CommentResponse>(
						new ApiUrl(String.format("comments/%s/flag", commentId)),
						"POST",
						ApiRequest.JSON,
						null,
						CommentResponse.class,
						false,
						responseListener);

		ApiHttpManager.sendAPIRequest(req);
	}
	
	public static void highFive(ResponseListener<CommentResponse> responseListener, int commentId)
	{
		// Adding a high five is a POST to comments/{id}/high_fives; unHighFive sends a DELETE to
		// the same path.
		ApiRequest<Void, CommentResponse> req =
				new ApiRequest<Void, CommentResponse>(
						new ApiUrl(String.format("comments/%s/high_fives", commentId)),
						"POST",
						ApiRequest.JSON,
						null,
						CommentResponse.class,
						false,
						responseListener);

		ApiHttpManager.sendAPIRequest(req);
	}
	
	public static void requestHighFives(ResponseListener<HighFivesResponse> responseListener, int postId, int commentId)
	{
		// Listing high fives uses the post-nested path and the constructor without the extra
		// boolean argument.
		ApiHttpManager.sendAPIRequest(
			new ApiRequest<Void, HighFivesResponse>(
				new ApiUrl("posts/" + postId + "/comments/" + commentId + "/high_fives"), 
				"GET",
				ApiRequest.JSON, 
				null,
				HighFivesResponse.class, 
				responseListener));
	}
	
	public static void unHighFive(ResponseListener<CommentResponse> responseListener, int commentId)
	{
		// A DELETE to the same path that highFive posts to.
		ApiRequest<Void, CommentResponse> req =
				new ApiRequest<Void, CommentResponse>(
						new ApiUrl(String.format("comments/%s/high_fives", commentId)),
						"DELETE",
						ApiRequest.JSON,
						null,
						CommentResponse.class,
						false,
						responseListener);

		ApiHttpManager.sendAPIRequest(req);
	}
}
