/*
 * User payload for requests, where the cover is a plain string rather than a Cover object.
 */
package com.dalnomex.android.api.models;

import com.google.api.client.util.Key;

public class UserRequest extends UserBase {

	@Key
	private String cover;

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}
	
	
}
