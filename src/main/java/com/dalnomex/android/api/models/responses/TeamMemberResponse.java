/*
 * Parses one user from the member key and returns it through getTeamMember.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.User;

public class TeamMemberResponse extends BaseResponse<User> {

	@Key
	private User member;
	
	public User getTeamMember() {
		return member;
	}
	
}
