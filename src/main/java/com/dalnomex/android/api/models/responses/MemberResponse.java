/*
 * Parses a single user from the member key; the setter lets callers store a user directly.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.User;

public class MemberResponse extends BaseResponse {
	@Key
	private User member;

	public User getMember() {
		return member;
	}

	public void setMember(User userStats) {
		this.member = userStats;
	}
}
