/*
 * Models an organization mapped from JSON by @Key, with profile data, social usernames, counts,
 * and the current user's subscription and membership as nested objects. Membership keeps its role
 * as a raw string and converts it on each getRole call through Role.parse. Role.parse maps known
 * lowercase names to ranked enum values and everything else to UNKNOWN. Setters store values as
 * given, and unset fields stay null.
 */
package com.dalnomex.android.api.models;

import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

import java.util.Locale;

public class Organization {

	@Key
	private Integer id;
	@Key
	private String slug;
	@Key
	private String name;
	@Key
	private LogoUrls logo_urls;
	@Key
	private String profile;
	@Key
	private Integer subscriptions_count;
	/**
	 * The current user's subscription and membership, null when absent from the parsed data.
	 */
	@Key
	private Subscription my_subscription;
	@Key
	private Membership my_membership;
	@Key
	private String link;
	@Key
	private String facebook_username;
	@Key
	private String twitter_username;
	@Key
	private String youtube_username;
	@Key
	private String pinterest_username;
	@Key
	private Integer members_count;
	@Key
	private DateTime created_at;
	/**
	 * Nullable count, kept as Integer so that an absent value stays distinct from zero.
	 */
	@Key
	private Integer unread_offenses_count;
	
	public Organization(){}
	/**
	 * Builds a minimal instance with only id and name; the int is boxed into the Integer field.
	 */
	public Organization(int id, String name){
		this.id = id;
		this.name = name;
	}
	
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	
	public String getSlug() {
		return slug;
	}
	public void setSlug(String slug) {
		this.slug = slug;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public LogoUrls getLogoUrls() {
		return logo_urls;
	}
	public void setLogoUrls(LogoUrls logo_urls) {
		this.logo_urls = logo_urls;
	}
	public String getProfile() {
		return profile;
	}
	public void setProfile(String profile) {
		this.profile = profile;
	}
	public Integer getSubscriptionsCount() {
		return subscriptions_count;
	}
	public void setSubscriptionsCount(Integer subscriptions_count) {
		this.subscriptions_count = subscriptions_count;
	}
	public Subscription getSubscription() {
		return my_subscription;
	}
	public void setSubscription(Subscription subscription) {
		this.my_subscription = subscription;
	}
	public Membership getMyMembership() {
		return my_membership;
	}
	public void setMyMembership(Membership membership) {
		this.my_membership = membership;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public String getFacebookUsername() {
		return facebook_username;
	}
	public void setFacebookUsername(String facebook_username) {
		this.facebook_username = facebook_username;
	}
	public String getTwitterUsername() {
		return twitter_username;
	}
	public void setTwitterUsername(String twitter_username) {
		this.twitter_username = twitter_username;
	}
	public String getYoutubeUsername() {
		return youtube_username;
	}
	public void setYoutubeUsername(String youtube_username) {
		this.youtube_username = youtube_username;
	}
	public String getPinterestUsername() {
		return pinterest_username;
	}
	public void setPinterestUsername(String pinterest_username) {
		this.pinterest_username = pinterest_username;
	}
	
	public Integer getMemberCount() {
		return members_count;
	}
	/**
	 * Takes a primitive int, so unlike the other numeric setters here it can never store null.
	 */
	public void setMemberCount(int member_count) {
		this.members_count = member_count;
	}
	public DateTime getCreatedAt() {
		return created_at;
	}
	public void setCreatedAt(DateTime created_at) {
		this.created_at = created_at;
	}
	
	public Integer getUnreadOffensesCount() {
		return unread_offenses_count;
	}
	public void setUnreadOffensesCount(Integer unread_offenses_count) {
		this.unread_offenses_count = unread_offenses_count;
	}

	public static class Membership {
		@Key private String role;
		@Key private Boolean subscribed;
		@Key private DateTime created_at;

		/**
		 * Parses the stored string on every call, so a missing or unrecognised role yields UNKNOWN
		 * rather than null.
		 */
		public Role getRole() {
			return Role.parse(getRoleString());
		}
		
		public String getRoleString() {
			return role;
		}
		
		public Boolean getSubscribed() {
			return subscribed;
		}

		public DateTime getCreatedAt() {
			return created_at;
		}

		/**
		 * Contains the user's membership for an organization.
		 */
		public static enum Role {
			/*
			 * Current user does not have a role in the given organization.
			 */
			UNKNOWN(-1),
			/**
			 * User has resigned from this organization.
			 */
			RESIGNED(0),
			/*
			 * User is invited to join this organization.
			 */
			INVITED(1),
			/**
			 * User is an ordinary member of this organization.
			 */
			MEMBER(2),
			/**
			 * User is an admin of this organization.
			 */
			ADMIN(3),
			/**
			 * User is an owner of this organization
			 */
			OWNER(4),
			/**
			 * User is an ambassador of this organization
			 */
			AMBASSADOR(5);
			
			/**
			 * Ranks run from -1 for UNKNOWN to 5 for AMBASSADOR, rising in declaration order;
			 * getRanking exposes them for numeric comparison.
			 */
			private int ranking;
			private Role(int ranking) {
				this.ranking = ranking;
			}
			
			public int getRanking() {
				return ranking;
			}
			
			/**
			 * Compares each constant's name, lowercased under Locale.US so the result does not
			 * shift with the device locale, against the string exactly. "admin" gives ADMIN, while
			 * "Admin", an unknown word or null all give UNKNOWN, the value returned when no
			 * constant matches.
			 */
			public static Role parse(String str) {
				for (Role role : Role.values()) {
					if (role.toString().toLowerCase(Locale.US).equals(str)) {
						return role;
					}
				}
				return Role.UNKNOWN;
			}
		}
	}

	/**
	 * Two nullable notification preferences, for rewards and for videos, with no setters.
	 */
	public static class Subscription {
		@Key private Boolean notify_rewards;
		@Key private Boolean notify_videos;

		public Boolean getNotifyRewards() {
			return notify_rewards;
		}

		public Boolean getNotifyVideos() {
			return notify_videos;
		}
	}

	/**
	 * Logo URLs in mini, small and large sizes; any of them may be null.
	 */
	public static class LogoUrls {
		@Key private String mini;
		@Key private String small;
		@Key private String large;

		public String getMini() {
			return mini;
		}

		public String getSmall() {
			return small;
		}

		public String getLarge() {
			return large;
		}
	}
}
