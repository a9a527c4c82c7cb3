package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.User;

/**
 * Holds one user under the "user" key.
 */
public class UserResponse extends BaseResponse<User> {
	@Key
	private User user;

	public User getUser() {
		return user;
	}
}
