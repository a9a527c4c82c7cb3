/*
 * Holds a parsed validation result made of a body text, a list of post types and an attachment
 * URL, each with a plain getter and setter.
 */
package com.dalnomex.android.api.models;

import com.google.api.client.util.Key;

public class Validation {
	
	@Key
	private String body;
	
	/**
	 * The post_type JSON array maps onto this String array.
	 */
	@Key
	private String post_type[];
	
	@Key
	private String attachment_url;
	
	// GETTERS AND SETTERS
	
	public String getBody() {
		return body;
	}
	
	public void setBody(String body) {
		this.body = body;
	}
	
	public String[] getPost_type() {
		return post_type;
	}
	
	public void setPost_type(String[] post_type) {
		this.post_type = post_type;
	}
	
	public String getAttachment_url() {
		return attachment_url;
	}
	
	public void setAttachment_url(String attachment_url) {
		this.attachment_url = attachment_url;
	}

}
