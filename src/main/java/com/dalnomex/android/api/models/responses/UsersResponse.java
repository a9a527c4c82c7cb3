package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.User;

import java.util.List;

/**
 * A MembersResponse that also reads a list of users under the "users" key. getItems() prefers
 * "users" and falls back to "members" when it is absent.
 */
public class UsersResponse extends MembersResponse {
	@Key
	private List<User> users;

	@Override
	public List<User> getItems() {
		return users != null ? users : super.getItems();
	}
}
