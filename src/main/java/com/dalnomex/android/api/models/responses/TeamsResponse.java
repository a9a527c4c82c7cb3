package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.Team;

import java.util.List;

/**
 * Holds the teams under the "teams" key. Both getters return the same list.
 */
public class TeamsResponse extends BaseResponse<Team> {
	@Key
	private List<Team> teams;

	@Override
	public List<Team> getItems() {
		return teams;
	}

	public List<Team> getTeams() {
		return teams;
	}
}
