/*
 * Holds cover image URLs in several sizes and blurred variants, mapped from JSON by @Key. merge
 * copies in each non-null URL from another cover, and hasChanged reports whether the large URL was
 * ever set to a value Utils.isEqual judged different.
 */
package com.dalnomex.android.api.models;

import com.google.api.client.util.Key;
import com.dalnomex.android.Utils;

public class Cover {

	@Key
	private String large_url;
	@Key
	private String medium_url;
	@Key
	private String medium_blurred_url;
	@Key
	private String small_url;
	@Key
	private String small_blurred_url;
		
	/**
	 * Set only by setLargeUrl and never cleared, so changes to the other sizes leave it false.
	 */
	private boolean mHasChanged = false;
	
	public String getLargeUrl() {
		return large_url;
	}
	public void setLargeUrl(String large_url) {
		if (Utils.isEqual(large_url, this.large_url) == false) {
			this.large_url = large_url;
			mHasChanged = true;
		}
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
	
	public String getSmallUrl() {
		return small_url;
	}
	public void setSmallBlurredUrl(String small_blurred_url) {
		this.small_blurred_url = small_blurred_url;
	}
	
	public String getSmallBlurredUrl() {
		return small_blurred_url;
	}	
	
	/**
	 * Null fields in the argument leave current values alone, and a null argument does nothing.
	 * The small URL is assigned directly because this class has no setter for it.
	 */
	public void merge(Cover cover) {
		if (cover != null) {
			if (cover.getLargeUrl() != null) {
				this.setLargeUrl(cover.getLargeUrl());
			}
			if (cover.getMediumUrl() != null) {
				this.setMediumUrl(cover.getMediumUrl());
			}
			if (cover.getMediumBlurredUrl() != null) {
				this.setMediumBlurredUrl(cover.getMediumBlurredUrl());
			}
			if (cover.getSmallUrl() != null) {
				this.small_url = cover.getSmallUrl();
			}
			if (cover.getSmallBlurredUrl() != null) {
				this.setSmallBlurredUrl(cover.getSmallBlurredUrl());
			}			
		}
	}
	
	public boolean hasChanged() {
		return mHasChanged;
	}
}
