/*
 * Shared challenge fields parsed from JSON through @Key, used by Challenge for responses and by
 * ChallengeRequest for outgoing edits. Raw strings from the server, such as state, score_type and
 * visibility, are compared with or converted through the nested enums, whose getJsonValue gives
 * the wire string. Role checks read my_participation, which describes the current user's role,
 * score and post count in the challenge. The winner lookup scans the members list.
 */
package com.dalnomex.android.api.models;

import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;
import com.dalnomex.android.Utils;

import java.util.List;

public class ChallengeBase {

	@Key
	private Cover cover;
	
	@Key
	private String description;
	
	@Key
	private List<PostBase.BodyAnnotation> description_annotations;

	@Key
	private List<ChallengeParticipant> members;
	
	@Key
	private DateTime created_at, end_time, start_time;
	
	@Key
	private MyParticipation my_participation;
	
	@Key
	private String score_type;
	
	@Key
	private String state;
	
	@Key
	private String title;
	
	@Key
	private String visibility;
	
	@Key
	private Integer id;
	
	@Key
	private Integer posts_count;
	
	private Post mWinningPost;
	
	public Integer getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		// Leading and trailing whitespace is stripped; null is stored as null.
		this.title = title != null ? title.trim() : title;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getState() {
		return state;
	}
	
	public boolean isActive() {
		// The comparison is exact and case-sensitive, so "Active" matches none of the state
		// checks.
		return state != null && Challenge.State.ACTIVE.getJsonValue().equals(state);
	}
	
	public boolean isScheduled() {
		return state != null && Challenge.State.SCHEDULED.getJsonValue().equals(state);
	}
	
	public boolean isArchived() {
		return state != null && Challenge.State.ARCHIVED.getJsonValue().equals(state);
	}
	
	public void setState(String state) {
		this.state = state;
	}
	
	public void setState(State state) {
		// Stores the enum's wire string: State.ARCHIVED becomes "archived", after which isArchived
		// returns true.
		this.state = state.getJsonValue();
	}
	
	public Integer getPostsCount() {
		return posts_count;
	}
	
	public void setPostsCount(int count) {
		posts_count = count;
	}
	
	public DateTime getCreatedAt() {
		return created_at;
	}

	/**
	 * @return true if no creation time was received
	 */
	public boolean isEmpty() {
		return created_at == null;
	}
	
	public List<PostBase.BodyAnnotation> getDescriptionAnnotations() {
		return description_annotations;
	}
	
	public DateTime getStartTime() {
		return start_time;
	}
	
	public void setStartTime(DateTime startTime) {
		start_time = startTime;
	}
	
	public DateTime getEndTime() {
		return end_time;
	}
	
	public void setEndTime(DateTime endTime) {
		end_time = endTime;
	}
	
	public Cover getCover() {
		return cover;
	}
	
	public void setCover(Cover cover) {
		this.cover = cover;
	}
	
	public String getScoreType() {
		return score_type;
	}
	
	public void setScoreType(String scoreType) {
		score_type = scoreType;
	}
	
	public boolean isCompetition() {
		// Any non-null value other than "none" counts, including "overall" and strings outside
		// ScoreType.
		return score_type != null && !ScoreType.NONE.getJsonValue().equals(score_type);
	}
	
	public Visibility getVisibility() { // use enum
		// Unknown or missing values resolve to EVERYONE rather than null.
		return com.dalnomex.android.api.models.ChallengeBase.Visibility.getVisibility(visibility);
	}
	
	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}
	
	public MyParticipation getMyParticipation() {
		return my_participation;
	}
	
	public void setMyParticipation(MyParticipation myParticipation) {
		this.my_participation = myParticipation;
	}
	
	public List<ChallengeParticipant> getParticipantMembers() {
		return members;
	}
	
	public ChallengeParticipant getWinningParticipantMember() {
		if (members == null)
			return null;
		
		ChallengeParticipant ch = members.get(0);
		for (ChallengeParticipant participant : members) {
			// Uses the same rule as Challenge.getWinningParticipant: a strictly greater score
			// wins, ties keep the earliest member, and a null list gives null.
			if (participant.getScore() > ch.getScore())
				ch = participant;
		}
		return ch;
	}

	//
	// STATIC CLASSES
	public static class MyParticipation {
		
		@Key
		private String role;
		
		@Key
		private Integer score;
		
		@Key
		private Integer posts_count;
		
		@Key
		private Boolean can_edit;
		
		public String getRole() {
			return role;
		}
		
		public Integer getScore() {
			return score;
		}
		
		public Integer getPostsCount() {
			// A missing count reads as 0, so incrementPostsCount on an unset value stores 1.
			return posts_count != null ? posts_count : 0;
		}
		
		public void incrementPostsCount() {
			posts_count = getPostsCount() + 1;
		}
		
		public Boolean canEdit() {
			// A missing can_edit is treated as false.
			return can_edit != null && can_edit;
		}
	}



	// ENUMS
	public enum State {

		ACTIVE        ("active"), 
		ARCHIVED      ("archived"), 
		SCHEDULED     ("scheduled");

		private String mJsonValue;

		private State(String value) {
			mJsonValue = value;
		}

		public String getJsonValue() {
			return mJsonValue;
		}
	}
	
	public enum ScoreType {
		NONE       ("none"), 
		OVERALL    ("overall");

		private String mJsonValue;

		private ScoreType(String jsonValue) {
			mJsonValue = jsonValue;
		}

		public String getJsonValue() {
			return mJsonValue;
		}
	}

	public enum Visibility {

		PARTICIPANTS   ("participants"), 
		ORGANIZATION   ("organization"), 
		EVERYONE       ("everyone");

		private String mJsonValue;

		/**
		 * Matching lowercases the input, so "Organization" gives ORGANIZATION; null or unmatched
		 * text gives EVERYONE.
		 */
		public static Visibility getVisibility(String jsonValue) {

			if (jsonValue != null) {
				for (Visibility v : Visibility.values()) {
					if (v.getJsonValue().equals(jsonValue.toLowerCase()))
						return v;
				}
				return EVERYONE;
			}
			return EVERYONE;
		}

		private Visibility(String jsonValue) {
			mJsonValue = jsonValue;
		}

		public String getJsonValue() {
			return mJsonValue;
		}
		
	}


	// boolean utility functions
	public boolean canParticipate() {
		// The role and the candidates "member" and "admin" are passed to Utils.isEqualToCandidate;
		// with no participation record the result is false.
		if ((my_participation != null)
				&& (Utils.isEqualToCandidate(my_participation.getRole(), "member", "admin")))
			return true;
		return false;
	}

	/**
	 * @return true if the user's role in this challenge is "admin"
	 */
	public boolean canAdmin() {
		if (my_participation != null && "admin".equals(my_participation.getRole()))
			return true;
		return false;
	}
	
}
