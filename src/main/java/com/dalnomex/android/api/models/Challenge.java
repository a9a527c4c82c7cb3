/*
 * Full challenge model that adds participants, given awards and a summary, all read from JSON, to
 * ChallengeBase. It also holds a raw JSON string that callers store and read back themselves.
 * Helpers derive the top scorer, the participant count, and whether an archived challenge is still
 * waiting for its awards.
 */
package com.dalnomex.android.api.models;

import com.google.api.client.util.Key;

import java.util.List;

public class Challenge extends ChallengeBase {
	
	@Key
	private List<ChallengeParticipant> participants;

	@Key
	private List<ChallengeAward> awards_given;
	
	@Key
	private ChallengeSummary summary;
	
	private String mRawJson;
	
	public List<ChallengeParticipant> getParticipants() {
		return participants;
	}
	
	public ChallengeParticipant getWinningParticipant() {
		if (participants == null)
			return null;
		
		// Only a strictly higher score replaces the current winner, so a tie keeps the earliest
		// participant. A participant with no score counts as -1 through
		// ChallengeParticipant.getScore.
		ChallengeParticipant winner = participants.get(0);
		for (ChallengeParticipant participant : participants) {
			if (participant.getScore() > winner.getScore())
				winner = participant;
		}
		return winner;
	}
	
	public int getParticipantsCount() {
		return participants == null ? 0 : participants.size();
	}
	
	public List<ChallengeAward> getAwardsGiven() {
		return awards_given;
	}
	
	public boolean isProcessingAwards() {
		// True only for an archived challenge whose awards list is null or empty.
		return isArchived() && (awards_given == null || awards_given.size() == 0);
	}
	
	public ChallengeSummary getSummary() {
		return summary;
	}
	
	public String getRawJson() {
		return mRawJson;
	}
	
	public void setRawJson(String rawJson) {
		mRawJson = rawJson;
	}
	

	public static class ChallengeSummary {
		
		@Key
		private String icon_url;
		
		@Key
		private String internal_uri;
		
		@Key
		private String sentence;
		
		@Key
		private List<PostBase.BodyAnnotation> sentence_annotations;
		
		public String getInternalUri() {
			return internal_uri;
		}
		
		public String getIconUrl() {
			return icon_url;
		}
		
		public String getSentence() {
			return sentence;
		}
		
		public List<PostBase.BodyAnnotation> getSentenceAnnotations() {
			return sentence_annotations;
		}
	}
	
	public static class ChallengeAward {
		
		@Key
		private String name;
		
		@Key
		private String image_url;
		
		@Key
		private ChallengeRecipient recipient;
		
		public String getName() {
			return name;
		}
		
		public String getImageUrl() {
			return image_url;
		}
		
		public ChallengeRecipient getRecipient() {
			return recipient;
		}
		
	}
	
	public static class ChallengeRecipient {
		
		@Key
		private String name;
		
		@Key
		private String image_url;
		
		@Key
		private Double score;
		
		public String getName() {
			return name;
		}
		
		public String getImageUrl() {
			return image_url;
		}
		
		public Integer getScore() {
			// A missing score is reported as -1; other scores are truncated toward zero, so 7.9
			// becomes 7.
			if (score == null)
				return -1;
			else
				return score.intValue();
		}
	}
}
