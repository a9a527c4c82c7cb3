/*
 * Static helpers that build ApiRequest objects for user endpoints and pass each one to
 * ApiHttpManager.sendAPIRequest. The parsed response reaches the caller's ResponseListener, typed
 * by the response class given to the request. No state is kept between calls, so the methods may
 * be called in any order. Lookups use GET with a Void, null body. create and updateMe send a
 * CreateUserRequest body, encoded as JSON or multipart depending on whether a profile bitmap is
 * present.
 */
package com.dalnomex.android.api.controllers;

import com.dalnomex.android.LkLog;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiRequest;
import com.dalnomex.android.api.ApiUrl;
import com.dalnomex.android.api.models.User;
import com.dalnomex.android.api.models.UserBase;
import com.dalnomex.android.api.models.requests.CreateUserRequest;
import com.dalnomex.android.api.models.responses.LKAccessTokenResponse;
import com.dalnomex.android.api.models.responses.UserResponse;
import com.dalnomex.android.api.models.responses.UsersResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UserController { 

	public static void requestAll(ApiHttpManager.ResponseListener<UsersResponse> responseListener, int limit, int offset, int sourceType) {

		ApiRequest<Void, UsersResponse> req = null;

		// A sourceType of -1 leaves req null, so nothing is sent and responseListener is never
		// called. Otherwise sourceType is sent as token_id, limit as per_page and offset as page,
		// so offset is a page number rather than an item offset.
		if (sourceType != -1) {
			req = new ApiRequest<Void, UsersResponse>(
					new ApiUrl("me/find_friends" + "?token_id=" + sourceType + "&per_page=" + limit + "&page=" + offset),
					"GET", ApiRequest.JSON, null, UsersResponse.class, responseListener);
		}
		
		if (req != null)
			ApiHttpManager.sendAPIRequest(req);
	}
	
	public static void search(ApiHttpManager.ResponseListener<UsersResponse> responseListener, String searchTerm, int limit, int offset) {
		String encoded = searchTerm;
		try {
			// Encoding keeps reserved characters in the term from breaking the query string, so
			// "a&b c" becomes "a%26b+c". If encoding fails, the method logs and returns without
			// sending, so the listener gets no callback.
			encoded = URLEncoder.encode(searchTerm, "utf-8");
		} catch (UnsupportedEncodingException e) {
			LkLog.e("UserController", "URL encoding error: " + e.getMessage(), e);
			return;
		}
		
		ApiRequest<Void, UsersResponse> req = new ApiRequest<Void, UsersResponse>(
				new ApiUrl("users/search?q=" + encoded + "&page=" + offset + "&per_page=" + limit),
				"GET", ApiRequest.JSON, null, UsersResponse.class, responseListener);
		
		ApiHttpManager.sendAPIRequest(req);
	}
	
	public static void request(ApiHttpManager.ResponseListener<UserResponse> responseListener, int userId) {

		ApiHttpManager.sendAPIRequest(new ApiRequest<Void, UserResponse>(
				new ApiUrl("users/" + userId), "GET", ApiRequest.JSON, null, UserResponse.class,
				responseListener));
	}
	
	public static void requestMe(ApiHttpManager.ResponseListener<UserResponse> responseListener) {

		ApiRequest<Void, UserResponse> req = new ApiRequest<Void, UserResponse>(
				new ApiUrl("me"), "GET", ApiRequest.JSON, null, UserResponse.class,
				responseListener);

		ApiHttpManager.sendAPIRequest(req);
	}
	
	public static void requestPrefs(ApiHttpManager.ResponseListener<UserResponse> responseListener) {

		ApiRequest<Void, UserResponse> req = new ApiRequest<Void, UserResponse>(
				new ApiUrl("me/preferences"), "GET", ApiRequest.JSON, null, UserResponse.class,
				responseListener);

		ApiHttpManager.sendAPIRequest(req);
	}
	
	public static void create(User user, ApiHttpManager.ResponseListener<LKAccessTokenResponse> responseListener) {
		
		// multipart unless there is no profile image to upload
		int type = ApiRequest.MULTIPART;
		// A null user is not excluded by this test, so it takes the multipart path.
		if (user != null && user.getProfileImageBitmap() == null)
			type = ApiRequest.JSON;
		
		ApiRequest<CreateUserRequest, LKAccessTokenResponse> req = new ApiRequest<CreateUserRequest, LKAccessTokenResponse>(
				new ApiUrl("users"), "POST", type, 
				new CreateUserRequest(user), LKAccessTokenResponse.class, responseListener);

		ApiHttpManager.sendAPIRequest(req);
	}
	
	public static void updateMe(ApiHttpManager.ResponseListener<UserResponse> responseListener, UserBase usr) {
		
		// This follows the same rule as create: ApiRequest.JSON only when usr is non-null and has no
		// profile bitmap.
		int type = ApiRequest.MULTIPART;
		if (usr != null && usr.getProfileImageBitmap() == null)
			type = ApiRequest.JSON;
		
		ApiRequest<CreateUserRequest, UserResponse> req = new ApiRequest<CreateUserRequest, UserResponse>(
				new ApiUrl("me"), "PUT", type,
				new CreateUserRequest(usr), UserResponse.class, responseListener);
		ApiHttpManager.sendAPIRequest(req);
	}
	
	public static void updateConnection(ApiHttpManager.ResponseListener<UserResponse> responseListener, int userId, String actionType) {
		
		ApiRequest<Void, UserResponse> req = new ApiRequest<Void, UserResponse>(
				new ApiUrl("users/" + userId + "/" + actionType), "PUT", ApiRequest.JSON,
				null, UserResponse.class, responseListener);
		ApiHttpManager.sendAPIRequest(req);
	}
	
}
