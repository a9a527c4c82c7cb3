package com.dalnomex.android.api.models;

import com.google.api.client.util.Key;

/**
 * The sizes of one image, read from an "image_urls" object. Missing sizes stay null.
 */
public class ImageUrl {
	@Key
	private String small;
	@Key
	private String small_blurred;
	@Key
	private String medium;
	@Key
	private String large;

	public ImageUrl() {
	}

	public String getSmall() {
		return small;
	}
	public String getSmallBlurred() {
		return small_blurred;
	}
	public String getMedium() {
		return medium;
	}
	public String getLarge() {
		return large;
	}
	public void setLarge(String large) {
		this.large = large;
	}
}
