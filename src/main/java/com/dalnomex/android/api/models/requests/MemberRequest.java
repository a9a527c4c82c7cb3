package com.dalnomex.android.api.models.requests;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.User;

/**
 * Nests the team member under the member key, as TeamMemberResponse reads it back.
 */
public class MemberRequest {
	@Key
	private User member;

	public MemberRequest(User member) {
		this.member = member;
	}
}
