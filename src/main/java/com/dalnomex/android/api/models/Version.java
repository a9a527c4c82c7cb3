package com.dalnomex.android.api.models;

import com.google.api.client.util.Key;

/**
 * Represents an app version, including whether an update is available and whether it's supported
 */
public class Version {

	/**
	 * These are Boolean objects, so a missing key parses as null.
	 */
	@Key
	private Boolean update_available;
	
	@Key
	private Boolean supported;
	
	// GETTERS AND SETTERS
	public boolean getUpdateAvailable() {
		return Boolean.TRUE.equals(update_available);
	}

	public void setUpdateAvailable(boolean update_available) {
		this.update_available = update_available;
	}

	public boolean getSupported() {
		return supported;
	}

	public void setSupported(boolean supported) {
		this.supported = supported;
	}
	
}
