/*
 * Parses users from the members key and returns that list from getItems, or null when it is
 * absent.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.User;

import java.util.List;

public class MembersResponse extends BaseResponse<User> {
	@Key
	private List<User> members;
	
	@Override
	public List<User> getItems() {
		return this.members;
	}

}
