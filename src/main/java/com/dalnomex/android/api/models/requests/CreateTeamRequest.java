/*
 * Wraps a team under the team JSON key and supplies that team's parts for a multipart upload.
 */
package com.dalnomex.android.api.models.requests;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.PartialHttpContent;
import com.dalnomex.android.api.models.MultiPartContents;
import com.dalnomex.android.api.models.Team;

import java.util.ArrayList;

public class CreateTeamRequest implements MultiPartContents.MultiPartBase {
	@Key
	private Team team;

	public CreateTeamRequest(Team team) {
		this.team = team;
	}

	/**
	 * Returns the team's own parts with nothing added; a null team, whether passed to the
	 * constructor or the setter, throws NullPointerException here.
	 */
	@Override
	public ArrayList<PartialHttpContent> getPartialContents() {
		return team.getPartialContents();
	}
	public Team getTeam() {
		return team;
	}
	public void setTeam(Team team) {
		this.team = team;
	}
}
