/*
 * Parses a token reply into the access token string and the user object sent with it under the
 * user key.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.User;

public class LKAccessTokenResponse extends BaseResponse {

	@Key
	private String access_token;
	@Key
	private User user;
	
	public String getAccessToken() {
		return access_token;
	}
	
	public User getNewUser() {
		return user;
	}

}
