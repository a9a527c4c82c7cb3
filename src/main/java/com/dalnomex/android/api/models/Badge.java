/*
 * Read-only holder for a badge parsed from JSON through @Key fields named after the JSON keys,
 * such as next_level and awarded_at. BadgeImage carries the badge image as three URLs: small,
 * medium and large. Fields missing from the JSON stay null, so getLevel and the other getters may
 * return null.
 */
package com.dalnomex.android.api.models;

import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

public class Badge {

	@Key
	private BadgeImage image;
	
	@Key
	private String slug;
	
	@Key
	private String title;
	
	@Key
	private String description;
	
	@Key
	private String next_level;
	
	@Key
	private Integer level;
	
	@Key
	private DateTime awarded_at;
	
	@Key
	private String achievement;
	
	public String getSlug() {
		return slug;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getDescription() {
		return description;
	}
	
	public Integer getLevel() {
		return level;
	}
	
	public String getNextLevel() {
		return next_level;
	}
	
	public DateTime getAwardedAt() {
		return awarded_at;
	}
	
	public BadgeImage getImage() {
		return image;
	}
	
	public static class BadgeImage {
		@Key
		private String small_url;
		
		@Key
		private String medium_url;
		
		@Key
		private String large_url;
		
		public String getSmallUrl() {
			return small_url;
		}
		
		public String getMediumUrl() {
			return medium_url;
		}
		
		public String getLargeUrl() {
			return large_url;
		}
	}
}
