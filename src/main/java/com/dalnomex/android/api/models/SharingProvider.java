package com.dalnomex.android.api.models;

import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

/**
 * A social account connected to the user, an element of "sharing_providers". provider is
 * "facebook" or "twitter".
 */
public class SharingProvider {
	/** Boxed so a missing or null id reads as -1, the callers' "no account". */
	@Key
	private Integer id;
	@Key
	private String provider;

	public int getId() {
		return id != null && !Data.isNull(id) ? id : -1;
	}
	public String getProvider() {
		return provider;
	}
}
