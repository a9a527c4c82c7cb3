/*
 * Describes a stock photo parsed from JSON through @Key fields: a numeric id, a name, a token, and
 * URLs for small, medium, blurred medium and large renditions. A nested enum pairs each photo
 * category with the string that names it in JSON.
 */
package com.dalnomex.android.api.models;

import com.google.api.client.util.Key;

public class StockPhoto {


	/**
	 * The field names are the JSON keys themselves, so they keep the snake_case spelling the
	 * parser matches on.
	 */
	@Key
	private Integer id;
	
	@Key
	private String  name;
	
	@Key
	private String  token;
	
	@Key
	private String small_url;
	
	@Key
	private String medium_url;
	
	@Key
	private String medium_blurred_url;
	
	@Key
	private String   large_url;
	
	/**
	 * Each constant fixes its JSON name at construction, and getJsonName returns it unchanged:
	 * COVER gives team_cover and AVATAR gives team_icon.
	 */
	public static enum Categories {
		COVER("team_cover"),
	    AVATAR("team_icon");

		private String mJsonName = null;
		
		Categories(String jsonName) {
			mJsonName = jsonName;
		}
		
		public String getJsonName() {
			return mJsonName;
		}
		
	}


	public Integer getId() {
		return id;
	}


	public void setId(Integer id) {
		this.id = id;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getToken() {
		return token;
	}


	public void setToken(String token) {
		this.token = token;
	}


	public String getSmallUrl() {
		return small_url;
	}


	public void setSmallUrl(String small_url) {
		this.small_url = small_url;
	}


	public String getMediumUrl() {
		return medium_url;
	}


	public void setMediumUrl(String medium_url) {
		this.medium_url = medium_url;
	}


	public String getMediumBlurredUrl() {
		return medium_blurred_url;
	}


	public void setMediumBlurredUrl(String medium_blurred_url) {
		this.medium_blurred_url = medium_blurred_url;
	}


	public String getLargeUrl() {
		return large_url;
	}


	public void setLargeUrl(String large_url) {
		this.large_url = large_url;
	}
	
	
}
