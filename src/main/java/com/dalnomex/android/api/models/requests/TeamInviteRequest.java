/*
 * Builds a team invitation that names the invitee either by user id or by email. Each constructor
 * sets only one of the two and leaves the other null.
 */
package com.dalnomex.android.api.models.requests;

import com.google.api.client.util.Key;

public class TeamInviteRequest {
	@Key
	private Invitation invitation;
	
	public TeamInviteRequest(Integer user_id){
		invitation = new Invitation(user_id);
	}
	
	public TeamInviteRequest(String _email){
		invitation = new Invitation(_email);
	}
	
	/**
	 * Written under the invitation key, with the keys email and user_id.
	 */
	public static class Invitation {
		@Key
		private String email;
		@Key
		private Integer user_id;
		
		public Invitation(Integer user_id){
			this.user_id = user_id;
		}
		
		public Invitation(String _email){
			email = _email;
		}
	}
}
