package com.dalnomex.android.api.models.requests;

import com.google.api.client.util.Key;

/**
 * Sends the link to parse under the url key.
 */
public class ParsePostAttachmentRequest {
	@Key
	private String url;

	public ParsePostAttachmentRequest(String url) {
		this.url = url;
	}
}
