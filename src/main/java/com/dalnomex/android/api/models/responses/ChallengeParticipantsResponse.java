/*
 * Reads participants from either the participants key or the members key.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.ChallengeParticipant;

import java.util.List;

public class ChallengeParticipantsResponse extends BaseResponse<ChallengeParticipant> {
	@Key
	private List<ChallengeParticipant> members;
	@Key
	private List<ChallengeParticipant> participants;
	
	public ChallengeParticipantsResponse(){}
	
	/**
	 * Wraps an existing list without any parsing.
	 */
	public ChallengeParticipantsResponse(List<ChallengeParticipant> _participants){
		participants = _participants;
	}
	
	/**
	 * Uses participants first and falls back to members only when participants is null, so an
	 * empty participants list still wins over members.
	 */
	@Override
	public List<ChallengeParticipant> getItems() {
		return participants != null ? participants : members;
	}
}
