/*
 * One challenge participant, a person or a team, parsed from JSON. Several getters merge
 * alternative keys into a single value with fallbacks. Type turns the JSON type string into an
 * enum. It also decides, from a challenge's first participant, whether the whole challenge is a
 * member, team or subteam contest.
 */
package com.dalnomex.android.api.models;

import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

public class ChallengeParticipant {
	
	@Key
	private String name, full_name, uri, api_uri, internal_uri, icon_url, profile_image_url, type, username, slug, role;

	@Key
	private Integer id;

	@Key
	private Team.Icon icon;

	@Key
	private DateTime created_at;

	@Key
	private Double score;

	@Key
	private Double value;

	private Double overall_average;
	
	public String getSlug() {
		return slug;
	}
	
	public String getName() {
		// Prefers full_name and falls back to name when it is missing.
		return full_name != null ? full_name : name;
	}

	public Type getType() {
		Type type;
		try {
			type = Type.getType(this.type);
		} catch (Exception ex) {
			return Type.MEMBER;
		}
		return type;
	}

	public String getRole() {
		return role;
	}
	
	public Double getScore() {
		// Falls back from score to value, then to -1 when both are missing.
		return score != null ? score : value != null ? value : -1;
	}
	
	public String getUri() {
		return uri;
	}
	
	public String getApiUri() {
		return api_uri;
	}
	
	public String getInternalUri() {
		return internal_uri;
	}
	
	public Team.Icon getIconSet() {
		return icon;
	}

	public String getAvatarUrl() {

		// Tries profile_image_url, then icon_url, then the small URL of the icon set, and returns
		// "" when there is no icon set.
		return profile_image_url != null ? profile_image_url 
				: icon_url != null ? icon_url 
						: getIconSet() == null ? "" : getIconSet().getSmallUrl();
	}

	public DateTime getCreatedAt() {
		return created_at;
	}

	public void setOverallAverage(double overallAverage) {
		overall_average = overallAverage;
	}

	public Double getOverallAverage() {
		return overall_average;
	}

	//
	// STATIC CLASSES
	public static enum Type {
		MEMBER, 
		TEAM, 
		SUBTEAM;

		private String jsonValue;

		public static Type parse(Challenge challenge) {

			// let's go with member
			if (challenge == null)
				return Type.MEMBER;

			// A challenge with no participants is treated as a member contest.
			if (challenge.getParticipants() == null 
					|| challenge.getParticipants().size() == 0) {
				return Type.MEMBER;
			}

			Type participantType = challenge.getParticipants().get(0).getType();
			
			if (Type.TEAM == participantType) {
				// A lone team is reported as MEMBER, because TEAM needs at least two participants.
				if (challenge.getParticipants() == null || challenge.getParticipants().size() < 2)
					return Type.MEMBER;
				return Type.TEAM;
			}

			if (Type.SUBTEAM == participantType)
				return Type.SUBTEAM;
			
			return Type.MEMBER;
		}
		
		public static Type getType(String jsonType) {

			if (jsonType == null)
				return MEMBER;

			// Matching is case-insensitive, so "TEAM" and "team" both give TEAM; any other text
			// gives MEMBER.
			jsonType = jsonType.toLowerCase();

			if (jsonType.equals("team"))
				return Type.TEAM;
			if (jsonType.equals("subteam"))
				return Type.SUBTEAM;
			return Type.MEMBER;
		}
	}
}
