/*
 * Response wrapper holding one parsed team. A parsed subteam, when present, takes precedence over
 * the team field.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.Team;

public class TeamResponse extends BaseResponse<Team> {
	@Key
	private Team subteam;
	@Key
	private Team team;
	public TeamResponse(){
		;
	}
	
	public TeamResponse(Team team) {
		this.team = team;
	}

	public Team getTeam() {
		if(subteam!=null){
			// Copies the subteam into team so that later reads keep returning it.
			team=subteam;
		}
		return team;
	}

	public void setTeam(Team team) {
		this.team = team;
	}

}
