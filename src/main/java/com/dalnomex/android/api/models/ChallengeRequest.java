/*
 * Request body for creating or editing a challenge. The copy constructor takes the times, text,
 * score type and visibility from an existing Challenge. It replaces the participant objects with
 * their slugs under the participants key. mParticipantType and the originating challenge have no
 * @Key, so they are not serialized and are kept for the caller only.
 */
package com.dalnomex.android.api.models;

import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;

public class ChallengeRequest extends ChallengeBase {

	// participants are represented by the participants key in this request
	@Key
	private List<String> participants;

	private ChallengeParticipant.Type mParticipantType;

	private Challenge mOriginatingChallenge;

	public ChallengeRequest() {}

	public ChallengeRequest(Challenge originatingChallenge) {

		mOriginatingChallenge = originatingChallenge;

		// The cover is cleared instead of copied. originatingChallenge must be non-null here,
		// since each following line dereferences it.
		setCover(null);
		setId(originatingChallenge.getId());
		setScoreType(originatingChallenge.getScoreType());
		setStartTime(originatingChallenge.getStartTime());
		setEndTime(originatingChallenge.getEndTime());
		setDescription(originatingChallenge.getDescription());
		setTitle(originatingChallenge.getTitle());
		// getVisibility never returns null, so a source without visibility is sent as "everyone".
		setVisibility(originatingChallenge.getVisibility().getJsonValue());
		setParticipants(getParticipantSlugs(originatingChallenge.getParticipants()));
	}

	public Challenge getOriginatingChallenge() {
		return mOriginatingChallenge;
	}


	public List<String> getParticipants() {
		return participants;
	}


	public ChallengeParticipant.Type getParticipantType() {
		return mParticipantType;
	}

	public void setParticipantType(ChallengeParticipant.Type participantType) {
		mParticipantType = participantType;
	}

	public void setParticipants(List<String> participants) {
		this.participants = participants;
	}

	private List<String> getParticipantSlugs(List<ChallengeParticipant> participants) {
		// A null participant list yields an empty list, not null.
		List<String> participantSlugs = new ArrayList<String>();
		if (participants != null) {
			for (ChallengeParticipant participant : participants) {
				participantSlugs.add(participant.getSlug());
			}
		}
		return participantSlugs;
	}
}
