/*
 * Data holder that maps a JSON object's meta and version entries to fields; setVersion lets
 * callers replace the parsed version.
 */
package com.dalnomex.android.api.models;

import com.google.api.client.util.Key;

public class AppVersion {
	
	@Key 
	private Meta meta;
	
	@Key 
	private Version version;
	
	public Meta getMeta() {
		return meta;
	}
	
	public Version getVersion() {
		return version;
	}
	
	public void setVersion(Version version) {
		this.version = version;
	}
	
}
