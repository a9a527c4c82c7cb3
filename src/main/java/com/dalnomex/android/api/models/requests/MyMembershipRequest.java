/*
 * Wraps a team membership under the my_membership JSON key; there is a getter but no setter, so
 * the value is fixed at construction.
 */
package com.dalnomex.android.api.models.requests;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.Team;

public class MyMembershipRequest {
	@Key
	private Team.Membership my_membership;
	
	public MyMembershipRequest(Team.Membership myMembership) {
		my_membership = myMembership;
	}

	public Team.Membership getMyMembership() {
		return my_membership;
	}

}
