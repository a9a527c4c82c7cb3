/*
 * Each method builds one ApiRequest from a relative path, an HTTP method, the JSON format, an
 * optional request body and the expected response class, and hands it to
 * ApiHttpManager.sendAPIRequest. None of them returns a value; the caller's ResponseListener is
 * passed along with the request for the outcome. The three sign-in methods all expect an
 * LKAccessTokenResponse but fill LKAccessTokenRequest through different constructors. The social
 * sign-ins read their assertion type and redirect URI from LkEnv.get(). No state is kept between
 * calls.
 */
package com.dalnomex.android.api.controllers;

import com.dalnomex.android.LkEnv;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiHttpManager.ResponseListener;
import com.dalnomex.android.api.ApiRequest;
import com.dalnomex.android.api.ApiUrl;
import com.dalnomex.android.api.models.requests.LKAccessTokenRequest;
import com.dalnomex.android.api.models.responses.BaseResponse;
import com.dalnomex.android.api.models.responses.EmptyResponse;
import com.dalnomex.android.api.models.responses.LKAccessTokenResponse;

import java.net.URLEncoder;

public class AccountController
{
	/**
	 * The email and password travel in the JSON body of a POST to oauth/access_token, not in the
	 * URL.
	 */
	public static void requestEmailLogin(String email, String password, ResponseListener<LKAccessTokenResponse> responseListener)
	{
		LKAccessTokenRequest tokenRequest = new LKAccessTokenRequest(email, password);

		ApiRequest<LKAccessTokenRequest, LKAccessTokenResponse> req = new ApiRequest<LKAccessTokenRequest, LKAccessTokenResponse>(
			new ApiUrl("oauth/access_token"), 
			"POST",
			ApiRequest.JSON, 
			tokenRequest, 
			LKAccessTokenResponse.class, 
			responseListener);
		
		ApiHttpManager.sendAPIRequest(req);
	}
	
	public static void requestFacebookLogin(String facebookUserAccessToken, ResponseListener<LKAccessTokenResponse> responseListener)
	{
		// The Facebook user token is exchanged at oauth/facebook/exchange, with the assertion type
		// and redirect URI taken from the current LkEnv.
		LKAccessTokenRequest tokenRequest = new LKAccessTokenRequest(LkEnv.get().FACEBOOK_ASSERTION_TYPE, facebookUserAccessToken, LkEnv.get().FACEBOOK_REDIRECT_URI);
		
		ApiRequest<LKAccessTokenRequest, LKAccessTokenResponse> req = new ApiRequest<LKAccessTokenRequest, LKAccessTokenResponse>(
			new ApiUrl("oauth/facebook/exchange"), 
			"POST",
			ApiRequest.JSON, 
			tokenRequest, 
			LKAccessTokenResponse.class, 
			responseListener);
		
		ApiHttpManager.sendAPIRequest(req);
	}

	public static void requestTwitterLogin(String twitterToken, String twitterTokenSecret, ResponseListener<LKAccessTokenResponse> responseListener)
	{
		// The Twitter token and its secret both go in the request body, together with the
		// environment's Twitter assertion type.
		LKAccessTokenRequest tokenRequest = new LKAccessTokenRequest(LkEnv.get().TWITTER_ASSERTION_TYPE, twitterToken, twitterTokenSecret, LkEnv.get().FACEBOOK_REDIRECT_URI);
		
		ApiRequest<LKAccessTokenRequest, LKAccessTokenResponse> req = new ApiRequest<LKAccessTokenRequest, LKAccessTokenResponse>(
			new ApiUrl("oauth/twitter/exchange"), 
			"POST",
			ApiRequest.JSON, 
			tokenRequest, 
			LKAccessTokenResponse.class, 
			responseListener);
		
		ApiHttpManager.sendAPIRequest(req);
	}

	/**
	 * The caller builds the token request, so the same body can link whichever provider it
	 * describes; it is sent as a PUT to me/link_account.
	 */
	public static void requestAccountLink(LKAccessTokenRequest tokenRequest, ResponseListener<LKAccessTokenResponse> responseListener)
	{
		ApiRequest<LKAccessTokenRequest, LKAccessTokenResponse> req = new ApiRequest<LKAccessTokenRequest, LKAccessTokenResponse>(
			new ApiUrl("me/link_account"), 
			"PUT",
			ApiRequest.JSON, 
			tokenRequest, 
			LKAccessTokenResponse.class, 
			responseListener);
		
		ApiHttpManager.sendAPIRequest(req);
	}
	
	/**
	 * The sharing provider id goes into the path, so id 3 becomes "me/sharing_providers/3". The
	 * request has no body, which is why its request type is Void.
	 */
	public static void requestAccountUnlink(ResponseListener<EmptyResponse> responseListener, int sharingProviderId)
	{
		ApiHttpManager.sendAPIRequest(
			new ApiRequest<Void, EmptyResponse>(
				new ApiUrl("me/sharing_providers/" + sharingProviderId), 
				"DELETE",
				ApiRequest.JSON, 
				null, 
				EmptyResponse.class, 
				responseListener));
	}

	public static void requestPasswordResetInstructions(ResponseListener<BaseResponse> responseListener, String email){
		try{
			email = URLEncoder.encode(email, "utf-8");
		}catch(Exception e){
			//on failure the address is sent as it was given
		}

		// The POST carries no body; the address is sent only as the email query parameter.
		ApiHttpManager.sendAPIRequest(
				new ApiRequest<Void, BaseResponse>(
						new ApiUrl("users/reset_password?email=" + email),
						"POST",
						ApiRequest.JSON,
						null,
						BaseResponse.class,
						responseListener));
	}
}
